/*
 * Holds when at least one injected SSO ticket extractor yields a ticket. Extractors are tried in
 * list order and the first success ends the search. If none succeed, including when the list is
 * empty, a debug message is logged and the result is false.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.sso.SsoTicketExtractor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.SsoTicketConditionConfig;

import jakarta.inject.Inject;

import java.util.List;

@LogicForConfig(SsoTicketConditionConfig.class)
public class SsoTicketCondition implements FlowCondition {
    private static final ELogger LOG = ELoggerFactory.getLogger(SsoTicketCondition.class);

    private final List<SsoTicketExtractor> ticketExtractors;

    @Inject
    public SsoTicketCondition(List<SsoTicketExtractor> ticketExtractors) {
        this.ticketExtractors = ticketExtractors;
    }

    @Override
    public boolean isFulfilled() {
        return canExtractTicket();
    }

    private boolean canExtractTicket() {
        for (SsoTicketExtractor extractor : ticketExtractors) {
            // Once an extractor returns a present value, the extractors after it in the list are
            // never called.
            if (extractor.extract().isPresent()) {
                return true;
            }
        }
        // This line is reached only after every extractor, or none if the list is empty, has
        // returned an empty result.
        LOG.debug("None of the configured ticket extractors could provide a ticket.");
        return false;
    }

    @Override
    public String displayName() {
        return "SSO Ticket in Request";
    }
}
