package com.melvolor.phone_auth

/**
 * Identifies authorization result codes that are intermediate rather than final.
 */
internal object AuthorizationResultClassifier {
    /**
     * Any code not listed here, including unknown ones, counts as final.
     */
    private val intermediateCodes = setOf(
        "600001",
        "700002",
        "700003",
        "700004",
        "700006",
        "700007",
        "700008",
        "700009"
    )

    fun isIntermediate(code: String): Boolean {
        return code in intermediateCodes
    }
}
