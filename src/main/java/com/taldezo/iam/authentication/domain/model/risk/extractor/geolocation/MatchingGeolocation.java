/*
 * Selects which part of a request's geolocation a risk check compares: each constant overrides
 * getFrom to pull either the continent code or the country code, which is empty when the
 * geolocation lacks it. Each constant also carries a display label, exposed through the getter.
 */
package com.taldezo.iam.authentication.domain.model.risk.extractor.geolocation;

import com.taldezo.iam.common.api.domain.model.geolocation.Geolocation;
import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum MatchingGeolocation implements EnumPropertyTranslator {

    CONTINENT("Continent") {
        @Override
        public Optional<String> getFrom(Geolocation geolocation) {
            return geolocation.getContinentCode();
        }
    },
    COUNTRY("Country") {
        @Override
        public Optional<String> getFrom(Geolocation geolocation) {
            return geolocation.getCountryCode();
        }
    };

    @Getter
    private final String displayValue;

    public abstract Optional<String> getFrom(Geolocation geolocation);

}
