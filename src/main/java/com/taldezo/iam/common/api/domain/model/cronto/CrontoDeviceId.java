package com.taldezo.iam.common.api.domain.model.cronto;

/**
 * Generic cronto device id present in the device.
 * 
 *
 */
public interface CrontoDeviceId {

    /**
     * Returns a displayable id.
     * 
     * @return Returns a displayable id.
     */
    String getDisplayId();

    /**
     * Returns an internal id.
     * 
     * @return Returns an internal id.
     */
    String getInternalId();

}
