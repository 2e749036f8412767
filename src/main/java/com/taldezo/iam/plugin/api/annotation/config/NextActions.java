/*
 * Retained at runtime on the type, so the framework can read the listed enum classes by
 * reflection.
 */
package com.taldezo.iam.plugin.api.annotation.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The enums whose constants are the next-step codes that a flow step may return.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NextActions {

	Class<? extends Enum<?>>[] value();
}
