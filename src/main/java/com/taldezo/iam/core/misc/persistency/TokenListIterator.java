package com.taldezo.iam.core.misc.persistency;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;

import java.util.List;

/**
 * This interface describes the bulk access methods needed for the bulk admin tools. It is just like
 * the user iterator, but adds the access to tan list items.
 */
public interface TokenListIterator {
    /**
     * Returns every user id held in the token list store, with no filter and no stated order.
     */
    List<String> getAllUserIds() throws PersisterException;
}
