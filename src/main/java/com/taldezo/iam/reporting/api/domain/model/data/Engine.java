/*
 * Names the two request-handling parts that a reporting entry can refer to.
 */
package com.taldezo.iam.reporting.api.domain.model.data;

/**
 * The part of the server that handled the request.
 */
public enum Engine {
    CLASSIC,
    REST
}
