/*
 * Lets screens lock or unlock the navigation drawer; BaseActivity implements it.
 */
package com.example.gimini

interface DrawerLocker {
    fun setDrawerEnabled(enabled: Boolean)
}
