package com.taldezo.iam.common.api.domain.model.device;

/**
 * Reference to a device by a token.
 * 
 *
 * @param id
 *            token to be used to identify the device when eg. communicating or initiating an action on the device.
 */
public record DeviceTokenId(String id) implements DeviceId {

    /**
     * Prints the bare token instead of the record form "DeviceTokenId[id=...]".
     */
    @Override
    public String toString() {
        return id;
    }

}
