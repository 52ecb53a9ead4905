/*
 * Subclasses that call setDisplayHomeAsUpEnabled(true) get an up arrow whose tap arrives as
 * android.R.id.home; any other item goes to AppCompat.
 */
package com.belvetec.star.ui

import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

/**
 * The screens' base: the up arrow in the action bar closes the screen.
 */
abstract class BaseActivity : AppCompatActivity() {
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
