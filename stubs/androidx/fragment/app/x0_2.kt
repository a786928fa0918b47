// Stand-in for an AndroidX holder of the given size, only constructed here.
package androidx.fragment.app

class x0_2(val size: Int)
