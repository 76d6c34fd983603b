/*
 * Value key that names a content target by type, target string and action method, so a registered
 * ContentPlacement and an incoming ContentAction describing the same target produce equal keys.
 */
package com.ixmefen.android.personalization;

import com.ixmefen.commons.content.ContentActionMethod;
import com.ixmefen.commons.content.ObjectIdentificationType;
import com.ixmefen.util.ObjectUtils;

import javax.annotation.concurrent.Immutable;

@Immutable
class CallbackKey
{
   CallbackKey(ContentAction contentAction)
   {
      this(contentAction.getTargetType(), contentAction.getTarget(), contentAction.getAction());
   }
   
   CallbackKey(ContentPlacement contentPlacement)
   {
      this(contentPlacement.getTargetType(), contentPlacement.getTarget(), contentPlacement.getAction());
   }
   
   CallbackKey(ObjectIdentificationType targetType, String target, ContentActionMethod action)
   {
      this.targetType = targetType;
      this.target = target;
      this.action = action;
      // The fields are final, so the hash is computed once here; it must combine the same three
      // fields that equals compares.
      this.hashCode = ObjectUtils.getSafeHashCode(targetType, target, action);
   }
   private final ObjectIdentificationType targetType;
   private final String target;
   private final ContentActionMethod action;
   private final int hashCode;
   
   @Override
   public int hashCode()
   {
      return hashCode;
   }
   
   @Override
   public boolean equals(Object obj)
   {
      if (!ObjectUtils.isSameClassInstance(this, obj))
         return false;
      CallbackKey other = (CallbackKey) obj;
      // Target types are compared by reference; two null types, meaning a fixed page location,
      // count as equal.
      if (targetType != other.targetType)
         return false;
      if (!ObjectUtils.safeEquals(target, other.target))
         return false;
      if (!ObjectUtils.safeEquals(action, other.action))
         return false;
      return true;
   }
}
