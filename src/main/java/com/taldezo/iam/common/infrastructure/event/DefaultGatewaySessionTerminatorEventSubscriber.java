/*
 * Ends a user's gateway sessions when a configured kind of user event arrives. It asks the
 * configured subscribed event whether an incoming user event applies. If so, it logs the event and
 * calls each gateway admin API to terminate that user's sessions, passing the session filter. All
 * collaborators are resolved through providers at handling time.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.SubscribedEvent;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.event.UserEvent;
import com.taldezo.iam.common.domain.service.gateway.GatewaySessionTerminatorEventSubscriber;
import com.taldezo.iam.common.domain.service.gateway.GatewaySessionTerminatorSessionFilter;
import com.taldezo.iam.common.infrastructure.gateway.GatewayRestApi;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;

/**
 * Default implementation of {@link GatewaySessionTerminatorEventSubscriber}.
 */
public class DefaultGatewaySessionTerminatorEventSubscriber implements GatewaySessionTerminatorEventSubscriber {

    private static final ELogger LOG = ELoggerFactory.getLogger(DefaultGatewaySessionTerminatorEventSubscriber.class);

    private final Provider<SubscribedEvent> subscribedEvent;
    private final Provider<List<GatewayRestApi>> gatewayAdminRestApis;
    private final Provider<GatewaySessionTerminatorSessionFilter> sessionFilter;

    /**
     * Constructor with event according to the user event configured and the {@link GatewaySessionTerminatorSessionFilter}.
     *
     * @param subscribedEvent     the user event for which gateway session must be terminated
     * @param gatewayAdminRestApis a list of gateway admin rest apis
     * @param sessionFilter session filter to be applied on session termination
     */
    @Inject
    public DefaultGatewaySessionTerminatorEventSubscriber(final Provider<SubscribedEvent> subscribedEvent,
                                                          final Provider<List<GatewayRestApi>> gatewayAdminRestApis,
                                                          final Provider<GatewaySessionTerminatorSessionFilter> sessionFilter) {
        this.subscribedEvent = subscribedEvent;
        this.gatewayAdminRestApis = gatewayAdminRestApis;
        this.sessionFilter = sessionFilter;
    }

    @Override
    public void handleEvent(final UserEvent event) {
        // Events the configured subscription does not accept are ignored silently, with no log
        // line.
        if (subscribedEvent.get().canHandle(event)) {
            final UserId userId = event.userId();
            LOG.info(String.format("Received %s event for user %s. Terminating the user's Gateway sessions...",
                    LogUtil.logSafeQuote(event.displayName()), LogUtil.logSafeQuote(userId)));
            // With an empty gateway list, the log line is still written but no session is ended.
            // The filter is fetched from its provider once per gateway. An exception from one
            // gateway propagates out of forEach and skips the remaining gateways.
            gatewayAdminRestApis.get().forEach(gatewayRestApi -> gatewayRestApi.terminateUserSessions(userId.getValue(), sessionFilter.get()));
        }
    }

    /**
     * Returns UserEvent as the handled type, so deciding which user events matter rests on the
     * check in handleEvent.
     */
    public Class<UserEvent> forType() {
        return UserEvent.class;
    }
}
