package com.taldezo.iam.flow.shared.domain.service.mtan;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Configuration for a registration of an mTAN token.
 */
@Value
@Builder
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class MtanRegistrationSettings {

    /**
     * Whether the authentication token ID is to be saved.
     */
    boolean saveAuthTokenId;
}
