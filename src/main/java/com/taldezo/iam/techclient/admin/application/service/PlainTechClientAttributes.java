/*
 * Immutable input for creating a technical client: the name and two optional texts.
 */
package com.taldezo.iam.techclient.admin.application.service;

import lombok.Builder;
import lombok.Value;

/**
 * The attributes an administrator gives a new technical client.
 */
@Value
@Builder
public class PlainTechClientAttributes {

	String displayName;
	String description;
	String label;
}
