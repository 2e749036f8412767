/*
 * Immutable value holding an id and a description for an authentication method, compared by id
 * alone.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.Validate;

/**
 * Equality and hash code use only id, so two methods with the same id but different descriptions
 * are equal.
 */
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class SimpleAuthenticationMethod implements AuthenticationMethod
{
    @EqualsAndHashCode.Include
    private final String id;

    private final String shortDescription;

    public SimpleAuthenticationMethod(String id, String shortDescription)
    {
        // Validate.notEmpty returns its argument and rejects null and empty ids. The description
        // may be null.
        this.id = Validate.notEmpty(id, "id null or empty");
        this.shortDescription = shortDescription;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getShortDescription()
    {
        return shortDescription;
    }

}
