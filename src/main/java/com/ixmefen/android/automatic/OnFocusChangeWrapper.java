package com.ixmefen.android.automatic;

import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;

import com.ixmefen.android.AndroidCSA;
import com.ixmefen.android.Utils;
import com.ixmefen.android.automatic.ListenerStates.ListenerType;

/**
 * A wrapper for native onFocusChange listeners, such that when it is set as
 * a native listener, it records the last interaction and tracks the value of
 * the view between gaining and losing focus.
 */
public class OnFocusChangeWrapper implements OnFocusChangeListener, WrappedListener {
	/**
	 * Delegate that still receives every focus change. It may be null, and unwrap puts it back on
	 * the view.
	 */
	private final OnFocusChangeListener originalListener;
	/**
	 * Value captured on the latest focus gain, for comparison when focus is lost.
	 */
	private String originalValue = null;
	
	/**
	 * Adds this wrapper to the supplied view if appropriate. Returns <code>true</code>
	 * if the view is already wrapped, overrides onFocusChanged(), or already has an
	 * onFocusChange listener attached to it.
	 */
	public static boolean wrap(View view, ListenerStates states) {
		// Any failure is logged and reported as false, so wrapping never throws back into the
		// caller.
		try {
			OnFocusChangeListener originalListener = AutoUtils.getOnFocusChangeListener(view);
			if (originalListener instanceof WrappedListener)
				return true;
			
			// If the view overrides the onFocusChanged() method, it is not wrapped.
			boolean hasListener = (originalListener != null);
			// Checked after the already-wrapped test, so a view overriding onFocusChanged reports
			// true without getting a wrapper.
			if (AutoUtils.isOverriddenOnFocusChangedPresent(view))
				return true;
			
			// Only wrap if permitted
			if (!states.isWrapPermitted(ListenerType.FOCUS, hasListener))
				return false;
			
			// Containers are not wrapped
			if (!(view instanceof ViewGroup))
				view.setOnFocusChangeListener(new OnFocusChangeWrapper(originalListener));
			
			// Reports whether the app had its own listener, even for a ViewGroup that was left
			// unwrapped.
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
			OnFocusChangeListener listener = AutoUtils.getOnFocusChangeListener(view);
			if (listener == null)
				return;
			
			if (listener instanceof WrappedListener)
				view.setOnFocusChangeListener(((OnFocusChangeWrapper) listener).originalListener);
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
			OnFocusChangeListener listener = AutoUtils.getOnFocusChangeListener(view);
			if (listener instanceof WrappedListener) {
				OnFocusChangeWrapper wrapper = (OnFocusChangeWrapper) listener;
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
	 * Constructs a wrapper for a native onFocusChange listener with the given delegate
	 * that may be <code>null</code>.
	 */
	public OnFocusChangeWrapper(OnFocusChangeListener originalListener) {
		this.originalListener = originalListener;
	}
	
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Remember the value on gaining focus so it can be compared when focus is lost.
		if (hasFocus)
			originalValue = Utils.getValue(view);
		
		try {
			// Recorded before delegating, so the interaction is noted even if the original
			// listener throws.
			AutoInstrument.updateLastInteraction(view, true);
			
			if (originalListener != null)
				originalListener.onFocusChange(view, hasFocus);
		} finally {
			// On losing focus, check whether the value has changed. This is in the
			// finally block so the check happens even if the original listener fails.
			if (!hasFocus) {
				try {
					String newValue = Utils.getValue(view);
					
					// A changed value becomes the baseline for the next comparison. No return here, so an
					// exception from the app's listener still reaches the caller.
					if (!Utils.isEquals(originalValue, newValue))
						originalValue = newValue;
				} catch (Exception e) {
					AndroidCSA.getLogger().logException(e);
				}
			}
		}
	}

}
