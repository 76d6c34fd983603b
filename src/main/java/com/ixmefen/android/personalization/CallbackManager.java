/*
 * Thread-safe registry that maps each placement key to the callback that shows its content.
 * Registration stores one entry per placement, getCallback rebuilds the key from a ContentAction,
 * and unregistering removes every entry for one callback. All access goes through the object's
 * monitor.
 */
package com.ixmefen.android.personalization;

import java.util.HashMap;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class CallbackManager
{
   public CallbackManager() {}
   
   @GuardedBy("this")
   private final HashMap<CallbackKey, AbstractPersonalizationCallback> keyToCallbackMap = new HashMap<CallbackKey, AbstractPersonalizationCallback>();
   
   public synchronized int getSize()
   {
      return keyToCallbackMap.size();
   }
   
   public synchronized AbstractPersonalizationCallback getCallback(ContentAction contentAction)
   {
      CallbackKey callbackKey = new CallbackKey(contentAction);
      return keyToCallbackMap.get(callbackKey);
   }
   
   public synchronized void registerCallback(AbstractPersonalizationCallback callback, ContentPlacement... contentPlacement)
   {
      for (ContentPlacement contentPlacementElement : contentPlacement)
      {
         CallbackKey callbackKey = new CallbackKey(contentPlacementElement);
         // A later registration for the same target type, target and action replaces the earlier
         // callback.
         keyToCallbackMap.put(callbackKey, callback);
      }
   }
   
   public synchronized void unregisterCallback(AbstractPersonalizationCallback callback)
   {
      // Iterating over a copied key array lets entries be removed during the loop; callbacks are
      // matched by identity, not by equals.
      for (CallbackKey callbackKey : keyToCallbackMap.keySet().toArray(new CallbackKey[0]))
         if (callback == keyToCallbackMap.get(callbackKey))
            keyToCallbackMap.remove(callbackKey);
   }
}
