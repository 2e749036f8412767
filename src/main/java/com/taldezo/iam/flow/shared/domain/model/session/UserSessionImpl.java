/*
 * Implements the long-lived user session. It holds an optional user identity, a mutable tag set, a
 * store of user-session attributes keyed by class, the current flow session, an optional
 * multi-flow session and a status. Instances are created fresh as ACTIVE, or rebuilt from
 * persisted parts by one of the two static restore methods. Other code mutates a session in place:
 * it sets the user and current flow, adds and expires tags, and stores attributes. clear and
 * terminate are two different ways to end it. clear empties user data and destroys flows, while
 * terminate only changes the status.
 */
package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.domain.model.session.FlowSessionStatus;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.session.MultiFlowSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionStatus;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

import static com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionStatus.ACTIVE;
import static com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionStatus.TERMINATED;

/**
 * Represents what we could call the long-term session.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class UserSessionImpl implements MultiFlowCapableUserSession {

    private static final ELogger LOG = ELoggerFactory.getLogger(UserSessionImpl.class);

    /**
     * Not final, because setUserId and clear reassign it. Once it is set, a different id is
     * refused until clear empties it.
     */
    private Optional<UserIdentity> userId;
    private final Set<Tag> tags;
    private final UserSessionAttributes userSessionAttributes;
    private Optional<InternalFlowSession> currentFlowSession;
    private Optional<MultiFlowSession> multiFlowSession;
    private UserSessionStatus status;

    public UserSessionImpl() {
        this(
                Optional.empty(),
                new HashSet<>(),
                UserSessionAttributes.initUserSessionAttributes(),
                Optional.empty(),
                Optional.empty(),
                ACTIVE
        );
    }

    /**
     * The tags are copied into a new HashSet so later tag changes do not touch the caller's set.
     * Lombok throws NullPointerException if userId itself is null.
     */
    public static UserSessionImpl restoreSession(@NonNull Optional<UserIdentity> userId,
                                                 Set<Tag> tags,
                                                 Collection<UserSessionScopedFlowAttribute<?>> attributeList,
                                                 Optional<InternalFlowSession> flowSession,
                                                 Optional<MultiFlowSession> multiFlowSession,
                                                 UserSessionStatus status) {

        return new UserSessionImpl(
                userId,
                new HashSet<>(tags),
                new UserSessionAttributes(attributeList),
                flowSession,
                multiFlowSession,
                status);
    }

    @Override
    public UserSessionStatus getStatus() {
        return status;
    }

    @Override
    public boolean isPristine() {
        // The attribute check builds copies of every attribute only to test for emptiness.
        return userId.isEmpty()
                && tags.isEmpty()
                && userSessionAttributes.attributes().isEmpty()
                && currentFlowSession.isEmpty()
                && multiFlowSession.isEmpty()
                && status == ACTIVE;
    }

    @Override
    public Optional<MultiFlowSession> getMultiFlowSession() {
        return multiFlowSession;
    }

    @Override
    public void setMultiFlowSession(MultiFlowSession newMultiFlowSession) {
        multiFlowSession = Optional.of(newMultiFlowSession);
    }

    /**
     * Starts from a fresh ACTIVE session with no current or multi-flow session. Attributes are
     * taken as copies and re-keyed by their runtime class through addAttribute.
     */
    public static UserSessionImpl restoreUserSessionFrom(UserIdentity userIdentity,  UserSessionAttributes userSessionAttributes, Set<Tag> tags) {

        var session = new UserSessionImpl();
        session.userId = Optional.of(userIdentity);
        userSessionAttributes.attributes().forEach(session.userSessionAttributes::addAttribute);
        session.addTags(tags);

        return session;
    }

    @Override
    public Set<Tag> removeExpiredTags() {
        // The expired tags are collected first and removed afterwards, so the set is not changed
        // while it is being streamed. The removed tags are returned to the caller.
        var expiredTags = tags.stream().filter(Tag::isExpired).collect(Collectors.toSet());
        logExpiredTags(expiredTags);
        tags.removeAll(expiredTags);

        return expiredTags;
    }

    /**
     *
     * @param tagName tagName to lookup and remove from the tags
     * @return Optional containing the removed tag or empty if there is not any matching tag.
     */
    @Override
    public Optional<Tag> removeTagByName(TagName tagName) {
        // Only the first match is removed. If several tags share a name, which one goes depends on
        // HashSet iteration order.
        var tagToBeRemoved = tags.stream()
                .filter(tag -> tag.name().equals(tagName))
                .findFirst();

        tagToBeRemoved.ifPresent(tags::remove);

        return tagToBeRemoved;
    }

    /**
     * @return true if the currently used initial tags have expired.
     */
    @Override
    public boolean haveUsedInitialTagsExpired() {
        // Without a current flow session this is false. Otherwise it is true when any used initial
        // tag name is missing from the tags. For example, used names {A, B} against current tags
        // {A} gives true.
        return currentFlowSession.map(session -> !Tag.tagNamesOf(tags)
                .containsAll(session.getFlowSessionTags().getUsedInitialTagNames()))
                .orElse(false);
    }

    @Override
    public Set<Tag> getTags() {
        return Set.copyOf(tags);
    }

    @Override
    public void addTags(Set<Tag> newTags) {
        tags.addAll(newTags);
    }

    @Override
    public void setCurrentFlowSession(InternalFlowSession flowSession) {
        currentFlowSession = Optional.of(flowSession);
    }

    @Override
    public void clearCurrentFlowSession() {
        currentFlowSession = Optional.empty();
    }

    @Override
    public Optional<InternalFlowSession> getCurrentFlowSession() {
        return currentFlowSession;
    }

    @Override
    public void terminate() {
        status = TERMINATED;
    }

    @Override
    public void clear() {
        // The multi-flow and current flow are torn down before the user data is wiped. The status
        // and the current flow reference are left as they are.
        destroyCurrentMultiFlow();
        tags.clear();
        userId = Optional.empty();
        userSessionAttributes.removeAllAttributes();
    }

    @Override
    public void setUserId(UserIdentity userIdentity) {
        // Setting an identity with the same id is allowed and replaces the stored identity object.
        // Only a different id is refused.
        if (userId.isPresent() && !userId.get().hasSameId(userIdentity)) {
            throw new ViolationException("Attempted username change on existing session: " + userIdentity.id());
        }
        userId = Optional.of(userIdentity);
    }

    private void logExpiredTags(Set<Tag> expiredTags) {
        if (!expiredTags.isEmpty()) {
            LOG.debug("Removing the following expired tags from the user session: " + StringUtils.join(expiredTags, ", "));
        } else {
            LOG.debug("There are no expired tags to remove.");
        }
    }

    @Override
    public Optional<UserIdentity> userId() {
        return userId;
    }

    @Override
    public Collection<UserSessionScopedFlowAttribute<?>> userSessionAttributes() {
        return userSessionAttributes.attributes();
    }

    @Override
    public <T extends UserSessionScopedFlowAttribute<?>> Optional<T> findUserSessionAttribute(Class<T> type) {
        return userSessionAttributes.findAttribute(type);
    }

    @Override
    public void addUserSessionAttribute(UserSessionScopedFlowAttribute<?> attribute) {
        userSessionAttributes.addAttribute(attribute);
    }

    public boolean removeUserSessionAttribute(Class<? extends UserSessionScopedFlowAttribute<?>> type) {
        return userSessionAttributes.removeAttribute(type);
    }

    public void removeAttributeFromUserAndFlowSession(Class<? extends UserSessionScopedFlowAttribute<?>> type) {

        // The attribute is removed from the current flow session's attributes first, if there is
        // one, and then from the user-session store.
        currentFlowSession.map(FlowSession::flowAttributes)
                .ifPresent(repo -> repo.removeAttribute(type));

        removeUserSessionAttribute(type);
    }

    @Override
    public boolean destroyCurrentMultiFlow() {
        var destroyed = false;
        // A current flow that has already reached TERMINATED is not terminated again. Terminating
        // it does not affect the return value, which is true only when a multi-flow session
        // existed. That session is destroyed but stays referenced.
        currentFlowSession.filter(fs -> fs.getStatus().isBefore(FlowSessionStatus.TERMINATED))
                .ifPresent(InternalFlowSession::terminate);

        if (multiFlowSession.isPresent()) {
            multiFlowSession.get().destroy();
            destroyed = true;
        }

        return destroyed;
    }

}
