/*
 * Stores the server address, auth token and username in a private SharedPreferences file, saving
 * each value with apply(). clearAuth removes only the token and username, so the chosen server
 * survives a logout.
 */
package com.jallalix.moreon.data

import android.content.Context

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("moreon", Context.MODE_PRIVATE)
    companion object { const val DEFAULT_SERVER = "https://server.example" }

    var serverUrl: String
        get() = sp.getString("server_url", DEFAULT_SERVER) ?: DEFAULT_SERVER
        set(v) { sp.edit().putString("server_url", v.trim().trimEnd('/')).apply() }

    var token: String?
        get() = sp.getString("token", null)
        set(v) { sp.edit().putString("token", v).apply() }

    var username: String
        get() = sp.getString("username", "") ?: ""
        set(v) { sp.edit().putString("username", v).apply() }

    fun clearAuth() { sp.edit().remove("token").remove("username").apply() }
}
