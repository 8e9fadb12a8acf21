package flipboard.gui;

import flipboard.service.FlipboardManager;

import background.BackgroundSchedulers;

import reactive.Stream;

import functions.MapFunction;

import helpers.UploadRequest;

/**
 * Turns the permission result into an upload-URL request. A denied permission throws a
 * SecurityException, which selectMagazine handles on purpose.
 */
class StoragePermissionMapper implements MapFunction<Boolean, Stream<UploadRequest>> {
    final MagazineMentionPanel panel;
    final String path;

    StoragePermissionMapper(MagazineMentionPanel panel, String path) {
        this.panel = panel;
        this.path = path;
    }

    @Override
    public Stream<UploadRequest> apply(Boolean authorized) {
        // A null Boolean would throw on unboxing.
        if (authorized) {
            // Fetch endpoint
            return FlipboardManager.getInstance().getNetworkClient().getFlapApi().requestUploadUrl().subscribeOn(BackgroundSchedulers.io())
                    .map(new ResultMapper(this));
        }
        throw new SecurityException();
    }
}
