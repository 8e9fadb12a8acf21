/*
 * Collects int ids of layout resources under one set of names, so callers need not reach into R
 * directly. Two kinds of field sit side by side. The named ones copy an R.layout entry and so
 * follow it whenever resources are renumbered. Each res_ field holds a literal whose name spells
 * its own value in hex. The literal fields are compile-time constants, so Java copies their values
 * into every class that reads them, and a changed value reaches those classes only when they are
 * recompiled.
 */
package app.res;

/**
 * Everything here is static, so reading a field never needs an instance. Adding a layout means
 * adding one public static final int here and, for a named field, the R.layout entry it points at.
 */
public final class ResourceIds {
    // feed item card
    public static final int feedItemCard = R.layout.feed_item_card;
    // item views of a section's feed
    public static final int feed_tile_view = R.layout.feed_tile_view;
    /**
     * Each field in this block copies the snake_case name of its layout, so a search for the
     * layout name finds the field directly. Further down, some fields use camelCase names that
     * differ from the layout's, so search those by the R.layout side.
     */
    public static final int similar_items_view = R.layout.similar_items_view;
    /**
     * discovery_module_square and discovery_module_tall are separate layouts with separate ids,
     * and nothing in this class chooses between them.
     */
    public static final int discovery_module_square = R.layout.discovery_module_square;
    public static final int discovery_module_tall = R.layout.discovery_module_tall;
    /**
     * storyboard_hero_item_view and story_board_view spell the same word two ways. The field names
     * copy each layout name as it stands, so a search for one spelling misses the other.
     */
    public static final int storyboard_hero_item_view = R.layout.storyboard_hero_item_view;
    public static final int story_board_view = R.layout.story_board_view;
    public static final int flagged_item_view = R.layout.flagged_item_view;
    public static final int section_item_cover = R.layout.section_item_cover;
    public static final int section_link_item_view = R.layout.section_link_item_view;
    /**
     * The res_ fields start here and hold literal ints instead of R.layout references. Each name
     * is "res_" plus its value in hex, so the two must change together. For example, res_7f0d001c
     * holds 0x7f0d001c, which is 2131558428 in decimal, the form Integer.toString gives.
     */
    public static final int res_7f0d001c = 0x7f0d001c;

    /**
     * The literal values run in ascending hex order down to res_7f0d0268. Putting a new literal at
     * its sorted place keeps each value easy to find and makes a duplicate stand out next to its
     * twin.
     */
    public static final int res_7f0d0021 = 0x7f0d0021;

    public static final int res_7f0d0022 = 0x7f0d0022;

    public static final int res_7f0d0024 = 0x7f0d0024;

    public static final int res_7f0d0025 = 0x7f0d0025;

    public static final int res_7f0d0026 = 0x7f0d0026;

    public static final int res_7f0d0027 = 0x7f0d0027;

    public static final int res_7f0d0028 = 0x7f0d0028;

    public static final int res_7f0d0029 = 0x7f0d0029;

    public static final int res_7f0d002a = 0x7f0d002a;

    public static final int res_7f0d002b = 0x7f0d002b;

    public static final int res_7f0d002c = 0x7f0d002c;

    public static final int res_7f0d002d = 0x7f0d002d;

    public static final int res_7f0d002e = 0x7f0d002e;

    public static final int res_7f0d002f = 0x7f0d002f;

    public static final int res_7f0d0030 = 0x7f0d0030;

    public static final int res_7f0d0031 = 0x7f0d0031;

    public static final int res_7f0d0032 = 0x7f0d0032;

    public static final int res_7f0d0033 = 0x7f0d0033;

    public static final int res_7f0d0034 = 0x7f0d0034;

    public static final int res_7f0d0035 = 0x7f0d0035;

    public static final int res_7f0d0036 = 0x7f0d0036;

    public static final int res_7f0d0037 = 0x7f0d0037;

    public static final int res_7f0d0038 = 0x7f0d0038;

    public static final int res_7f0d0039 = 0x7f0d0039;

    public static final int res_7f0d003b = 0x7f0d003b;

    public static final int res_7f0d003d = 0x7f0d003d;

    public static final int res_7f0d003f = 0x7f0d003f;

    public static final int res_7f0d0040 = 0x7f0d0040;

    public static final int res_7f0d0041 = 0x7f0d0041;

    public static final int res_7f0d0042 = 0x7f0d0042;

    public static final int res_7f0d0043 = 0x7f0d0043;

    public static final int res_7f0d0044 = 0x7f0d0044;

    public static final int res_7f0d0045 = 0x7f0d0045;

    public static final int res_7f0d0046 = 0x7f0d0046;

    public static final int res_7f0d0047 = 0x7f0d0047;

    public static final int res_7f0d0048 = 0x7f0d0048;

    public static final int res_7f0d0049 = 0x7f0d0049;

    public static final int res_7f0d004a = 0x7f0d004a;

    public static final int res_7f0d004b = 0x7f0d004b;

    public static final int res_7f0d004c = 0x7f0d004c;

    public static final int res_7f0d004d = 0x7f0d004d;

    public static final int res_7f0d004e = 0x7f0d004e;

    public static final int res_7f0d004f = 0x7f0d004f;

    public static final int res_7f0d0050 = 0x7f0d0050;

    public static final int res_7f0d0051 = 0x7f0d0051;

    /**
     * A literal keeps its number when resources are regenerated. Each res_ field therefore refers
     * to the intended resource only while the build assigns that same id to it. The named fields
     * read R.layout and carry no such dependence.
     */
    public static final int res_7f0d0063 = 0x7f0d0063;

    public static final int res_7f0d006b = 0x7f0d006b;

    public static final int res_7f0d006c = 0x7f0d006c;

    public static final int res_7f0d006d = 0x7f0d006d;

    public static final int res_7f0d006e = 0x7f0d006e;

    public static final int res_7f0d006f = 0x7f0d006f;

    public static final int res_7f0d0070 = 0x7f0d0070;

    public static final int res_7f0d0071 = 0x7f0d0071;

    public static final int res_7f0d0072 = 0x7f0d0072;

    public static final int res_7f0d0073 = 0x7f0d0073;

    public static final int res_7f0d0074 = 0x7f0d0074;

    public static final int res_7f0d0075 = 0x7f0d0075;

    public static final int res_7f0d0076 = 0x7f0d0076;

    public static final int res_7f0d0077 = 0x7f0d0077;

    public static final int res_7f0d0078 = 0x7f0d0078;

    public static final int res_7f0d0079 = 0x7f0d0079;

    public static final int res_7f0d007a = 0x7f0d007a;

    public static final int res_7f0d007b = 0x7f0d007b;

    public static final int res_7f0d007c = 0x7f0d007c;

    public static final int res_7f0d007d = 0x7f0d007d;

    public static final int res_7f0d007e = 0x7f0d007e;

    public static final int res_7f0d007f = 0x7f0d007f;

    public static final int res_7f0d0080 = 0x7f0d0080;

    public static final int res_7f0d0081 = 0x7f0d0081;

    public static final int res_7f0d0082 = 0x7f0d0082;

    public static final int res_7f0d0083 = 0x7f0d0083;

    public static final int res_7f0d0084 = 0x7f0d0084;

    public static final int res_7f0d0085 = 0x7f0d0085;

    public static final int res_7f0d0086 = 0x7f0d0086;

    public static final int res_7f0d0087 = 0x7f0d0087;

    public static final int res_7f0d0089 = 0x7f0d0089;

    /**
     * Values are not consecutive: after 0x7f0d0089 the next is 0x7f0d0099. Stepping a value by one
     * does not always reach another field, and the number of fields cannot be worked out from the
     * first and last values.
     */
    public static final int res_7f0d0099 = 0x7f0d0099;

    public static final int res_7f0d009a = 0x7f0d009a;

    public static final int res_7f0d009b = 0x7f0d009b;

    public static final int res_7f0d009c = 0x7f0d009c;

    public static final int res_7f0d009d = 0x7f0d009d;

    public static final int res_7f0d009e = 0x7f0d009e;

    public static final int res_7f0d00a0 = 0x7f0d00a0;

    public static final int res_7f0d00a1 = 0x7f0d00a1;

    public static final int res_7f0d00a2 = 0x7f0d00a2;

    public static final int res_7f0d00a3 = 0x7f0d00a3;

    public static final int res_7f0d00b1 = 0x7f0d00b1;

    public static final int res_7f0d00b2 = 0x7f0d00b2;

    public static final int res_7f0d00b3 = 0x7f0d00b3;

    public static final int res_7f0d00b4 = 0x7f0d00b4;

    public static final int res_7f0d00b5 = 0x7f0d00b5;

    public static final int res_7f0d00b6 = 0x7f0d00b6;

    public static final int res_7f0d00b7 = 0x7f0d00b7;

    public static final int res_7f0d00b8 = 0x7f0d00b8;

    public static final int res_7f0d00b9 = 0x7f0d00b9;

    public static final int res_7f0d00ba = 0x7f0d00ba;

    public static final int res_7f0d00bb = 0x7f0d00bb;

    public static final int res_7f0d00bc = 0x7f0d00bc;

    public static final int res_7f0d00bd = 0x7f0d00bd;

    public static final int res_7f0d00be = 0x7f0d00be;

    public static final int res_7f0d00bf = 0x7f0d00bf;

    public static final int res_7f0d00c0 = 0x7f0d00c0;

    public static final int res_7f0d00c1 = 0x7f0d00c1;

    public static final int res_7f0d00c2 = 0x7f0d00c2;

    public static final int res_7f0d00c3 = 0x7f0d00c3;

    public static final int res_7f0d00c4 = 0x7f0d00c4;

    public static final int res_7f0d00c5 = 0x7f0d00c5;

    public static final int res_7f0d00c6 = 0x7f0d00c6;

    public static final int res_7f0d00c7 = 0x7f0d00c7;

    public static final int res_7f0d00c9 = 0x7f0d00c9;

    public static final int res_7f0d00ca = 0x7f0d00ca;

    public static final int res_7f0d00cb = 0x7f0d00cb;

    public static final int res_7f0d00cd = 0x7f0d00cd;

    public static final int res_7f0d00ce = 0x7f0d00ce;

    public static final int res_7f0d00cf = 0x7f0d00cf;

    public static final int res_7f0d00d0 = 0x7f0d00d0;

    public static final int res_7f0d00d1 = 0x7f0d00d1;

    public static final int res_7f0d00d2 = 0x7f0d00d2;

    public static final int res_7f0d00d3 = 0x7f0d00d3;

    public static final int res_7f0d00d4 = 0x7f0d00d4;

    public static final int res_7f0d00d5 = 0x7f0d00d5;

    public static final int res_7f0d00d6 = 0x7f0d00d6;

    public static final int res_7f0d00d8 = 0x7f0d00d8;

    public static final int res_7f0d00d9 = 0x7f0d00d9;

    /**
     * Comparing a res_ field with an id obtained at run time is a plain int comparison. An id of
     * 0x7f0d0120 equals res_7f0d0120 and no other res_ field, because each name spells a distinct
     * value.
     */
    public static final int res_7f0d0120 = 0x7f0d0120;

    public static final int res_7f0d0122 = 0x7f0d0122;

    public static final int res_7f0d0123 = 0x7f0d0123;

    public static final int res_7f0d0124 = 0x7f0d0124;

    public static final int res_7f0d0125 = 0x7f0d0125;

    public static final int res_7f0d0126 = 0x7f0d0126;

    public static final int res_7f0d0127 = 0x7f0d0127;

    public static final int res_7f0d0128 = 0x7f0d0128;

    public static final int res_7f0d0129 = 0x7f0d0129;

    public static final int res_7f0d012a = 0x7f0d012a;

    public static final int res_7f0d012b = 0x7f0d012b;

    public static final int res_7f0d012c = 0x7f0d012c;

    public static final int res_7f0d012d = 0x7f0d012d;

    public static final int res_7f0d012e = 0x7f0d012e;

    public static final int res_7f0d012f = 0x7f0d012f;

    public static final int res_7f0d0130 = 0x7f0d0130;

    public static final int res_7f0d0131 = 0x7f0d0131;

    public static final int res_7f0d0132 = 0x7f0d0132;

    public static final int res_7f0d0133 = 0x7f0d0133;

    public static final int res_7f0d0134 = 0x7f0d0134;

    public static final int res_7f0d0135 = 0x7f0d0135;

    public static final int res_7f0d0136 = 0x7f0d0136;

    public static final int res_7f0d0137 = 0x7f0d0137;

    public static final int res_7f0d0138 = 0x7f0d0138;

    public static final int res_7f0d0139 = 0x7f0d0139;

    public static final int res_7f0d013a = 0x7f0d013a;

    public static final int res_7f0d013b = 0x7f0d013b;

    public static final int res_7f0d013c = 0x7f0d013c;

    public static final int res_7f0d013d = 0x7f0d013d;

    public static final int res_7f0d013e = 0x7f0d013e;

    public static final int res_7f0d013f = 0x7f0d013f;

    public static final int res_7f0d0140 = 0x7f0d0140;

    public static final int res_7f0d0141 = 0x7f0d0141;

    public static final int res_7f0d0142 = 0x7f0d0142;

    public static final int res_7f0d0143 = 0x7f0d0143;

    public static final int res_7f0d0146 = 0x7f0d0146;

    public static final int res_7f0d0149 = 0x7f0d0149;

    public static final int res_7f0d014a = 0x7f0d014a;

    public static final int res_7f0d014b = 0x7f0d014b;

    public static final int res_7f0d014c = 0x7f0d014c;

    public static final int res_7f0d014d = 0x7f0d014d;

    /**
     * Every value here shares the prefix 0x7f0d, so its decimal form is 2131558400 plus its last
     * four hex digits. For example, 0x7f0d0167 is 2131558400 plus 0x167 (359), giving 2131558759.
     */
    public static final int res_7f0d0167 = 0x7f0d0167;

    public static final int res_7f0d0186 = 0x7f0d0186;

    public static final int res_7f0d0187 = 0x7f0d0187;

    public static final int res_7f0d0197 = 0x7f0d0197;

    public static final int res_7f0d0199 = 0x7f0d0199;

    public static final int res_7f0d019a = 0x7f0d019a;

    public static final int res_7f0d019d = 0x7f0d019d;

    public static final int res_7f0d019e = 0x7f0d019e;

    public static final int res_7f0d019f = 0x7f0d019f;

    public static final int res_7f0d01a0 = 0x7f0d01a0;

    public static final int res_7f0d01a1 = 0x7f0d01a1;

    public static final int res_7f0d01a2 = 0x7f0d01a2;

    public static final int res_7f0d01a3 = 0x7f0d01a3;

    public static final int res_7f0d01a6 = 0x7f0d01a6;

    public static final int res_7f0d01a7 = 0x7f0d01a7;

    public static final int res_7f0d01a8 = 0x7f0d01a8;

    public static final int res_7f0d01a9 = 0x7f0d01a9;

    public static final int res_7f0d01aa = 0x7f0d01aa;

    public static final int res_7f0d01ad = 0x7f0d01ad;

    public static final int res_7f0d01ae = 0x7f0d01ae;

    public static final int res_7f0d01af = 0x7f0d01af;

    public static final int res_7f0d01b0 = 0x7f0d01b0;

    public static final int res_7f0d01b2 = 0x7f0d01b2;

    public static final int res_7f0d01b3 = 0x7f0d01b3;

    public static final int res_7f0d01b4 = 0x7f0d01b4;

    public static final int res_7f0d01b5 = 0x7f0d01b5;

    public static final int res_7f0d01b7 = 0x7f0d01b7;

    public static final int res_7f0d01b8 = 0x7f0d01b8;

    public static final int res_7f0d01b9 = 0x7f0d01b9;

    public static final int res_7f0d01ba = 0x7f0d01ba;

    public static final int res_7f0d01bb = 0x7f0d01bb;

    public static final int res_7f0d01bc = 0x7f0d01bc;

    public static final int res_7f0d01bd = 0x7f0d01bd;

    public static final int res_7f0d01be = 0x7f0d01be;

    public static final int res_7f0d01bf = 0x7f0d01bf;

    public static final int res_7f0d01c1 = 0x7f0d01c1;

    public static final int res_7f0d01c2 = 0x7f0d01c2;

    public static final int res_7f0d01c3 = 0x7f0d01c3;

    public static final int res_7f0d01c4 = 0x7f0d01c4;

    public static final int res_7f0d01c5 = 0x7f0d01c5;

    public static final int res_7f0d01c6 = 0x7f0d01c6;

    /**
     * Because they are literal static final ints, the res_ fields can serve as case labels in a
     * switch over an int id. The compiler rejects two labels with the same value, which is one
     * more reason each value appears only once.
     */
    public static final int res_7f0d01d3 = 0x7f0d01d3;

    public static final int res_7f0d01d4 = 0x7f0d01d4;

    public static final int res_7f0d01d5 = 0x7f0d01d5;

    public static final int res_7f0d01da = 0x7f0d01da;

    public static final int res_7f0d01db = 0x7f0d01db;

    public static final int res_7f0d01dd = 0x7f0d01dd;

    public static final int res_7f0d01de = 0x7f0d01de;

    public static final int res_7f0d01df = 0x7f0d01df;

    public static final int res_7f0d01e0 = 0x7f0d01e0;

    public static final int res_7f0d01e1 = 0x7f0d01e1;

    public static final int res_7f0d01e2 = 0x7f0d01e2;

    public static final int res_7f0d01e4 = 0x7f0d01e4;

    public static final int res_7f0d01e5 = 0x7f0d01e5;

    public static final int res_7f0d01e6 = 0x7f0d01e6;

    public static final int res_7f0d01e9 = 0x7f0d01e9;

    public static final int res_7f0d01ea = 0x7f0d01ea;

    public static final int res_7f0d01eb = 0x7f0d01eb;

    public static final int res_7f0d01ec = 0x7f0d01ec;

    public static final int res_7f0d01ed = 0x7f0d01ed;

    public static final int res_7f0d01ee = 0x7f0d01ee;

    public static final int res_7f0d01ef = 0x7f0d01ef;

    public static final int res_7f0d01f0 = 0x7f0d01f0;

    public static final int res_7f0d01f1 = 0x7f0d01f1;

    public static final int res_7f0d01f2 = 0x7f0d01f2;

    public static final int res_7f0d01f3 = 0x7f0d01f3;

    public static final int res_7f0d01f4 = 0x7f0d01f4;

    public static final int res_7f0d01f5 = 0x7f0d01f5;

    public static final int res_7f0d01f6 = 0x7f0d01f6;

    public static final int res_7f0d01f7 = 0x7f0d01f7;

    public static final int res_7f0d01f8 = 0x7f0d01f8;

    public static final int res_7f0d01f9 = 0x7f0d01f9;

    public static final int res_7f0d01fa = 0x7f0d01fa;

    public static final int res_7f0d01fb = 0x7f0d01fb;

    public static final int res_7f0d01fc = 0x7f0d01fc;

    public static final int res_7f0d01fd = 0x7f0d01fd;

    public static final int res_7f0d01fe = 0x7f0d01fe;

    public static final int res_7f0d01ff = 0x7f0d01ff;

    public static final int res_7f0d0200 = 0x7f0d0200;

    public static final int res_7f0d0201 = 0x7f0d0201;

    public static final int res_7f0d0202 = 0x7f0d0202;

    public static final int res_7f0d0203 = 0x7f0d0203;

    public static final int res_7f0d0204 = 0x7f0d0204;

    /**
     * Every value is positive: the largest, 0x7f0d0268, is below Integer.MAX_VALUE. Ordering these
     * ids by plain int comparison therefore matches their hex order.
     */
    public static final int res_7f0d0209 = 0x7f0d0209;

    public static final int res_7f0d020a = 0x7f0d020a;

    public static final int res_7f0d020b = 0x7f0d020b;

    public static final int res_7f0d020d = 0x7f0d020d;

    public static final int res_7f0d020e = 0x7f0d020e;

    public static final int res_7f0d020f = 0x7f0d020f;

    public static final int res_7f0d0216 = 0x7f0d0216;

    public static final int res_7f0d0217 = 0x7f0d0217;

    public static final int res_7f0d0218 = 0x7f0d0218;

    public static final int res_7f0d0219 = 0x7f0d0219;

    public static final int res_7f0d021a = 0x7f0d021a;

    public static final int res_7f0d021b = 0x7f0d021b;

    public static final int res_7f0d021c = 0x7f0d021c;

    public static final int res_7f0d021d = 0x7f0d021d;

    public static final int res_7f0d021e = 0x7f0d021e;

    public static final int res_7f0d021f = 0x7f0d021f;

    public static final int res_7f0d0220 = 0x7f0d0220;

    public static final int res_7f0d0223 = 0x7f0d0223;

    public static final int res_7f0d0224 = 0x7f0d0224;

    public static final int res_7f0d0225 = 0x7f0d0225;

    public static final int res_7f0d0226 = 0x7f0d0226;

    public static final int res_7f0d0227 = 0x7f0d0227;

    public static final int res_7f0d0228 = 0x7f0d0228;

    public static final int res_7f0d0229 = 0x7f0d0229;

    public static final int res_7f0d022a = 0x7f0d022a;

    public static final int res_7f0d022c = 0x7f0d022c;

    public static final int res_7f0d022e = 0x7f0d022e;

    public static final int res_7f0d022f = 0x7f0d022f;

    public static final int res_7f0d0230 = 0x7f0d0230;

    public static final int res_7f0d0231 = 0x7f0d0231;

    public static final int res_7f0d0232 = 0x7f0d0232;

    /**
     * None of the values is zero. On Android a resource id of 0 means no resource, so a field here
     * can be told apart from an unset id held as 0.
     */
    public static final int res_7f0d0242 = 0x7f0d0242;

    public static final int res_7f0d0243 = 0x7f0d0243;

    public static final int res_7f0d0244 = 0x7f0d0244;

    public static final int res_7f0d0246 = 0x7f0d0246;

    public static final int res_7f0d0247 = 0x7f0d0247;

    public static final int res_7f0d0248 = 0x7f0d0248;

    public static final int res_7f0d0249 = 0x7f0d0249;

    public static final int res_7f0d024a = 0x7f0d024a;

    public static final int res_7f0d024b = 0x7f0d024b;

    public static final int res_7f0d024c = 0x7f0d024c;

    public static final int res_7f0d024d = 0x7f0d024d;

    public static final int res_7f0d024e = 0x7f0d024e;

    public static final int res_7f0d024f = 0x7f0d024f;

    public static final int res_7f0d0250 = 0x7f0d0250;

    public static final int res_7f0d0251 = 0x7f0d0251;

    public static final int res_7f0d0253 = 0x7f0d0253;

    public static final int res_7f0d0254 = 0x7f0d0254;

    public static final int res_7f0d0255 = 0x7f0d0255;

    public static final int res_7f0d0256 = 0x7f0d0256;

    public static final int res_7f0d0257 = 0x7f0d0257;

    public static final int res_7f0d0258 = 0x7f0d0258;

    public static final int res_7f0d025a = 0x7f0d025a;

    public static final int res_7f0d025b = 0x7f0d025b;

    public static final int res_7f0d025c = 0x7f0d025c;

    public static final int res_7f0d025d = 0x7f0d025d;

    public static final int res_7f0d025e = 0x7f0d025e;

    public static final int res_7f0d025f = 0x7f0d025f;

    public static final int res_7f0d0260 = 0x7f0d0260;

    public static final int res_7f0d0261 = 0x7f0d0261;

    public static final int res_7f0d0266 = 0x7f0d0266;

    public static final int res_7f0d0267 = 0x7f0d0267;

    /**
     * This is the last literal: 0x7f0d0268 is 2131558400 plus 616, giving 2131559016, the highest
     * value among the res_ fields.
     */
    public static final int res_7f0d0268 = 0x7f0d0268;
    /**
     * The named R.layout fields resume here. resSmallE refers to action_list_item, so a search for
     * that layout name finds this field only on the right-hand side.
     */
    public static final int resSmallE = R.layout.action_list_item;
    /**
     * Each name from here to toolbar_back_button_inverted copies its layout name. The exceptions
     * are popoverView and popoverHintView, which write popover_view and popover_hint_view in
     * camelCase.
     */
    public static final int preference_info = R.layout.preference_info;
    public static final int preference_checkbox_info = R.layout.preference_checkbox_info;
    public static final int preference_radio_button = R.layout.preference_radio_button;
    public static final int empty_list_state = R.layout.empty_list_state;
    public static final int popoverView = R.layout.popover_view;
    public static final int popoverHintView = R.layout.popover_hint_view;
    public static final int toolbar_personalize_button = R.layout.toolbar_personalize_button;
    public static final int toolbar_up_view = R.layout.toolbar_up_view;
    /**
     * toolbar_back_button and toolbar_back_button_inverted are two layouts, not one layout with a
     * flag. A caller switches appearance by choosing the field, and a change to one layout file
     * leaves the other untouched.
     */
    public static final int toolbar_back_button = R.layout.toolbar_back_button;
    public static final int toolbar_back_button_inverted = R.layout.toolbar_back_button_inverted;
    // Used by the magazine, share, follow, group and article screens (mags)
    public static final int contributorItem = R.layout.contributor_item;
    /**
     * Names in this group mix styles. flip_compose_panel copies its layout name, while
     * contributorItem, groupContributors, webDetailPhone and webDetailTablet are camelCase forms
     * of contributor_item, group_contributors, web_detail_phone and web_detail_tablet.
     */
    public static final int flip_compose_panel = R.layout.flip_compose_panel;
    public static final int groupContributors = R.layout.group_contributors;
    /**
     * webDetailPhone and webDetailTablet are separate layout ids. This class only stores both;
     * nothing here picks one by device.
     */
    public static final int webDetailPhone = R.layout.web_detail_phone;
    public static final int webDetailTablet = R.layout.web_detail_tablet;
    /**
     * activity_preferences and activity_partner_ads_preferences are separate layout ids, so
     * changing one layout file does not affect a screen built from the other.
     */
    public static final int activity_preferences = R.layout.activity_preferences;
    public static final int activity_partner_ads_preferences = R.layout.activity_partner_ads_preferences;
    public static final int ad_item_view = R.layout.ad_item_view;
    // home carousel
    public static final int boards_header_item = R.layout.boards_header_item;
    public static final int boards_board_item = R.layout.boards_board_item;
    // search screen
    public static final int search_result_empty = R.layout.search_result_empty;
    /**
     * Every field from here to typeahead_item keeps its layout's name unchanged, so each can be
     * found by searching either side.
     */
    public static final int search_result_footer = R.layout.search_result_footer;
    public static final int search_result_general = R.layout.search_result_general;
    public static final int search_result_header = R.layout.search_result_header;
    public static final int search_result_loading = R.layout.search_result_loading;
    public static final int search_result_magazine = R.layout.search_result_magazine;
    public static final int search_result_more_item = R.layout.search_result_more_item;
    public static final int search_result_story = R.layout.search_result_story;
    public static final int search_result_topic_tag = R.layout.search_result_topic_tag;
    public static final int suggested_search_header = R.layout.suggested_search_header;
    public static final int suggested_search_item = R.layout.suggested_search_item;
    public static final int typeahead_item = R.layout.typeahead_item;
    // edit-home sheet rows (home)
    public static final int section_item = R.layout.section_item;
    /**
     * magazinePrivacyLayout adds "Layout" to its name while its layout is magazine_privacy, so a
     * search for magazine_privacy finds this field only on the right-hand side.
     */
    public static final int magazinePrivacyLayout = R.layout.magazine_privacy;
    public static final int invite_view = R.layout.invite_view;
    // Used by the change password screen (UpdatePasswordView)
    public static final int update_password = R.layout.update_password;
    // first launch
    public static final int onboarding_splash = R.layout.onboarding_splash;
    /**
     * onboarding_splash and onboarding_intro are distinct layouts. Nothing in this class fixes the
     * order in which they are shown.
     */
    public static final int onboarding_intro = R.layout.onboarding_intro;
    // section item cards
    public static final int section_item_card = R.layout.section_item_card;
    // item action bar (detail)
    public static final int item_action_bar_attribution = R.layout.item_action_bar_attribution;
    // reading history
    public static final int view_history_action_bar = R.layout.view_history_action_bar;
    // magazine grid
    public static final int gridItemView = R.layout.grid_item_view;
    // in-app web pages (FLWebViewFragment)
    public static final int webViewFragment = R.layout.web_view_fragment;
    /**
     * toolbarTextButton refers to toolbar_text_button and sits apart from the toolbar layouts
     * declared earlier, so a search for toolbar fields should cover both places.
     */
    public static final int toolbarTextButton = R.layout.toolbar_text_button;
    // Comment thread rows
    public static final int hiddenCommentOverflow = R.layout.comment_overflow;
    // search list rows
    public static final int search_result_item = R.layout.search_result_item;
    /**
     * loading_item is its own layout id, distinct from search_result_loading in the search screen
     * block, so the two ints differ.
     */
    public static final int loading_item = R.layout.loading_item;
    // Layout density (SettingsDensityActivity)
    public static final int settings_density_activity = R.layout.settings_density_activity;
    /**
     * settings_density_header and settings_density_row are separate layouts from
     * settings_density_activity, so a change to the row layout does not alter the screen's own
     * layout.
     */
    public static final int settings_density_header = R.layout.settings_density_header;
    /**
     * A single id covers every density row. Rows inflated from it all share this value and cannot
     * be told apart by layout id alone.
     */
    public static final int settings_density_row = R.layout.settings_density_row;
    // suggested topics
    public static final int followDiscoveryList = R.layout.follow_discovery_list;
    /**
     * suggestedSectionView and followDiscoveryList above it are camelCase forms of
     * suggested_section_view and follow_discovery_list, so look them up by the layout names on the
     * right.
     */
    public static final int suggestedSectionView = R.layout.suggested_section_view;
    // TV and video
    public static final int video_controls = R.layout.video_controls;
    /**
     * itemVideo reverses the word order of its layout, video_list_item, and drops "list".
     * video_controls above keeps its layout name exactly.
     */
    public static final int itemVideo = R.layout.video_list_item;
    public static final int videoFeedHeader = R.layout.video_feed_header;
    public static final int noMoreVideos = R.layout.no_more_videos;
    /**
     * videoInfo maps to video_info, and videoFeedHeader and noMoreVideos likewise map to
     * video_feed_header and no_more_videos.
     */
    public static final int videoInfo = R.layout.video_info;
}
