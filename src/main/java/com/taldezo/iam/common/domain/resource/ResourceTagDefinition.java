/*
 * Defines the fixed resource tag names as string constants and collects them into one immutable
 * set. Each constant's text is the exact tag value. Matching is therefore case-sensitive and
 * includes spaces and punctuation such as slashes and dots. Callers check membership through
 * ALL_TAGS, which holds only the constants listed in it by hand.
 */
package com.taldezo.iam.common.domain.resource;

import java.util.Set;

/**
 * Holds only static members. A tag constant added here but left out of ALL_TAGS is still usable as
 * a string, yet it fails any membership test against the set.
 */
public class ResourceTagDefinition {
    // don't forget to update ALL_TAGS in case of modifications

    public static final String ADMINISTRATORS = "Administrators";
    public static final String AIRLOCK_2FA = "Airlock 2FA";
    public static final String ANALYTICS = "Analytics";
    public static final String AUTHENTICATION_METHODS = "Authentication Methods";
    public static final String CERTIFICATES = "Certificates";
    public static final String CRONTO = "Cronto";
    public static final String DATA_REGISTRATION = "Data Registration";
    public static final String DEVICE_TOKENS = "Device Tokens";
    public static final String EMAIL_OTP = "Email OTP";
    public static final String FIDO = "FIDO";
    public static final String FLOW_CONTROL = "Flow Control";
    public static final String GENERIC_OTP = "Generic OTP";
    public static final String GENERIC_TOKENS = "Generic Tokens";
    public static final String LICENSE = "License";
    public static final String LOCATION = "Location";
    public static final String LOGS = "Logs";
    public static final String MAINTENANCE_MESSAGES = "Maintenance Messages";
    public static final String MATRIX_CARDS = "Matrix Cards";
    public static final String MESSAGE_ACKNOWLEDGEMENT = "Message Acknowledgement";
    public static final String MESSAGE_PARAMETERS = "Message Parameters";
    public static final String MIGRATION = "Migration";
    public static final String OATH_OTP = "OATH OTP";
    public static final String OAUTH2_OIDC = "OAuth 2.0/OIDC";
    public static final String PASSWORD = "Password";
    public static final String REMEMBER_ME = "Remember-Me";
    public static final String REPRESENTATION = "Representation";
    public static final String SAML = "SAML";
    public static final String SMS_MTAN = "SMS/mTAN";
    public static final String SSI = "SSI";
    public static final String SECRET_QUESTIONS = "Secret Questions";
    public static final String SIGNING_KEYS = "Signing Keys";
    public static final String SYSTEM = "System";
    public static final String TECHNICAL_CLIENTS = "Technical Clients";
    public static final String TERMS_OF_SERVICES = "Terms of Services";
    public static final String TOKEN_MIGRATION = "Token Migration";
    public static final String UI = "UI";
    public static final String USER_CONTEXT_DATA = "User Context Data";
    public static final String USER_LOCKING = "User Locking";
    public static final String USER_ROLES = "User Roles";
    public static final String USER_VALIDITY = "User Validity";
    /**
     * USER and USERS differ only by the trailing letter and are separate tags. Both are listed in
     * ALL_TAGS, so one cannot stand in for the other.
     */
    public static final String USER = "User";
    public static final String USERS = "Users";
    public static final String VASCO_OTP = "Vasco OTP";

    /**
     * Set.of builds an unmodifiable set and rejects duplicates and nulls when the class
     * initializes. For example, if two constants were both given the text "User", loading the
     * class would fail with an ExceptionInInitializerError caused by an IllegalArgumentException.
     * The set's iteration order is unspecified, so code that needs a stable order must sort the
     * tags itself.
     */
    public static final Set<String> ALL_TAGS = Set.of(
            ADMINISTRATORS,
            AIRLOCK_2FA,
            ANALYTICS,
            AUTHENTICATION_METHODS,
            CERTIFICATES,
            CRONTO,
            DATA_REGISTRATION,
            DEVICE_TOKENS,
            EMAIL_OTP,
            FIDO,
            FLOW_CONTROL,
            GENERIC_OTP,
            GENERIC_TOKENS,
            LICENSE,
            LOCATION,
            LOGS,
            MAINTENANCE_MESSAGES,
            MATRIX_CARDS,
            MESSAGE_ACKNOWLEDGEMENT,
            MESSAGE_PARAMETERS,
            MIGRATION,
            OATH_OTP,
            OAUTH2_OIDC,
            PASSWORD,
            REMEMBER_ME,
            REPRESENTATION,
            SAML,
            SMS_MTAN,
            SSI,
            SECRET_QUESTIONS,
            SIGNING_KEYS,
            SYSTEM,
            TECHNICAL_CLIENTS,
            TERMS_OF_SERVICES,
            TOKEN_MIGRATION,
            UI,
            USER_CONTEXT_DATA,
            USER_LOCKING,
            USER_ROLES,
            USER_VALIDITY,
            USER,
            USERS,
            VASCO_OTP
    );


}
