package com.ixmefen.android.automatic;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.OnHierarchyChangeListener;

import com.ixmefen.android.AndroidCSA;

/**
 * Decorator for monitoring changes in the View tree.
 * 
 * 
 */
public final class HierarchyTreeChangeWrapper implements OnHierarchyChangeListener {

  /** The original delegate for onHierarchyChange events. */
  private final OnHierarchyChangeListener delegate;

  /**
   * Installs the wrapper so children added later get instrumented. Returns true if already wrapped
   * or an app listener was present; a wrapper is installed even when there was none.
   */
  public static boolean wrap(ViewGroup entireScreen) {
    try {
      // -
      // get existing listeners
      // -
      OnHierarchyChangeListener onHierarchyChangeListener = AutoUtils
          .getHierarchyChangeListener(entireScreen);

      // -
      // previous wrapped
      // -
      if (onHierarchyChangeListener instanceof HierarchyTreeChangeWrapper) {
        return true;
      }

      // -
      // never wrapped, wrap it.
      // -
      entireScreen.setOnHierarchyChangeListener(new HierarchyTreeChangeWrapper(
          onHierarchyChangeListener));

      // -
      // return if there was one
      // -
      return (onHierarchyChangeListener != null);
    } catch (Exception e) {
      AndroidCSA.getLogger().logException(e);
      return false;
    }
  }

  public static void unwrap(ViewGroup entireScreen) {
    try {
      OnHierarchyChangeListener onHierarchyChangeListener = AutoUtils
          .getHierarchyChangeListener(entireScreen);
      // -
      // no listener set, nothing to unwrap
      // -
      if (onHierarchyChangeListener == null) {
        return;
      }
      // -
      // restore the original view tree listener
      // -
      if (onHierarchyChangeListener instanceof HierarchyTreeChangeWrapper) {
        // If some other listener has replaced the wrapper, it is left in place.
        entireScreen.setOnHierarchyChangeListener(((HierarchyTreeChangeWrapper) onHierarchyChangeListener).delegate);
      }
    } catch (Exception e) {
      AndroidCSA.getLogger().logException(e);
    }
  }

  // -
  // PRIVATE
  // -

  /**
   * Hide the constructor.
   * 
   * @param delegate
   *          The original delegate.
   */
  private HierarchyTreeChangeWrapper(OnHierarchyChangeListener delegate) {
    this.delegate = delegate;
  }

  // -
  // PUBLIC
  // -

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.view.ViewGroup.OnHierarchyChangeListener#onChildViewAdded(android
   * .view.View, android.view.View)
   */
  public void onChildViewAdded(View parent, View child) {
    // -
    // pipe through to original delegate
    // -
    if (delegate != null) {
      // The app's listener runs first, before the child is instrumented.
      delegate.onChildViewAdded(parent, child);
    }

    // Each added child starts from a fresh default state, narrowed by whatever the parent's
    // hierarchy disables.
    ListenerStates wrapClientPermissions = new ListenerStates();
    AutoInstrument
        .instrument(child, AutoInstrument.getListenerStateForHierarchy(parent, wrapClientPermissions));
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.view.ViewGroup.OnHierarchyChangeListener#onChildViewRemoved(android
   * .view.View, android.view.View)
   */
  public void onChildViewRemoved(View parent, View child) {
    // -
    // pipe through to original delegate
    // -
    if (delegate != null) {
      delegate.onChildViewRemoved(parent, child);
    }

    // Removed children are deinstrumented after the app's listener has run.
    AutoInstrument.deinstrument(child);
  }
}
