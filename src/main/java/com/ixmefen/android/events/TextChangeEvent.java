package com.ixmefen.android.events;

import com.ixmefen.android.EventEncodingUtils;
import com.ixmefen.android.EventFiltering;
import com.ixmefen.util.ConfigFlags;
import com.ixmefen.util.ControlType;

/**
 * An internal event type for information related to a user's interactions
 * with a text UI control within a rendered application.
 * 
 */
public class TextChangeEvent extends AbstractIdentifiedEvent {
	
	/**
	 * The value of the control when the change occurred.
	 * This may be blank if nothing was entered.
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
	 * The type of text control on which the event took place,
	 * (e.g. textbox, password, file upload, textarea, etc.)
	 */
	private final ControlType controlType;
	
	public TextChangeEvent(final long timestampMillis, final CharSequence controlName,
			final CharSequence controlID, final CharSequence value, final CharSequence formName,
			final CharSequence formID, final ControlType controlType, EventFiltering eventFiltering) {
		
		// The TEXT_CHANGES flag gates text capture, and per-control exception rules can grant or
		// withhold it.
		super(controlName, controlID, timestampMillis, eventFiltering, ConfigFlags.TEXT_CHANGES);

		this.value = value;
		this.formName = formName;
		this.formID = formID;
		this.controlType = controlType;
	}

	@Override
	protected String calcPayload(long configFlags) {
		
		StringBuilder sb = EventEncodingUtils.prepareBasicEvent(
				"T",
				getControlName(),
				getControlID(),
				getObfuscatedValue(value, configFlags),
				formName,
				formID);

		// When the control type is unknown, no aT attribute is written.
		if (controlType != null) {
			EventEncodingUtils.appendAttribute(sb, "aT", controlType.getType());
		}
		
		return sb.toString();
	}
}
