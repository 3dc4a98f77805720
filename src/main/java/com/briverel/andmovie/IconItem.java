/*
 * Pairs a label with an icon id; toString returns the label, for list display.
 */
package com.briverel.andmovie;

public class IconItem {
    private final String text;
    public final int icon;

    public IconItem(String text, int icon) {
        this.text = text;
        this.icon = icon;
    }

    @Override
    public String toString() {
        return text;
    }
}
