/*
 * Lombok's @Value makes every field private and final and generates the constructor, getters,
 * equals and hashCode; only relayState is marked as possibly null.
 */
package com.taldezo.iam.openfedlib.saml2.profile;

import com.sun.identity.saml2.protocol.LogoutRequest;

import jakarta.annotation.Nullable;

import lombok.Value;

/**
 * A validated LogoutRequest from an IdP, with what is needed to answer it later: the hosted SP,
 * its realm, the IdP and the location and binding of the IdP's logout response service.
 */
@Value
public class LogoutRequestDataContainer {

    LogoutRequest logoutReq;
    String spEntityID;
    String realm;
    String location;
    String idpEntityID;
    String binding;
    @Nullable
    String relayState;
}
