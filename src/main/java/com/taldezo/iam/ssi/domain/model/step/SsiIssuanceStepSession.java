/*
 * Keeps the state of one credential issuance step. The acceptance polling cache always exists,
 * while the issuance session, invitation link and QR string stay empty until credentialIssued
 * fills all three together. mapify writes the filled values and the cache into MapifiedValues
 * under fixed keys, and demapify rebuilds an instance from those same keys, so the two methods
 * must change together.
 */
package com.taldezo.iam.ssi.domain.model.step;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.domain.model.session.PollingResultCache;
import com.taldezo.iam.ssi.domain.model.SsiIssuanceSession;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.net.URI;
import java.util.Optional;

/**
 * Holds the invitation link for a credential issuance to the SSI wallet, as well as the polling cache to determine if
 * the credential has already been issued.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
@RequiredArgsConstructor
public final class SsiIssuanceStepSession implements StepSession {
    /**
     * mapify and demapify share these keys, so a renamed key stops values stored under the old
     * name from being read back.
     */
    private static final String INVITATION_QR_CODE_STRING_KEY = "qrCode";
    private static final String INVITATION_URL_KEY = "invitationUrl";
    private static final String ISSUANCE_SESSION_KEY = "issuanceSession";

    private final PollingResultCache acceptanceCache;

    /**
     * The invitation fields default to empty, and the one-argument constructor that Lombok
     * generates for the final cache leaves them that way.
     */
    private Optional<URI> invitationLink = Optional.empty();

    private Optional<String> invitationQrCode = Optional.empty();

    private Optional<SsiIssuanceSession> issuanceSession = Optional.empty();

    /**
     * Starts with a new polling cache and no invitation, the state before any credential is
     * offered.
     */
    public static SsiIssuanceStepSession emptySession() {
        return new SsiIssuanceStepSession(new PollingResultCache());
    }

    /**
     * Sets all three optionals in one call, so they only diverge when demapify restores a partial
     * map. Optional.of throws NullPointerException on a null argument.
     */
    public void credentialIssued(SsiIssuanceSession issuanceSession, URI invitationLink, String invitationQrCode) {
        this.issuanceSession = Optional.of(issuanceSession);
        this.invitationLink = Optional.of(invitationLink);
        this.invitationQrCode = Optional.of(invitationQrCode);
    }

    @Override
    public MapifiedValues mapify() {
        //@formatter:off
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent(INVITATION_QR_CODE_STRING_KEY, invitationQrCode)
                .putIfPresent(INVITATION_URL_KEY, invitationLink.map(URI::toString))
                .putIfPresent(ISSUANCE_SESSION_KEY, issuanceSession.map(SsiSessionMapifier::mapifySsiIssuanceSession))
                .putIfPresent("pollingCache", acceptanceCache.mapify())
                .build();
        //@formatter:on
    }

    /**
     * The arguments follow field declaration order, which the Lombok all-args constructor uses:
     * cache, link, QR code, session. Reordering the fields means reordering these arguments. The
     * link is stored as its toString text and rebuilt by URI.create, which throws
     * IllegalArgumentException on invalid text.
     */
    public static SsiIssuanceStepSession demapify(MapifiedValues mapifiedValues) {
        return new SsiIssuanceStepSession(
                PollingResultCache.demapifyPollingCache(mapifiedValues.getOptionalValues("pollingCache")),
                mapifiedValues.getOptional(INVITATION_URL_KEY).map(String.class::cast).map(URI::create),
                mapifiedValues.getOptional(INVITATION_QR_CODE_STRING_KEY),
                mapifiedValues.demapifyOptional(ISSUANCE_SESSION_KEY, SsiSessionMapifier::demapifySsiIssuanceSession));
    }
}
