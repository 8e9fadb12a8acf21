/*
 * Handles browser UI requests for an in-app web view. JavaScript alert, confirm and prompt dialogs
 * run only for pages on flipboard.com or its subdomains; others are cancelled and reported as a
 * blocked-alert usage event. New-window requests never open a window: the link goes through
 * openUrl, which picks a mail app, the Button link opener, the app's URL handler, an external app
 * or the current web view. It also supplies a fallback video poster, logs page console errors for
 * debug users and closes any custom view at once.
 */
package flipboard.gui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.functions.Function0;

import app.button.ButtonLinkOpener;
import app.res.AppIntegers;
import app.res.AppStrings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import flipboard.activities.FlipboardActivity;
import flipboard.model.FeedItem;
import flipboard.service.AppConfig;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.toolbox.usage.UsageEvent;

import settings.ButtonSettings;

import kotlin.Unit;

import util.AppBundleUtils;

public class WebChromeHandler extends WebChromeClient {
    /**
     * Both fields are null when built with the no-argument constructor; openUrl passes them to the
     * Button link opener.
     */
    private FeedItem feedItem;
    private String baseUrl;

    public WebChromeHandler() {
        this(null, null);
    }

    protected WebChromeHandler(String baseUrl, FeedItem feedItem) {
        this.feedItem = feedItem;
        this.baseUrl = baseUrl;
    }

    private static boolean isFlipboardUrl(String url) {
        if (url != null) {
            String host = Uri.parse(url).getHost();
            return host != null && (host.equals("flipboard.com") || host.endsWith(".flipboard.com"));
        }
        return false;
    }

    private static void reportBlockedDialog(String url, String category) {
        if (url != null) {
            url = url.split("\\?")[0];
        }
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.block, UsageEvent.EventCategory.alert);
        event.set(UsageEvent.CommonEventData.url, url);
        event.set(UsageEvent.CommonEventData.display_style, category);
        event.submit();
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        Bitmap result = super.getDefaultVideoPoster();
        if (result != null) {
            return result;
        }
        // Falls back to a bundled poster image when the platform supplies none.
        return BitmapFactory.decodeResource(FlipboardManager.getInstance().getResources(), AppIntegers.default_video_poster);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Only error-level messages are logged, and only when the current user's uid is on the
        // configured debug user list.
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR && AppConfig.getConfig().getDebugUsers().contains(FlipboardManager.getInstance().getUser().uid)) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebChromeClient - onConsoleMessage - %s", consoleMessage.message()));
        }
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The hit test's extra holds the link URL when the window came from a tapped link; that
        // URL is opened directly and no window is created.
        WebView.HitTestResult result = view.getHitTestResult();
        if (result != null) {
            String url = result.getExtra();
            if (url != null) {
                openUrl(url, view.getContext(), view);
            } else {
                // Without a link URL, a throwaway web view is handed back to the platform so it
                // loads the new window's target; its first navigation is intercepted, opened
                // through openUrl in the original view, and the throwaway view destroyed.
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView target, String url) {
                        openUrl(url, view.getContext(), view);
                        target.destroy();
                        return true;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
            }
            // True claims the request; with no hit test result, false declines the new window.
            return true;
        }
        return false;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (isFlipboardUrl(url)) {
            return super.onJsAlert(view, url, message, result);
        }
        // Off-site dialogs are reported, cancelled so the page's script continues as if dismissed,
        // and marked handled so no dialog appears; confirm and prompt below do the same.
        reportBlockedDialog(url, "alert");
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if (isFlipboardUrl(url)) {
            return super.onJsConfirm(view, url, message, result);
        }
        reportBlockedDialog(url, "confirm");
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (isFlipboardUrl(url)) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        reportBlockedDialog(url, "prompt");
        result.cancel();
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // Telling the callback the view is hidden right after showing it closes any custom view at
        // once.
        callback.onCustomViewHidden();
    }

    /**
     * With Button settings enabled, mailto links go to an email app or an error toast. Links the
     * Button opener accepts go to it, with loading in this web view as its fallback. Other links
     * go to the app's URL handler and load in the web view when it does not handle them. With
     * Button disabled, the URL is handed to any app that can view it.
     */
    private void openUrl(String url, Context context, WebView webView) {
        if (ButtonSettings.isEnabled()) {
            if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                if (AppBundleUtils.isIntentResolvable(context, intent)) {
                    context.startActivity(intent);
                } else {
                    // The context must be a FlipboardActivity here for the toast cast.
                    ToastUtils.showError((FlipboardActivity) context, context.getString(AppStrings.no_email_client));
                }
            } else {
                if (ButtonLinkOpener.shouldOpenUrlWithButton(url, false, baseUrl, feedItem, false, false, false, false)) {
                    ButtonLinkOpener.openUrl(url, context, null, feedItem, "", false, false, new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            webView.loadUrl(url);
                            return null;
                        }
                    });
                } else if (!FlipboardUrlHandler.handleUri(context, Uri.parse(url), "articleDetailView", null)) {
                    webView.loadUrl(url);
                }
            }
        } else {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // No installed app handles this url, so it is not opened.
            }
        }
    }
}
