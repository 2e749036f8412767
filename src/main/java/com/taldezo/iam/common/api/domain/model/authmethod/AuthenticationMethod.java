package com.taldezo.iam.common.api.domain.model.authmethod;

import java.io.Serializable;

/**
 * Common interface of the authentication methods.
 */
public interface AuthenticationMethod extends Serializable {

	/**
	 * Return method id.
	 */
	String getId();

	/**
	 * Return method short description. 
	 */
	String getShortDescription();

}
