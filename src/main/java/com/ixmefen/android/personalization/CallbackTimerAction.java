/*
 * Action telling the client when to call back, built from a response element that carries
 * csaCallbackTime.
 */
package com.ixmefen.android.personalization;

import org.json.JSONObject;

public class CallbackTimerAction extends AbstractAction
{
   CallbackTimerAction(long callbackTimestampMillis, long csaNumber)
   {
      this.callbackTimestampMillis = callbackTimestampMillis;
      this.csaNumber = csaNumber;
   }
   
   private final long callbackTimestampMillis;
   
   private final long csaNumber;
   
   public long getCallbackTimestampMillis()
   {
      return callbackTimestampMillis;
   }
   
   public long getCsaNumber()
   {
      return csaNumber;
   }
   
   public static CallbackTimerAction getCallbackActionFromJson(JSONObject actionObject)
   {
      // csaCallbackTime is a delay added to the clock at parse time, so a value of 5000 parsed at
      // 1,000,000 ms gives 1,005,000.
      long callbackTimestampMillis = System.currentTimeMillis() + actionObject.getLong("csaCallbackTime");
      long csaNumber = actionObject.getLong("csaNumber");
      return new CallbackTimerAction(callbackTimestampMillis, csaNumber);
   }
}
