package com.taldezo.iam.oauth2.application.configuration;

/** Top level location inside the request object where a claim is requested. */
public enum ClaimRequestMember {

	/** The claim will be requested in the <tt>id_token</tt> parameter. */
	ID_TOKEN,

	/** The claim will be requested in the <tt>userinfo</tt> parameter. */
	USERINFO

}
