/*
 * Immutable name-value pair built through a Lombok builder; build() throws a NullPointerException
 * when either part is missing.
 */
package com.taldezo.iam.oauth2.domain.model.session;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * A custom attribute of an OAuth 2.0 session, a name with a string value. A session holds each
 * name at most once.
 */
@Value
@Builder
public class OAuth2CustomSessionAttribute {

    @NonNull
    String name;
    @NonNull
    String value;
}
