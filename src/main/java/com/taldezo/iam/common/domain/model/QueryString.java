/*
 * Immutable holder for a query string value, with a generated constructor and getter.
 */
package com.taldezo.iam.common.domain.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@SuppressWarnings("JavadocMethod")
@RequiredArgsConstructor
    public
    @Getter
    final class QueryString {

        private final String value;

    }
