/*
 * Immutable value built through Lombok's builder that describes an IAM instance for display. An
 * absent tag must be Optional.empty(), not null.
 */
package com.taldezo.iam.admin.domain.model.system;

import java.net.URI;
import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;

@Builder
@Value
@EqualsAndHashCode
@ToString
public class IamInstance {

	@NonNull
	String name;

	@NonNull
	Optional<String> tag;

	@NonNull
	String version;

	@NonNull
	URI docsUrl;

	@NonNull
	String skin;

	boolean skinFromParamAllowed;

}
