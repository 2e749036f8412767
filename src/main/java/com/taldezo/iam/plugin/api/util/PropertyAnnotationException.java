/*
 * A checked exception for a plugin field whose annotations are misused; it carries only a message
 * and no cause.
 */
package com.taldezo.iam.plugin.api.util;

/**
 * A field of a plugin class is annotated wrongly (for example with two property annotations).
 */
public class PropertyAnnotationException extends Exception {

	public PropertyAnnotationException(String message) {
		super(message);
	}
}
