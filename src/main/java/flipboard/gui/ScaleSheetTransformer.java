/*
 * Shrinks and shifts the view behind a bottom sheet as the sheet rises, drawing a scrim and using
 * a hardware layer only while the sheet is between its ends; low-performance mode skips all of it.
 */
package flipboard.gui;

import android.graphics.Color;
import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;

import flipboard.service.FlipboardManager;

import com.flipboard.bottomsheet.SheetViewTransformer;

import app.res.BackgroundResources;

import util.AppBundleUtils;

public class ScaleSheetTransformer extends SheetViewTransformer {
    @Override
    public void transformView(float translationY, float progress, float offset, BottomSheetLayout bottomSheet, View child) {
        if (FlipboardManager.getInstance().isLowPerformanceMode()) {
            return;
        }
        float percent = Math.min(translationY / offset, 1f);
        // Scale falls linearly from 1 at percent 0 to 0.9 at percent 1; percent 0.5 gives 0.95.
        float scaleFactor = 1f - percent + 0.9f * percent;
        child.setScaleX(scaleFactor);
        child.setScaleY(scaleFactor);
        if (translationY == 0f || translationY == bottomSheet.getHeight()) {
            bottomSheet.setBackgroundColor(Color.TRANSPARENT);
            AppBundleUtils.setLayerType(child, View.LAYER_TYPE_NONE);
        } else {
            bottomSheet.setBackgroundColor(androidx.core.content.ContextCompat.getColor(child.getContext(), BackgroundResources.sheet_scrim));
            AppBundleUtils.setLayerType(child, View.LAYER_TYPE_HARDWARE);
        }

        // Lifts the view by half its lost height and lowers it by 20dp times percent: height 1000,
        // scale 0.9, density 2 gives -50 + 40 = -10 pixels.
        float scaledHeight = -((child.getHeight() * (1f - scaleFactor)) / 2f) + (20f * percent * child.getContext().getResources().getDisplayMetrics().density);
        child.setTranslationY(scaledHeight);
    }
}
