/*
 * Holds colour and drawable values grouped by screen; despite the class name, most of them are
 * text, tint or indicator colours. Several names share one value: accent and
 * refreshIndicatorColor, and busyIndicatorColor and busy_indicator. Changing what one of them
 * points at does not move its alias, while changing the colour itself affects every screen that
 * uses either name.
 */
package app.res;

/** Colours the code paints backgrounds, tints and scrims with. */
public final class BackgroundResources {
    // feed item card
    public static final int imageModeTextColor = R.color.image_mode_text;
    public static final int defaultTextColor = R.color.card_default_text;
    public static final int secondaryTextColor = R.color.card_secondary_text;
    public static final int imageModeBackgroundColor = R.color.image_mode_background;
    /**
     * placeholderDrawable, like the cover overlays and image_scrim, is a drawable, not a colour,
     * even though it lives in this class.
     */
    public static final int placeholderDrawable = R.drawable.card_placeholder;
    // section item cover
    public static final int cover_background = R.color.cover_background;
    /**
     * The image and video covers use separate overlays, so changing one leaves the other as it is.
     */
    public static final int cover_image_overlay = R.drawable.cover_image_overlay;
    public static final int cover_video_overlay = R.drawable.cover_video_overlay;
    public static final int cover_title_inverted = R.color.cover_title_inverted;
    public static final int media_background = R.color.media_background;
    /**
     * busyIndicatorColor has the same value that the comment thread reads as busy_indicator.
     */
    public static final int busyIndicatorColor = R.color.busy_indicator;
    public static final int sheet_scrim = R.color.sheet_scrim;
    public static final int toolbar_title = R.color.toolbar_title;
    public static final int toolbar_title_inverted = R.color.toolbar_title_inverted;
    public static final int liked = R.color.liked;
    public static final int accent = R.color.accent;
    public static final int toolbar_divider = R.color.toolbar_divider;
    public static final int toolbar_divider_inverted = R.color.toolbar_divider_inverted;
    // Used by the magazine, share, follow, group and article screens (mags)
    public static final int defaultBackground = R.color.default_background;
    public static final int expertsBackground = R.color.experts_background;
    // home carousel
    public static final int default_header = R.color.default_header;
    // board creator
    public static final int default_icon_color = R.color.default_icon_color;
    /**
     * refreshIndicatorColor repeats accent, so the refresh indicator follows the accent colour.
     */
    public static final int refreshIndicatorColor = R.color.accent;
    // search screen
    public static final int loading_indicator_color = R.color.loading_indicator_color;
    // The submit button's tints and text colours of the account screens (UpdatePasswordView)
    public static final int button_disabled_background = R.color.button_disabled_tint;
    /**
     * These button values point at tint colours even though two of them are named background, and
     * each enabled value has a disabled counterpart. Switch the background and the text together,
     * or a disabled button can show enabled text.
     */
    public static final int button_enabled_background = R.color.button_enabled_tint;
    public static final int button_enabled_text = R.color.button_enabled_text;
    public static final int button_disabled_text = R.color.button_disabled_text;
    // topic picker
    public static final int topic_picker_default_tint = R.color.topic_picker_default_tint;
    public static final int topic_picker_enabled_tint = R.color.topic_picker_enabled_tint;
    public static final int topic_picker_experiment_tint = R.color.topic_picker_experiment_tint;
    /**
     * splash_text_small_device sits in the topic picker group but names a splash text colour.
     */
    public static final int splash_text_small_device = R.color.splash_text_small_device;
    // section item cards
    public static final int title_inverted = R.color.title_inverted;
    /**
     * image_scrim is a drawable, while title_inverted above it is a colour.
     */
    public static final int image_scrim = R.drawable.image_scrim;
    // item action bar (detail)
    public static final int inverted_text_color = R.color.text_inverted;
    /**
     * selectedColor points at a report colour, not one of the action bar's text colours.
     */
    public static final int selectedColor = R.color.report_selected;
    // Comment thread
    public static final int busy_indicator = R.color.busy_indicator;
    // Layout templates (DebugLayoutActivity)
    public static final int templatePreview = R.color.template_preview;
    // TV and video
    public static final int video_controls_background = R.color.video_controls_background;
}
