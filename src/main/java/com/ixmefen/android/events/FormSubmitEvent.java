package com.ixmefen.android.events;

import com.ixmefen.android.EventEncodingUtils;
import com.ixmefen.android.EventFiltering;
import com.ixmefen.android.FormValue;
import com.ixmefen.util.ConfigFlags;

/**
 * An internal type for information related to a form event
 * within a rendered application.
 * 
 */
public class FormSubmitEvent extends AbstractIdentifiedEvent {
	
	/**
	 * The name of the form for which the event was generated.
	 * This may be null
	 */
	private final CharSequence formName;

	/**
	 * The id of the form for which the event was generated.
	 * This may be null
	 */
	private final CharSequence formID;

	/**
	 * The name/value pairs of the form when it was submitted
	 */
	private final FormValue[] formValues;
	
	public FormSubmitEvent(final long timestampMillis, final CharSequence formName,
			final CharSequence formID, EventFiltering eventFiltering, final FormValue... formValues) {
		
		// The form's name and ID serve as the control name and ID, so exception rules are looked
		// up by form.
		super(formName, formID, timestampMillis, eventFiltering, ConfigFlags.FORM_SUBMITS);
		
		this.formName = formName;
		this.formID = formID;
		// This copies the varargs array, so later changes by the caller do not alter the payload.
		// A null array throws NullPointerException here.
		this.formValues = formValues.clone();
	}

	protected String calcPayload(long configFlags) {
		
		StringBuilder sb = new StringBuilder();

		EventEncodingUtils.appendAttribute(sb, "aE", "S");
		EventEncodingUtils.appendAttribute(sb, "ap", "formvalues");
		EventEncodingUtils.appendAttribute(sb, "at", "FORM");
		EventEncodingUtils.appendAttribute(sb, "aD", System.currentTimeMillis());

		//Set-up target value (Form name)
		EventEncodingUtils.appendAttribute(sb, "tu", formName);
		EventEncodingUtils.appendAttribute(sb, "uv", formID);
		// tu and uv are always appended above, while an and ai are appended only when a value
		// exists.
		if (formName != null)
			EventEncodingUtils.appendAttribute(sb, "an", formName);
		if (formID != null)
			EventEncodingUtils.appendAttribute(sb, "ai", formID);
		
		// Form values are encoded with the same flags that passed the capture check.
		EventEncodingUtils.appendFormAttributes(getEventFiltering(), configFlags, sb, formValues);
		
		return sb.toString();
	}
}
