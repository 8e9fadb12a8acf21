/*
 * Hosts a web page for a feed item inside a detail screen, with a toolbar, a progress bar or
 * loading indicator, back-button handling and an optional reader mode. The item constructor
 * inflates the layout, binds the item and sets up the toolbar. If the item is not a status and has
 * a URL (the AMP URL for AMP items), it also loads the reader assets, configures the WebView and
 * loads the page; the second constructor does the setup without an item or a load. When a page
 * finishes, the readability scripts run once in it, and a parsable result enables reader mode,
 * which openReaderView shows in a bottom sheet whose link taps load back into this WebView. For
 * debug users, a timer compares progress between checks and can clear the cache and reload once.
 */
package flipboard.gui.item;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import flipboard.activities.DetailActivity;
import flipboard.gui.FLWebView;
import flipboard.gui.PopoverWindow;
import flipboard.gui.ReaderBottomSheetFragment;
import flipboard.gui.ReaderWebViewClient;
import flipboard.gui.SocialBarTablet;
import flipboard.gui.UrlHolder;
import flipboard.gui.WebChromeHandler;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.model.ReaderDocument;
import flipboard.model.ValidClickableItem;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.AppConfig;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardPrefs;

import observers.ErrorHandler;

import com.google.gson.JsonParseException;
import json.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.ads.DebugLog;
import toolkit.FLWebViewClient;
import app.ads.FlipLogger;
import toolkit.ReaderMode;

import app.res.AppStrings;
import app.res.IdRes;
import app.res.ResourceIds;

import okio.Okio;

import kotlin.Unit;

public class WebDetailView extends FrameLayout {

    private static final FlipLogger LOG = FlipLogger.getLogger("webdetailview");

    private FLToolbar toolbar;
    /**
     * Computed once when the class loads and shared by every instance; it selects both the layout
     * and where the toolbar is found.
     */
    private static final boolean useTabletLayout = FlipboardManager.getInstance().isTablet();
    final private FlipboardManager appSession = FlipboardManager.getInstance();
    private String readabilityScript;
    private String readerHtml;
    private String currentUrl;
    private long lastBackPressTime;
    private ReaderDocument readerDocument;
    private boolean readabilityRequested = false;
    /**
     * Read once per instance at construction, so a later change to the reader-mode setting affects
     * only new views.
     */
    private boolean readabilityEnabled = ReaderMode.isEnabled();

    private ReaderBottomSheetFragment readerFragment;

    /**
     * True only when the current user's uid is in the configured debug users list; it gates the
     * whole cache-clear timer.
     */
    private final boolean debugClearCache = AppConfig.getConfig().getDebugUsers().contains(FlipboardManager.getInstance().getUser().uid);

    /**
     * Progress value at the previous timer check, used to compute how far loading moved since
     * then.
     */
    private int lastProgress = 0;

    public FLWebView getWebView() {
        return webView;
    }

    private Handler handler = new Handler();
    private boolean cacheCleared = false;
    private Runnable clearCacheCheck = new Runnable() {
        @Override
        public void run() {
            if (progressBar == null) {
                return;
            }
            int newProgress = progressBar.getProgress();
            int delta = newProgress - lastProgress;
            // Example with a limit of 5: lastProgress 10 and current progress 13 give a delta of
            // 3, so the cache is cleared and currentUrl reloaded. A current progress of 40 gives
            // 30, so 40 is stored and the check reschedules. A delta of zero or less ends the
            // checks without rescheduling.
            if (!cacheCleared && debugClearCache && delta > 0) {
                if (delta <= AppConfig.getConfig().getWebViewClearCacheProgressLimit()) {
                    webView.clearCache(true);
                    webView.loadUrl("about:blank");
                    webView.loadUrl(currentUrl);
                    // Limits the clear-and-reload to once per view.
                    cacheCleared = true;
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("WebDetailView: Attempted to clear webview cache and reload");
                } else {
                    lastProgress = progressBar.getProgress();
                    handler.postDelayed(clearCacheCheck, AppConfig.getConfig().getWebViewClearCacheTimeout());
                }
            }
        }
    };

    private void loadUrl(String url) {
        LOG.debug("load url in webdetailView %s", url);
        // Recorded so that the cache-clear reload and getCurrentUrl can use it; onPageFinished
        // later replaces it with the URL that actually finished.
        currentUrl = url;
        webView.loadUrl(url);
    }

    private void setupToolbar() {
        // The toolbar lookup must match the layout chosen by getLayoutId: it comes straight from
        // the layout on phones and from the social bar on tablets.
        if (!useTabletLayout) {
            toolbar = (FLToolbar) findViewById(IdRes.toolbar);
        } else {
            toolbar = ((SocialBarTablet) findViewById(IdRes.socialBar)).toolbar;
        }
    }

    private void setupWebView() {
        final Activity hostActivity = (Activity) getContext();
        // The report section's remote id, when there is one, is passed to both the chrome client
        // and the web client.
        String sourceDomain = null;
        if (activity.getReportSection() != null) {
            sourceDomain = activity.getReportSection().getRemoteId();
        }
        webView = (FLWebView) findViewById(IdRes.webView);
        WebSettings s = webView.getSettings();
        s.setBuiltInZoomControls(true);
        s.setSupportZoom(true);
        s.setDisplayZoomControls(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setPluginState(WebSettings.PluginState.ON);
        s.setSupportMultipleWindows(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        loadingView = findViewById(IdRes.loadingIndicator);

        progressBar = (ProgressBar) findViewById(IdRes.progressBar);
        // The progress chrome client is installed only when the layout contains a progress bar.
        if (progressBar != null) {
            webView.setWebChromeClient(new WebChromeHandler(sourceDomain, feedItem) {

                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // A finished load resets the bar to 0
                    if (progress == 100) {
                        progress = 0;
                    }
                    // Animates from the bar's current value to the new one over 200 ms at a linear
                    // rate.
                    ObjectAnimator progressAnim = ObjectAnimator.ofInt(progressBar, "progress", progress);
                    progressAnim.setDuration(200);
                    progressAnim.setInterpolator(new LinearInterpolator());

                    progressAnim.start();
                }
            });
        }

        FLWebViewClient webClient = new FLWebViewClient(hostActivity, sourceDomain, feedItem) {
            @Override
            public void setInitialHistorySize(int initialHistorySize) {
                // Stored for goBack, which compares the current history size against it.
                WebDetailView.this.initialHistorySize = initialHistorySize;
            }

            @Override
            public void finishActivity() {
                hostActivity.finish();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                FLWebViewClient.LOG.debug("load resource %s", url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                FLWebViewClient.LOG.debug("page finished %s", url);
                // Keeps currentUrl equal to the page that actually finished, for example after a
                // redirect.
                currentUrl = url;
                super.onPageFinished(view, url);
                hideLoadingIndicator();
                // Called after every finished page, but readabilityRequested lets the scripts run
                // only once per view.
                evaluateReadability(view);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                FLWebViewClient.LOG.debug("page started %s", url);
                super.onPageStarted(view, url, favicon);
                showLoadingIndicator();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String previousUrl) {
                FLWebViewClient.LOG.debug("page error %s - %s - %s", errorCode, description, previousUrl);
                super.onReceivedError(view, errorCode, description, previousUrl);
                // An error also ends loading, so the indicator is hidden the same way as on a
                // finished page.
                hideLoadingIndicator();
            }
        };
        if (listener != null) {
            webClient.setNavigationListener(listener);
        }
        webView.setFlWebViewClient(webClient);

        if (feedItem != null) {
            ValidItem<FeedItem> validItem = ValidItemConverterKt.toValidItem(feedItem, false);
            // The WebView gets the item only when it converts to a ValidClickableItem.
            if (validItem instanceof ValidClickableItem) {
                webView.item = (ValidClickableItem) validItem;
            }
        }
    }

    private void loadReadabilityScripts(AssetManager assetManager) {
        // Reads three assets as UTF-8; the injected script is Readability.js, a newline, then
        // reader-extract.js. On an IOException the fields stay null and only a debug line is
        // logged.
        try {
            InputStream readabilityInputStream = assetManager.open("Readability.js");
            InputStream readerExtractInputStream = assetManager.open("reader-extract.js");
            InputStream readerHtmlInputStream = assetManager.open("reader.html");

            String readabilityScript = Okio.buffer(Okio.source(readabilityInputStream)).readString(StandardCharsets.UTF_8);
            String readerExtractScript = Okio.buffer(Okio.source(readerExtractInputStream)).readString(StandardCharsets.UTF_8);
            String html = Okio.buffer(Okio.source(readerHtmlInputStream)).readString(StandardCharsets.UTF_8);

            this.readabilityScript = readabilityScript.concat("\n").concat(readerExtractScript);
            readerHtml = html;

        } catch (IOException ex) {
            LOG.debug("Can't open readability related files");
        }
    }

    private void evaluateReadability(WebView view) {
        // The flag is set before the asynchronous call, so later page loads do not retry even when
        // parsing fails or yields no document.
        if (view != null && feedItem != null && readabilityEnabled && !readabilityRequested) {
            readabilityRequested = true;
            // Runs the readability scripts in the page and parses their result into a ReaderDocument
            view.evaluateJavascript(readabilityScript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String model) {
                    try {
                        // The callback receives the script's result as a JSON string;
                        // hasReaderDocument then requires a payload with a document inside.
                        readerDocument = JsonUtils.fromJson(model, ReaderDocument.class);
                        if (hasReaderDocument()) {
                            // Handing this view to the toolbar lets the reader-mode control reach
                            // openReaderView.
                            toolbar.setDetailView(WebDetailView.this);
                            if (ReaderMode.shouldShowHint()) {
                                showReaderModeIcon();
                            }
                        }
                    } catch (JsonParseException e) {
                        LOG.debug( "Error parsing the reader json to ReaderDocument class");
                    }
                }
            });
        }
    }

    ProgressBar progressBar;
    private FLWebView webView;
    private DetailActivity activity;
    private FLWebViewClient.NavigationListener listener;
    private final FeedItem feedItem;
    /**
     * Defaults to 1 until the web client reports the real size through setInitialHistorySize.
     */
    private int initialHistorySize = 1;
    private View loadingView;
    private PopoverWindow popupMenu;

    public WebDetailView(DetailActivity activity, final FeedItem feedItem, FLWebViewClient.NavigationListener listener) {
        super(activity);

        this.feedItem = feedItem;
        this.activity = activity;
        this.listener = listener;

        int layoutId = getLayoutId();


        View.inflate(getContext(), layoutId, this);
        DetailActivity.bindItemView(this, feedItem, activity);


        setupToolbar();

        String  url;
        if (feedItem.isAMP()) {
            url = feedItem.getSourceAMPURL();
        } else {
            url = feedItem.getSourceURL();
        }

        // Status items and items without a URL get no reader assets, no WebView setup and no page
        // load.
        if (!feedItem.isStatus() && url != null) {
            loadReadabilityScripts(activity.getAssets());
            setupWebView();
            loadUrl(url);
        }
    }

    /**
     * Builds the view without an item; nothing is loaded here, and loadUrlWithViewport or loadData
     * supply content later.
     */
    public WebDetailView(DetailActivity activity, FLWebViewClient.NavigationListener listener) {
        super(activity);

        this.feedItem = null;
        this.activity = activity;
        this.listener = listener;

        int layoutId = getLayoutId();


        View.inflate(getContext(), layoutId, this);


        setupToolbar();
        loadReadabilityScripts(activity.getAssets());
        setupWebView();
    }

    private int getLayoutId() {
        return useTabletLayout ? ResourceIds.webDetailTablet : ResourceIds.webDetailPhone;
    }

    private boolean hasReaderDocument() {
        return readerDocument != null && readerDocument.getPayload() != null && readerDocument.getPayload().getDocument() != null;
    }

    private void onReaderItemSelected(UrlHolder urlHolder) {
        // A link chosen in the reader sheet closes the sheet and opens in this WebView, updating
        // currentUrl.
        readerFragment.dismiss();
        loadUrl(urlHolder.getUrl());
    }

    private void onReaderError( Throwable e) {
        readerFragment.dismiss();
    }

    /**
     * Returns Unit because PopoverWindow takes it as a Kotlin function value.
     */
    private Unit dismissPopup() {
        popupMenu.dismiss();
        return Unit.INSTANCE;
    }
    private void showReaderModeMenu(final View anchorView) {
        popupMenu = new PopoverWindow(getContext(), anchorView,
                PopoverWindow.Orientation.VERTICAL,
                true,
                null,
                AppStrings.readerModeTooltip,
                null, true, null,
                ()-> dismissPopup());

        popupMenu.setOutsideTouchable(true);
        popupMenu.setCloseOnAnchorTouch(true);
        popupMenu.show();

        // Records reader_view_visited only while the hint condition still holds, using an
        // asynchronous apply.
        if (ReaderMode.shouldShowHint()) {
            SharedPreferences.Editor editor = FlipboardPrefs.getPreferences().edit();
            editor.putBoolean("reader_view_visited", true);
            editor.apply();
        }
    }


    public String getCurrentUrl() {
        return currentUrl;
    }


    public FLWebViewClient getFlWebViewClient() {
        if (webView != null) {
            return webView.getFlWebViewClient();
        }
        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();


        // The timer starts on attach and is cancelled on detach or when hideLoadingIndicator runs.
        if (debugClearCache) {
            handler.postDelayed(clearCacheCheck, AppConfig.getConfig().getWebViewClearCacheTimeout());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (debugClearCache) {
            handler.removeCallbacks(clearCacheCheck);
        }

        if (webView != null) {
            // Stops any page still loading once the view leaves the window.
            webView.stopLoading();
        }
    }

    public void loadData(String html) {
        // Loads HTML directly and leaves currentUrl unchanged.
        webView.loadData(html, "text/html", "utf-8");
    }

    public void openReaderView() {
        boolean viewControlsShown = activity.controlsShown;
        String referringCrumb = null;
        if (activity.hasReferringCrumb) {
            referringCrumb = activity.referringCrumb;
        }

        // The sheet is created only when the item has an id and the activity has a section; the
        // reader document, the reader HTML and the referring crumb go with it.
        if (feedItem.getId() != null && activity.section != null) {
            readerFragment = ReaderBottomSheetFragment.newInstance(readerDocument, readerHtml, feedItem.getId(), activity.section.getRemoteId(), viewControlsShown, referringCrumb);
            readerFragment.show(activity.getSupportFragmentManager(), "reader_view_fragment");
        }
        // Reader link events are routed to onReaderItemSelected and onReaderError; binding to the
        // fragment's lifecycle ties the subscription to that sheet.
        ReaderWebViewClient.Companion.getEvents().events().doOnNext(urlHolder -> onReaderItemSelected(urlHolder))
                .doOnError(throwable -> onReaderError(throwable))
                .compose(rx.LifecycleBinding.bindTo(readerFragment))
                .subscribe(new ErrorHandler<>());
    }

    public void loadUrlWithViewport(String url, boolean overviewMode) {
        // One flag drives both the wide viewport and overview mode before the URL loads.
        webView.getSettings().setUseWideViewPort(overviewMode);
        webView.getSettings().setLoadWithOverviewMode(overviewMode);
        loadUrl(url);
    }

    /**
     * Call this when a back button has been pressed. If history is present, will go back to previous page.
     * Otherwise, returns false so that the enclosing activity can continue handling the event.
     */
    public boolean goBack() {
        long now = SystemClock.uptimeMillis();
        // Presses while the app is busy, or within 400 ms of the last accepted press, return
        // false. Example: a press at 1000 ms is accepted and one at 1300 ms is refused, since 300
        // is under 400.
        if (!appSession.isBusy() && now - lastBackPressTime >= 400) {
            lastBackPressTime = now;
            if (webView != null && webView.canGoBack()) {
                int historySize = webView.copyBackForwardList().getSize();
                // Example: with an initial history size of 1, a history of 2 means this back step
                // returns to the starting page.
                if (historySize == initialHistorySize + 1 && listener != null) {
                    // Going back reaches the initial page; notify the listener.
                    listener.onBackToStart();
                }
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    void hideLoadingIndicator() {
        // Posted through appSession to the main thread before touching views.
        appSession.postOnMain(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setProgress(0);
                }

                if (debugClearCache) {
                    // Once a page finishes or fails, the cache-clear check is no longer needed.
                    handler.removeCallbacks(clearCacheCheck);
                }

                // Fade out the loading indicator
                if (FlipboardManager.getInstance().isTablet()) {
                    if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
                        Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                        loadingView.startAnimation(animation);
                        int duration = (int) animation.getDuration();
                        // Sets GONE only after the fade's duration, so the animation finishes
                        // first.
                        appSession.postDelayed(duration, new Runnable() {
                            @Override
                            public void run() {
                                loadingView.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        });
    }

    void showLoadingIndicator() {
        DebugLog.trace("WebDetailView:showLoadingIndicator");
        View view;
        // Phones use the progress bar and tablets use the loading view; it fades in only if it is
        // not already visible.
        if (!FlipboardManager.getInstance().isTablet()) {
            view = progressBar;
        } else {
            view = loadingView;
        }
        if (view != null && view.getVisibility() != View.VISIBLE) {
            view.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            view.setVisibility(View.VISIBLE);
        }
    }

    public void showReaderModeIcon() {
        // Wait for icon view to be laid out before showing the popup
        View iconView = toolbar.getReaderModeIconView();
        // When the toolbar has no reader-mode icon, no popup is shown.
        if (iconView != null) {
            iconView.post(() -> showReaderModeMenu(iconView));
        }
    }

}
