/*
 * Derives flow tags from an SSO ticket. The configured ticket keys are looked up in the ticket,
 * and every value of each key present there is gathered into one set. Each value is then mapped to
 * a Tag through an injected value-to-tag map, and values with no mapping are dropped. The config
 * and the map are read from their providers on each extract call.
 */
package com.taldezo.iam.authentication.domain.model.sso;

import com.taldezo.iam.authentication.application.configuration.sso.DefaultSsoTicketTagExtractorConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@LogicForConfig(DefaultSsoTicketTagExtractorConfig.class)
public class DefaultSsoTicketTagExtractorImpl implements SsoTicketTagExtractor {

  private static final ELogger LOG = ELoggerFactory.getLogger(DefaultSsoTicketTagExtractorImpl.class);

  private final Provider<DefaultSsoTicketTagExtractorConfig> config;
  private final Provider<Map<String, Tag>> ticketValueToTag;

  @Inject
  public DefaultSsoTicketTagExtractorImpl(Provider<DefaultSsoTicketTagExtractorConfig> config,
      Provider<Map<String, Tag>> ticketValueToTag) {
    this.config = config;
    this.ticketValueToTag = ticketValueToTag;
  }

  @Override
  public Set<Tag> extract(Ticket ticket) {
    Set<String> ticketValuesToTransform = extractTicketValuesToTransform(ticket);
    Set<Tag> extractedTags = transformTicketValuesToTags(ticketValuesToTransform);
    LOG.debug(String.format("Extracted the following values from the ticket: %s and derived the following tags: %s",
        ticketValuesToTransform, extractedTags));
    return extractedTags;
  }

  private Set<String> extractTicketValuesToTransform(Ticket ticket) {
    // Keys missing from the ticket yield null and are filtered out, and equal values under
    // different keys collapse into one. For keys "groups" and "dept", where groups holds ["a","b"]
    // and dept is absent, the result is {"a","b"}.
    return config.get().getTicketKeys().stream()
        .map(ticket::getValueForName)
        .filter(Objects::nonNull)
        .flatMap(kmv -> Arrays.stream(kmv.getValues()))
        .collect(Collectors.toSet());
  }

  private Set<Tag> transformTicketValuesToTags(Set<String> ticketValuesToTransform) {
    // The receiver of ticketValueToTag.get()::get is evaluated once when the method reference is
    // created, so one map serves the whole stream. Unmapped values give null and are dropped, and
    // two values mapping to the same tag yield one entry.
    return ticketValuesToTransform.stream()
        .map(ticketValueToTag.get()::get)
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
  }

}
