package app.res;

/** Colours the code paints backgrounds, tints and scrims with. */
public final class BackgroundResources {
    public static final int busyIndicatorColor = R.color.busy_indicator;
    public static final int sheet_scrim = R.color.sheet_scrim;
    // home carousel
    public static final int default_header = R.color.default_header;
    // board creator
    public static final int default_icon_color = R.color.default_icon_color;
}
