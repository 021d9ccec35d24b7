package com.fenbetia.wisrix

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

/** Finds matches in the tab's page as the user types; clears them when the query is empty. */
class FindBarWatcher(
    private val tab: MainActivity.Tab,
    private val count: TextView,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, c: Int, a: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, b: Int, c: Int) {}
    override fun afterTextChanged(s: Editable?) {
        val q = s?.toString().orEmpty()
        if (q.isEmpty()) {
            // An empty query removes the highlights and blanks the count instead of searching for
            // "".
            tab.web.clearMatches()
            count.text = ""
        } else {
            // findAllAsync returns at once. Match counts arrive later through the WebView's find
            // listener, not here.
            tab.web.findAllAsync(q)
        }
    }
}
