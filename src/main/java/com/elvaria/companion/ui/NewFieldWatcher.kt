/*
 * Adapts TextWatcher to one callback that gets the full text after each edit, passing a null
 * Editable as an empty string.
 */
package com.elvaria.companion.ui

import android.text.Editable
import android.text.TextWatcher

class NewFieldWatcher(private val onChange: (String) -> Unit) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        onChange(s?.toString().orEmpty())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
