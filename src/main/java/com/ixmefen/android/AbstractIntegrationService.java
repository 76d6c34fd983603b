/*
 * Base for per-toolkit adapters that describe a view to the capture layer. Subclasses supply the
 * view's name, identifier, form, value and control type. Password detection, the text for an
 * adapter-view selection and the default instrumentation level are shared here. isPassword narrows
 * the view to TextView and passes its input type to the mask check, so a view that is not a
 * TextView is never treated as a password.
 */
package com.ixmefen.android;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixmefen.util.ControlType;

public abstract class AbstractIntegrationService {
    public abstract CharSequence getName(View view);
    public abstract CharSequence getIdentifier(View view);
    public abstract CharSequence getFormName(View view);
    public abstract CharSequence getFormIdentifier(View view);

    /**
     * The text password variations match whatever the class bits are.
     */
    public boolean isMatchToPasswordInputTypeMask(int value) {
        // For example, TYPE_CLASS_NUMBER | TYPE_NUMBER_VARIATION_PASSWORD gives class 2 and
        // variation 0x10. The same variation under the text class is the URI variation, which is
        // why the number case also checks the class.
        int inputClass = value & InputType.TYPE_MASK_CLASS;
        int variation = value & InputType.TYPE_MASK_VARIATION;

        if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            return true;
        } else if (variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            return true;
        } else if (variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
            return true;
        } else if (inputClass == InputType.TYPE_CLASS_NUMBER
                && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean isPassword(View view) {
        if (!(view instanceof TextView)) {
            return false;    
        } else {
            int inputType = ((TextView)view).getInputType();
             return isMatchToPasswordInputTypeMask(inputType);
        }
    }     

    
	public String getValueForAdapterView(AdapterView adapterView, View view, int position, long id) {
		Object selectedObject = adapterView.getItemAtPosition(position);
		// A null item yields an empty string rather than null.
		return selectedObject == null ? "" : selectedObject.toString();
	}

	public abstract CharSequence getValue(View view);
    public abstract ControlType getControlType(View view);	       
    
    public InstrumentationType getInstrumentationPermitted(View view) {
    	// Returns ALL for every view; subclasses can override this public method to narrow it.
    	return InstrumentationType.ALL;
    }
    

    abstract void shareDeviceIdWithWebViewDomains(String domains, String deviceId) throws Exception;    

	abstract void showSessionIdentificationAlert(Activity activity,	String sessionNumber, String sessionKey) throws Exception;	
}
