// Stand-in for androidx.core's Pair (not served by Maven Central), as AppAuth 0.11.1 uses it.
package androidx.core.util

class Pair<F, S>(@JvmField val first: F, @JvmField val second: S) {
    companion object {
        @JvmStatic fun <A, B> create(a: A, b: B) = Pair(a, b)
    }
}
