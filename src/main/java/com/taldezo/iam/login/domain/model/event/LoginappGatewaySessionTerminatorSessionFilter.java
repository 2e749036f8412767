package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.service.gateway.GatewaySessionTerminatorSessionFilter;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

/**
 * Checks if the session can be expired if its id does not match user's current session id.
 */
public class LoginappGatewaySessionTerminatorSessionFilter implements GatewaySessionTerminatorSessionFilter {

    private static final ELogger LOG = ELoggerFactory.getLogger(LoginappGatewaySessionTerminatorSessionFilter.class);
    private final SessionId currentUserSession;

    /**
     * currentUserSession may be null; then every gateway session passes the filter.
     */
    public LoginappGatewaySessionTerminatorSessionFilter(final SessionId currentUserSession) {
        this.currentUserSession = currentUserSession;
    }

    @Override
    public boolean test(final String sessionId) {
        // Check that the gateway session id is not equal to the login session id, skip terminating if it is
        if (currentUserSession != null && sessionId.equals(currentUserSession.id())) {
            LOG.debug("Not terminating user's current session");
            // false keeps the session; true allows it to be terminated.
            return false;
        }
        return true;
    }
}
