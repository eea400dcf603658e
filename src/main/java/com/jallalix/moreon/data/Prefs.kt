package com.jallalix.moreon.data

import android.content.Context

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("moreon", Context.MODE_PRIVATE)
    companion object { const val DEFAULT_SERVER = "https://server.example" }

    fun getServerUrl(): String = sp.getString("server_url", DEFAULT_SERVER) ?: DEFAULT_SERVER
    fun setServerUrl(v: String) { sp.edit().putString("server_url", v.trim().trimEnd('/')).apply() }

    fun getToken() = sp.getString("token", null)
    fun setToken(v: String?) { sp.edit().putString("token", v).apply() }

    fun getUsername() = sp.getString("username", "") ?: ""
    fun setUsername(v: String) { sp.edit().putString("username", v).apply() }

    /**
     * Logout keeps the server URL and removes only token and username.
     */
    fun clearAuth() { sp.edit().remove("token").remove("username").apply() }
}
