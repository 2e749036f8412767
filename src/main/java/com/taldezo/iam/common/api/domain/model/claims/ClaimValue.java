package com.taldezo.iam.common.api.domain.model.claims;

/**
 * Representation of a value of a claim.
 */
public interface ClaimValue {

    /**
     *
     * @return Returns a value representation that can be serialized to JSON, e.g. using
     *         {@link jakarta.json.Json#createObjectBuilder()}.
     */
    Object toJSONSerializable();
}
