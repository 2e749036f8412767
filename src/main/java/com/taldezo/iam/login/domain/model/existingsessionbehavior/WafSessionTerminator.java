package com.taldezo.iam.login.domain.model.existingsessionbehavior;

import java.util.List;

/**
 * Terminates Web Application Firewall (WAF) sessions.
 */
public interface WafSessionTerminator {

    /**
     * Terminates the sessions with a client whose session identifier is in
     * {@code wafSessionIds}.
     *
     * @param wafSessionIds
     *            The identifiers of sessions to be terminated.
     */
    void terminateSessions(List<String> wafSessionIds);

}
