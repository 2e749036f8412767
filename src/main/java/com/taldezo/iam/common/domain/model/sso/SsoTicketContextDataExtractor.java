/*
 * Contract for turning an SSO ticket into a set of context data entries. The implementation is
 * selected through its configuration class.
 */
package com.taldezo.iam.common.domain.model.sso;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.sso.SsoTicketContextDataExtractorConfig;
import com.taldezo.iam.common.domain.service.sso.ContextDataEntry;
import com.taldezo.iam.core.misc.util.ticket.Ticket;

import java.util.Set;

@LogicForConfig(SsoTicketContextDataExtractorConfig.class)
public interface SsoTicketContextDataExtractor {
    Set<ContextDataEntry> extract(Ticket ticket);
}
