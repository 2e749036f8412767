package com.taldezo.iam.techclient.api.domain.service.client.oauth2;

import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.common.api.domain.service.Interceptor;
import com.taldezo.iam.common.api.domain.service.exception.InterceptorVetoException;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;
import com.taldezo.iam.techclient.api.domain.model.oauth2.MutableOAuth2TechnicalClientMetadata;
import com.taldezo.iam.techclient.api.domain.model.oauth2.OAuth2TechnicalClientMetadata;

/**
 * Interceptor for OAuth2 technical client metadata changed events.
 */
public interface OAuth2MetadataChangeInterceptor extends Interceptor {

    /**
     * Called before new oauth2 client metadata will be inserted.
     * @param clientId The identity of the technical client.
     * @param metaDataToInsert The new client metadata.
     * @throws InterceptorVetoException if the veto must be passed to the caller.
     */
    default void beforeOAuth2MetadataInsert(Identity<TechnicalClient> clientId,
                                            MutableOAuth2TechnicalClientMetadata metaDataToInsert)
        throws InterceptorVetoException {
    }

    /**
     * Called after oauth2 client metadata has been inserted.
     * @param clientId The identity of the technical client.
     * @param insertedMetadata The inserted client metadata.
     */
    default void afterOAuth2MetadataInsert(Identity<TechnicalClient> clientId,
                                           OAuth2TechnicalClientMetadata insertedMetadata) {
    }

}
