package com.taldezo.iam.common.api.domain.model.device;

/**
 * Reference to a device.
 * <p>
 * This reference might be a required to use a device.<br>
 * However, if the reference is required depends on the device type.
 * 
 *
 */
public interface DeviceId {

    /**
     *
     * @return Returns the id of this device reference. Ex a token that can be used to identify the device.
     */
    String id();

}
