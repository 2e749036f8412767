package com.taldezo.iam.core.misc.impl.sso;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * DTO class containing the information of HTTP Header - Header name and value.
 */
@Value
@Builder
public class HttpHeaderPropagation {

    @NonNull
    String name;

    /**
     * May be null; AddHeaderControlCookie then lists the header only for removal.
     */
    @Nullable
    String value;

    /**
     * Must not be null. An empty list produces an entry without a mapping suffix.
     */
    @NonNull
    List<String> mappingNames;
}
