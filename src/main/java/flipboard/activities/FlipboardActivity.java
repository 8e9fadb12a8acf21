/*
 * Base activity that the app's screens extend. It keeps every live instance in a shared set,
 * publishes its lifecycle through an Rx subject, and routes back, touch, key and permission events
 * through shared state. Activity launches go through overrides that tag the intent, set
 * launchingExternal, and can register a result listener in a view model keyed by request code;
 * onActivityResult removes and calls that listener. Permission results are stored in
 * onRequestPermissionsResult, emitted from onResumeFragments on a static subject, and filtered per
 * permission by requestPermission. Progress dialogs are shown from a delayed post that
 * dismissProgressDialog cancels, and onCreate binds a Custom Tabs service that onDestroy unbinds.
 */
package flipboard.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import dialogs.DialogItemClickListener;
import dialogs.ListDialogFragment;
import dialogs.ProgressDialogFragment;

import com.flipboard.bottomsheet.BottomSheetLayout;

import util.ActivityEvents;
import util.AppBundleUtils;
import util.MathUtils;
import util.ColorUtils;

import flipboard.app.CoreInitializer;
import flipboard.app.flipping.FlippingController;
import flipboard.app.flipping.FlippingHelper;
import flipboard.app.flipping.FlippingPage;
import flipboard.flip.FlipView;
import flipboard.gui.ScaleSheetTransformer;
import flipboard.gui.ToastUtils;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.section.CustomTabLauncher;
import flipboard.home.TabletTocActivity;
import flipboard.jira.ReportIssueActivity;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.AppConfig;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

import settings.ButtonSettings;
import lifecycle.LifecycleProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.account.ActivityStateViewModel;

import consent.CcpaConsent;
import platform.ContextLocalizer;

import app.ads.CrashReporter;
import app.ads.DebugLog;
import app.ads.FlipLogger;
import app.ads.TouchTracker;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import app.res.AnimRes;
import app.res.AppStrings;
import app.res.ColorRes;
import app.res.IdRes;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Observer;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.reactivex.disposables.Disposable;

import ui.ViewAnimator;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import lifecycle.LifecycleEvent;

public abstract class FlipboardActivity extends AppCompatActivity implements LifecycleProvider<LifecycleEvent> {
    /**
     * Shared by all instances and written on every pause and resume; onResume measures the gap
     * since this time to decide whether the usage session has expired. Zero means no pause or
     * resume has happened yet, which skips that check.
     */
    private static long lastPauseTime;
    public static final FlipLogger LOG = FlipLogger.getLogger("activities");
    /**
     * Serialized publish subject shared by all instances; each emitted map reaches every current
     * requestPermission subscriber, and each one filters for its own permission name. Maps emitted
     * before a subscription exists are not replayed.
     */
    static final Subject<Map<String, Boolean>> permissionResults = PublishSubject.<Map<String, Boolean>>create().toSerialized();
    /**
     * Instances are added in onCreate and removed in onDestroy; iteration must hold the set's
     * lock, as forEachInstance does.
     */
    private static final Set<FlipboardActivity> activeActivities = Collections.synchronizedSet(new HashSet<>());
    public static String widgetTypeExtra = "extra_widget_type";
    public static String widgetTapTypeExtra = "extra_widget_tap_type";
    public final FlipboardManager session = FlipboardManager.getInstance();
    public final SharedPreferences preferences = session.getSharedPreferences();
    /**
     * While false, dispatchTouchEvent never treats a swipe as back; setBackPressedState and
     * restoreBackState change it.
     */
    protected boolean backEnabled = true;
    /**
     * At most one progress dialog per activity; set by showProgressDialog and cleared by
     * dismissProgressDialog.
     */
    ProgressDialogFragment progressDialog;
    private FlippingController flippingController;
    /**
     * Filled by registerActionReceiver and emptied in onDestroy.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * elapsedRealtime of the last D-pad flip; repeated key events within 800 ms of it do not flip
     * again.
     */
    private long lastKeyTime = 0;

    /**
     * True from the end of onResume until onPause; onBackPressed ignores presses while false.
     */
    boolean resumed;

    /**
     * Gates both showing and dismissing the progress dialog; set in onCreate and
     * onResumeFragments, cleared in onPause.
     */
    boolean visible;

    public boolean launchedByFlipboard;

    public boolean openedFromSeneca;

    /**
     * Wall-clock time of the last onResume; onPause adds the time since then to activeTime.
     */
    long resumeTime;

    /**
     * Time of the last volume-down press that did not trigger a report; a second press within 300
     * ms of it calls reportBug.
     */
    private long lastVolumeTime;

    private long volumeUpTime;

    /**
     * Total milliseconds spent resumed, carried across recreation under "state_active_time".
     */
    protected long activeTime;

    /**
     * A behavior subject, so a new lifecycle() subscriber receives the most recent event at once.
     */
    private final BehaviorSubject<LifecycleEvent> lifecycleSubject = BehaviorSubject.create();

    /**
     * Kept in registration order; onBackPressed walks it newest first.
     */
    private List<OnBackPressedListener> backPressedListeners = new ArrayList<>();

    private ToastUtils dialogHelper;

    private FlipView flipView;

    boolean finishing;

    /**
     * Pending post that shows the progress dialog; dismissProgressDialog removes it, so a dialog
     * dismissed before its delay ends never appears.
     */
    private Runnable progressRunnable;

    /**
     * Mirrors whether the fullscreen window flag is set, so applyFullscreen touches the window
     * only when the preference and the flag disagree.
     */
    private boolean fullscreen;

    /**
     * Set when another activity is started and cleared in onResume; while set, dispatchTouchEvent
     * returns false without passing touches to the views.
     */
    protected boolean launchingExternal;

    /**
     * Replaced on each ACTION_DOWN and dropped on an unconsumed ACTION_UP; it decides whether a
     * move is a back swipe.
     */
    protected TouchTracker touchTracker;

    /**
     * Non-null only after setContentView has run with the bottom sheet enabled; it then wraps the
     * real content view.
     */
    public BottomSheetLayout bottomSheet;

    private boolean useBottomSheet;

    /**
     * Latest map from onRequestPermissionsResult, held until onResumeFragments emits it and clears
     * it.
     */
    private ArrayMap<String, Boolean> permissionResultMap;

    /**
     * Holds the back-state flags and the result-listener map, scoped by ViewModelProvider so they
     * outlive configuration changes.
     */
    private ActivityStateViewModel viewModel;

    /**
     * Null until the Custom Tabs service connects, and reset when it disconnects.
     */
    private CustomTabsSession customTabsSession;

    /**
     * One-shot callback: dismissed and cleared when the custom tab reports TAB_HIDDEN.
     */
    public Dismissable customTabsCallback;

    private CustomTabsServiceConnection customTabsConnection;

    public interface Dismissable {
        void dismiss();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target and closes the
     * activities above it, rather than stacking a new copy; navFrom is stored under
     * "flipboard_nav_from".
     */
    private Intent createIntent(Class activityClass, String navFrom) {
        Intent intent = new Intent(this, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("flipboard_nav_from", navFrom);
        return intent;
    }

    /**
     * Each receiver is remembered so unregisterReceivers can release it in onDestroy.
     */
    private void registerActionReceiver(String action, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        // Only the app's own QUIT broadcast reaches it; SDK 34 needs the flag said explicitly.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        receivers.add(receiver);
    }

    /**
     * A null section or item list falls back to the activity's getReportSection or getReportItems,
     * both of which return null in this base class unless overridden.
     */
    static void reportIssue(FlipboardActivity activity, Uri imageUri, Section section, List<FeedItem> items) {
        ReportIssueActivity.launch(activity,
                section != null ? section : activity.getReportSection(),
                items != null ? items : activity.getReportItems(),
                activity.getReportSource(), imageUri);
    }

    /**
     * Clearing the list afterwards means a second call does not unregister the same receivers
     * again.
     */
    private void unregisterReceivers() {
        for (BroadcastReceiver receiver : receivers) {
            unregisterReceiver(receiver);
        }
        receivers.clear();
    }

    /**
     * The lock on the synchronized set is held for the whole loop, as iterating such a set
     * requires, and the consumer runs inside it. The unchecked cast is guarded by
     * clazz.isInstance.
     */
    @SuppressWarnings("unchecked")
    public static <T extends FlipboardActivity> void forEachInstance(Class<T> clazz, androidx.core.util.Consumer<T> consumer) {
        synchronized (activeActivities) {
            for (FlipboardActivity activity : activeActivities) {
                if (clazz.isInstance(activity)) {
                    consumer.accept((T) activity);
                }
            }
        }
    }

    /**
     * Keeps one helper per activity and cancels whatever it is showing before returning it, so
     * each caller starts with nothing on screen from an earlier call.
     */
    public ToastUtils getDialogHelper() {
        if (dialogHelper != null) {
            dialogHelper.cancel();
        } else {
            dialogHelper = new ToastUtils(this);
        }
        return dialogHelper;
    }

    /**
     * Creates the home intent for the current navigation type. Doesn't start any activity.
     */
    public Intent createNavigationIntent(String navFrom) {
        // HOME_CAROUSEL leads to HomeCarouselActivity; every other navigation type leads to
        // TabletTocActivity.
        FlipboardManager.NavigationType navigationType = FlipboardManager.getInstance().getNavigationType();
        Intent intent;
        if (navigationType == FlipboardManager.NavigationType.HOME_CAROUSEL) {
            intent = createIntent(HomeCarouselActivity.class, navFrom);
        } else {
            intent = createIntent(TabletTocActivity.class, navFrom);
        }
        return intent;
    }

    /**
     * Same result as findContentView, so it is the bottom sheet's content when a sheet wraps the
     * layout.
     */
    public View getContentView2() {
        return findContentView();
    }

    /**
     * The transition is overridden right after startActivity, which here also checks that the
     * intent resolves; if it doesn't, a toast is shown but this activity still finishes.
     */
    public void launchAndFinish(Intent intent) {
        startActivity(intent);
        overridePendingTransition(AnimRes.enter, AnimRes.exit);
        finish();
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isBottomSheetEnabled() {
        return useBottomSheet;
    }

    public ProgressDialogBuilder createProgressDialogBuilder() {
        return new ProgressDialogBuilder();
    }

    /**
     * Inner class, so getString and showProgressDialog act on the enclosing activity. Defaults are
     * the loading message, not blocking, cancelable, and dismissed on pause.
     */
    public class ProgressDialogBuilder {
        String message;

        boolean blocking;

        boolean cancelable;

        boolean dismissOnPause;

        ProgressDialogBuilder() {
            this.message = getString(AppStrings.loading);
            this.blocking = false;
            this.cancelable = true;
            this.dismissOnPause = true;
        }

        public ProgressDialogBuilder setMessageRes(int messageRes) {
            return setMessage(getString(messageRes));
        }

        public ProgressDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ProgressDialogBuilder setBlocking(boolean blocking) {
            this.blocking = blocking;
            return this;
        }

        public ProgressDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ProgressDialogBuilder setDismissOnPause(boolean dismissOnPause) {
            this.dismissOnPause = dismissOnPause;
            return this;
        }

        /**
         * If this activity already has a progress dialog, only its message changes and the other
         * builder settings are ignored.
         */
        public ProgressDialogFragment show() {
            return showProgressDialog(this);
        }

        /**
         * Shows a dialog when the stream is subscribed and dismisses it when the stream completes,
         * errors or is disposed; both steps are posted to the main thread because subscription and
         * termination may happen on other threads. Only message and blocking are passed on;
         * cancelable and dismissOnPause take the defaults of a new builder.
         */
        public <T> ObservableTransformer<T, T> createTransformer() {
            return new ObservableTransformer<T, T>() {
                @Override
                public ObservableSource<T> apply(Observable<T> upstream) {
                    return upstream.doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) {
                            FlipboardManager.getInstance().postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    createProgressDialogBuilder()
                                            .setMessage(message)
                                            .setBlocking(blocking)
                                            .show();
                                }
                            });
                        }
                    }).doFinally(new Action() {
                        @Override
                        public void run() {
                            FlipboardManager.getInstance().postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                }
                            });
                        }
                    });
                }
            };
        }
    }


    /**
     * Undoes setBackPressedState. If a saved state exists, backEnabled returns to the value saved
     * then, and both flags are cleared so the next setBackPressedState saves again.
     */
    public void restoreBackState() {
        if (viewModel.isFinished()) {
            backEnabled = viewModel.isRestored();
            viewModel.setFinished(false);
            viewModel.setPrompted(false);
        }
    }

    /**
     * Only the first call after a restore saves the old backEnabled; later calls just overwrite
     * it. Example: true, then setBackPressedState(false, true) saves true, a second call with
     * (false, false) keeps the saved true, and restoreBackState sets true again. The current
     * tracker is switched off so the gesture in progress cannot trigger back.
     */
    public void setBackPressedState(boolean enabled, boolean prompted) {
        if (!viewModel.isFinished()) {
            viewModel.setRestored(backEnabled);
            viewModel.setFinished(true);
            viewModel.setPrompted(prompted);
            if (touchTracker != null) {
                touchTracker.active = false;
            }
        }
        backEnabled = enabled;
    }

    /**
     * Fragments are resumed by this point, so dialog fragments can be shown here.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        visible = true;
        // The extra is removed once read so the dialog shows only once; onNewIntent copies a new
        // address onto this intent. An empty address is removed without showing anything.
        String confirmedEmailAddress = getIntent().getStringExtra("confirmedEmailAddress");
        if (confirmedEmailAddress != null) {
            getIntent().removeExtra("confirmedEmailAddress");
            if (!MathUtils.isEmpty(confirmedEmailAddress)) {
                String message = String.format(getString(AppStrings.email_confirmed_message), confirmedEmailAddress);
                ListDialogFragment listDialogFragment = new ListDialogFragment();
                listDialogFragment.setTitle(AppStrings.email_confirmed_title);
                listDialogFragment.setMessage(message);
                listDialogFragment.setListener(new DialogItemClickListener() {
                    @Override
                    public void onDismiss(DialogFragment dialog) {
                        // The exit event pairs with the enter event submitted when the dialog is
                        // shown.
                        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                        event.set(UsageEvent.CommonEventData.type, "email_confirmed");
                        event.submit(false);
                    }
                });
                listDialogFragment.show(this, "thanks_dialog");

                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert);
                event.set(UsageEvent.CommonEventData.type, "email_confirmed");
                event.submit(false);

                final Account account = FlipboardManager.getInstance().getUser().getAccount("flipboard");
                // The confirmation is stored only when the email matches the signed-in account's
                // email.
                if (account != null && confirmedEmailAddress.equals(account.getEmail())) {
                    account.getUserService().setConfirmedEmail(true);
                    FlipboardManager.getInstance().getUser().updateAccount(account);
                }
            }

        }

        // Permission results collected in onRequestPermissionsResult are emitted here
        if (permissionResultMap != null) {
            // Emitting here, after fragments resume, rather than inside onRequestPermissionsResult
            // means subscribers react only once the activity can show UI.
            permissionResults.onNext(permissionResultMap);
            permissionResultMap = null;
        }
    }

    /**
     * Returns an observable that emits the result for name once and then completes; results in the
     * same map for other permissions are ignored. Because the subject does not replay, the caller
     * must subscribe before the result is emitted. Both paths deliver later on the main thread: a
     * posted runnable when already granted, otherwise onResumeFragments after the system prompt.
     * The request code is always 1.
     */
    public Observable<Boolean> requestPermission(final String name) {
        Observable<Boolean> observable = permissionResults.hide()
                .filter(new Predicate<Map<String, Boolean>>() {
                    @Override
                    public boolean test(Map<String, Boolean> stringBooleanMap) {
                        return stringBooleanMap.containsKey(name);
                    }
                })
                .map(new Function<Map<String, Boolean>, Boolean>() {
                    @Override
                    public Boolean apply(Map<String, Boolean> stringBooleanMap) {
                        return stringBooleanMap.get(name);
                    }
                })
                .take(1L);

        boolean permissionGranted = ContextCompat.checkSelfPermission(this, name) == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) {
            // Already granted: emit the result without asking
            FlipboardManager.getInstance().postOnMain(new Runnable() {
                @Override
                public void run() {
                    // resultMap is declared as SimpleArrayMap, which is not a Map type, hence the
                    // raw Observer cast; the object is an ArrayMap, which is a Map, so the
                    // downstream filter and map steps work.
                    SimpleArrayMap<String, Boolean> resultMap = new ArrayMap<>();
                    resultMap.put(name, Boolean.TRUE);
                    ((Observer) permissionResults).onNext(resultMap);
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{name}, 1);
        }

        return observable;
    }

    /**
     * When enabled, content views set afterwards are wrapped in a bottom sheet layout.
     *
     * @param enabled true to enable, false to disable
     */
    public void setBottomSheetEnabled(boolean enabled) {
        useBottomSheet = enabled;
    }

    /**
     * The previous controller is paused but not destroyed; only the current one gets resume, pause
     * and destroy from the lifecycle methods.
     */
    public void setFlippingController(FlippingController flippingController) {
        if (this.flippingController != null) {
            this.flippingController.pause();
        }
        this.flippingController = flippingController;
    }

    /**
     * Reads the "fullscreen" preference, off by default, and is called on every resume, so a
     * changed setting takes effect when the screen returns.
     */
    public void applyFullscreen() {
        if (preferences.getBoolean("fullscreen", false)) {
            if (!fullscreen) {
                fullscreen = true;
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            if (fullscreen) {
                fullscreen = false;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Called on each resume: tablets follow the user's orientation, and every other device is
     * fixed to portrait.
     */
    protected void applyOrientation() {
        if (FlipboardManager.getInstance().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void setFlipView(FlipView flipView) {
        this.flipView = flipView;
    }

    /**
     * This base class has no current page; subclasses with flipping content can override it.
     */
    public FlippingPage getCurrentPage() {
        return null;
    }

    /**
     * The dialog is shown only while the fragment-level resumed state is true; otherwise it is
     * dropped silently, and exceptions from show are logged, not thrown.
     */
    public void showDialogSafely(Dialog dialog) {
        if (isResumed()) {
            try {
                dialog.show();
            } catch (Exception e) {
                FlipLogger.MAIN.errorThrowable(e);
            }
        }
    }

    /**
     * Field initializers run during construction, before the system calls this method, so
     * preferences is already set when the locale is applied.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextLocalizer.applyLocale(newBase, preferences));
    }

    /**
     * Returns null when the activity is not resumed or when creating or showing the dialog throws.
     */
    public AlertDialog createAndShowDialog(MaterialAlertDialogBuilder dialogBuilder) {
        if (isResumed()) {
            try {
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
                return alertDialog;
            } catch (Exception e) {
                FlipLogger.MAIN.errorThrowable(e);
                return null;
            }
        }
        return null;
    }

    /**
     * With no dialog yet, one is created and its show is posted with a delay of 0 ms, or 500 ms
     * when blocking. The runnable checks progressDialog and visible again when it runs, so a
     * dialog dismissed or hidden during the delay is not shown. Example: a blocking request
     * dismissed 300 ms later never appears.
     */
    ProgressDialogFragment showProgressDialog(ProgressDialogBuilder builder) {
        String message = builder.message;
        boolean blocking = builder.blocking;
        boolean cancelable = builder.cancelable;
        DebugLog.trace("FlipboardActivity:showProgressDialog");
        if (progressDialog != null) {
            progressDialog.updateMessage(message);
        } else {
            progressDialog = new ProgressDialogFragment();
            progressDialog.setMessage(message);
            progressDialog.setCancelable(cancelable);
            progressDialog.setDismissOnPause(builder.dismissOnPause);
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && visible) {
                        progressDialog.show(getSupportFragmentManager(), "loading");
                    }
                }
            };
            int delay = 0;
            if (blocking) {
                delay = 500;
            }
            session.postDelayed(delay, progressRunnable);
        }
        return progressDialog;
    }

    @Override
    public Observable<LifecycleEvent> lifecycle() {
        return lifecycleSubject.hide();
    }

    /**
     * Starts an activity and calls the listener when its result arrives.
     *
     * @param intent      the activity to start
     * @param requestCode identification for this result
     * @param listener    callback for the result, may be null
     */
    public void startActivityWithResultListener(Intent intent, int requestCode, OnActivityResultListener listener) {
        startActivityWithResultListenerAndBundle(intent, requestCode, listener, null);
    }

    /**
     * On key up with a flip view set, D-pad keys along the flip axis turn pages: right or down go
     * forward and left or up go back, depending on orientation. A repeat within 800 ms of the last
     * flip is consumed without flipping; keys on the other axis fall through to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Special case to deal with DPad-triggered access to flips
        final int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_UP && flipView != null) {
            boolean verticalFlippingAllowed = flipView.getOrientation() == FlipView.Orientation.VERTICAL;
            final long timeElapsed = SystemClock.elapsedRealtime() - lastKeyTime;
            final boolean repeat = event.getRepeatCount() > 0 && timeElapsed < 800;
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !verticalFlippingAllowed ||
                    keyCode == KeyEvent.KEYCODE_DPAD_DOWN && verticalFlippingAllowed) {
                if (!repeat) {
                    flipView.next();
                    lastKeyTime = SystemClock.elapsedRealtime();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !verticalFlippingAllowed
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP && verticalFlippingAllowed) {
                if (!repeat) {
                    flipView.previous();
                    lastKeyTime = SystemClock.elapsedRealtime();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Masking removes pointer-index bits, so multi-touch events compare equal to the plain
        // actions.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // After a prompted override, lifting or cancelling the finger restores the saved back
        // state.
        if (viewModel.isPrompted() && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            restoreBackState();
        } else if (action == MotionEvent.ACTION_DOWN) {
            // Each gesture gets a fresh tracker, which records backEnabled as it is at touch-down.
            touchTracker = new TouchTracker(ev, FlipboardManager.getInstance().getTouchSlop(), backEnabled);
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (touchTracker != null) {
                touchTracker.pointerCount = ev.getPointerCount();
            }
        }
        if (launchingExternal) {
            return false;
        }
        // Fingers always count; for other tools, only events with no button beyond the primary one
        // do, so right-clicks skip swipe handling.
        boolean touchEvent = ev.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER || ev.getButtonState() <= MotionEvent.BUTTON_PRIMARY;
        if (touchEvent) {
            if (action == MotionEvent.ACTION_UP) {
                // Once the tracker has consumed a gesture, its remaining events are swallowed.
                if (touchTracker != null && touchTracker.consumed) {
                    return true;
                }
                touchTracker = null;
            } else if (action == MotionEvent.ACTION_MOVE && touchTracker != null) {
                if (touchTracker.consumed) {
                    return true;
                } else if ((touchTracker.checkMove(ev)) && backEnabled) {
                    if (handleBack()) {
                        MotionEvent newEvent = MotionEvent.obtain(ev);
                        newEvent.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(newEvent);
                        return true;
                    } else {
                        // reset consumed state after attempting to back
                        touchTracker.consumed = false;
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * An intent that doesn't resolve produces a toast and returns before the listener is stored.
     * The map is created lazily with double-checked locking and lives in the view model, so a
     * listener outlives recreation; a repeated request code replaces the earlier listener. Calling
     * super skips this class's three-argument override.
     */
    public void startActivityWithResultListenerAndBundle(Intent intent, int requestCode, OnActivityResultListener listener, Bundle options) {
        if (!AppBundleUtils.isIntentResolvable(this, intent)) {
            ToastUtils.show(this, getString(AppStrings.no_activity_found));
            return;
        }
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true);
        }
        if (listener != null) {
            if (viewModel.getResults() == null) {
                synchronized (this) {
                    if (viewModel.getResults() == null) {
                        viewModel.setResults(Collections.synchronizedMap(new ArrayMap<>()));
                    }
                }
            }
            viewModel.getResults().put(requestCode, listener);
        }
        launchingExternal = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * finishing is set before super.finish so code reached during the finish can already see it.
     */
    @Override
    public void finish() {
        finishing = true;
        if (!AppBundleUtils.isUnitTest()) {
            DebugLog.trace("finish");
        }
        super.finish();
    }

    public void goBack() {
        onBackPressed();
    }

    /**
     * Called when the QUIT broadcast arrives; subclasses can override it to leave differently.
     */
    protected void closeOnQuit() {
        finish();
    }

    /**
     * Hook run only after the default back handling, not when a listener or the bottom sheet took
     * the press.
     */
    protected void onBackFinished() {

    }

    /**
     * Wrapper for the KeyEvent.KEYCODE_BACK event.
     *
     * @return true if this activity handled the back request
     */
    public boolean handleBack() {
        // Returns true even when onBackPressed returned early because the activity was not
        // resumed, so the swipe path cancels the gesture unless a subclass returns false.
        onBackPressed();
        return true;
    }

    /**
     * Hooks for the bug report; the fallbacks in reportIssue use them when no section or items are
     * passed in.
     */
    public Section getReportSection() {
        return null;
    }

    public List<FeedItem> getReportItems() {
        return null;
    }

    protected String getReportSource() {
        return null;
    }

    /**
     * The screenshot goes to report_bug_image.jpg in the cache directory, with a slash added only
     * if the path lacks one. The old file is deleted and recreated empty, so an earlier screenshot
     * is not reused; if creation fails, the stack trace is printed and the report continues. If
     * rendering returns null, the report still launches with the file's Uri.
     */
    public void reportBug(Section section, List<FeedItem> items) {
        File cacheDirectory = getCacheDir();
        StringBuilder builder = new StringBuilder(cacheDirectory.getAbsolutePath());
        if (builder.charAt(builder.length() - 1) != '/') {
            builder.append("/");
        }
        builder.append("report_bug_image.jpg");
        File screenshotFile = new File(builder.toString());
        screenshotFile.delete();
        try {
            screenshotFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int navBarColor = ColorUtils.getColor(this, ColorRes.primary);
        // The rendered page is recycled once its bitmap is saved.
        FlippingPage screenshot = FlippingHelper.createRenderer(this, navBarColor).render(findContentView());
        if (screenshot != null) {
            DebugLog.saveBitmap(screenshot.getBitmap(), screenshotFile);
            FlippingHelper.recyclePage(screenshot);
        }
        reportIssue(this, Uri.fromFile(screenshotFile), section, items);
    }

    /**
     * For an FLToolbar with navigation, the navigation click goes through goBack, so listeners and
     * the bottom sheet get the first chance at it.
     */
    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        if (toolbar instanceof FLToolbar && ((FLToolbar) toolbar).getHasNavigation()) {
            ((FLToolbar) toolbar).setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
    }

    /**
     * The view model is created before anything else reads it; touch dispatch, back state and
     * result handling all depend on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoreInitializer.initialize(this);

        viewModel = createViewModel();

        launchedByFlipboard = getIntent().getBooleanExtra("launched_by_flipboard_activity", false);
        openedFromSeneca = getIntent().getBooleanExtra("opened_from_seneca", false);
        activeActivities.add(this);
        // Any instance that receives the app's QUIT broadcast calls closeOnQuit.
        registerActionReceiver("flipboard.app.QUIT", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LOG.info("Received QUIT broadcast in %s", FlipboardActivity.this);
                closeOnQuit();
            }
        });

        LOG.debug("activity create: %s", getClass().getName());
        LOG.debug("Device screen type: %s", getString(AppStrings.screen_type));
        lifecycleSubject.onNext(LifecycleEvent.CREATE);
        visible = true;

        // Binding happens only when custom tabs are enabled and a provider package is found;
        // otherwise customTabsSession stays null.
        if (CustomTabLauncher.INSTANCE.useCustomTabs()) {
            String customTabsPackage = CustomTabsClient.getPackageName(this, null);
            if (customTabsPackage != null) {
                customTabsConnection = new CustomTabsServiceConnection() {
                    @Override
                    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                        // warmup(0) asks the provider to start loading ahead of the first tab.
                        client.warmup(0L);
                        customTabsSession = client.newSession(new CustomTabsCallback() {
                            @Override
                            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                                // TAB_HIDDEN also fires the pending one-shot dismiss callback
                                // before the hidden event is posted.
                                if (navigationEvent == TAB_SHOWN) {
                                    ActivityEvents.INSTANCE.onCustomTabShown();
                                } else if (navigationEvent == TAB_HIDDEN) {
                                    if (customTabsCallback != null) {
                                        customTabsCallback.dismiss();
                                        customTabsCallback = null;
                                    }
                                    ActivityEvents.INSTANCE.onCustomTabHidden();
                                }
                            }
                        });
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        customTabsSession = null;
                    }
                };
                CustomTabsClient.bindCustomTabsService(this, customTabsPackage, customTabsConnection);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu icons are tinted each time the menu is built.
        FLToolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.tintMenuIcons();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Popup menus still open on the toolbar are closed before the panel menu is created.
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.dismissPopupMenus();
        }
        return super.onCreatePanelMenu(featureId, menu);
    }

    /**
     * When the last instance is destroyed, ButtonSettings is told that all activities are closed.
     * DESTROY is emitted before super. If super.onDestroy throws, it is tried once more and a
     * second failure is only logged. Receivers and the Custom Tabs binding are released after
     * super.
     */
    @Override
    protected void onDestroy() {
        activeActivities.remove(this);
        if (activeActivities.isEmpty()) {
            ButtonSettings.INSTANCE.onAllActivitiesClosed();
        }
        lifecycleSubject.onNext(LifecycleEvent.DESTROY);
        if (flippingController != null) {
            flippingController.destroy();
            flippingController = null;
        }
        dismissProgressDialog();
        try {
            super.onDestroy();
        } catch (Exception ex) {
            // swallow exception on destroy
            LOG.warnThrowable(ex);
            try {
                super.onDestroy();
            } catch (Exception e) {
                // swallow exception in exception handler
                FlipLogger.MAIN.errorThrowable(e);
            }
        }
        LOG.debug("activity destroy: %s, %,dms", getClass().getName(), activeTime);
        unregisterReceivers();
        if (customTabsConnection != null) {
            unbindService(customTabsConnection);
        }
        customTabsConnection = null;
    }

    /**
     * Only fresh presses count, not auto-repeats. Two volume-down presses within 300 ms trigger a
     * bug report if the shortcut is enabled. Example: presses at 1000 and 1200 ms give 200 < 300,
     * so the report runs and the second press is consumed. The first press reaches super and
     * changes the volume.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.getRepeatCount() == 0) {
            volumeUpTime = System.currentTimeMillis();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && event.getRepeatCount() == 0) {
            long now = System.currentTimeMillis();
            if (now - lastVolumeTime < 300 && FlipboardManager.getInstance().isVolumeShortcutEnabled()) {
                reportBug(getReportSection(), getReportItems());
                return true;
            }
            lastVolumeTime = now;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the email extra is copied onto the stored intent, which onResumeFragments reads; the
     * new intent's other extras are not merged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String confirmedEmailAddress = intent.getStringExtra("confirmedEmailAddress");
        if (confirmedEmailAddress != null) {
            getIntent().putExtra("confirmedEmailAddress", confirmedEmailAddress);
        }
    }

    /**
     * Presses are ignored until resumed. Listeners are tried newest first from a copy, so they can
     * unregister while being iterated. With no handler, an expanded sheet drops to peek, a peeking
     * sheet is dismissed, and only with no sheet showing does the default back run, followed by
     * onBackFinished.
     */
    @Override
    public void onBackPressed() {
        if (!resumed) {
            return;
        }
        AppBundleUtils.hideKeyboard(this);
        boolean handled = false;
        ArrayList<OnBackPressedListener> listeners = new ArrayList<>(backPressedListeners);
        Collections.reverse(listeners);
        for (OnBackPressedListener item : listeners) {
            handled = item.handleBackPressed();
            if (handled) {
                break;
            }
        }
        if (!handled) {
            if (bottomSheet != null && bottomSheet.isSheetShowing()) {
                if (bottomSheet.getState() == BottomSheetLayout.State.EXPANDED) {
                    bottomSheet.peekSheet();
                } else {
                    bottomSheet.dismissSheet();
                }
            } else {
                super.onBackPressed();
                onBackFinished();
            }
        }
    }

    /**
     * A listener already in the list is not added twice.
     */
    public void addBackPressedListener(OnBackPressedListener listener) {
        DebugLog.trace("FlipboardActivity:registerOnBackPressedListener");
        if (!backPressedListeners.contains(listener)) {
            backPressedListeners.add(listener);
        }
    }

    public void unregisterOnBackPressedListener(OnBackPressedListener listener) {
        DebugLog.trace("FlipboardActivity:unregisterOnBackPressedItem");
        backPressedListeners.remove(listener);
    }

    /**
     * The listener is removed before it is called, so each registration fires at most once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        LOG.debug("onActivityResult %s, %s, %s %s", requestCode, resultCode, returnIntent, getClass());
        super.onActivityResult(requestCode, resultCode, returnIntent);
        if (viewModel.getResults() != null) {
            OnActivityResultListener listener = (OnActivityResultListener) viewModel.getResults().remove(requestCode);
            if (listener != null) {
                listener.onResult(requestCode, resultCode, returnIntent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * PAUSE is emitted and the controller paused before super; resumed and visible are cleared
     * after it. Example: resumed at 10000 and paused at 13500 adds 3500 ms to activeTime.
     */
    @Override
    protected void onPause() {
        lastPauseTime = System.currentTimeMillis();
        lifecycleSubject.onNext(LifecycleEvent.PAUSE);
        if (flippingController != null) {
            flippingController.pause();
        }
        super.onPause();
        resumed = visible = false;
        ViewAnimator.setActive(findContentView(), resumed);
        long timeElapsed = System.currentTimeMillis() - resumeTime;
        LOG.debug("activity pause: %s, %,dms", getClass().getName(), timeElapsed);
        activeTime += timeElapsed;
    }

    /**
     * Builds a map from each permission to whether it was granted, pairing the arrays by index. A
     * cancelled request gives an empty map that no requestPermission filter matches. A map not yet
     * emitted is replaced by a newer one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final ArrayMap<String, Boolean> resultMap = new ArrayMap<>(permissions.length);
        for (int i = 0; i < permissions.length; i++) {
            resultMap.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        permissionResultMap = resultMap;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored time is added, with 0 when the key is missing.
        activeTime += savedInstanceState.getLong("state_active_time", 0);
    }

    /**
     * Because every pause and resume updates lastPauseTime, the gap is measured from the last
     * pause or resume of any instance; moving between screens leaves only a small gap. The usage
     * session ends when the gap exceeds the configured refresh interval.
     */
    @Override
    protected void onResume() {
        super.onResume();
        session.activityResumed(this);
        lifecycleSubject.onNext(LifecycleEvent.RESUME);

        if (lastPauseTime != 0 && System.currentTimeMillis() - lastPauseTime > AppConfig.getConfig().getUsageSessionRefreshInterval()) {
            FlipboardManager.getInstance().getUsageSession().end();
        }
        lastPauseTime = System.currentTimeMillis();

        if (flippingController != null) {
            flippingController.resume();
        }
        // Touches flow to the views again once this activity is back in front.
        launchingExternal = false;
        LOG.debug("activity resume: %s", getClass().getName());
        resumed = true;

        ViewAnimator.setActive(findContentView(), true);
        applyOrientation();
        resumeTime = System.currentTimeMillis();
        applyFullscreen();
        // A null screen name is recorded as "unnamed" in the usage breadcrumbs.
        String screenName = getScreenName();
        if (screenName == null) {
            screenName = "unnamed";
        }
        FlipboardManager.getInstance().getUsageSession().lastEnteredScreen = screenName;
        FlipboardManager.getInstance().getUsageSession().breadcrumbs.add(screenName);
        CcpaConsent.INSTANCE.onActivityResumed(this);
    }

    /**
     * Failures in super are reported as non-fatal, and the active time is saved either way.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            CrashReporter.INSTANCE.logNonFatal(e, null);
        }
        outState.putLong("state_active_time", activeTime);
    }

    @Override
    protected void onStart() {
        FlipboardManager.getInstance().activityStarted(this);
        LOG.debug("activity start: %s", getClass().getName());
        super.onStart();
        lifecycleSubject.onNext(LifecycleEvent.START);
    }

    /**
     * If super.onStop throws, it is tried once more and a second failure is only logged.
     */
    @Override
    protected void onStop() {
        session.activityStopped(this);
        lifecycleSubject.onNext(LifecycleEvent.STOP);
        try {
            super.onStop();
        } catch (Exception e) {
            LOG.warnThrowable(e);
            try {
                super.onStop();
            } catch (Exception ex) {
                // swallow exception in exception handler
                FlipLogger.MAIN.errorThrowable(ex);
            }
        }
        LOG.debug("activity stop: %s", getClass().getName());
    }

    /**
     * The pending show is cancelled first. The dialog is dismissed and cleared only while visible;
     * pending transactions are run first so a queued show is applied before the dismiss, and
     * allowing state loss avoids failing after state has been saved.
     */
    public void dismissProgressDialog() {
        DebugLog.trace("FlipboardActivity:dismissProgressDialog");
        if (progressRunnable != null) {
            session.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }

        if (progressDialog != null && visible) {
            getSupportFragmentManager().executePendingTransactions();
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    /**
     * Like showDialogSafely, it does nothing unless resumed and logs exceptions.
     */
    public void dismissDialogSafely(DialogInterface dialog) {
        if (isResumed()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                FlipLogger.MAIN.errorThrowable(e);
            }
        }
    }

    /**
     * Recorded in the usage session on every resume; returning null records "unnamed".
     */
    public abstract String getScreenName();

    /**
     * With a bottom sheet, the real content is the sheet's content view, not android.R.id.content.
     */
    public View findContentView() {
        return bottomSheet != null ? bottomSheet.getContentView() : findViewById(android.R.id.content);
    }

    @Override
    public void setContentView(int layoutResID) {
        // When the sheet is enabled, the layout is inflated with no parent and passed to the View
        // overload, which wraps it.
        if (!useBottomSheet) {
            super.setContentView(layoutResID);
        } else {
            setContentView(getLayoutInflater().inflate(layoutResID, null));
        }
    }

    /**
     * Failures from the platform are logged as non-fatal with the requested value instead of being
     * thrown.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        try {
            super.setRequestedOrientation(requestedOrientation);
        } catch (Exception e) {
            CrashReporter.INSTANCE.logNonFatal(e, "Orientation: " + requestedOrientation);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // An unresolvable intent gives a toast instead of starting anything. The flag is added
        // only when absent, so a caller's explicit value is kept.
        if (AppBundleUtils.isIntentResolvable(this, intent)) {
            launchingExternal = true;
            if (!intent.hasExtra("launched_by_flipboard_activity")) {
                intent.putExtra("launched_by_flipboard_activity", true);
            }
            super.startActivity(intent);
        } else {
            ToastUtils.show(this, getString(AppStrings.no_activity_found));
        }
    }

    public CustomTabsSession getCustomTabsSession() {
        return customTabsSession;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Goes through the listener path with no listener, so it gets the resolvability check and
        // sets launchingExternal.
        startActivityWithResultListener(intent, requestCode, null);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Only tags the intent; it has no resolvability check and does not set launchingExternal.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true);
        }
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void setContentView(View view) {
        // Each call with the sheet enabled creates a new sheet that dims the content and scales it
        // when a sheet opens, replacing the field; the id lets the sheet be found in the view
        // tree.
        if (useBottomSheet) {
            bottomSheet = new BottomSheetLayout(this);
            bottomSheet.setShouldDimContentView(true);
            bottomSheet.setDefaultViewTransformer(new ScaleSheetTransformer());
            bottomSheet.setContentView(view);
            bottomSheet.setId(IdRes.bottom_sheet);
            view = bottomSheet;
        }
        super.setContentView(view);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true);
        }
        super.startActivity(intent, options);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false means the search key starts no search.
        return false;
    }

    public FLToolbar getToolbar() {
        // The cast assumes the view with that id is an FLToolbar; the result is null when no such
        // view exists.
        return (FLToolbar) findViewById(IdRes.toolbar);
    }

    protected ActivityStateViewModel createViewModel() {
        // Scoped to this activity, so it survives configuration changes; subclasses can override
        // it to supply their own state.
        return new ViewModelProvider(this).get(ActivityStateViewModel.class);
    }

    /**
     * The dialog gets an OK button but is not shown; the caller shows it.
     */
    public ListDialogFragment createAlertDialog(int title, int message) {
        ListDialogFragment dialog = new ListDialogFragment();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(AppStrings.ok_button);
        return dialog;
    }

    /**
     * Registered through startActivityWithResultListener and called at most once, from
     * onActivityResult.
     */
    public interface OnActivityResultListener {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Registered with addBackPressedListener; onBackPressed calls the newest one first.
     */
    public interface OnBackPressedListener {
        // If true is returned, no further listeners will be called.
        boolean handleBackPressed();
    }

    /** Called each time the activity has resumed, once its own onResume work is done. */
    protected void onActivityReady() {
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Subclasses get this hook after the platform's post-resume work as well.
        onActivityReady();
    }

    /** Whether the activity is still there to show messages in: not finishing or destroyed. */
    public boolean isRunning() {
        return !isFinishing() && !isDestroyed();
    }

    /** A fragment's own toolbar takes the place of the action bar. */
    public void setToolbar(FLToolbar toolbar) {
        // Goes through the setSupportActionBar override, so an FLToolbar with navigation gets the
        // back handling.
        setSupportActionBar(toolbar);
    }
}
