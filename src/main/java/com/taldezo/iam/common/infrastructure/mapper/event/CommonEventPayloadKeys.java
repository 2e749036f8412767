/*
 * Constant keys for the maps CommonDomainEventMapper builds: SOURCE_TYPE keys the event source
 * map, and the DATA_ constants key entries of event data maps. The string values are what appear
 * in the built maps, so changing one renames that entry in every payload produced afterwards.
 */
package com.taldezo.iam.common.infrastructure.mapper.event;

public final class CommonEventPayloadKeys {
    public static final String SOURCE_TYPE = "sourceType";

    public static final String APPLICATION = "application";

    public static final String DATA_USER_ID = "userId";
    public static final String DATA_LOCK_REASON = "lockReason";
    public static final String DATA_ADDED_ROLES = "addedRoles";
    public static final String DATA_REMOVED_ROLES = "removedRoles";
    public static final String DATA_OLD_EMAIL = "oldEmailAddress";
    public static final String DATA_NEW_EMAIL = "newEmailAddress";
    public static final String DATA_AUTHENTICATION_METHOD = "authenticationMethod";
    public static final String DATA_ACTIVE_AUTHENTICATION_METHOD = "activeAuthenticationMethod";
    public static final String DATA_PREVIOUS_AUTHENTICATION_METHOD = "previousAuthenticationMethod";
    public static final String DATA_DEVICE_TOKEN_ID = "deviceTokenId";
    public static final String DATA_CRONTO_DEVICE_ID = "crontoDeviceId";
    public static final String DATA_MTAN_NUMBER_ID = "mtanNumberId";
    public static final String DATA_OLD_PHONE_NUMBER = "oldPhoneNumber";
    public static final String DATA_NEW_PHONE_NUMBER = "newPhoneNumber";
    public static final String DATA_CONTEXT_DATA_CHANGES = "contextDataChanges";
    /**
     * Keys inside each per-name map of a context data change; each is present only when its value
     * is non-null.
     */
    public static final String DATA_OLD_VALUE = "oldValue";
    public static final String DATA_NEW_VALUE = "newValue";

    public static final String SOURCE_CONTEXT = "configurationContext";

    /**
     * The class only holds constants, so the private constructor blocks instantiation.
     */
    private CommonEventPayloadKeys() {
    }

}
