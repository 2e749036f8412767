/*
 * Registered with JAX-RS through @Provider, it supplies a new converter whenever a parameter's raw
 * type is exactly OAuth2SessionId.
 */
package com.taldezo.iam.oauth2.infrastructure.parameter;

import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Hands the {@link OAuth2SessionIdConverter} to JAX-RS for parameters declared as OAuth2SessionId.
 */
@Provider
public class OAuth2SessionIdProvider implements ParamConverterProvider {

    @Override
    @SuppressWarnings("unchecked")
    public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
        // Returning null tells JAX-RS that this provider has no converter for the type; the
        // identity check also rejects subclasses.
        if (rawType != OAuth2SessionId.class) {
            return null;
        }
        // The unchecked cast holds because T is OAuth2SessionId on this path.
        return (ParamConverter<T>) new OAuth2SessionIdConverter();
    }
}
