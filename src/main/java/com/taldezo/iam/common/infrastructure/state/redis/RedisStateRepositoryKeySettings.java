/*
 * Holds the key settings; getPrefix joins a fixed application prefix, the namespace and the
 * application name with colons, ending in a colon.
 */
package com.taldezo.iam.common.infrastructure.state.redis;

public record RedisStateRepositoryKeySettings(String namespace, String applicationName, boolean legacyKeyFormat) {
    private static final String APPLICATION_PREFIX = "airlock:iam";

    public String getPrefix() {
        return APPLICATION_PREFIX + ":" + namespace + ":" + applicationName + ":";
    }

}
