/*
 * Immutable pair of a selected item's text and its position; both are fixed by the constructor,
 * and nothing rejects a null value.
 */
package com.ixmefen.android;

import javax.annotation.concurrent.Immutable;

@Immutable
public class SelectedItem {

    private final CharSequence selectedValue;
    private final int selectedIndex;

    public SelectedItem(CharSequence value, int index) {
        this.selectedValue = value;
        this.selectedIndex = index;
    }

    public CharSequence getSelectedValue() {
        return selectedValue;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
