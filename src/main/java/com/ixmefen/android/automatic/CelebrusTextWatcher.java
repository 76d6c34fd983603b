package com.ixmefen.android.automatic;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmefen.android.AndroidCSA;

import java.util.ArrayList;

/**
 * TextWatcher added to an EditText that records text changes as user
 * interaction with the view.
 */
public class CelebrusTextWatcher implements TextWatcher, WrappedListener {

  /**
   * Wrap the TextWatchers automatically captured for this view.
   * 
   * @param androidView
   *          The view to wrap.
   * @param listenerStates
   *          The ListenerType access configured by clients.
   * @return True if a preexisting listener was found.
   */
  public static boolean wrap(View androidView, ListenerStates listenerStates) {
    // Only EditText is wrapped; any other view returns false without reflection.
    try {
      if ((androidView instanceof EditText) == false) {
        return false;
      }
      TextView androidViewAsTextView = (TextView) androidView;
      ArrayList<TextWatcher> listeners = AutoUtils.getTextWatchers(androidViewAsTextView);

      // -
      // event has already been wrapped
      // -
      if (listeners != null) {
        // Any WrappedListener already in the list means this view is instrumented, so true is
        // returned and no second watcher is added.
        int size = listeners.size();
        for (int i = 0; i < size; ++i) {
          TextWatcher listener = listeners.get(i);
          if (listener instanceof WrappedListener) {
            return true;
          }
        }
      }

      // -
      // does a preexisting listener exist for this edittext
      // -
      boolean hasExistingListener = (listeners != null && listeners.size() > 0);
      // -
      // client is attempting to prevent us form adding a wrapped listener.
      // -
      if (listenerStates.isWrapPermitted(ListenerStates.ListenerType.KEY, hasExistingListener) == false) {
        // Reached only when KEY is disabled for this subtree and the EditText has no watcher of
        // its own; an existing watcher always permits wrapping.
        return false;
      } else if (androidView instanceof ViewGroup) {
        // -
        // skip over viewgroup
        // -
      } else {
        // -
        // set our new "wrapped" listener
        // -
        androidViewAsTextView.addTextChangedListener(new CelebrusTextWatcher(androidViewAsTextView));
      }

      // -
      // report whether a preexisting listener was found
      // -
      return hasExistingListener;

    } catch (Exception e) {
      // Failures are logged and reported as no existing listener, so the caller carries on.
      AndroidCSA.getLogger().logException(e);
      return false;
    }
  }

  /**
   * Remove the wrapping for this view.
   * 
   * @param androidView
   *          The view to unwrap.
   */
  public static void unwrap(View androidView) {
    try {
      // Accepts any TextView, wider than wrap's EditText check, so our watchers are stripped from
      // every TextView.
      if ((androidView instanceof TextView) == false) {
        return;
      }
      TextView androidViewAsTextView = (TextView) androidView;
      ArrayList<TextWatcher> listeners = AutoUtils.getTextWatchers(androidViewAsTextView);

      // -
      // something's wrong, we can't remove what isn't there.
      // -
      if (listeners == null || listeners.size() == 0) {
        return;
      }

      // -
      // remove all wrapped listeners; walk backwards since removal shrinks the list
      // -
      int size = listeners.size();
      for (int i = size - 1; i >= 0; --i) {
        TextWatcher listener = listeners.get(i);
        if (listener instanceof WrappedListener) {
          androidViewAsTextView.removeTextChangedListener(listener);
        }
      }
    } catch (Exception e) {
      AndroidCSA.getLogger().logException(e);
    }
  }

  /**
   * Is an existing listener present for this view.
   * 
   * @param androidView
   *          The view to query.
   */
  public static boolean isOriginalListenerPresent(View androidView) {
    try {
      if ((androidView instanceof EditText) == false) {
        return false;
      }
      TextView androidViewAsTextView = (TextView) androidView;
      ArrayList<TextWatcher> listeners = AutoUtils.getTextWatchers(androidViewAsTextView);

      // -
      // nope
      // -
      if (listeners == null) {
        return false;
      }
      return (listeners.size() > 0);
    } catch (Exception e) {
      AndroidCSA.getLogger().logException(e);
      return false;
    }
  }

  /** The instrumented View */
  private final TextView textView;

  /**
   * Create an instance of the wrapped TextWatcher.
   * 
   * @param androidView
   *          The view that will be instrumented
   */
  public CelebrusTextWatcher(TextView androidView) {
    textView = androidView;
  }

  // -
  // PUBLIC
  // -

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.text.TextWatcher#afterTextChanged(android.text.Editable)
   */
  @Override
  public void afterTextChanged(Editable s) {
    // Runs once per completed edit; passes true where OnClickWrapper.onClick passes false.
    AutoInstrument.updateLastInteraction(textView, true);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
   * int, int, int)
   */
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int,
   * int, int)
   */
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }
}
