package com.ixmefen.android.automatic;

/**
 * Instruments a given object, if that object is supported by the current instrumentation
 * implementation class. This can be used for classes that need instrumentation outside
 * the core of the Android SDK.
 */
public interface RefelectedAutoinstrumentationImpl {
	/**
	 * Called to provide a chance for instrumentation of the supplied object instance.
	 * The method should return true if it supports the given object, and cause the
	 * corresponding instrumentation logic to occur.
	 */
	boolean instrument(Object obj);
}
