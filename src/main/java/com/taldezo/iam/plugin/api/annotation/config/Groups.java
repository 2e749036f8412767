/*
 * Runtime-retained type annotation whose two arrays of group names both default to empty, so it
 * can be applied with either array or neither set.
 */
package com.taldezo.iam.plugin.api.annotation.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The property groups of a plugin, in the order they are shown, and those shown expanded.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Groups {

	String[] groupSequence() default {};

	String[] openGroups() default {};
}
