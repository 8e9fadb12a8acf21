package helpers

import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/** A local image ([path]) to send to the upload URL the server handed out ([uploadUrl]). */
class UploadRequest(val uploadUrl: String?, val path: String?) {

    /** Sends the image; the result is the URL the server keeps it at. */
    fun upload(): Observable<FlapObjectResult<String>> {
        val file = File(path ?: return Observable.error(IllegalStateException("No image to upload")))
        val body = file.asRequestBody(java.net.URLConnection.guessContentTypeFromName(file.name)?.toMediaTypeOrNull())
        return FlipboardManager.instance.flapClient.api.upload(uploadUrl ?: return Observable.error(IllegalStateException("No upload URL")), body)
    }
}
