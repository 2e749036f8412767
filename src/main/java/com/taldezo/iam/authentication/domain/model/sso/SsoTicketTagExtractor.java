/*
 * Pulls flow tags out of a verified SSO ticket; the identifying step merges the tags of every
 * registered extractor into one set.
 */
package com.taldezo.iam.authentication.domain.model.sso;

import com.taldezo.iam.authentication.application.configuration.sso.SsoTicketTagExtractorConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;

import java.util.Set;

@LogicForConfig(SsoTicketTagExtractorConfig.class)
public interface SsoTicketTagExtractor {

    Set<Tag> extract(Ticket ticket);

}
