/*
 * Immutable record of flags about the matched endpoint plus the request URI, created through a
 * Lombok builder.
 */
package com.taldezo.iam.common.infrastructure.request;

import java.net.URI;

import lombok.Builder;

@Builder
public record RequestMethodInfo(boolean methodExists, boolean sessionLessEndpoint, boolean uiEndpoint, boolean responseDelayDisabled, boolean oneShotEndpoint, URI requestUri) {

}
