/* The last display times of pop-up and floating ads, in ms, kept in the app's SharedPreferences. */
package com.torlanix.core.shared.preferences.designcloud.plugin

import android.content.Context

class DCGamPluginPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("dc_gam_plugin", Context.MODE_PRIVATE)

    var popUpLastDisplayTime: Long?
        get() = read("popUpLastDisplayTime")
        set(value) = write("popUpLastDisplayTime", value)

    var floatingLastDisplayTime: Long?
        get() = read("floatingLastDisplayTime")
        set(value) = write("floatingLastDisplayTime", value)

    private fun read(key: String): Long? = if (prefs.contains(key)) prefs.getLong(key, 0L) else null

    private fun write(key: String, value: Long?) =
        prefs.edit().apply { if (value == null) remove(key) else putLong(key, value) }.apply()
}
