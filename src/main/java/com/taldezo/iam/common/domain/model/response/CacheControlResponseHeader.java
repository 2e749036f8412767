/*
 * Wraps an optional string value for a cache-control response header.
 */
package com.taldezo.iam.common.domain.model.response;

import java.util.Optional;

public record CacheControlResponseHeader(Optional<String> value) {}
