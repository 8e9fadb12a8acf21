/*
 * Reacts to the storage permission result in the panel's upload chain: a grant requests an upload
 * URL on the IO scheduler and hands it to ResultMapper, which reads this mapper's panel and path;
 * a denial throws SecurityException, which the panel turns into a permission dialog.
 */
package flipboard.gui;

import flipboard.service.FlipboardManager;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.Observable;

import io.reactivex.functions.Function;

import helpers.UploadRequest;

class StoragePermissionMapper implements Function<Boolean, Observable<UploadRequest>> {
    final MagazineMentionPanel panel;
    final String path;

    StoragePermissionMapper(MagazineMentionPanel panel, String path) {
        this.panel = panel;
        this.path = path;
    }

    @Override
    public Observable<UploadRequest> apply(Boolean authorized) {
        if (authorized) {
            // Fetch endpoint
            return FlipboardManager.getInstance().getFlapClient().getApi().requestUploadUrl().subscribeOn(Schedulers.io())
                    .map(new ResultMapper(this));
        }
        throw new SecurityException();
    }
}
