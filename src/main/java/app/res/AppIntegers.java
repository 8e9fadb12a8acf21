package app.res;

/** Icons, by the names the code uses. */
public final class AppIntegers {
    public static final int ic_back = R.drawable.ic_back;
    public static final int ic_reader_mode = R.drawable.ic_reader_mode;
/** Resources the code reads by number (images, counts), by the names the code uses. */
public final class AppIntegers {
    public static final int default_video_poster = R.drawable.default_video_poster;
}
