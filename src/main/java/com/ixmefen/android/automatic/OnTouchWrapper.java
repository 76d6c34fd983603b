package com.ixmefen.android.automatic;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ixmefen.android.AndroidCSA;
import com.ixmefen.android.EventFiltering;
import com.ixmefen.android.automatic.ListenerStates.ListenerType;

/**
 * A wrapper for native OnTouch listeners, such that when it is set as a native
 * listener, a press down is reported as a click event.
 */
public class OnTouchWrapper implements OnTouchListener, WrappedListener {
	/**
	 * Delegate whose return value decides whether the touch is consumed. It may be null.
	 */
	private final OnTouchListener originalOnTouchListener;
	
	/**
	 * Adds this wrapper to the supplied view if it is a Button or has a click listener,
	 * and is not an EditText or ViewGroup. Returns <code>true</code> if there is an
	 * existing click listener, the view is already wrapped, or must not be wrapped.
	 */
	public static boolean wrap(View view, ListenerStates states, boolean requireExistingClick) {
		try {
			// A wrapper here means the view is already instrumented. Returning true keeps it from
			// being wrapped twice.
			OnTouchListener originalListener = AutoUtils.getOnTouchListener(view);
			if (originalListener instanceof WrappedListener)
				return true;

			// Don't wrap listeners from HTC internal classes.
			if (originalListener != null) {
				try {
					String name = originalListener.getClass().getCanonicalName();
					if ((name != null) && name.startsWith("com.htc.internal"))
						return true;
				} catch (Exception e) {
					// Ignore errors
				}
			}
			
			// Don't wrap views that we don't care about.
			boolean hasClickListener = AutoUtils.hasExistingClickListener(view);
			// With requireExistingClick set, views without a click listener are left alone and
			// reported as false.
			if (requireExistingClick) {
				if (!hasClickListener)
					return false;
			}
	
			// Views that override onDraw, onTouchEvent or onDrag are not wrapped.
			if (AutoUtils.isOverriddenOnDrawMethodPresent(view))
				return true;
	
			if (AutoUtils.isOverriddenOnTouchMethodPresent(view))
				return true;
			
			if (AutoUtils.isOverriddenOnDragMethodPresent(view))
				return true;
			
			// Only wrap if permitted
			if (!states.isWrapPermitted(ListenerType.CLICK, hasClickListener))
				return false;
			
			// EditText and containers never get a touch wrapper, but still report whether a click
			// listener exists.
			if ((view instanceof EditText) || (view instanceof ViewGroup))
				return hasClickListener;
	
			// Buttons are wrapped even without a click listener. Other views are wrapped only when
			// they have one.
			if ((view instanceof Button) || hasClickListener)
				view.setOnTouchListener(new OnTouchWrapper(originalListener));
	
			// The result reflects the click listener, not the touch listener.
			return hasClickListener;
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
			OnTouchListener listener = AutoUtils.getOnTouchListener(view);
			if (listener == null)
				return;
			
			if (listener instanceof WrappedListener)
				view.setOnTouchListener(((OnTouchWrapper) listener).originalOnTouchListener);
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
			OnTouchListener listener = AutoUtils.getOnTouchListener(view);
			if (listener instanceof WrappedListener) {
				OnTouchWrapper wrapper = (OnTouchWrapper) listener;
				return (wrapper.originalOnTouchListener != null);
			} else {
				return (listener != null);
			}
		} catch (Exception e) {
			AndroidCSA.getLogger().logException(e);
			return false;
		}
	}

	/**
	 * Creates a wrapping onTouch listener around the original listener, which may be <code>null</code>.
	 */
	public OnTouchWrapper(OnTouchListener originalOnTouchListener) {
		this.originalOnTouchListener = originalOnTouchListener;
	}

	/**
	 * Only the first down of a gesture is reported. Moves, releases and secondary pointers are
	 * ignored, so each press yields one click even if the press is later cancelled.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// A press down is reported as a click.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			try {
				AutoInstrument.updateLastInteraction(view, false);
				AndroidCSA.sendClickEvent(view, EventFiltering.SERVER_SIDE_RULES);
			} catch (Exception e) {
				AndroidCSA.getLogger().logException(e);
			}
		}

		// Returning false without a delegate leaves the event to the view's own handling, such as
		// its click listener.
		if (originalOnTouchListener != null)
			return originalOnTouchListener.onTouch(view, event);
		else
			return false;	// Don't consume the event
	}

}
