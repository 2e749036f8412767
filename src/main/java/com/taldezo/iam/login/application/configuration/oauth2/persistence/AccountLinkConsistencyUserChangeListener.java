/*
 * Keeps stored account links in step with user changes. The two @Subscribe methods are called by a
 * Guava EventBus for the event types they accept. On a user deletion, the persister's deleteByUser
 * removes links for that username. On a username change, updateUsername receives the old and new
 * names. Each handler fetches the persister from the configured AccountLinkPersisterConfig on
 * every event, so the listener keeps no state besides that config.
 */
package com.taldezo.iam.login.application.configuration.oauth2.persistence;

import com.taldezo.iam.common.application.configuration.accountlink.persistence.AccountLinkPersisterConfig;
import com.taldezo.iam.common.domain.model.accountlink.persistence.AccountLinkUsernameChangeData;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterDeleteUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterUsernameChangeEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.google.common.eventbus.Subscribe;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = AccountLinkConsistencyUserChangeListener.ACCOUNT_LINK_CONSISTENCY_USER_CHANGE_LISTENER_DISPLAY_NAME,
        description = "A listener that reacts on change events on users and keeps the account links in a consistent state. "
                + "Currently, it performs the following actions: "
                + "<ul>"
                + "<li>on user deletion: delete all account links assigned to that user.</li>"
                + " <li>on user name change: update the account links to the new user name.</li>"
                + "</ul>"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = {"OAuthAccountLinking", "OAuthSocialRegistration"})
public final class AccountLinkConsistencyUserChangeListener implements UserChangeEventListener {

	// This is a public constant so the @Plugin display name and any other code that refers to this
	// listener share one string.
	public static final String ACCOUNT_LINK_CONSISTENCY_USER_CHANGE_LISTENER_DISPLAY_NAME = "Account Link Consistency User Change Listener";

	// Both handlers call persister() on this field without a null check, so it must be set, by the
	// framework or the all-args constructor, before any event is posted.
	@PluginProperty(description = "Repository providing the account links for each user.",
	                optional = false)
	private AccountLinkPersisterConfig persisterConfig;

	// Guava invokes this for each posted AfterDeleteUserEvent because of its parameter type.
	@Subscribe
	public void cleanUpAccountLinksAfterUserDeleted(AfterDeleteUserEvent event) {
		// Links are addressed by username here, so the name is read from the event's user object.
		String username = event.getUser().getName();
		persisterConfig.persister().deleteByUser(username);
	}

	@Subscribe
	public void updateAccountLinksOnUsernameChange(AfterUsernameChangeEvent event) {
		// Old and new names travel together in one call, e.g. renaming user1 to user2 passes
		// oldUsername user1 and newUsername user2.
		persisterConfig.persister().updateUsername(changeData(event));
	}

	// Reads the names from the event's old and new user objects and packs them into the value type
	// that updateUsername takes.
	private static AccountLinkUsernameChangeData changeData(AfterUsernameChangeEvent event) {
		return AccountLinkUsernameChangeData.usernameChangeData()
		                                    .oldUsername(event.getOldUser().getName())
		                                    .newUsername(event.getNewUser().getName())
		                                    .build();
	}

}
