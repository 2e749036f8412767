/*
 * Keeps one hash per token position and verifies presented tokens against them. A position is set
 * to null once its token is used, and null marks it as spent. Every access to the hash array locks
 * on that array. checkToken also records the most recently matched token and index, which the
 * getters and the clone expose.
 */
package com.taldezo.iam.core.misc.tanserver.core.impl;

import com.taldezo.iam.core.misc.tanserver.LogTypes;
import com.taldezo.iam.core.misc.tanserver.core.HashedTokenList;
import com.taldezo.iam.core.misc.tanserver.core.TanServerToken;
import com.taldezo.iam.core.misc.tanserver.core.TokenHash;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.log.audit.AuditLogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Implementation of an hashed token list.
 * <p/>
 * As opposed to the {@link PlainTokenListImpl}, this class
 * contains token hashes instead of tokens.
 */
public class HashedTokenListImpl extends AbstractTokenListImpl implements HashedTokenList
{
    /**
     * Own copy of the caller's array. Unused tokens are exactly the non-null entries.
     */
    private final TokenHash[] tokenHashes;
    private TanServerToken lastUsedToken;
    /**
     * -1 means no token has been recorded as used yet.
     */
    private int lastUsedTokenIndex;

    /**
     * Constructor for a new list.
     *
     * @param id
     *            identification string
     * @param generationDate
     *            generation date
     * @param tokenHashes
     *            token hashes
     */
    public HashedTokenListImpl(final String id, final Date generationDate, final TokenHash[] tokenHashes)
    {
        this(id, generationDate, tokenHashes, -1, null);
    }

    /**
     * Constructor.
     *
     * @param id
     *            identification string
     * @param generationDate
     *            generation date
     * @param tokenHashes
     *            token hashes
     * @param latestUsedTokenIndex
     *            index of the latest used token ( -1 if none)
     * @param latestUsedToken
     *            latest used token ( <code>null</code> if none)
     */
    public HashedTokenListImpl(final String id, final Date generationDate, final TokenHash[] tokenHashes, final int latestUsedTokenIndex, final TanServerToken latestUsedToken)
    {
        // Reading tokenHashes.length in the super call means a null array throws
        // NullPointerException. The base class rejects a length below 1.
        super(id, generationDate, tokenHashes.length);
        if (tokenHashes.length == 0)
        {
            throw new IllegalArgumentException("token hashes array null or empty");
        }
        if (latestUsedTokenIndex < -1)
        {
            throw new IllegalArgumentException("illegal latest used token index: " + latestUsedTokenIndex);
        }
        this.tokenHashes = new TokenHash[tokenHashes.length];
        System.arraycopy(tokenHashes, 0, this.tokenHashes, 0, this.tokenHashes.length);
        this.lastUsedToken = latestUsedToken;
        this.lastUsedTokenIndex = latestUsedTokenIndex;
    }

    // ----------------------------------------------------------------------------------------------------
    // Implementation of HashedTokenList
    // ----------------------------------------------------------------------------------------------------

    @Override
    public TokenHash getTokenHash(final int index) throws IndexOutOfBoundsException
    {
        synchronized (tokenHashes)
        {
            return tokenHashes[index];
        }
    }

    /**
     * Returns true only when the slot still holds a hash and the hash function accepts the token
     * against the stored bytes. A match always records the latest used token and index. The slot
     * is nulled only when markTokenAsUsed is true, so an unmarked token can pass again. An index
     * outside 0..length-1 throws ArrayIndexOutOfBoundsException from the array access. Audit
     * logging runs after the lock is released.
     */
    @Override
    public boolean checkToken(final int index, final String token, final PasswordHash hashFunction, final boolean markTokenAsUsed) throws IndexOutOfBoundsException
    {
        if (token == null)
        {
            throw new IllegalArgumentException("token null");
        }
        if (hashFunction == null)
        {
            throw new IllegalArgumentException("hash function null");
        }
        boolean tokenOk = false;
        boolean tokenAlreadyChecked = false;
        synchronized (tokenHashes)
        {
            final TokenHash storedTokenHash = tokenHashes[index];
            // A null slot means the token at this index was already consumed, so no hash check is
            // attempted.
            if (storedTokenHash == null)
            {
                tokenAlreadyChecked = true;
            }
            else if (hashFunction.checkPasswordHash(token, storedTokenHash.getValue()))
            {
                tokenOk = true;
                if (markTokenAsUsed)
                {
                    tokenHashes[index] = null;
                }
                lastUsedToken = new TokenImpl(token);
                lastUsedTokenIndex = index;
            }
        }
        if (tokenOk)
        {
            AuditLogger.log(HashedTokenListImpl.class, LogTypes.CHECKED_TOKEN, "token correct (checking index " + index + " on token list " + getIdentification()
                    + ")");
            return true;
        }
        // An already-used slot writes this extra audit entry. It then falls through to the same
        // "token wrong" entry and false result as a mismatch.
        if (tokenAlreadyChecked)
        {
            AuditLogger.log(HashedTokenListImpl.class, LogTypes.CHECKED_TOKEN, "attempt to check token with index " + index + " on token list " + getIdentification()
                    + " but token already used");
        }
        AuditLogger.log(HashedTokenListImpl.class, LogTypes.CHECKED_TOKEN, "token wrong (checking index " + index + " on token list " + getIdentification()
                + ")");
        return false;
    }

    /**
     * Collects the positions of non-null slots in ascending order; for example, slots [h0, null,
     * h2] give {0, 2}. Counting and filling happen under one lock, so the array size always
     * matches the entries written. The nested call re-enters the same monitor.
     */
    @Override
    public int[] getUnusedIndices()
    {
        synchronized (tokenHashes)
        {
            final int[] result = new int[getNumberOfUnusedTokens()];
            for (int i = 0, pos = 0; i < tokenHashes.length; i++)
            {
                if (tokenHashes[i] != null)
                {
                    result[pos] = i;
                    pos++;
                }
            }
            return result;
        }
    }

    @Override
    public int getNumberOfUnusedTokens()
    {
        synchronized (tokenHashes)
        {
            int result = 0;
            for (final TokenHash tokenHash : tokenHashes)
            {
                if (tokenHash != null)
                {
                    result++;
                }
            }
            return result;
        }
    }

    /**
     * null until a match has been recorded or a latest-used token was passed to the constructor.
     */
    @Override
    public TanServerToken getLatestUsedToken()
    {
        return lastUsedToken;
    }

    @Override
    public int getLatestUsedTokenIndex()
    {
        return lastUsedTokenIndex;
    }

    // ----------------------------------------------------------------------------------------------------
    // Other methods
    // ----------------------------------------------------------------------------------------------------

    @Override
    public boolean equals(final Object other)
    {
        // Accepts any HashedTokenList, not only this class. It compares identification, generation
        // date, token count and then each slot. Two null (used) slots count as equal, and a null
        // slot never equals a non-null one. The latest used token and index are ignored.
        if (other == null)
        {
            return false;
        }
        if (!(other instanceof HashedTokenList))
        {
            return false;
        }
        final HashedTokenList h = (HashedTokenList) other;
        if (!getIdentification().equals(h.getIdentification()))
        {
            return false;
        }
        if (!getGenerationDate().equals(h.getGenerationDate()))
        {
            return false;
        }
        if (getNumberOfTokens() != h.getNumberOfTokens())
        {
            return false;
        }
        for (int i = 0; i < getNumberOfTokens(); i++)
        {
            final TokenHash myHash = getTokenHash(i);
            final TokenHash othersHash = h.getTokenHash(i);
            if ((myHash == null && othersHash != null) || (myHash != null && !myHash.equals(othersHash)))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same identification and date as equals, plus the per-element hash codes of the
        // slot array, so used (null) slots contribute too.
        return new HashCodeBuilder(13, 11).append(getIdentification()).append(getGenerationDate()).append(tokenHashes).hashCode();
    }

    @SuppressFBWarnings("AT_NONATOMIC_OPERATIONS_ON_SHARED_VARIABLE")
    @Override
    public HashedTokenList cloneHashedTokenList()
    {
        // Each remaining hash is cloned into a new array and used slots stay null, so consuming
        // tokens on the clone leaves this list untouched. The latest used token and index are
        // copied afterwards because the three-argument constructor sets them to null and -1.
        final TokenHash[] myTokenHashes = new TokenHash[tokenHashes.length];
        for (int i = 0; i < myTokenHashes.length; i++)
        {
            myTokenHashes[i] = (tokenHashes[i] == null) ? null : tokenHashes[i].cloneTokenHash();
        }
        final HashedTokenListImpl res = new HashedTokenListImpl(getIdentification(), getGenerationDate(), myTokenHashes);
        res.lastUsedToken = lastUsedToken;
        res.lastUsedTokenIndex = lastUsedTokenIndex;
        return res;
    }

}
