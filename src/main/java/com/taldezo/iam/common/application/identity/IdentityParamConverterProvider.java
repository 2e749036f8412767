/*
 * JAX-RS provider that builds an IdentityParamConverter for each resource parameter of type
 * Identity. The entity type the converter needs is read from the declared generic parameter type.
 */
package com.taldezo.iam.common.application.identity;

import com.taldezo.iam.base.api.domain.model.identity.Identity;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Converts path and query parameters declared as Identity&lt;E&gt;. The entity type is the type
 * argument of the declared parameter type.
 */
@Provider
public class IdentityParamConverterProvider implements ParamConverterProvider {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
        // A raw Identity parameter has no type argument to read, so it is declined the same way as
        // other types.
        if (rawType != Identity.class || !(genericType instanceof ParameterizedType parameterizedType)) {
            return null;
        }
        // Example: a parameter declared Identity<User> passes the User type to the converter. A
        // new converter is created for each lookup.
        return (ParamConverter<T>) new IdentityParamConverter(parameterizedType.getActualTypeArguments()[0]);
    }
}
