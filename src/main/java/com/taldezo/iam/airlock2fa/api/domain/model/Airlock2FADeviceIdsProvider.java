/*
 * Plugin logic interface that is tied to its config type through LogicForConfig. An implementation
 * returns the selected device ids, and description labels the same selection so that log output
 * can name it.
 */
package com.taldezo.iam.airlock2fa.api.domain.model;

import com.taldezo.iam.airlock2fa.api.application.configuration.Airlock2FADeviceIdsProviderConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;

import java.util.List;

/**
 * Provides the ids of Airlock 2FA devices of the current user, e.g. the devices to delete.
 */
@LogicForConfig(Airlock2FADeviceIdsProviderConfig.class)
public interface Airlock2FADeviceIdsProvider {

    List<Airlock2FADeviceId> deviceIds();

    /**
     * A human-readable description of the provided devices, used in log messages.
     */
    String description();
}
