package app.res;

/** The app's layouts, by the names the code uses. */
public final class AppLayouts {
    public static final int createCustomMagazine = R.layout.create_custom_magazine;
}
