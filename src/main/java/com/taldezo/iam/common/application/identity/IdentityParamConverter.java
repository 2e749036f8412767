/*
 * Converts between request parameter strings and Identity values for one entity type. fromString
 * passes the text and the constructor's entity type to DefaultStringIdentity.identity, and
 * toString returns the identity's asString.
 */
package com.taldezo.iam.common.application.identity;

import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.common.domain.model.identity.DefaultStringIdentity;

import jakarta.ws.rs.ext.ParamConverter;

import java.lang.reflect.Type;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class IdentityParamConverter<E extends Entity<E>> implements ParamConverter<Identity<E>> {

    private final Type entityType;

    @Override
    public Identity<E> fromString(String identityAsString) {
        // The stored Type is cast unchecked to Class, so it must be a Class object at runtime.
        return DefaultStringIdentity.identity(identityAsString, (Class<E>) entityType);
    }

    @Override
    public String toString(Identity<E> from) {
        return from.asString();
    }
}
