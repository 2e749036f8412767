/*
 * Implements the token ID coder by copying Airlock2FAAuthTokenId into a private bean of plain
 * strings and writing it as JSON through JsonCoding; the JSON text itself is the opaque string.
 * Decoding parses the JSON back into the bean and rebuilds the record. Factors travel as string
 * codes from a bidirectional map; these codes match the enum constant names except
 * OFFLINE_QR_CODE, which is written as "QR_CODE". Decoding returns empty when JSON parsing yields
 * nothing or when any factor code is unknown.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

public final class Airlock2FAAuthTokenIdCoderImpl implements Airlock2FAAuthTokenIdCoder {

    @Inject
    public Airlock2FAAuthTokenIdCoderImpl() {}

    @Override
    public String encode(final Airlock2FAAuthTokenId authTokenId) {

        final Airlock2FAAuthTokenIdBean bean = Airlock2FAAuthTokenIdBean.fromAuthTokenId(authTokenId);
        return JsonCoding.toJson(bean);

    }

    @Override
    public Optional<Airlock2FAAuthTokenId> decode(final String encodedAuthTokenId) {

        // flatMap lets a bean that parsed but carries an unknown factor code also collapse to
        // Optional.empty().
        return JsonCoding.tryFromJsonTo(encodedAuthTokenId, Airlock2FAAuthTokenIdBean.class)
            .flatMap(Airlock2FAAuthTokenIdBean::toAuthTokenId);

    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    private static final class Airlock2FAAuthTokenIdBean {

        /**
         * Encoding uses forward lookup and decoding uses the inverse, so a code must map to one
         * factor in both directions; ImmutableBiMap rejects duplicate keys or values at build
         * time. Renaming a code stops tokens encoded with the old code from decoding.
         */
        private static final BiMap<Airlock2FAFactor, String> FACTOR_CODING = ImmutableBiMap.<Airlock2FAFactor, String>builder()
            .put(Airlock2FAFactor.ONE_TOUCH, "ONE_TOUCH")
            .put(Airlock2FAFactor.ONLINE_QR_CODE, "ONLINE_QR_CODE")
            .put(Airlock2FAFactor.OFFLINE_QR_CODE, "QR_CODE")
            .put(Airlock2FAFactor.PASSCODE, "PASSCODE")
            .put(Airlock2FAFactor.MOBILE_ONLY, "MOBILE_ONLY")
            .put(Airlock2FAFactor.USERNAMELESS_QR_CODE, "USERNAMELESS_QR_CODE")
            .build();

        private String loginFactor;

        private String deviceId;

        /**
         * Can be null after decoding when the JSON lacks the field.
         */
        private List<String> allowedFactors;

        private static Airlock2FAAuthTokenIdBean fromAuthTokenId(final Airlock2FAAuthTokenId authTokenId) {

            return new Airlock2FAAuthTokenIdBean(

                encodeFactor(authTokenId.loginFactor()),
                authTokenId.deviceId().getId(),
                authTokenId.allowedFactors().stream().map(Airlock2FAAuthTokenIdBean::encodeFactor).toList());

        }

        /**
         * Decoding is all or nothing: allowedFactors of ["PASSCODE", "FOO"] rejects the whole
         * token instead of dropping "FOO".
         */
        private Optional<Airlock2FAAuthTokenId> toAuthTokenId() {

            final Optional<Airlock2FAFactor> decodedFactor = decodeFactor(loginFactor);
            // a missing field is treated as an empty list
            final List<Optional<Airlock2FAFactor>> factorSet = allowedFactors != null ?
                allowedFactors.stream().map(Airlock2FAAuthTokenIdBean::decodeFactor).toList()
                : Collections.emptyList();

            if(decodedFactor.isEmpty() || factorSet.stream().anyMatch(Optional::isEmpty)) {

                return Optional.empty();

            }

            // The check above guarantees that every element of factorSet is present, so flatMap
            // keeps all of them.
            return Optional.of(new Airlock2FAAuthTokenId(
                decodedFactor.get(),
                Airlock2FADeviceId.airlock2FADeviceId(deviceId),
                Airlock2FAFactorSet.of(factorSet.stream().flatMap(Optional::stream).toList())));

        }

        private static String encodeFactor(final Airlock2FAFactor factor) {

            // A factor missing from FACTOR_CODING makes encode throw a NullPointerException naming
            // that factor, so a new enum constant needs an entry here before it can be encoded.
            return Objects.requireNonNull(FACTOR_CODING.get(factor), "Missing encoding for factor: " + factor);

        }

        private static Optional<Airlock2FAFactor> decodeFactor(final String factor) {

            // A null or unrecognised code finds no inverse entry and yields empty.
            return Optional.ofNullable(FACTOR_CODING.inverse().get(factor));

        }

    }

}
