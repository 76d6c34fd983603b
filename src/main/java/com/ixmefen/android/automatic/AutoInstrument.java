package com.ixmefen.android.automatic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixmefen.android.AndroidCSA;
import com.ixmefen.android.EventFiltering;
import com.ixmefen.android.InstrumentationType;
import com.ixmefen.android.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AutoInstrument {
	private static final ListenerStates.ListenerType[] NULL_LISTENER_TYPES = new ListenerStates.ListenerType[0];

	/**
	 * Read each time a click, long-click or touch wrapper is attached, so a change affects only
	 * views instrumented afterwards.
	 */
	private static boolean attachListenerWhenOtherListenerPresentOnly = true;
	// used to keep track of the last component for which a text change has not been sent yet
	private static WeakReference<View> lastTextChangeComponent = null;

	private static final ArrayList<RefelectedAutoinstrumentationImpl> reflectionBasedAutoinstrumentationOptionsList =
			new ArrayList<>();
	static {

		// TabLayout support is added only when the design library's TabLayout class is present.
		// Both classes are resolved by name, so a missing class leaves the list empty instead of
		// failing class initialisation.
		try {
			Class.forName("android.support.design.widget.TabLayout");
			try {
				RefelectedAutoinstrumentationImpl tabLayoutAutoinstrumentationOptionsInstance =
						(RefelectedAutoinstrumentationImpl) Class.forName(
								"com.ixmefen.android.automatic.TabSelectedAutoinstrumentationImpl"
						).newInstance();
				reflectionBasedAutoinstrumentationOptionsList.add(tabLayoutAutoinstrumentationOptionsInstance);
			} catch (ClassNotFoundException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InstantiationException ignored) {
			}
		} catch (ClassNotFoundException ignored) {
		}
	}

	public static void setAttachListenerWhenOtherListenerPresentOnly(boolean attachListenerWhenOtherListenerPresentOnly) {
		AutoInstrument.attachListenerWhenOtherListenerPresentOnly = attachListenerWhenOtherListenerPresentOnly;
	}

	public static boolean isAttachListenerWhenOtherListenerPresentOnly() {
		return attachListenerWhenOtherListenerPresentOnly;
	}

	public static void instrument(Activity activity) {
		try {
			if (activity == null) {
				// don't throw exception here, don't normally want to crash the user's app
				return;
			}

			// Each entry point starts from a fresh ListenerStates, so no state carries over
			// between separate instrumentation passes.
			instrument(activity.getWindow().getDecorView().getRootView(), new ListenerStates());
		} catch (Exception e) {
			// The cause is re-wrapped with its message so the logged exception keeps the original
			// as its cause.
			AndroidCSA.getLogger().logException(new Exception(e.getMessage(), e));
		}
	}

	public static void instrument(DialogFragment dialogFragment) {
		// A null view or dialog is tolerated: instrument(View) returns on null, and a null dialog
		// fails the AlertDialog check.
		instrument(dialogFragment.getView(), new ListenerStates());
		// also need to wrap buttons
		instrumentDialogButtons(dialogFragment.getDialog());
	}

	private static void instrumentDialogButtons(Dialog dialog) {
		if (dialog instanceof AlertDialog) {
			AlertDialog alertDialog = (AlertDialog) dialog;

			// Each button gets its own fresh ListenerStates and is wrapped only when it exists and
			// full instrumentation is permitted.
			Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (button != null && Utils.getInstrumentationPermitted(button).equals(InstrumentationType.ALL)) {
				OnClickWrapper.wrap(button, new ListenerStates(), dialog, attachListenerWhenOtherListenerPresentOnly);
			}

			button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (button != null && Utils.getInstrumentationPermitted(button).equals(InstrumentationType.ALL)) {
				OnClickWrapper.wrap(button, new ListenerStates(), dialog, attachListenerWhenOtherListenerPresentOnly);
			}

			button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			if (button != null && Utils.getInstrumentationPermitted(button).equals(InstrumentationType.ALL)) {
				OnClickWrapper.wrap(button, new ListenerStates(), dialog, attachListenerWhenOtherListenerPresentOnly);
			}
		}
	}

	public static void instrument(Dialog dialog) {
		// records button and list view clicks in AlertDialogs
		if (dialog instanceof DatePickerDialog) {
			return;
		}

		if (dialog instanceof TimePickerDialog) {
			return;
		}

		if (dialog instanceof AlertDialog) {
			ListView listView = ((AlertDialog) dialog).getListView();

			// A list dialog has only its list instrumented; otherwise the custom content view is
			// used if present. Buttons are handled in both cases.
			if (listView != null) {
				instrument(listView, new ListenerStates());
			} else {
				View decorView = dialog.findViewById(android.R.id.custom);

				if (decorView != null) {
					instrument(decorView, new ListenerStates());
				}
			}

			instrumentDialogButtons(dialog);
		}
	}

	/**
	 * Collects, from this view and each ancestor up to the root view, the listener types that
	 * already have an app listener. The root check comes before the parent cast, so recursion
	 * stops at the root.
	 */
	static ListenerStates getListenerStateForHierarchy(View view, ListenerStates prevState) {
		View activityView = view.getRootView();

		ArrayList<ListenerStates.ListenerType> listenerTypes =
				new ArrayList<ListenerStates.ListenerType>();

		if (OnClickWrapper.isOriginalListenerPresent(view)) {
			listenerTypes.add(ListenerStates.ListenerType.CLICK);
		}
		if (CelebrusTextWatcher.isOriginalListenerPresent(view)) {
			listenerTypes.add(ListenerStates.ListenerType.KEY);
		}
		if (OnFocusChangeWrapper.isOriginalListenerPresent(view)) {
			listenerTypes.add(ListenerStates.ListenerType.FOCUS);
		}
		if (OnRatingBarChangeWrapper.isOriginalListenerPresent(view)) {
			listenerTypes.add(ListenerStates.ListenerType.ITEM_SELECT);
		}
		if (OnSeekBarChangeWrapper.isOriginalListenerPresent(view)) {
			listenerTypes.add(ListenerStates.ListenerType.SEEK);
		}
		if (OnLongClickWrapper.isOriginalListenerPresent(view)) {
			listenerTypes.add(ListenerStates.ListenerType.LONG_CLICK);
		}

		ListenerStates newState = prevState.deriveAddListener(false,
				listenerTypes.toArray(NULL_LISTENER_TYPES));

		if (view.equals(activityView)) {
			return newState;
		}

		return getListenerStateForHierarchy((View) view.getParent(), newState);
	}

	/**
	 * A click listener leads to click and long-click wrappers. A touch listener with no click
	 * listener leads to a touch wrapper only. A view with neither gets click and long-click
	 * wrappers.
	 */
	static void addClickOrTouchWrappers(View view, ListenerStates listenerStates, boolean attachListenerWhenOriginalPresent) {
		try {
			View.OnClickListener existingOnClickListener = AutoUtils.getOnClickListener(view);
			View.OnTouchListener existingOnTouchListener = AutoUtils.getOnTouchListener(view);

			if (existingOnClickListener != null) {
				OnClickWrapper.wrap(view, listenerStates, attachListenerWhenOriginalPresent);
				OnLongClickWrapper.wrap(view, listenerStates, attachListenerWhenOriginalPresent);
			} else if (existingOnTouchListener != null) {
				OnTouchWrapper.wrap(view, listenerStates, attachListenerWhenOriginalPresent);
			} else {
				OnClickWrapper.wrap(view, listenerStates, attachListenerWhenOriginalPresent);
				OnLongClickWrapper.wrap(view, listenerStates, attachListenerWhenOriginalPresent);
			}
		} catch (Exception e) {
			// don't throw exception here, don't normally want to crash the user's app
			AndroidCSA.getLogger().logException(new Exception(e.getMessage(), e));
		}
	}

	/** Instrument this view's hierarchy.<br/>
	 *
	 * If the given view is a ViewGroup, a separate method handles it and its children.  Otherwise,
	 * if full instrumentation is permitted for the view, the view is wrapped with listeners.
	 * @param view
	 */
	static void instrument(View view, ListenerStates listenerStates) {
		try {
			if (view == null) {
				// don't throw exception here, don't normally want to crash the user's app
				return;
			}

			if (view instanceof ViewGroup) {
				instrumentGroup((ViewGroup) view, listenerStates);
			} else {
				AndroidCSA.getLogger().logInstrumenting(view);

				InstrumentationType instrumentationPermitted = Utils.getInstrumentationPermitted(view);

				// Views without full permission are left untouched.
				if (instrumentationPermitted.equals(InstrumentationType.ALL)) {
					addClickOrTouchWrappers(view, listenerStates, attachListenerWhenOtherListenerPresentOnly);

					CelebrusTextWatcher.wrap(view, listenerStates);
					OnFocusChangeWrapper.wrap(view, listenerStates);
					OnRatingBarChangeWrapper.wrap(view, listenerStates);
					OnSeekBarChangeWrapper.wrap(view, listenerStates);
				}
			}
		} catch (Exception e) {
			// don't throw exception here, don't normally want to crash the user's app
			AndroidCSA.getLogger().logException(new Exception(e.getMessage(), e));
		}
	}

	static void deinstrument(View view) {
		try {
			if (view == null) {
				// don't throw exception here, don't normally want to crash the user's app
				return;
			}

			if (view instanceof ViewGroup) {
				deinstrumentGroup((ViewGroup) view);
			} else {
				// we don't know what the view was wrapped with, so attempt to unwrap it all
				OnClickWrapper.unwrap(view);
				CelebrusTextWatcher.unwrap(view);
				OnFocusChangeWrapper.unwrap(view);
				OnRatingBarChangeWrapper.unwrap(view);
				OnSeekBarChangeWrapper.unwrap(view);
				OnLongClickWrapper.unwrap(view);
				OnTouchWrapper.unwrap(view);
			}
		} catch (Exception e) {
			// don't throw exception here, don't normally want to crash the user's app
			AndroidCSA.getLogger().logException(new Exception(e.getMessage(), e));
		}
	}

	static void instrumentUsingReflectionBasedAutoinstrumentationOptions(ViewGroup parent) {
		for (RefelectedAutoinstrumentationImpl reflectedOptionsInstance: reflectionBasedAutoinstrumentationOptionsList) {
			reflectedOptionsInstance.instrument(parent);
		}
	}
	
	static void instrumentGroup(ViewGroup parent, ListenerStates listenerStates) {
		// Spinners and AdapterViews get their item listeners wrapped, WebViews and Menus are skipped,
		// any other group is wrapped and its children are instrumented recursively

		AndroidCSA.getLogger().logInstrumenting(parent);

		InstrumentationType instrumentationPermitted = Utils.getInstrumentationPermitted(parent);

		// A group without full permission is skipped with its whole subtree, even children that
		// would be permitted.
		if (instrumentationPermitted.equals(InstrumentationType.ALL)) {
			// Spinner is checked before AdapterView because Spinner is an AdapterView. Neither has
			// its children walked.
			if (parent instanceof Spinner) {
				SpinnerOnItemSelectedWrapper.wrap((Spinner) parent);
				return;
			}

			if (parent instanceof AdapterView) {
				AdapterViewOnItemClickWrapper.wrap((AdapterView) parent);
				return;
			}

			// WebViews and Menus end the walk; their children are never instrumented.
			if (parent instanceof WebView) {
				return;
			}

			if (parent instanceof Menu) {
				return;
			}

			instrumentUsingReflectionBasedAutoinstrumentationOptions(parent);

			HierarchyTreeChangeWrapper.wrap(parent);

			// Types whose wrap call returned true for this group are added to the state handed to
			// every child.
			ArrayList<ListenerStates.ListenerType> listenerTypes =
					new ArrayList<ListenerStates.ListenerType>();

			if (OnClickWrapper.wrap(parent, listenerStates, attachListenerWhenOtherListenerPresentOnly)) {
				listenerTypes.add(ListenerStates.ListenerType.CLICK);
			}

			if (CelebrusTextWatcher.wrap(parent, listenerStates)) {
				listenerTypes.add(ListenerStates.ListenerType.KEY);
			}

			if (OnFocusChangeWrapper.wrap(parent, listenerStates)) {
				listenerTypes.add(ListenerStates.ListenerType.FOCUS);
			}

			if (OnRatingBarChangeWrapper.wrap(parent, listenerStates)) {
				listenerTypes.add(ListenerStates.ListenerType.ITEM_SELECT);
			}

			if (OnSeekBarChangeWrapper.wrap(parent, listenerStates)) {
				listenerTypes.add(ListenerStates.ListenerType.SEEK);
			}

			if (OnLongClickWrapper.wrap(parent, listenerStates, attachListenerWhenOtherListenerPresentOnly)) {
				listenerTypes.add(ListenerStates.ListenerType.LONG_CLICK);
			}

			ListenerStates newListenerStates = listenerStates.deriveAddListener(false,
					listenerTypes.toArray(NULL_LISTENER_TYPES));

			// recursively do this for all the views contained
			for (int i = parent.getChildCount() - 1; i >= 0; i--) {
				instrument(parent.getChildAt(i), newListenerStates);
			}
		}
	}

	/**
	 * Unlike instrumentGroup, this has no permission check and does not stop at Menus, so children
	 * are unwrapped under any setting.
	 */
	static void deinstrumentGroup(ViewGroup parent) {
		if (parent instanceof Spinner) {
			SpinnerOnItemSelectedWrapper.unwrap(parent);
			return;
		}

		if (parent instanceof AdapterView) {
			AdapterViewOnItemClickWrapper.unwrap(parent);
			return;
		}

		if (parent instanceof WebView) {
			// WebViews are not instrumented, so there is nothing to unwrap
			return;
		}

		// The group's own click and other listeners are not unwrapped here; only its children go
		// through the per-listener unwraps.
		HierarchyTreeChangeWrapper.unwrap(parent);

		// recursively do this for all the views contained
		for (int i = parent.getChildCount() - 1; i >= 0; i--) {
			deinstrument(parent.getChildAt(i));
		}
	}

	/**
	 * Tracks at most one pending EditText through a weak reference and sends its text-change event
	 * only when interaction moves to another view. Non-EditText interactions flush and clear it. A
	 * different EditText flushes the old one and becomes pending. The same EditText keeps it
	 * pending.
	 */
	static void updateLastInteraction(View interactionView, boolean fromEditText) {
		try {
			if (!fromEditText) {
				// non-EditText interaction

				// check if last Interaction is an EditText interaction
				if (lastTextChangeComponent != null) {
					// If the field has already been collected, nothing is sent and the stale
					// reference is kept.
					View lastView = lastTextChangeComponent.get();
					if (lastView != null) {
						// send event that signalizes the last interaction - onTextChange
						AndroidCSA.sendTextChangeEvent(lastView, EventFiltering.SERVER_SIDE_RULES);
						// also signalize that the last interaction was NOT EditText interaction
						lastTextChangeComponent = null;
					}
				}
			} else if (interactionView instanceof EditText) {
				// EditText interaction
				// check if last Interaction is an EditText interaction
				if (lastTextChangeComponent != null && lastTextChangeComponent.get() != null) {
					// Repeated changes on the same EditText send nothing and leave it pending.
					View lastView = lastTextChangeComponent.get();
					// if last interaction was another EditText interaction, check if its the same component
					if (lastView != null && lastView != interactionView) {
						// last interaction is NOT the same component as the current one
						// create an event signifying that the last component's text has changed
						AndroidCSA.sendTextChangeEvent(lastView, EventFiltering.SERVER_SIDE_RULES);
						// store the current component as the last EditText interaction
						lastTextChangeComponent = new WeakReference<View>(interactionView);
					}
				} else {
					// last interaction was NOT EditText, so currently it's first
					// store the component that is currently being changed
					lastTextChangeComponent = new WeakReference<View>(interactionView);
				}
			} else {
				// text change on a view that is not an EditText
				if (lastTextChangeComponent != null) {
					View lastView = lastTextChangeComponent.get();
					// Flushed only when the change comes from another view; a change on the
					// pending view itself leaves it pending.
					if (lastView != null && lastView != interactionView) {
						AndroidCSA.sendTextChangeEvent(lastView, EventFiltering.SERVER_SIDE_RULES);
						lastTextChangeComponent = null;
					}
				}
			}
		} catch (Exception e) {
			// don't throw exception here, don't normally want to crash the user's app
			AndroidCSA.getLogger().logException(new Exception(e.getMessage(), e));
		}
	}

	// this class can't be constructed
	private AutoInstrument() {
	}
}
