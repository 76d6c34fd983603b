package com.ixmefen.android.automatic;

import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.ixmefen.android.AndroidCSA;
import com.ixmefen.android.EventFiltering;
import com.ixmefen.android.automatic.ListenerStates.ListenerType;

/**
 * A wrapper for native onSeekBarChange listeners, such that when it is set as
 * a native listener, it will send a list item select event.
 */
public class OnSeekBarChangeWrapper implements OnSeekBarChangeListener, WrappedListener {
	private final OnSeekBarChangeListener originalListener;
	
	/**
	 * Adds this wrapper to the supplied view if appropriate.  Returns <code>true</code>
	 * if the view already has a listener attached to it.
	 */
	public static boolean wrap(View view, ListenerStates states) {
		if (!(view instanceof SeekBar))
			return false;
		final SeekBar seekBar = (SeekBar) view;
		
		try {
			OnSeekBarChangeListener originalListener = AutoUtils.getOnSeekBarChangeListener(seekBar);
			if (originalListener instanceof WrappedListener)
				return true;
			
			// Only wrap if permitted
			boolean hasListener = (originalListener != null);
			// Gated by the SEEK permission, although a change is reported as a list item select.
			if (!states.isWrapPermitted(ListenerType.SEEK, hasListener))
				return false;
			
			// Wrapped whether or not a listener existed. The return value only reports which.
			seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeWrapper(originalListener));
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
		if (!(view instanceof SeekBar))
			return;
		final SeekBar seekBar = (SeekBar) view;
		
		try {
			OnSeekBarChangeListener listener = AutoUtils.getOnSeekBarChangeListener(seekBar);
			if (listener == null)
				return;
			
			if (listener instanceof WrappedListener)
				seekBar.setOnSeekBarChangeListener(((OnSeekBarChangeWrapper) listener).originalListener);
		} catch (Exception e) {
			AndroidCSA.getLogger().logException(e);
		}
	}

	/**
	 * Identifies if the given view has an original listener, either directly or
	 * embedded in a wrapper.
	 */
	public static boolean isOriginalListenerPresent(View view) {
		if (!(view instanceof SeekBar))
			return false;
		final SeekBar seekBar = (SeekBar) view;
		
		try {
			OnSeekBarChangeListener listener = AutoUtils.getOnSeekBarChangeListener(seekBar);
			if (listener instanceof WrappedListener) {
				OnSeekBarChangeWrapper wrapper = (OnSeekBarChangeWrapper) listener;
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
	 * Constructs a wrapper for a native onSeekBarChange listener with the given delegate
	 * that may be <code>null</code>.
	 */
	public OnSeekBarChangeWrapper(OnSeekBarChangeListener originalListener) {
		this.originalListener = originalListener;
	}

	/**
	 * Tracking start and stop are passed through without recording anything.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (originalListener != null)
			originalListener.onStartTrackingTouch(seekBar);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (originalListener != null)
			originalListener.onStopTrackingTouch(seekBar);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		try {
			// Runs for every progress change, including programmatic ones where fromUser is false.
			// A single drag can therefore send many events.
			AutoInstrument.updateLastInteraction(seekBar, false);
			AndroidCSA.sendListItemSelect(seekBar, EventFiltering.SERVER_SIDE_RULES);
		} catch (Exception e) {
			AndroidCSA.getLogger().logException(e);
		} finally {
			// Delegation sits in finally, so the app's listener sees every change even if
			// reporting throws.
			if (originalListener != null)
				originalListener.onProgressChanged(seekBar, progress, fromUser);
		}
	}
}
