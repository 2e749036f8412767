package com.taldezo.iam.common.application.configuration.loginhistory;

import com.taldezo.iam.core.misc.persistency.usereventbus.AfterDeleteUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterUsernameChangeEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.google.common.eventbus.Subscribe;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * A listener that reacts on change events on users and keeps the login history in a consistent state.
 * Currently, it performs the following actions:
 * <ul>
 * <li>on user deletion: delete all login history assigned to that user.</li>
 * <li>on user name change: update the login history to the new user name.</li>
 * </ul>
 */
@Plugin(description = "A listener that reacts on change events on users and keeps the login history " +
        "in a consistent state. " +
        "Currently, it performs the following actions: " +
        "<ul>" +
        "<li>on user deletion: delete all login history assigned to that user.</li> " +
        "<li>on user name change: update the login history to the new user name.</li>" +
        "</ul>"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoginHistoryConsistencyUserChangeListener implements UserChangeEventListener {

    /**
     * Holds the repository config, not a repository. Each handler calls getRepository() again when
     * its event arrives.
     */
    @PluginProperty(
            description = "Repository providing the history of successful logins for each user.",
            optional = false
    )
    private LoginHistoryRepositoryConfig loginHistoryRepository;


    /**
     * Runs after the user has already been deleted. The history is cleared by the deleted user's
     * name, taken from the event.
     */
    @Subscribe
    public void cleanUpHistoryAfterUserDeleted(AfterDeleteUserEvent event) {
        String username = event.getUser().getName();
        loginHistoryRepository.getRepository().clear(username);
    }

    /**
     * Runs after the rename. The old and new names both come from the event, and their order in
     * renameUser decides which entries get moved to which name.
     */
    @Subscribe
    public void updateHistoryOnUsernameChange(AfterUsernameChangeEvent event) {
        String oldUsername = event.getOldUser().getName();
        String newUsername = event.getNewUser().getName();
        loginHistoryRepository.getRepository().renameUser(oldUsername, newUsername);
    }

}
