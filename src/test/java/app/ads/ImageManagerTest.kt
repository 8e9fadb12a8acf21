package app.ads

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import flipboard.service.FlapEnvironment
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import standin.FlapServer
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageManagerTest {

    @Test
    fun anImageTheStandInServesReachesTheImageView() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val server = FlapServer.start()
        FlipboardManager(RuntimeEnvironment.getApplication())
        // The server's base URL goes into the preferences before the client is first used, so
        // requests reach this server.
        FlipboardPrefs.getPreferences().edit().putString(FlapEnvironment.BASE_URL_KEY, server.baseUrl).commit()
        FlipLogger.initialize(RuntimeEnvironment.getApplication())
        try {
            // blockingFirst waits for the upload to finish, and the response's result is the URL
            // the image is served from.
            val url = FlipboardManager.instance.flapClient.api.uploadAvatar(png.toRequestBody("image/png".toMediaType())).blockingFirst().result
            // The view is laid out at 40x40 so it has a nonzero size to load into.
            val imageView = ImageView(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 40, 40) }

            ImageManager.createRequestBuilder(imageView.context).setUrl(url).into(imageView)

            // Polls for at most ten seconds. Each round moves the main looper's clock on by 50 ms
            // so that queued deliveries run, then sleeps 10 ms of real time so the background
            // download can progress.
            val deadline = System.currentTimeMillis() + 10_000
            while (imageView.drawable == null && System.currentTimeMillis() < deadline) {
                // Picasso hands finished loads to the main thread in batches, 200 ms apart on the clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
            val bitmap = (imageView.drawable as BitmapDrawable).bitmap
            // Only the centre pixel is read, so scaling the 8x8 image to the 40x40 view still
            // gives red there.
            assertEquals(Color.RED, bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
        } finally {
            server.stop()
        }
    }
}
