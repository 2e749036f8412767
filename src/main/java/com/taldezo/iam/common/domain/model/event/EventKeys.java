/*
 * Collects the string keys that name event fields as dotted paths, grouped by prefix. event.id and
 * event.createdAt sit at the top level, event.source.* holds the caller that raised the event,
 * event.metadata.* holds request details, and event.data.* holds event-specific payload. Two
 * entries are format templates with one %s slot rather than fixed keys. The class holds constants
 * only and cannot be instantiated, so all access goes through the static fields.
 */
package com.taldezo.iam.common.domain.model.event;

/**
 * Declared final with a private constructor that throws, so it can be neither subclassed nor
 * instantiated.
 */
public final class EventKeys {

    /**
     * These are the only top-level keys; every other key in this class also starts with the event.
     * root.
     */
    public static final String EVENT_ID = "event.id";
    public static final String EVENT_CREATED_AT = "event.createdAt";

    // Contextual information about the "source" of a user event - the application or module that uses the IAM API that
    // raised the event
    public static final String EVENT_SOURCE_CONFIGURATION_CONTEXT = "event.source.configurationContext";
    /**
     * Each of these shares the event.source. prefix with the configuration-context key above, one
     * key per identifier of the raising caller.
     */
    public static final String EVENT_SOURCE_APPLICATION_ID = "event.source.applicationId";
    public static final String EVENT_SOURCE_FLOW_ID = "event.source.flowId";
    public static final String EVENT_SOURCE_STEP_ID = "event.source.stepId";
    public static final String EVENT_SOURCE_ADMIN_ID = "event.source.adminId";
    /** Request metadata, ex: requestIp, userAgent, etc. */
    public static final String EVENT_METADATA_REQUEST_IP = "event.metadata.requestIp";
    public static final String EVENT_METADATA_USER_AGENT = "event.metadata.userAgent";

    /**
     * The keys below all start with event.data. and most are flat names. The OAuth2 and
     * step-result keys add one more level: event.data.oauth2. and event.data.stepResult.
     */
    public static final String EVENT_DATA_USER_ID = "event.data.userId";
    /**
     * This is a template, not a key, and must be filled with the name of the changed entry before
     * use. For example, String.format with "email" yields
     * event.data.contextDataChanged.email.oldValue. The new-value template below forms the
     * matching pair.
     */
    public static final String EVENT_DATA_CONTEXT_DATA_CHANGED_OLD_VALUE_TEMPLATE = "event.data.contextDataChanged.%s.oldValue";
    public static final String EVENT_DATA_CONTEXT_DATA_CHANGED_NEW_VALUE_TEMPLATE = "event.data.contextDataChanged.%s.newValue";
    public static final String EVENT_DATA_AUTHENTICATION_METHODS = "event.data.authenticationMethods";
    public static final String EVENT_DATA_ACTIVE_AUTHENTICATION_METHOD = "event.data.activeAuthenticationMethod";
    public static final String EVENT_DATA_PREVIOUS_AUTHENTICATION_METHOD = "event.data.previousAuthenticationMethod";
    public static final String EVENT_DATA_LOCK_REASON = "event.data.lockReason";
    /**
     * The stored key is event.data.mtanNumberId, which does not follow the constant's name, so
     * text searches must use the value.
     */
    public static final String EVENT_DATA_MTAN_ITEM_ID = "event.data.mtanNumberId";
    public static final String EVENT_DATA_MTAN_OLD_PHONE_NUMBER = "event.data.mtanOldPhoneNumber";
    public static final String EVENT_DATA_BROWSER = "event.data.browser";
    public static final String EVENT_DATA_OPERATING_SYSTEM = "event.data.operatingSystem";
    public static final String EVENT_DATA_DEVICE = "event.data.device";
    public static final String EVENT_DATA_COUNTRY_CODE = "event.data.countryCode";
    public static final String EVENT_DATA_CITY = "event.data.city";
    public static final String EVENT_DATA_MTAN_NEW_PHONE_NUMBER = "event.data.mtanNewPhoneNumber";
    public static final String EVENT_DATA_CRONTO_DEVICE_ID = "event.data.crontoDeviceId";
    public static final String EVENT_DATA_DEVICE_TOKEN_ID = "event.data.deviceTokenId";
    public static final String EVENT_DATA_AIRLOCK_2FA_ACCOUNT_ID = "event.data.airlock2FAAccountId";
    public static final String EVENT_DATA_AIRLOCK_2FA_DEVICE_ID = "event.data.airlock2FADeviceId";
    public static final String EVENT_DATA_FIDO_RELYING_PARTY_ID = "event.data.fidoRelyingPartyId";
    public static final String EVENT_DATA_FIDO_PUBLIC_KEY_CREDENTIAL_ID = "event.data.fidoPublicKeyCredentialId";
    public static final String EVENT_DATA_FIDO_CREDENTIAL_ID = "event.data.fidoCredentialId";
    public static final String EVENT_DATA_OAUTH2_AUTHORIZATION_SERVER_ID = "event.data.oauth2.authorizationServerId";
    public static final String EVENT_DATA_OAUTH2_CLIENT_ID = "event.data.oauth2.clientId";
    public static final String EVENT_DATA_OAUTH2_ACCEPTED_SCOPES = "event.data.oauth2.acceptedScopes";
    public static final String EVENT_DATA_OAUTH2_DENIED_SCOPES = "event.data.oauth2.deniedScopes";
    public static final String EVENT_DATA_OAUTH2_ALWAYS_GRANTED_SCOPES = "event.data.oauth2.alwaysGrantedScopes";
    public static final String EVENT_DATA_OLD_EMAIL_ADDRESS = "event.data.oldEmailAddress";
    public static final String EVENT_DATA_NEW_EMAIL_ADDRESS = "event.data.newEmailAddress";
    public static final String EVENT_DATA_OLD_ROLES = "event.data.oldRoles";
    public static final String EVENT_DATA_NEW_ROLES = "event.data.newRoles";
    public static final String EVENT_DATA_ADDED_ROLES="event.data.addedRoles";
    public static final String EVENT_DATA_REMOVED_ROLES="event.data.removedRoles";

    /**
     * The step-result keys nest under event.data.stepResult. The STEP_ACTION constant maps to
     * nextAction and STEP_ERROR maps to errorCode, so the constant names differ from the key
     * tails.
     */
    public static final String EVENT_DATA_STEP_RESULT_TYPE = "event.data.stepResult.type";
    public static final String EVENT_DATA_STEP_ACTION = "event.data.stepResult.nextAction";
    public static final String EVENT_DATA_STEP_ERROR = "event.data.stepResult.errorCode";
    public static final String EVENT_DATA_STEP_RESULT_ATTRIBUTES = "event.data.stepResult.attributes";

    /**
     * Throws AssertionError so that even a reflective call to this constructor fails instead of
     * producing an instance.
     */
    private EventKeys() {
        throw new AssertionError();
    }
}
