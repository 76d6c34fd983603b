package com.ixmefen.android.automatic;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ixmefen.android.AndroidCSA;
import com.ixmefen.android.EventFiltering;

/**
 * A Decorator for OnClickListener that reports clicks before passing them on
 * to the original listener.
 */
public class OnClickWrapper implements OnClickListener, WrappedListener {

	/**
	 * Attempt to wrap click listeners on the configured Views. Respect any
	 * client restrictions and take care not to wrap over existing, unwrapped
	 * listeners. Mark the listener we set as specially wrapped to avoid
	 * wrapping it again.
	 * 
	 * @param view
	 *            The View to wrap.
	 * @param wrapClientPermissions
	 *            The ListenerType access configured by clients.
	 * @param requireExistingListener
	 *            Do nothing unless a listener already exists
	 * @return True if an existing listener or touch handling was found.
	 */
	public static boolean wrap(View view, ListenerStates wrapClientPermissions, boolean requireExistingListener) {
		return wrap(view, wrapClientPermissions, null, requireExistingListener);
	}

	/**
	 * Attempt to wrap click listeners on the configured Views. Respect any
	 * client restrictions and take care not to wrap over existing, unwrapped
	 * listeners. Mark the listener we set as specially wrapped to avoid
	 * wrapping it again.
	 * 
	 * @param view
	 *            The View to wrap.
	 * @param wrapClientPermissions
	 *            The ListenerType access configured by clients.
	 * @param parentDialog
	 *            The parentDialog of this view.
	 * @param requireExistingListener
	 *            Do nothing unless a listener already exists
	 * @return True if an existing listener or touch handling was found.
	 */
	public static boolean wrap(View view, ListenerStates wrapClientPermissions, Dialog parentDialog,
			boolean requireExistingListener) {
		// Decision order: our own wrapper or a com.htc.internal listener counts as handled. Then
		// requireExistingListener, then overridden onDraw, onTouchEvent or onDrag. Then
		// permissions. A wrapper is set only on a Button or a view with an existing listener,
		// never on EditText or ViewGroup.
		try {
			// -
			// get existing listeners
			// -
			OnClickListener onClickListener = AutoUtils.getOnClickListener(view);

			// -
			// previous wrapped
			// -
			if (onClickListener instanceof WrappedListener) {
				// Returning true here stops a second wrapper from nesting around the first.
				return true;
			} else if (onClickListener != null) {
				try {
					String className = onClickListener.getClass().getCanonicalName();
					// getCanonicalName is null for anonymous and local classes, hence the null
					// check.
					if (className != null && className.startsWith("com.htc.internal")) {
						// leave HTC internal listeners alone
						return true;
					}
				} catch (Exception e) {
					// ignore and carry on
				}
			}

			// -
			// does a preexisting listener exist for this access
			// -
			boolean hasExistingClickListener = AutoUtils.hasExistingClickListener(view);

			// -
			// if we require an existing, we fail
			// -
			if (requireExistingListener && !hasExistingClickListener) {
				// Any of click, long-click, touch or drag listeners counts, so a view with only a
				// touch listener passes this check.
				return false;
			}

			// -
			// is onDraw, onDrag, or onTouch overridden.
			// -
			if (AutoUtils.isOverriddenOnDrawMethodPresent(view)) {
				// A view handling input through its own overrides is left unwrapped but reported
				// as handled.
				return true;
			}
			// -
			// Check if onTouch listener is "overridden"
			// -
			if (AutoUtils.isOverriddenOnTouchMethodPresent(view)) {
				return true;
			}
			// -
			// Check if onDrag listener is "overridden"
			// -
			if (AutoUtils.isOverriddenOnDragMethodPresent(view)) {
				return true;
			}

			// -
			// client is attempting to prevent us from wrapping the specified
			// type.
			// -
			if (wrapClientPermissions.isWrapPermitted(ListenerStates.ListenerType.CLICK, hasExistingClickListener) == false) {
				return false;
			} else if (view instanceof EditText) {
				// don't set or wrap for EditText
			} else if (view instanceof ViewGroup) {
				// skip ViewGroups
			} else if (view instanceof Button || hasExistingClickListener) {
				// set our new "wrapped" listener then delegate any processing
				view.setOnClickListener(new OnClickWrapper(onClickListener, parentDialog));
			}

			// -
			// return if there was one
			// -
			return hasExistingClickListener;
		} catch (Exception e) {
			// Failures are logged and reported as no existing listener.
			AndroidCSA.getLogger().logException(e);
			return false;
		}
	}

	/**
	 * Remove the wrapping for this view.
	 * 
	 * @param androidView
	 *            The androidView whose click listener is being unwrapped.
	 */
	public static void unwrap(View androidView) {
		try {
			// -
			// get existing listener
			// -
			OnClickListener onClickListener = AutoUtils.getOnClickListener(androidView);
			// -
			// we are already there
			// -
			if (onClickListener == null) {
				return;
			}
			// -
			// replace wrapped with delegate
			// -
			if (onClickListener instanceof WrappedListener) {
				OnClickWrapper wrapper = (OnClickWrapper) onClickListener;
				// Restores the listener the wrapper held, which is null for a Button that had
				// none.
				androidView.setOnClickListener(wrapper.originalOnClickListener);
			}
		} catch (Exception e) {
			AndroidCSA.getLogger().logException(e);
		}
	}

	/**
	 * Is an original click listener present for this view.
	 * 
	 * @param view
	 *            The view to query.
	 */
	public static boolean isOriginalListenerPresent(View view) {
		OnClickListener onClickListener;
		try {
			onClickListener = AutoUtils.getOnClickListener(view);
			if (onClickListener instanceof WrappedListener) {
				// A wrapper around null counts as no original listener.
				return ((OnClickWrapper) onClickListener).originalOnClickListener != null;
			}
		} catch (Exception e) {
			AndroidCSA.getLogger().logException(e);
			return false;
		}

		return onClickListener != null;
	}

	/** The originally set OnClickListener */
	private final OnClickListener originalOnClickListener;

	/** The parent dialog if this instance is inside a dialog */
	private final Dialog parentDialog;

	/**
	 * Decorator wrapper for an existing OnClickListener with no dialog
	 * component
	 * 
	 * @param originalOnClickListener
	 *            The delegate for the original listener.
	 */
	public OnClickWrapper(OnClickListener originalOnClickListener) {
		this(originalOnClickListener, null);
	}

	/**
	 * Decorator wrapper for an existing OnClickListener
	 * 
	 * @param originalOnClickListener
	 *            The delegate for the original listener.
	 * @param parentDialog
	 *            The dialog to dismiss when there is no original listener.
	 */
	public OnClickWrapper(OnClickListener originalOnClickListener, Dialog parentDialog) {
		this.originalOnClickListener = originalOnClickListener;
		this.parentDialog = parentDialog;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick (android.view.View)
	 */
	public void onClick(View view) {
		// -
		// prevent break on user code
		// -
		try {
			// Recording runs inside try, so a failure there never stops the app's own handler in
			// finally.
			AutoInstrument.updateLastInteraction(view, false);
			// -
			// send the click event
			// -
			AndroidCSA.sendClickEvent(view, EventFiltering.SERVER_SIDE_RULES);
		} catch (Exception e) {
			AndroidCSA.getLogger().logException(e);
		} finally {
			// -
			// pass on to the client
			// -
			if (originalOnClickListener != null) {
				// Exceptions from the app's listener are not caught here. Without an original
				// listener, a click inside a dialog dismisses it; with one, dismissal is left to
				// that listener.
				originalOnClickListener.onClick(view);
			}
			else if(parentDialog != null)
			{
				parentDialog.dismiss();
			}
		}
	}
}
