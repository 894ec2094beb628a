package com.belvetec.ang.ui

import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * Base of the app's screens. setupToolbar makes the toolbar the action bar; with showHome its up
 * arrow acts as back.
 */
abstract class BaseActivity : AppCompatActivity() {
    fun setupToolbar(toolbar: Toolbar, showHome: Boolean, title: CharSequence?) {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(showHome)
        supportActionBar?.title = title
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
