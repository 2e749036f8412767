/*
 * Settings for authenticating single requests with HTTP Basic Authentication, declared usable for
 * admin, login and transaction approval through the three interfaces it implements. Besides the
 * shared base settings it adds a password repository, a password policy checked at login, a
 * failed-attempt limit and the charset for decoding the Authorization header. The builder
 * constructor forwards the shared values to the base class and fills in the attempt-limit default.
 * getMaxFailedAttempts overrides the base so that a limit is always reported.
 */
package com.taldezo.iam.common.application.configuration.credential;

import com.taldezo.iam.common.api.application.configuration.credential.RequestAuthenticationConfigForAdminapp;
import com.taldezo.iam.common.api.application.configuration.credential.RequestAuthenticationConfigForLoginapp;
import com.taldezo.iam.common.api.application.configuration.credential.RequestAuthenticationConfigForTransactionApproval;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.impl.authen.NullPasswordPolicy;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.OptionalInt;

@Plugin(description = "Authenticates single requests with HTTP Basic Authentication.",
        displayName = "Basic Auth Request Authentication")
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {"Basic Settings", "Advanced Settings"}
)
@NoArgsConstructor
public final class BasicAuthRequestAuthenticationConfig
        extends BaseRequestAuthenticationConfig
        implements RequestAuthenticationConfigForAdminapp, RequestAuthenticationConfigForLoginapp,
        RequestAuthenticationConfigForTransactionApproval {

    @PluginProperty(
            description = "The repository of user passwords.",
            displayName = PASSWORD_REPOSITORY_DISPLAY_NAME,
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private PasswordRepositoryConfigForRequestAuthentication passwordRepository;

    // Constant so the @PluginProperty displayName above can refer to it.
    public static final String PASSWORD_REPOSITORY_DISPLAY_NAME = "Password Repository";

    // When the setting is not configured, the declared default is NullPasswordPolicy. Built
    // instances get whatever value is passed, which may be null.
    @PluginProperty(
            description = "The password policy that is checked when authenticating. "
                    + "Authentication fails if password policies are violated.",
            defaultValue = NullPasswordPolicy.class,
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private PasswordPolicy policyToCheckOnLogin;  // always apply this policy on Login

    // The default of 5 appears both here and in the constructor: the annotation covers configured
    // plugins and the constructor covers builder use, so keep the two in step.
    @IntegerProperty(
            description = "The maximum number of failed authentication attempts before the user is locked."
                + "<p>Effective only if a 'User Store' is configured.</p>",
            defaultValue = 5,
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private int maxFailedAttempts;

    // Stored as a name, not a Charset. The builder constructor applies no UTF-8 default, so a
    // built instance without a name has null here.
    @StringProperty(
            description = "The character set to use for decoding 'Authorization' headers.",
            defaultValue = "UTF-8",
            suggestedValues = {"ISO-8859-1", "UTF-8"},
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String charsetName;


    // Lombok's @Builder on this constructor makes its parameters the builder's fields.
    // maxFailedAttempts is an Integer so that an unset builder value arrives as null and becomes
    // 5. For example, builder().build() gives a limit of 5, while maxFailedAttempts(0) keeps 0.
    @Builder
    public BasicAuthRequestAuthenticationConfig(PasswordRepositoryConfigForRequestAuthentication passwordRepository,
                                                PasswordPolicy policyToCheckOnLogin,
                                                Integer maxFailedAttempts,
                                                String charsetName,
                                                UserStoreProvider userStore,
                                                List<UsernameTransformer> usernameTransformers,
                                                List<String> staticRoles,
                                                List<String> rolesBlocklist) {
        super(userStore, usernameTransformers, staticRoles, rolesBlocklist);
        this.passwordRepository = passwordRepository;
        this.policyToCheckOnLogin = policyToCheckOnLogin;
        this.maxFailedAttempts = maxFailedAttempts != null ? maxFailedAttempts : 5;
        this.charsetName = charsetName;
    }

    // Always present, unlike the base class's empty default. The property description says the
    // limit takes effect only when a user store is configured.
    @Override
    public OptionalInt getMaxFailedAttempts() {
        return OptionalInt.of(maxFailedAttempts);
    }

    public PasswordRepositoryConfigForRequestAuthentication getPasswordRepository() {
        return passwordRepository;
    }

    public PasswordPolicy getPolicyToCheckOnLogin() {
        return policyToCheckOnLogin;
    }

    public String getCharsetName() {
        return charsetName;
    }
}
