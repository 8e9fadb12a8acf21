/*
 * Lets the user pick an image for the account avatar and uploads it. A tap opens the system
 * content picker through the activity's result listener. An OK result with a URI reads the whole
 * file on the io scheduler, sends it typed by the content resolver, and on the main thread keeps
 * and shows the returned URL. avatarUrl starts as the flipboard account's image and changes only
 * after a successful upload.
 */
package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ads.ImageManager
import flipboard.activities.FlipboardActivity
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import observers.ErrorHandler
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import util.observeOnMain
import util.subscribeOnIo

/**
 * The avatar of an account form: a tap on the image (or on [explanationTextView]) picks a picture on
 * the device, which is uploaded to the server and shown; [onAvatarChosen] runs once it is in.
 */
class AvatarChooserComponent(
    private val activity: FlipboardActivity,
    private val imageView: ImageView,
    explanationTextView: TextView? = null,
    private val onAvatarChosen: () -> Unit = {}
) {
    private var avatarUrl: String? = FlipboardManager.instance.user.getAccount("flipboard")?.profileImageUrl

    init {
        // With no account image, the view keeps whatever it already shows.
        avatarUrl?.let { show(it) }
        val pick = View.OnClickListener { pickImage() }
        imageView.setOnClickListener(pick)
        explanationTextView?.setOnClickListener(pick)
    }

    /** The uploaded avatar's URL, or the account's current one. */
    fun getSelectedAvatarUrl(): String? = avatarUrl

    private fun pickImage() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        activity.startActivityWithResultListener(intent, REQUEST_PICK_AVATAR) { _, resultCode, data ->
            val uri = data?.data
            // A cancelled pick, or one with no URI, uploads nothing.
            if (resultCode == Activity.RESULT_OK && uri != null) upload(uri)
        }
    }

    private fun upload(uri: Uri) {
        val resolver = activity.contentResolver
        // Reads the whole image into memory; a null stream throws here, and the error goes to the
        // subscriber's onError rather than onNext.
        Observable.fromCallable { resolver.openInputStream(uri)!!.use { it.readBytes() } }
            .flatMap { FlipboardManager.instance.flapClient.api.uploadAvatar(it.toRequestBody(resolver.getType(uri)?.toMediaTypeOrNull())) }
            .subscribeOnIo()
            .observeOnMain()
            .subscribe(object : ErrorHandler<FlapObjectResult<String>>() {
                override fun onNext(value: FlapObjectResult<String>) {
                    val url = value.result
                    // Needs both the success flag and a URL; otherwise the server's error message
                    // is toasted.
                    if (value.success && url != null) {
                        avatarUrl = url
                        show(url)
                        onAvatarChosen()
                    } else {
                        ToastUtils.show(activity, value.errormessage ?: "")
                    }
                }
            })
    }

    private fun show(url: String) {
        ImageManager.createRequestBuilder(activity).setUrl(url).into(imageView)
    }

    companion object {
        private const val REQUEST_PICK_AVATAR = 7701
    }
}
