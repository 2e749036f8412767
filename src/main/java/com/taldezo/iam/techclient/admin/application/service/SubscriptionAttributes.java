/*
 * Immutable input for a new subscription: only its display name.
 */
package com.taldezo.iam.techclient.admin.application.service;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class SubscriptionAttributes {

	String displayName;
}
