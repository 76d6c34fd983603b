/*
 * Derives analytics attributes from Android views: a display name, a resource-entry identifier, a
 * string value and a ControlType category. Each is chosen by testing the view's class in a fixed
 * order, because widgets subclass one another: CompoundButton and Button extend TextView, and
 * RatingBar extends ProgressBar. Form names and identifiers come from walking from the view's
 * parent up to the top of the hierarchy. It also writes a device-id cookie for a list of WebView
 * domains and shows a dialog with the current session number and key.
 */
package com.ixmefen.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixmefen.util.ControlType;

import java.util.Calendar;

/**
 * Optional service used to auto-generate event attributes and metadata. Can be overridden to accomplish custom needs.
 */
public class DefaultIntegrationService extends AbstractIntegrationService {

	/**
	 * Checkable buttons report their label text, any other TextView reports its hint rather than
	 * its content, and every other view gives null.
	 */
	public CharSequence getName(View view) {
		// If CompoundButton, get the text
		if (view instanceof CompoundButton) {
            return Utils.toString(((CompoundButton) view).getText());
		}

		if (view instanceof TextView) {
            return Utils.toString(((TextView) view).getHint());
		}

		return null;
	}

	public CharSequence getIdentifier(View view) {
		int id = view.getId();
		// Views without an id return null here, since looking up the resource entry name of NO_ID
		// would throw.
		if (id == View.NO_ID) {
			return null;
		}
		
		return view.getResources().getResourceEntryName(id);
	}

	public CharSequence getFormName(View formView) {
		return getParentNameHierarchy(formView);
	}

	public CharSequence getFormIdentifier(View formView) {
		return getParentIdHierarchy(formView);
	}

	public CharSequence getValue(View view) {
		// When isPassword holds, the view's content is never read.
		if (isPassword(view)) {
			return "***";
		}
		
		// Handle Spinner views specially
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
            Object selected = spinner.getSelectedItem();
            return selected == null ? null : Utils.toString(selected.toString());
		}
		
		// If CompoundButton, get whether the value is checked
		if (view instanceof CompoundButton) {
            CompoundButton btn = (CompoundButton) view;
            return Utils.toString(btn.isChecked());
		}

		// Plain buttons report whether they are pressed at the moment of the call.
		if (view instanceof Button) {
            Button btn = (Button) view;
            return Utils.toString(btn.isPressed());
		}
		
		if (view instanceof TextView) {
            return Utils.toString(((TextView) view).getText());
		}

		// RatingBar is tested before its ancestor ProgressBar, so a rating such as 3.5 is reported
		// instead of the integer progress.
		if (view instanceof RatingBar) {
			return String.valueOf(((RatingBar) view).getRating());
		}
		
		if (view instanceof ProgressBar) {
			return String.valueOf(((ProgressBar) view).getProgress());
		}

		// Views matching none of the tests, such as a bare ImageView, log a warning and give null.
		AndroidCSA.getLogger().logInstrumentationWarning("Unhandled View class [" + view.getClass() + "]");

		return null;
	}

	public static String getParentNameHierarchy(View v) {
		return getParentNameHierarchy(v.getParent());
	}

	/**
	 * Walks from the given parent to the top, appending "/" plus each level's name, innermost
	 * first. Unnamed levels and parents that are not Views add only the slash. Example: parent
	 * "form", its parent "screen", then a non-View root gives "/form/screen/". A null start gives
	 * "".
	 */
	public static String getParentNameHierarchy(ViewParent v) {
		StringBuilder builder = new StringBuilder();

		while (v != null) {
			builder.append("/");

			if (v instanceof View) {
				String n = Utils.getName((View) v);
				if (n != null)
					builder.append(n);
			}

			v = v.getParent();
		}

		return builder.toString();
	}

	public static String getParentIdHierarchy(View view) {
		return getParentIdHierarchy(view.getParent());
	}

	/**
	 * Same walk as getParentNameHierarchy but with identifiers, so a container without an id
	 * leaves an empty segment, as in "/form//".
	 */
	public static String getParentIdHierarchy(ViewParent viewParent) {
		StringBuilder builder = new StringBuilder();

		while (viewParent != null) {
			builder.append("/");

			if (viewParent instanceof View) {
				String idString = Utils.getIdentifier((View) viewParent);
				if (idString != null)
					builder.append(idString);
			}

			viewParent = viewParent.getParent();
		}

		return builder.toString();
	}

	/**
	 * Checked in order so subclasses win: AdapterView (including Spinner), ProgressBar and its
	 * subclasses, and date or time pickers count as SELECT before the button and text tests. A
	 * CompoundButton that is neither checkbox nor radio counts as BUTTON, and ImageButton is
	 * tested before its parent ImageView. Unmatched views give null.
	 */
	public ControlType getControlType(View view) {
		if (isPassword(view)) {
			return ControlType.PASSWORD;
		}
		
		if ((view instanceof AdapterView<?>) || (view instanceof ProgressBar) || (view instanceof DatePicker) || (view instanceof TimePicker)) {
			return ControlType.SELECT;
		}

		if (view instanceof CompoundButton) {
			// Check to see if it's a check box or a radio button
			if (view instanceof CheckBox) {
				return ControlType.CHECKBOX;
			}
			else if (view instanceof RadioButton) {
				return ControlType.RADIO;
			}

			return ControlType.BUTTON;
		}

		if (view instanceof Button) {
			return ControlType.BUTTON;
		}

		if (view instanceof TextView) {
			return ControlType.TEXT;
		}

		if (view instanceof RatingBar) {
			return ControlType.SELECT;
		}

		if (view instanceof ImageButton) {
			return ControlType.BUTTON;
		}

		if (view instanceof ImageView) {
			return ControlType.IMAGE;
		}
		
		return null;
	}

	@Override
	void shareDeviceIdWithWebViewDomains(String domains, String deviceId) throws Exception {
		// Create expiration date for cookies
		Calendar calendar = Calendar.getInstance();
		// Cookies expire 30 days from now; the date is written in Date.toString() format.
		calendar.add(Calendar.DAY_OF_MONTH, 30);
		
		String[] domainList = Utils.getDomains(domains);

		// Set a cookie in the global CookieManager
		if (deviceId != null && !deviceId.isEmpty() && domainList != null) {
			CookieManager manager = CookieManager.getInstance();
			manager.setAcceptCookie(true);
			
			for (String d : domainList) {
				// The device id itself forms the first cookie pair, and every listed domain gets
				// the same entry at path /.
				manager.setCookie(d, deviceId + ";expires=" + calendar.getTime() + ";path=/");
			}
		}
	}

	@Override
	void showSessionIdentificationAlert(Activity currentActivity, String sessionNumber, String sessionKey) {
		// Any missing argument means no dialog is shown.
		if (currentActivity == null || sessionNumber == null || sessionKey == null) {
			return;
		}

		TextView text = new TextView(currentActivity);
		text.setText("Session Number: " + sessionNumber + "\n\nSession Key:\n" + sessionKey);
		// Selectable text lets the user copy the session key out of the dialog.
		text.setTextIsSelectable(true);

		AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
		dialog.setTitle("Current Session Identifier");
		dialog.setView(text);
		// The OK button only cancels, which closes the dialog.
		dialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		dialog.show();
	}
}
