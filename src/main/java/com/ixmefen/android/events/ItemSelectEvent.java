package com.ixmefen.android.events;

import com.ixmefen.android.EventEncodingUtils;
import com.ixmefen.android.EventFiltering;
import com.ixmefen.android.SelectedItem;
import com.ixmefen.util.ConfigFlags;

/**
 * An internal event type for information related to a user's interactions
 * with a control within a rendered application, where the interaction
 * is the selection of an item. This would be for controls that present
 * a list or grid of items from which one or more may be selected, such as
 * a ListView, ExpandableListView, Spinner (Drop-down choice), GridView, etc.
 * 
 */
public class ItemSelectEvent extends AbstractIdentifiedEvent {

	/**
	 * The value of the control when the select event occurred, or an empty string if
	 * the control had no data.
	 */
	@Deprecated
	private final CharSequence value;
	/**
	 * The name of the form on which the select event occurred, if any, or null
	 */
	private final CharSequence formName;

	/**
	 * The id of the form on which the select event occurred, if any, or null
	 */
	private final CharSequence formID;

	/**
	 * The collection of selected items.
	 * For single select controls, this entry would contain 0 or 1 entries
	 */
	private final SelectedItem[] selectedItems;

	/**
	 * The value of the selected item, or null in the event no value was selected.
	 * @deprecated Superseded by <code>selectedItems[]</code> property
	 */
	@Deprecated
	private final CharSequence selectedValue;

	/**
	 * The index of the selected value, or -1 if none of the items in the
	 * select control were selected, either by value not being in the list
	 * or it being unknown.
	 * @deprecated Superseded by <code>selectedItems[]</code> property
	 */
	@Deprecated
	private final int selectedIndex;

	/**
	 * Constructs an instance for a single selection control
	 * @param timestampMillis The timestamp of the event
	 * @param controlName The name associated to the control, or null
	 * @param controlID The ID associated to the control, or null
	 * @param controlValue The current control value, or null or an empty string in the case of no selection
	 * @param formName The name associated to the control's container, or null
	 * @param formID The ID associated to the control's container, or null
	 * @param selectedIndex The index of the selected item, or -1 if no index is associated or none selected
	 * @param selectedValue The value of the selected item, or null or an empty string in the case of no selection
	 * @param eventFiltering The event filtering policy to apply for this session instance
	 */
	public ItemSelectEvent(final long timestampMillis, final CharSequence controlName, final CharSequence controlID,
			final CharSequence controlValue, final CharSequence formName, final CharSequence formID, final int selectedIndex,
			final CharSequence selectedValue, EventFiltering eventFiltering) {
		
		// This is the legacy single-selection form. selectedItems stays null, which makes
		// calcPayload use the as and a0 attributes.
		super(controlName, controlID, timestampMillis, eventFiltering, ConfigFlags.ITEM_SELECTS);
		
		this.formName = formName;
		this.formID = formID;
		this.selectedItems = null;
		
		//Deprecated support
		this.value = controlValue;
		this.selectedValue = selectedValue;
		this.selectedIndex = selectedIndex;
	}

	/**
	 * Constructs an instance for a single- or multi-select control
	 * @param timestampMillis The timestamp of the event
	 * @param controlName The name associated to the control, or null
	 * @param controlID The ID associated to the control, or null
	 * @param formName The name associated to the control's container, or null
	 * @param formID The ID associated to the control's container, or null
	 * @param selectedItems The array of selected items for the control, which must include at most 1
	 * item for a single select control
	 * @param eventFiltering The event filtering policy to apply for this session instance
	 */
	public ItemSelectEvent(final long timestampMillis, final CharSequence controlName, final CharSequence controlID,
			final CharSequence formName, final CharSequence formID, final SelectedItem[] selectedItems,
			EventFiltering eventFiltering) {
		
		super(controlName, controlID, timestampMillis, eventFiltering, ConfigFlags.ITEM_SELECTS);
		
		this.formName = formName;
		this.formID = formID;
		// This copies the caller's array, and a null array throws NullPointerException. So a null
		// selectedItems only ever comes from the other constructor.
		this.selectedItems = selectedItems.clone();
		
		//Deprecated support
		this.value = null;
		this.selectedValue = null;
		this.selectedIndex = -1;
	}

	protected String calcPayload(long configFlags) {
		
		// The branch depends on which constructor built the event.
		if (selectedItems != null) {
			
			// The first selected item serves as the control value, and an empty array gives "".
			CharSequence selVal = selectedItems.length > 0 ? selectedItems[0].getSelectedValue() : "";
			String selValsStr = getSelectedValuesString(selectedItems, configFlags);
			String selIndicesStr = getSelectedIndicesString(selectedItems);
			
			StringBuilder sb = EventEncodingUtils.prepareBasicEvent(
					"G",
					getControlName(),
					getControlID(),
					getObfuscatedValue(selVal, configFlags),
					formName,
					formID);

			EventEncodingUtils.appendAttribute(sb, "bf", selIndicesStr);
			EventEncodingUtils.appendAttribute(sb, "bg", selValsStr);
			EventEncodingUtils.appendAttribute(sb, "aT", "select");
			EventEncodingUtils.appendAttribute(sb, "at", "SELECT");

			return sb.toString();
		
		} else {

			StringBuilder sb = EventEncodingUtils.prepareBasicEvent(
					"G",
					getControlName(),
					getControlID(),
					getObfuscatedValue(value, configFlags),
					formName,
					formID);

			// selectedIndex is -1 when nothing is selected and is sent unchanged.
			EventEncodingUtils.appendAttribute(sb, "as", selectedIndex);
			EventEncodingUtils.appendAttribute(sb, "a0", getObfuscatedValue(selectedValue, configFlags));
			EventEncodingUtils.appendAttribute(sb, "aT", "select");
			EventEncodingUtils.appendAttribute(sb, "at", "SELECT");
			
			return sb.toString();
		}
	}
	
	/**
	 * Indices are joined with commas and no trailing separator. A null or empty array gives "",
	 * and a null element throws NullPointerException.
	 */
	public static String getSelectedIndicesString(SelectedItem[] selItems) {
		
		if (selItems == null)
			return "";
		
		StringBuilder selIndicesStringBldr = new StringBuilder();
		for (int siCount=0, selItemsSize=selItems.length; siCount<selItemsSize; siCount++) {
			
			selIndicesStringBldr.append(selItems[siCount].getSelectedIndex());
			if (siCount != (selItems.length - 1)) {
				selIndicesStringBldr.append(",");
			}
		}
		return selIndicesStringBldr.toString();
	}
	
	/**
	 * This matches getSelectedValuesString, but values are appended raw without the applicable
	 * flags. A null value appends as "null".
	 */
	public static String getSelectedValuesStringNoObfuscation(SelectedItem[] selItems) {
		
		if (selItems == null)
			return "";
		
		StringBuilder selValsStringBldr = new StringBuilder();
		for (int svCount=0, selItemsSize=selItems.length; svCount<selItemsSize; svCount++) {
			
			selValsStringBldr.append(selItems[svCount].getSelectedValue());
			if (svCount != (selItems.length - 1)) {
				selValsStringBldr.append("<dlm>");
			}
		}
		return selValsStringBldr.toString();
	}
	
	private String getSelectedValuesString(SelectedItem[] selItems, long configFlags) {
		
		if (selItems == null)
			return "";
		
		StringBuilder selValsStringBldr = new StringBuilder();
		for (int svCount=0, selItemsSize=selItems.length; svCount<selItemsSize; svCount++) {
			
			selValsStringBldr.append(getObfuscatedValue(selItems[svCount].getSelectedValue(), configFlags));
			if (svCount != (selItems.length - 1)) {
				selValsStringBldr.append("<dlm>");
			}
		}
		return selValsStringBldr.toString();
	}
}
