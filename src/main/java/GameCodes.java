/**
 * Named byte and int constants whose values equal the numbers in their names: STATE_0 to STATE_43
 * as bytes, and the int families CODE_A (0 to 13), CODE_B (0), CODE_C (0 to 3), CODE_D (3 to 8),
 * CODE_E (0 to 3) and CODE_F (0 to 8). Game implements the interface, so all of them are in scope
 * there without qualification. Game passes plain numbers such as 6, 12, 16 and 17 to setState,
 * which equal STATE_6, STATE_12, STATE_16 and STATE_17 in value. Because the families overlap in
 * value, a number alone does not tell which constant it stands for.
 */
public interface GameCodes {
    static final byte STATE_0 = 0;
    static final byte STATE_1 = 1;
    static final byte STATE_2 = 2;
    static final byte STATE_3 = 3;
    static final byte STATE_4 = 4;
    static final byte STATE_5 = 5;
    static final byte STATE_6 = 6;
    static final byte STATE_7 = 7;
    static final byte STATE_8 = 8;
    static final byte STATE_9 = 9;
    static final byte STATE_10 = 10;
    static final byte STATE_11 = 11;
    static final byte STATE_12 = 12;
    static final byte STATE_13 = 13;
    static final byte STATE_14 = 14;
    static final byte STATE_15 = 15;
    static final byte STATE_16 = 16;
    static final byte STATE_17 = 17;
    static final byte STATE_18 = 18;
    static final byte STATE_19 = 19;
    static final byte STATE_20 = 20;
    static final byte STATE_21 = 21;
    static final byte STATE_22 = 22;
    static final byte STATE_23 = 23;
    static final byte STATE_24 = 24;
    static final byte STATE_25 = 25;
    static final byte STATE_26 = 26;
    static final byte STATE_27 = 27;
    static final byte STATE_28 = 28;
    static final byte STATE_29 = 29;
    static final byte STATE_30 = 30;
    static final byte STATE_31 = 31;
    static final byte STATE_32 = 32;
    static final byte STATE_33 = 33;
    static final byte STATE_34 = 34;
    static final byte STATE_35 = 35;
    static final byte STATE_36 = 36;
    static final byte STATE_37 = 37;
    static final byte STATE_38 = 38;
    static final byte STATE_39 = 39;
    static final byte STATE_40 = 40;
    static final byte STATE_41 = 41;
    static final byte STATE_42 = 42;
    static final byte STATE_43 = 43;
    static final int CODE_A_0 = 0;
    static final int CODE_A_1 = 1;
    static final int CODE_A_2 = 2;
    static final int CODE_A_3 = 3;
    static final int CODE_A_4 = 4;
    static final int CODE_A_5 = 5;
    static final int CODE_A_6 = 6;
    static final int CODE_A_7 = 7;
    static final int CODE_A_8 = 8;
    static final int CODE_A_9 = 9;
    static final int CODE_A_10 = 10;
    static final int CODE_A_11 = 11;
    static final int CODE_A_12 = 12;
    static final int CODE_A_13 = 13;
    static final int CODE_B_0 = 0;
    static final int CODE_C_0 = 0;
    static final int CODE_C_1 = 1;
    static final int CODE_C_2 = 2;
    static final int CODE_C_3 = 3;
    static final int CODE_D_3 = 3;
    static final int CODE_D_4 = 4;
    static final int CODE_D_5 = 5;
    static final int CODE_D_6 = 6;
    static final int CODE_D_7 = 7;
    static final int CODE_D_8 = 8;
    static final int CODE_E_0 = 0;
    static final int CODE_E_1 = 1;
    static final int CODE_E_2 = 2;
    static final int CODE_E_3 = 3;
    static final int CODE_F_0 = 0;
    static final int CODE_F_1 = 1;
    static final int CODE_F_2 = 2;
    static final int CODE_F_3 = 3;
    static final int CODE_F_4 = 4;
    static final int CODE_F_5 = 5;
    static final int CODE_F_6 = 6;
    static final int CODE_F_7 = 7;
    static final int CODE_F_8 = 8;
}
