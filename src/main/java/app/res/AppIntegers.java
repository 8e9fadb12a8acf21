package app.res;

/** Resources the code reads by number (images, counts), by the names the code uses. */
public final class AppIntegers {
    public static final int default_video_poster = R.drawable.default_video_poster;
}
