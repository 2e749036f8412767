/*
 * Converts verification and issuance session objects to and from MapifiedValues for the step
 * sessions' mapify and demapify methods. Each map holds a type tag plus the session's id and QR
 * URL. The demapify methods read the tag first and then rebuild the matching session. Only one
 * implementation per session kind is handled, and any other implementation or tag ends in a
 * FailureException.
 */
package com.taldezo.iam.ssi.domain.model.step;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.ssi.domain.model.SsiIssuanceSession;
import com.taldezo.iam.ssi.domain.model.SsiVerificationSession;
import com.taldezo.iam.ssi.domain.model.procivis.Sessions;

/**
 * To serialize our different sessions.
 */
final class SsiSessionMapifier {
    /**
     * TYPE_KEY chooses the implementation when a map is read back. URL_FOR_QR_CODE_KEY is shared
     * by both session kinds, while each kind has its own id key.
     */
    private static final String TYPE_KEY = "type";
    private static final String PROCIVIS_TYPE = "procivis";
    private static final String CREDENTIAL_ID_KEY = "credentialId";
    private static final String PROOF_REQUEST_ID_KEY = "proofRequestId";
    private static final String URL_FOR_QR_CODE_KEY = "urlForQrCode";

    /**
     * Uses a pattern match on the concrete class, so a new verification session implementation
     * needs its own branch here and in demapifySsiVerificationSession, or saving it fails.
     */
    public static MapifiedValues mapifySsiVerificationSession(SsiVerificationSession verificationSession) {
        if (verificationSession instanceof Sessions.ProcivisVerificationSession session) {
            return MapifiedValuesBuilder.mapifiedValues() //
                    .put(TYPE_KEY, PROCIVIS_TYPE) //
                    .put(PROOF_REQUEST_ID_KEY, session.proofRequestId()) //
                    .put(URL_FOR_QR_CODE_KEY, session.urlForQrCode()) //
                    .build();
        } else {
            throw new FailureException(
                    "Unknown Verification Session implementation: " + verificationSession.getClass().getName());
        }
    }

    @SuppressWarnings("java:S1172")
    public static SsiVerificationSession demapifySsiVerificationSession(MapifiedValues values) {
        // Puts the stored proof request id and QR URL back into the constructor in that order,
        // mirroring what mapifySsiVerificationSession wrote.
        if (values.<String>get(TYPE_KEY).equals(PROCIVIS_TYPE)) {
            return new Sessions.ProcivisVerificationSession(values.get(PROOF_REQUEST_ID_KEY),
                    values.get(URL_FOR_QR_CODE_KEY));
        } else {
            throw new FailureException("Unknown Verification Session type: " + values.get(TYPE_KEY));
        }
    }

    /**
     * Has the same shape as the verification mapping but uses the credential id key. Both kinds
     * write the same tag value, so the tag alone cannot tell an issuance map from a verification
     * map. Each caller must pick the matching demapify method by the key it stored under.
     */
    public static MapifiedValues mapifySsiIssuanceSession(SsiIssuanceSession issuanceSession) {
        if (issuanceSession instanceof Sessions.ProcivisIssuanceSession session) {
            return MapifiedValuesBuilder.mapifiedValues() //
                    .put(TYPE_KEY, PROCIVIS_TYPE) //
                    .put(CREDENTIAL_ID_KEY, session.credentialId()) //
                    .put(URL_FOR_QR_CODE_KEY, session.urlForQrCode()) //
                    .build();
        } else {
            throw new FailureException(
                    "Unknown Issuance Session implementation: " + issuanceSession.getClass().getName());
        }
    }

    @SuppressWarnings("java:S1172")
    public static SsiIssuanceSession demapifySsiIssuanceSession(MapifiedValues values) {
        if (values.<String>get(TYPE_KEY).equals(PROCIVIS_TYPE)) {
            // Rebuilds the session from the credential id and QR URL written by
            // mapifySsiIssuanceSession.
            return new Sessions.ProcivisIssuanceSession(values.get(CREDENTIAL_ID_KEY), values.get(URL_FOR_QR_CODE_KEY));
        } else {
            throw new FailureException("Unknown Verification Session type: " + values.get(TYPE_KEY));
        }
    }
}
