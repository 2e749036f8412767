/*
 * Holds the settings of a token controller plugin for OTP tokens that belong to the "VASCO"
 * authentication method. Each field is described to the plugin framework by annotations giving its
 * description, whether it is optional, its default and the group it is shown in. Lombok generates
 * a builder, a no-argument and an all-argument constructor, and getters for every field. The only
 * logic is the two identifier methods required by TokenController.
 */
package com.taldezo.iam.admin.application.configuration.vasco;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.core.misc.notification.Notifier;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

import static com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId.authMethodId;

/**
 * Settings are shown in the order given by groupSequence, and only "Basic Settings" is listed in
 * openGroups.
 */
@Plugin(
        displayName = VascoOtpTokenControllerConfig.VASCO_OTP_TOKEN_CONTROLLER_DISPLAY_NAME,
        description = "Configures the token controller to manage Vasco OTP tokens."
)
@Groups(groupSequence = {"Basic Settings", VascoOtpTokenControllerConfig.ADVANCED_TOKEN_ASSIGNMENT_SETTINGS}, openGroups = {"Basic Settings"})
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
public class VascoOtpTokenControllerConfig implements TokenController {

    // Returned by getTokenControllerId and kept apart from the authentication method id "VASCO"
    // used by getConfiguredId.
    @TokenControllerId
    public static final String ID = "VASCO_OTP";

    // Must stay a compile-time constant because annotation attributes in this class refer to it,
    // and they all share this one value.
    static final String ADVANCED_TOKEN_ASSIGNMENT_SETTINGS = "Advanced Token Assignment Settings";

    public static final String VASCO_OTP_TOKEN_CONTROLLER_DISPLAY_NAME = "Vasco OTP Token Controller";

    // Built from the literal "VASCO" on each call, so it does not follow a change to ID.
    @Override
    public AuthenticationMethodId getConfiguredId() {
        return authMethodId("VASCO");
    }

    @Override
    public String getTokenControllerId() {
        return ID;
    }

    // "Basic Settings" is written as a literal here and in three other places, so each copy must
    // match the string in @Groups exactly.
    @BooleanProperty(description = "Set this flag to true to automatically order a letter when a Vasco token is assigned to a user.",
            optional = true, defaultValue = "false")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean autoOrderToken;

    // The defaultValue strings are read only by the plugin framework; an object made by the
    // builder or the no-argument constructor gets the Java default false for every boolean unless
    // it is set.
    @BooleanProperty(description = "If set to true, only enabled tokens are assignable to a user. Otherwise, enabled " +
            "and disabled tokens can be assigned.", displayName = "Only Enabled Tokens Assignable", optional = true, defaultValue = "true")
    @GroupProperty(groupIdentifier = ADVANCED_TOKEN_ASSIGNMENT_SETTINGS)
    private boolean onlyActiveTokensAssignable;

    @BooleanProperty(description = "Whether it should be allowed to assign the same token to multiple users.", optional = true, defaultValue = "false")
    @GroupProperty(groupIdentifier = ADVANCED_TOKEN_ASSIGNMENT_SETTINGS)
    private boolean assignTokenToMultipleUsers;

    // Left null when built without it; an empty list means no additional information can be chosen
    // at assignment.
    @StringListProperty(
            description = "Token Assignments can be enriched with additional information, e.g. how the token was " +
                    "handed to the user, personally or by mail. This list defines a set of allowed values. " +
                    "The value defined here will be used in two ways: First, it is stored on the persistence. " +
                    "Second, it is used for display: If a resource key prefix is defined below, the prefix " +
                    "concatenated with the value defined here is used to look up a translated text in the " +
                    "string container. Otherwise, the value is displayed directly. " +
                    "If left empty, no additional information can be selected during assignment and no information " +
                    "will be shown.",
            optional = true, exampleElements = {"personal", "mail"})
    @GroupProperty(groupIdentifier = ADVANCED_TOKEN_ASSIGNMENT_SETTINGS)
    private List<String> availableAdditionalInformation;

    // Only matters when availableAdditionalInformation has values to choose from.
    @BooleanProperty(description = "If set to true, then the additional information field may be set to null.",
            optional = true, defaultValue = "true")
    @GroupProperty(groupIdentifier = ADVANCED_TOKEN_ASSIGNMENT_SETTINGS)
    private boolean allowEmptyAdditionalInformation;

    // With prefix "token.info." and the value "mail", the text is looked up under
    // "token.info.mail"; when the prefix is null or empty, "mail" is shown as written.
    @StringProperty(description = "If this property is defined, the string values defined for additional information " +
            "are assumed to be resource keys and are used together with the prefix defined here to display a " +
            "translated version of the options. If left empty, the additional information strings are displayed as " +
            "defined above.", optional = true)
    @GroupProperty(groupIdentifier = ADVANCED_TOKEN_ASSIGNMENT_SETTINGS)
    @Nullable
    private String additionalInfoResourceKeyPrefix;

    // Defaults to true in the plugin framework, so the credential can be picked as the next
    // authentication method unless this is switched off.
    @BooleanProperty(description = "Set this flag to false to prevent this credential from being selected as the next (migration) " +
            "authentication method.", optional = true, defaultValue = "true")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean mayBeSelectedAsNextAuthMethod;

    // Nullable, so callers must treat a missing generator as letters not being available from the
    // admin tool.
    @PluginProperty(description = "If specified, vasco letters can be generated from the admintool for immediate transmission.", optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Nullable
    private VascoLetterGenerator vascoLetterGenerator;

    // The message text comes from the resource key named in the description, not from this
    // configuration.
    @BooleanProperty(description = "If this property is set to true, a warning will be shown within the token assignment dialog. " +
            "The administrator has to confirm this warning when assigning a token to a user. To define the warning to " +
            "be displayed, please edit the resource key <b>user.vasco.device.assign.confirm-message</b>.", optional = true, defaultValue = "false")
    @GroupProperty(groupIdentifier = ADVANCED_TOKEN_ASSIGNMENT_SETTINGS)
    private boolean showWarningWithinTokenAssignmentDialog;

    @BooleanProperty(description = "If this property is set to true, a comment field is shown within the token assignment page. To set "
            + "the label, please edit the resource key <b>assignment.comment-label</b>",
            optional = true, defaultValue = "false")
    @GroupProperty(groupIdentifier = ADVANCED_TOKEN_ASSIGNMENT_SETTINGS)
    private boolean enableComment;

    // Per its description, it governs the comment field that enableComment turns on.
    @BooleanProperty(description = "If set to true, then the comment field may be set to null / empty string.",
            optional = true, defaultValue = "false")
    @GroupProperty(groupIdentifier = ADVANCED_TOKEN_ASSIGNMENT_SETTINGS)
    private boolean allowEmptyComment;

    // Nullable; when absent, no notification is sent on assignment, and $USERNAME$ and $SERIALID$
    // are the only placeholders the description offers.
    @PluginProperty(description = "If this plugin is configured with a Notifier, the user is notified if an Administrator " +
            "assigns a Vasco Token. The following variables can be used in the Notifier plugin in the notification " +
            "template:<br />" +
            "<ul><li><code>$USERNAME$</code></li><li><code>$SERIALID$</code></li></ul>" +
            "These variables will be replaced with the actual values when the notification is sent to a user.", optional = true)
    @GroupProperty(groupIdentifier = ADVANCED_TOKEN_ASSIGNMENT_SETTINGS)
    @Nullable
    private Notifier notifier;
}
