/*
 * Resolves the username, password, roles and audit token that propagators send. The parameters map
 * keys USERNAME, PASSWORD, ROLES and AUDIT_TOKEN take precedence over values from the authentee.
 * The two ...ToPropagate methods read a configured property in a fixed order: a case-insensitive
 * "STATIC:" prefix, then the @username, @password or @roles keywords, then a lookup in the
 * authentee's context data. An empty string is returned when nothing is found.
 */
package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility class containing methods used commonly in Identity propagators
 */
public final class IdentityPropagatorUtils {

    /**
     * Matched case-insensitively, but its length of 7 is used to cut the literal value, so
     * "static:svc" and "STATIC:svc" both yield "svc".
     */
    private static final String STATIC_PREFIX = "STATIC:";
    private static final ELogger LOG = ELoggerFactory.getLogger(IdentityPropagatorUtils.class);

    private IdentityPropagatorUtils() {
        // hide constructor
    }

    /**
     * MapUtils.getString returns the default when the map is null or has no USERNAME, and
     * otherwise converts the value with toString.
     */
    public static String getUsernameFromMap(Authentee authentee, Map<String, Object> parameters) {

        Objects.requireNonNull(authentee, "The authentee may not be null.");

        // allow the authentication plugin to override the authentee by
        // putting USERNAME into its parameters map.
        return MapUtils.getString(parameters, "USERNAME", authentee.getName());
    }

    public static String getPasswordFromMap(Map<String, Object> parameters) {

        return MapUtils.getString(parameters, "PASSWORD", "");
    }

    public static String getAuditTokenFromMap(Map<String, Object> parameters) {

        return MapUtils.getString(parameters, "AUDIT_TOKEN", "");
    }

    /**
     * A ROLES entry is honored only when it is a String[]; any other type, such as a List,
     * silently falls back to the authentee's granted roles.
     */
    public static String[] getRolesFromMap(Authentee authentee, Map<String, Object> parameters) {

        Objects.requireNonNull(authentee, "The authentee may not be null.");

        // allow the authentication plugin to override the roles by putting ROLES into its parameters map
        if (parameters != null && parameters.containsKey("ROLES")) {
            Object pRes = parameters.get("ROLES");
            if (pRes instanceof String[]) {
                return (String[]) pRes;
            }
        }

        // fall back to the roles granted to the authentee.
        return authentee.getGrantedRoleNames();
    }

    /**
     * usernameProperty must be non-null, since toLowerCase is called on it right away. Keyword
     * matching ignores case, while the context data lookup uses the property exactly as given.
     */
    public static String getUsernameToPropagate(Authentee authentee, Map<String, Object> parameter, String usernameProperty,
                                                Class<? extends IdentityPropagator> propagator) {

        if (usernameProperty.toLowerCase(Locale.ENGLISH).startsWith(STATIC_PREFIX.toLowerCase(Locale.ENGLISH))) {
            // Covers a property that is exactly the prefix, such as "STATIC:", which yields an
            // empty username.
            if (usernameProperty.length() <= STATIC_PREFIX.length()) {
                LOG.debug("Using EMPTY username in plugin " + propagator.getSimpleName() + " because configured user property is \"" +
                          usernameProperty + "\".");
                return "";
            }

            final String username = usernameProperty.substring(STATIC_PREFIX.length());
            LOG.debug("Using username \"" + username + "\" in plugin " + propagator.getSimpleName() +
                      " because configured user property is \"" + usernameProperty + "\".");
            return username;
        }

        if (usernameProperty.equalsIgnoreCase("@username")) {
            final String username = getUsernameFromMap(authentee, parameter);
            LOG.debug("Using username \"" + username + "\" in plugin " + propagator.getSimpleName() +
                      " because configured user property is \"" + usernameProperty + "\".");
            return username;
        }

        final Object o = authentee.getContextDataContainer().get(usernameProperty);
        final String username = Objects.toString(o, "");
        // Whitespace-only context values are also treated as missing here.
        if (StringUtils.isBlank(username)) {
            LOG.debug("Using EMPTY username in plugin " + propagator.getSimpleName() + " because configured user property is \"" +
                      usernameProperty + "\" and value was not defined in context data container.");
            return "";
        }

        LOG.debug("Using username \"" + username + "\" in plugin " + propagator.getSimpleName() +
                  " because configured user property is \"" + usernameProperty + "\".");
        return username;
    }

    public static String getPasswordToPropagate(Authentee authentee, Map<String, Object> parameter, String passwordProperty,
                                                Class<?> propagator) {

        if (passwordProperty.toLowerCase(Locale.ENGLISH).startsWith(STATIC_PREFIX.toLowerCase(Locale.ENGLISH))) {
            if (passwordProperty.length() <= STATIC_PREFIX.length()) {
                LOG.debug("Using EMPTY password in plugin " + propagator.getSimpleName() +
                          " because configured password property is \"" + passwordProperty + "\".");
                return "";
            }

            final String password = passwordProperty.substring(STATIC_PREFIX.length());
            LOG.debug("Using static password \"********\" in plugin " + propagator.getSimpleName() +
                      " because configured password property contains STATIC: prefix.");
            return password;
        }

        if (passwordProperty.equalsIgnoreCase("@password")) {
            final String password = getPasswordFromMap(parameter);
            LOG.debug("Using password \"********\" in plugin " + propagator.getSimpleName() +
                      " because configured password property is \"" + passwordProperty + "\".");
            return password;
        }

        if (passwordProperty.equalsIgnoreCase("@roles")) {
            final String[] roles = getRolesFromMap(authentee, parameter);
            // Roles {"admin","user"} become "admin,user".
            final String roleString = StringUtils.join(roles, ',');
            LOG.debug("Using user's roles as password: \"" + roleString + "\" in plugin " + propagator.getSimpleName() +
                      " because configured password property is \"" + passwordProperty + "\".");
            return roleString;
        }

        // Unlike the username path, a blank context value is returned as it is rather than
        // reported as missing.
        final Object o = authentee.getContextDataContainer().get(passwordProperty);
        final String password = Objects.toString(o, "");
        LOG.debug("Using password \"********\" in plugin " + propagator.getSimpleName() +
                  " because configured password property is \"" + passwordProperty + "\".");
        return password;
    }
}
