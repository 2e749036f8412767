/*
 * Holds its own copy of one list's token values and hands them out by index until clear is called.
 * After that every slot is null and getToken throws IllegalStateException. The cleared flag and
 * the slot contents are read and changed under the lock of the token array.
 */
package com.taldezo.iam.core.misc.tanserver.core.impl;

import com.taldezo.iam.core.misc.tanserver.core.PlainTokenList;
import com.taldezo.iam.core.misc.tanserver.core.TanServerToken;

import java.util.Date;

/**
 * Implementation of a plain token list.
 * <p/>
 * This is just a token list.
 */
public class PlainTokenListImpl extends AbstractTokenListImpl implements PlainTokenList
{
    private final TanServerToken[] tokens;
    private boolean cleared;

    /**
     * Constructor.
     *
     * @param id
     *            identification string
     * @param generationDate
     *            generation date
     * @param tokens
     *            list of tokens
     */
    public PlainTokenListImpl(final String id, final Date generationDate, final TanServerToken[] tokens)
    {
        super(id, generationDate, tokens.length);
        this.tokens = new TanServerToken[tokens.length];
        System.arraycopy(tokens, 0, this.tokens, 0, this.tokens.length);
    }

    // ----------------------------------------------------------------------------------------------------
    // Implementation of PlainTokenList
    // ----------------------------------------------------------------------------------------------------

    @Override
    public int getTokenLength()
    {
        // Takes the first token's value length as the list's token length. Index 0 exists because
        // the base class rejects an empty array.
        return tokens[0].getValue().length();
    }

    @Override
    public TanServerToken getToken(final int index) throws IndexOutOfBoundsException, IllegalStateException
    {
        synchronized (tokens)
        {
            if (cleared)
            {
                throw new IllegalStateException("list has been cleared");
            }
            // An index outside 0..length-1 throws ArrayIndexOutOfBoundsException.
            return tokens[index];
        }
    }

    @Override
    public void clear()
    {
        synchronized (tokens)
        {
            // The flag is set before the slots are nulled, and both happen inside the same lock.
            // So no getToken call sees a partly cleared list without also seeing the flag.
            cleared = true;
            for (int i = 0; i < tokens.length; i++)
            {
                tokens[i] = null;
            }
        }
    }

}
