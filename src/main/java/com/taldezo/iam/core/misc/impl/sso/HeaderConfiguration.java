package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;

import java.util.List;
import java.util.Map;

/**
 * Source of the HTTP headers that carry the authenticated identity to a back end. The result is a
 * list, so one configuration can contribute several headers.
 */
public interface HeaderConfiguration {
    /**
     * Generate the header value to be propagated to the remoted backend application.
     * @param authentee The authentee to propagate
     * @param additionalInformation key value pairs to include in the ticket that are sent to the remote backend application.
     * @param parameters A map of dynamic parameters (e.g. feature data) extracted from the current authentee
     * @return the headers to propagate
     * @throws IdentityPropagatorException if the headers cannot be created
     */
    List<HttpHeaderPropagation> getHeaders(Authentee authentee, List<KeyMultiValue> additionalInformation, Map<String, Object> parameters) throws IdentityPropagatorException;
}
