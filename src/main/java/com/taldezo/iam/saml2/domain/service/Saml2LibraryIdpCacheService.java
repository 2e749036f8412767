package com.taldezo.iam.saml2.domain.service;

import com.taldezo.iam.saml2.domain.model.Saml2RelayState;
import com.taldezo.iam.saml2.domain.model.idp.Saml2FederationSessionIndex;
import com.taldezo.iam.saml2.domain.model.idp.Saml2RequestId;
import com.sun.identity.saml2.protocol.AuthnRequest;

import java.util.Optional;

/**
 * The OpenAM library stores AuthnRequest, NameID, SessionIndex and
 * temporary User Authentication information in a cache with cluster propagation.
 * This service encapsulates most of this access, decoupling general functionality from these
 * OpenAM library services.
 */
public interface Saml2LibraryIdpCacheService {
    /**
     * Searches for a federation session by the Single Sign-On Session
     * Index identifier sent by an IdP in Assertions and LogoutRequests.
     *
     * @param idpSessionIndex Indicator of IdP session
     * @return true if SessionIndex is cached in the current session manager
     */
    boolean isSessionIndexCached(Saml2FederationSessionIndex idpSessionIndex);

    /**
     * Searches for an AuthnRequest based on the incoming Saml2RequestId from the
     * HTTP SP flow request.
     *
     * @param idpRequestId Unique identifier from SAML SP flow
     * @return Optional - if an AuthnRequest with the provided identifier is
     * present in the cache and correctly reconstructed, then this identifier
     * is present.
     */
    Optional<AuthnRequest> getAuthnRequestByRequestId(Saml2RequestId idpRequestId);

    /**
     * Looks up requestId to get original request and removes both requestUrl
     * and original request from the cache.
     *
     * @param idpRequestId current SAML request
     */
    void removeCachedAuthnContext(Saml2RequestId idpRequestId);

    /**
     * Extracts Saml2RelayState from the provided input and searches the
     * session cache for a Saml2RequestId matching the Relay State. This
     * removes the RequestId entry from the cache as the relay state is
     * temporary.
     * <p>The transformed Relay State can differ from the input state in
     * case the original source of the SAML 2.0 Relay State is not the same
     * as the IAM target URI. Then read state-request combination is first
     * converted into a target URI state combination.</p>
     *
     * @param saml2RelayState with Target URI content
     * @return state resolved to a target URI
     */
    Optional<Saml2RelayState> resolveAndRemoveRelayStateFromCache(Saml2RelayState saml2RelayState);
}
