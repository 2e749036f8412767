package com.taldezo.iam.oauth2.application.configuration;

import java.util.List;

/**
 * One claim to request: where it goes in the request object, which claim, optional values, and
 * whether it is essential.
 */
public interface ClaimRequestConfig {

	/** Top level location where the claim is requested in the request object. */
	ClaimRequestMember getTopLevelMember();

	/** The claim being requested. */
	String getClaim();

	/** If empty or missing, the client is not requesting a specific value for this claim. */
	List<String> getValues();

	/** Indicates to the Authorization Server whether the claim being requested is an essential or a voluntary claim. */
	ClaimRequestRequirement getRequirement();
}
