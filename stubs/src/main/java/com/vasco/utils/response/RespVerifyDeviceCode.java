// Stand-in for the unserved library com.vasco (VACMAN controller wrapper): only the members that this project calls.
package com.vasco.utils.response;

/**
 * Result of verifying a device code.
 */
public interface RespVerifyDeviceCode {

    String getDeviceID();

    int getDeviceType();
}
