/*
 * Loads remote images and GIFs into views through one object that owns the image HTTP client, its
 * disk cache and a Picasso singleton whose memory cache it keeps for clearing. Callers get an
 * ImageRequestBuilder from createRequestBuilder and chain options that only set fields. They then
 * pick a source with setUrl, setImage or setValidImage and finish with into, intoMediaView,
 * intoObservable, getBitmap or the byte and body accessors. Still images go through Picasso with
 * resize, crop and border settings, while GIFs bound for a media view are decoded into Movie
 * objects. GIF work is shared through observableCache and movieCache, both guarded by the
 * movieCache lock.
 */
package app.ads

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Pair
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.ImageView.ScaleType
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import flipboard.app.flipping.FlippingContainer
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.service.FlipboardManager
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import reactive.AdIdResult
import reactive.BindTransformer
import observers.ErrorHandler
import reactive.SimpleObserver
import app.res.R
import app.settings.CacheSettingsFragment
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.math.max
import util.AppBundleUtils
import util.MathUtils
import androidx.collection.ArrayMap
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Emitter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import util.bindTo

object ImageManager {

    /**
     * Created on first use of httpClient or clearDiskCache. The size is the cache setting in
     * megabytes with a floor of 32, so a setting of 10 gives 32 MB (33554432 bytes) and 100 gives
     * 100 MB. The Int product stays in range up to a setting of 2047 before toLong.
     */
    private val diskCache: Cache by lazy {
        val appContext = FlipboardManager.instance.appContext
        val cacheDir = with(UrlCache) { appContext.resolveCacheDir("image-download-cache", true) }
        val size = max(32, CacheSettingsFragment.getCacheSize().sizeMegabytes) * 1024 * 1024
        Cache(cacheDir, size.toLong())
    }

    /**
     * Decoded GIF movies by URL, held weakly so the GC can reclaim them; a hit only helps while
     * some drawable still keeps the movie alive. Its monitor also guards observableCache.
     */
    val movieCache = ArrayMap<String, WeakReference<Movie>>(16)

    /**
     * In-flight shared GIF downloads by URL, so concurrent requests for one GIF reuse one fetch
     * and decode. Entries leave through removeObservable when the pipeline ends, and this object
     * touches the map only under the movieCache lock.
     */
    val observableCache: MutableMap<String, Observable<out Drawable>> = ArrayMap()

    /**
     * Its enabled state gates every GIF cache debug message below.
     */
    var gifLoadingFlag = FlipLogger.getOrCreate("gif_loading")
        private set

    /**
     * Directory under the app cache dir that init deletes; clearedCacheKey is the preference flag
     * recording that the delete ran, so it runs only while the flag is unset.
     */
    private var cacheDirName: String = "image_manager_disk_cache"

    private var clearedCacheKey = "has_cleared_old_glide_cache"

    /**
     * Built from the shared network client's builder so its settings carry over, with the image
     * disk cache and two interceptors added. Picasso's downloader and the UrlCache calls both use
     * this instance, so cache checks and loads see the same disk cache. Both interceptors land in
     * the application interceptor list, CacheHeaderInterceptor first.
     */
    val httpClient: OkHttpClient by lazy {
        val builder = FlipboardManager.instance.networkManager.client.newBuilder()
        builder.cache(diskCache)
        builder.interceptors().add(CacheHeaderInterceptor())
        builder.addInterceptor(RequestRewriteInterceptor())
        builder.build()
    }

    // Rebuilds each request from its URL string.
    private class RequestRewriteInterceptor : Interceptor {
        /**
         * Parses the URL string back into a new request; method, headers and body carry over
         * through newBuilder.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val stringUrl = request.url.toString()
            val newRequest = request.newBuilder().url(stringUrl).build()
            return chain.proceed(newRequest)
        }
    }

    /**
     * Assigned in init and kept so clearMemoryCache empties the very cache Picasso was built with.
     */
    private var memoryCache: LruCache

    /**
     * Runs on first access to ImageManager. Picasso.setSingletonInstance throws if a singleton
     * already exists, so nothing may call Picasso.get before this object initializes.
     */
    init {
        val appContext = FlipboardManager.instance.appContext
        memoryCache = LruCache(appContext)
        val pi = Picasso.Builder(appContext)
            .memoryCache(memoryCache)
            .downloader(OkHttp3Downloader(httpClient))
            .build()
        Picasso.setSingletonInstance(pi)

        // The delete is posted a second later and the flag is written after it, so a process that
        // dies within that second retries on its next start.
        if (!FlipboardManager.instance.sharedPreferences.getBoolean(clearedCacheKey, false)) {
            FlipboardManager.instance.postDelayed(1_000L) {
                appContext.cacheDir?.let { cacheDir ->
                    val glideCacheDir = File(cacheDir, cacheDirName)
                    MathUtils.deleteDir(glideCacheDir)
                }
                FlipboardManager.instance.sharedPreferences.edit().putBoolean(clearedCacheKey, true).apply()
            }
        }
    }

    /**
     * Strong references to pending getBitmap targets; Picasso holds targets weakly, so without
     * this set a target could be collected before its callback fires.
     */
    private val targets = linkedSetOf<Target>()

    /**
     * Failures are only logged; touching diskCache creates it first if nothing has yet.
     */
    @JvmStatic
    fun clearDiskCache() {
        try {
            diskCache.evictAll()
        } catch (e: IOException) {
            FlipLogger.MAIN.debug("And exception occurred when clearing image disk cache %-E", e)
        } catch (e: InterruptedException) {
            FlipLogger.MAIN.debug("And exception occurred when clearing image disk cache %-E", e)
        }
    }

    /**
     * Only Picasso's in-memory bitmaps are dropped; the disk cache is untouched.
     */
    @JvmStatic
    fun clearMemoryCache() {
        memoryCache.clear()
    }

    /**
     * Every option lives in a mutable field of the returned builder, so a builder reused for a
     * second load carries over the first load's settings.
     */
    @JvmStatic
    fun createRequestBuilder(application: Context): RequestBuilder {
        return ImageRequestBuilder(application)
    }

    /** [createRequestBuilder], under the names other callers give it. */
    @JvmStatic
    fun with(context: Context): RequestBuilder = createRequestBuilder(context)

    @JvmStatic
    fun from(context: Context): RequestBuilder = createRequestBuilder(context)

    @JvmStatic
    fun diskCacheOf(context: Context): RequestBuilder = createRequestBuilder(context)

    /**
     * Options that apply before a source is chosen; choosing a source returns a
     * BitmapRequestBuilder, which adds the terminal loads.
     */
    interface RequestBuilder {
        // Handlers for both bitmaps and gifs
        fun noBorder(): RequestBuilder
        fun withoutFade(): RequestBuilder
        fun placeholderRes(drawableId: Int): RequestBuilder
        fun placeholder(drawable: Drawable): RequestBuilder
        fun argb8888(): RequestBuilder

        /**
         * Normally, GIFs shown in a media view are loaded as a Movie, which ignores the
         * border set with `withBorder`. This method suppresses the Movie loader and
         * forces even GIFs to be loaded as Bitmaps.
         */
        fun disableGif(): RequestBuilder
        fun withBorder(borderThicknessPx: Int, borderColor: Int): RequestBuilder
        fun fitCenter(): RequestBuilder

        // setImage and setValidImage set the sized source, setUrl the plain URL; the sized source
        // wins whenever it yields a URL, so with both set the plain URL is only a fallback.
        fun setUrl(itemImageUrl: String?): BitmapRequestBuilder
        fun setValidImage(image: ValidImage?): BitmapRequestBuilder
        fun setImage(image: Image?): BitmapRequestBuilder

        // The same requests under the names the item views give them.
        fun load(url: String?): BitmapRequestBuilder = setUrl(url)
        fun load(image: Image?): BitmapRequestBuilder = setImage(image)
        fun loadImage(image: Image?): BitmapRequestBuilder = setImage(image)
        // Returns the same builder, so options already set stay in effect.
        fun newRequest(): RequestBuilder = this
        fun asBitmap(): RequestBuilder = disableGif()
        fun placeholder(drawableId: Int): RequestBuilder = placeholderRes(drawableId)
    }

    /**
     * Narrows the option methods' return type so a chain can go on to a terminal call after the
     * source is set.
     */
    interface BitmapRequestBuilder : RequestBuilder {
        override fun withBorder(borderThicknessPx: Int, borderColor: Int): BitmapRequestBuilder
        override fun placeholderRes(drawableId: Int): BitmapRequestBuilder
        override fun placeholder(drawable: Drawable): BitmapRequestBuilder
        override fun noBorder(): BitmapRequestBuilder
        override fun fitCenter(): BitmapRequestBuilder

        fun into(imageView: ImageView)
        fun maxSize(): Observable<Bitmap>
        fun enableOnDemand(): BitmapRequestBuilder
        fun startAnimations(): BitmapRequestBuilder
        fun centerCrop(): BitmapRequestBuilder

        val isGif: Boolean

        fun isCachedForSize(width: Int, height: Int): Boolean
        fun getBytes(): Observable<AdIdResult<Pair<ByteArray, String>>>?
        val dataSource: Observable<ResponseBody>
        fun getBitmap(width: Int, height: Int): Observable<Bitmap>
        val cachedBytes: Pair<ByteArray, MediaType?>?

        fun intoMediaView(mediaView: FLMediaView)

        fun into(mediaView: FLMediaView) = intoMediaView(mediaView)

        fun intoObservable(mediaView: FLMediaView): Observable<View>
    }

    /**
     * Terminal observer for the fire-and-forget loads in into; errors are printed and not
     * rethrown.
     */
    class ErrorLoggingSubscriber : ErrorHandler<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Carries GIF download progress from the decode thread to the media view on the main thread.
     * It tags the image view with itself, so a later updater for the same view supersedes this
     * one.
     */
    class DownloadProgressUpdater(
        private var mediaView: FLMediaView?,
        private var imageView: ImageView?
    ) : Runnable {
        private var progress: Float = 0f

        init {
            imageView?.setTag(R.id.download_progress_updater, this)
        }

        /**
         * Each call stores the value and posts this runnable. Once the view's tag points to
         * another updater, both references are dropped and every later call does nothing.
         */
        fun updateProgress(progress: Float) {
            if (mediaView != null) {
                if (imageView?.getTag(R.id.download_progress_updater) === this) {
                    this.progress = progress
                    FlipboardManager.instance.postOnMain(this)
                } else {
                    // The image must have been replaced by something else.
                    // Setting these to null so that in the future checks can just be the mediaView's and so the gc knows we don't need these anymore
                    mediaView = null
                    imageView = null
                }
            }
        }

        /**
         * Runs on the main thread and passes whatever progress was stored last.
         */
        override fun run() {
            mediaView?.setDownloadProgress(progress)
        }

    }

    /**
     * Mutable request state: option methods only set fields, and terminal methods read them at the
     * time they are called.
     */
    private class ImageRequestBuilder(
        private val context: Context
    ) : BitmapRequestBuilder {
        /**
         * Set only by intoMediaView or intoObservable. When non-null it enables GIF loading, the
         * disk cache check, progress updates and priority by activity.
         */
        var mediaView: FLMediaView? = null
            private set
        var placeholderRes = 0
        var placeholder: Drawable? = null
        var startAnimations = false

        var scaleType: ScaleType? = null
        private var hasBorder = false
        private var borderThickness = 0

        var disableGif = false

        /**
         * When true, into and loadImage skip the disk cache check and load directly.
         */
        var onDemand = false

        /**
         * Without it loads decode as RGB_565, which has no alpha channel.
         */
        var argb = false

        private var image: ImageSource? = null
        private var itemUrl: String? = null
        var fade = true

        private var borderColor = Color.WHITE

        /**
         * Sized for the screen; getBitmap, dataSource, getBytes and cachedBytes use this, while
         * loadInto asks again with the view's own size.
         */
        private val imageUrl: String?
            get() {
                return image?.getUrlForSize(
                    AppBundleUtils.screenWidth(),
                    AppBundleUtils.screenHeight()
                ) ?: itemUrl
            }

        /**
         * GIFs take the largest variant rather than a screen-sized one.
         */
        private val gifUrl: String?
            get() {
                return image?.getLargestUrl() ?: itemUrl
            }

        private fun getUrlForSize(desiredWidth: Int, desiredHeight: Int): String? {
            return image?.getUrlForSize(desiredWidth, desiredHeight) ?: itemUrl
        }

        /**
         * HIGH for an active media view, LOW for an inactive one, NORMAL when no media view is
         * set.
         */
        private val priority: Picasso.Priority
            get() {
                return mediaView?.let {
                    if (it.isActive()) Picasso.Priority.HIGH else Picasso.Priority.LOW
                } ?: Picasso.Priority.NORMAL
            }

        /**
         * A source marked still is never a GIF; otherwise the extension of gifUrl decides, so a
         * URL ending in .gif counts and one with no extension does not.
         */
        override val isGif: Boolean
            get() {
                return if (this.image?.isStill() == true) {
                    false
                } else {
                    MimeTypeMap.getFileExtensionFromUrl(gifUrl) == "gif"
                }
            }

        /**
         * Asks the disk cache about the URL chosen for this size; false when there is no URL.
         */
        override fun isCachedForSize(width: Int, height: Int): Boolean {
            return getUrlForSize(width, height)?.let { UrlCache.hasCached(it, ImageManager.httpClient) } ?: false
        }

        /**
         * A missing URL becomes an error Observable rather than a thrown exception, so callers
         * handle it in onError.
         */
        override val dataSource: Observable<ResponseBody>
            get() = this.imageUrl?.let {
                UrlCache.fetchBodyAsync(it, ImageManager.httpClient)
            } ?: Observable.error(NullPointerException("url is null"))

        /**
         * Reads the screen-sized URL's entry from the disk cache; null without a URL.
         */
        override val cachedBytes: Pair<ByteArray, MediaType?>?
            get() = this.imageUrl?.let { UrlCache.readCachedFrom(it, ImageManager.httpClient) }

        /**
         * fitCenter switches this builder to FIT_CENTER for good. applyResize then takes its
         * non-focus branch with resize(Int.MAX_VALUE, Int.MAX_VALUE) and onlyScaleDown, so the
         * bitmap keeps its natural size.
         */
        override fun maxSize(): Observable<Bitmap> = this.fitCenter().getBitmap(Int.MAX_VALUE, Int.MAX_VALUE)

        override fun argb8888() = apply { this.argb = true }

        override fun enableOnDemand() = apply { this.onDemand = true }

        override fun startAnimations() = apply { this.startAnimations = true }

        override fun centerCrop() = apply { this.scaleType = ScaleType.CENTER_CROP }

        override fun disableGif() = apply { this.disableGif = true }

        override fun placeholderRes(drawableId: Int) = apply { this.placeholderRes = drawableId }

        override fun placeholder(drawable: Drawable) = apply { this.placeholder = drawable }

        override fun withBorder(borderThicknessPx: Int, borderColor: Int) = apply {
            this.hasBorder = true
            this.borderThickness = borderThicknessPx
            this.borderColor = borderColor
        }

        /**
         * Goes through withBorder, so hasBorder becomes true and loads apply a white
         * BorderTransformation of thickness 0.
         */
        override fun noBorder() = withBorder(0, Color.WHITE)

        override fun fitCenter() = apply { this.scaleType = ScaleType.FIT_CENTER }

        override fun withoutFade() = apply { this.fade = false }

        /**
         * A non-positive size throws at once, while a missing URL becomes an error Observable plus
         * a non-fatal report. The load starts on the main thread at subscription, and disposing
         * cancels the Picasso target.
         */
        override fun getBitmap(width: Int, height: Int): Observable<Bitmap> {
            if (width > 0 && height > 0) {
                val imageUrl = imageUrl
                if (imageUrl == null) {
                    val e = RuntimeException("No valid image to load")
                    e.printStackTrace()
                    CrashReporter.logNonFatal(e, null)
                    return Observable.error(e)
                }
                return Observable.create<Bitmap> { emitter ->
                    createBitmap(imageUrl, width, height, emitter)
                }.subscribeOn(AndroidSchedulers.mainThread())
            } else {
                FlipLogger.MAIN.error("Width and height are ${width}x$height")
                throw IllegalArgumentException("Width and height must be > 0")
            }
        }

        /**
         * Returns null instead of an error Observable when no URL is set, so callers must check
         * for null.
         */
        override fun getBytes(): Observable<AdIdResult<Pair<ByteArray, String>>>? {
            val imageUrl = imageUrl
            return if (imageUrl == null) {
                RuntimeException("No valid image to load")
                null
            } else {
                UrlCache.fetchBytesAsyncWith(imageUrl, httpClient)
            }
        }

        /**
         * The media view is recorded first because into branches on it for GIF and cache-check
         * handling.
         */
        override fun intoMediaView(mediaView: FLMediaView) {
            this.mediaView = mediaView
            into(mediaView.getOrCreateImageView())
        }

        /**
         * Replaces any earlier sized source; null clears it, leaving only the setUrl value.
         */
        override fun setImage(image: Image?): BitmapRequestBuilder = apply {
            this.image = image?.let { FeedImageAsset(it) }
        }

        override fun setValidImage(image: ValidImage?): BitmapRequestBuilder = apply {
            this.image = image?.let { ValidImageSource(it) }
        }

        override fun setUrl(itemImageUrl: String?): BitmapRequestBuilder = apply {
            itemUrl = itemImageUrl
        }

        /**
         * Unlike into, nothing starts until the returned Observable is subscribed.
         */
        override fun intoObservable(mediaView: FLMediaView): Observable<View> {
            this.mediaView = mediaView
            val imageView = mediaView.getOrCreateImageView()
            return loadImage(imageView)
        }

        /**
         * Four paths in order: a URL with a media view, on-demand off and a connection checks the
         * disk cache first; else a GIF for a media view loads as a Movie and falls back to Picasso
         * on error; else a laid-out view loads now; else the load waits for layout. An offline
         * media view with a .gif URL takes the second path.
         */
        override fun into(imageView: ImageView) {
            image?.let {
                mediaView?.setOriginalSize(it.getOriginalWidth(), it.getOriginalHeight())
            }
            val imageUrl = imageUrl
            val mediaView = mediaView
            if (imageUrl != null && mediaView != null && !onDemand && FlipboardManager.instance.networkManager.isConnected()) {
                loadWithCacheCheck(imageUrl, imageView, mediaView).subscribe(ErrorLoggingSubscriber())
            } else if (!disableGif && mediaView != null && isGif) {
                loadGif(imageView).bindTo(imageView).onErrorResumeNext { _: Throwable ->
                    this.loadFallback(imageView)
                }.subscribe(ErrorLoggingSubscriber())
            } else if (imageView.width > 0 && imageView.height > 0) {
                loadInto(imageView)
            } else {
                // Waits for the first global layout that gives the view a size; firstElement ends
                // the wait after one load, and BindTransformer ties it to the view.
                RxView.globalLayouts(imageView)
                    .filter { imageView.width > 0 && imageView.height > 0 }
                    .firstElement()
                    .doOnSuccess { loadInto(imageView) }
                    .compose(BindTransformer.forView(imageView))
                    .subscribe(SimpleObserver())
            }
        }

        /**
         * The cache lookup runs on an IO thread and the result is handled on the main thread. A
         * cached image loads at once; an uncached one only shows the placeholder and hands this
         * builder to the media view through setOnDemandImageUrl, and the Observable emits the view
         * without downloading.
         */
        private fun loadWithCacheCheck(imageUrl: String, imageView: ImageView, mediaView: FLMediaView): Observable<View> {
            return Observable.just(imageUrl)
                .subscribeOn(Schedulers.io())
                .map { url -> UrlCache.hasCached(url, ImageManager.httpClient) }
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { isCached ->
                    if (isCached) {
                        loadMainImage(imageView)
                    } else {
                        showPlaceholder(imageView)
                        mediaView.setOnDemandImageUrl(this)
                        Observable.just<View>(imageView)
                    }
                }
        }

        /**
         * Same GIF test as into; a failed GIF load falls back to the Picasso path.
         */
        private fun loadMainImage(imageView: ImageView): Observable<View> {
            if (!disableGif && mediaView != null && isGif) {
                return loadGif(imageView).bindTo(imageView).onErrorResumeNext { _: Throwable -> loadFallback(imageView) }

            } else {
                return loadFallback(imageView)
            }
        }


        /**
         * Input Scenario - Load Gif or Normal Image
         * Process - check fallback scenario and async call if necessary to decide to
         * load gif image or normal image view.
         * Output Scenario - Load Gif or Normal Image
         */
        private fun loadImage(imageView: ImageView): Observable<View> {
            val image = image
            val mediaView = mediaView
            if (image != null && mediaView != null) {
                mediaView.setOriginalSize(image.getOriginalWidth(), image.getOriginalHeight())
            }
            val imageUrl = imageUrl
            // A blank URL counts as missing and only shows the placeholder.
            return if (imageUrl == null || imageUrl.isBlank()) {
                showPlaceholder(imageView)
                Observable.just<View>(imageView)
            } else {
                // If this image relates to a media view, check the cache before starting the image request.
                // Otherwise, start the image request right away.
                if (mediaView != null && !onDemand && FlipboardManager.instance.networkManager.isConnected()) {
                    loadWithCacheCheck(imageUrl, imageView, mediaView)
                } else { loadMainImage(imageView)
                }
            }
        }

        /**
         * Precedence is explicit drawable, then resource id, then a ColorDrawable of the first
         * dominant color; otherwise the view is cleared so an earlier image does not linger.
         */
        private fun showPlaceholder(imageView: ImageView) {
            val image = image
            val placeholder = placeholder
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder)
            } else if (placeholderRes > 0) {
                imageView.setImageResource(placeholderRes)
            } else if (image != null && image.getDominantColors().isNotEmpty()) {
                imageView.setImageDrawable(ColorDrawable(image.getDominantColors()[0]))
            } else {
                imageView.setImageDrawable(null)
            }
        }
        /**
         * Both callers wait until the view has a size, which applyResize needs on its focus-point
         * branch. With an emitter, the Picasso callback ends the Observable; without one the load
         * is fire-and-forget.
         */
        private fun loadInto(view: ImageView, emitter: ObservableEmitter<View>? = null) {
            val image = image
            // Asks the source for the URL matching the view's current size.
            val picasso = Picasso.get().load(getUrlForSize(view.width, view.height)).priority(priority)
            val width = view.width
            val height = view.height
            applyResize(width, height, picasso)
            val placeholder = placeholder
            if (placeholder != null) {
                picasso.placeholder(placeholder)
            } else if (placeholderRes > 0) {
                picasso.placeholder(placeholderRes)
            } else if (image != null && image.getDominantColors().isNotEmpty()) {
                picasso.placeholder(ColorDrawable(image.getDominantColors()[0]))
            }
            if (!fade) {
                picasso.noFade()
            }
            if (hasBorder) {
                picasso.transform(BorderTransformation(borderThickness, borderColor))
            }
            picasso.config(if (argb) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
            if (emitter != null) {
                picasso.into(
                    view,
                    object : Callback {
                        override fun onError(e: Exception) {
                            emitter.onError(e)
                        }

                        override fun onSuccess() {
                            emitter.onNext(view)
                            emitter.onComplete()
                        }
                    })
            } else {
                picasso.into(view)
            }
        }

        /**
         * Shows a placeholder and resets progress to 0, then uses a cached Movie if its weak
         * reference still holds one; otherwise it joins or starts the shared fetch for gifUrl.
         * Each subscriber sets the drawable and may start the animation in onGifLoaded.
         */
        private fun loadGif(imageView: ImageView): Observable<View> {
            // Show a placeholder, if available.
            val placeholder = placeholder
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder)
            } else if (placeholderRes > 0) {
                imageView.setImageResource(placeholderRes)
            }
            mediaView?.setDownloadProgress(0f)
            val downloadProgressUpdater =
                mediaView?.let { it -> DownloadProgressUpdater(it, imageView)  }
            // Placeholder and progress are set before this check, so a null gifUrl leaves them in
            // place and returns an error.
            val gifUrl = gifUrl ?: return Observable.error(NullPointerException("gifUrl is null"))
            // Each request gets its own MovieDrawable around the cached Movie.
            val movieDrawable: MovieDrawable? = synchronized(ImageManager.movieCache) {
                val movieReference = ImageManager.movieCache.get(gifUrl)
                val movie = movieReference?.get()
                if (movie != null) MovieDrawable(movie) else null
            }
            // If there's a movie in the cache, just use it.
            // Otherwise, load the data from wherever we can find it.
            val observable: Observable<out Drawable>
            if (movieDrawable != null) {
                if (gifLoadingFlag.isEnabled()) {
                    gifLoadingFlag.debug("Already had drawable for url: $gifUrl")
                }
                observable = Observable.just<MovieDrawable>(movieDrawable)
            } else {
                // Lookup and insert share one lock so two requests for one URL get a single fetch.
                // The pipeline decodes on the computation scheduler, leaves the map when it ends
                // or all subscribers leave, and delivers on the main thread. share gives every
                // subscriber the same drawable, but only the creating request's progress updater
                // sees download progress.
                observable = synchronized(movieCache) {
                    val createdObservable = observableCache[gifUrl]
                        ?: UrlCache.fetchBodyAsync(gifUrl, httpClient).observeOn(Schedulers.computation())
                            .map { response: ResponseBody ->
                                decodeGif(downloadProgressUpdater, gifUrl, response)
                            }.doFinally { removeObservable(gifUrl) }.observeOn(AndroidSchedulers.mainThread()).share()
                    if (gifLoadingFlag.isEnabled()) {
                        gifLoadingFlag.debug("Caching observable for url: " + gifUrl + ", " + observableCache.size + " cached")
                    }
                    observableCache[gifUrl] = createdObservable
                    createdObservable
                }
            }
            // The drawable is swapped for the view so the result type matches the Picasso path.
            return observable.doOnNext { drawable: Drawable ->
                onGifLoaded(
                    imageView, gifUrl, drawable
                )
            }.map<View> { imageView }

        }

        /**
         * Runs on the computation scheduler. A counting source reports bytesRead over
         * contentLength on each read, so 50000 of 200000 bytes gives 0.25. The body is closed
         * after decoding, a null or zero-duration movie throws so loadGif's fallback runs, and a
         * good movie is stored weakly before it is wrapped.
         */
        private fun decodeGif(
            progress: DownloadProgressUpdater?,
            gifUrl: String,
            response: ResponseBody
        ): MovieDrawable {
            val source = response.source()
            val decodedStream = Movie.decodeStream(object : ForwardingSource(source) {
                private var bytesRead = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    bytesRead += if (read != -1L) read else 0L
                    progress?.updateProgress(bytesRead.toFloat() / response.contentLength())
                    return read
                }
            }.buffer().inputStream())
            MathUtils.closeQuietly(response)
            val movie = decodedStream
            if (movie == null || movie.duration() <= 0) {
                throw RuntimeException("Invalid movie")
            }

            synchronized(movieCache) {
                if (gifLoadingFlag.isEnabled()) {
                    gifLoadingFlag.debug("Saving Movie to weak cache for url: $gifUrl")
                }
                movieCache.put(gifUrl, WeakReference(movie))
            }
            return MovieDrawable(movie)
        }

        /**
         * Called from doFinally, so the entry goes away on completion, error or disposal alike.
         */
        private fun removeObservable(gifUrl: String) {
            synchronized(movieCache) {
                observableCache.remove(gifUrl)
                if (gifLoadingFlag.isEnabled()) {
                    gifLoadingFlag.debug("Unsubscribed, removing observable, for url: " + gifUrl + ", " + observableCache.size + " left")
                }
            }
        }

        /**
         * Runs on the main thread. For an animatable drawable it tells the enclosing
         * FlippingContainer that content changed and sets progress to 1. Animation starts only
         * when the media view is active or absent and the image view is attached.
         */
        private fun onGifLoaded(
            imageView: ImageView,
            gifUrl: String,
            drawable: Drawable
        ) {
            if (gifLoadingFlag.isEnabled()) {
                gifLoadingFlag.debug("Got result for url: $gifUrl")
            }
            imageView.setImageDrawable(drawable)
            if (drawable is Animatable) {
                // Only animate if the media view is active and the view is attached to the window
                var shouldStart = true
                mediaView?.let {
                    shouldStart = it.isActive()

                    val itemView = AppBundleUtils.findAncestor(
                        it,
                        FlippingContainer::class.java
                    )
                    itemView?.onChildContentChanged()
                    it.setDownloadProgress(1f)
                }
                if (shouldStart) {
                    shouldStart = AppBundleUtils.isAttached(imageView)
                }
                if (shouldStart) {
                    drawable.start()
                }
            }

        }

        /**
         * Completes any earlier load emitter stored on the view's tag, so a new request ends the
         * previous one's Observable. It waits until the view has a size, now or after a layout
         * change, and runs loadInto with a tagged emitter. On finish it clears the tag only if it
         * still holds this emitter, leaving a newer request's emitter alone.
         */
        private fun loadFallback(imageView: ImageView): Observable<View> {
            // Checks only that some URL exists; loadInto picks the size-specific one later.
            imageUrl
                ?: return Observable.error(RuntimeException("No valid image to load"))

            val previous = imageView.getTag(R.id.image_load_emitter) as Emitter<*>?
            if (previous != null) {
                previous.onComplete()
            }

            var subscriberHolder: ObservableEmitter<View>? = null
            val observable = Observable.just(imageView)
                .mergeWith(RxView.layoutChanges(imageView).map { imageView })
                .filter { view -> view.width > 0 && view.height > 0 }
                .take(1L)
                .flatMap { view ->
                    Observable.create<View> { emitter ->
                        subscriberHolder = emitter
                        imageView.setTag(R.id.image_load_emitter, emitter)
                        loadInto(view, emitter)
                    }
                }
                .doFinally {
                    if (subscriberHolder === imageView.getTag(R.id.image_load_emitter)) {
                        imageView.setTag(R.id.image_load_emitter, null)
                    }
                }
            return observable.bindTo(imageView)
        }

        /**
         * With a focus point and no scale type, a SectionItemView transformation built from the
         * size and focus is applied, and non-positive sizes throw. Otherwise the image is resized
         * down only, then CENTER_CROP crops, FIT_CENTER fits inside, other scale types add
         * nothing, and no scale type center-crops.
         */
        private fun applyResize(width: Int, height: Int, creator: RequestCreator) {
            val image = image
            val focus = image?.getFocusPoint()
            if (focus != null && scaleType == null) {
                if (width > 0 && height > 0) {
                    creator.transform(
                        SectionItemView(width, height, focus)
                    )
                } else {
                    throw IllegalArgumentException(
                        "Invalid width or height " + width + " x " + height
                    )
                }
            } else {
                creator.resize(width, height).onlyScaleDown()
                if (scaleType != null) {
                    when (scaleType) {
                        ScaleType.CENTER_CROP ->
                            creator.centerCrop()
                        ScaleType.FIT_CENTER ->
                            creator.centerInside()
                        else -> Unit
                    }
                } else {
                    creator.centerCrop()
                }
            }
        }

        /**
         * Picasso cancels requests only on the main thread, so this is posted there, and the
         * strong reference is dropped with it.
         */
        private fun cancelTarget(target: Target) {
            FlipboardManager.instance.runOnMain {
                Picasso.get().cancelRequest(target)
                targets.remove(target)
            }
        }


        /**
         * Runs in the subscribe block. The target stays in targets until a callback or
         * cancellation removes it, and into is posted to the main thread because Picasso requires
         * it.
         */
        private fun createBitmap(imageUrl: String, width: Int, height: Int, emitter: ObservableEmitter<Bitmap>) {

            val creator =
                Picasso.get().load(
                    imageUrl
                ).priority(priority)
            applyResize(width, height, creator)
            if (hasBorder) creator.transform(BorderTransformation(borderThickness, borderColor))
            val config = if (argb) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
            creator.config(config)
            val target: Target = object : Target {
                override fun onPrepareLoad(drawable: Drawable?) {
                    // Nothing to do here
                }

                override fun onBitmapFailed(e: Exception, placeHolder: Drawable?) {
                    emitter.onError(e)
                    targets.remove(this)
                }

                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                    emitter.onNext(bitmap)
                    emitter.onComplete()
                    targets.remove(this)
                }
            }
            // Registered before the load starts so disposing at any point cancels it.
            emitter.setCancellable { cancelTarget(target) }
            targets.add(target)
            FlipboardManager.instance.runOnMain { creator.into(target) }
        }

    }
}
