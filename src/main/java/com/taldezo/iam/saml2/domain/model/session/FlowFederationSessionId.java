/*
 * Immutable federation session identifier, created from a given string or randomly generated. Its
 * string is read only through value() and toString, because the generated getter is suppressed.
 */
package com.taldezo.iam.saml2.domain.model.session;

import com.taldezo.iam.common.domain.service.session.IdentityStringGenerator;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Value;

@Value(staticConstructor = "federationSessionId")
public class FlowFederationSessionId {

    @Getter(AccessLevel.NONE)
    String id;

    public static FlowFederationSessionId randomFederationSessionId() {
        return new FlowFederationSessionId(IdentityStringGenerator.generateIdentityString());
    }

    public String value(){
        return id;
    }

    @Override
    public String toString() {
        return id;
    }


}
