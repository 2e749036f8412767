package com.taldezo.iam.saml2.infrastructure.service.idp;

import com.taldezo.iam.openfedlib.saml2.state.Saml2DataMapProvider;
import com.taldezo.iam.saml2.domain.model.Saml2RelayState;
import com.taldezo.iam.saml2.domain.model.idp.Saml2FederationSessionIndex;
import com.taldezo.iam.saml2.domain.model.idp.Saml2RequestId;
import com.taldezo.iam.saml2.domain.service.Saml2LibraryIdpCacheService;
import com.sun.identity.saml2.profile.CacheObject;
import com.sun.identity.saml2.profile.IDPCache;
import com.sun.identity.saml2.protocol.AuthnRequest;

import jakarta.inject.Inject;

import java.util.Optional;

/**
 * A non-overridable dependency injectable {@link Saml2LibraryIdpCacheService} implementation.
 * <p>
 * Beware of not using this class for performance critical operations.
 * The implementation is completely unclean synchronized.
 *
 * @see #getAuthnRequestByRequestId(Saml2RequestId)
 */
public final class Saml2LibraryIdpCacheServiceImpl implements Saml2LibraryIdpCacheService {

    /**
     * Private, so instances are created only through injection.
     */
    @Inject
    private Saml2LibraryIdpCacheServiceImpl() {}

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<AuthnRequest> getAuthnRequestByRequestId(final Saml2RequestId requestId) {
        // A missing entry gives empty. The stored value is cast to AuthnRequest.
        return Optional.ofNullable((CacheObject) IDPCache.authnRequestCache.get(requestId.value())).map(c -> (AuthnRequest) c.getObject());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSessionIndexCached(final Saml2FederationSessionIndex sessionIndex) {
        return IDPCache.idpSessionsByIndices.containsKey(sessionIndex.value());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeCachedAuthnContext(final Saml2RequestId requestId) {
        // The data map id of the authn context cache serves as the lock
        synchronized (Saml2DataMapProvider.DataMapId.IDP_IDP_AUTHN_CONTEXT_CACHE) {
            IDPCache.idpAuthnContextCache.remove(requestId.value());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<Saml2RelayState> resolveAndRemoveRelayStateFromCache(final Saml2RelayState relayState) {
        // remove returns the stored value and deletes the entry at the same time, so a relay state
        // resolves at most once; a second call gives empty. The result wraps the cached value, not
        // the key passed in.
        return Optional.ofNullable((String) IDPCache.relayStateCache.remove(relayState.value()))
                .map(Saml2RelayState::relayState);
    }
}
