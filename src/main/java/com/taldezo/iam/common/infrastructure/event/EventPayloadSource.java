/*
 * Record holding a payload's source section as a map.
 */
package com.taldezo.iam.common.infrastructure.event;

import java.util.Map;

public record EventPayloadSource(Map<String, Object> source) {}
