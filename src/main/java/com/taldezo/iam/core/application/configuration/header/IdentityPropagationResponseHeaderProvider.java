package com.taldezo.iam.core.application.configuration.header;

import com.taldezo.iam.core.domain.model.header.HttpHeader;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Interface for defining the header information for identity propagation response headers
 */
public interface IdentityPropagationResponseHeaderProvider {

	/**
	 * Get an optional {@link HttpHeader} for the given authenticated user
	 *
	 * Depending on the authentee, the corresponding attribute may not be present, e.g. in case the authentication
	 * does not provide the adequate attributes, or the attribute value cannot be determined.
	 *
	 * @param authentee                       The authentee object representing the authenticated user.
	 * @param additionalInformationToPropagate A list of additional information to propagate.
	 * @param parameters                      The list of parameters available at runtime
	 * @return An optional of the created {@link HttpHeader}
	 */
	Optional<HttpHeader> getHeader(Authentee authentee, List<KeyMultiValue> additionalInformationToPropagate, Map<String, Object> parameters);

}
