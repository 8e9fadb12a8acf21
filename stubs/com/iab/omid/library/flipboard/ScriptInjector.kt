// Stand-in for the OM SDK (Open Measurement, partner build), which is not served: the members the app calls.
package com.iab.omid.library.flipboard

object ScriptInjector {

    /** Puts [script] first into the html's head, or before the whole html where it has none. */
    @JvmStatic
    fun injectScriptContentIntoHtml(script: String, html: String): String {
        val tag = "<script type=\"text/javascript\">$script</script>"
        val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html) ?: return tag + html
        return html.substring(0, head.range.last + 1) + tag + html.substring(head.range.last + 1)
    }
}
