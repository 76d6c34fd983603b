package com.ixmefen.android.events;

import com.ixmefen.android.EventFiltering;

/**
 * An event type for information about an action within
 * the rendered app not related to specific user interaction
 * 
 */
public class NonUserInputEvent extends AbstractEvent {
	
	/**
	 * The event payload
	 */
	private final String payload;
	
	public NonUserInputEvent(final String payload, EventFiltering eventFiltering, long bitmaskFlags) {
		
		// The event is stamped with the current clock time.
		this(System.currentTimeMillis(), payload, eventFiltering, bitmaskFlags);
	}
	
	public NonUserInputEvent(final long timestampMillis, final String payload, EventFiltering eventFiltering,
			long bitmaskFlags) {
		
		super(timestampMillis, eventFiltering, bitmaskFlags);
		
		this.payload = payload;
	}
	
	@Override
	protected String calcPayload(long configFlags) {

		// The payload is fixed at construction and configFlags is ignored, so the bitmask only
		// decides whether it is sent.
		return payload;
	}
}
