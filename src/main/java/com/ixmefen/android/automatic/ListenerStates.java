package com.ixmefen.android.automatic;

import java.util.BitSet;

/**
 * A set bit means wrapping that type is disabled; a new instance has every type enabled. Nothing
 * mutates an instance after construction, and derive returns a new one.
 */
class ListenerStates {

  enum ListenerType {
    /**
     * Bit numbers must be unique, since each indexes one BitSet position.
     */
    CLICK(0),
    FOCUS(1),
    KEY(2),
    LONG_CLICK(3),
    SEEK(4),
    ITEM_SELECT(5);

    final private int bit;

    private ListenerType(int bit) {
      this.bit = bit;
    }
  }

  private final BitSet bitSet = new BitSet(ListenerType.values().length);

  ListenerStates() {
  }

  /**
   * If true, indicates clients are willing to wrap the ListenerType.
   * 
   * @param type
   *          The ListenerType to query for.
   * @param hasExistingListener
   *          True if the type has an existing listener.
   * @return True if the clients are willing to wrap the ListenerType.
   */
  boolean isWrapPermitted(ListenerType type, boolean hasExistingListener) {
    // A disabled type still permits wrapping a listener the app has already set.
    if (hasExistingListener) { // We can always wrap existing listeners
      return true;
    }
    return !bitSet.get(type.bit);
  }

  /**
   * Configure to prevent the wrapping of other listeners.
   * 
   * @param existingWrapClientPermissions
   *          The permissions to copy.
   * @param assertNotPreviouslySet
   *          If true, fail when a type is already disabled.
   * @param typesToDisableAddListener
   *          The identifiers to prevent wrapping of.
   */
  private ListenerStates(ListenerStates existingWrapClientPermissions, boolean assertNotPreviouslySet,
      ListenerType... typesToDisableAddListener) {
    // -
    // copy existing permissions
    // -
    bitSet.or(existingWrapClientPermissions.bitSet);

    // -
    // disable more permissions
    // -
    for (ListenerType type : typesToDisableAddListener) {
      // With the default assert, deriving KEY from a state where KEY is already disabled throws.
      if (assertNotPreviouslySet && bitSet.get(type.bit)) {
        throw new IllegalArgumentException("attempt to set listener type=[" + type
            + "] when it is already set");
      }
      bitSet.set(type.bit);
    }
  }

  /**
   * Return an instance of this class configured to prevent the wrapping of
   * other listeners.
   * 
   * @param typesToDisableAddListener
   *          The identifiers to prevent wrapping of.
   * @return The configured instance.
   */
  public ListenerStates deriveAddListener(ListenerType... typesToDisableAddListener) {
    return deriveAddListener(true, typesToDisableAddListener);
  }

  /**
   * Return an instance of this class configured to prevent the wrapping of
   * other listeners.
   * 
   * @param assertNotPreviouslySet
   *          If true, fail when a type is already disabled.
   * @param typesToDisableAddListener
   *          The identifiers to prevent wrapping of.
   * @return The configured instance.
   */
  public ListenerStates deriveAddListener(boolean assertNotPreviouslySet,
      ListenerType... typesToDisableAddListener) {
    return new ListenerStates(this, assertNotPreviouslySet, typesToDisableAddListener);
  }
}
