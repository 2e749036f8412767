/*
 * Read-only view of an imported token: type, activation vector, application count, per-application
 * modes, serials and data.
 */
package com.taldezo.iam.core.misc.util.vasco;

public interface VascoTokenBlob {

    String[] getAuthMode();

    String[] getSerialAppl();

    String getTokenType();

    byte[][] getDPData();

    String getActivationVector();

    int getApplCount();

    Object getStringDPData();

    int getSeqNumThreshold();

}
