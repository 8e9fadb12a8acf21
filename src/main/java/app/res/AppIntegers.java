package app.res;

/** Icons, by the names the code uses. */
public final class AppIntegers {
    public static final int ic_back = R.drawable.ic_back;
    public static final int ic_reader_mode = R.drawable.ic_reader_mode;
}
