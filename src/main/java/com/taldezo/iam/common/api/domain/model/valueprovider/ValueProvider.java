/*
 * Supplies one value of type T on each request; the value may be null.
 */
package com.taldezo.iam.common.api.domain.model.valueprovider;

import jakarta.annotation.Nullable;

public interface ValueProvider<T> {

    @Nullable
    T getValue();
}
