package com.taldezo.iam.core.misc.impl.token;

import com.taldezo.iam.core.misc.tokenservice.TokenServiceException;
import com.taldezo.iam.core.misc.tokenservice.VascoTokenService;

/**
 * Wrapper class encapsulating the getSuccessiveToken-call of the VASCO API.
 *
 * @see VascoTokenService#getSuccessiveToken(VascoToken)
 *
 */
public class SuccessiveTokenWrapper {

    /**
     * Every call goes to the service. VascoToken.getSuccessiveToken caches the result, so it
     * normally calls this at most once per token.
     */
    private final VascoTokenService vascoTokenService;

    public SuccessiveTokenWrapper(VascoTokenService vascoTokenService) {
        this.vascoTokenService = vascoTokenService;
    }

    /**
     * Get the successive token for a given predecessor from the Vasco back-end system.
     * @param vascoToken VascoToken for which a successive token is requested
     * @return VascoToken VascoToken containing the requested successive token information
     * @throws TokenServiceException if the token service fails
     **/
    public VascoToken getSuccessiveToken(VascoToken vascoToken) throws TokenServiceException {
        // Service exceptions propagate unchanged to the caller.
        return vascoTokenService.getSuccessiveToken(vascoToken);
    }

}
