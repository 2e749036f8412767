/*
 * Package-private, non-instantiable holder for the session identifier description text.
 */
package com.taldezo.iam.techclientreg.infrastructure.resource;

final class TechClientRegResourceConstants {

	static final String JSON_API_ID_DESCRIPTION = "Technical client registration session identifier";

	private TechClientRegResourceConstants() {
		// Also fails if invoked through reflection.
		throw new AssertionError();
	}
}
