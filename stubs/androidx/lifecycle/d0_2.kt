// Stand-in for an AndroidX holder: field b carries a value such as key material.
package androidx.lifecycle

class d0_2(val kind: Int) {
    @JvmField
    var b: Any? = null
}
