// Stand-in for support-v4's AccessibilityRecordCompat (the snackbar library calls it; com.android.support is not served).
package android.support.v4.view.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityRecord;

public final class AccessibilityRecordCompat {
    private final AccessibilityRecord record;

    AccessibilityRecordCompat(AccessibilityRecord record) {
        this.record = record;
    }

    public void setSource(View source) {
        record.setSource(source);
    }
}
