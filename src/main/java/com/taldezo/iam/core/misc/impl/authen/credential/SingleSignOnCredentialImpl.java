/*
 * Holds a single sign-on user name, a fixed role set, a mutable map of arbitrary attribute values
 * and a settable display language. The constructor copies the given attributes and roles, so later
 * changes to the caller's collections do not reach this object, and null inputs become empty.
 * Readers get unmodifiable views, and the string-typed accessors skip non-string attribute values.
 */
package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.SingleSignOnCredential;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

public class SingleSignOnCredentialImpl implements SingleSignOnCredential {

    /**
     * The request context obtained in the SSO processing,
     * containing the SSO user name as well as the attributes.
     */
    @Getter
    private final String userName;

    private final Set<String> userRoles;

    private final Map<String, Object> attributes;

    @Setter
    @Getter
    private String displayLanguage;

    /**
     * Instantiate a new SingleSignOnCredential.
     *
     * @param userName sso user name
     * @param attributes map with sso attributes
     * @param roles sso roles
     */
    public SingleSignOnCredentialImpl(String userName, Map<String, Object> attributes,
                                      Collection<String> roles) {
        this.userName = userName;
        // Null attributes become an empty map, so every accessor can use the map without null
        // checks.
        if (attributes != null)
            this.attributes = new HashMap<>(attributes);
        else
            this.attributes = new HashMap<>();
        if (roles != null)
            this.userRoles = ImmutableSet.copyOf(roles);
        else
            this.userRoles = ImmutableSet.of();
    }

    @Override
    public Set<String> getAttributeKeys() {
        return Collections.unmodifiableSet(attributes.keySet());
    }

    @Override
    public Object getAttributeValue(String name) {
        return attributes.get(name);
    }

    /**
     * Writes into the copied map, and the views from getAttributeKeys and getSsoAttributeMap show
     * the change.
     */
    @Override
    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    @Override
    public Map<String, Object> getSsoAttributeMap() {
        return Collections.unmodifiableMap(attributes);
    }

    @Override
    public Set<String> getUserRoles() {
        return userRoles;
    }

	@Override
	public String getAttribute(String name) {
		// Absent keys and non-string values both yield null; for example, an Integer stored under
		// a key returns null here but still appears in getSsoAttributeMap.
		return attributes.get(name) instanceof String ? (String)attributes.get(name) : null;
	}

	@Override
	public Map<String, String> getAttributes() {
		// Builds a new unmodifiable snapshot that keeps only String values, so later setAttribute
		// calls do not show in it.
		return attributes.entrySet().stream()
				.filter(e -> e.getValue() instanceof String)
				.collect(Collectors.toUnmodifiableMap(Map.Entry::getKey,
						stringObjectEntry -> stringObjectEntry.getValue().toString()));
	}
}
