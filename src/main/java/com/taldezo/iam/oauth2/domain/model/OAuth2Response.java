package com.taldezo.iam.oauth2.domain.model;

import java.net.URI;
import java.util.Optional;

import lombok.NonNull;

/**
 * Holds the information for generation of an OAuth2 response, including redirect_uri and additional parameters for returning errors of the OAuth2 flow.
 * Provides additional attribute keys to append to the attributes of {@link StepResult}.
 *
 */
public record OAuth2Response(Optional<String> error, Optional<String> errorDescription, @NonNull URI redirectUri,
        Optional<FormPostParameters> formPostParams) {

    /**
     * The key for adding a redirect_uri as an attribute to the Step Result. The redirect_uri must encompass the params such as code or token.
     */
    public static final String CLIENT_REDIRECT_URI_ATTRIBUTE_KEY = "clientRedirectUri";

    /**
     * The key for adding formPostParams as an attribute to the Step Result.
     */
    public static final String FORM_POST_PARAMS_ATTRIBUTE_KEY = "formPostParameters";
}
