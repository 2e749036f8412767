/*
 * Maps a config object to a result whose type the caller infers.
 */
package com.taldezo.iam.base.api.infrastructure.plugin;

public interface PluginConfigToLogic {

    <T> T getLogic(Object config);
}
