package com.taldezo.iam.common.api.domain.model.device;

/**
 * Set of known device types.
 * 
 *
 */
public enum KnownDeviceTypes implements DeviceType {
    /**
     * Airlock 2FA App on a mobile device.
     */
    AIRLOCK_2FA;

    /**
     * The id is the constant name, so renaming a constant changes its id.
     */
    @Override
    public String id() {
        return name();
    }
}
