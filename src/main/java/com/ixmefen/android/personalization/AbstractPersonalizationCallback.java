/*
 * An app subclasses this and implements its one method to render each content action that it is
 * handed.
 */
package com.ixmefen.android.personalization;

/**
 * Registered by an app for its content placements; shown the content actions that target them.
 */
public abstract class AbstractPersonalizationCallback
{
   public abstract void displayContent(ContentAction contentAction);
}
