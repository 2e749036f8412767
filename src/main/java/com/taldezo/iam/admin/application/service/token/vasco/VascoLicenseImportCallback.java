/*
 * Stores each Vasco token that the handler reports during a license import. It first rejects a
 * token whose authentication mode differs from the expected one. It then skips serial IDs already
 * stored, creates a VASCO token through the token data provider, fills it from the decrypted blob
 * and vectors, and saves it with a final updateToken call. The return value tells the caller
 * whether the token was saved (true) or skipped (false).
 */
package com.taldezo.iam.admin.application.service.token.vasco;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.impl.token.VascoToken.AuthenticationMode;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoAccountToken.Assignment;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider.TokenFilter;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.util.vasco.VascoHandler;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import lombok.AllArgsConstructor;
import lombok.Builder;

import java.util.Optional;

/** Callback for the Vasco library when importing a Vasco license file. It saves new tokens to the DB. 
 * It recognizes invalid import attempts like different types of Vasco tokens in the same file or duplicate serial IDs.  
 */
@Builder
@AllArgsConstructor
public class VascoLicenseImportCallback implements VascoHandler.VascoTokenCallback {

    private static final ELogger LOG = ELoggerFactory.getLogger(VascoLicenseImportCallback.class);
    
    /**
     * When empty, tokens of any authentication mode are accepted; when present, every token must
     * report exactly this mode.
     */
    private final Optional<AuthenticationMode> expectedAuthMode;
    private final TokenDataProvider tokenDataProvider;
    private final VascoHandler vascoHandler;
    /**
     * When false, each saved token is written inactive and with its activation date reset,
     * whatever the handler put into it.
     */
    private final boolean enableImportedTokens;


    @Override
    public boolean handleToken(
            String serialId, 
            String tokenType, 
            String authModeCode, 
            byte[] decryptedBlob, 
            String activationVector, 
            String staticVector, 
            String messageVector, 
            Optional<String> softwareVector) {

        AuthenticationMode authMode = AuthenticationMode.getForVascoId(authModeCode);
        
        // This check sits outside the try block, so a mismatch propagates as a ViolationException
        // to the caller instead of being logged and skipped. For example, if MASTER_ACTIVATION is
        // expected and a token reports another mode, the callback throws.
        if (!expectedAuthMode.isEmpty() && expectedAuthMode.get() != authMode) {
            throw new ViolationException("Vasco token with serial ID " + quote(serialId) + 
                    " has unexpected authentication mode " + quote(authMode.toString()));
        }
        
        try {
            // The duplicate check only looks at VASCO tokens with the same serial ID; returning
            // false reports the token as not imported.
            if (serialIdExistsAlready(serialId)) {
                LOG.info("Vasco token with serial ID " + quote(serialId) + " already exists - skipping token.");
                return false;
            }
            
            // The fields set below go onto the wrapper, and the delegate holding them is written
            // by updateToken at the end.
            VascoToken token = createNewToken(serialId);
            token.setTokenType(tokenType);
            token.setAuthenticationMode(authMode);

            // Master activation tokens start out marked as unused in generic data element 3.
            if (authMode == AuthenticationMode.MASTER_ACTIVATION) {
                token.getDelegate().setGenericDataElement3(Assignment.UNUSED.name());
            }
            
            vascoHandler.updateVascoBlob(token, decryptedBlob);
            
            token.setActivationVector(activationVector);
            token.setStaticVector(staticVector);
            token.setMessageVector(messageVector);
            // The software vector is set only when one was supplied; otherwise the value from
            // creation is kept.
            softwareVector.ifPresent(token::setSoftwareVector);
            
            if (!enableImportedTokens) {
                // imported tokens stay inactive and without activation date
                token.setActive(false);
                token.resetActivationDate();
            }
            
            tokenDataProvider.updateToken(token.getDelegate());
            
            return true;
        }
        catch (Exception e) {
            // Any failure in lookup, creation, blob handling or saving is logged with its message
            // only, and the method returns false rather than propagating it.
            LOG.info("Exception while importing Vasco token: " + e.getMessage() + " - skipping token.");
        }
            
        return false;
    }    
    
    
    private VascoToken createNewToken(String serialId) throws PersisterException {
        return new VascoToken(
                tokenDataProvider.createNewToken(KnownTokenTypes.VASCO.name(), serialId)); 
    }

    
    /**
     * True when the lookup filtered by VASCO type and this serial ID returns at least one token.
     */
    private boolean serialIdExistsAlready(String serialId) throws PersisterException {
        return !tokenDataProvider.get(new TokenFilter()
                    .filterType(KnownTokenTypes.VASCO.name())
                    .filterSerialId(serialId))
                .isEmpty();
    }

}
