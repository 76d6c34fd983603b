package com.ixmefen.android.automatic;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnGenericMotionListener;
import android.view.View.OnHoverListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.OnHierarchyChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixmefen.util.ObjectUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reflection helpers for reading listener fields and detecting overridden
 * methods of Views.
 */
@SuppressWarnings("rawtypes")
class AutoUtils {

  /**
   * Caches whether a class overrides a method, keyed by the view's runtime class and the method
   * name only. Two checks of one name with different argument types share one entry.
   */
  private final static Map<ClassAndFieldNameKey, Boolean> classMethodPresentMap = new HashMap<ClassAndFieldNameKey, Boolean>();

  /**
   * Maps class plus field name to an accessible Field, or to NULL_FIELD once the field was found
   * missing, so a miss is not looked up again. Entries are removed only by resetFieldCaches.
   */
  private final static Map<ClassAndFieldNameKey, Object> apiLevel1ClassAndFieldNameToFieldMap = new HashMap<ClassAndFieldNameKey, Object>();

  /**
   * Maps a class to its accessible mListenerInfo Field, or to NULL_FIELD; keyed by class alone
   * since that field name is fixed.
   */
  private final static Map<Class, Object> apiLevel14ClassToListenerInfoFieldMap = new HashMap<Class, Object>();

  /**
   * Maps class plus field name to the Field inside the class's nested ListenerInfo type, or to
   * NULL_FIELD when that type lacks the field.
   */
  private final static Map<ClassAndFieldNameKey, Object> apiLevel14ClassAndFieldNameToEventListenerFieldMap = new HashMap<ClassAndFieldNameKey, Object>();

  /**
   * Starts at the OS-reported level. setAndroidBuildVersion can override it so isApiLevel14 picks
   * the other reflection path; atomic so a value set on one thread is seen by others.
   */
  private final static AtomicInteger androidBuildVersionRef
      = new AtomicInteger(Build.VERSION.SDK_INT);

  // -
  // VALUES
  // -

  final static Object NULL_FIELD = new Object();

  // -
  // UTILITY METHODS
  // -

  /**
   * Store the current Android SDK version.
   * 
   * @param sdkInt The Android SDK version.
   */
  static void setAndroidBuildVersion(final int sdkInt) {
    // Does not clear the field caches. Each API path keeps its own maps, so entries cached under
    // one level are not reused by the other.
    androidBuildVersionRef.set(sdkInt);
  }

  /**
   * Restore the Android version as reported by the OS.
   */
  static void restoreAndroidBuildVersion() {
    androidBuildVersionRef.set(Build.VERSION.SDK_INT);
  }

  /**
   * What version of Android is this?
   * 
   * @return The API level.
   */
  static int getAndroidBuildVersion() {
    return androidBuildVersionRef.get();
  }

  /**
   * Retrieve the Field representing a specific instance variable in the
   * specified class, or null if it is not defined.
   * 
   * @param clazz
   *          The class object.
   * @param fieldName
   *          The name of the instance variable.
   * @return The instance variable, or null if it is not defined.
   */
  static Object getCachedApiLevel1Field(final Class<?> clazz, final String fieldName) {
    // Cache lookup only, no reflection: a Field, NULL_FIELD when the field was found missing, or
    // null when nothing was looked up yet.
    ClassAndFieldNameKey key = new ClassAndFieldNameKey(clazz, fieldName);
    return apiLevel1ClassAndFieldNameToFieldMap.get(key);
  }

  /**
   * Retrieve the Field representing a specific instance variable in the
   * specified class's ListenerInfo parent. Null if not available.
   * 
   * @param clazz
   *          The class object.
   * @param fieldName
   *          The name of the instance variable.
   * @return The instance variable, or null if it is not defined.
   */
  static Object getCachedApiLevel14Field(final Class<?> clazz, final String fieldName) {
    ClassAndFieldNameKey key = new ClassAndFieldNameKey(clazz, fieldName);
    return apiLevel14ClassAndFieldNameToEventListenerFieldMap.get(key);
  }

  /**
   * Retrieve the Field representing the ListenerInfo instance variable for
   * this class. Null if not available.
   * 
   * @param clazz
   *          The class object.
   * @return The instance variable, or null if it is not defined.
   */
  static Object getCachedApiLevel14ListenerInfoField(final Class<?> clazz) {
    return apiLevel14ClassToListenerInfoFieldMap.get(clazz);
  }

  /**
   * Is an overridden method present in this clazz?
   * 
   * @param clazz
   *          The class object to check.
   * @param methodName
   *          The name of the method in question.
   * @return Is an overridden method present in this clazz?
   */
  static Boolean getClassMethodPresent(final Class<?> clazz, final String methodName) {
    ClassAndFieldNameKey key = new ClassAndFieldNameKey(clazz, methodName);
    // Null means not yet checked, which is distinct from Boolean.FALSE.
    return classMethodPresentMap.get(key);
  }

  /**
   * Remove all stored fields.
   */
  static void resetFieldCaches() {
    // The next access reflects again; Field objects already handed out stay usable.
    classMethodPresentMap.clear();
    apiLevel1ClassAndFieldNameToFieldMap.clear();
    apiLevel14ClassToListenerInfoFieldMap.clear();
    apiLevel14ClassAndFieldNameToEventListenerFieldMap.clear();
  }

  /**
   * Does the specified view have one of the listeners AutoInstrumentation
   * cares about? Note: This does NOT check if a ListenerType was explicitly
   * disabled.
   * 
   * @param view
   *          The View to check.
   * @return True if a listener exists.
   */
  static boolean hasClickListenerOrOverriddenTouchRelatedMethod(final View view) throws Exception {
    // -
    // Do any of the "click"-related listeners exist.
    // -
    if (AutoUtils.hasExistingClickListener(view)) {
      return true;
    }

    // -
    // Is the onDraw, onTouch, or onDrag View method overridden? Like a 
    // listener, if so don't try to wrap.
    // -
    if (isOverriddenOnDrawMethodPresent(view)) {
      return true;
    }

    // Check if onTouch listener is "overridden"
    if (isOverriddenOnTouchMethodPresent(view)) {
      return true;
    }

    // Check if onDrag listener is "overridden"
    if (isOverriddenOnDragMethodPresent(view)) {
      return true;
    }

    // -
    // "Click" types not found, return false.
    // -
    return false;
  }

  /**
   * Does the specified view have one of the listeners AutoInstrumentation
   * cares about? Note: This does NOT check if onDraw, onTouch, or onDrag is
   * overridden.
   * 
   * @param view
   *          The View to check.
   * @return True if a listener exists.
   */
  static boolean hasExistingClickListener(View view) throws Exception {
    // -
    // get existing listeners
    // -
    OnClickListener onClickListener = getOnClickListener(view);
    // Every getter runs before the test, so a reflection failure in any of them propagates even
    // when an earlier listener was found.
    OnLongClickListener onLongClickListener = getOnLongClickListener(view);
    OnTouchListener onTouchListener = getOnTouchListener(view);
    OnDragListener onDragListener = getOnDragListener(view);

    // -
    // Do any of the "click"-related listeners exist.
    // -
    return (onClickListener != null || onLongClickListener != null || onTouchListener != null || onDragListener != null);
  }

  /**
   * Retrieve the current OnLongClickListener for this access.
   * 
   * @param view
   *          The View access.
   * @return The current OnLongClickListener.
   */
  static OnLongClickListener getOnLongClickListener(View view) throws Exception {
    // From API 14 these listeners sit in a ListenerInfo object held by View rather than directly
    // on View, hence the two lookup paths.
    if (isApiLevel14()) {
      return (OnLongClickListener) getListenerApiLevel14(View.class, view, "mOnLongClickListener");
    } else {
      return (OnLongClickListener) getListenerApiLevel1(View.class, view, "mOnLongClickListener");
    }
  }

  /**
   * Retrieve the current OnGenericMotionListener for this access.
   * 
   * @param view
   *          The View access.
   * @return The current OnGenericMotionListener.
   */
  static OnGenericMotionListener getOnGenericMotionListener(View view) throws Exception {
    if (isApiLevel14()) {
      return (OnGenericMotionListener) getListenerApiLevel14(View.class, view,
          "mOnGenericMotionListener");
    } else {
      return (OnGenericMotionListener) getListenerApiLevel1(View.class, view,
          "mOnGenericMotionListener");
    }
  }

  /**
   * Retrieve the current OnHoverListener for this access.
   * 
   * @param view
   *          The View access.
   * @return The current OnHoverListener.
   */
  static OnHoverListener getOnHoverListener(View view) throws Exception {
    if (isApiLevel14()) {
      return (OnHoverListener) getListenerApiLevel14(View.class, view, "mOnHoverListener");
    } else {
      return (OnHoverListener) getListenerApiLevel1(View.class, view, "mOnHoverListener");
    }
  }

  /**
   * Is this class and/or a super up the hierarchy overriding
   * View.onTouchEvent()?
   * 
   * @param view
   *          The start of the class hierarchy.
   * @return Is it overridden?
   */
  static boolean isOverriddenOnTouchMethodPresent(Object view) {
    return isOverriddenMethodPresent(view, "onTouchEvent", MotionEvent.class);
  }

  /**
   * Is this class and/or a super up the hierarchy overriding View.onDraw()?
   * 
   * @param view The start of the class hierarchy.
   * @return Is it overridden?
   */
  static boolean isOverriddenOnDrawMethodPresent(Object view) {
    return isOverriddenMethodPresent(view, "onDraw", Canvas.class);
  }

  /**
   * Is this class and/or a super up the hierarchy overriding View.onDragEvent()?
   * 
   * @param view The start of the class hierarchy.
   * @return Is it overridden?
   */
  static boolean isOverriddenOnDragMethodPresent(Object view) {
    return isOverriddenMethodPresent(view, "onDragEvent", DragEvent.class);
  }

  /**
   * Is this class and/or a super up the hierarchy overriding
   * View.onKeyDown()?
   * 
   * @param view
   *          The start of the class hierarchy.
   * @return Is it overridden?
   */
  static boolean isOverriddenOnKeyDownMethodPresent(Object view) {
    return isOverriddenMethodPresent(view, "onKeyDown", int.class, KeyEvent.class);
  }

  /**
   * Is this class and/or a super up the hierarchy overriding
   * View.onKeyUp()?
   * 
   * @param view
   *          The start of the class hierarchy.
   * @return Is it overridden?
   */
  static boolean isOverriddenOnKeyUpMethodPresent(Object view) {
    return isOverriddenMethodPresent(view, "onKeyUp", int.class, KeyEvent.class);
  }

  /**
   * Is this class and/or a super up the hierarchy overriding
   * View.onFocusChanged()?
   * 
   * @param view
   *          The start of the class hierarchy.
   * @return Is it overridden?
   */
  static boolean isOverriddenOnFocusChangedPresent(Object view) {
    return isOverriddenMethodPresent(view, "onFocusChanged", boolean.class, int.class, Rect.class);
  }

  /**
   * Is this class and/or a super up the hierarchy overriding the specified
   * method?
   * 
   * @param view
   *          The start of the class hierarchy.
   * @param methodName
   *          The name of the method to check.
   * @return True if it is overridden.
   */
  static boolean isOverriddenMethodPresent(Object view, String methodName,
      Class<?>... methodArgumentTypes) {
    // check cache
    Class<?> currentClassChecking = view.getClass();
    // The key uses the view's runtime class, not the class where the method is declared, so each
    // subclass gets its own entry.
    ClassAndFieldNameKey lookupKey = new ClassAndFieldNameKey(currentClassChecking, methodName);
    Boolean cachedMethodPresent = classMethodPresentMap.get(lookupKey);
    if (cachedMethodPresent != null) {
      return cachedMethodPresent.booleanValue();
    }

    // walk up the hierarchy
    for (; currentClassChecking != null && currentClassChecking != View.class; currentClassChecking = currentClassChecking
        .getSuperclass()) {
      // The walk stops before View.class, so View's own declarations never count; a non-View
      // object is walked to the top of its hierarchy and, with no declaration found, cached as
      // false.
      try {
        // Try to match the method name and argument signature.
        Method method = currentClassChecking
            .getDeclaredMethod(methodName, methodArgumentTypes);
        String className = currentClassChecking.getName();
        // The first declaring class decides. If it is in com.android, android.view or
        // android.widget, the result is false and the walk stops there, so a framework override of
        // the method is not counted and app classes above it are never reached.
        boolean systemPackage = (className.startsWith("com.android")
            || className.startsWith("android.view") || className
              .startsWith("android.widget"));
        if (method != null && !systemPackage) {
          classMethodPresentMap.put(lookupKey, Boolean.TRUE);
          return true;
        } else if (systemPackage) {
          classMethodPresentMap.put(lookupKey, Boolean.FALSE);
          return false;
        }
      } catch (NoSuchMethodException e) {
        // not declared here, try the superclass
      }
    }

    // Method not found
    classMethodPresentMap.put(lookupKey, Boolean.FALSE);
    return false;
  }

  /**
   * Retrieve the current OnTouchListener for this access.
   * 
   * @param view
   *          The View access.
   * @return The current OnTouchListener.
   */
  static OnTouchListener getOnTouchListener(View view) throws Exception {
    if (isApiLevel14()) {
      return (OnTouchListener) getListenerApiLevel14(View.class, view, "mOnTouchListener");
    } else {
      return (OnTouchListener) getListenerApiLevel1(View.class, view, "mOnTouchListener");
    }
  }

  /**
   * Retrieve the current OnDragListener for this access.
   * 
   * @param view
   *          The View access.
   * @return The current OnDragListener.
   */
  static OnDragListener getOnDragListener(View view) throws Exception {
    if (isApiLevel14()) {
      return (OnDragListener) getListenerApiLevel14(View.class, view, "mOnDragListener");
    } else {
      return (OnDragListener) getListenerApiLevel1(View.class, view, "mOnDragListener");
    }
  }

  /**
   * Retrieve the current OnRatingBarChangeListener for this access.
   * 
   * @param rb
   *          The RatingBar access.
   * @return The current OnRatingBarChangeListener.
   */
  static OnRatingBarChangeListener getOnRatingBarChangeListener(RatingBar rb) throws Exception {
    // RatingBar, SeekBar, ViewGroup and TextView fields are read directly from their class on
    // every API level; only View's listeners use the ListenerInfo path.
    return (OnRatingBarChangeListener) getListenerApiLevel1(RatingBar.class, rb,
        "mOnRatingBarChangeListener");
  }

  /**
   * Retrieve the current OnSeekBarChangeListener for this access.
   * 
   * @param sb
   *          The SeekBar access.
   * @return The current OnSeekBarChangeListener.
   */
  static OnSeekBarChangeListener getOnSeekBarChangeListener(SeekBar sb) throws Exception {
    return (OnSeekBarChangeListener) getListenerApiLevel1(SeekBar.class, sb,
        "mOnSeekBarChangeListener");
  }

  /**
   * Retrieve the current OnHierarchyChangeListener for this access.
   * 
   * @param view
   *          The ViewGroup access.
   * @return The current OnHierarchyChangeListener.
   */
  static OnHierarchyChangeListener getHierarchyChangeListener(ViewGroup view)
      throws Exception {
    return (OnHierarchyChangeListener) getListenerApiLevel1(ViewGroup.class, view,
        "mOnHierarchyChangeListener");
  }

  /**
   * Retrieve the current OnFocusChangeListener for this access.
   * 
   * @param view
   *          The View access.
   * @return The current OnFocusChangeListener.
   */
  static OnFocusChangeListener getOnFocusChangeListener(View view) throws Exception {
    if (isApiLevel14()) {
      return (OnFocusChangeListener) getListenerApiLevel14(View.class, view,
          "mOnFocusChangeListener");
    } else {
      return (OnFocusChangeListener) getListenerApiLevel1(View.class, view, "mOnFocusChangeListener");
    }
  }

  /**
   * Retrieve the current OnKeyListener for this access.
   * 
   * @param view
   *          The View access.
   * @return The current OnKeyListener.
   */
  static OnKeyListener getOnKeyListener(View view) throws Exception {
    if (isApiLevel14()) {
      return (OnKeyListener) getListenerApiLevel14(View.class, view, "mOnKeyListener");
    } else {
      return (OnKeyListener) getListenerApiLevel1(View.class, view, "mOnKeyListener");
    }
  }

  /**
   * Retrieve the current OnClickListener for this access.
   * 
   * @param view
   *          The View access.
   * @return The current OnClickListener.
   */
  static OnClickListener getOnClickListener(View view) throws Exception {
    if (isApiLevel14()) {
      return (OnClickListener) getListenerApiLevel14(View.class, view, "mOnClickListener");
    } else {
      return (OnClickListener) getListenerApiLevel1(View.class, view, "mOnClickListener");
    }
  }

  /**
   * Retrieve the current OnItemSelectedListener for this access or null if
   * absent.
   * 
   * @param s
   *          The Spinner access.
   * @return The current OnItemSelectedListener.
   */
  static OnItemSelectedListener getSpinnerOnItemSelectedListener(Spinner s) throws Exception {
    // Public getter, so no field cache is involved.
    return s.getOnItemSelectedListener();
  }

  /**
   * Retrieve the current OnItemClickListener for this access or null if
   * absent.
   * 
   * @param av
   *          The AdapterView access.
   * @return The current OnItemClickListener.
   */
  static OnItemClickListener getAdapterViewOnItemClickListener(AdapterView av) throws Exception {
    return av.getOnItemClickListener();
  }

  /**
   * Retrieve the ArrayList of TextWatchers for this view. The TextWatchers
   * there may be anonymous and have access to enclosing variables that don't
   * exist any other way.
   * 
   * @param tv
   *          The TextView access.
   * @return The ArrayList of TextWatchers.
   */
  @SuppressWarnings("unchecked")
  static ArrayList<TextWatcher> getTextWatchers(TextView tv) throws Exception {
    // The returned list is the view's own field value read by reflection, not a copy, so it
    // reflects the watchers currently on the view.
    return (ArrayList<TextWatcher>) getListenerApiLevel1(TextView.class, tv, "mListeners");
  }

  /**
   * Is the current build version 14 or greater?
   * 
   * @return True if the build version is 14 or greater (as ints).
   */
  static boolean isApiLevel14() {
    // Reads the possibly overridden level, not Build.VERSION.SDK_INT.
    int buildVersion = androidBuildVersionRef.get();
    return (buildVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
  }

  /**
   * Attempts to safely (consistently) get access to a field value in an
   * ApiLevel1 device.
   * 
   * @param clazz
   *          The instances' class.
   * @param view
   *          The instance to get the field from.
   * @param fieldName
   *          The name of the field to get access to.
   * @return The field value, null if non-existent or unallowed.
   */
  protected static Object getListenerApiLevel1(Class clazz, Object view, String fieldName)
      throws Exception {
    // Any Throwable from the lookup, including runtime errors, is rethrown as one checked
    // Exception. A missing field is not an error and yields null.
    try {
      return getSafeListenerApiLevel1(clazz, view, fieldName);
    } catch (Throwable t) {
      throw new Exception("Attempting to get ApiLevel1 access failed", t);
    }
  }

  /**
   * Attempts to safely (consistently) get access to a field value in an
   * ApiLevel1 device.
   *
   * @param clazz The instances' class.
   * @param view The instance to get the field from.
   * @param fieldName The name of the field to get access to.
   * @return The field value, null if non-existent or unallowed.
   * @throws Exception
   */
  private static Object getSafeListenerApiLevel1(Class clazz, Object view, String fieldName) throws Exception {
      // check cache
      ClassAndFieldNameKey lookupKey = new ClassAndFieldNameKey(clazz, fieldName);
      // A cached NULL_FIELD means this class was already found to lack the field.
      Object value = apiLevel1ClassAndFieldNameToFieldMap.get(lookupKey);

      try {
          Field field = null;
          // has field already been rejected
          if (value == NULL_FIELD) {
              return null;
          } else if (value != null) {
              // cached
              field = (Field) value;
          } else {
              // first volley
              field = clazz.getDeclaredField(fieldName);
              // Makes non-public fields readable; the flag stays set on the cached Field, so later
              // reads skip this step.
              if (!field.isAccessible()) {
                  field.setAccessible(true);
              }
              apiLevel1ClassAndFieldNameToFieldMap.put(lookupKey, field);
          }
          return field.get(view);
      }
      // not found in class
      catch (NoSuchFieldException e) {
          // Caching the miss makes later calls return null without reflection until
          // resetFieldCaches.
          apiLevel1ClassAndFieldNameToFieldMap.put(lookupKey, NULL_FIELD);
          return null;
      }
  }

  /**
   * Attempts to safely (consistently) get access to a field value in an
   * ApiLevel14 device.
   *
   * @param clazz     The instances' class.
   * @param view      The instance to get the field from.
   * @param fieldName The name of the field to get access to.
   * @return The field value, null if non-existent or unallowed.
   */
  protected static Object getListenerApiLevel14(Class clazz, Object view, String fieldName)
      throws Exception {
    try {
      return getSafeListenerApiLevel14(clazz, view, fieldName);
    } catch (Throwable t) {
      throw new Exception("Attempting to get ApiLevel14 access failed", t);
    }
  }

  /**
   * Two-step read for API 14 and later: first the view's mListenerInfo object, then the named
   * field inside the nested ListenerInfo class. Both Fields are cached per class, but the
   * ListenerInfo value is read from the instance on every call.
   */
  private static Object getSafeListenerApiLevel14(Class clazz, Object view, String fieldName) throws Exception {

    Field listenerInfo = null;
    Object field = apiLevel14ClassToListenerInfoFieldMap.get(clazz);
    if (field != null) {
      // rejected
      if (field.equals(NULL_FIELD)) {
        return null;
      }
      // cached
      listenerInfo = (Field) field;
    } else {
      // first read, select field
      listenerInfo = clazz.getDeclaredField("mListenerInfo");
      if (listenerInfo == null) {
        apiLevel14ClassToListenerInfoFieldMap.put(clazz, NULL_FIELD);
        return null;
      }
      if (!listenerInfo.isAccessible()) {
        listenerInfo.setAccessible(true);
      }
      apiLevel14ClassToListenerInfoFieldMap.put(clazz, listenerInfo);
    }

    // get ListenerInfo value
    Object listenerInfoValue = listenerInfo.get(view);
    // A null ListenerInfo is reported as no listener; nothing is cached for it, so the next call
    // reads it again.
    if (listenerInfoValue == null) {
      return null;
    }

    Field eventListener = null;
    ClassAndFieldNameKey lookupKey = new ClassAndFieldNameKey(clazz, fieldName);
    Object value = apiLevel14ClassAndFieldNameToEventListenerFieldMap.get(lookupKey);
    // check Listener Field cache
    if (value == null) {
      try {
        // Nested classes are named Outer$Inner at runtime, e.g. android.view.View$ListenerInfo for
        // View.class.
        Class<?> clazzListenerInfo = Class.forName(clazz.getName() + "$ListenerInfo");
        eventListener = clazzListenerInfo.getDeclaredField(fieldName);
        if (eventListener == null) {
          apiLevel14ClassAndFieldNameToEventListenerFieldMap.put(lookupKey, NULL_FIELD);
          return null;
        }
        if (!eventListener.isAccessible()) {
          eventListener.setAccessible(true);
        }
        apiLevel14ClassAndFieldNameToEventListenerFieldMap.put(lookupKey, eventListener);
      } catch (NoSuchFieldException e) {
        apiLevel14ClassAndFieldNameToEventListenerFieldMap.put(lookupKey, NULL_FIELD);
        return null;
      }
    } else if (value.equals(NULL_FIELD)) {
      return null;
    } else {
      eventListener = (Field) value;
    }

    return eventListener.get(listenerInfoValue);
  }

  /**
   * Hide the constructor for this utility class.
   */
  private AutoUtils() {}

  /**
   * Composite key for looking up Class instance and associated Field.
   *
   */
  private static class ClassAndFieldNameKey {

    /**
     * Used as a HashMap key, so equals and hashCode must agree; both compare the class and the
     * name, and either may be null.
     */
    private final Class<?> theClass;
    private final String theFieldName;

    public ClassAndFieldNameKey(final Class<?> theClass, final String theFieldName) {
      this.theClass = theClass;
      this.theFieldName = theFieldName;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
      // Standard 31-multiplier combination; with both parts null the hash is 31 * (31 * 7) = 6727.
      int result = 7;
      result = 31 * result + (null == theClass ? 0 : theClass.hashCode());
      result = 31 * result + (null == theFieldName ? 0 : theFieldName.hashCode());

      return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(final Object rhs) {
      if (this == rhs) {
        return true;
      }

      if (!ObjectUtils.isSameClassInstance(this, rhs)) {
        return false;
      }

      final ClassAndFieldNameKey impl = (ClassAndFieldNameKey) rhs;

      if (!ObjectUtils.safeEquals(this.theClass, impl.theClass)) {
        return false;
      } else if (!ObjectUtils.safeEquals(this.theFieldName, impl.theFieldName)) {
        return false;
      }

      return true;
    }
  }
}
