/*
 * Holds the contributors screen's page layout and its two cell layouts, contributor and profile
 * header.
 */
package app.res;

/** Layouts, by the names the contributors screen uses. */
public final class Layouts {
    public static final int contributors_fragment = R.layout.contributors_fragment;
    public static final int cell_contributor = R.layout.cell_contributor;
    public static final int cell_profile_header = R.layout.cell_profile_header;
}
