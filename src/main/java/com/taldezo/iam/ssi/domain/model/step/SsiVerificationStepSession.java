/*
 * Keeps the state of one proof verification step. The verification polling cache always exists,
 * while the verification session, invitation link and QR string stay empty until proofRequested
 * fills all three together. mapify writes the filled values and the cache into MapifiedValues
 * under fixed keys, and demapify rebuilds an instance from the same keys, so the two methods must
 * change together. SsiVerificationStepImpl fills the state in initialize and reads it while
 * polling.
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
import lombok.RequiredArgsConstructor;

import java.net.URI;
import java.util.Optional;

/**
 * Holds the invitation link for a proof verification to the SSI wallet, as well as the polling cache to determine if
 * proof has already been verified.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
@RequiredArgsConstructor
public final class SsiVerificationStepSession implements StepSession {

    /**
     * mapify and demapify share these keys, and so does the literal "pollingCache". A renamed key
     * stops previously stored values from being read back.
     */
    private static final String INVITATION_QR_CODE_STRING_KEY = "qrCode";
    private static final String INVITATION_URL_KEY = "invitationUrl";
    private static final String VERIFICATION_SESSION_KEY = "verificationSession";

    private final PollingResultCache verificationCache;

    /**
     * The invitation fields default to empty, and the one-argument constructor Lombok generates
     * for the final cache leaves them that way.
     */
    private Optional<URI> invitationLink = Optional.empty();

    private Optional<String> invitationQrCode = Optional.empty();

    private Optional<SsiVerificationSession> verificationSession = Optional.empty();

    /**
     * Starts with a new polling cache and no proof request, which is what createSession hands to
     * the flow.
     */
    public static SsiVerificationStepSession emptySession() {
        return new SsiVerificationStepSession(new PollingResultCache());
    }

    /**
     * Sets all three optionals in one call, so they only diverge when demapify restores a partial
     * map. Optional.of throws NullPointerException on a null argument.
     */
    public void proofRequested(SsiVerificationSession verificationSession, URI invitationLink,
                               String invitationQrCode) {
        this.verificationSession = Optional.of(verificationSession);
        this.invitationLink = Optional.of(invitationLink);
        this.invitationQrCode = Optional.of(invitationQrCode);
    }

    @Override
    public MapifiedValues mapify() {
        //@formatter:off
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent(INVITATION_QR_CODE_STRING_KEY, invitationQrCode)
                .putIfPresent(INVITATION_URL_KEY, invitationLink.map(URI::toString))
                .putIfPresent(VERIFICATION_SESSION_KEY, verificationSession.map(SsiSessionMapifier::mapifySsiVerificationSession))
                .putIfPresent("pollingCache", verificationCache.mapify())
                .build();
        //@formatter:on
    }

    /**
     * The arguments follow field declaration order, as the Lombok all-args constructor requires:
     * cache, link, QR code, verification session. The link is stored with toString and rebuilt by
     * URI.create, which throws IllegalArgumentException on invalid text. A missing key leaves the
     * matching field empty.
     */
    public static SsiVerificationStepSession demapify(MapifiedValues mapifiedValues) {
        return new SsiVerificationStepSession(
                PollingResultCache.demapifyPollingCache(mapifiedValues.getOptionalValues("pollingCache")),
                mapifiedValues.getOptional(INVITATION_URL_KEY).map(String.class::cast).map(URI::create),
                mapifiedValues.getOptional(INVITATION_QR_CODE_STRING_KEY),
                mapifiedValues.demapifyOptional(VERIFICATION_SESSION_KEY,
                        SsiSessionMapifier::demapifySsiVerificationSession));
    }
}
