/*
 * Read-only view of a device code response: success flag, device ID and numeric device type.
 */
package com.taldezo.iam.core.misc.util.vasco;

public interface VascoResponseDeviceCode {

    boolean isSuccess();

    String getDeviceID();

    int getDeviceType();
}
