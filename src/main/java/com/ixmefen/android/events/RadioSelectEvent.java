package com.ixmefen.android.events;

import com.ixmefen.android.EventEncodingUtils;
import com.ixmefen.android.EventFiltering;
import com.ixmefen.util.ConfigFlags;

/**
 * An internal event type for information related to a user's interactions
 * with a radio button control within a rendered application.
 * 
 */
public class RadioSelectEvent extends AbstractIdentifiedEvent {

	/**
	 * The value of the checked radio button when the event occurred.
	 */
	private final CharSequence value;

	/**
	 * The name of the form on which the event occurred, if any, or null
	 */
	private final CharSequence formName;

	/**
	 * The id of the form on which the event occurred, if any, or null
	 */
	private final CharSequence formID;

	/**
	 * True if a radio button is checked, false otherwise.
	 */
	private final boolean isChecked;

	public RadioSelectEvent(final long timestampMillis, final CharSequence controlName, final CharSequence controlID,
			final CharSequence value, final CharSequence formName, final CharSequence formID, final boolean isChecked,
			EventFiltering eventFiltering) {
		
		// This uses the same flag, SELECTS, as CheckBoxSelectEvent, so one config bit covers both.
		super(controlName, controlID, timestampMillis, eventFiltering, ConfigFlags.SELECTS);

		this.value = value;
		this.formName = formName;
		this.formID = formID;
		this.isChecked = isChecked;
	}

	protected String calcPayload(long configFlags) {
		
		StringBuilder sb = EventEncodingUtils.prepareBasicEvent(
				"C",
				getControlName(),
				getControlID(),
				getObfuscatedValue(value, configFlags),
				formName,
				formID);

		// String concatenation renders the boolean as "true" or "false".
		EventEncodingUtils.appendAttribute(sb, "ac", "" + isChecked);
		// Type code C is shared with checkboxes, so aT "radio" is what distinguishes this payload.
		EventEncodingUtils.appendAttribute(sb, "aT", "radio");

		return sb.toString();
	}
}
