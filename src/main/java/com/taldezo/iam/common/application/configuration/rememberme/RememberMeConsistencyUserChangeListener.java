/*
 * Keeps Remember-Me tokens in step with user changes by subscribing, through Guava's event bus, to
 * user deletion and username-change events and forwarding each to a service that deletes or
 * renames token references. The service is built from the Remember-Me settings in createService,
 * which is marked to run after configuration activation. createService must run before any event
 * arrives, since both handlers use the service field it sets.
 */
package com.taldezo.iam.common.application.configuration.rememberme;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.application.service.rememberme.RememberMeConsistencyUserChangeService;
import com.taldezo.iam.common.infrastructure.rememberme.RememberMeConsistencyRepositoryFactory;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterUsernameChangeEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeDeleteUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.google.common.eventbus.Subscribe;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Remember-Me Consistency User Change Listener",
        description = "A listener that reacts on change events on users and keeps the Remember-Me tokens in a consistent state. "
                + "Actions: <ul><li>on user deletion: delete associated Remember-Me tokens.</li> <li>on user name change: updates "
                + "all user references for the Remember-Me tokens.</li></ul>")
@NoArgsConstructor
public final class RememberMeConsistencyUserChangeListener implements UserChangeEventListener {

    @PluginProperty(optional = false, displayName = "Remember-Me Settings",
            description = "Configuration enabling the Remember-Me feature.")
    private RememberMeConfig rememberMeSettings;

    /**
     * Assigned only in createService, never in a constructor; the annotation silences the
     * static-analysis warning about that.
     */
    @SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
    private RememberMeConsistencyUserChangeService service;

    /**
     * Sets only the settings, so an instance built this way still needs createService before it
     * can handle events.
     */
    @Builder
    public RememberMeConsistencyUserChangeListener(RememberMeConfig rememberMeSettings) {
        this.rememberMeSettings = rememberMeSettings;
    }

    @AfterConfigActivation
    void createService() {
        service = RememberMeConsistencyRepositoryFactory.createRememberMeConsistencyUserChangeService(rememberMeSettings);
    }

    @Subscribe
    public void cleanUpRememberMeTokensBeforeUserDeleted(BeforeDeleteUserEvent event) {
        // Runs before the user is removed; the username is wrapped as a UserId so the tokens keyed
        // by it are deleted.
        service.delete(UserId.userId(event.getUsername()));
    }

    @Subscribe
    public void updateUserIdReferenceAfterUsernameChange(AfterUsernameChangeEvent event) {
        // Old and new names are both wrapped as UserIds so the service can move token references
        // from the old identity to the new one.
        service.rename(UserId.userId(event.getOldUser().getName()), UserId.userId(event.getNewUser().getName()));
    }

}
