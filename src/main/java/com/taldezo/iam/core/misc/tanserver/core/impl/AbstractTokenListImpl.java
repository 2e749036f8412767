/*
 * Abstract base for token lists. It holds an identification string, a generation date and a token
 * count, checks all three once in the constructor, and never changes them afterwards. It serves
 * them through the TokenListBasics getters that both concrete lists inherit.
 */
package com.taldezo.iam.core.misc.tanserver.core.impl;

import com.taldezo.iam.core.misc.tanserver.core.TokenListBasics;

import java.util.Date;

/**
 * The base implementation of a token list. Contains the basic list information only.
 */
public abstract class AbstractTokenListImpl implements TokenListBasics
{
    private final String id;
    private final Date generationDate;
    private final int tokenListLength;

    /**
     * Constructor.
     *
     * @param id
     *            identification string
     * @param generationDate
     *            generation date
     * @param tokenListLength
     *            token list length
     */
    protected AbstractTokenListImpl(final String id, final Date generationDate, final int tokenListLength)
    {
        if (id == null)
        {
            throw new IllegalArgumentException("identification string null");
        }
        if (generationDate == null)
        {
            throw new IllegalArgumentException("generation date null");
        }
        // Subclasses pass their array length here, so an empty token array fails at this point.
        // For example, length 0 gives "token list length < 1" before any subclass field is
        // assigned.
        if (tokenListLength < 1)
        {
            throw new IllegalArgumentException("token list length < 1");
        }
        this.id = id;
        this.generationDate = generationDate;
        this.tokenListLength = tokenListLength;
    }

    // ----------------------------------------------------------------------------------------------------
    // implementation of TokenListBasics
    // ----------------------------------------------------------------------------------------------------

    @Override
    public String getIdentification()
    {
        return id;
    }

    @Override
    public int getNumberOfTokens()
    {
        return tokenListLength;
    }

    @Override
    public Date getGenerationDate()
    {
        // The Date object stored from the constructor argument is returned as is.
        return generationDate;
    }

}
