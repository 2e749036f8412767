package com.taldezo.iam.oauth2.domain.model.resource;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * The name of an OAuth2 resource.
 *
 */
@RequiredArgsConstructor
@EqualsAndHashCode
@Getter
@ToString
public final class OAuth2ResourceName {

    /** The resource name. */
    private final String name;
}
