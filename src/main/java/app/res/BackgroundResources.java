package app.res;

/** Colours the code paints backgrounds, tints and scrims with. */
public final class BackgroundResources {
    public static final int busyIndicatorColor = R.color.busy_indicator;
    public static final int sheet_scrim = R.color.sheet_scrim;
    public static final int refreshIndicatorColor = R.color.accent;
}
