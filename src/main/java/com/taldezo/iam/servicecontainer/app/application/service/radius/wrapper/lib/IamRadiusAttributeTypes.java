/*
 * Holds RADIUS attribute type numbers as int constants, plus one vendor ID, so callers can pick or
 * build attributes by number rather than by literal. The vendor ID lives in a different number
 * space from the attribute types. The class carries only constants and cannot be instantiated.
 */
package com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib;

@SuppressWarnings({ "PMD.ProhibitPublicStaticMethods" })
public final class IamRadiusAttributeTypes {
    /**
     * User-Name, RFC 2865
     */
    public static final int USER_NAME_ATTRIBUTE_TYPE = 1;

    /**
     * User-Password, RFC 2865
     */
    public static final int USER_PASSWORD_ATTRIBUTE_TYPE = 2;

    /**
     * NAS-IP-Address, RFC 2865
     */
    public static final int NAS_IP_ADDRESS_ATTRIBUTE_TYPE = 4;

    /**
     * Filter-Id, RFC 2865
     */
    public static final int FILTER_ID_ATTRIBUTE_TYPE = 11;

    /**
     * Reply-Message, RFC 2865
     */
    public static final int REPLY_MESSAGE_ATTRIBUTE_TYPE = 18;

    /**
     * State, RFC 2865
     */
    public static final int STATE_ATTRIBUTE_TYPE = 24;

    /**
     * Class, RFC 2865
     */
    public static final int CLASS_ATTRIBUTE_TYPE = 25;

    /**
     * NAS-Identifier, RFC 2865
     */
    public static final int NAS_IDENTIFIER_ATTRIBUTE_TYPE = 32;

    /**
     * Proxy-State, RFC 2865
     */
    public static final int PROXY_STATE_ATTRIBUTE_TYPE = 33;

    /**
     * Message-Authenticator, RFC 3579
     */
    public static final int MESSAGE_AUTHENTICATOR_ATTRIBUTE_TYPE = 80;

    /**
     * Vendor ID for Fortinet
     */
    public static final int FORTINET_VENDOR_ID = 12356;

    // Private and throwing, so no instance can be made, not even through reflection that gets past
    // the private modifier.
    private IamRadiusAttributeTypes() {
        throw new AssertionError();
    }
}
