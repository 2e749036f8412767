/*
 * Stores a hash as its own byte array copied from a caller's buffer. It compares by content
 * against any TokenHash through SecureComparison and clones by copying those bytes again.
 */
package com.taldezo.iam.core.misc.tanserver.core.impl;

import com.taldezo.iam.core.misc.tanserver.core.TokenHash;
import com.taldezo.iam.security.util.SecureComparison;

import java.util.Arrays;

/**
 * Implementation of a token hash.
 */
public class TokenHashImpl implements TokenHash
{

    private byte[] hashValue;

    /**
     * Constructor.
     *
     * @param hashValue
     *            hash value
     */
    public TokenHashImpl(final byte[] hashValue)
    {
        // A null hashValue throws NullPointerException here, before the null check in the
        // delegated constructor.
        this(hashValue, 0, hashValue.length);
    }

    /**
     * Constructor.
     *
     * @param buffer
     *            buffer to read hash value from
     * @param offset
     *            offset where hash value starts
     * @param length
     *            length of hash value
     */
    public TokenHashImpl(final byte[] buffer, final int offset, final int length)
    {
        if (buffer == null)
        {
            throw new IllegalArgumentException("buffer null");
        }
        // Because offset must be below buffer.length, an empty buffer is always rejected; for
        // example, offset 0 with a buffer of length 0 fails here.
        if (offset < 0 || offset >= buffer.length)
        {
            throw new IllegalArgumentException("invalid offset: " + offset);
        }
        // The range from offset to offset+length-1 must fit in the buffer. For example, a buffer
        // of 10 with offset 4 allows a length of up to 6.
        if (length < 0 || offset + length > buffer.length)
        {
            throw new IllegalArgumentException("invalid length: " + length);
        }
        this.hashValue = new byte[length];
        System.arraycopy(buffer, offset, this.hashValue, 0, length);
    }

    // ----------------------------------------------------------------------------------------------------
    // Implementation of TokenHash
    // ----------------------------------------------------------------------------------------------------

    @Override
    public byte[] getValue()
    {
        // Returns the stored array itself rather than a copy.
        return hashValue;
    }

    // ----------------------------------------------------------------------------------------------------
    // Other methods
    // ----------------------------------------------------------------------------------------------------

    @Override
    public boolean equals(final Object other)
    {
        if (other == null)
        {
            return false;
        }
        if (other instanceof TokenHash)
        {
            final TokenHash otherHash = (TokenHash) other;
            return SecureComparison.isEqual(getValue(), otherHash.getValue());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Derived from the byte contents of the stored array.
        return Arrays.hashCode(hashValue);
    }

    @Override
    public TokenHash cloneTokenHash()
    {
        // Going through the one-argument constructor copies the bytes, so the clone shares no
        // array with this hash.
        return new TokenHashImpl(hashValue);
    }

}
