package app.ads

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageManagerTest {

    @Test
    fun imageServedOverHttpReachesTheImageView() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/red.png") { exchange ->
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        // Android's runtime always has a default uncaught-exception handler, which FlipLogger hands on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
        FlipLogger.initialize(RuntimeEnvironment.getApplication())
        try {
            val imageView = ImageView(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 40, 40) }

            ImageManager.createRequestBuilder(imageView.context).setUrl("http://127.0.0.1:${server.address.port}/red.png").into(imageView)

            val deadline = System.currentTimeMillis() + 10_000
            while (imageView.drawable == null && System.currentTimeMillis() < deadline) {
                // Picasso hands finished loads to the main thread in batches, 200 ms apart on the clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
            val bitmap = (imageView.drawable as BitmapDrawable).bitmap
            assertEquals(Color.RED, bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
        } finally {
            server.stop(0)
        }
    }
}
