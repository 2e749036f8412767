/*
 * Holds the configuration of a token controller for OATH one-time-password tokens, with each field
 * exposed as a plugin property in the "Basic Settings" or "Advanced Settings" group. Lombok
 * generates the constructors, the builder and the getters that are marked with @Getter.
 * getConfiguredId builds the authentication method id from the configurable identifier, while
 * getTokenControllerId always returns the fixed ID constant. The two values therefore differ
 * whenever identifier is set to something other than ID.
 */
package com.taldezo.iam.admin.application.configuration.oathotp;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

import static com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods.AuthenticationMethodId.authMethodId;

@Plugin(
        displayName = "OATH OTP Token Controller",
        description = "Manages OATH OTP (software OTP generators on mobile devices) tokens according " +
                "to OATH standards based on H-MAC." +
                "<p>Time-based OTP (\"TOTP\" according to draft standard " +
                "http://www.ietf.org/id/draft-mraihi-totp-timebased-06.txt)" +
                " and counter-based OTP (\"HOTP\" according to RFC 4226) are supported.<br/>" +
                "There are number of freely available clients (\"apps\") for various mobile phone operating systems. " +
                "The plugin has been tested with the \"Google Authenticator\" app.</p>")
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"}, openGroups = {"Basic Settings"})
@PluginLicenseRestriction(moduleAffiliation = {OathOtpTokenController.MOBILE_OTP, "OathOtp"})
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class OathOtpTokenController implements TokenController {
    // Serves as the fixed result of getTokenControllerId and as both the default and the suggested
    // value of identifier.
    public static final String ID = "OATH_OTP";
    // Package-private and used only in the class-level license restriction, where it is listed
    // together with "OathOtp".
    static final String MOBILE_OTP = "MobileOTP";

    // Required property (optional = false) that is exposed through a getter; the class has no
    // setter for it.
    @PluginProperty(
            optional = false,
            displayName = "OATH OTP Settings",
            description = "The OATH OTP settings.",
            globalPluginReference = "globalOathOtpSettings")
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginPropertyLicenseRestriction(moduleAffiliation = "OathOtp")
    @Getter
    private OathOtpSettings oathOtpSettings;

    // Has only a getter, so unlike autoOrderForNewUsers it cannot be changed after construction
    // except through the builder or the all-args constructor.
    @BooleanProperty(
            optional = true,
            defaultValue = "false",
            displayName = "Auto Order Activation Letter",
            description = "Set this flag to true to automatically order an activation letter once this " +
                    "token is added to a user.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private boolean autoOrderCredential;

    // Defaults to false, and no displayName is given for it, unlike the neighbouring properties.
    @BooleanProperty(
            optional = true,
            defaultValue = "false",
            description = "Set this flag to true to automatically order the credential if the user is created.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private boolean autoOrderForNewUsers;

    // Has no getter and is read only by getConfiguredId. The default ID applies only where the
    // plugin framework fills in property defaults. An instance made with the no-args constructor,
    // or with a builder that does not set this field, leaves identifier null.
    @TokenControllerId
    @StringProperty(optional = true,
            defaultValue = ID,
            description = "Identifier for the credential. This is used as value in the authentication " +
                    "method field in the persistence layer. Make sure this value is the same (for the same " +
                    "credential) in all Airlock IAM components." +
                    "<p>Make sure the identifier is unique among all configured token controllers.</p>" +
                    "<p>The identifier is also used as key to translate the display name of this token " +
                    "controller. The key is assembled as follows: " +
                    "<code>edituserpage.cred.XYZ.title</code> (where XYZ is the identifier).</p>",
            suggestedValues = ID)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @PluginPropertyLicenseRestriction(moduleAffiliation = "OathOtp")
    private String identifier;

    // Optional, so the field may be null, but a configured list needs at least one element
    // (minElements = 1). The getter returns the field itself.
    @StringListProperty(optional = true,
            description = """
                    Defines a list of context data properties that are considered to part of the credential data. \
                    The specified context data properties are deleted (set to "null") when the credential is deleted \
                    (in addition to the credential data field, the serial number, the letter attribute and the order \
                    flag). \
                    <br/>Make sure, the underlying persister plugin is configured to \
                    persist the specified context data properties.""",
            exampleElements = {"cert_tbs", "tok_additional_data"},
            minElements = 1
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @PluginPropertyLicenseRestriction(moduleAffiliation = "OathOtp")
    @Getter
    private List<String> deletePropertiesWithCredential;

    // Wraps the configured identifier, not ID. For example, identifier "OATH_OTP_2" yields the
    // method id built from "OATH_OTP_2".
    @Override
    public AuthenticationMethodId getConfiguredId() {
        return authMethodId(identifier);
    }

    // Returns the constant whatever identifier holds. With identifier "OATH_OTP_2" this still
    // returns "OATH_OTP".
    @Override
    public String getTokenControllerId() {
        return ID;
    }

    // The only hand-written setter, which lets autoOrderForNewUsers be changed after the object is
    // built; every other field is fixed after construction.
    public void setAutoOrderForNewUsers(boolean autoOrderForNewUsers) {
        this.autoOrderForNewUsers = autoOrderForNewUsers;
    }
}
