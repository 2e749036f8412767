/*
 * Immutable, non-null token text with value-based equality and hash code.
 */
package com.taldezo.iam.core.misc.tanserver.core.impl;

import com.taldezo.iam.core.misc.tanserver.core.TanServerToken;

import java.util.Objects;

/**
 * Implementation of a token: holds the plain token text.
 */
public class TokenImpl implements TanServerToken
{

    private final String value;

    /**
     * Constructor.
     *
     * @param value
     *            the plain token text
     */
    public TokenImpl(final String value)
    {
        if (value == null)
        {
            throw new IllegalArgumentException("value null");
        }
        this.value = value;
    }

    @Override
    public String getValue()
    {
        return value;
    }

    @Override
    public boolean equals(final Object other)
    {
        // Equal only to another TokenImpl; another TanServerToken implementation with the same
        // value is not equal.
        return other instanceof TokenImpl t && value.equals(t.value);
    }

    @Override
    public int hashCode()
    {
        // Uses only value, just as equals does, so equal tokens hash alike.
        return Objects.hash(value);
    }
}
