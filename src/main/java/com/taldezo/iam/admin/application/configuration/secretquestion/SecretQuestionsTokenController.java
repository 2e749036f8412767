/*
 * Declares the secret-questions token controller as a plugin whose fixed id "SECRET_QUESTIONS"
 * serves both as its token controller id and, once wrapped, as its authentication method id. The
 * settings and the user store are required plugin properties, and the user store defaults to the
 * global reference "globalUserStore".
 */
package com.taldezo.iam.admin.application.configuration.secretquestion;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.common.application.configuration.secretquestion.SecretQuestionsSettings;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Token controller for Secret Questions.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SecretQuestionsTokenController implements TokenController {

    /**
     * Being static and annotated, this constant is read reflectively by TokenControllerIds without
     * any plugin configuration when duplicate controller ids are checked.
     */
    @TokenControllerId
    public static final String ID = "SECRET_QUESTIONS";

    @PluginProperty(description = "The Secret Questions settings to be used.", optional = false)
    private SecretQuestionsSettings secretQuestionsSettings;

    @PluginProperty(description = "Defines the service to be used for finding users.",
                    optional = false, globalPluginReference = "globalUserStore")
    private UserStoreProvider userStoreProvider;

    @Override
    public AuthenticationMethods.AuthenticationMethodId getConfiguredId() {
        // Wraps the same ID, so the authentication method id and the token controller id are
        // always equal.
        return AuthenticationMethods.AuthenticationMethodId.authMethodId(ID);
    }

    @Override
    public String getTokenControllerId() {
        return ID;
    }

    public SecretQuestionsSettings getSecretQuestionsSettings() {
        return secretQuestionsSettings;
    }

    public UserStoreProvider getUserStoreProvider() {
        return userStoreProvider;
    }
}
