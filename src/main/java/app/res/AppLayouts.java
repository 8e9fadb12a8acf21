/*
 * Holds four layouts: the custom-magazine screen, and the topic picker's normal, experiment and
 * loading-row layouts, each a separate file.
 */
package app.res;

/** The app's layouts, by the names the code uses. */
public final class AppLayouts {
    public static final int createCustomMagazine = R.layout.create_custom_magazine;
    public static final int activity_topic_picker = R.layout.activity_topic_picker;
    public static final int activity_topic_picker_experiment = R.layout.activity_topic_picker_experiment;
    public static final int topic_picker_loading_row = R.layout.topic_picker_loading_row;
}
