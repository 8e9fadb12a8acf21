/*
 * Holds attribute id arrays, of the form taken by obtainStyledAttributes, and positions within
 * them for reading values from the returned TypedArray. DiscoveryModuleView and FLToolbar forward
 * the matching R.styleable entries. The attrs_ arrays and their _index constants are written out
 * as literals. An _index value only works with the array it is named after, because a TypedArray's
 * positions follow the order of the ids requested.
 */
package app.res;

/**
 * Attribute sets and the positions of their entries; each array is named after
 * its first attribute id and its length.
 */
public final class StyleableConstants {
    // discovery module
    public static final int[] DiscoveryModuleView = R.styleable.DiscoveryModuleView;
    /**
     * These two positions index the DiscoveryModuleView array and are copied from R.styleable, so
     * they stay in step with that array when it is regenerated.
     */
    public static final int DiscoveryModuleView_itemSpacing = R.styleable.DiscoveryModuleView_itemSpacing;
    public static final int DiscoveryModuleView_tileType = R.styleable.DiscoveryModuleView_tileType;
    /**
     * A one-element array has only position 0, so attrs_7f0401fd_1_index0 reads its single id,
     * 0x7f0401fd. attrs_7f04043b_1 just below follows the same pattern.
     */
    public static final int[] attrs_7f0401fd_1 = { 0x7f0401fd };

    public static final int attrs_7f0401fd_1_index0 = 0;

    public static final int[] attrs_7f04043b_1 = { 0x7f04043b };

    public static final int attrs_7f04043b_1_index0 = 0;

    /**
     * Positions follow the order written here: attrs_7f040297_4_index2 is 2 and so reads the third
     * id, 0x7f0402ac. Inserting or reordering an id shifts every later position, so the _index
     * constants must change in the same edit.
     */
    public static final int[] attrs_7f040297_4 = { 0x7f040297, 0x7f0402a1, 0x7f0402ac,
            0x7f0402b4 };

    public static final int attrs_7f040297_4_index0 = 0;

    public static final int attrs_7f040297_4_index1 = 1;

    public static final int attrs_7f040297_4_index2 = 2;

    public static final int attrs_7f040297_4_index3 = 3;

    /**
     * The length in this name must match the element count. Here it is 29: rows of 3, 5, 5, 5, 5,
     * 5 and 1 ids, from 0x7f040055 to 0x7f040519.
     */
    public static final int[] attrs_7f040055_29 = { 0x7f040055, 0x7f04005b, 0x7f0400c6,
            0x7f0400ca, 0x7f04019b, 0x7f04019c, 0x7f0401a4, 0x7f04023b,
            0x7f040281, 0x7f04029d, 0x7f0403a5, 0x7f0403a6, 0x7f0403b4,
            0x7f040400, 0x7f040482, 0x7f040483, 0x7f040484, 0x7f040485,
            0x7f0404dc, 0x7f0404dd, 0x7f0404de, 0x7f0404df, 0x7f0404e0,
            0x7f0404e1, 0x7f0404e2, 0x7f0404e4, 0x7f0404e5, 0x7f04050f,
            0x7f040519 };

    public static final int[] attrs_7f0404fc_2 = { 0x7f0404fc, 0x7f0404fd };

    public static final int attrs_7f0404fc_2_index0 = 0;

    public static final int attrs_7f0404fc_2_index1 = 1;

    public static final int[] attrs_7f04029b_3 = { 0x7f04029b, 0x7f040431, 0x7f04043d };

    public static final int attrs_7f04029b_3_index0 = 0;

    public static final int attrs_7f04029b_3_index1 = 1;

    public static final int attrs_7f04029b_3_index2 = 2;

    public static final int[] attrs_7f04003f_3 = { 0x7f04003f, 0x7f0401df, 0x7f040543 };

    public static final int[] attrs_7f04004b_4 = { 0x7f04004b, 0x7f040179, 0x7f040326,
            0x7f04039a };

    public static final int attrs_7f04004b_4_index0 = 0;

    public static final int attrs_7f04004b_4_index1 = 1;

    public static final int attrs_7f04004b_4_index2 = 2;

    public static final int attrs_7f04004b_4_index3 = 3;

    public static final int[] attrs_7f040532_3 = { 0x7f040532, 0x7f040533, 0x7f040534 };

    public static final int attrs_7f040532_3_index0 = 0;

    public static final int attrs_7f040532_3_index1 = 1;

    /**
     * The ids ascend, so the 0x0101 ones fill positions 0 to 16 and the 0x7f04 ones fill positions
     * 17 to 20. For example, attrs_01010095_21_index17 reads 0x7f04021d.
     */
    public static final int[] attrs_01010095_21 = { 0x01010095, 0x01010098, 0x010100af,
            0x010100d5, 0x010100d6, 0x010100d7, 0x010100d8, 0x010100d9,
            0x0101014f, 0x01010153, 0x01010154, 0x01010156, 0x01010161,
            0x01010162, 0x01010163, 0x01010164, 0x01010218, 0x7f04021d,
            0x7f040233, 0x7f0402bb, 0x7f0404b4 };

    public static final int attrs_01010095_21_index0 = 0;

    public static final int attrs_01010095_21_index1 = 1;

    public static final int attrs_01010095_21_index8 = 8;

    public static final int attrs_01010095_21_index9 = 9;

    public static final int attrs_01010095_21_index10 = 10;

    public static final int attrs_01010095_21_index11 = 11;

    public static final int attrs_01010095_21_index12 = 12;

    public static final int attrs_01010095_21_index13 = 13;

    public static final int attrs_01010095_21_index14 = 14;

    public static final int attrs_01010095_21_index15 = 15;

    public static final int attrs_01010095_21_index16 = 16;

    public static final int attrs_01010095_21_index17 = 17;

    public static final int attrs_01010095_21_index19 = 19;

    public static final int attrs_01010095_21_index20 = 20;

    /**
     * 0x7f04021d appears in three arrays: at position 0 here, at 17 in attrs_01010095_21 and at 8
     * in attrs_01010095_14. Reading it needs the index constant of the array actually passed in.
     */
    public static final int[] attrs_7f04021d_1 = { 0x7f04021d };

    public static final int attrs_7f04021d_1_index0 = 0;

    /**
     * 0x7f04029b sits at position 5 here but at position 0 in attrs_7f04029b_3. Using
     * attrs_7f04029b_3_index0 on a TypedArray obtained with this array would read 0x7f040163
     * instead.
     */
    public static final int[] attrs_7f040163_10 = { 0x7f040163, 0x7f0401a3, 0x7f0401a5,
            0x7f0401a7, 0x7f04023c, 0x7f04029b, 0x7f040434, 0x7f0404aa,
            0x7f04050b, 0x7f04050c };

    public static final int attrs_7f040163_10_index0 = 0;

    public static final int attrs_7f040163_10_index1 = 1;

    public static final int attrs_7f040163_10_index2 = 2;

    public static final int attrs_7f040163_10_index3 = 3;

    public static final int attrs_7f040163_10_index4 = 4;

    public static final int attrs_7f040163_10_index5 = 5;

    public static final int attrs_7f040163_10_index6 = 6;

    public static final int attrs_7f040163_10_index7 = 7;

    public static final int attrs_7f040163_10_index8 = 8;

    public static final int attrs_7f040163_10_index9 = 9;

    public static final int[] attrs_7f040000_3 = { 0x7f040000, 0x7f040001, 0x7f040047 };

    public static final int attrs_7f040000_3_index0 = 0;

    public static final int attrs_7f040000_3_index1 = 1;

    public static final int attrs_7f040000_3_index2 = 2;

    public static final int[] attrs_7f040435_2 = { 0x7f040435, 0x7f040436 };

    /**
     * This array shares its first id with attrs_01010095_21 and attrs_01010095_5, and its second
     * with the 21-id array, but later positions differ. index2 here reads 0x01010119, while
     * position 2 of the 21-id array holds 0x010100af.
     */
    public static final int[] attrs_01010095_14 = { 0x01010095, 0x01010098, 0x01010119,
            0x0101014f, 0x01010171, 0x0101038c, 0x7f04005e, 0x7f0400e2,
            0x7f04021d, 0x7f04027c, 0x7f040281, 0x7f040283, 0x7f040406,
            0x7f04051a };

    public static final int attrs_01010095_14_index0 = 0;

    public static final int attrs_01010095_14_index1 = 1;

    public static final int attrs_01010095_14_index2 = 2;

    public static final int attrs_01010095_14_index3 = 3;

    public static final int attrs_01010095_14_index4 = 4;

    public static final int attrs_01010095_14_index5 = 5;

    public static final int attrs_01010095_14_index6 = 6;

    public static final int attrs_01010095_14_index7 = 7;

    public static final int attrs_01010095_14_index8 = 8;

    public static final int attrs_01010095_14_index9 = 9;

    public static final int attrs_01010095_14_index10 = 10;

    public static final int attrs_01010095_14_index11 = 11;

    public static final int attrs_01010095_14_index12 = 12;

    public static final int attrs_01010095_14_index13 = 13;

    /**
     * 0x01010119 is position 0 here and position 2 in the 14-id array above, so each array needs
     * its own index for the same attribute.
     */
    public static final int[] attrs_01010119_3 = { 0x01010119, 0x01010198, 0x7f04053b };

    public static final int attrs_01010119_3_index0 = 0;

    public static final int attrs_01010119_3_index1 = 1;

    public static final int attrs_01010119_3_index2 = 2;

    public static final int[] attrs_01010095_5 = { 0x01010095, 0x7f04029c, 0x7f040424,
            0x7f040536, 0x7f040537 };

    public static final int attrs_01010095_5_index0 = 0;

    public static final int attrs_01010095_5_index1 = 1;

    public static final int attrs_01010095_5_index2 = 2;

    public static final int attrs_01010095_5_index3 = 3;

    public static final int attrs_01010095_5_index4 = 4;

    public static final int[] attrs_7f0401f8_5 = { 0x7f0401f8, 0x7f0403d6, 0x7f0403d7,
            0x7f04052c, 0x7f04052d };

    public static final int attrs_7f0401f8_5_index0 = 0;

    public static final int attrs_7f0401f8_5_index1 = 1;

    public static final int attrs_7f0401f8_5_index2 = 2;

    public static final int attrs_7f0401f8_5_index3 = 3;

    public static final int attrs_7f0401f8_5_index4 = 4;

    /**
     * FLToolbar and its ten positions come from R.styleable, so unlike the literal attrs_ arrays
     * they follow any reordering when resources are regenerated.
     */
    public static final int[] FLToolbar = R.styleable.FLToolbar;
    public static final int FLToolbar_navigationEnabled = R.styleable.FLToolbar_navigationEnabled;
    public static final int FLToolbar_upEnabled = R.styleable.FLToolbar_upEnabled;
    public static final int FLToolbar_inverted = R.styleable.FLToolbar_inverted;
    public static final int FLToolbar_tintAccent = R.styleable.FLToolbar_tintAccent;
    public static final int FLToolbar_title = R.styleable.FLToolbar_title;
    public static final int FLToolbar_flags = R.styleable.FLToolbar_flags;
    public static final int FLToolbar_dividerEnabled = R.styleable.FLToolbar_dividerEnabled;
    public static final int FLToolbar_dividerColor = R.styleable.FLToolbar_dividerColor;
    public static final int FLToolbar_dividerInset = R.styleable.FLToolbar_dividerInset;
    public static final int FLToolbar_titleTextAppearance = R.styleable.FLToolbar_titleTextAppearance;
}
