/*
 * Says whether context data lasts one request or a session.
 */
package com.taldezo.iam.common.domain.model.contextdata;

public enum ContextRetentionPolicySettings {
    REQUEST,

    SESSION
}
