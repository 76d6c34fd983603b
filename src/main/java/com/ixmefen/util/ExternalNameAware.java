/*
 * Marks an element with an optional explanation, and SOURCE retention means the compiler discards
 * it.
 */
package com.ixmefen.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ExternalNameAware {
    String explanation() default "";
}
