/*
 * Name and optional value of a fixed HTTP parameter sent to a gateway.
 */
package com.taldezo.iam.core.misc.impl.sms;

import jakarta.annotation.Nullable;

public interface HttpParameter {
    String getName();

    @Nullable
    String getValue();
}
