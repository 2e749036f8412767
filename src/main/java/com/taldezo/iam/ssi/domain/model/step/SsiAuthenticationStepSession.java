/*
 * Holds the state of an SSI proof request step: a polling cache and, once proofRequested runs, the
 * verification session, invitation URI and its QR string. mapify writes that state under string
 * keys, and demapify rebuilds an equal session from the same keys. The keys and value conversions
 * in both methods must therefore stay in step. Missing optional entries simply stay empty.
 */
package com.taldezo.iam.ssi.domain.model.step;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.domain.model.session.PollingResultCache;
import com.taldezo.iam.ssi.domain.model.SsiVerificationSession;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.net.URI;
import java.util.Optional;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
public final class SsiAuthenticationStepSession implements StepSession {

    /**
     * These keys are shared by mapify and demapify, so renaming one stops stored sessions from
     * being read back under the old name.
     */
    private static final String INVITATION_QR_CODE_STRING_KEY = "qrCode";
    private static final String INVITATION_URL_KEY = "invitationUrl";
    private static final String VERIFICATION_SESSION_KEY = "verificationSession";

    private final PollingResultCache verificationCache;
    /**
     * These initializers take effect only through the one-argument constructor; the Lombok
     * all-args constructor overwrites them with its arguments.
     */
    private Optional<URI> invitationLink = Optional.empty();
    private Optional<String> invitationQrCode = Optional.empty();
    private Optional<SsiVerificationSession> verificationSession = Optional.empty();

    /**
     * Leaves link, QR code and verification session empty until proofRequested fills them.
     */
    public SsiAuthenticationStepSession(PollingResultCache pollingResultCache) {
        verificationCache = pollingResultCache;
    }

    public static SsiAuthenticationStepSession emptySession() {
        return new SsiAuthenticationStepSession(new PollingResultCache());
    }

    /**
     * Optional.of throws NullPointerException for any null argument.
     */
    public void proofRequested(SsiVerificationSession session, URI link,
                               String qrCode) {
        this.verificationSession = Optional.of(session);
        this.invitationLink = Optional.of(link);
        this.invitationQrCode = Optional.of(qrCode);
    }

    @Override
    public MapifiedValues mapify() {
        // Only present values are written; the URI is stored as its string form and parsed back
        // with URI.create in demapify, and the literal polling cache key must match the one read
        // there.
        return MapifiedValuesBuilder.mapifiedValues().putIfPresent(INVITATION_QR_CODE_STRING_KEY, invitationQrCode)
                .putIfPresent(INVITATION_URL_KEY, invitationLink.map(URI::toString))
                .putIfPresent(VERIFICATION_SESSION_KEY,
                              verificationSession.map(SsiSessionMapifier::mapifySsiVerificationSession))
                .putIfPresent("pollingCache", verificationCache.mapify())
                .build();
    }

    public static SsiAuthenticationStepSession demapify(MapifiedValues json) {
        // The arguments follow field declaration order for the Lombok all-args constructor: cache,
        // link, QR code, then verification session.
        return new SsiAuthenticationStepSession(
                PollingResultCache.demapifyPollingCache(json.getOptionalValues("pollingCache")),
                json.getOptional(INVITATION_URL_KEY).map(String.class::cast).map(URI::create),
                json.getOptional(INVITATION_QR_CODE_STRING_KEY),
                json.demapifyOptional(VERIFICATION_SESSION_KEY, SsiSessionMapifier::demapifySsiVerificationSession));
    }
}
