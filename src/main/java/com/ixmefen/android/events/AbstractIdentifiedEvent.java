package com.ixmefen.android.events;

import com.ixmefen.android.EventFiltering;
import com.ixmefen.android.ExceptionRule;
import com.ixmefen.android.Session;

/**
 * An abstract class for all internal events that are directly related to a user interaction with
 * UI controls in a rendered application.
 * 
 */

public abstract class AbstractIdentifiedEvent extends AbstractEvent {

	/**
	 * The name of the control for which the event was generated.
	 */
	private final CharSequence controlName;

	/**
	 * The id of the control for which the event was generated.
	 */
	private final CharSequence controlID;
	
	/**
	 * The name and ID are the key for exception-rule lookup in getApplicableConfig.
	 */
	protected AbstractIdentifiedEvent(final CharSequence controlName, final CharSequence controlID,
			final long timestampMillis, EventFiltering eventFiltering, long bitmaskFlags) {
		
		super(timestampMillis, eventFiltering, bitmaskFlags);
		
		this.controlName = controlName;
		this.controlID = controlID;
	}

	protected CharSequence getControlName() {
		
		return controlName;
	}

	protected CharSequence getControlID() {
		
		return controlID;
	}
	
	/**
	 * For events which are related to user interactions, we check for an exception rule
	 * for the control, which overrides the session's config flags
	 * @return The target config flags value for this session and control context
	 */
	@Override
	protected long getApplicableConfig(Session session) {
		
		// A matching exception rule replaces the session flags outright rather than being combined
		// with them. With no rule for this name/ID pair, the session flags apply.
		ExceptionRule excRule = session.getExceptionRule(controlName, controlID);
		if (excRule != null)
			return excRule.getConfigFlags();
		
		return super.getApplicableConfig(session);
	}
}
