/*
 * Payload map keys used by the authentication event mapper; the private constructor keeps the
 * class from being instantiated.
 */
package com.taldezo.iam.authentication.infrastructure.mapper;

public final class AuthenticationEventPayloadKeys {

    public static final String DATA_AUTHENTICATION_METHODS = "authenticationMethods";
    public static final String DATA_BROWSER = "browser";
    public static final String DATA_OPERATING_SYSTEM = "operatingSystem";
    public static final String DATA_DEVICE = "device";
    public static final String DATA_COUNTRY_CODE = "countryCode";
    public static final String DATA_CITY = "city";

    private AuthenticationEventPayloadKeys() {
    }
}
