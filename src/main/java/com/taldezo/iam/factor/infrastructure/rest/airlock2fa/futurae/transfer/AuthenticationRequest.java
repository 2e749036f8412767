/*
 * Abstract base for user-bound authentication request bodies, serializing user_id and factor;
 * subclasses pass a fixed factor string to the generated constructor, which takes (userId, factor)
 * in field order.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@EqualsAndHashCode
@RequiredArgsConstructor
public abstract class AuthenticationRequest {

    @JsonProperty("user_id")
    private final String userId;

    @JsonProperty("factor")
    private final String factor;

}
