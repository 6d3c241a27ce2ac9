package com.sollavo.v2.fragments

import android.view.MenuItem

/** Receives the item picked in the player's actions sheet (MenuFragmentDialog.attachListener). */
interface MenuItemListener {
    fun bottomOptionItemSelected(item: MenuItem)
}
