/*
 * Holds a request context path; Lombok throws NullPointerException when the path is null.
 */
package com.taldezo.iam.common.domain.model.request;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class ContextPath {

    @NonNull
    private String path;

}
