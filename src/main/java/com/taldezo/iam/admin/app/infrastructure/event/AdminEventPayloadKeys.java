package com.taldezo.iam.admin.app.infrastructure.event;

/**
 * Keys to be used to write entries in the sources of {@link com.taldezo.iam.common.infrastructure.event.EventPayloadSource}
 */
final class AdminEventPayloadKeys {

    /**
     * Key under which mapAdminEventSource stores the administrator id value.
     */
    static final String SOURCE_ADMIN_ID = "adminId";

    private AdminEventPayloadKeys() {
        // Preventing instantiation
    }
}
