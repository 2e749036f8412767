package com.taldezo.iam.core.misc.impl.token;

import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.token.AbstractToken;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * {@link IakToken} implementation, containing the hashed value of the iak and some other token specific information.
 */
public class IakToken extends AbstractToken {

    public IakToken(TokenBean delegate) {
        super(delegate, KnownTokenTypes.IAK);
    }

    /**
     * Stored Base64-encoded in the token data. getIakHash reverses this.
     */
    public void setIakHash(byte[] iakHash) {
        setTokenData(Base64.encodeBase64String(iakHash));
    }

    @Nullable
    @SuppressFBWarnings("PZLA_PREFER_ZERO_LENGTH_ARRAYS")
    public byte[] getIakHash() {
        final String encodedHash = getTokenData();
        // Blank token data means no hash is set. It is reported as null rather than as an empty
        // array.
        if (StringUtils.isNotBlank(encodedHash)) {
            return Base64.decodeBase64(encodedHash);
        }
        return null;
    }

    /**
     * Get the number of unsuccessful attempts to login with this token
     * @return The number of unsuccessful attempts
     */
    public int getAttemptsCounter() {
        try {
            return Integer.parseInt(getGenericDataElement1());
        } catch (NumberFormatException e) {
            // a missing or invalid counter counts as zero attempts
            return 0;
        }
    }

    /**
     * Increase the counter for unsuccessful login attempts.
     */
    public void increaseAttemptsCounter() {
        // A missing or non-numeric element 1 restarts at 0, so it is overwritten with "1". At
        // Integer.MAX_VALUE the increment wraps to a negative count.
        int attempts = getAttemptsCounter();
        attempts++;
        setGenericDataElement1(Integer.toString(attempts));
    }

    /**
     * Reset the counter for unsuccessful login attempts.
     */
    public void resetAttemptsCounter() {
        setGenericDataElement1("0");
    }

}
