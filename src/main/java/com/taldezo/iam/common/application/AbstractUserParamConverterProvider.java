/*
 * Template for JAX-RS param converter providers: the base class does the type dispatch and
 * subclasses only supply the UserParam converter.
 */
package com.taldezo.iam.common.application;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Hands out the UserParam converter of the subclass for UserParam parameters, and nothing for any
 * other type.
 */
public abstract class AbstractUserParamConverterProvider implements ParamConverterProvider {

	@Override
	@SuppressWarnings("unchecked")
	public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
		// The comparison is exact, so subclasses of UserParam also get null. Null tells JAX-RS to
		// ask the next provider.
		if (rawType != UserParam.class) {
			return null;
		}
		// The cast holds because T is known to be UserParam here.
		return (ParamConverter<T>) getUserParamConverter();
	}

	protected abstract UserParamConverter getUserParamConverter();
}
