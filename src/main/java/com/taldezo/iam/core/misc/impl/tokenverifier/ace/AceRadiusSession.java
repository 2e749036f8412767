package com.taldezo.iam.core.misc.impl.tokenverifier.ace;

import com.taldezo.iam.core.misc.tokenverifier.Session;
import com.taldezo.iam.core.misc.util.radius.MedusaRadiusClientSession;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusClient;

import java.util.Optional;

/**
 * Auxiliary class to store information between calls to the RSA Ace Server.
 */
public final class AceRadiusSession implements Session, MedusaRadiusClientSession {

    /**
     * Kept between calls so a follow-up access challenge is answered with the same client and
     * user.
     */
    private IamRadiusClient radiusClient;
    private String userName;
    /**
     * Radius access challenge state needs to be transferred back to the Radius server if we have an access
     * challenge to answer (which is when we deal with next token or set new pin).
     */
    private Optional<byte[]> state = Optional.empty();

    /**
     * No public constructor; instances are created by the token verifier in this package.
     */
    AceRadiusSession() {
    }

    String getUserName() {
        return userName;
    }

    void setUserName(String userName) {
        this.userName = userName;
    }

    Optional<byte[]> getState() {
        return state;
    }

    void setState(Optional <byte[]> state) {
        // The array is cloned, so later changes to the caller's array don't alter the stored
        // state. Pass Optional.empty() to clear the state; a null argument throws.
        this.state = state.map(bytes -> bytes.clone());
    }

    @Override
    public void setRadiusClient(IamRadiusClient radiusClient) {
        this.radiusClient = radiusClient;
    }

    @Override
    public IamRadiusClient getRadiusClient() {
        return this.radiusClient;
    }
}
