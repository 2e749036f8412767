/*
 * The kind of party authenticating, logged as authenteeType in each entry.
 */
package com.taldezo.iam.reporting.api.domain.model.data;

/**
 * The kind of party that authenticates.
 */
public enum AuthenteeType {
    USER,
    ADMIN,
    TECH_CLIENT
}
