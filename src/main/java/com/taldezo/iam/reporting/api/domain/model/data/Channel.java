/*
 * A fixed set of five values naming how a request arrived.
 */
package com.taldezo.iam.reporting.api.domain.model.data;

/**
 * The way by which the request came in.
 */
public enum Channel {
    DEFAULT,
    REST_PROTECTED,
    OAUTH2_RESOURCE,
    ONE_SHOT,
    SSO
}
