package com.taldezo.iam.common.domain.model.state;

/**
 * Describes a state lock implemented by a state repo.
 */
public record StateLockId(String id) {

}
