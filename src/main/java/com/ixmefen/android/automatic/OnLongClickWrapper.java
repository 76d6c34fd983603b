package com.ixmefen.android.automatic;

import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ixmefen.android.AndroidCSA;
import com.ixmefen.android.EventFiltering;
import com.ixmefen.android.automatic.ListenerStates.ListenerType;

/**
 * A wrapper for native onLongClick listeners, such that when it is set as
 * a native listener, it will send a click event if the original listener
 * consumed the long click.
 */
public class OnLongClickWrapper implements OnLongClickListener, WrappedListener {
	/**
	 * Delegate whose return value decides whether the long click is consumed. When it is null the
	 * wrapper never consumes.
	 */
	private final OnLongClickListener originalListener;
	
	/**
	 * Adds this wrapper to the supplied view if appropriate. Returns <code>true</code>
	 * if the view has an existing click listener, is already wrapped, or must not be wrapped.
	 */
	public static boolean wrap(View view, ListenerStates states, boolean requireExistingClick) {
		try {
			// Don't try to get the wrapper more than once
			OnLongClickListener originalListener = AutoUtils.getOnLongClickListener(view);
			// A wrapper here means the view is already instrumented. Returning true keeps it from
			// being wrapped twice.
			if (originalListener instanceof WrappedListener)
				return true;
			
			// Don't wrap listeners from HTC internal classes.
			if (originalListener != null) {
				try {
					String name = originalListener.getClass().getCanonicalName();
					// getCanonicalName returns null for anonymous and local classes, hence the
					// null check.
					if ((name != null) && name.startsWith("com.htc.internal"))
						return true;
				} catch (Exception e) {
					// Ignore errors
				}
			}
			
			// Don't wrap views that we don't care about
			boolean hasListener = AutoUtils.hasExistingClickListener(view);
			// With requireExistingClick set, views without a click listener are left alone and
			// reported as false.
			if (requireExistingClick && !hasListener)
				return false;
	
			// These are methods that mean we should not wrap the view if those methods
			// have been explicitly overridden.
			if (AutoUtils.isOverriddenOnDrawMethodPresent(view))
				return true;
			
			if (AutoUtils.isOverriddenOnTouchMethodPresent(view))
				return true;
			
			if (AutoUtils.isOverriddenOnDragMethodPresent(view))
				return true;
			
			// Only wrap if permitted
			if (!states.isWrapPermitted(ListenerType.CLICK, hasListener))
				return false;
			
			// Both CLICK and LONG_CLICK must be permitted, because a consumed long click is
			// reported as a click event.
			if (!states.isWrapPermitted(ListenerType.LONG_CLICK, hasListener))
				return false;
			
			// EditText and containers never get this wrapper, but still report whether a click
			// listener exists.
			if ((view instanceof EditText) || (view instanceof ViewGroup))
				return hasListener;
	
			if ((view instanceof Button) || hasListener)
				view.setOnLongClickListener(new OnLongClickWrapper(originalListener));
	
			return hasListener;
		} catch (Exception e) {
			AndroidCSA.getLogger().logException(e);
			return false;
		}
	}

	/**
	 * Removes the CSA wrapper from the supplied view if any, restoring the original listener.
	 */
	public static void unwrap(View view) {
		try {
			OnLongClickListener listener = AutoUtils.getOnLongClickListener(view);
			if (listener == null)
				return;
			
			if (listener instanceof WrappedListener)
				view.setOnLongClickListener(((OnLongClickWrapper) listener).originalListener);
		} catch (Exception e) {
			AndroidCSA.getLogger().logException(e);
		}
	}

	/**
	 * Identifies if the given view has an original listener, either directly or
	 * embedded in a wrapper.
	 */
	public static boolean isOriginalListenerPresent(View view) {
		try {
			OnLongClickListener listener = AutoUtils.getOnLongClickListener(view);
			if (listener instanceof WrappedListener) {
				OnLongClickWrapper wrapper = (OnLongClickWrapper) listener;
				return (wrapper.originalListener != null);
			} else {
				return (listener != null);
			}
		} catch (Exception e) {
			AndroidCSA.getLogger().logException(e);
			return false;
		}
	}
	
	
	/**
	 * Constructs a wrapper for a native onLongClick listener with the given delegate
	 * that may be <code>null</code>.
	 */
	public OnLongClickWrapper(OnLongClickListener originalListener) {
		this.originalListener = originalListener;
	}

	@Override
	public boolean onLongClick(View view) {
		// Stays false if there is no delegate or it throws, so no click event is sent in either
		// case.
		boolean returnValue = false;
		
		try {
			AutoInstrument.updateLastInteraction(view, false);
			if (originalListener != null)
				returnValue = originalListener.onLongClick(view);
		} finally {
			// Only a consumed long click is reported as a click.
			if (returnValue) {
				try {
					AndroidCSA.sendClickEvent(view, EventFiltering.SERVER_SIDE_RULES);
				} catch (Exception e) {
					AndroidCSA.getLogger().logException(e);
				}
			}
		}
		
		return returnValue;
	}

}
