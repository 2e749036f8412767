/*
 * Declares the calls a wrapper around the Vasco library offers: an init taking an absolute path
 * and a file key, a close returning an int, and token operations that take a token blob as bytes
 * together with passwords, challenges or message vectors. Results come back as int codes, strings
 * or result objects, and separate getters report a return code, a last error and a token count.
 */
package com.taldezo.iam.core.misc.util.vasco;

/**
 * Wrapper for the Vasco API.
 */
public interface VascoWrapper {

    void aal2DpxInit(String absolutePath, String fileKey);
    int aal2DpxClose();
    /**
     * Takes two password and challenge pairs in a single call.
     */
    int aal2SyncTokenAndHost(byte[] blob, String password1, String challenge1, String password2, String challenge2);
    int aal2VerifyPassword(byte[] blob, String password, String challenge);
    String aal2GenerateChallenge(byte[] blob);
    String aal2GenPayloadKeyBlob(byte[] blob, String messageVector);
    String aal2GenMessageDeactivation(String payloadKeyBlob, String messageVector, Integer deviceSequenceNumber);
    /**
     * Takes two separate int mode arguments, one before the code and message strings and one after
     * them.
     */
    int aal2VerifyMessageSignature(byte[] blob, int mode, String code, String message, int mode2);
    String aal2GenMessageActivation1(byte[] blob, String challenge, String staticVector, String messageVector, String activationVector);
    String aal2ProcMessageInformation(String payloadKeyBlob, String ciphertext);
    String aal2GenMessageRequest(String payloadKeyBlob, String messageVector, String message);
    /**
     * Unlike the calls around them, these two return structured result objects rather than plain
     * strings or ints.
     */
    VascoResponseDeviceCode aal2VerifyDeviceCode(byte[] blob, String challenge, String code);
    VascoResponseMessageActivation aal2GenMessageActivation2(byte[] blob, String payloadKeyBlob, String staticVector, String messageVector, String deviceIdDuringActivation);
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
