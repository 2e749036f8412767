package com.taldezo.iam.login.app.misc.oneshot;

import com.taldezo.iam.core.misc.authen.Authentee;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Actions to forward authenticated user information using on headers to the
 * application in modes not using {@link AirlockOneShotIdentityPropagation}
 */
public interface AirlockMetaInformation {

	/**
	 * deliver user information for a successfully authenticated user to the app via HTTP headers.
	 *
	 * @param res        the servlet response as additional output cannot be used for authentication response bodies
	 * @param authentee  the authentee object
	 * @param oneShotContext the oneShotContext object
	 */
	void addMetaInformationForSuccessfulAuthentication(
		HttpServletResponse res,
		Authentee authentee,
		OneShotContext oneShotContext);

}
