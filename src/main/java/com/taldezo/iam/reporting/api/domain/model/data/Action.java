/*
 * The kinds of event a reporting entry covers: login, step-up or factor use.
 */
package com.taldezo.iam.reporting.api.domain.model.data;

/**
 * What a reported entry is about.
 */
public enum Action {
    AUTHN_LOGIN,
    AUTHN_STEPUP,
    AUTHN_FACTOR_USE
}
