/*
 * Holds the fixed display names of the FIDO credential selection and registration steps.
 */
package com.taldezo.iam.flow.shared.application.configuration.fido;

public final class FidoStepNames {

	public static final String FIDO_CREDENTIAL_SELECTION_STEP_NAME = "FIDO Credential Selection Step";
	public static final String FIDO_CREDENTIAL_REGISTRATION_STEP_NAME = "FIDO Credential Registration Step";
}
