/*
 * Keeps the session token and the server base URL in private SharedPreferences; every read goes to
 * prefs, so separate Store instances, such as those built by the worker and the tests, see the
 * same values. A missing token reads as an empty string and a missing base URL as the build's
 * default.
 */
package pl.evvaza

import android.content.Context
import android.content.SharedPreferences

class Store(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("trainlumo", Context.MODE_PRIVATE)
    var token: String
        get() = prefs.getString("token", "")!!
        set(value) = prefs.edit().putString("token", value).apply()
    var baseUrl: String
        get() = prefs.getString("baseUrl", BuildConfig.DEFAULT_API_URL)!!
        set(value) = prefs.edit().putString("baseUrl", value).apply()
}
