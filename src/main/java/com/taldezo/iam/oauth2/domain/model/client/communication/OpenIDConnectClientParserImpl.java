/*
 * Decides whether the OpenID Connect ID token carried in a parsed token response map can be
 * accepted, and also hands out the token's raw claims. validateIdToken finds the token string,
 * parses it, and checks its signature with a validator taken fresh from the supplier. Only then
 * does it run the claim checks in a fixed order: audience and authorized party, issuer, the
 * pluggable claim validators, acr, nonce against the client session, and expiry. Each check logs
 * its reason and returns false, so the first failure ends the chain. Every rule and reference
 * value comes from the injected settings.
 */
package com.taldezo.iam.oauth2.domain.model.client.communication;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.claims.ClaimsValidationResult;
import com.taldezo.iam.common.api.domain.model.claims.ClaimsValidator;
import com.taldezo.iam.common.domain.model.claims.ClaimsValidationResultImpl;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.domain.model.client.AudienceClaimValidationMethod;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSession;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSideCredentials;
import com.taldezo.iam.oauth2.domain.model.client.OpenIdConnectClaim;
import com.taldezo.iam.oauth2.domain.model.client.OpenIdConnectParam;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes;
import com.taldezo.iam.oauth2.domain.model.token.IdToken;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.openid.connect.sdk.Nonce;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Parser for OpenID Connect tokens (extension of {@link OAuth2ClientParserImpl}).
 *
 * @see OAuth2ClientParserImpl
 */
public class OpenIDConnectClientParserImpl extends OAuth2ClientParserImpl {

    /**
     * get() is called once for each token checked, so each validation uses whatever validator the
     * supplier returns at that moment.
     */
    @NonNull
    private final Supplier<OpenIDConnectIdTokenSignatureValidator> signatureValidator;
    /**
     * Every validator in this list runs on each token that reaches that step; an empty list
     * accepts everything.
     */
    @NonNull
    private final List<ClaimsValidator> additionalClaimValidators;
    /**
     * Source of the client ID, issuer, audience, acr and nonce rules; it is read anew on each
     * check.
     */
    @NonNull
    private final OpenIDConnectClientParserSettings settings;

    /**
     * Create an instance.
     */
    @Builder(builderMethodName = "openIdConnectBuilder")
    public OpenIDConnectClientParserImpl(
            @NonNull ELogger logger,
            @NonNull Supplier<OpenIDConnectIdTokenSignatureValidator> signatureValidator,
            @NonNull List<ClaimsValidator> additionalClaimValidators,
            @NonNull OpenIDConnectClientParserSettings settings) {
        super(logger);
        this.signatureValidator = signatureValidator;
        this.additionalClaimValidators = additionalClaimValidators;
        this.settings = settings;
    }

    /**
     * Validates OpenID Connect ID Token
     */
    public boolean validateIdToken(Map<String, Object> parsedAccessTokenResponse, OAuth2ClientSession clientSession,
                                   OAuth2ClientSideCredentials clientCredentials) {
        getLogger().debug("Validating OpenID Connect ID Token");
        // Empty when the response has no token key, or the value is blank, not a String, or could
        // not be parsed; extractIdToken logs which one happened.
        Optional<IdToken> idToken = extractIdToken(parsedAccessTokenResponse);
        if (idToken.isEmpty()) {
            getLogger().debug("OpenID Connect ID Token is missing - validation fails");
            return false;
        }
        // A present token is still rejected unless both its signature and all claim checks pass.
        return isValidIdToken(idToken.get(), clientSession, clientCredentials);
    }

    /**
     * The ID_TOKEN key wins: if both keys are present, the AUTHENTICATION_TOKEN value is ignored.
     * A present key whose value is null reaches the blank branch, because isNotBlank(null) is
     * false.
     */
    public Optional<IdToken> extractIdToken(Map<String, Object> parsedAccessTokenResponse) {
        try {
            String idToken;
            if (parsedAccessTokenResponse.containsKey(OpenIdConnectParam.ID_TOKEN.getParameterName())) {
                // A non-String value makes this cast throw ClassCastException, which is caught
                // below and turned into an empty result.
                idToken = (String) parsedAccessTokenResponse.get(OpenIdConnectParam.ID_TOKEN.getParameterName());
            } else if (parsedAccessTokenResponse.containsKey(OpenIdConnectParam.AUTHENTICATION_TOKEN.getParameterName())) {
                idToken = (String) parsedAccessTokenResponse.get(OpenIdConnectParam.AUTHENTICATION_TOKEN.getParameterName());
            } else {
                getLogger().info("Error retrieving OpenID Connect ID Token: ID Token not found!");
                return Optional.empty();
            }
            if (StringUtils.isNotBlank(idToken)) {
                // The result of IdToken.parse is returned unchanged, with no further checks here.
                return IdToken.parse(idToken, getLogger());
            }
            getLogger().info("Error retrieving OpenID Connect ID Token: ID Token is blank!");
        } catch (ClassCastException e) {
            // Logged as a warning under the OAuth2 message type, unlike the info-level messages
            // for a missing or blank token.
            getLogger().warn(OAuth2LogTypes.OAUTH2_MESSAGE, "Error retrieving OpenID Connect ID Token: unexpected format: " + e.getMessage());
        }
        return Optional.empty();
    }

    private boolean isValidIdToken(IdToken idToken, OAuth2ClientSession clientSession, OAuth2ClientSideCredentials clientCredentials) {
        boolean validSignature = signatureValidator.get().validateIdTokenSignature(idToken, clientCredentials);
        // The && short-circuit means a token with a bad signature never has its claims checked or
        // logged.
        return validSignature
                && validateIdTokenClaims(idToken, clientSession);
    }

    /**
     * Returns the claims without any signature or claim validation, so an expired or badly signed
     * token still yields its payload. A missing token gives a new empty mutable map.
     */
    public Map<String, Object> getParsedIdTokenPayLoad(Map<String, Object> parsedAccessTokenResponse) {
        Optional<IdToken> idToken = extractIdToken(parsedAccessTokenResponse);
        if (idToken.isEmpty()) {
            return new HashMap<>();
        }
        return idToken.get().claims();
    }

    /**
     * The order decides which reason gets logged. For example, an expired token with a wrong
     * audience logs only the audience failure. The nonce is checked before expiry.
     */
    private boolean validateIdTokenClaims(IdToken idToken, OAuth2ClientSession clientSession) {
        Map<String, Object> claims = idToken.claims();
        if (!validateIdTokenAudience(claims)) {
            return false;
        }
        if (!validateIdTokenIssuer(claims)) {
            return false;
        }
        if (!validateAdditionalClaims(claims)) {
            return false;
        }
        if (!validateAcrClaims(claims)) {
            return false;
        }
        if (!validateNonce(claims, clientSession)) {
            return false;
        }
        return validateIdTokenNotExpired(claims);
    }

    private boolean validateNonce(Map<String, Object> claims, OAuth2ClientSession clientSession) {
        Object nonceClaim = claims.get(OpenIdConnectClaim.NONCE.getClaimName());
        // A missing nonce claim becomes null, and Optional.ofNullable below treats a null parse
        // result as no nonce.
        String nonceValue = Objects.toString(nonceClaim, null);
        Optional<Nonce> nonce = Optional.ofNullable(Nonce.parse(nonceValue));
        // A token without a nonce passes only when the settings do not require one. A nonce that
        // is present must still match the session even when includeNonce is off.
        if (nonce.isEmpty() && !settings.includeNonce()) {
            return true;
        }
        // When a nonce is required but absent, hasNonce(null) decides the outcome.
        boolean isValidNonce = clientSession.hasNonce(nonce.map(Identifier::getValue).orElse(null));
        if (!isValidNonce) {
            getLogger().info("OpenID Connect ID Token validation failed due to invalid nonce.");
            // The received and expected nonces are logged only at debug level; the info line gives
            // just the reason.
            getLogger().debug("Received ID Token nonce: " + nonce.map(Identifier::getValue).orElse("<none>")
                    + ". Expected: " + clientSession.getNonce());
            return false;
        }
        getLogger().debug("OpenID Connect ID Token contains valid nonce: " + nonce.get().getValue());
        return true;
    }

    private boolean validateAdditionalClaims(Map<String, Object> claims) {
        // The stream runs every validator without stopping early, so the log message below lists
        // all failing results, not just the first.
        List<ClaimsValidationResult> invalidClaims = additionalClaimValidators
                .stream()
                .map(validator -> validator.validate(claims))
                .filter(res -> !res.isValid())
                .collect(Collectors.toList());
        if (invalidClaims.isEmpty()) {
            getLogger().debug("OpenID Connect ID Token passes custom claim validation");
            return true;
        }
        getLogger().info("OpenID Connect ID Token contains claims that do not pass custom validation: "
                + ClaimsValidationResultImpl.invalidClaimsAsString(invalidClaims));
        return false;
    }

    /**
     * If acr validation is enabled, the {@code acr} claim must match the configured acr values and the acr
     * values requested via the claims request for the ID Token.
     */
    private boolean validateAcrClaims(Map<String, Object> claims) {
        // With acr validation turned off, any acr value is accepted, including a missing one.
        if(!settings.enableAcrValidation()) return true;

        // The claim may be null. Both the configured list and the claims request must accept it.
        Object idTokenAcrClaim = claims.get(OpenIdConnectClaim.ACR.getClaimName());

        // Compares the claim's toString against the configured list. For example, with a
        // configured list of loa2 and loa3, an acr of loa3 passes and loa1 fails.
        if(!validateAcrValues(idTokenAcrClaim)) return false;
        if(!validateClaimsRequest(idTokenAcrClaim)) return false;

        getLogger().debug("OpenID Connect ID Token contains one of the requested acr claims: " + idTokenAcrClaim);
        return true;
    }

    private boolean validateAcrValues(Object idTokenAcrClaim) {
        // An empty configured list turns this check off.
        if(settings.acrValuesClaim().isEmpty()) return true;

        if(idTokenAcrClaim == null) {
            infoLogMissingAcrClaim(settings.acrValuesClaim());
            return false;
        }

        if(!settings.acrValuesClaim().contains(idTokenAcrClaim.toString())) {
            infoLogNonMatchingAcrClaim(settings.acrValuesClaim(), idTokenAcrClaim);
            return false;
        }

        return true;
    }

    private boolean validateClaimsRequest(Object idTokenAcrClaim) {
        // Only the first claim request entry for the ID token member that names the acr claim is
        // used; any later entry is ignored.
        Optional<ClaimRequestSettings> acrClaim = settings.claimRequestSettings()
                .stream()
                .filter(claimRequestSettings ->
                        ClaimRequestSettings.ClaimRequestMember.ID_TOKEN.equals(claimRequestSettings.topLevelMember()))
                .filter(c -> c.claim().equals(OpenIdConnectClaim.ACR.getClaimName()))
                .findFirst();

        // When no acr was requested for the ID token, this check is skipped.
        if(acrClaim.isEmpty()) return true;

        List<String> requestedAcrs = acrClaim.get().values();

        // A missing acr fails whenever acr was requested. The message depends on whether specific
        // values were asked for.
        if(idTokenAcrClaim == null) {
            if(requestedAcrs.isEmpty()) {
                getLogger()
                        .info("OpenID Connect ID Token validation failed. No acr claim is present but the client requested it");
            } else {
                infoLogMissingAcrClaim(requestedAcrs);
            }
            return false;
        }

        // An empty values list contains nothing, so a request with no values rejects every acr
        // claim, present or not.
        if(!requestedAcrs.contains(idTokenAcrClaim.toString())) {
            infoLogNonMatchingAcrClaim(requestedAcrs, idTokenAcrClaim);
            return false;
        }

        return true;
    }

    /**
     * Joins the expected values with commas, so an empty list ends the message after the colon.
     */
    private void infoLogMissingAcrClaim(List<String> requestedClaims) {
        getLogger().info("OpenID Connect ID Token validation failed. No acr claim is present but the client requested one of the following: "
                + String.join(", ", requestedClaims));
    }

    /**
     * Same wording for a mismatch against the configured list and against the claims request.
     */
    private void infoLogNonMatchingAcrClaim(List<String> requestedAcrs, Object acrClaim) {
        getLogger().info(String.format(
                "OpenID Connect ID Token validation failed. None of the acr claims requested by the client are present. Requested: %s but got: %s",
                String.join(", ", requestedAcrs),
                acrClaim
        ));
    }

    /**
     * <ul>
     * <li>The ID Token is only valid until the expiration time of the claim set expires, i.e. "exp" claim must
     * be in the future. Otherwise the token must be rejected.</li>
     * </ul>
     */
    private boolean validateIdTokenNotExpired(Map<String, Object> claims) {
        // The claims map must already hold exp as a Date. A numeric epoch value, or any other
        // type, is rejected here.
        Object exp = claims.get(OpenIdConnectClaim.EXPIRATION_TIME.getClaimName());
        if (!(exp instanceof Date)) {
            getLogger().info("OpenID Connect ID Token claim \"" + OpenIdConnectClaim.EXPIRATION_TIME.getClaimName()
                    + "\" missing or not a date. The claim value is: \"" + exp + "\".");
            return false;
        }

        long expTimeStamp = ((Date) exp).getTime();
        // Uses a strict greater-than with no clock-skew allowance: a token whose exp equals the
        // current millisecond still passes, and one a millisecond older fails.
        if (System.currentTimeMillis() > expTimeStamp) {
            getLogger().info("OpenID Connect ID Token is expired. Expiration time stamp is: \"" + expTimeStamp
                    + "\".");
            return false;
        }

        getLogger().debug("OpenID Connect ID Token contains valid expiration ('exp') claim");
        return true;
    }

    /**
     * <ul>
     * <li>If a custom issuer claim is configured, the {@code iss} value must exactly match it.</li>
     * <li>Otherwise the host of the {@code iss} value must match the host of the authorization endpoint.</li>
     * </ul>
     */
    private boolean validateIdTokenIssuer(Map<String, Object> claims) {
        Object iss = claims.get(OpenIdConnectClaim.ISSUER_IDENTIFIER.getClaimName());
        // A missing iss is rejected before either comparison mode is tried.
        if (iss == null) {
            getLogger().info("OpenID Connect ID Token claim \"" + OpenIdConnectClaim.ISSUER_IDENTIFIER.getClaimName()
                    + "\" is invalid. The claim value is: \"null\".");
            return false;
        }

        // A configured custom issuer needs an exact, case-sensitive string match, and the host
        // comparison below is skipped.
        if (settings.customIssuerClaim().isPresent()) {
            if (iss.toString().equals(settings.customIssuerClaim().get())) {
                getLogger().debug("OpenID Connect ID Token contains valid issuer ('iss') claim");
                return true;
            }
            getLogger().info("OpenID Connect ID Token claim \"" + OpenIdConnectClaim.ISSUER_IDENTIFIER
                    .getClaimName() + "\" is invalid. The claim value is: \"" + iss + "\" and should be \""
                    + settings.customIssuerClaim().get() + "\".");
            return false;
        }

        try {
            // Only hosts are compared. Scheme, port and path are ignored, so issuers that differ
            // just in path are accepted against the same authorization endpoint.
            URI issUrl = new URI(iss.toString());
            URI authzServerUrl = settings.authorizationEndpointUri().get();
            // A value that parses but has no host, such as a bare word, gives a null issuer host,
            // and the equals call then fails.
            if (!authzServerUrl.getHost().equals(issUrl.getHost())) {
                getLogger().info("OpenID Connect ID Token claim \""
                        + OpenIdConnectClaim.ISSUER_IDENTIFIER
                        .getClaimName()
                        + "\" is invalid. Reason: Claim value does not match authorization server host. The" +
                        " claim value is: \""
                        + iss + "\".");
                return false;
            }

            getLogger().debug("OpenID Connect ID Token contains valid issuer ('iss') claim");
            return true;
        } catch (URISyntaxException e) {
            // The exception is passed to the logger along with the message.
            getLogger().info("OpenID Connect ID Token claim \""
                    + OpenIdConnectClaim.ISSUER_IDENTIFIER
                    .getClaimName()
                    + "\" is invalid. Reason: Claim value could not be parsed as URL. The claim value is:"
                    + " \""
                    + iss + "\".", e);
            return false;
        }
    }

    /**
     * <ul>
     * <li>The {@code aud} (audience) Claim must be present and contain a value accepted by the configured
     * audience validation method. Otherwise the token must be rejected.</li>
     * <li>If the {@code azp} (authorized party) Claim is present, it must also be accepted by the configured
     * audience validation method. Otherwise the token must be rejected.</li>
     * </ul>
     */
    private boolean validateIdTokenAudience(Map<String, Object> claims) {
        // aud is checked before azp. Both messages mention the client ID even when the configured
        // method compares against a custom audience or a redirect host instead.
        if (!verifyAudience(claims)) {
            getLogger().warn(OAuth2LogTypes.OAUTH2_MESSAGE, "OpenID Connect ID Token claim \""
                    + OpenIdConnectClaim.AUDIENCE.getClaimName() + "\" does not contain the Client ID "
                    + LogUtil.quote(settings.clientId().id()) + ". The claim's value is: \""
                    + claims.get(OpenIdConnectClaim.AUDIENCE.getClaimName()) + "\".");
            return false;
        }

        if (!verifyAuthorizingParty(claims)) {
            getLogger().warn(OAuth2LogTypes.OAUTH2_MESSAGE, "OpenID Connect ID Token claim \""
                    + OpenIdConnectClaim.AUTHORIZED_PARTY.getClaimName() + "\" is not set to the Client ID "
                    + LogUtil.quote(settings.clientId().id()) + ". The claim's value is: \""
                    + claims.get(OpenIdConnectClaim.AUTHORIZED_PARTY.getClaimName()) + "\".");
            return false;
        }

        getLogger().debug("OpenID Connect ID Token contains valid audience ('aud') and authorization party ('azp') claims");
        return true;
    }


    private boolean verifyAudience(Map<String, Object> claims) {
        Object aud = claims.get(OpenIdConnectClaim.AUDIENCE.getClaimName());
        // A null aud fails at once. An empty string gets past this point but is rejected later as
        // blank.
        if(aud == null) {
            getLogger().info("OpenID Connect ID Token claim \""
                    + OpenIdConnectClaim.AUDIENCE.getClaimName() + "\" is empty or not present.");
            return false;
        }

        // A JSON array arrives as a Collection and needs only one accepted entry. Any other type
        // is compared by its toString.
        if (aud instanceof Collection<?>) {
            return validateIdTokenAudienceCollection((Collection<?>) aud);
        }
        return validateSingleIdTokenAudienceOrAzpValue(aud.toString());
    }

    private boolean verifyAuthorizingParty(Map<String, Object> claims) {
        Object azp = claims.get(OpenIdConnectClaim.AUTHORIZED_PARTY.getClaimName());
        // An absent azp passes. A present one must meet the same rule as a single aud value.
        return azp == null || validateSingleIdTokenAudienceOrAzpValue(azp.toString());
    }

    // aud is an array: valid if at least one of its values is accepted
    private boolean validateIdTokenAudienceCollection(Collection<?> aud) {
        // Stops at the first accepted element. For example, with entries "other" and "client-1",
        // STANDARD method and client ID "client-1", the check fails on "other" and succeeds on
        // "client-1".
        for (Object object : aud) {
            if (validateSingleIdTokenAudienceOrAzpValue(object.toString())) {
                return true;
            }
        }
        return false;
    }

    private boolean validateSingleIdTokenAudienceOrAzpValue(String aud) {
        // Blank values are rejected under every method.
        if (StringUtils.isBlank(aud)) {
            return false;
        }
        if (AudienceClaimValidationMethod.STANDARD.equals(settings.audienceClaimValidationMethod())) {
            // STANDARD needs an exact match with the client ID.
            return settings.clientId().id().equals(aud);
        }
        if (AudienceClaimValidationMethod.CUSTOM.equals(settings.audienceClaimValidationMethod())) {
            // CUSTOM needs an exact match with the configured audience. With none configured, it
            // never matches.
            return settings.customAudienceClaim().map(aud::equals).orElse(false);
        }
        if (AudienceClaimValidationMethod.REDIRECT_URL.equals(settings.audienceClaimValidationMethod())) {
            try {
                URI audClaimUrl = new URI(aud);
                URI redirectUrl = settings.redirectUri();
                // REDIRECT_URL compares only hosts with the redirect URI. An aud without a host
                // gives null here and fails.
                if (!redirectUrl.getHost().equals(audClaimUrl.getHost())) {
                    return false;
                }
            } catch (URISyntaxException e) {
                getLogger().info("Unable to parse \"aud\" value " + LogUtil.quote(aud) + " as a URL:"
                        + e.getMessage());
                return false;
            }
            return true;
        }
        // Reached when the configured method is none of the three handled above, and the value is
        // then rejected.
        return false;
    }

}
