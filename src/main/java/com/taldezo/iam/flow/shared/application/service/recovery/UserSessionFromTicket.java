/*
 * Restores a UserSessionImpl from a ticket. It returns empty when the ticket has expired, carries
 * no version or a version other than TICKET_VERSION, lacks the user id or provided name, or its
 * tags cannot be read. These checks run in that order before anything is built. The identity is
 * then assembled, tags are read through the injected mapper with expired ones dropped, and session
 * attributes are restored from the same ticket. Each reason for returning empty is logged.
 */
package com.taldezo.iam.flow.shared.application.service.recovery;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.RepresenterId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.shared.application.service.recovery.tag.TagsMapper;
import com.taldezo.iam.flow.shared.domain.model.session.UserSessionImpl;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import static com.taldezo.iam.flow.shared.application.service.recovery.UserSessionRecoveryConfig.TICKET_KEY_PROVIDED_NAME;
import static com.taldezo.iam.flow.shared.application.service.recovery.UserSessionRecoveryConfig.TICKET_KEY_REPRESENTER_ID;
import static com.taldezo.iam.flow.shared.application.service.recovery.UserSessionRecoveryConfig.TICKET_KEY_USER_ID;
import static com.taldezo.iam.flow.shared.application.service.recovery.UserSessionRecoveryConfig.TICKET_KEY_VERSION;
import static com.taldezo.iam.flow.shared.application.service.recovery.UserSessionRecoveryConfig.TICKET_VERSION;

public final class UserSessionFromTicket {

    private static final ELogger LOG = ELoggerFactory.getLogger(UserSessionFromTicket.class);

    /**
     * A Provider is used so that a TagsMapper is obtained on each createTags call rather than once
     * at construction.
     */
    private final Provider<TagsMapper> tagsMapper;

    @Inject
    public UserSessionFromTicket(Provider<TagsMapper> tagsMapper) {
        this.tagsMapper = tagsMapper;
    }

    public Optional<UserSessionImpl> map(Ticket ticket) {

        // Expiry is checked first, so an expired ticket is refused even when it is well formed. It
        // is logged at info, unlike the error-level failures below.
        if (ticket.hasTicketExpired()) {
            LOG.info("Session ticket has expired, not restoring user session.");
            return Optional.empty();
        }

        Optional<String> ticketVersion = ticketValueForKey(ticket, TICKET_KEY_VERSION);

        // The version must match as an exact string: "1" passes, while "1.0" or "2" are rejected.
        if (ticketVersion.isEmpty()) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Found no ticket version!");
            return Optional.empty();
        } else if (!ticketVersion.get().equals(TICKET_VERSION)) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Found unexpected ticket version: [" + ticketVersion.get() + "], expected [" + TICKET_VERSION + "], ignoring ticket");
            return Optional.empty();
        }

        Optional<String> id = ticketValueForKey(ticket, TICKET_KEY_USER_ID);
        Optional<String> providedName = ticketValueForKey(ticket, TICKET_KEY_PROVIDED_NAME);
        // representerId is optional; when absent, the identity carries no representer.
        Optional<String> representerId = ticketValueForKey(ticket, TICKET_KEY_REPRESENTER_ID);

        if (id.isEmpty()) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Session ticket is missing the real user identity (id).");
            return Optional.empty();
        }
        if (providedName.isEmpty()) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Session ticket is missing the provided user identity (providedName).");
            return Optional.empty();
        }

        return createUserSession(ticket, id.get(), providedName.get(), representerId);
    }

    private Optional<UserSessionImpl> createUserSession(Ticket ticket, String id, String providedName, Optional<String> representerId) {

        UserIdentity userIdentity = new UserIdentity(
            UserId.userId(id),
            ProvidedUsername.providedUsernameOf(providedName),
            representerId.map(RepresenterId::new));

        // Tags decide the outcome: if tag mapping fails, the whole result is empty and the session
        // attributes are never read.
        return createTags(ticket).map(tags -> {

            UserSessionImpl session = UserSessionImpl.restoreUserSessionFrom(
                userIdentity,
                UserSessionAttributesFromTicket.userSessionAttributes(ticket),
                tags);

            LOG.info("Restored user session from ticket for user " + LogUtil.quote(session.userId().orElseThrow().id()) + " with tags "
                + Joiner.on(", ").join(session.getTags()));

            return session;
        });
    }

    private Optional<Set<Tag>> createTags(Ticket ticket) {

        Result<Set<Tag>, TagsMapper.TagsMapperError> allTags = tagsMapper.get().fromTicket(ticket);

        if (allTags.isFailure()) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to read tags from ticket");
            return Optional.empty();
        }

        // Expired tags are filtered at restore time, so three mapped tags with one expired yield a
        // set of two.
        Set<Tag> notExpiredTags = allTags.get().stream()
            .filter(tag -> !tag.isExpired())
            .collect(Collectors.toSet());

        // The size comparison means the difference is only computed and logged when at least one
        // tag was removed.
        if (LOG.isDebugEnabled() && notExpiredTags.size() != allTags.get().size()) {
            LOG.debug("Removed expired tags during session restore from ticket: " + Sets.difference(allTags.get(), notExpiredTags));
        }

        return Optional.of(notExpiredTags);
    }

    private Optional<String> ticketValueForKey(Ticket ticket, String key) {
        // Only the first value stored under the key is used; any further values are ignored.
        return ticket.getFirstValueForName(key);
    }
}
