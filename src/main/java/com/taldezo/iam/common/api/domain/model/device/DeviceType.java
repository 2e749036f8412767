package com.taldezo.iam.common.api.domain.model.device;

/**
 * Type of a device.
 * <p>
 * It allows to distinguish device that might all identify themselves in different ways.
 * 
 *
 */
public interface DeviceType {
    /**
     *
     * @return Returns the string representation of the type.
     */
    String id();
}
