/*
 * Read-only view of an activation response: sequence number, per-application data and second
 * activation message.
 */
package com.taldezo.iam.core.misc.util.vasco;

public interface VascoResponseMessageActivation {

    int getSeqNum();

    String[] getAuthMode();

    String[] getSerialAppl();

    byte[][] getDPData();

    String getActivation2Message();

}
