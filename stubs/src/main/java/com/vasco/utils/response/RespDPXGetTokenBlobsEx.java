// Stand-in for the unserved library com.vasco (VACMAN controller wrapper): only the members that this project calls.
package com.vasco.utils.response;

/**
 * One token read from a DPX import file.
 */
public interface RespDPXGetTokenBlobsEx {

    String getTokenType();

    int getApplCount();

    String[] getSerialAppl();

    String[] getAuthMode();

    String[] getStringDPData();

    byte[][] getDPData();

    String getActivationVector();

    int getSeqNumThreshold();
}
