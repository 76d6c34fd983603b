/*
 * Shows content actions inside a WebView by running bundled scripts and handing the action JSON to
 * them. It also exposes a JavaScript bridge that reports content actioned and content clicked
 * events back to AndroidCSA. The WebView is held weakly; once it is gone, the next display request
 * unregisters this callback.
 */
package com.ixmefen.android.personalization;

import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixmefen.android.AndroidCSA;
import com.ixmefen.android.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class WebViewPersonalizationCallback extends AbstractPersonalizationCallback
{
   /**
    * Loaded once at class initialization; a resource that cannot be read is logged and yields an
    * empty script, so class loading still completes.
    */
   private static final String CONTENT_INJECTION_INSERT_JS = getResourceAsString("/com/ixmefen/util/ContentInjectionInsert.min.js");

   private static final String ON_CLICK_JS = getResourceAsString("/javascript/WebPersonalizationCallback.min.js");

   private static String getResourceAsString(String resourceName)
   {
      try
      {
         return Utils.getString(WebViewPersonalizationCallback.class.getResource(resourceName));
      }
      catch (IOException e)
      {
         AndroidCSA.getLogger().logException(e);
         return "";
      }
   }

   public WebViewPersonalizationCallback(WebView webView)
   {
      webViewRef = new WeakReference<WebView>(webView);
      WebSettings webSettings = webView.getSettings();
      webSettings.setJavaScriptEnabled(true);
      // The bridge is named with the same CSA name that the scripts receive in place of
      // SERVERNAME, followed by CallBack.
      webView.addJavascriptInterface(this, getCsaName() + "CallBack");
   }

   private final WeakReference<WebView> webViewRef;

   private String getCsaName()
   {
      return AndroidCSA.getCurrentCSAName() != null ? AndroidCSA.getCurrentCSAName() : "defaultCSAName";
   }

   private void evaluateJavascript(String function)
   {
      WebView webView = webViewRef.get();
      if (webView != null)
         webView.evaluateJavascript(function, null);
   }

   @Override
   public void displayContent(ContentAction contentAction)
   {
      if (webViewRef.get() != null)
      {
         // The two bundled scripts run first, with every SERVERNAME replaced by the CSA name,
         // before the calls that use that name as a function prefix.
         evaluateJavascript(CONTENT_INJECTION_INSERT_JS.replaceAll("SERVERNAME", getCsaName()));
         evaluateJavascript(ON_CLICK_JS.replaceAll("SERVERNAME", getCsaName()));

         evaluateJavascript(getCsaName() + "setWindowIdentifiers('" + AndroidCSA.getCurrentCSANumber() + "','" + AndroidCSA.getCurrentSessionKey() + "');");

         // The single action is wrapped in a one-element JSON array.
         evaluateJavascript(getCsaName() + "RTEHandler.handleResponse([" + contentAction.toJson() + "], true);");
      }
      else
      {
         // A collected WebView means nothing can be shown, so the callback asks AndroidCSA to
         // unregister it.
         AndroidCSA.unregisterPersonalizationCallback(this);
      }
   }

   /**
    * Called from page script on a bridge thread; forwards the IDs unchanged to AndroidCSA.
    */
   @JavascriptInterface
   public void sendContentActioned(String ruleUUID, String actionUUID, String contentUUID, String contentParameters)
   {
      AndroidCSA.contentActioned(ruleUUID, actionUUID, contentUUID, contentParameters);
   }

   @JavascriptInterface
   public void sendContentClicked(String controlName, String controlId, String controlValue, String formName, String formId,
                                  String ruleUUID, String actionUUID, String contentUUID, String contentParameters)
   {
      AndroidCSA.contentClicked(controlName, controlId, controlValue, formName, formId, ruleUUID, actionUUID, contentUUID, contentParameters);
   }
}
