package com.ixmefen.android.events;

import com.ixmefen.android.EventEncodingUtils;
import com.ixmefen.android.EventFiltering;
import com.ixmefen.android.Session;

import javax.annotation.concurrent.GuardedBy;

/**
 * An abstract class for all internal event types
 * 
 */
public abstract class AbstractEvent {

	/**
	 * The timestamp, in milliseconds since January 1, 1970 for the event.
	 * Timezone is UTC.
	 */
	private final long timestampMillis;
	
	/**
	 * The event filtering policy for this event
	 */
	private final EventFiltering eventFiltering;
	
	/**
	 * Bitmask of the configuration flags that must be set
	 * for this event type to be captured
	 */
	private final long bitmaskFlags;
	
	/**
	 * The payload to be transmitted for this message, which is
	 * the concatenation of attribute pairs representing formatted event data.
	 * It is only calculated if the event is configured for capture.
	 */
	@GuardedBy("this")
	private String payload = null;
	
	/**
	 * Constructs an abstract event instance which has a timestamp
	 * 
	 * @param timestampMillis The timestamp for the event in milliseconds since January 1, 1970.
	 */
	protected AbstractEvent(final long timestampMillis, EventFiltering eventFiltering, long bitmaskFlags) {
		
		this.timestampMillis = timestampMillis;
		this.eventFiltering = eventFiltering;
		this.bitmaskFlags = bitmaskFlags;
	}
	
	/**
	 * Flags that must all appear in the applicable config for capture. A value of -1 has every bit
	 * set and means capture whatever the config holds.
	 */
	long getBitmaskFlags() {
		
		return bitmaskFlags;
	}
	
	/**
	 * Determines if this event is set to be captured
	 * @param session The instance of the session.
	 * @return True, if this event is a capture candidate
	 */
	public final boolean isConfiguredForCapture(Session session) {
		
		//Without server-side rules, events are always captured
		if (!eventFiltering.isServerSideRules()) {
			
			// Passing -1 gives calcPayload a flag value with every bit set, since no server-side
			// config applies.
			payload = calcPayload(-1L);
			return true;
		}
		
		// This must run before the flag test because subclasses may swap in a per-control rule.
		// Example: bitmask 4096 with config 4098 (4096|2) is captured, but config 2 is not. On a
		// false return the payload is left as it was, so getPayload still throws if it was never
		// set.
		long applicableConfig = getApplicableConfig(session);
		
		//If all flags set (force capture), otherwise confirm target flags are set
		if (getBitmaskFlags() != -1
				&& (applicableConfig & getBitmaskFlags()) != getBitmaskFlags())
			return false;
		
		// The payload is built only after capture is confirmed, with the same flags that passed
		// the test.
		payload = calcPayload(applicableConfig);
		
		return true;
	}
	
	/**
	 * Fetch the config flags applicable for this event
	 * @param session Instance of the session
	 * @return The match config flags
	 */
	protected long getApplicableConfig(Session session) {
		
		return session.getConfigFlags();
	}
	
	public long getTimestampMillis() {
		
		return timestampMillis;
	}
	
	public EventFiltering getEventFiltering() {
		
		return eventFiltering;
	}
	
	/**
	 * Fetch an obfuscated version of a source input value
	 * @param v Source input value to obfuscate
	 * @param configFlags Bitmask of the configuration flags applicable for this event
	 * @return The target obfuscated value
	 */
	protected CharSequence getObfuscatedValue(final CharSequence v, long configFlags) {
		
		return EventEncodingUtils.getObfuscatedValue(eventFiltering, configFlags, v);
	}
	
	/**
	 * Generates the payload to be transmitted for this event,
	 * using the configuration flags applicable for this event
	 * @param configFlags applicable configuration flags, or -1 where no server-side rules apply
	 * @return The expected payload
	 */
	protected abstract String calcPayload(long configFlags);
	
	/**
	 * Fetch the formatted payload for this event, which contains the attribute dataset
	 * which need to be recorded. This is only generated where the event is configured
	 * for capture
	 * @return The expected payload
	 */
	public final String getPayload() {
		
		// This is reached when getPayload is called before isConfiguredForCapture has returned
		// true.
		if (payload == null) {
			throw new IllegalStateException("Attempt to retrieve payload before it has been calculated");
		}
		return payload;
	}
}
