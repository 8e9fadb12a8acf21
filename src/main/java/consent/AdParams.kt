package consent

/** The privacy parameters every ad request carries, from the user's consent choices. */
object AdParams {
    /** "npa=1" (non-personalised ads) where GDPR applies and the user declined personalised ads. */
    fun getAdParams(): Map<String, String> =
        if (GdprConsent.isGdprApplicable && GdprConsent.getConsentString() == "0") mapOf("npa" to "1") else emptyMap()
}
