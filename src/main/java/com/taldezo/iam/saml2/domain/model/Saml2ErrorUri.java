/*
 * Immutable holder for the error page URI; Lombok's @NonNull makes the constructor reject null.
 */
package com.taldezo.iam.saml2.domain.model;

import lombok.NonNull;
import lombok.Value;

import java.net.URI;

/**
 * The absolute URI of the page that SAML 2.0 errors are redirected to.
 */
@Value
public class Saml2ErrorUri {

    @NonNull
    URI uri;
}
