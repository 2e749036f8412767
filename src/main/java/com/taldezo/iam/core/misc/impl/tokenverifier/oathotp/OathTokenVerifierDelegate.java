/*
 * Compares a submitted code against a user's OATH credential data, trying the current data first
 * and then the pending next data. For each try it deserializes the stored string and decrypts the
 * shared secret with the configured password. It then asks the challenge handler for candidate
 * challenges and computes a truncated code for each with one shared Mac. On a match it enforces
 * freshness through the handler, lets the handler refresh the stored offset, and writes the
 * serialized result back into the CredentialData. That write changes the CredentialBean passed in.
 */
package com.taldezo.iam.core.misc.impl.tokenverifier.oathotp;

import com.taldezo.iam.core.misc.impl.persistency.CredentialData;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierException;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse;
import com.taldezo.iam.core.misc.util.oathotp.OathOtpUtilities;
import com.taldezo.iam.security.util.crypto.DecryptionException;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.crypto.Mac;

/**
 * <p>
 * One- and two-token-check verification.
 * </p>
 *
 */
public class OathTokenVerifierDelegate {
    private final OathOtpSettings oathOtpSettings;

    private OathTokenVerifierDelegate(OathOtpSettings oathOtpSettings) {
          this.oathOtpSettings = oathOtpSettings;
    }

    public static OathTokenVerifierDelegate oathTokenVerifierDelegate(OathOtpSettings oathOtpSettings) {
        return new OathTokenVerifierDelegate(oathOtpSettings);
    }

    public TokenVerifierResponse checkToken(
            final String userName, final String token, final CredentialBean credBean)
            throws TokenVerifierException {
        CredentialData credData = credBean.getInitializedCurrent();
        TokenVerifierResponse resp = innerCheckToken(userName, token, credData);
        // Any result other than acceptance from the current data, including NEXT_TOKEN_REQUIRED,
        // triggers a second try against the next data.
        if (tokenIsNotAccepted(resp) && credentialBeanHasNextToken(credBean)) {
            credData = credBean.getNext();
            resp = innerCheckToken(userName, token, credData);
            if (resp == TokenVerifierResponse.TOKEN_ACCEPTED) {
                // The next data is promoted to current only after it accepted the code, and the
                // caller then persists the migrated bean.
                credBean.migrateToNext();
            }
        }
        return resp;
    }

    private static boolean tokenIsNotAccepted(TokenVerifierResponse resp) {
        return resp != TokenVerifierResponse.TOKEN_ACCEPTED;
    }

    private static boolean credentialBeanHasNextToken(CredentialBean credBean) {
        // hasNext alone is not enough, because next data without string content would make
        // deserialize fail.
        return credBean.hasNext() && Objects.requireNonNull(credBean.getNext()).getStringData() != null;
    }

    private TokenVerifierResponse innerCheckToken(final String userName,
                                                  final String token, CredentialData credentialData)
            throws TokenVerifierException {
        OtpCredBeanData userData = OtpCredBeanData.deserialize(credentialData.getStringData());
        byte[] sharedSecret = decryptSharedSecret(userData);
        List<Long> challenges = oathOtpSettings.getChallengeHandler().constructChallengesWindows(userData);
        Mac mac = createMac(sharedSecret);

        // Challenges are tried in list order and the first match wins, so the handler's ordering
        // decides which slot a code counts for.
        for (long challenge : challenges) {
            // one-time password
            String truncated =
                    OathOtpUtilities.truncate(oathOtpSettings.getDigits(),
                            OathOtpUtilities.calculateFullCode(mac, challenge));

            if (token.equals(truncated)) { // success
                // The first challenge is the reference (the server's current slot for
                // TotpChallengeHandler), so the offset is the matched challenge's distance from
                // it; first 1000 and match 1003 give 3.
                long offset = challenge - challenges.getFirst();
                // A code the handler reports as already used is not accepted, and the stored data
                // stays unchanged.
                if (!oathOtpSettings.getChallengeHandler().ensureFreshness(userName, challenge, token, mac, offset)) {
                    return TokenVerifierResponse.NEXT_TOKEN_REQUIRED;
                }

                userData = oathOtpSettings.getChallengeHandler().refreshUserData(userData, challenges, challenge);

                // Writing into credentialData changes the bean in place; persisting it is left to
                // the caller.
                credentialData.setData(userData.serialize());
                return TokenVerifierResponse.TOKEN_ACCEPTED;
            }
        }

        return TokenVerifierResponse.TOKEN_DENIED;
    }

    private byte[] decryptSharedSecret(final OtpCredBeanData userData) throws TokenVerifierException {
        try {
            Optional<byte[]> decrypted = userData.decryptSharedSecret(oathOtpSettings.getPassword());
            // A missing shared secret is raised as an error rather than answered as a denial.
            if (decrypted.isEmpty()) {
                throw new TokenVerifierException("Shared secret is not available");
            }
            return decrypted.get();
        } catch (final DecryptionException e) {
            throw new TokenVerifierException("Could not decrypt shared secret: wrong format of shared secret string,"
                    + " or wrong password set in configuration.", e);
        }
    }

    private static Mac createMac(final byte[] sharedSecret) throws TokenVerifierException {
        try {
            return OathOtpUtilities.initMac(sharedSecret);
        } catch (final OathOtpUtilities.OathOtpException e) {
            throw new TokenVerifierException(e.getMessage(), e);
        }
    }

}
