/*
 * Holds the settings of a token task strategy and turns them into that strategy: getLogic passes
 * the whole config object to TokenActivationOnDeliveryStrategy, which reads the values through the
 * getters Lombok generates. Instances come from the builder, the all-args constructor or the
 * no-args constructor. There are no setters, so the values are fixed once an instance is built.
 * The plugin annotations describe each field, mark it as required or optional and place it in one
 * of two display groups.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.token;

import com.taldezo.iam.common.api.domain.service.email.EmailService;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.trackingservice.TrackingService;
import com.taldezo.iam.plugin.api.annotation.config.DeprecatedPlugin;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.token.TokenTaskStrategyConfig;
import com.taldezo.iam.servicecontainer.app.domain.model.task.token.TokenActivationOnDeliveryStrategy;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Plugin(displayName = "Token Activation On Delivery Strategy", description = "Task strategy that checks for each assigned but not-activated Vasco token if the corresponding letter has arrived at the customer. If this is the case, the token is activated.")
@DeprecatedPlugin(description = "After the Swiss Post Tracking Service has been shut down, there is currently no "
        + "product implementation  of a tracking service.")
@Groups(groupSequence = {"Basic Settings", TokenActivationOnDeliveryStrategyConfig.EMAIL}, openGroups = {
        "Basic Settings"})
@Getter
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "Digipass")
public class TokenActivationOnDeliveryStrategyConfig implements TokenTaskStrategyConfig {
    // This is the placeholder the mail body may contain. The example value of mailBody writes it
    // out literally, so a change here must be repeated there.
    public static final String SERIALID_TOKEN = "$SERIALID$";
    // This is a compile-time constant, which is what lets the annotations on this class and its
    // fields refer to it.
    static final String EMAIL = "Email Settings";

    @PluginProperty(description = "The token data provider plugin is used to read all tokens to be handled by this task. Should be configured to only return the tokens that should be handled by this task.", globalPluginReference = "globalTokenDataProvider", optional = false) // NOSONAR
    @GroupProperty(groupIdentifier = "Basic Settings")
    TokenDataProvider tokenDataProvider;

    // This is required like tokenDataProvider, while every email setting below is optional.
    @PluginProperty(description = "The tracking service used to track the status of the letter.", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    TrackingService trackingService;

    // This is optional, so it stays null when not configured. With the no-args constructor every
    // field starts as null.
    @PluginProperty(description = "The email service plugin used to send a "
            + "confirmation letter after token activation. Specifying an email service is required for sending a "
            + "confirmation email to the users.", optional = true)
    @GroupProperty(groupIdentifier = EMAIL)
    EmailService emailService;

    @PluginProperty(description = "User persister plugin used to load and store user information. "
            + "Specifying a persister plugin is required for sending a confirmation email to the users.", optional = true)
    @GroupProperty(groupIdentifier = EMAIL)
    UserPersister userPersister;

    @StringProperty(description = "The name of the context data field containing the email address. Specifying this context data field is required for sending a confirmation email to the users.", optional = true, exampleValues = {"email"})
    @GroupProperty(groupIdentifier = EMAIL)
    String contextDataRecipientField;

    @StringProperty(description = "The string used as subject.", optional = true, exampleValues = {"Token Activated"})
    @GroupProperty(groupIdentifier = EMAIL)
    String mailSubject;

    // The description is built by concatenation with SERIALID_TOKEN, which the annotation allows
    // because both parts are constants.
    @StringProperty(description = "The template used as body. This text may contain "
            + "the string \"<code>" + SERIALID_TOKEN + "</code>\", which will be replaced by "
            + "the serial ID of the activated token.", optional = true, isMultiLineText = true, exampleValues = {"Your Vasco token with Serial ID $SERIALID$ has been activated."})
    @GroupProperty(groupIdentifier = EMAIL)
    String mailBody;

    @Override
    public TokenActivationOnDeliveryStrategy getLogic() {
        // Each call creates a new strategy and hands it this object itself, not separate field
        // values.
        return new TokenActivationOnDeliveryStrategy(this);
    }
}
