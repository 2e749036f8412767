package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Collects and provides UserSessionScopedFlowAttribute instances from the flow session.
 * They are mapped based on their class. So it is not possible to hold more than one instance of similar attribute in the flow session.
 * Find/get an attribute from the collection has an open interface. This makes it possible to use any applicable UserSessionScopedFlowAttribute
 * to be used outside of its corresponding flow.
 */
public final class UserSessionAttributes {

    private static final ELogger LOG = ELoggerFactory.getLogger(UserSessionAttributes.class);

    /**
     * Keyed by attribute class, so at most one attribute per class is held.
     */
    private final Map<Class<? extends UserSessionScopedFlowAttribute<?>>, UserSessionScopedFlowAttribute<?>> attributes = new HashMap<>();

    public static UserSessionAttributes initUserSessionAttributes() {
        return new UserSessionAttributes(Collections.emptyList());
    }

    @VisibleForTesting
    static UserSessionAttributes initUserSessionAttributes(UserSessionScopedFlowAttribute<?>... attributes) {
        return new UserSessionAttributes(Arrays.asList(attributes));
    }

    UserSessionAttributes(Collection<UserSessionScopedFlowAttribute<?>> attributes) {
        // Keys here come from getRepositoryKey(), whereas addAttribute keys by getClass(). A
        // lookup finds an entry only under the key it was stored with. Duplicate keys keep the
        // last attribute.
        attributes.forEach(a -> this.attributes.put(a.getRepositoryKey(), a));
    }

    /**
     * @param attribute used to store the data in the flow session.
     * @param <T>       attribute type;
     * @return reference to the current object.
     */
    public <T extends UserSessionScopedFlowAttribute<?>> UserSessionAttributes addAttribute(T attribute) {
        Preconditions.checkArgument(attribute != null, "userSessionScopedFlowAttribute must not be null");
        // The key is the runtime class, so a subclass is stored apart from its parent type.
        // findAttribute then needs that exact class.
        Class<T> key = (Class<T>) attribute.getClass();

        // An existing attribute of the same class is replaced outright. mergeWith is not called.
        attributes.merge(key, attribute, (oldValue, newValue) -> {
            LOG.debug("Overriding the session attribute [" + key + "].");
            return newValue;
        });

        return this;
    }

    /**
     * Used when resetting a session
     *
     * @return reference to the current object.
     */
    public UserSessionAttributes removeAllAttributes() {
        attributes.clear();
        return this;
    }

    /**
     * @param type attribute class holding the expected data.
     * @param <T>  attribute type
     * @return attribute if it already exists in the map
     */
    public <T extends UserSessionScopedFlowAttribute<?>> Optional<T> findAttribute(Class<T> type) {
        // Exact key match only. If nothing is stored for type, the result is empty.
        return Optional.ofNullable((T) attributes.get(type));
    }

    /**
     *
     * @return copy of all user session scoped flow attributes
     */
    public Collection<UserSessionScopedFlowAttribute<?>> attributes() {
        // Each attribute is copied, so callers can't alter the stored instances. Order follows the
        // HashMap and is unspecified.
        return attributes.values()
                .stream()
                .map(UserSessionScopedFlowAttribute::copyAttribute)
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * @param type attribute class holding the expected data.
     * @return true if the attribute is removed.
     */
    public boolean removeAttribute(Class<? extends UserSessionScopedFlowAttribute<?>> type) {
        // False when nothing was stored under type.
        return attributes.remove(type) != null;

    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("attributeKeys", attributes.keySet())
                .toString();
    }

}
