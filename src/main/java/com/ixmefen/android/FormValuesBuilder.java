package com.ixmefen.android;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;

/**
 * Collects FormValue entries in insertion order. Each addValue call appends, so adding the same
 * view twice yields two entries.
 */
public class FormValuesBuilder {

    private final ArrayList<FormValue> formValuesList;

    public FormValuesBuilder() {
        formValuesList = new ArrayList<FormValue>();
    }

    /**
     * Accepts view IDs that are found on the view window (Activity or Dialog)
     * Ignored if view cannot be found in window
     * If not found but you know the control is 'standalone' (not part of a list etc.) just add by passing
     * the view instance to {@link #addValue(View)} or {@link #addValues(android.view.View...)} methods
     *
     * @param window to add values for
     * @param viewIds of the views in the window from which to create {@link FormValue}s
     * @return this instance to allow fluent usage
     */
    public FormValuesBuilder addValues(final Window window, final int... viewIds) {
        // An empty viewIds array leaves the list unchanged. Ids with no matching view in the
        // window are skipped without error.
        for (int viewId : viewIds) {
            View view = window.findViewById(viewId);
            if (view != null) {
                addValue(view);
            }
        }
        return this;
    }

    /**
     * Nested view groups are not handled but you can just add them as form values themselves.
     * Creates a {@link FormValue} for each child of the wrapping ViewGroup
     * @param layout wrapping view group for values e.g. Layout. ListView etc
     * @return instance of builder to allow fluent usage
     */
    public FormValuesBuilder addValues(final ViewGroup layout) {
        // Only direct children are read; a child that is itself a ViewGroup becomes a single
        // FormValue, not one per descendant.
        int noOfChildren = layout.getChildCount();
        for (int i = 0; i < noOfChildren; i++) {
            addValue(layout.getChildAt(i));
        }
        return this;
    }

    /**
     * Creates form values from View instances - extracts various values to send to Celebrus
     * @param views the values of which to create form values from
     * @return this instance to allow fluent usage
     */
    public FormValuesBuilder addValues(final View... views) {
        for (View view : views) {
            addValue(view);
        }
        return this;
    }

    /**
     * Creates form value from View instance - extracts various values to send to Celebrus
     * @param view value from which to create form value from
     * @return this instance to allow fluent usage
     */
    public FormValuesBuilder addValue(final View view) {
        // Name, identifier and value come from the current integration service through Utils. A
        // null CharSequence from it stays null here rather than becoming "null".
        return addValue(new FormValue(Utils.getName(view), Utils.getIdentifier(view), Utils.getValue(view), Utils.getControlType(view)));
    }

    /**
     * Add form value to list for building eventually
     * @param value to add to list for when event is finally created
     * @return this instance to allow fluent usage
     */
    public FormValuesBuilder addValue(FormValue value) {
        // There is no null check, so a null value is stored and later appears in the array from
        // getValues.
        formValuesList.add(value);
        return this;
    }

    /**
     * Access to constructed list of FormValues
     * @return constructed array of either zero or more FormValues
     */
    public FormValue[] getValues() {
        // Returns a new array on each call, so later additions or clear do not alter an array
        // already handed out.
        return formValuesList.toArray(new FormValue[0]);
    }

    public void clear() {
        formValuesList.clear();
    }
}
