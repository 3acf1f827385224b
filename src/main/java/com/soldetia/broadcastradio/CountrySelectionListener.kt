/*
 * Fills a text box from a spinner selection, with the first position clearing it.
 */
package com.soldetia.broadcastradio

import android.view.View
import android.widget.AdapterView
import android.widget.EditText

class CountrySelectionListener(
    private val countryBox: EditText,
    private val countries: List<String>
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // Position 0 clears the box; other positions index straight into countries, so the list
        // must line up with the adapter's items.
        countryBox.setText(if (pos == 0) "" else countries[pos])
    }

    override fun onNothingSelected(p: AdapterView<*>?) = Unit
}
