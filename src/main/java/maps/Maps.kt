/*
 * Short aliases for an int-keyed SparseArray and an Any?-keyed HashMap.
 */
package maps

import android.util.SparseArray

typealias IntMap<V> = SparseArray<V>

typealias ObjectMap<V> = HashMap<Any?, V>
