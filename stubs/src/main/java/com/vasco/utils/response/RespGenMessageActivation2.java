// Stand-in for the unserved library com.vasco (VACMAN controller wrapper): only the members that this project calls.
package com.vasco.utils.response;

/**
 * Result of generating the second activation message.
 */
public interface RespGenMessageActivation2 {

    String[] getSerialAppl();

    String[] getAuthMode();

    byte[][] getDPData();

    String getActivation2Message();

    int getSeqNum();
}
