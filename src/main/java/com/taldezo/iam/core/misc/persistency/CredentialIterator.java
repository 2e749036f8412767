package com.taldezo.iam.core.misc.persistency;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;

import java.util.List;

/**
 * This interface describes the bulk access methods needed for the bulk admin tools. It is just like
 * the user iterator, but adds the access to credential items.
 */
public interface CredentialIterator {
    /**
     * Returns every user id held in the credential store, with no filter and no stated order.
     */
    List<String> getAllUserIds() throws PersisterException;
}
