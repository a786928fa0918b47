// Stand-in for an AndroidX holder: field value carries a value such as key material.
package androidx.lifecycle

class ValueHolder(val kind: Int) {
    @JvmField
    var value: Any? = null
}
