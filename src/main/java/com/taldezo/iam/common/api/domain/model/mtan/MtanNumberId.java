/*
 * Immutable value wrapping a string id; toString returns the bare id.
 */
package com.taldezo.iam.common.api.domain.model.mtan;

import lombok.Value;

@Value
public class MtanNumberId {

    String id;

    @Override
    public String toString() {
        return id;
    }
}
