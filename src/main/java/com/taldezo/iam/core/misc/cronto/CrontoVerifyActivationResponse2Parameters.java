package com.taldezo.iam.core.misc.cronto;

/**
 * Object to be sent to the Cronto Backend containing all necessary parameters for validating
 * the second response.
 */
public interface CrontoVerifyActivationResponse2Parameters {
	
}
