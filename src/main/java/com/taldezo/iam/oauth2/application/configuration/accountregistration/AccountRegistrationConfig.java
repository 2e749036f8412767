/*
 * Holds the plugin-configured settings for creating an IAM account from a provider login and turns
 * them into an AccountRegistrationUserFactory. The parts meet only in logic(). There, each context
 * data item config becomes an extractor, the username provider config becomes a provider, and the
 * status enum is reduced to a lock flag. All of these go to the factory together with the caller's
 * UserStore and the static role names. The class keeps no state beyond its configured fields.
 */
package com.taldezo.iam.oauth2.application.configuration.accountregistration;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.login.api.application.configuration.oauth2.accountregistration.AccountRegistrationUsernameProviderConfig;
import com.taldezo.iam.oauth2.domain.model.accountregistration.AccountRegistrationContextDataExtractor;
import com.taldezo.iam.oauth2.domain.model.accountregistration.AccountRegistrationUserFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Configuration for the automated registration of IAM user accounts. Determines the username provider
 * and the context data extractors.
 */
@Plugin(
        displayName = "Automated Account Registration",
        description = "Configuration for the registration of IAM accounts with data from the provider."
                + " The created account will be persisted in the user persister of the Loginapp and linked with the"
                + " provider.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthSocialRegistration")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class AccountRegistrationConfig {

    /**
     * Any AccountRegistrationUsernameProviderConfig implementation fits here, such as the context
     * data or generated username configs in this package. logic() calls it without a null check,
     * so it must be set.
     */
    @PluginProperty(
            displayName = "Determine Username",
            description = "Determines the username of the created IAM account.",
            optional = false)
    private AccountRegistrationUsernameProviderConfig usernameProvider;

    @PluginListProperty(
            description = "Context Data items from the provider that will be included in the created IAM account."
                    + " There must exist a corresponding context data column entry in the user persister to"
                    + " successfully persist the item.",
            optional = true)
    @Singular
    private List<ContextDataItemConfig> userContextDataItems;

    /**
     * The list as a whole is optional, but when it is given it needs at least one role name. It is
     * handed to the factory unchanged.
     */
    @StringListProperty(
            description = "The set of roles to add to the created IAM account.",
            exampleElements = { "role1", "auto-registered" },
            optional = true,
            minElements = 1)
    @Singular
    private List<String> staticRoles;

    /**
     * Only LOCKED changes what logic() does; LOGGED_IN and an unset value both lead to unlocked
     * users.
     */
    @EnumProperty(
        description = "Defines the status of the IAM user after creation:"
                      + "<ul>"
                      + "  <li><b>logged-in</b>: the new user will be automatically logged-in.</li>"
                      + "  <li><b>locked</b>: the new user will be locked, allowing an administrator to review the"
                      + " registration before unlocking the account. The user will be locked with reason"
                      + " <code>AwaitingAdminApproval</code>. The string resource key \"<code>"
                      + "account-registration-user-locked-message"
                      + "</code>\" is used for the corresponding feedback message.</li>"
                      + "</ul>",
        optional = true,
        defaultValue = "LOGGED_IN")
    private StatusUponCreation statusUponCreation;

    public AccountRegistrationUserFactory logic(UserStore userStore) {
        // Each item config maps to exactly one extractor, so an empty item list gives an empty
        // extractor list. The field is streamed directly, so it must not be null.
        List<AccountRegistrationContextDataExtractor> contextDataExtractors = userContextDataItems.stream()
                .map(ContextDataItemConfig::logic)
                .collect(Collectors.toList());

        // Putting the constant first keeps a null status from throwing and treats it as not
        // locked: null or LOGGED_IN gives false, and LOCKED gives true.
        boolean lockUsers = StatusUponCreation.LOCKED.equals(statusUponCreation);

        // Every call builds a new factory, so each call also gets new extractor and username
        // provider instances from the nested configs.
        return AccountRegistrationUserFactory.builder()
                .userStore(userStore)
                .usernameProvider(usernameProvider.logic())
                .contextDataExtractors(contextDataExtractors)
                .staticRoles(staticRoles)
                .lockUsers(lockUsers)
                .build();
    }

}
