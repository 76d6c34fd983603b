/*
 * Reports item clicks on an AdapterView by swapping its item-click listener for a wrapper. When a
 * click arrives, the wrapper records the interaction, sends a list-item-select event, and then
 * passes the click on to the app's original listener if there is one. unwrap puts back the
 * listener that was captured at wrap time, and isOriginalListenerPresent looks through the wrapper
 * to that captured listener. Exceptions are logged, not thrown.
 */
package com.ixmefen.android.automatic;

import android.view.View;
import android.widget.AdapterView;

import com.ixmefen.android.AndroidCSA;
import com.ixmefen.android.EventFiltering;

public class AdapterViewOnItemClickWrapper implements AdapterView.OnItemClickListener, WrappedListener {
	/** Wrap the AdapterView's OnItemClickListener with an AdapterViewOnItemClickWrapper, unless the
	 *  AdapterView's listener is already a wrapped listener. A null listener is wrapped as well.
	 * @param adapterView	The AdapterView to wrap.
	 */
	public static void wrap(AdapterView adapterView) {
		try {
			AdapterView.OnItemClickListener existingListener =
					AutoUtils.getAdapterViewOnItemClickListener(adapterView);

			// Without this check, calling wrap twice would nest wrappers and send every click
			// event twice.
			if (existingListener instanceof WrappedListener) {
				// already wrapped - do nothing
				return;
			}

			// A null existing listener is still wrapped, so clicks are reported even when the app
			// set no listener.
			adapterView.setOnItemClickListener(new AdapterViewOnItemClickWrapper(existingListener));
		} catch (Exception e) {
			AndroidCSA.getLogger().logException(e);
		}
	}

	public static void unwrap(View view) {
		if (!(view instanceof AdapterView)) {
			return;
		}

		AdapterView adapterView = (AdapterView) view;

		try {
			AdapterView.OnItemClickListener listener =
					AutoUtils.getAdapterViewOnItemClickListener(adapterView);
			if (listener == null) {
				return;
			}

			if (listener instanceof WrappedListener) {
				// Restores the listener captured at wrap time, which is null if the view had none.
				adapterView.setOnItemClickListener(
						((AdapterViewOnItemClickWrapper) listener).originalListener);
			}
		} catch (Exception e) {
			AndroidCSA.getLogger().logException(e);
		}
	}

	public static boolean isOriginalListenerPresent(View view) {
		if (!(view instanceof AdapterView)) {
			return false;
		}

		AdapterView adapterView = (AdapterView) view;

		try {
			AdapterView.OnItemClickListener listener = AutoUtils.getAdapterViewOnItemClickListener(adapterView);
			if (listener instanceof WrappedListener) {
				// A wrapper around null does not count as a listener being present.
				return ((AdapterViewOnItemClickWrapper) listener).originalListener != null;
			} else {
				return listener != null;
			}
		} catch (Exception e) {
			AndroidCSA.getLogger().logException(e);
			return false;
		}
	}

	private final AdapterView.OnItemClickListener originalListener;

	public AdapterViewOnItemClickWrapper(AdapterView.OnItemClickListener originalListener) {
		this.originalListener = originalListener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Passing false flushes any pending text-change event, so it is sent before this selection
		// event.
		AutoInstrument.updateLastInteraction(view, false);

		AndroidCSA.sendListItemSelect(parent, view, position, id, EventFiltering.SERVER_SIDE_RULES);

		if (originalListener != null) {
			originalListener.onItemClick(parent, view, position, id);
		}
	}
}
