// Stand-in for androidx.viewbinding (not served by Maven Central): the members that
// ActivityMainBinding calls.
package androidx.viewbinding

import android.view.View
import android.view.ViewGroup

interface ViewBinding {
    val root: View
}

object ViewBindings {
    /** The view with this id among the root's descendants, or null. */
    @JvmStatic
    fun <T : View> findChildViewById(root: View, id: Int): T? {
        if (root !is ViewGroup) return null
        for (i in 0 until root.childCount) {
            root.getChildAt(i).findViewById<T>(id)?.let { return it }
        }
        return null
    }
}
