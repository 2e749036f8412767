/*
 * Turns a stored persistent user into the username to place in OAuth 2.0 claims. It builds a
 * runtime user from the persistent one and runs the configured propagated-name transformers over
 * it. A new transformation manager and user factory are created on every call, so nothing but the
 * transformer list given at construction carries over between calls.
 */
package com.taldezo.iam.oauth2.application.service;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.application.service.user.UserToPropagatedNameTransformationManager;
import com.taldezo.iam.common.domain.model.user.UserFactoryImpl;
import com.taldezo.iam.common.infrastructure.contextdata.ContextDataFactoryImpl;
import com.taldezo.iam.core.domain.model.user.UserToPropagatedNameTransformer;
import com.taldezo.iam.oauth2.api.application.configuration.claims.OAuth2UsernameTransformer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

public class OAuth2PersistentUserToUsernameTransformer implements OAuth2UsernameTransformer {

    /**
     * Held as given to the constructor, not copied, and handed to a fresh transformation manager
     * on each apply call.
     */
    private final List<UserToPropagatedNameTransformer> transformers;

    @SuppressFBWarnings(justification = "generated code")
    public OAuth2PersistentUserToUsernameTransformer(List<UserToPropagatedNameTransformer> transformers) {
        this.transformers = transformers;
    }

    @Override
    public String apply(PersistentUser persistentUser) {
        // create new transformation manager from the configured transformers
        UserToPropagatedNameTransformationManager transformationManager = new UserToPropagatedNameTransformationManager(transformers);
        // create new user from persistent user
        User user = new UserFactoryImpl(new ContextDataFactoryImpl()).createUser(persistentUser);
        return transformationManager.transformUsername(user);
    }

}
