/*
 * Keeps a static, process-wide registry that maps each DataMapId to one map; registration is
 * synchronized and the class cannot be instantiated.
 */
package com.taldezo.iam.openfedlib.saml2.state;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds the {@link Saml2DataMap}s that keep the state of the IDP and SP caches, one per
 * {@link DataMapId}.
 */
public final class Saml2DataMapProvider {

    /**
     * EnumMap is not thread-safe by itself, so writes are serialized by synchronizing
     * registerDataMap on the class.
     */
    private static final Map<DataMapId, Saml2DataMap<?>> DATA_MAPS = new EnumMap<>(DataMapId.class);

    private Saml2DataMapProvider() {
    }

    /**
     * Registers the map for the given ID; a later registration replaces the earlier one.
     */
    public static synchronized void registerDataMap(DataMapId id, Saml2DataMap<?> dataMap) {
        // A null map is stored as given, while a null ID makes EnumMap throw a
        // NullPointerException.
        DATA_MAPS.put(id, dataMap);
    }

    /**
     * The IDs of the IDP and SP cache maps.
     */
    public enum DataMapId {
        IDP_AUTHN_CONTEXT_CACHE,
        IDP_AUTHN_REQUEST_CACHE,
        IDP_IDP_AUTHN_CONTEXT_CACHE,
        IDP_IDP_SESSIONS_BY_INDICES,
        IDP_IS_SESSION_UPGRADE_CACHE,
        IDP_OLD_IDP_SESSION_CACHE,
        IDP_RELAY_STATE_CACHE,
        IDP_RESPONSES_BY_ARTIFACT,
        SP_ASSERTION_BY_ID_CACHE,
        SP_FED_SESSION_LISTS_BY_NAME_ID,
        SP_LOGOUT_REQUEST_ID_HASH,
        SP_REQUEST_HASH,
        SP_RELAY_STATE_HASH
    }
}
