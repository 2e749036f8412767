/*
 * Record holding a payload's data section as a map.
 */
package com.taldezo.iam.common.infrastructure.event;

import java.util.Map;

public record EventPayloadData(Map<String, Object> data) {}
