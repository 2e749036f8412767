/*
 * Wraps an authorization server issuer string as an immutable value with generated equality and
 * getter. The factory stores the string unchecked. Validity is judged separately by the three
 * isValid methods, each delegating to the Nimbus OAuth 2.0 SDK issuer check.
 */
package com.taldezo.iam.oauth2.domain.model;

import java.net.URI;

import lombok.RequiredArgsConstructor;
import lombok.Value;

import static lombok.AccessLevel.PRIVATE;

/**
 * An OAuth2 authorization server issuer.
 *
 */
@Value
@RequiredArgsConstructor(access = PRIVATE)
public class Issuer {

    String value;

    public static Issuer issuer(String issuer) {
        return new Issuer(issuer);
    }

    public static boolean isValid(String issuer) {
        return com.nimbusds.oauth2.sdk.id.Issuer.isValid(issuer);
    }

    public static boolean isValid(URI issuer) {
        return com.nimbusds.oauth2.sdk.id.Issuer.isValid(issuer);
    }

    public boolean isValid() {
        return com.nimbusds.oauth2.sdk.id.Issuer.isValid(value);
    }
}
