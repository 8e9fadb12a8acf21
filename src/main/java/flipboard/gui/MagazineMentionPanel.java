/*
 * Builds a compose panel for flipping a feed item into a magazine: a caption field with mentions
 * above a magazine picker, returned by getView for the caller to attach. A magazine chosen in the
 * picker, or named by a MagazineRequest on the activity event bus, goes to selectMagazine. If the
 * item is an image with a non-network source URL, selectMagazine first gets storage permission and
 * uploads the file. It then replaces sourceUrl with the uploaded URL, clears needsPermission and
 * calls itself again. A dummy magazine is created on the server before the post; a real one is
 * posted to at once through onMagazineSelected and postToMagazine.
 */
package flipboard.gui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;

import app.ads.DebugLog;
import helpers.UploadRequest;
import app.res.AppStrings;
import app.res.IdRes;
import app.res.ResourceIds;

import kotlin.jvm.functions.Function1;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import flipboard.activities.FlipboardActivity;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.service.ActivityEvents;
import flipboard.service.AdManager;
import flipboard.service.BaseUserService;
import flipboard.service.FeedUpdater;
import flipboard.createMagazine.CreateMagazineResponse;
import flipboard.service.FlipboardManager;
import flipboard.service.MagazineRequest;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

import observers.ErrorHandler;
import reactive.BindTransformer;

import java.util.Collections;
import java.util.List;

import usage.AdUsageTracker;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import kotlin.Unit;

import io.reactivex.Observable;


import io.reactivex.functions.Function;

import util.AppBundleUtils;

public class MagazineMentionPanel {
    /**
     * Package-private so ResultMapper can resolve the local image path against it through
     * StoragePermissionMapper.panel.
     */
    final FlipboardActivity activity;
    private final Section section;
    private final FeedItem item;
    private final String navFrom;
    private final View rootView;
    /**
     * Passed on to onMagazineSelected, where true adds the promoted flag to the usage event.
     */
    private boolean promoted;
    private final UsageEvent.Filter filter;
    /**
     * Null until setDismissListener is called; the caption field's click and focus listeners check
     * it before notifying.
     */
    private MentionDismissListener dismissListener;
    private FLMentionEditText mentionEditText;
    private DoneCallback doneCallback;
    /**
     * True while the image still has to be uploaded before it can be shared; selectMagazine clears
     * it once the upload returns.
     */
    private boolean needsPermission;
    /**
     * Starts as the item's source URL and is replaced by the uploaded asset URL, so any later flip
     * from this panel posts the uploaded copy.
     */
    private String sourceUrl;

    public interface MentionDismissListener {
        void onDismiss();
    }

    public interface DoneCallback {
        void onDone();
    }

    /**
     * Delegates with a null filter, which leaves the filter field off the usage event.
     */
    public MagazineMentionPanel(FlipboardActivity activity, Section section, FeedItem item, String caption, String navFrom, DoneCallback doneCallback, boolean promoted) {
        this(activity, section, item, caption, navFrom, doneCallback, promoted, null);
    }

    public MagazineMentionPanel(FlipboardActivity activity, Section section, FeedItem item, String caption, String navFrom, final DoneCallback doneCallback, boolean promoted, UsageEvent.Filter filter) {
        // Inflated against the activity's bottom sheet for layout parameters but not attached; the
        // caller adds getView().
        rootView = LayoutInflater.from(activity).inflate(ResourceIds.flip_compose_panel, activity.bottomSheet, false);
        View container = rootView.findViewById(IdRes.magazine_picker_container);
        mentionEditText = (FLMentionEditText) rootView.findViewById(IdRes.caption_edit_text);
        this.activity = activity;
        this.section = section;
        this.item = item;
        this.navFrom = navFrom;
        this.promoted = promoted;
        this.filter = filter;
        mentionEditText.setupMentions(activity, "flipboard", null);
        mentionEditText.setText(caption);

        this.doneCallback = doneCallback;
        this.sourceUrl = item.getSourceURL();
        this.needsPermission = item.isImage() && !URLUtil.isNetworkUrl(sourceUrl);

        // With no section the picker is given a null remote id.
        String magazineRemoteId = section != null ? section.getRemoteId() : null;
        FlipMagazinePicker magazinePicker = new FlipMagazinePicker(activity, magazineRemoteId, new Function1<Magazine, Unit>() {
            @Override
            public Unit invoke(Magazine magazine) {
                selectMagazine(magazine);
                return null;
            }
        });

        ((LinearLayout) container).addView(magazinePicker.getContentView());

        // Tapping the caption field, or giving it focus, tells the dismiss listener; losing focus
        // (b false) is ignored.
        mentionEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });

        mentionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (dismissListener != null && b) {
                    dismissListener.onDismiss();
                }
            }
        });

        // Select the magazine named by a magazine request event.
        ActivityEvents.eventBus.events().ofType(BaseUserService.class).compose(BindTransformer.forView(rootView)).observeOn(AndroidSchedulers.mainThread()).subscribe(new ErrorHandler<BaseUserService>() {
            @Override
            public void onNext(BaseUserService userService) {
                super.onNext(userService);
                if (userService instanceof MagazineRequest) {
                    String result = ((MagazineRequest) userService).getMagazineRemoteId();
                    // Scans the user's magazines for the requested remote id and selects the first
                    // match; with no match nothing happens.
                    for (Magazine magazine : FlipboardManager.getInstance().getUser().getMagazines()) {
                        if (magazine.remoteid.equals(result)) {
                            selectMagazine(magazine);
                            break;
                        }
                    }
                }
            }
        });
    }

    public View getView() {
        return rootView;
    }

    public void setDismissListener(MentionDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Sends the share on the IO scheduler and handles the outcome on the main thread. On success
     * the map step refreshes the magazine's section if the user has one, marks the magazine list
     * dirty and submits the usage event; a false result is turned into an exception so it reaches
     * onError like a network failure.
     */
    private static void postToMagazine(String caption, final Magazine magazine, String assetURL, String esn, List<MentionLink> mentions,
                                       final UsageEvent event, final FeedItem item) {
        FlipboardManager.getInstance().getFlapClient().getApi().shareToMagazines(caption, magazine.service, assetURL, esn, Collections.singletonList(magazine.magazineTarget), mentions)
                .subscribeOn(Schedulers.io())
                .map(new Function<FlapObjectResult<String>, FlapObjectResult<String>>() {
                    @Override
                    public FlapObjectResult<String> apply(FlapObjectResult<String> result) {
                        if (result.success) {
                            Section magazineSection = FlipboardManager.getInstance().getUser().findSection(magazine.remoteid);
                            if (magazineSection != null) {
                                FeedUpdater.refreshSection(magazineSection, false, false);
                            }
                            FlipboardManager.getInstance().getUser().markMagazinesDirty(true);
                            event.submit(true);
                            return result;
                        }
                        throw new RuntimeException("Flap returned false");
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandler<FlapObjectResult<String>>() {
                    @Override
                    public void onError(Throwable t) {
                        // Chooses the offline message when the network manager reports no
                        // connection, otherwise the generic flip error.
                        Context c = FlipboardManager.getInstance().getAppContext();
                        int error = AppStrings.flip_error;
                        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                            error = AppStrings.flip_error_offline;
                        }
                        (new ToastUtils(c)).showError(c.getString(error));
                    }

                    @Override
                    public void onNext(FlapObjectResult<String> result) {
                        // After a successful share, counts a flip metric on the item's ad, if it
                        // has one with metric values.
                        Ad ad = item.getFlintAd();
                        if (ad != null) {
                            AdMetricValues adMetricValues = ad.getMetricValues();
                            if (adMetricValues != null) {
                                AdManager.trackMetric(adMetricValues.getFlip(), ad, true, false);
                            }
                        }
                    }
                });
    }

    /**
     * Creates the magazine on the server from the dummy's title and visibility key, with no
     * description. A response carrying a magazine adds it to the user and continues with
     * onMagazineSelected, so the item is flipped into the new magazine; errors show a dialog with
     * the offline or generic flip message.
     */
    private void createMagazine(final Magazine magazine) {
        final FlipboardManager fm = FlipboardManager.getInstance();
        fm.getFlapClient().getApi().createMagazine(magazine.title, null, magazine.magazineVisibility.getKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorHandler<CreateMagazineResponse>() {
                    @Override
                    public void onError(Throwable t) {
                        int error = AppStrings.flip_error;
                        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                            error = AppStrings.flip_error_offline;
                        }
                        activity.getDialogHelper().showError(activity.getString(error));
                    }

                    @Override
                    public void onNext(CreateMagazineResponse response) {
                        // A response without a magazine ends silently.
                        final Magazine parsed = response.getMagazine();
                        if (parsed != null) {
                            DebugLog.logMagazineCreated(parsed, navFrom);
                            FlipboardManager.getInstance().getUser().addMagazine(parsed);
                            onMagazineSelected(parsed, promoted);
                        }
                    }
                });
    }

    /**
     * Chains permission, upload URL and upload: StoragePermissionMapper turns a denial into
     * SecurityException or fetches an upload URL, ResultMapper pairs that URL with the resolved
     * local path, and the UploadRequest performs the upload, emitting a result whose result field
     * is the new asset URL.
     */
    private Observable<FlapObjectResult<String>> uploadImage(final String assetURL) {
        return activity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .flatMap(new StoragePermissionMapper(MagazineMentionPanel.this, assetURL))
                // Upload the asset
                .flatMap(new Function<UploadRequest, Observable<FlapObjectResult<String>>>() {
                    @Override
                    public Observable<FlapObjectResult<String>> apply(UploadRequest result) {
                        return result.upload();
                    }
                });
    }

    /**
     * Builds the flip usage event from the caption, mentions, magazine and item, then posts. The
     * success toast is shown right away, before the server answers; a failure toast may follow
     * from postToMagazine.
     */
    void onMagazineSelected(final Magazine magazine, boolean promoted) {
        List<MentionLink> mentions = mentionEditText.getMentions();
        String caption = mentionEditText.getStrippedText();

        final UsageEvent event = AdUsageTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section, item, null, -1);
        String magazineId = DebugLog.extractMagazineId(magazine.remoteid);

        // Common Event Data
        event.set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag);
        event.set(UsageEvent.CommonEventData.magazine_name, magazine.title);
        event.set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory == null ? "" : magazine.magazineCategory);
        event.set(UsageEvent.CommonEventData.magazine_id, magazineId);
        event.set(UsageEvent.CommonEventData.refer_url, item.getReferUrl());
        // An empty stripped caption counts as without_caption; the number of mentions is recorded
        // as tap_count.
        event.set(UsageEvent.CommonEventData.method, caption.length() == 0 ? UsageEvent.EventDataMethod.without_caption : UsageEvent.EventDataMethod.with_caption);
        if (promoted) {
            event.set(UsageEvent.CommonEventData.promoted, true);
        }
        if (item.isSection() && item.getSection() != null) {
            event.set(UsageEvent.CommonEventData.target_id, item.getSection().getRemoteid());
        }
        List<Magazine> allSection = FlipboardManager.getInstance().getUser().getMagazines();
        // number_items is the count of all the user's magazines, not of items in this one.
        event.set(UsageEvent.CommonEventData.number_items, allSection.size());
        event.set(UsageEvent.CommonEventData.tap_count, mentions.size());
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        if (filter != null) {
            event.set(UsageEvent.CommonEventData.filter, filter);
        }

        if (magazine.magazineIsDefault) {
            // A default magazine titled Favorites, for example, is tagged default_Favorites.
            String magType = "default_" + magazine.title;
            event.set(UsageEvent.CommonEventData.magazine_type, magType);
        }

        // Without a section the analytics id sent with the share is null.
        String esn = section == null ? null : section.getAnalyticsId();
        postToMagazine(caption, magazine, sourceUrl, esn, mentions, event, item);
        ToastUtils.show(activity, String.format(activity.getString(AppStrings.flipped_to_magazine_format), magazine.title));
    }

    /**
     * With needsPermission set, runs the upload under a progress dialog and retries itself with
     * the uploaded URL; otherwise creates a dummy magazine or posts to a real one, then signals
     * doneCallback. In the upload branch doneCallback runs only through the retry or the Cancel
     * button of the permission dialog.
     */
    void selectMagazine(final Magazine magazine) {
        if (needsPermission) {
            uploadImage(sourceUrl)
                    .compose(BindTransformer.forView(rootView))
                    .compose(activity.createProgressDialogBuilder().<FlapObjectResult<String>>createTransformer())
                    .subscribe(new ErrorHandler<FlapObjectResult<String>>() {

                        private void onCancel(DialogInterface dialog, int position) {
                            dialog.dismiss();
                            doneCallback.onDone();
                        }

                        // Opens this app's system settings page so the user can grant storage
                        // access, but only if some activity resolves the intent.
                        private void onOpenSettings(DialogInterface dialog, int position) {
                            dialog.dismiss();
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            PackageManager packageManager = activity.getPackageManager();
                            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            boolean isIntentSafe = activities.isEmpty() == false;
                            if (isIntentSafe) {
                                activity.startActivity(intent);
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            // A SecurityException comes from StoragePermissionMapper when
                            // permission is denied and brings up a dialog offering Cancel or
                            // Settings; any other failure gets a generic error toast.
                            if (t instanceof SecurityException) {
                                new MaterialAlertDialogBuilder(activity)
                                        .setTitle(AppStrings.storage_permission_title)
                                        .setMessage(AppStrings.storage_permission_message)
                                        .setNegativeButton(AppStrings.cancel_button, (dialog,
                                                position) -> onCancel(dialog, position))
                                        .setPositiveButton(AppStrings.settings_button, (dialog, position) -> onOpenSettings(dialog, position))
                                        .show();
                            } else {
                                // Something happened - report an error
                                ToastUtils.showError(activity, activity.getResources().getString(AppStrings.flip_error));
                            }
                        }

                        @Override
                        public void onNext(FlapObjectResult<String> result) {
                            // The uploaded asset URL replaces the local path, and with
                            // needsPermission false the recursive call takes the direct branch.
                            sourceUrl = result.result;
                            // Give another try at selecting magazine once image is uploaded
                            needsPermission = false;
                            selectMagazine(magazine);
                        }
                    });
        } else {
            // A dummy magazine is not on the server yet, so it is created first and posted to from
            // createMagazine's response.
            if (magazine.isDummyMagazine) {
                createMagazine(magazine);
            } else {
                onMagazineSelected(magazine, promoted);
            }
            // Posted to the main thread, so doneCallback runs after this call returns, whether or
            // not the share later succeeds.
            FlipboardManager.getInstance().postOnMain(new Runnable() {
                @Override
                public void run() {
                    doneCallback.onDone();
                }
            });
        }
    }

}
