/*
 * Shows the text stored under the key from its arguments in one EditText and writes the text back
 * on every change, so nothing needs saving when the page closes.
 */
package com.belvetec.star.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.belvetec.star.R
import com.belvetec.star.util.AngConfigManager

/**
 * Edits the routing rules stored under one preference key.
 */
class RoutingSettingsFragment : Fragment() {
    /**
     * Lazy, so the application is read only once the fragment is in use, after inject has run.
     */
    private val preference by lazy { AngConfigManager.app.defaultDPreference }

    /**
     * Returns a new fragment, not this one, carrying the key in its arguments; onViewCreated needs
     * that key.
     */
    fun newInstance(key: String): RoutingSettingsFragment {
        val fragment = RoutingSettingsFragment()
        fragment.arguments = Bundle().apply { putString(ROUTING_ARG, key) }
        return fragment
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_routing_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws when the fragment was created without arguments or without the key.
        val key = requireArguments().getString(ROUTING_ARG)!!
        val content = view.findViewById<EditText>(R.id.et_routing_content)
        // The stored text is filled in before the watcher is added, so loading it does not write
        // it back.
        content.setText(preference.getPrefString(key, ""))
        content.addTextChangedListener(object : TextWatcher {
            // Each keystroke rewrites the whole text under the key.
            override fun afterTextChanged(s: Editable) = preference.setPrefString(key, s.toString())
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        })
    }

    companion object {
        private const val ROUTING_ARG = "routing_arg"
    }
}
