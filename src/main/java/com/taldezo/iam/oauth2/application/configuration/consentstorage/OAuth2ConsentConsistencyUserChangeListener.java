/*
 * Keeps stored OAuth 2.0 consents in step with user changes by reacting to events from the user
 * event bus. The configured OAuth2ConsentRepositoryConfig supplies a JooqConfig, and
 * createRepository builds the repository from it once the configuration has been activated. The
 * two @Subscribe handlers then either delete a user's consents before the user is deleted, or move
 * them from the old username to the new one after a rename. Events handled before createRepository
 * runs, or before setRepository in tests, fail with NullPointerException because repository is
 * still null.
 */
package com.taldezo.iam.oauth2.application.configuration.consentstorage;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterUsernameChangeEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeDeleteUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentRepository;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2ConsentRepositoryImpl;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.NoArgsConstructor;

@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
@Plugin(
        description = "A listener that reacts on change events on users and keeps the OAuth 2.0 / OIDC consents in "
                + "a consistent state. Currently, it performs the following actions: "
                + "<ul>"
                + "<li>on user deletion: delete all OAuth 2.0 / OIDC Consents stored for that user.</li> "
                + "<li>on user name change: change the OAuth 2.0 / OIDC Consents to the new user name.</li>"
                + "</ul>",
        displayName = OAuth2ConsentConsistencyUserChangeListener.OAUTH_2_CONSENT_CONSISTENCY_USER_CHANGE_LISTENER_DISPLAY_NAME
)
public class OAuth2ConsentConsistencyUserChangeListener implements UserChangeEventListener {


    public static final String OAUTH_2_CONSENT_CONSISTENCY_USER_CHANGE_LISTENER_DISPLAY_NAME
            = "OAuth 2.0/OIDC Consent Consistency User Change Listener";

    @PluginProperty(displayName = "OAuth 2.0 Consent Repository",
            description = "OAuth 2.0 consent repository configuration. Stores information about the user's decisions "
                    + "regarding consenting to OAuth 2.0 scopes.",
            optional = false
    )
    private OAuth2ConsentRepositoryConfig consentRepository;

    /**
     * Neither constructor sets this field, so it stays null until createRepository or
     * setRepository assigns it.
     */
    @SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR") // initialized after configuration activation
    private OAuth2ConsentRepository repository;

    @Builder
    public OAuth2ConsentConsistencyUserChangeListener(OAuth2ConsentRepositoryConfig consentRepository) {
        this.consentRepository = consentRepository;
    }

    @AfterConfigActivation
    void createRepository() {
        // Builds the repository from the configured settings. consentRepository must be non-null
        // here, or this throws NullPointerException.
        repository = new OAuth2ConsentRepositoryImpl(consentRepository.jooqConfig());
    }

    @VisibleForTesting
    OAuth2ConsentConsistencyUserChangeListener setRepository(OAuth2ConsentRepository repository) {
        this.repository = repository;
        // Returning this lets a test chain the call onto construction.
        return this;
    }

    @Subscribe
    public void cleanUpOAuth2ConsentsBeforeUserDeleted(BeforeDeleteUserEvent event) {
        // Runs on BeforeDeleteUserEvent. Consents are found by a UserId built from the username,
        // so they are removed while that name still identifies the user.
        repository.deleteByUser(UserId.userId(event.getUsername()));
    }

    @Subscribe
    public void updateOAuth2ConsentsOnUsernameChange(AfterUsernameChangeEvent event) {
        final String oldUsername = event.getOldUser().getName();
        final String newUsername = event.getNewUser().getName();

        // Both names are wrapped as UserId so the repository can rewrite the stored user ID. For
        // example, renaming userA to userB moves every consent recorded for userA to userB.
        repository.updateUserId(UserId.userId(oldUsername), UserId.userId(newUsername));
    }
}
