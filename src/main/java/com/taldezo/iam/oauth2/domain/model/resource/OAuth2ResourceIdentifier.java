package com.taldezo.iam.oauth2.domain.model.resource;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Identifies an OAuth2 resource.
 *
 */
@RequiredArgsConstructor
@EqualsAndHashCode
@Getter
@ToString
public final class OAuth2ResourceIdentifier {

    /** The resource ID. */
    private final String id;
}
