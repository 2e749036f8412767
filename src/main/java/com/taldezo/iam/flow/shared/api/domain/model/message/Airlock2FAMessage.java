/*
 * Immutable message built through Lombok. @Singular gives the builder an item method that adds one
 * entry at a time, and the built list is unmodifiable.
 */
package com.taldezo.iam.flow.shared.api.domain.model.message;

import java.util.List;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/**
 * Message shown in the Airlock 2FA app for a secondary authentication or approval: its type
 * (the title) and the information items listed below it.
 */
@Value
@Builder
public class Airlock2FAMessage {

	String type;

	@Singular
	List<Airlock2FAMessageItem> items;

}
