package com.taldezo.iam.core.domain.model.phone;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

import lombok.Value;

/**
 * Represents a country calling code separately, without country prefix or number
 */
@Value
public class CountryCallingCode {

    String code;

    public static CountryCallingCode of(String code) {
        return new CountryCallingCode(code);
    }

    private CountryCallingCode(String code) {
        // Null, empty and whitespace-only codes throw IllegalArgumentException. The code is stored
        // untrimmed, so " 41" stays as given.
        Preconditions.checkArgument(!StringUtils.isBlank(code));
        this.code = code;
    }

}
