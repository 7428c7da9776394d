/*
 * Holds the app's color set as ARGB ints, most parsed once from six-digit hex strings when the
 * class initializes, so they come out opaque, plus two translucent black text colors built through
 * ColorAlphaHelper. Every color except primaryColor is a final static field, and the instance
 * getters just return those statics, so callers can read them directly or through INSTANCE.
 * primaryColor is the one mutable value and is shared process-wide, so a change made through
 * setPrimaryColor is seen by every later reader.
 */
package app.lifecycle;

import android.graphics.Color;

import org.jetbrains.annotations.NotNull;
import unnamed.ColorAlphaHelper;

public final class ColorPalette {

    /**
     * Shared instance for calling the getters and setter; the class keeps no per-instance state,
     * so any instance returns the same values.
     */
    @NotNull
    public static final ColorPalette INSTANCE = new ColorPalette();

    /**
     * Starts with the same hex value as orange but is a separate non-final field, so reassigning
     * it leaves orange unchanged.
     */
    public static int primaryColor = Color.parseColor("#FF862F");

    public final int getPrimaryColor() {
        return primaryColor;
    }

    /**
     * Writes the static field, so the new color replaces the old one for every caller of
     * getPrimaryColor, not just this instance; nothing here restores the starting value.
     */
    public final void setPrimaryColor(int primaryColor) {
        ColorPalette.primaryColor = primaryColor;
    }

    /**
     * Color.parseColor runs during class initialization, so a malformed literal in any of these
     * fields would make loading the whole class fail rather than a single getter.
     */
    public final static int orangeDeep = Color.parseColor("#F07100");

    public final int getOrangeDeep() {
        return orangeDeep;
    }

    public final static int orange = Color.parseColor("#FF862F");

    public final int getOrange() {
        return orange;
    }

    public final static int orangeLight = Color.parseColor("#FF9C4F");

    public final int getOrangeLight() {
        return orangeLight;
    }

    /**
     * The four soft oranges step from #FFA865 to #FFCDA7, each lighter than the one before, with
     * red fixed at FF and green and blue rising.
     */
    public final static int orangeSoft1 = Color.parseColor("#FFA865");

    public final int getOrangeSoft1() {
        return orangeSoft1;
    }

    public final static int orangeSoft2 = Color.parseColor("#FFB57B");

    public final int getOrangeSoft2() {
        return orangeSoft2;
    }

    public final static int orangeSoft3 = Color.parseColor("#FFC191");

    public final int getOrangeSoft3() {
        return orangeSoft3;
    }

    public final static int orangeSoft4 = Color.parseColor("#FFCDA7");

    public final int getOrangeSoft4() {
        return orangeSoft4;
    }

    public final static int orangeAccent = Color.parseColor("#F69E50");

    public final int getOrangeAccent() {
        return orangeAccent;
    }

    public final static int blue = Color.parseColor("#6CC7FF");

    public final int getBlue() {
        return blue;
    }

    public final static int red = Color.parseColor("#D83B4B");

    public final int getRed() {
        return red;
    }

    public final static int gray900 = Color.parseColor("#1F1F1F");

    public final int getGray900() {
        return gray900;
    }

    public final static int gray800 = Color.parseColor("#333333");

    public final int getGray800() {
        return gray800;
    }

    public final static int gray650 = Color.parseColor("#595959");

    public final int getGray650() {
        return gray650;
    }

    public final static int gray500 = Color.parseColor("#8C8C8C");

    public final int getGray500() {
        return gray500;
    }

    public final static int gray300 = Color.parseColor("#BFBFBF");

    public final int getGray300() {
        return gray300;
    }

    public final static int gray200 = Color.parseColor("#D9D9D9");

    public final int getGray200() {
        return gray200;
    }

    public final static int gray100 = Color.parseColor("#F0F0F0");

    public final int getGray100() {
        return gray100;
    }

    public final static int gray50 = Color.parseColor("#F5F5F5");

    public final int getGray50() {
        return gray50;
    }

    public final static int white = Color.parseColor("#FFFFFF");

    public final int getWhite() {
        return white;
    }

    public final static int error = Color.parseColor("#EC2D34");

    public final int getError() {
        return error;
    }

    public final static int errorBg = Color.parseColor("#FFDCDD");

    public final int getErrorBg() {
        return errorBg;
    }

    public final static int green = Color.parseColor("#35BF8D");

    public final int getGreen() {
        return green;
    }

    public final static int greenBg = Color.parseColor("#D2F7EB");

    public final int getGreenBg() {
        return greenBg;
    }

    public final static int lightGreen = Color.parseColor("#7AB540");

    public final int getLightGreen() {
        return lightGreen;
    }

    public final static int lightGreenBg = Color.parseColor("#EAF3CF");

    public final int getLightGreenBg() {
        return lightGreenBg;
    }

    /**
     * Not parsed from a string: it is derived from Color.BLACK with 0.8f passed to
     * ColorAlphaHelper.withAlpha, so its value depends on that helper; textBlack40 below does the
     * same with 0.4f.
     */
    public final static int textBlack80 = ColorAlphaHelper.INSTANCE.withAlpha(Color.BLACK, 0.8f);

    public final int getTextBlack80() {
        return textBlack80;
    }

    public final static int textBlack40 = ColorAlphaHelper.INSTANCE.withAlpha(Color.BLACK, 0.4f);

    public final int getTextBlack40() {
        return textBlack40;
    }

    public final static int gray400 = Color.parseColor("#999999");

    public final int getGray400() {
        return gray400;
    }

    public final static int gray250 = Color.parseColor("#E6E6E6");

    public final int getGray250() {
        return gray250;
    }

}
