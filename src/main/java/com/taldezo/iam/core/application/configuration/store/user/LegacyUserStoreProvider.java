/*
 * Deprecated hook letting persister-based providers receive a nullable UserIterator for their
 * store.
 */
package com.taldezo.iam.core.application.configuration.store.user;

import com.taldezo.iam.core.misc.persistency.UserIterator;

import jakarta.annotation.Nullable;

@Deprecated
public interface LegacyUserStoreProvider {

    void setUserIterator(@Nullable UserIterator iterator);
}
