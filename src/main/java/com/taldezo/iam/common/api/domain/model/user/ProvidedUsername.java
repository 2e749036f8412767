/*
 * Immutable wrapper for a username exactly as it was provided; toString returns the raw text.
 */
package com.taldezo.iam.common.api.domain.model.user;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ProvidedUsername {

    String value;

    public static ProvidedUsername providedUsernameOf(String value) {
        // Rejects null, empty or whitespace-only input, yet stores the untrimmed value, so " bob "
        // stays " bob ".
        Objects.requireNonNull(StringUtils.trimToNull(value));
        return new ProvidedUsername(value);
    }

    @Override
    public String toString() {
        return value;
    }

}
