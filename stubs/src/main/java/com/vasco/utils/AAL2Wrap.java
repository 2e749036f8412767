// Stand-in for the unserved library com.vasco (VACMAN controller wrapper): only the members that this project calls.
package com.vasco.utils;

import com.vasco.utils.response.RespDPXGetTokenBlobsEx;
import com.vasco.utils.response.RespGenMessageActivation2;
import com.vasco.utils.response.RespVerifyDeviceCode;

/**
 * Java face of the native VACMAN controller. The native controller is a device library that is not
 * part of this build, so every call ends as a call into a missing native library does: with an
 * {@link UnsatisfiedLinkError}, which the callers report as "Native Vasco library not found".
 */
public class AAL2Wrap {

    private static UnsatisfiedLinkError missing() {
        return new UnsatisfiedLinkError("The native VACMAN controller library is not available");
    }

    public int AAL2DPXInit(String fileName, String fileKey) {
        throw missing();
    }

    public int AAL2SyncTokenAndHost(byte[] data, KernelParms parms, String password1, String challenge1, String password2,
            String challenge2) {
        throw missing();
    }

    public int AAL2VerifyPassword(byte[] data, KernelParms parms, String password, String challenge) {
        throw missing();
    }

    public int getTokenCount() {
        throw missing();
    }

    public String AAL2DPXGetStaticVector(KernelParms parms) {
        throw missing();
    }

    public String AAL2DPXGetMessageVector(KernelParms parms) {
        throw missing();
    }

    public RespDPXGetTokenBlobsEx AAL2DPXGetTokenBlobsEx(KernelParms parms) {
        throw missing();
    }

    public int AAL2DPXClose() {
        throw missing();
    }

    public int getRetCode() {
        throw missing();
    }

    public String getLastError() {
        throw missing();
    }

    public String AAL2GenerateChallenge(byte[] data, KernelParms parms) {
        throw missing();
    }

    public String AAL2GenPayloadKeyBlob(byte[] data, KernelParms parms, String messageVector) {
        throw missing();
    }

    public String AAL2GenMessageDeactivation(String payloadKeyBlob, KernelParms parms, String messageVector, Integer sequenceNumber) {
        throw missing();
    }

    public String AAL2GenMessageActivation1(byte[] data, KernelParms parms, String challenge, String staticVector,
            String messageVector, String activationVector) {
        throw missing();
    }

    public RespGenMessageActivation2 AAL2GenMessageActivation2(byte[] data, String payloadKeyBlob, KernelParms parms,
            String staticVector, String messageVector, String deviceId) {
        throw missing();
    }

    public int AAL2VerifyMessageSignature(byte[] data, KernelParms parms, int mode, String code, String message, int mode2) {
        throw missing();
    }

    public RespVerifyDeviceCode AAL2VerifyDeviceCode(byte[] data, KernelParms parms, String challenge, String code) {
        throw missing();
    }

    public String AAL2GenMessageRequest(String payloadKeyBlob, KernelParms parms, String messageVector, String message) {
        throw missing();
    }

    public String AAL2ProcMessageInformation(String payloadKeyBlob, KernelParms parms, String ciphertext) {
        throw missing();
    }
}
