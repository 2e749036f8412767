/*
 * Holds the OATH one-time-password configuration that the plugin framework fills from the
 * annotated fields. It covers the password for the shared secret, the credential persister, the
 * challenge handler that picks counter- or time-based codes, the code length, the token label
 * sources, and flags for administration-app features. Lombok generates the builder, both
 * constructors and getters, except for tokenType, which is reached only through
 * getChallengeHandler and isTimeBased. getOrganizationLabel combines the context-property setting
 * with the default label to build the generator label, removing whitespace in every branch.
 */
package com.taldezo.iam.core.misc.impl.tokenverifier.oathotp;

import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Plugin(
    displayName = "OATH OTP Settings",
    description = "Settings for OATH OTP (one time password) authentication.<br/>" +
        "It can be used to verify counter based HOTP (event-triggered, incrementing counter) or " +
        "to verify time based TOTP (draft standard).<br/>" +
        "On the client side we tested it with 'Google Authenticator' which was available " +
        "for Android, iPhone and Blackberry at the time this plugin has been developed." +
        "<p>References:<br/>" +
        "HOTP RFC 4226 http://www.ietf.org/rfc/rfc4226.txt<br/>" +
        "TOTP RFC 6238 http://www.ietf.org/rfc/rfc6238.txt<br/>" +
        "</p>"
)
@PluginLicenseRestriction(moduleAffiliation = {"MobileOTP", "OathOtp"})
@Groups(
        groupSequence = {"Basic Settings", OathOtpSettings.ADMIN_ACTION_SETTINGS},
        openGroups = "Basic Settings")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OathOtpSettings {

    // Shared by @Groups and every administration flag below, so that group name is spelled once;
    // the basic group has no constant and is repeated as a literal on each field.
    public static final String ADMIN_ACTION_SETTINGS = "Administration Settings";
    // Holds the same string as the first module affiliation in the license restriction above.
    public static final String MOBILE_OTP = "MobileOTP";

    // Required and marked sensitive for the configuration layer; this class only stores it and
    // exposes it through the generated getter.
    @StringProperty(
            description = "The password to encrypt the shared secret of each users OATH OTP token.",
            optional = false,
            isSensitive = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String password;

    // getOrganizationLabel reads the property named by orgLabelContextProperty from a
    // CredentialBean's context data, so that property has to be present in what this persister
    // supplies.
    @PluginProperty(
            description = "Configure which persister is used to store token information.",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private CredentialPersister credentialPersister;

    // The handler class named as defaultValue is a configuration default only: Lombok's builder
    // ignores annotation defaults, so a builder-made instance holds null here unless tokenType is
    // set. Lombok generates no getter for this field, so callers go through getChallengeHandler
    // instead.
    @PluginProperty(
            defaultValue = TotpChallengeHandler.class,
            description = "This property defines if we use time based one time passwords (TOTP), " +
                    "or HMAC based one time passwords (HOTP). HOTP uses an incrementing counter; each OTP " +
                    "is generated on the client by an explicit request, as pressing a button, which will " +
                    "increment the counter on client side. TOTP uses time slots instead of counters." +
                    "<p>More formal:<br/>" +
                    "<code>hotp := truncate(secureHash(sharedSecret, counter))</code>               <br/>" +
                    "<code>totp := truncate(secureHash(sharedSecret, time_slot))</code>" +
                    "</p>" +
                    "<p>We implement HOTP as defined in RFC 4226 <br/> and " +
                    "for TOTP we follow the draft standard " +
                    "<br/> " +
                    "http://www.ietf.org/id/draft-mraihi-totp-timebased-06.txt).</p>" +
                    "The default is TOTP.",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter(AccessLevel.NONE)
    private ChallengeHandler tokenType;
    // Holds the name of the tokenType field as a string; renaming the field without changing this
    // constant leaves the two out of step.
    public static final String TOKEN_TYPE_PROPERTY_NAME = "tokenType";


    // Null or empty disables the context lookup, and getOrganizationLabel then uses
    // orgLabelDefault directly.
    @StringProperty(
            description = "Defines the name of a context data property with the organization label." +
                    "<p>The label is used together with the username as label of the OTP generator " +
                    "(usually, a mobile app can display multiple OTP generators).</p>" +
                    "<p><b>Make sure the context data property is provided by the configured credential " +
                    "persister.</b></p>" +
                    "<p>Note that spaces will be removed from the label " +
                    "(not allowed in some mobile clients).</p>" +
                    "<p>If this property is not defined or the referenced context data value is empty, " +
                    "the default label is used (see separate configuration property).</p>",
            displayName = "Token Label Context Property",
            optional = true,
            exampleValues = {"company", "instance_id"}
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String orgLabelContextProperty;

    @StringProperty(
            description = "Default organization label used when no information is available " +
                    "from the context data of the user." +
                    "<p>The label is used together with the username as label of the OTP generator " +
                    "(usually, a mobile app can display multiple OTP generators).</p>",
            displayName = "Token Label Default",
            optional = true,
            defaultValue = "Airlock"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String orgLabelDefault;

    // The 1 to 9 range is declared for the configuration layer only; this class does no checking,
    // and a builder instance that never sets digits holds 0.
    @IntegerProperty(
            description = "Defines the length (number of decimal digits) of the one time password. ",
            optional = true,
            defaultValue = 6,
            displayName = "Number of Digits",
            minValue = 1,
            maxValue = 9,
            exampleValues = {6, 7, 8, 9}
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private int digits;

    // Like every boolean flag here, the annotation default of true applies only through the
    // configuration layer; Lombok generates an isSelectableAsAuthMethod getter, and a builder
    // instance that never sets this flag holds false.
    @BooleanProperty(
            description = "If enabled, OATH OTP may be selected as active authentication " +
                    "method in the admin tool.",
            optional = true,
            defaultValue = "true"
    )
    @GroupProperty(groupIdentifier = ADMIN_ACTION_SETTINGS)
    private boolean selectableAsAuthMethod;

    @BooleanProperty(
            description = "If enabled, OATH OTP may be selected as the next (migration) " +
                    "authentication method.",
            optional = true,
            defaultValue = "true"
    )
    @GroupProperty(groupIdentifier = ADMIN_ACTION_SETTINGS)
    private boolean selectableAsNextAuthMethod;

    // Controls only whether the resynchronisation button is offered; this class keeps no time
    // offset or counter itself.
    @BooleanProperty(
            description = "Set to false to hide the button in the Adminapp.<br/>Using this button, the " +
                    "administrator can reset the time offset (for time-based OATH OTP) or " +
                    "increase the counter-value (event-based OATH OTP) " +
                    "in order to manually re-synchronize the token with the server.",
            optional = true,
            displayName = "Synchronize/Increase Counter Button",
            defaultValue = "true"
    )
    @GroupProperty(groupIdentifier = ADMIN_ACTION_SETTINGS)
    private boolean synchronizeIncreaseCounterButton;

    @BooleanProperty(
            description = "Set to false to hide the activation letter attributes, e.g. generation date.",
            optional = true,
            defaultValue = "true"
    )
    @GroupProperty(groupIdentifier = ADMIN_ACTION_SETTINGS)
    private boolean showLetterAttributes;

    // Independent of the hex and Base 32 flags, so any combination of the three secret displays
    // can be enabled.
    @BooleanProperty(
            description = "Set to false to hide the QR code (2d-barcode) in the Adminapp.<br/>" +
                    "The QR code allows admins to transfer the token key more easily to a " +
                    "compatible mobile app. This also eases \"cloning\" the OTP generator!",
            optional = true,
            displayName = "Show Secret as QR Code",
            defaultValue = "true"
    )
    @GroupProperty(groupIdentifier = ADMIN_ACTION_SETTINGS)
    private boolean showSecretAsQrCode;

    // Unlike the other display flags, its configured default is false.
    @BooleanProperty(
            description = "Set to true to show the secret in HEX-code (hexa-decimal representation of the token key) " +
                    "in the Adminapp.<br/>" +
                    "The HEX representation allows admins to transfer the token key to a " +
                    "mobile app. This also allows \"cloning\" the OTP generator!",
            optional = true,
            displayName = "Show Secret in HEX",
            defaultValue = "false"
    )
    @GroupProperty(groupIdentifier = ADMIN_ACTION_SETTINGS)
    private boolean showSecretInHex;

    @BooleanProperty(
            description = "Set to false to hide the secret in Base 32 in the Adminapp used by some mobile apps. " +
                    "The Base 32 representation allows admins to transfer the token key to a " +
                    "mobile app. This also allows \"cloning\" the OTP generator!",
            optional = true,
            displayName = "Show Secret in Base 32",
            defaultValue = "true"
    )
    @GroupProperty(groupIdentifier = ADMIN_ACTION_SETTINGS)
    private boolean showSecretInBase32;

    // Delegates to the configured handler, so it requires tokenType to be set; with a null handler
    // the call throws NullPointerException.
    public boolean isTimeBased() {
        return tokenType.isTimeBased();
    }

    // Stands in for the getter Lombok would have produced for tokenType, exposing it under the
    // handler name.
    public ChallengeHandler getChallengeHandler() {
        return tokenType;
    }


    // Written by hand, so Lombok skips generating its own getter for this field. Null is a valid
    // result when no context property is configured.
    @Nullable
    public String getOrgLabelContextProperty() {
        return orgLabelContextProperty;
    }

    // Returns the raw stored value, spaces included; only getOrganizationLabel removes whitespace.
    public String getOrgLabelDefault() {
        return orgLabelDefault;
    }

    // Builds the label from the user's context data when a context property is configured and its
    // value is non-null, otherwise from orgLabelDefault. Example: with orgLabelContextProperty
    // "company" and a context value "North Unit", the result is "NorthUnit". With no such value
    // and a default of "My Org", the result is "MyOrg". Only a null value falls back; an empty
    // string value is returned as an empty label.
    public String getOrganizationLabel(CredentialBean credBean) {
        // Runs before any branch, so a null bean fails even when no context lookup would be made.
        Objects.requireNonNull(credBean, "Credential Bean null");

        // isNotEmpty treats both null and "" as not configured.
        if (StringUtils.isNotEmpty(orgLabelContextProperty)) {
            Object candidate = credBean.getValueFromContextData(orgLabelContextProperty);
            if (candidate != null) {
                // Non-string context values are converted with toString before whitespace removal;
                // deleteWhitespace strips every whitespace character, not just spaces.
                return StringUtils.deleteWhitespace(candidate.toString());
            } else {
                // If orgLabelDefault is also null, deleteWhitespace returns null, so the method
                // can return null in either fallback branch.
                return StringUtils.deleteWhitespace(orgLabelDefault);
            }
        } else {
            return StringUtils.deleteWhitespace(orgLabelDefault);
        }
    }
}
