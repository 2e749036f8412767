package com.taldezo.iam.factor.domain.model.airlock2fa;

import java.util.Optional;

/**
 * Encodes/decodes auth token IDs (see {@link Airlock2FAAuthTokenId}) into/from an opaque string.
 *
 * @see Airlock2FAAuthTokenId
 */
public interface Airlock2FAAuthTokenIdCoder {

    /**
     * Encodes the given auth token ID.
     *
     * @param authTokenId the auth token ID to encode
     * @return the encoded auth token ID as an opaque string
     */
    String encode(Airlock2FAAuthTokenId authTokenId);

    /**
     * Decodes the given encoded auth token ID.
     *
     * @param encodedAuthTokenId the encoded auth token ID to decode
     * @return {@code Optional.empty()} if the encoded auth token ID is malformed (i.e. cannot be decoded),
     *         otherwise the actual decoded auth token ID
     */
    Optional<Airlock2FAAuthTokenId> decode(String encodedAuthTokenId);

}
