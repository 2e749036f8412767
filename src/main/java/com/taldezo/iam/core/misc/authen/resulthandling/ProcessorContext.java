package com.taldezo.iam.core.misc.authen.resulthandling;

import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;

/**
 * Defines the operations available to an authentication result processor.
 */
public interface ProcessorContext {

	/**
	 * Return the authentication session on which the currently running authentication chain is based.
	 * THIS METHOD SHOULD NORMALLY NOT BE NEEDED, AND SHOULD NEVER BE USED TO RETRIEVE USER ATTRIBUTES.
	 */
	AuthenticationSession getAuthenticationSession();

	/** Returns the result to be processed. */
	AuthenticationResult getAuthenticationResult();

}
