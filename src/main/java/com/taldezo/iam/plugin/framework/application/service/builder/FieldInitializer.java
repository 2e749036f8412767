package com.taldezo.iam.plugin.framework.application.service.builder;

import java.lang.reflect.Field;

/**
 * Write field value of given object.
 */
public interface FieldInitializer {
	<T> void initializeField(T target, Field field, Object value);
}
