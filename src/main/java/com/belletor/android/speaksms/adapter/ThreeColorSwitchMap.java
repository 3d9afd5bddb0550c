/*
 * Maps the ordinals of BLUE, GREEN and ORANGE to case numbers 1 to 3.
 */
package com.belletor.android.speaksms.adapter;

import com.belletor.android.speaksms.util.ThemeColor;

public final class ThreeColorSwitchMap {
    /**
     * Every other constant, CONVERSE included, reads 0 here, so a switch on its value matches none
     * of these three cases.
     */
    public static final int[] $SwitchMap$com$belletor$android$speaksms$theme$ThemeColor = new int[ThemeColor.values().length];

    static {
        $SwitchMap$com$belletor$android$speaksms$theme$ThemeColor[ThemeColor.BLUE.ordinal()] = 1;
        $SwitchMap$com$belletor$android$speaksms$theme$ThemeColor[ThemeColor.GREEN.ordinal()] = 2;
        $SwitchMap$com$belletor$android$speaksms$theme$ThemeColor[ThemeColor.ORANGE.ordinal()] = 3;
    }
}
