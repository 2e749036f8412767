package com.taldezo.iam.oauth2.domain.model.acr;

import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

/**
 * A mapping from an {@link OpenIdConnectAcrValue} to the authentication flow application that handles it.
 */
@Getter
@AllArgsConstructor @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class AcrToApplicationId {

    /**
     * The ID of the authentication flow application that handles the mapped {@link #getAcr()}.
     */
    @NonNull ApplicationId authenticationFlowId;
    /**
     * The ACR value this mapping answers for; Lombok's null check makes the constructor throw
     * NullPointerException when it is null.
     */
    @NonNull OpenIdConnectAcrValue acr;
}
