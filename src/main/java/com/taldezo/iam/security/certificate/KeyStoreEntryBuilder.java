/*
 * Generic builder contract: build() yields an entry of type E, and addTo puts an entry into the
 * given key store.
 */
package com.taldezo.iam.security.certificate;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Builds a key store entry and adds it to a key store.
 */
public interface KeyStoreEntryBuilder<E> {

    E build();

    void addTo(KeyStore keyStore) throws KeyStoreException;
}
