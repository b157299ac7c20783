/*
 * Error carrying a session code that the Flutter side receives as the error code.
 */
package com.melvolor.android.session

class SessionFailure(val code: String) : Exception(code)
