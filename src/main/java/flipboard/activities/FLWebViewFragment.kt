/*
 * Shows the URL passed in the fragment arguments in a web view and keeps some links out of that
 * view. During onAttach the URL is classified as terms, privacy policy or account help. For those
 * three, enter and exit usage events are logged with the same type, and account help also gets a
 * toolbar text button. The web view client sends links with app schemes and mailto links to
 * handleUri instead of loading them. The chrome client animates a progress bar toward each
 * reported progress and clears it once loading reaches 100.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.account.BaseFragment
import app.ads.WebLinkOpener
import flipboard.gui.FLWebView
import flipboard.gui.WebChromeHandler
import flipboard.service.AppConfig
import flipboard.toolbox.usage.UsageEvent
import app.res.AppStrings
import app.res.IdRes
import app.res.ResourceIds
import util.AppBundleUtils

/**
 * A WebView-based fragment that displays web pages in the app.
 */
class FLWebViewFragment: BaseFragment() {
    /**
     * Set in onAttach and read again in onDetach, so the enter and exit events carry the same
     * type. It stays null for URLs that match none of the three config URLs, and then no event is
     * sent.
     */
    private var urlType: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A missing extra falls back to an empty string here rather than throwing. onCreateView
        // still requires the extra.
        val url = requireArguments().getString("extra_url")?: ""
        val config = AppConfig.getConfig()
        // The exact matches for terms and privacy are tested before the substring test for help.
        // When the help URL is null, the let yields null, which is not == true, so that case is
        // skipped.
        urlType = when {
            url == config.termsOfUseURLString -> "tos"
            url == config.privacyPolicyURLString -> "privacy_policy"
            config.accountHelpURLString?.let { url.contains(it) } == true -> "forget_username_pwd"
            else -> null
        }
        if (urlType != null) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, urlType)
                    .submit()
        }
        if (urlType == "forget_username_pwd") {
            // The button is added when the host activity's onCreate callback fires. If the
            // activity is already created, the lifecycle delivers that callback as soon as the
            // observer is registered.
            activity?.lifecycle?.addObserver(object: DefaultLifecycleObserver {
                override fun onCreate(owner: LifecycleOwner) {
                    // With no activity or toolbar nothing is added, but the observer still removes
                    // itself below.
                    getActivityOrNull()?.toolbar?.let { toolbar ->
                        fun openDetail(fragment: FLWebViewFragment, view: View) {
                            WebLinkOpener.open(fragment.requireActivity(), "detail")
                        }

                        // The view is inflated with attachToRoot false, so it gets the toolbar's
                        // layout params and is attached explicitly by addView.
                        val textView = LayoutInflater.from(context)
                                .inflate(ResourceIds.toolbarTextButton, toolbar, false) as TextView
                        textView.setText(AppStrings.detailButtonText)
                        textView.setOnClickListener { openDetail(this@FLWebViewFragment,  it) }
                        toolbar.addView(textView)
                    }
                    // Removing the observer after its first run means the button is added at most
                    // once.
                    owner.lifecycle.removeObserver(this)
                }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val fragmentView = inflater.inflate(ResourceIds.webViewFragment, container, false)
        val progress = fragmentView.findViewById(IdRes.webViewProgress) as ProgressBar
        val webView = fragmentView.findViewById(IdRes.webView) as FLWebView
        // The same progress bar is animated by the chrome client and zeroed by onReceivedError
        // below.
        webView.webChromeClient = ChromeClient(progress, this)
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                progress.progress = 0
            }

            // This string overload and the request overload below both ask handleUri first. Only
            // when it returns false does the default WebViewClient handling decide.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                return handleUri(view.context, uri) || super.shouldOverrideUrlLoading(view, url)
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return handleUri(view.context, request.url) ||
                        super.shouldOverrideUrlLoading(view, request)
            }
        }
        // Throws if extra_url is absent.
        webView.loadUrl(requireNotNull(arguments?.getString("extra_url")))
        return fragmentView
    }

    /**
     * Logged before super.onDetach, mirroring the enter event from onAttach.
     */
    override fun onDetach() {
        if (urlType != null) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, urlType)
                    .submit()
        }
        super.onDetach()
    }

    /**
     * Holds the fragment so that a page closing its window finishes the host activity.
     */
    private class ChromeClient(private val progressBar: ProgressBar, private val fragment: FLWebViewFragment) : WebChromeHandler() {
        /**
         * One listener instance is shared by every animator started in onProgressChanged.
         */
        private val progressListener = ProgressResetListener(progressBar)

        override fun onCloseWindow(window: WebView) {
            fragment.activity?.finish()
        }

        override fun onProgressChanged(view: WebView, progress: Int) {
            super.onProgressChanged(view, progress)
            // The bar is animated from its current value to the new one over 100 ms instead of
            // jumping, for example from 40 to 70.
            val animator = ObjectAnimator.ofInt(progressBar, "progress", progress)
            animator.duration = 100L
            animator.interpolator = DecelerateInterpolator()
            animator.addListener(progressListener)
            animator.start()
        }

        internal class ProgressResetListener(private val progressBar: ProgressBar) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The bar resets only when an animation ends at exactly 100. An animation ending
                // at 70 leaves the bar where it is.
                if (progressBar.progress == 100) {
                    progressBar.progress = 0
                }
            }
        }
    }

    /**
     * Returns true when the link was handled outside the web view. Schemes in FLWebView.schemes go
     * to AppBundleUtils.openUri, and mailto opens an ACTION_SENDTO intent. Any other scheme
     * returns false, so the web view loads it.
     */
    private fun handleUri(context: Context, uri: Uri): Boolean {
        when (uri.scheme) {
            in FLWebView.schemes -> {
                AppBundleUtils.openUri(context, uri)
            }
            "mailto" -> {
                val emailIntent = Intent(Intent.ACTION_SENDTO)
                        .apply {
                            type = "text/html"
                            data = uri
                        }
                context.startActivity(emailIntent)
            }
            else -> return false
        }
        return true
    }

    companion object {
        @JvmStatic
        fun newInstance(url: String, navFrom: String): FLWebViewFragment {
            val webViewFragment = FLWebViewFragment()
            webViewFragment.arguments = Bundle().apply {
                        putString("extra_url", url)
                        putString("extra_nav_from", navFrom)
                    }
            return webViewFragment
        }
    }
}
