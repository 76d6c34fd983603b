package com.ixmefen.android.automatic;

import android.view.View;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;

import com.ixmefen.android.AndroidCSA;
import com.ixmefen.android.EventFiltering;
import com.ixmefen.android.automatic.ListenerStates.ListenerType;

/**
 * A wrapper for native onRatingBarChange listeners, such that when it is set as
 * a native listener, it will send a list item select event.
 */
public class OnRatingBarChangeWrapper implements OnRatingBarChangeListener, WrappedListener {
	/**
	 * Delegate run after the event is sent. It may be null.
	 */
	private final OnRatingBarChangeListener originalListener;
	
	/**
	 * Adds this wrapper to the supplied view if appropriate.  Returns <code>true</code>
	 * if the view already has a listener attached to it.
	 */
	public static boolean wrap(View view, ListenerStates states) {
		// Views that are not RatingBars are rejected before any listener lookup and report false.
		if (!(view instanceof RatingBar))
			return false;
		final RatingBar ratingBar = (RatingBar) view;
		
		try {
			OnRatingBarChangeListener originalListener = AutoUtils.getOnRatingBarChangeListener(ratingBar);
			// Already wrapped. Returning true prevents a second wrapper, which would report each
			// change twice.
			if (originalListener instanceof WrappedListener)
				return true;
			
			// Only wrap if permitted
			boolean hasListener = (originalListener != null);
			// Rating bars are gated by ITEM_SELECT because a rating change is reported as a list
			// item select.
			if (!states.isWrapPermitted(ListenerType.ITEM_SELECT, hasListener))
				return false;
			
			ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeWrapper(originalListener));
			// Every permitted RatingBar is wrapped whether or not it had a listener. The result
			// only says whether it had one.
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
		if (!(view instanceof RatingBar))
			return;
		final RatingBar ratingBar = (RatingBar) view;
		
		try {
			OnRatingBarChangeListener listener = AutoUtils.getOnRatingBarChangeListener(ratingBar);
			if (listener == null)
				return;
			
			if (listener instanceof WrappedListener)
				ratingBar.setOnRatingBarChangeListener(((OnRatingBarChangeWrapper) listener).originalListener);
		} catch (Exception e) {
			AndroidCSA.getLogger().logException(e);
		}
	}

	/**
	 * Identifies if the given view has an original listener, either directly or
	 * embedded in a wrapper.
	 */
	public static boolean isOriginalListenerPresent(View view) {
		if (!(view instanceof RatingBar))
			return false;
		final RatingBar ratingBar = (RatingBar) view;
		
		try {
			OnRatingBarChangeListener listener = AutoUtils.getOnRatingBarChangeListener(ratingBar);
			if (listener instanceof WrappedListener) {
				OnRatingBarChangeWrapper wrapper = (OnRatingBarChangeWrapper) listener;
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
	 * Constructs a wrapper for a native onRatingBarChange listener with the given delegate
	 * that may be <code>null</code>.
	 */
	public OnRatingBarChangeWrapper(OnRatingBarChangeListener originalListener) {
		this.originalListener = originalListener;
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// Every change is reported, including programmatic ones where fromUser is false. The
		// delegate runs in finally, so it still sees the change if reporting throws.
		try {
			AutoInstrument.updateLastInteraction(ratingBar, false);
			AndroidCSA.sendListItemSelect(ratingBar, EventFiltering.SERVER_SIDE_RULES);
		} catch (Exception e) {
			AndroidCSA.getLogger().logException(e);
		} finally {
			if (originalListener != null)
				originalListener.onRatingChanged(ratingBar, rating, fromUser);
		}
	}
}
