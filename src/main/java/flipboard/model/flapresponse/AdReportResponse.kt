/*
 * presignedUrl is private with a getter only; null means no upload.
 */
package flipboard.model.flapresponse

/** The answer to an ad report: where to upload its screenshot, if anywhere. */
class AdReportResponse : FlipboardBaseResponse() {
    private val presignedUrl: String? = null

    fun getPresignedUrl() = presignedUrl
}
