/*
 * Immutable Lombok value pairing resource keys for an email's subject and body with an HTML flag.
 */
package com.taldezo.iam.common.domain.model.email;

import com.taldezo.iam.common.domain.model.locale.ResourceKey;

import lombok.Value;

@Value
public class EmailMessageTemplate {
	ResourceKey keyForSubject;
	ResourceKey keyForBody;
	boolean sendAsHtml;
}
