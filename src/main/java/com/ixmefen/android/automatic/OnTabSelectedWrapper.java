package com.ixmefen.android.automatic;

import android.support.design.widget.TabLayout;

import com.ixmefen.android.AndroidCSA;
import com.ixmefen.android.EventFiltering;
import com.ixmefen.android.Utils;

/**
 * A wrapper for TabLayout.OnTabSelectedListener listeners, such that when it is set as
 * a native listener, it will send a list item select event.
 */
public class OnTabSelectedWrapper implements TabLayout.OnTabSelectedListener, WrappedListener {
	private final TabLayout.OnTabSelectedListener originalListener;
	/**
	 * The selected tab alone does not supply the layout's name, identifiers or selected position,
	 * so the layout is kept here.
	 */
	private final TabLayout tabLayout;
	
	/**
	 * Wraps the supplied TabLayout if appropriate. Additionally, if there is a
	 * listener attached to the pre-existing event, it is remembered and embedded,
	 * and will be called after the event is processed.
	 */
	public static void wrap(TabLayout tabLayout) {
		try {
			TabLayout.OnTabSelectedListener originalListener = getTabLayoutOnTabSelectedListener(tabLayout);
			// Prevents wrapping an already wrapped layout, which would report each selection
			// twice.
			if (originalListener instanceof WrappedListener)
				return;
		
			tabLayout.setOnTabSelectedListener(new OnTabSelectedWrapper(tabLayout, originalListener));
		} catch (Exception e) {
			AndroidCSA.getLogger().logException(e);
		}
	}
	
	/**
	 * Gets the TabLayout.OnTabSelectedListener listener from the given object using reflection,
	 * since TabLayout has no accessor for it.
	 */
	static TabLayout.OnTabSelectedListener getTabLayoutOnTabSelectedListener(final TabLayout tabLayout) throws Exception {
		// Reads the private field by name. Any failure propagates to the caller, and wrap logs it.
		return (TabLayout.OnTabSelectedListener) AutoUtils.getListenerApiLevel1(TabLayout.class, tabLayout, "mOnTabSelectedListener");
	}

	/**
	 * Constructs a wrapper for a native onTabSelected listener with the given delegate
	 * that may be <code>null</code>.
	 */
	public OnTabSelectedWrapper(TabLayout tabLayout, TabLayout.OnTabSelectedListener originalListener) {
		this.tabLayout = tabLayout;
		this.originalListener = originalListener;
	}
	
	public void onTabSelected(TabLayout.Tab tab) {
		try {
			// A null view records the interaction without a specific view.
			AutoInstrument.updateLastInteraction(null, false);
			
			// tab.getText() could be a Spanned, so take a String copy of it now.
			CharSequence text = tab.getText();
			String textString = (text == null) ? null : String.valueOf(text);
			
			// The position comes from the layout rather than the tab.
			AndroidCSA.sendListItemSelect(Utils.getName(tabLayout), Utils.getIdentifier(tabLayout),
					textString, Utils.getFormName(tabLayout), Utils.getFormIdentifier(tabLayout),
					tabLayout.getSelectedTabPosition(), EventFiltering.SERVER_SIDE_RULES);
		} catch (Exception e) {
			AndroidCSA.getLogger().logException(e);
		} finally {
			if (originalListener != null)
				originalListener.onTabSelected(tab);
		}
	}
	
	public void onTabUnselected(TabLayout.Tab tab) {
		// No event is sent on unselection.
		if (originalListener != null)
			originalListener.onTabUnselected(tab);
	}

	public void onTabReselected(TabLayout.Tab tab) {
		// No event is sent on reselection.
		if (originalListener != null)
			originalListener.onTabReselected(tab);
	}
}
