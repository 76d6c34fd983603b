/*
 * Holds the identifiers, flags and exception rules of one session, fixed at construction, plus a
 * thread-safe counter that hands out event indexes. A session with zero session and CSA numbers
 * and null licence, real-time id and key is the null session; one with positive numbers and those
 * three strings non-null is valid, and only sessions with positive numbers may take indexes.
 * equals compares the identifying fields and the counter's current value, while equalsIgnoreIndex
 * leaves the counter out.
 */
package com.ixmefen.android;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An object that represents a Session context.
 * Apart from the internal event index counter, its values cannot be changed once created.
 */
public class Session {

    private final long csaNumber;
    private final long sessionNumber;
    private final String licenceNumber;
    private final String databaseId;
    private final String realTimeId;
    private final String sessionKey;
    private final long configFlags;

    private final ExceptionRule[] exceptionRules;

    /**
     * Index handed out next; starts at 3, or at 2 when the constructor's fromAtlas flag is set.
     */
    private final AtomicInteger nextIndexRef = new AtomicInteger(3);

    static Session createNullSession() {
        // Argument order is sessionNumber then csaNumber; no rules are passed, so exceptionRules
        // is an empty array and getExceptionRule returns null.
        return new Session(0L, 0L, null, null, null, null, false, 0L);
    }

    /**
     * Returns the first rule, in constructor order, that matches, or null if none does.
     */
    public ExceptionRule getExceptionRule(CharSequence name, CharSequence id) {
        for (ExceptionRule exceptionRule : exceptionRules) {
            if (exceptionRule.matches(name, id)) {
                return exceptionRule;
            }
        }
        return null;
    }

    public boolean isCollectionEnabled(long featureFlag) {
        long configFlags = getConfigFlags();
        // True only when every bit of featureFlag is set: flags 0b0110 with feature 0b0010 gives
        // true, with 0b1010 gives false; a featureFlag of 0 is always true.
        return (configFlags & featureFlag) == featureFlag;
    }

    public long getConfigFlags() {
        return configFlags;
    }

    Session(long sessionNumber, long csaNumber, String licenceNumber, String databaseId, String realTimeId, String sessionKey, boolean fromAtlas, long configFlags, ExceptionRule... exceptionRules) {
        this.csaNumber = csaNumber;
        this.sessionNumber = sessionNumber;
        this.licenceNumber = licenceNumber;
        this.databaseId = databaseId;
        this.realTimeId = realTimeId;
        this.configFlags = configFlags;
        this.sessionKey = sessionKey;
        // The array is cloned so later changes to the caller's array do not alter the rules held
        // here.
        this.exceptionRules = exceptionRules.clone();
        if (fromAtlas) {
            nextIndexRef.set(2);
        }
    }

    long getCsaNumber() {
        return csaNumber;
    }

    long getSessionNumber() {
        return sessionNumber;
    }

    String getLicenceNumber() {
        return licenceNumber;
    }

    String getDatabaseId() {
        return databaseId;
    }

    String getRealTimeId() {
        return realTimeId;
    }

    String getSessionKey() {
        return sessionKey;
    }

    int getNextIndex() {
        if (sessionNumber <= 0 || csaNumber <= 0) {
            throw new IllegalStateException("Cannot retrieve next index when the session context is invalid with a session or csa number <= 0");
        }
        // getAndIncrement returns the current value and advances it atomically, so concurrent
        // callers get distinct indexes: 3, 4, 5 for a fresh session.
        return nextIndexRef.getAndIncrement();
    }

    boolean isValid() {
        return sessionNumber > 0 && csaNumber > 0 && licenceNumber != null && realTimeId != null && sessionKey != null;
    }

    boolean isNull() {
        return sessionNumber == 0 && csaNumber == 0 && licenceNumber == null && realTimeId == null && sessionKey == null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o.getClass() != getClass()) {
            return false;
        }
        Session other = (Session) o;
        if (nextIndexRef.get() != other.nextIndexRef.get()) {
            return false;
        }
        return equalsIgnoreIndex(other);
    }

    boolean equalsIgnoreIndex(Session other) {
        if (sessionNumber != other.sessionNumber) {
            return false;
        }
        if (csaNumber != other.csaNumber) {
            return false;
        }
        if (!Utils.safeEquals(licenceNumber, other.licenceNumber)) {
            return false;
        }
        if (!Utils.safeEquals(realTimeId, other.realTimeId)) {
            return false;
        }
        if (!Utils.safeEquals(sessionKey, other.sessionKey)) {
            return false;
        }
        if (configFlags != other.configFlags) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "csaNumber=" + csaNumber + "; sessionNumber;=" + sessionNumber + "; licenceNumber=" + licenceNumber + "; databaseId=" + databaseId + "; realTimeId=" + realTimeId + "; sessionKey=" + sessionKey;
    }

    @Override
    public int hashCode() {
        // Uses the low 32 bits of sessionNumber; sessions equal under equals share sessionNumber,
        // so they share a hash.
        return (int) sessionNumber;
    }
}
