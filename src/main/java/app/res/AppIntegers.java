package app.res;

/** Drawable resources the code names among its integers, by the names the code uses. */
public final class AppIntegers {
    public static final int onboarding_share_interests_sheet = R.drawable.onboarding_share_interests_sheet;
    public static final int onboarding_tune_personalization_sheet = R.drawable.onboarding_tune_personalization_sheet;
}
