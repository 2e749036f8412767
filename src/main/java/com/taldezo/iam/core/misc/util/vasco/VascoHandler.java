/*
 * Interface of the Vasco token operations. It covers OTP checks and synchronization, import from a
 * DPX license file, conversion of blob data between bytes and an encrypted string, activation
 * messages one and two, device code and signature checks, secure channel message requests and
 * payload decryption. Methods that declare VascoException signal failure that way. verifyToken,
 * verifyDeviceCode, generateDeactivationMessage and the blob helpers declare no checked exception
 * and report through their return values.
 */
package com.taldezo.iam.core.misc.util.vasco;

import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.SecureChannelMessage;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.VascoCrontoActivation1Challenge;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoDeviceInfo;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoAccountToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoDeviceToken;
import com.taldezo.iam.core.misc.token.Token;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse;

import java.io.File;
import java.util.List;
import java.util.Optional;

/**
 * Carries out the Vasco (Digipass and Cronto) token operations: OTP checks, import of license files,
 * activation, secure channel messages. The token data ("Vasco blob") is kept in the token, encoded by
 * {@link #encryptBlobData(byte[])}.
 */
public interface VascoHandler {

    /**
     * Receives each token read from a license (DPX) file during {@link VascoHandler#importTokensFromFile}.
     */
    interface VascoTokenCallback {

        /**
         * @return true if the token was stored, false if it was skipped
         */
        boolean handleToken(String serialId, String tokenType, String authModeCode, byte[] decryptedBlob,
                String activationVector, String staticVector, String messageVector, Optional<String> softwareVector);
    }

    void synchronizeToken(VascoToken token, String password1, String password2) throws VascoException;

    /**
     * Declares no checked exception, so its outcome comes back as a TokenVerifierResponse.
     */
    TokenVerifierResponse verifyToken(VascoToken token, String inputString);

    /**
     * @return the serial ids of the imported tokens
     */
    List<String> importTokensFromFile(File dpxFile, String fileKey, Optional<String> softwareVector,
            VascoTokenCallback callback) throws VascoException;

    String encryptBlobData(byte[] data);

    /**
     * Takes the String form that encryptBlobData produces and returns bytes.
     */
    byte[] decryptBlobData(String encryptedData);

    int getAccountTokenUsages(VascoCrontoAccountToken token) throws VascoException;

    void updateVascoBlob(Token token, byte[] vascoBlob);

    void generatePayloadKeyBlob(VascoToken token) throws VascoException;

    VascoDeactivationChallenge generateDeactivationMessage(VascoCrontoAccountToken account, VascoCrontoDeviceToken token);

    VascoCrontoActivation1Challenge generateActivationMessage1(VascoToken token) throws VascoException;

    VascoActivation2Challenge generateActivationMessage2(VascoToken token, VascoCrontoDeviceInfo deviceInfo,
            List<Integer> additionalIndices) throws VascoException;

    VascoResponse verifyMessageSignature(VascoCrontoDeviceToken token, String enteredCode, SecureChannelMessage message)
            throws VascoException;

    /**
     * Works on raw blob data instead of a token object.
     */
    VascoResponse verifyActivation2Response(byte[] vascoData, String enteredCode, SecureChannelMessage message)
            throws VascoException;

    /**
     * The returned response carries a device id and platform code only when it is valid.
     */
    VascoDeviceInfoResponse verifyDeviceCode(VascoToken account, String code, String challenge);

    VascoChallenge generateMessageRequest(VascoToken token, SecureChannelMessage message) throws VascoException;

    String generateTransactionId();

    String decryptMessage(String payloadKeyBlob, String ciphertext) throws VascoException;

    boolean isSoftwareVectorUsageEnabled();
}
