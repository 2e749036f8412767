package com.taldezo.iam.techclient.api.domain.service.client;

import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.common.api.domain.service.Interceptor;
import com.taldezo.iam.common.api.domain.service.exception.InterceptorVetoException;
import com.taldezo.iam.techclient.api.domain.model.MutableTechnicalClient;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;

/**
 * Interceptor for technical client changed events.
 */
public interface TechnicalClientChangeInterceptor extends Interceptor {

    /**
     * Called before a new technical client will be inserted.
     * @param clientToInsert The new technical client.
     * @throws InterceptorVetoException if the veto must be passed to the caller.
     */
    default void beforeTechnicalClientInsert( MutableTechnicalClient clientToInsert ) throws InterceptorVetoException {
    }

    /**
     * Called after a technical client has been inserted.
     * @param insertedClient The technical client.
     */
    default void afterTechnicalClientInsert( TechnicalClient insertedClient ) {
    }


    /**
     * Called before a technical client will be updated.
     * @param technicalClientBeforeUpdate The technical client before it is updated.
     * @param technicalClientWithUpdates A technical client that can be modified to make changes that will also
     * be saved.
     * @throws InterceptorVetoException if the veto must be passed to the caller.
     */
    default void beforeTechnicalClientUpdate( TechnicalClient technicalClientBeforeUpdate,
                                              MutableTechnicalClient technicalClientWithUpdates )
            throws InterceptorVetoException {
    }

    /**
     * Called after a technical client has been updated.
     * @param technicalClientBeforeUpdate The technical client before it is updated.
     * @param technicalClientAfterUpdate The updated technical client.
     */
    default void afterTechnicalClientUpdate(
            TechnicalClient technicalClientBeforeUpdate,
            TechnicalClient technicalClientAfterUpdate ) {
    }


    /**
     * Called before a technical client will be deleted.
     * @param technicalClientId The identity of the technical client before it is deleted.
     * @throws InterceptorVetoException if the veto must be passed to the caller.
     */
    default void beforeTechnicalClientDelete(Identity<TechnicalClient> technicalClientId)
            throws InterceptorVetoException{
    }

    /**
     * Called after a technical client has been deleted.
     * @param deletedClientId The identity of the deleted technical client.
     */
    default void afterTechnicalClientDelete(Identity<TechnicalClient> deletedClientId) {
    }

}
