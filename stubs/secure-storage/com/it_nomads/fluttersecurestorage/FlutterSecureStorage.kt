// Replacement for the flutter_secure_storage plugin's Android storage class, which no registry here
// serves: it keeps the values in the app's private shared preferences file "FlutterSecureStorage".
package com.it_nomads.fluttersecurestorage

import android.content.Context

class FlutterSecureStorage(context: Context, options: Map<String, Any>) {
    private val preferences = context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE)

    fun addPrefixToKey(key: String) = "secure_storage_$key"

    fun read(key: String): String? = preferences.getString(key, null)

    fun write(key: String, value: String) {
        preferences.edit().putString(key, value).commit()
    }

    fun delete(key: String) {
        preferences.edit().remove(key).commit()
    }
}
