package com.ixmefen.android.automatic;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Spinner;

import com.ixmefen.android.AndroidCSA;
import com.ixmefen.android.EventFiltering;

/**
 * A wrapper for native item selection listeners on spinners, such that when it is set as
 * a native listener, it will send a click event.
 */
public class SpinnerOnItemSelectedWrapper implements OnItemSelectedListener, WrappedListener {
	/**
	 * Delegate run after the event is sent. It may be null.
	 */
	private final OnItemSelectedListener originalListener;
	
	/**
	 * Wraps the supplied Spinner if appropriate.  If there is a
	 * listener attached to the pre-existing event, it is remembered and embedded,
	 * and will be called after the event is processed.
	 */
	public static void wrap(Spinner spinner) {
		try {
			// An existing wrapper means the spinner is already instrumented. Returning early
			// prevents each selection being reported twice.
			OnItemSelectedListener originalListener = AutoUtils.getSpinnerOnItemSelectedListener(spinner);
			if (originalListener instanceof WrappedListener)
				return;
			
			spinner.setOnItemSelectedListener(new SpinnerOnItemSelectedWrapper(originalListener));
		} catch (Exception e) {
			AndroidCSA.getLogger().logException(e);
		}
	}

	/**
	 * Removes the CSA wrapper from the supplied view if any, restoring the original listener.
	 */
	public static void unwrap(View view) {
		// Unlike wrap, unwrap accepts any View and ignores anything that is not a Spinner.
		if (!(view instanceof Spinner))
			return;
		final Spinner spinner = (Spinner) view;
		
    	try {
    		AdapterView.OnItemSelectedListener listener = AutoUtils.getSpinnerOnItemSelectedListener(spinner);
    		if (listener == null)
    			return;
			
    		if (listener instanceof WrappedListener) {
    			SpinnerOnItemSelectedWrapper wrapper = (SpinnerOnItemSelectedWrapper) listener;
    			spinner.setOnItemSelectedListener(wrapper.originalListener);
    		}
    	} catch (Exception e) {
    		AndroidCSA.getLogger().logException(e);
    	}
	}

	/**
	 * Identifies if the given view has an original listener, either directly or
	 * embedded in a wrapper.
	 */
	public static boolean isOriginalListenerPresent(View view) {
		if (!(view instanceof Spinner))
			return false;
		final Spinner spinner = (Spinner) view;
		
		try {
			OnItemSelectedListener listener = AutoUtils.getSpinnerOnItemSelectedListener(spinner);
			if (listener instanceof WrappedListener) {
				SpinnerOnItemSelectedWrapper wrapper = (SpinnerOnItemSelectedWrapper) listener;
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
	 * Constructs a wrapper for a native onItemSelected listener with the given delegate
	 * that may be <code>null</code>.
	 */
	public SpinnerOnItemSelectedWrapper(OnItemSelectedListener originalListener) {
		this.originalListener = originalListener;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
    	// The selected row's view is recorded as the interaction, while the click event is sent
    	// for the spinner itself.
    	AutoInstrument.updateLastInteraction(view, false);
		AndroidCSA.sendClickEvent(adapterView, EventFiltering.SERVER_SIDE_RULES);

		if (originalListener != null)
			originalListener.onItemSelected(adapterView, view, position, id);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
		// Clearing the selection sends no event. Only the delegate is told.
		if (originalListener != null)
			originalListener.onNothingSelected(adapterView);
	}

}
