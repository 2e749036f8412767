package com.taldezo.iam.factor.domain.model.fido;

import static lombok.AccessLevel.NONE;
import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipalMapifier;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;
import lombok.Value;
import lombok.experimental.FieldDefaults;

/**
 * A value object that stores all options that the Relying Party can specify when creating a new Credential.
 */
@Value
@FieldDefaults(level = PRIVATE, makeFinal = true)
@SuppressWarnings("javadoc")
public class FidoPublicKeyCredentialCreationOptions implements Mapifiable {

    /**
     * These keys define the mapified format; renaming one stops demapify from reading maps written
     * before.
     */
    private static final String CHALLENGE_KEY = "challenge";
    private static final String CREATED_AT_KEY = "createdAt";
    private static final String REGISTRATION_SETTINGS_KEY = "registrationSettings";
    private static final String FIDO_USER_KEY = "fidoUser";
    private static final String CREDENTIAL_DISPLAY_NAME_KEY = "credentialDisplayName";
    private static final String CREDENTIAL_IDS_KEY = "excludedCredentialIds";

    @NonNull FidoCredentialRegistrationSettings registrationSettings;
    @NonNull FidoUserPrincipal fidoUser;
    @NonNull FidoCredentialDisplayName credentialDisplayName;
    @NonNull FidoChallenge challenge;
    @NonNull List<FidoPublicKeyCredentialId> excludedCredentialIds;
    /**
     * Neither timestamp has a getter; validity is only exposed through isValidAt.
     */
    @Getter(NONE) @NonNull Instant createdAt;
    /**
     * Derived and never mapified; demapify recomputes it from createdAt and the restored
     * registration timeout.
     */
    @Getter(NONE) @NonNull Instant validUntil;

    /**
     * Creates a new instance of this class with the given values.
     *
     * @param registrationSettings the settings details that the Relying Party can specify when creating a new
     *                             Credential. Not {@code null}
     * @param fidoUser the FIDO user that the new credential will belong to. Not {@code null}
     * @param credentialDisplayName an user-friendly name of the new credential. Not {@code null}.
     * @param challenge the challenge of the new credential. Not {@code null}
     * @param excludedCredentialIds the IDs of the credentials to be excluded. Not {@code null}.
     * @param createdAt the point in time when this instance was created. Not {@code null}.
     */
    @Builder(toBuilder = true)
    public FidoPublicKeyCredentialCreationOptions(@NonNull FidoCredentialRegistrationSettings registrationSettings,
            @NonNull FidoUserPrincipal fidoUser,
            @NonNull FidoCredentialDisplayName credentialDisplayName,
            @NonNull FidoChallenge challenge,
            @Singular @NonNull List<FidoPublicKeyCredentialId> excludedCredentialIds,
            @NonNull Instant createdAt) {
        this.registrationSettings = registrationSettings;
        this.fidoUser = fidoUser;
        this.credentialDisplayName = credentialDisplayName;
        this.challenge = challenge;
        // The constructor keeps the caller's list reference as it is; the builder passes the list
        // it collected from its singular adds.
        this.excludedCredentialIds = excludedCredentialIds;
        this.createdAt = createdAt;
        // Sub-millisecond parts of the timeout are dropped. A createdAt of 10:00:00 with a
        // 2-minute timeout gives validUntil 10:02:00.
        this.validUntil = createdAt.plusMillis(
                registrationSettings.getRegistrationTimeout().toMillis());
    }

    /**
     * Checks if this instance is valid at the given point in time.
     *
     * @param now the point in time to check the validity at. Not {@code null}
     *
     * @return {@code true} if this instance is valid at the given point in time; or {@code false} otherwise.
     */
    public boolean isValidAt(Instant now) {
        // Both bounds are inclusive: valid exactly at createdAt and at validUntil, and invalid one
        // instant before or after.
        return !(now.isBefore(createdAt) || now.isAfter(validUntil));
    }

    /**
     * Taken from the user, so the options and the user can never name different relying parties.
     */
    public FidoRelyingPartyId getRelyingPartyId() {
        return fidoUser.getRelyingPartyId();
    }

    @Override
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .put(REGISTRATION_SETTINGS_KEY,
                        FidoCredentialRegistrationSettingsMapifier.mapifyFidoCredentialRegistrationSettings(this.registrationSettings))
                .put(FIDO_USER_KEY,
                        FidoUserPrincipalMapifier.mapifyFidoUserPrincipal(this.fidoUser))
                .put(CREDENTIAL_DISPLAY_NAME_KEY, this.credentialDisplayName.getName())
                .put(CHALLENGE_KEY, challenge.mapify())
                .putIfNotEmpty(CREDENTIAL_IDS_KEY,
                        MapificationUtils.mapifyCollection(this.excludedCredentialIds, FidoPublicKeyCredentialId::base64Url))
                .put(CREATED_AT_KEY, MapificationUtils.mapifyInstant(this.createdAt))
                .build();
    }

    /**
     * Reverses mapify with the same keys; the display name is rebuilt from its string through its
     * factory.
     */
    public static FidoPublicKeyCredentialCreationOptions demapify(MapifiedValues values) {
        return new FidoPublicKeyCredentialCreationOptions(
                values.demapifyValue(REGISTRATION_SETTINGS_KEY,
                        FidoCredentialRegistrationSettingsMapifier::demapifyFidoCredentialRegistrationSettings),
                values.demapifyValue(FIDO_USER_KEY,
                        FidoUserPrincipalMapifier::demapifyFidoUserPrincipal),
                FidoCredentialDisplayName.credentialDisplayName((String) values.get(CREDENTIAL_DISPLAY_NAME_KEY)),
                values.demapifyValue(CHALLENGE_KEY, FidoChallenge::demapify),
                values.<String>getList(CREDENTIAL_IDS_KEY).stream()
                        .map(FidoPublicKeyCredentialId::publicKeyCredentialId).toList(),
                values.demapifyValue(CREATED_AT_KEY, MapificationUtils::demapifyInstant));
    }
}
