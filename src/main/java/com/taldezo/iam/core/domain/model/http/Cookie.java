/*
 * Immutable name and value pair for one HTTP cookie.
 */
package com.taldezo.iam.core.domain.model.http;

import lombok.Value;

@Value
public class Cookie {
    String name;
    String value;
}
