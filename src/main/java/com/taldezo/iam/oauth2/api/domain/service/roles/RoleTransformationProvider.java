/*
 * Looks up a RoleTransformation per OAuth2 client id, and can be implemented by a lambda.
 */
package com.taldezo.iam.oauth2.api.domain.service.roles;

import com.taldezo.iam.common.api.domain.model.role.RoleTransformation;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;

@FunctionalInterface
public interface RoleTransformationProvider {

    RoleTransformation roleTransformation(OAuth2ClientId clientId);

    /**
     * Ignores the client id and gives every client the identity transformation.
     */
    static RoleTransformationProvider provideIdentity() {
        return clientId -> RoleTransformation.identity();
    }
}
