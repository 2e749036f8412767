package com.taldezo.iam.core.misc.util.vasco;

/**
 * Wrapper for the Vasco API.
 */
public interface VascoWrapper {

    void aal2DpxInit(String clientid, String vascoUri);
    int aal2DpxClose();
    int aal2SyncTokenAndHost(byte[] blob, String serialNumer, String clientid, String sData, String password);
    int aal2VerifyPassword(byte[] blob, String password, String serialNumer);
    String aal2GenerateChallenge(byte[] blob);
    String aal2GenPayloadKeyBlob(byte[] blob, String password);
    String aal2GenMessageDeactivation(String password, String resynch, Integer mask);
    int aal2VerifyMessageSignature(byte[] blob, int seqNum, String msgMosca, String sData, int nbrSignature);
    String aal2GenMessageActivation1(byte[] blob, String randomA, String clientID, String mAPlist, String infoString);
    String aal2ProcMessageInformation(String dummyString, String idString);
    String aal2GenMessageRequest(String eventHash, String clientID, String dummyString);
    /**
     * Unlike the calls around them, these two return structured result objects rather than plain
     * strings or ints.
     */
    VascoResponseDeviceCode aal2VerifyDeviceCode(byte[] blob, String serialNumber, String signature);
    VascoResponseMessageActivation aal2GenMessageActivation2(byte[] blob, String randomA, String clientID, String version, String msgServer);
    String aal2DpxGetStaticVector();
    String aal2DpxGetMessageVector();
    int getRetCode();
    String getLastError();
    /**
     * Returns the token data as a VascoTokenBlob.
     */
    VascoTokenBlob aal2DpxGetTokenBlobsEx();
    int getTokenCount();
}
