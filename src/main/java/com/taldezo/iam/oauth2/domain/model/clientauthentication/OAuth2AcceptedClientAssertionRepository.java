/*
 * Port for checking whether an accepted assertion id is already stored and for storing a new one.
 */
package com.taldezo.iam.oauth2.domain.model.clientauthentication;

public interface OAuth2AcceptedClientAssertionRepository {

    boolean contains(OAuth2AcceptedClientAssertionId id);

    void insert(OAuth2AcceptedClientAssertion assertion);
}
