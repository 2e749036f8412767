/*
 * Builds a TechnicalClient-typed Identity from a raw string through DefaultStringIdentity; the
 * private constructor throws, so the class serves only as a holder for this static method.
 */
package com.taldezo.iam.techclient.domain.model.identity;

import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.common.domain.model.identity.DefaultStringIdentity;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;

public final class TechClientIdentityFactory {

    public static Identity<TechnicalClient> techClientId(String id) {
        return DefaultStringIdentity.identity(id, TechnicalClient.class);
    }

    private TechClientIdentityFactory() {
        throw new AssertionError();
    }
}
