package com.taldezo.iam.core.misc.impl.token;

import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.AbstractToken;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.tokenservice.TokenServiceException;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * VASCO token, storing its type, authentication mode and vectors in the generic data elements.
 */
public class VascoToken extends AbstractToken {

    private VascoToken successiveToken;

    /**
     * Kept apart from successiveToken so that a null result is cached too and the service is not
     * queried again.
     */
    private boolean successiveTokenLoaded;

    private SuccessiveTokenWrapper successiveTokenWrapper;

    public VascoToken(TokenBean delegate) {
        super(delegate, KnownTokenTypes.VASCO);
    }

    public void setSuccessiveTokenWrapper(SuccessiveTokenWrapper successiveTokenWrapper) {
        this.successiveTokenWrapper = successiveTokenWrapper;
    }

    /**
     * Returns the successive token for this VASCO hardware or software token.
     * @return the successive token, <code>null</code> if not available
     * @throws TokenServiceException the token could not be loaded
     */
    public VascoToken getSuccessiveToken() throws TokenServiceException {
        // Without a wrapper this returns null and stays unloaded, so a wrapper set later still
        // triggers a lookup. If the service throws, the flag stays false and the next call
        // retries.
        if (!successiveTokenLoaded && successiveTokenWrapper != null) {
            successiveToken = successiveTokenWrapper.getSuccessiveToken(this);
            successiveTokenLoaded = true;
        }
        return successiveToken;
    }

    public String getTokenType() {
        return getGenericDataElement1();
    }

    public void setTokenType(String tokenType) {
        setGenericDataElement1(tokenType);
    }

    /**
     * Returns the VASCO authentication mode.
     * @return the VASCO authentication mode, can be <code>null</code>
     */
    public AuthenticationMode getAuthenticationMode() {
        // The mode is stored in element 2 through enumToGenericDataValue.
        // getAuthenticationModeFilter relies on the same encoding to match stored values.
        return enumFromGenericDataValue(getGenericDataElement2(), AuthenticationMode.class);
    }

    public void setAuthenticationMode(AuthenticationMode authenticationMode) {
        setGenericDataElement2(enumToGenericDataValue(authenticationMode));
    }

    /**
     * Returns the activation vector without the CRC.
     * @return the activation vector without the CRC.
     */
    public String getActivationVector() {
        return getGenericDataElement4();
    }

    /**
     * Sets the activation vector WITHOUT the CRC.
     *
     * Do not use the rescue key here!
     * @param activationVector the activation vector without the CRC.
     */
    public void setActivationVector(String activationVector) {
        setGenericDataElement4(activationVector);
    }

    /**
     * Sets the static vector WITHOUT the CRC.
     * @param staticVector the static vector without the CRC.
     */
    public void setStaticVector(String staticVector) {
        setGenericDataElement5(staticVector);
    }

    /**
     * Returns the static vector without the CRC.
     * @return the static vector without the CRC.
     */
    public String getStaticVector() {
        return getGenericDataElement5();
    }

    /**
     * Returns the message vector without the CRC.
     * @return the message vector without the CRC.
     */
    public String getMessageVector() {
        return getGenericDataElement6();
    }

    /**
     * Sets the payload key blob.
     * @param pkblob the payload key blob
     */
    public void setPayloadKeyBlob(String pkblob) {
        setGenericDataElement7(pkblob);
    }

    public String getPayloadKeyBlob() {
        return getGenericDataElement7();
    }

    /**
     * Sets the message vector WITHOUT the CRC.
     *
     * Do not use the rescue key here!
     * @param messageVector the message vector without the CRC.
     */
    public void setMessageVector(String messageVector) {
        setGenericDataElement6(messageVector);
    }

    /**
     * Retrieve software vector from this token. Can be null, e.g. if an hardware token got placed or we are dealing with an hardware
     * token
     * @return Software vector if available
     */
    public Optional<String> getSoftwareVector() {
        return Optional.ofNullable(getGenericDataElement8());
    }

    /**
     * Sets the software vector. Can be used to remove the vector from the token if needed (i.e. place a hardware token). Use this
     * method only for software tokens when you require the deactivation of their hardwired elements - the message vector - and if
     * a previous software vector 'ID' has been saved beforehand.
     * @param softwareVector Null or software vector ID. Example: 00251999
     */
    public void setSoftwareVector(String softwareVector) {
        setGenericDataElement8(softwareVector);
    }

    /**
     * Only the presence of a serial ID is checked. The software vector and mode are not
     * considered.
     */
    public boolean isAssignedHWToken() {
        return !isPlaceHolderToken();
    }

    /**
     * Returns <code>true</code> if this is just a place holder for a token that has not been deployed yet, i.e. it has no serial ID.
     * @return <code>true</code> if this is just a place holder
     */
    public boolean isPlaceHolderToken() {
        // A null or empty serial ID counts as a placeholder. A whitespace-only serial ID does not.
        return StringUtils.isEmpty(getSerialId());
    }

    @Override
    public String toString() {
        // The authentication mode prints as its description, for example "challenge/response", not
        // as its constant name.
        return String.format("VascoToken{serialId=%s, vascoTokenType=%s, vascoAuthMethod=%s}",
                getSerialId(), getTokenType(), getAuthenticationMode());
    }

    /**
     * The VASCO authentication modes.
     */
    public enum AuthenticationMode {
        //@formatter:off
        RESPONSE_ONLY		("RO",	"response only"),
        CHALLENGE_RESPONSE	("CR",	"challenge/response"),
        SIGNATURE			("SG",	"signature"),
        MULTI_MODE			("MM",	"multi-mode"),
        UNLOCK_V2			("UL",	"unlock v2 application"),
        MASTER_ACTIVATION	("MA",	"master activation");
        //@formatter:on

        private final String vascoId;

        private final String description;

        /**
         * vascoId is the key for getForVascoId. Ids must stay unique because the first match wins,
         * and changing one breaks lookup of that mode.
         */
        AuthenticationMode(String vascoId, String description) {
            this.vascoId = vascoId;
            this.description = description;
        }

        public String getVascoId() {
            return vascoId;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            // Returns the description, so string concatenation and formatting show "multi-mode"
            // rather than MULTI_MODE. Use name() or getVascoId() for lookups.
            return getDescription();
        }

        public static AuthenticationMode getForVascoId(String vascoId) {
            // Exact, case-sensitive match, for example "CR" gives CHALLENGE_RESPONSE but "cr" does
            // not.
            for (AuthenticationMode authMode : values()) {
                if (authMode.getVascoId()
                        .equals(vascoId)) {
                    return authMode;
                }

            }
            // Null or unknown ids throw instead of returning null, so callers never get a null
            // mode here.
            throw new IllegalStateException("Vasco Model '" + vascoId + "' is not supported.");
        }
    }

    /**
     * Set this token to its initial (unassigned) state.
     */
    public void setToInitialState() {
        // Resets validity, usage dates and count, activation date and tracking id. Serial ID,
        // token type, mode, vectors and key blob are kept.
        setValidityRange(null);
        TokenBean tokenBean = getDelegate();
        tokenBean.setFirstUsageDate(null);
        tokenBean.setLatestUsageDate(null);
        tokenBean.setTotalUsages(0);
        tokenBean.setActivationDate(null);
        setTrackingId(null);
    }

    /**
     * Returns a token filter for the given authentication mode
     * @param authMode
     *            the authentication mode, not null
     * @return a new filter for the given authentication mode
     */
    public static TokenDataProvider.TokenFilter getAuthenticationModeFilter(AuthenticationMode authMode) {
        // Starts from an empty filter.
        return getAuthenticationModeFilter(new TokenDataProvider.TokenFilter(), authMode);
    }

    /**
     * @see #getAuthenticationModeFilter(AuthenticationMode)
     */
    public static TokenDataProvider.TokenFilter getAuthenticationModeFilter(TokenDataProvider.TokenFilter filter,
            AuthenticationMode authMode) {
        // Adds a VASCO type restriction and an element 2 match encoded the same way as
        // setAuthenticationMode stores the mode.
        return new TokenDataProvider.TokenFilter(filter)
                .filterType(KnownTokenTypes.VASCO.name())
                .filterGenericDataElement2(AbstractToken.enumToGenericDataValue(authMode));
    }

}
