/*
 * Immutable description of one piece of content to place on a target. getContentActionFromJson
 * reads it from a response element, and toJson writes it back with the same keys so it can be
 * handed to page script. getContent unwraps marked, URL-encoded content for display, while toJson
 * sends the raw stored content. The JSON factory wraps the attribute list so it cannot be
 * modified.
 */
package com.ixmefen.android.personalization;

import com.ixmefen.android.AndroidCSA;
import com.ixmefen.android.Utils;
import com.ixmefen.commons.content.ContentActionMethod;
import com.ixmefen.commons.content.ContentType;
import com.ixmefen.commons.content.ObjectIdentificationType;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.concurrent.Immutable;

import org.json.JSONArray;
import org.json.JSONObject;

@Immutable
public class ContentAction extends AbstractAction
{
   /**
    * Stores the attribute list as given; the JSON factory passes an unmodifiable list, which keeps
    * this instance unchangeable on that path.
    */
   ContentAction(String sessionKey, long csaNumber, String ruleUUID, String actionUUID, String contentUUID, String contentParameters,
                 ObjectIdentificationType targetType, String target, ContentActionMethod action,
                 ContentType contentType, String content, String targetClickUrl,
                 List<Attribute> attributesArray)
   {
      this.sessionKey = sessionKey;
      this.csaNumber = csaNumber;
      this.ruleUUID = ruleUUID;
      this.actionUUID = actionUUID;
      this.contentUUID = contentUUID;
      this.targetType = targetType;
      this.target = target;
      this.action = action;
      this.contentType = contentType;
      this.content = content;
      this.targetClickUrl = targetClickUrl;
      this.contentParameters = contentParameters;
      this.attributesArray = attributesArray;
   }
   
   private final String sessionKey;
   
   private final long csaNumber;
   
   private final String ruleUUID;
   
   private final String actionUUID;
   
   private final String contentUUID;

   /**
    * Null means a fixed page location rather than an identification type; both JSON methods map
    * between the two.
    */
   private final ObjectIdentificationType targetType;
   
   private final String target;
   
   private final ContentActionMethod action;
   
   private final ContentType contentType;
   
   /**
    * Raw content as received, possibly still wrapped in the content markers.
    */
   private final String content;
   
   private final String targetClickUrl;
   
   private final String contentParameters;
   
   /**
    * Must be non-null, because toJson iterates it without a check.
    */
   private final List<Attribute> attributesArray;

   /**
    * Content between this marker and a trailing end marker is URL-encoded and is decoded by
    * getContent.
    */
   private static final String CONTENT_START_MARKER = "<strtecontent>";

   private static final String CONTENT_END_MARKER = "</strtecontent>";
   
   public String getSessionKey()
   {
      return sessionKey;
   }
   
   public long getCsaNumber()
   {
      return csaNumber;
   }
   
   public String getContentParameters()
   {
      return contentParameters;
   }
   
   public ObjectIdentificationType getTargetType()
   {
      return targetType;
   }
   
   public String getTarget()
   {
      return target;
   }
   
   public ContentActionMethod getAction()
   {
      return action;
   }
   
   public String getTargetClickUrl()
   {
      return targetClickUrl;
   }
   
   public ContentType getContentType()
   {      
      return contentType;
   }
   
   public String getExecutionRuleUUID()
   {
   	return ruleUUID;
   }

   public String getExecutionActionUUID()
   {
   	return actionUUID;
   }
   
   public String getExecutionContentUUID()
   {
   	return contentUUID;
   }
   
   public String getContent()
   {
      if (content == null)
         return null;
      // Content without the start marker is returned unchanged; anything before the marker is
      // discarded.
      int markerIndex = content.indexOf(CONTENT_START_MARKER);
      if (markerIndex == -1)
         return content;
      String modifiedContent = content.substring(markerIndex + CONTENT_START_MARKER.length());
      // Drops the last CONTENT_END_MARKER.length() characters, expecting the content to end with
      // the end marker. Example: "x<strtecontent>a%20b</strtecontent>" leaves "a%20b", which
      // decodes to "a b".
      modifiedContent = modifiedContent.substring(0, modifiedContent.length() - CONTENT_END_MARKER.length());
      try
      {
         // URLDecoder treats the text as form encoding, so plus signs also become spaces.
         return URLDecoder.decode(modifiedContent, "UTF8");
      }
      catch (UnsupportedEncodingException e)
      {
         AndroidCSA.getLogger().logException(e);
         // A missing charset is logged and reported as null, the same result as absent content.
         return null;
      }
   }

   public JSONObject toJson()
   {
   	JSONObject contentActionObject = new JSONObject();
   	
   	contentActionObject.put("ruleID", Utils.getNullSafeJsonValue(ruleUUID));
   	
   	contentActionObject.put("actionID", Utils.getNullSafeJsonValue(actionUUID));
   	
   	contentActionObject.put("contentID", Utils.getNullSafeJsonValue(contentUUID));
   	
   	// contentType and action are dereferenced here, so both must be non-null.
   	contentActionObject.put("replacementContentType", contentType.name());
   	
   	// The stored content is sent with its markers, not the decoded text from getContent.
   	contentActionObject.put("content", Utils.getNullSafeJsonValue(content));

   	contentActionObject.put("replacementurl", Utils.getNullSafeJsonValue(targetClickUrl));

   	contentActionObject.put("csaAction", action.getCsaAction());
   	
   	// A null target type is written as the FIXED_PAGE_LOCATION name, which the parser maps back to
   	// null.
   	contentActionObject.put("idType", targetType == null ? "FIXED_PAGE_LOCATION" : targetType.getName());
   	
   	contentActionObject.put("idValue", target);
   	
   	contentActionObject.put("customID", Utils.getNullSafeJsonValue(contentParameters));

   	contentActionObject.put("csaNumber", csaNumber);
   	
   	contentActionObject.put("contentKey", sessionKey);

   	// convert attribute array to json
   	JSONArray attributes = new JSONArray();
   	// Each attribute becomes an object with the same three keys the parser reads back.
   	for (int i = 0; i < this.attributesArray.size(); i++)
   	{
   		Attribute thisAttribute = this.attributesArray.get(i);
   		JSONObject jsonAttribute = new JSONObject();
   		jsonAttribute.put("attributeType", thisAttribute.attributeType);
   		jsonAttribute.put("attributeValue", thisAttribute.attributeValue);
   		jsonAttribute.put("attributeIsRegEx", thisAttribute.attributeIsRegEx);
   		
   		attributes.put(jsonAttribute);
   	}

   	contentActionObject.put("attributesArray", attributes);
   	
   	return contentActionObject;
   	
   }
   
   public static ContentAction getContentActionFromJson(JSONObject actionObject)
   {
   	// ruleID, actionID, and contentID values may be missing from ContentAction JSONObjects
   	String ruleUUID = null;
   	// Optional keys are checked with has first, because org.json getString throws JSONException
   	// for a missing key; the other keys in this method are required, and a missing one aborts
   	// parsing.
   	if (actionObject.has("ruleID"))
   		ruleUUID = actionObject.getString("ruleID");

   	String actionUUID = null;
   	if (actionObject.has("actionID"))
   		actionUUID = actionObject.getString("actionID");

   	String contentUUID = null;
   	if (actionObject.has("contentID"))
   		contentUUID = actionObject.getString("contentID");

   	ContentType contentType = ContentType.valueOf(actionObject.getString("replacementContentType"));
      String content = actionObject.getString("content");

      String targetClickUrl = null;
      if (actionObject.has("replacementurl"))
      	targetClickUrl = actionObject.getString("replacementurl");

      // csaAction arrives as an integer code mapped by ContentActionMethod.from; toJson writes
      // getCsaAction back under the same key.
      ContentActionMethod action = ContentActionMethod.from(actionObject.getInt("csaAction"));

      String targetTypeStr = actionObject.getString("idType");
      // FIXED_PAGE_LOCATION becomes a null target type; any other name goes through
      // ObjectIdentificationType.valueOf.
      ObjectIdentificationType targetType = targetTypeStr == null || "FIXED_PAGE_LOCATION".equals(targetTypeStr) ? null :
                                            ObjectIdentificationType.valueOf(targetTypeStr);
      String target = actionObject.getString("idValue");
      
      String contentParameters = null;
      if (actionObject.has("customID"))
      	contentParameters = actionObject.getString("customID");
      
      long csaNumber = actionObject.getLong("csaNumber");
      
      String sessionKey = actionObject.getString("contentKey");

      List<Attribute> attributes = new ArrayList<Attribute>();
      JSONArray attribArray = actionObject.getJSONArray("attributesArray");
      for (int x = 0; x < attribArray.length(); x++)
      {
      	JSONObject attrib = attribArray.getJSONObject(x);

      	attributes.add(Attribute.getAttribute(attrib.getString("attributeType"), attrib.getString("attributeValue"), attrib.getBoolean("attributeIsRegEx")));
      }
      
      // The attribute list is wrapped unmodifiable, so getAttributesArray cannot be used to change
      // this instance.
      return new ContentAction(sessionKey, csaNumber, ruleUUID, actionUUID, contentUUID, contentParameters, targetType, target, action,
                               contentType, content, targetClickUrl, Collections.unmodifiableList(attributes));
   }
   
   
 public List<Attribute> getAttributesArray() 
 {
		return this.attributesArray;
 }
   

}
