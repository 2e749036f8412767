/*
 * Field annotation kept at run time, so it can be read by reflection, that marks a plugin property
 * of the global configuration and gives it an id for other plugins to refer to.
 */
package com.taldezo.iam.plugin.api.annotation.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin property of the global configuration whose plugin other plugins refer to by id (see PluginProperty.globalPluginReference).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GlobalPluginProperty {

	/**
	 * The id that referring properties give in PluginProperty.globalPluginReference.
	 */
	String id() default "";

	/** Allows a referring property whose type is not assignable from the global plugin's class. */
	boolean disableTypeCheck() default false;
}
