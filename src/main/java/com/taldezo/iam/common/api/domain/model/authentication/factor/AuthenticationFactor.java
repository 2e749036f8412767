package com.taldezo.iam.common.api.domain.model.authentication.factor;

/**
 * This model definition represents an <tt>AuthenticationFactor</tt> that is involved in an authentication or
 * authentication step. Concrete authentication factors need to return a static and locale independent <tt>identifier</tt>
 * value that can be used to translate it in client implementations. Instances of this type are used in the system to
 * declare the required factors for a step. Also authentication results contain information about all factors that have
 * been passed during authentication. Translation of the identifiers to a client locale needs to be done by the client,
 * based on the configuration. Concrete attributes describe details of that concrete authentication factors.
 */
public interface AuthenticationFactor {

	/**
	 * Must be static and locale independent, because clients translate it; never return display
	 * text here.
	 */
	String getIdentifier();

}
