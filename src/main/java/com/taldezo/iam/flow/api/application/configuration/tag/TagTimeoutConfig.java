/*
 * Marker type for a tag's timeout configuration that declares no members.
 */
package com.taldezo.iam.flow.api.application.configuration.tag;

public interface TagTimeoutConfig {
}
