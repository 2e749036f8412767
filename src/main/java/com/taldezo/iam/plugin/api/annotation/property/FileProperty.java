/*
 * Runtime-retained field annotation for a path property. It adds to the shared property elements a
 * default path, example paths and flags that request checks on the path.
 */
package com.taldezo.iam.plugin.api.annotation.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A File property: the path of a file or directory.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FileProperty {
	/** The name shown for the property; derived from the field name when empty. */
	String displayName() default "";

	/** What the property does, shown in the config editor (HTML). */
	String description();

	/** Whether the property may be left unconfigured. */
	boolean optional();

	/** The name of a property that must be configured when this one is not; empty for none. */
	String mandatoryUnless() default "";

	/** The names of properties that must not be configured together with this one. */
	String[] notCombinableWith() default {};

	/** The path used when none is configured; empty for none. */
	String defaultValue() default "";

	/**
	 * Example paths, empty by default.
	 */
	String[] exampleValues() default {};

	/**
	 * All three assure flags default to false, so no existence, read or write check is requested
	 * unless one is set.
	 */
	boolean assureExistence() default false;

	boolean assureReadable() default false;

	boolean assureWritable() default false;

	/** If it exists, it must be a directory. */
	boolean isDirectory() default false;

	/** If it exists, it must be a file. */
	boolean isFile() default false;
}
