package app.res;

/** The app's string resources, by the names the code uses. */
public final class AppStrings {
    public static final int enter_email_header = R.string.enter_email_header;
    public static final int enter_email_subheader = R.string.enter_email_subheader;
    public static final int next = R.string.next;
    public static final int log_in = R.string.log_in;
    public static final int log_in_subheader = R.string.log_in_subheader;
    public static final int create_account = R.string.create_account;
    public static final int create_account_subheader = R.string.create_account_subheader;
}
