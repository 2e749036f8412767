/*
 * Declares a minimal string-keyed store; since get and remove report absence with null, contains
 * is the way to test for a key without reading or removing it.
 */
package com.taldezo.iam.openfedlib.saml2.state;

/**
 * A map of SAML 2.0 state (cached requests, sessions, relay states), keyed by string.
 *
 * @param <V> the type of the values
 */
public interface Saml2DataMap<V> {

    void put(String key, V value);

    /**
     * @return the value, or null if there is none
     */
    V get(String key);

    boolean contains(String key);

    /**
     * @return the removed value, or null if there was none
     */
    V remove(String key);
}
