package com.taldezo.iam.common.domain.model.jwt.signature;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Represents algorithms employed for the cryptographic JWS computations.
 */
public interface JwsAlgorithm {

    /**
     * A constant set which enumerates all defined JWS algorithm.
     */
    Set<JwsAlgorithm> JWS_ALGORITHMS = Stream.of(
                    JwsAlgorithmEc.class,
                    JwsAlgorithmRsa.class,
                    JwsAlgorithmHmac.class)
            .flatMap(clazz -> Stream.of(clazz.getEnumConstants()))
            .collect(Collectors.toSet());

    /**
     * Decides which verifier forAlgorithm builds. A new enum implementing this interface must be
     * added to JWS_ALGORITHMS, or name lookups will not find it.
     */
    JwsAlgorithmFamily family();

    /**
     * The name of the algorithm, can be compared to the `alg` header.
     */
    String name();
}
