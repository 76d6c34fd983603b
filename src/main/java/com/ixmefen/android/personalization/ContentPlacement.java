/*
 * Describes where a piece of content should go. It is used both as the source of callback
 * registration keys and as a JSON object for serialization. The static factory builds
 * replace-by-ID placements in bulk, and toJson writes only the fields that are set.
 */
package com.ixmefen.android.personalization;

import com.ixmefen.android.Utils;
import com.ixmefen.commons.content.ContentActionMethod;
import com.ixmefen.commons.content.ObjectIdentificationType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A definition of a placement for a piece of content.
 **/
public class ContentPlacement
{
   /**
    * Construct a ContentPlacement from its constituent parts.
    * @param action the action to perform.
    * @param targetType the identification technique for the content target(s).
    * @param target the identity for the content target(s).
    * @param isRegEx true if the specified target is a regular expression.
    * @param interactionPoint where to hook the link interaction.
    * @param format optional format for presenting the content.
    **/
   public ContentPlacement(ContentActionMethod action,
                           ObjectIdentificationType targetType,
                           String target,
                           boolean isRegEx,
                           String interactionPoint,
                           String format)
   {
      // Nothing is validated here; toJson later requires action to be non-null, while the other
      // references may be null.
      this.action = action;
      this.targetType = targetType;
      this.target = target;
      this.isRegEx = isRegEx;
      this.interactionPoint = interactionPoint;
      this.format = format;
   }
   
   /**
    * Create a content payload that should replace the specified objects.  The
    * content should be placed so that it is identified by the specified IDs.
    **/
   public static ContentPlacement[] createReplaceIdentifiedByIds(String... idsToTarget)
   {
      // Each ID yields one REPLACE placement of type ID, with no regex, interaction point or
      // format. No IDs give an empty array, and two IDs give two placements in the same order.
      List<ContentPlacement> placementParts = new ArrayList<ContentPlacement>();
      for (int ii = 0, iiHigh = idsToTarget.length - 1; ii <= iiHigh; ii++)
         placementParts.add(new ContentPlacement(ContentActionMethod.REPLACE,
                                                 ObjectIdentificationType.ID,
                                                 idsToTarget[ii],
                                                 false,
                                                 null,
                                                 null));
      // toArray with a zero-length array allocates a ContentPlacement array of the right size.
      return placementParts.toArray(new ContentPlacement[0]);
   }
   
   /**
    * Only action, targetType and target are used by CallbackKey, so placements that differ only in
    * isRegEx, interactionPoint or format register under the same key.
    */
   private final ContentActionMethod action;
   
   private final ObjectIdentificationType targetType;
   
   private final String target;
   
   private final boolean isRegEx;
   
   private final String interactionPoint;
   
   private final String format;
   
   /**
    * Return the action used for this content part.
    **/
   public ContentActionMethod getAction()
   {
      return action;
   }

   /**
    * Return the target identification technique for this content part.
    **/
   public ObjectIdentificationType getTargetType()
   {
      return targetType;
   }
   
   /**
    * Return the target for this content part.  
    **/
   public String getTarget()
   {
      return target;
   }
   
   /**
    * Return whether the supplied target is a regular expression to match a target.
    **/
   public boolean isRegEx()
   {
      return isRegEx;
   }
   
   /**
    * Return where to hook the link interaction.
    **/
   public String getInteractionPoint()
   {
      return interactionPoint;
   }
   
   /**
    * Return the format for presenting the content.
    **/
   public String getFormat()
   {
      return format;
   }
   
   public JSONObject toJson()
   {
   	// Keys are put in a fixed order: action, targetType, target, isRegEx, interactionPoint,
   	// format.
   	Utils.OrderedJSONObject obj = new Utils.OrderedJSONObject();

   	obj.put("action", action.getName());
   	// Null optional fields are left out instead of being written as JSON null; action and isRegEx
   	// are always present.
   	if (targetType != null)
   		obj.put("targetType", targetType.getName());
   	
   	if (null != target)
   		obj.put("target", target);
   	
   	obj.put("isRegEx", isRegEx);
   	
   	if (null != interactionPoint)
   		obj.put("interactionPoint", interactionPoint);
   	
   	if (null != format)
   		obj.put("format", format);
   	
   	return obj;
   }
}
