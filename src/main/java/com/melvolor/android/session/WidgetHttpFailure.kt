/*
 * Carries an HTTP status and the server error code, with the message "HTTP <status>".
 */
package com.melvolor.android.session

class WidgetHttpFailure(val status: Int, val errorCode: String) : Exception("HTTP $status")
