/*
 * Field annotation kept at run time that links a property to a Testlet class, which the config
 * editor offers as a test next to that property.
 */
package com.taldezo.iam.plugin.api.annotation.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.taldezo.iam.plugin.api.testlet.Testlet;

/**
 * A test that the config editor offers next to the property.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TestletProperty {

	/**
	 * Required; the Testlet subtype that runs the test.
	 */
	Class<? extends Testlet> testletClass();

	/**
	 * Tooltip for the test button; empty by default.
	 */
	String buttonToolTip() default "";
}
