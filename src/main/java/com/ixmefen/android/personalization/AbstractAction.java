/*
 * Turns a parsed server response into action objects: the object overload finds the "actions"
 * array, and the array overload builds one action per element, picking the subtype by the keys
 * present.
 */
package com.ixmefen.android.personalization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AbstractAction
{
   protected AbstractAction()
   {
   }
   
   public static final List<AbstractAction> NULL_LIST = Collections.unmodifiableList(new ArrayList<AbstractAction>());
   
   public static List<AbstractAction> fromJson(JSONObject parsedResponse)
   {
      // Without an "actions" key the shared unmodifiable NULL_LIST comes back, so callers must not
      // add to the result.
      if (!parsedResponse.has("actions"))
         return NULL_LIST;
      return fromJson(parsedResponse.getJSONArray("actions"));
   }
   
   public static List<AbstractAction> fromJson(JSONArray actionsArray)
   {
      List<AbstractAction> actions = new ArrayList<AbstractAction>();
      for (int ii = 0, length = actionsArray.length(); ii < length; ii++)
      {
         JSONObject actionObject = actionsArray.getJSONObject(ii);
         // Elements carrying csaCallbackTime become timer actions; all others are parsed as
         // content actions.
         if (actionObject.has("csaCallbackTime"))
            actions.add(CallbackTimerAction.getCallbackActionFromJson(actionObject));
         else
            actions.add(ContentAction.getContentActionFromJson(actionObject));
      }
      return actions;
   }
}
