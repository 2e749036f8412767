/*
 * Declares the configuration of a value map provider that exposes Airlock 2FA auth-token device
 * data and cooldown state under fixed keys. The class holds only the required reference to the
 * global Airlock 2FA settings and the public key-name constants. Lombok generates the builder, the
 * getter and both constructors.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa;

import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The description is an HTML text block whose trailing backslashes join it into a single line. The
 * keys it documents correspond one to one with the constants declared below.
 */
@Plugin(description = """
        <p>Provides Airlock 2FA authentication information regarding the Auth Token ID device, as well as \
        cooldown information of the authentication device.</p>\
        <p>The provided Auth Token ID information concerns the device from the Auth Token ID and is available as \
        soon as the user has used or activated an Airlock 2FA device as a second factor for authentication in \
        this session. Currently, the following values are provided:</p>\
        <ul>\
        <li><b>a2fa-auth-token-device-id</b>: This key provides the device ID of the Airlock 2FA device.</li>\
        <li><b>a2fa-auth-token-device-type</b>: This key provides the device type of the Airlock 2FA device. It can have \
        the following values: \
        <ul><li><b>ios</b></li><li><b>android</b></li><li><b>hardware</b></li></ul>\
        </li>\
        <li><b>a2fa-auth-token-device-display-name</b>: This key provides the display name of the Airlock \
        2FA device.</li>\
        <li><b>a2fa-auth-token-device-enrollment-timestamp</b>: Timestamp (as date-time object) of the point in \
        time when the Airlock 2FA device was enrolled. This value can be used by template-based providers to \
        format the timestamp into a specific date format.</li>\
        </ul>\
        <p>The cooldown information concerns the device that was used for authentication and is available as soon as the \
        user has successfully used an Airlock 2FA device for authentication in this session. Unlike the Auth Token \
        ID, which is also updated after registering a new device, the values provided here only concern the device \
        used for the actual authentication. Currently, the following values are provided:</p>\
        <ul>\
        <li><b>a2fa-cooldown-auth-device</b>: This key reports whether or not the Airlock 2FA device used during \
        authentication is in cooldown. This key can have the following values: \
        <ul>\
        <li><b>cooldown</b>: the device is in cooldown</li>\
        <li><b>active</b>: the device is fully active</li>\
        </ul></li>\
        <li><b>a2fa-cooldown-ends</b>: Timestamp (as date-time object) of the point in time when cooldown will end \
        for the Airlock 2FA device that was used during authentication. If the Airlock 2FA device used for \
        authentication is <b>active</b> (not in cooldown), this key is not supplied. \
        This value can be used by template-based providers to format the timestamp into a specific date format.</li>\
        </ul>\
        <p>The following key is always provided and reports what type of devices the user has in the account:</p>\
        <ul>\
        <li><b>a2fa-cooldown-devices</b>: This key can have the following values: \
        <ul>\
        <li><b>has_active</b>: at least one active Airlock 2FA device is available</li>\
        <li><b>all_cooldown</b>: only Airlock 2FA devices in cooldown are available</li>\
        <li><b>none</b>: no Airlock 2FA devices are available</li>\
        </ul></li></ul></p>""",
        displayName = "Airlock 2FA Authentication Data Map")
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@Builder
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class Airlock2FAAuthenticationDataValueMapProviderConfig implements ValueMapProviderConfig {

    // Keys for the device taken from the Auth Token ID. These values can be present even when the
    // device was only activated, not used for authentication, in the session.
    public static final String AIRLOCK_2FA_AUTH_TOKEN_DEVICE_ID = "a2fa-auth-token-device-id";
    public static final String AIRLOCK_2FA_AUTH_TOKEN_DEVICE_TYPE = "a2fa-auth-token-device-type";
    public static final String AIRLOCK_2FA_AUTH_TOKEN_DEVICE_DISPLAY_NAME = "a2fa-auth-token-device-display-name";
    // Documented as a date-time object rather than a formatted string, so that template-based
    // providers can choose the output format.
    public static final String AIRLOCK_2FA_AUTH_TOKEN_DEVICE_ENROLLMENT_TIMESTAMP = "a2fa-auth-token-device-enrollment-timestamp";
    // Documented with exactly two values, "cooldown" or "active", and it refers to the device used
    // for authentication, not the Auth Token ID device.
    public static final String AIRLOCK_2FA_COOLDOWN_AUTH_DEVICE = "a2fa-cooldown-auth-device";
    // Documented as omitted when the authentication device is active. Consumers therefore have to
    // handle a missing key, not just a missing value.
    public static final String AIRLOCK_2FA_COOLDOWN_ENDS = "a2fa-cooldown-ends";
    // The only key documented as always present. It takes one of "has_active", "all_cooldown" or
    // "none", depending on the user's devices.
    public static final String AIRLOCK_2FA_COOLDOWN_DEVICES = "a2fa-cooldown-devices";

    // Required reference to the global Airlock 2FA settings, exposed through the Lombok-generated
    // getter and settable through the builder. The description advises using the same settings as
    // elsewhere, because values reported under different settings can look inconsistent.
    @PluginProperty(displayName = "Airlock 2FA Settings",
            description = "Settings of Airlock 2FA. It is recommended to use the same settings " +
                    "everywhere. Otherwise, the values provided by this data map can seem inconsistent.",
            optional = false,
            globalPluginReference = "globalAirlock2FASettings")
    private Airlock2FASettings airlock2faSettings;
}
