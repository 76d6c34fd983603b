package com.ixmefen.android;

import android.app.Activity;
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
     * Android InputType layout: value & 15 keeps the class bits and value & 4080 (0xFF0) the
     * variation bits. The text password variations 128, 144 and 224 match whatever the class bits
     * are.
     */
    public boolean isMatchToPasswordInputTypeMask(int value) {
        int variation =  value & 15;
        int var = value & 4080;       
         
        if (var == 128) {           
            return true;   
        } else if (var == 144) {            
            return true;  
        } else if (var == 224) {           
            return true;
        } else if (variation == 2 && var == 16) { 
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

    
	/**
	 * A null item yields an empty string, never the text "null".
	 */
	public String getValueForAdapterView(AdapterView adapterView, View view, int position, long id) {
		Object selectedObject = adapterView.getItemAtPosition(position);
		return selectedObject == null ? "" : selectedObject.toString();
	}

	public abstract CharSequence getValue(View view);
    public abstract ControlType getControlType(View view);	       
    
    public InstrumentationType getInstrumentationPermitted(View view) {
    	return InstrumentationType.ALL;
    }
    

    abstract void shareDeviceIdWithWebViewDomains(String deviceId, String domainPattern) throws Exception;    

	abstract void showSessionIdentificationAlert(Activity activity,	String title, String message) throws Exception;	
}
