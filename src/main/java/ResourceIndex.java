// Resource groups and the entries of each group; PACK_SIZES holds the number of entries per group.
public interface ResourceIndex {
    /**
     * Group numbers index PACK_SIZES. Game loads group 6 and reads its entries 0..2, matching
     * that group's count of 3.
     */
    static final int GROUP_0 = 0;
    static final int GROUP_1 = 1;
    static final int GROUP_2 = 2;
    static final int GROUP_3 = 3;
    static final int GROUP_4 = 4;
    static final int GROUP_5 = 5;
    static final int GROUP_6 = 6;
    static final int GROUP_7 = 7;
    /**
     * GROUP_9 is the last group, one below GROUP_COUNT.
     */
    static final int GROUP_8 = 8;
    static final int GROUP_9 = 9;
    /**
     * GROUPn_ITEM_k names entry k of group n. Groups 0, 1, 2, 4, 5, 6, 7 and 8 name every entry,
     * so each family's count matches PACK_SIZES; group 2, for instance, has items 0 to 7 for its
     * size of 8. Groups 3 and 9 have sizes but no named entries.
     */
    static final int GROUP0_ITEM_0 = 0;
    static final int GROUP1_ITEM_0 = 0;
    static final int GROUP1_ITEM_1 = 1;
    static final int GROUP2_ITEM_0 = 0;
    static final int GROUP2_ITEM_1 = 1;
    static final int GROUP2_ITEM_2 = 2;
    static final int GROUP2_ITEM_3 = 3;
    static final int GROUP2_ITEM_4 = 4;
    static final int GROUP2_ITEM_5 = 5;
    static final int GROUP2_ITEM_6 = 6;
    static final int GROUP2_ITEM_7 = 7;
    /**
     * Group 4 holds 47 entries, items 0 to 46.
     */
    static final int GROUP4_ITEM_0 = 0;
    static final int GROUP4_ITEM_1 = 1;
    static final int GROUP4_ITEM_2 = 2;
    static final int GROUP4_ITEM_3 = 3;
    static final int GROUP4_ITEM_4 = 4;
    static final int GROUP4_ITEM_5 = 5;
    static final int GROUP4_ITEM_6 = 6;
    static final int GROUP4_ITEM_7 = 7;
    static final int GROUP4_ITEM_8 = 8;
    static final int GROUP4_ITEM_9 = 9;
    static final int GROUP4_ITEM_10 = 10;
    static final int GROUP4_ITEM_11 = 11;
    static final int GROUP4_ITEM_12 = 12;
    static final int GROUP4_ITEM_13 = 13;
    static final int GROUP4_ITEM_14 = 14;
    static final int GROUP4_ITEM_15 = 15;
    static final int GROUP4_ITEM_16 = 16;
    static final int GROUP4_ITEM_17 = 17;
    static final int GROUP4_ITEM_18 = 18;
    static final int GROUP4_ITEM_19 = 19;
    static final int GROUP4_ITEM_20 = 20;
    static final int GROUP4_ITEM_21 = 21;
    static final int GROUP4_ITEM_22 = 22;
    static final int GROUP4_ITEM_23 = 23;
    static final int GROUP4_ITEM_24 = 24;
    static final int GROUP4_ITEM_25 = 25;
    static final int GROUP4_ITEM_26 = 26;
    static final int GROUP4_ITEM_27 = 27;
    static final int GROUP4_ITEM_28 = 28;
    static final int GROUP4_ITEM_29 = 29;
    static final int GROUP4_ITEM_30 = 30;
    static final int GROUP4_ITEM_31 = 31;
    static final int GROUP4_ITEM_32 = 32;
    static final int GROUP4_ITEM_33 = 33;
    static final int GROUP4_ITEM_34 = 34;
    static final int GROUP4_ITEM_35 = 35;
    static final int GROUP4_ITEM_36 = 36;
    static final int GROUP4_ITEM_37 = 37;
    static final int GROUP4_ITEM_38 = 38;
    static final int GROUP4_ITEM_39 = 39;
    static final int GROUP4_ITEM_40 = 40;
    static final int GROUP4_ITEM_41 = 41;
    static final int GROUP4_ITEM_42 = 42;
    static final int GROUP4_ITEM_43 = 43;
    static final int GROUP4_ITEM_44 = 44;
    static final int GROUP4_ITEM_45 = 45;
    static final int GROUP4_ITEM_46 = 46;
    static final int GROUP5_ITEM_0 = 0;
    static final int GROUP5_ITEM_1 = 1;
    static final int GROUP5_ITEM_2 = 2;
    /**
     * Game.loadLevelData reads entry 0 as image width and height pairs, entry 1 as level rows of
     * eight values, and entry 2 as the animation records of 43 object indexes.
     */
    static final int GROUP6_ITEM_0 = 0;
    static final int GROUP6_ITEM_1 = 1;
    static final int GROUP6_ITEM_2 = 2;
    static final int GROUP7_ITEM_0 = 0;
    static final int GROUP7_ITEM_1 = 1;
    /**
     * Group 8 holds 52 entries, items 0 to 51, the same count as group 9. LOCALE_PACKS assigns
     * group 8 to "de" and group 9 to "en".
     */
    static final int GROUP8_ITEM_0 = 0;
    static final int GROUP8_ITEM_1 = 1;
    static final int GROUP8_ITEM_2 = 2;
    static final int GROUP8_ITEM_3 = 3;
    static final int GROUP8_ITEM_4 = 4;
    static final int GROUP8_ITEM_5 = 5;
    static final int GROUP8_ITEM_6 = 6;
    static final int GROUP8_ITEM_7 = 7;
    static final int GROUP8_ITEM_8 = 8;
    static final int GROUP8_ITEM_9 = 9;
    static final int GROUP8_ITEM_10 = 10;
    static final int GROUP8_ITEM_11 = 11;
    static final int GROUP8_ITEM_12 = 12;
    static final int GROUP8_ITEM_13 = 13;
    static final int GROUP8_ITEM_14 = 14;
    static final int GROUP8_ITEM_15 = 15;
    static final int GROUP8_ITEM_16 = 16;
    static final int GROUP8_ITEM_17 = 17;
    static final int GROUP8_ITEM_18 = 18;
    static final int GROUP8_ITEM_19 = 19;
    static final int GROUP8_ITEM_20 = 20;
    static final int GROUP8_ITEM_21 = 21;
    static final int GROUP8_ITEM_22 = 22;
    static final int GROUP8_ITEM_23 = 23;
    static final int GROUP8_ITEM_24 = 24;
    static final int GROUP8_ITEM_25 = 25;
    static final int GROUP8_ITEM_26 = 26;
    static final int GROUP8_ITEM_27 = 27;
    static final int GROUP8_ITEM_28 = 28;
    static final int GROUP8_ITEM_29 = 29;
    static final int GROUP8_ITEM_30 = 30;
    static final int GROUP8_ITEM_31 = 31;
    static final int GROUP8_ITEM_32 = 32;
    static final int GROUP8_ITEM_33 = 33;
    static final int GROUP8_ITEM_34 = 34;
    static final int GROUP8_ITEM_35 = 35;
    static final int GROUP8_ITEM_36 = 36;
    static final int GROUP8_ITEM_37 = 37;
    static final int GROUP8_ITEM_38 = 38;
    static final int GROUP8_ITEM_39 = 39;
    static final int GROUP8_ITEM_40 = 40;
    static final int GROUP8_ITEM_41 = 41;
    static final int GROUP8_ITEM_42 = 42;
    static final int GROUP8_ITEM_43 = 43;
    static final int GROUP8_ITEM_44 = 44;
    static final int GROUP8_ITEM_45 = 45;
    static final int GROUP8_ITEM_46 = 46;
    static final int GROUP8_ITEM_47 = 47;
    static final int GROUP8_ITEM_48 = 48;
    static final int GROUP8_ITEM_49 = 49;
    static final int GROUP8_ITEM_50 = 50;
    static final int GROUP8_ITEM_51 = 51;
    /**
     * Must equal the length of PACK_SIZES.
     */
    static final int GROUP_COUNT = 10;
    /**
     * Indexed by group number, so PACK_SIZES[6] is 3 and PACK_SIZES[4] is 47. A new group needs an
     * entry here and a matching GROUP_COUNT.
     */
    static final int[] PACK_SIZES = { 1, 2, 8, 2, 47, 3, 3, 2, 52, 52 };
    /**
     * LOCALE_PACKS and OptionLimits each have one entry per language code.
     */
    static final String[] LanguageCodes = { "en", "de" };
    /**
     * LOCALE_PACKS[i] is the group number for LanguageCodes[i]: "en" uses group 9 and "de" uses
     * group 8. Both groups hold 52 entries, so an item index that is valid in one is valid in the
     * other.
     */
    static final int[] LOCALE_PACKS = { 9, 8 };
    /**
     * Holds the same two group numbers as LOCALE_PACKS: 9 for "en" and 8 for "de".
     */
    static final int[] OptionLimits = { 9, 8 };
}
