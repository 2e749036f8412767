package com.taldezo.iam.common.api.domain.model.location.transform;

/**
 * STOP still carries a value, unlike VETO, which carries none.
 */
public enum TransformationResultType {

    VALUE,
    STOP, // stop transformation
    VETO  // veto against a value, carries no value
}
