/*
 * Holds an immutable triple of type, value and a flag saying whether the value is a regular
 * expression. The constructor is private, so instances come only from getAttribute, which builds a
 * new one on every call.
 */
package com.ixmefen.android.personalization;

import javax.annotation.concurrent.Immutable;

@Immutable
public class Attribute
{
   private Attribute(String attributeType, String attributeValue, boolean attributeIsRegEx)
   {
      this.attributeType = attributeType;
      this.attributeValue = attributeValue;
      this.attributeIsRegEx = attributeIsRegEx;
   }

   public final String attributeType;

   public final String attributeValue;

   public final boolean attributeIsRegEx;

   public static Attribute getAttribute(String attributeType, String attributeValue, boolean attributeIsRegEx)
   {
      return new Attribute(attributeType, attributeValue, attributeIsRegEx);
   }
}
