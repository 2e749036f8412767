/*
 * Field annotation kept at run time that puts a property into a named display group.
 */
package com.taldezo.iam.plugin.api.annotation.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The group in which the property is shown.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GroupProperty {

	/**
	 * Has no default, so every use must name its group.
	 */
	String groupIdentifier();
}
