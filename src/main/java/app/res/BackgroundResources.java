package app.res;

/** Colours the code paints backgrounds, tints and scrims with. */
public final class BackgroundResources {
    public static final int busyIndicatorColor = R.color.busy_indicator;
    public static final int sheet_scrim = R.color.sheet_scrim;
    // Used by the magazine, share, follow, group and article screens (mags)
    public static final int defaultBackground = R.color.default_background;
    public static final int expertsBackground = R.color.experts_background;
}
