package com.ixmefen.android.events;

import com.ixmefen.android.EventEncodingUtils;
import com.ixmefen.android.EventFiltering;
import com.ixmefen.util.ConfigFlags;
import com.ixmefen.util.ControlType;

/**
 * An internal event type for information related to a user's interactions with a
 * control within a rendered application, where that interaction is non-specific with a
 * particular control type.
 * 
 */
public class ClickEvent extends AbstractIdentifiedEvent {

	/**
	 * The value of the control when the event occurred.
	 */
	private final CharSequence value;

	/**
	 * The name of the form on which the click event occurred, if any, or null
	 */
	private final CharSequence formName;

	/**
	 * The id of the form on which the click event occurred, if any, or null
	 */
	private final CharSequence formID;

	/**
	 * The type of control that generated the click event.
	 */
	private final ControlType controlType;

	public ClickEvent(final long timestampMillis, final CharSequence controlName, final CharSequence controlID,
			final CharSequence value, final CharSequence formName, final CharSequence formID, final ControlType controlType,
			EventFiltering eventFiltering) {
		
		// The CLICKS flag gates capture, and an exception rule for this control can still supply
		// it.
		super(controlName, controlID, timestampMillis, eventFiltering, ConfigFlags.CLICKS);

		this.value = value;
		this.formName = formName;
		this.formID = formID;
		this.controlType = controlType;
	}

	@Override
	protected String calcPayload(long configFlags) {
		
		StringBuilder sb = EventEncodingUtils.prepareBasicEvent(
				"C",
				getControlName(),
				getControlID(),
				getObfuscatedValue(value, configFlags),
				formName,
				formID);

		// When no control type is known, aT is left out entirely rather than sent empty.
		if (controlType != null) {
			EventEncodingUtils.appendAttribute(sb, "aT", controlType.getType());
		}
		
		return sb.toString();
	}
}
