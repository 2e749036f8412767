/*
 * Holds form_post response parameters; getParam turns a missing key into an empty Optional.
 */
package com.taldezo.iam.oauth2.domain.model;

import java.util.Map;
import java.util.Optional;

public record FormPostParameters(Map<String, String> params) {

    public Optional<String> getParam(final String key) {
        return Optional.ofNullable(params.get(key));
    }
}
