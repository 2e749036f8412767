package com.taldezo.iam.core.misc;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Util class implementing methods for renewing a session after authentication
 */
public final class SessionRenewalUtil {

    /**
     * Throwing here also stops instantiation through reflection, not just from outside the class.
     */
    private SessionRenewalUtil() {
        throw new AssertionError();
    }

    /**
     * Renews the session id by creating a new session. Session attributes are copied over from the old session.
     * @param request the request to get the session from
     * @return the newly created session. The old session is invalidated
     */
    public static HttpSession changeSessionId(final HttpServletRequest request) {
        // Attributes must be read before the old session is invalidated, since reading an
        // invalidated session throws IllegalStateException.
        Map<String, Object> attributesToMigrate = createAttributeMap(request.getSession());
        HttpSession newSession = renewHttpSession(request);
        transferAttributes(attributesToMigrate, newSession);
        return newSession;
    }

    private static Map<String, Object> createAttributeMap(final HttpSession session) {
        Map<String, Object> attributesToMigrate = new HashMap<>();
        Enumeration<?> attributeNames = session.getAttributeNames();
        while (attributeNames.hasMoreElements()) {
            // The servlet API returns attribute names as Strings, so this cast holds.
            String name = (String) attributeNames.nextElement();
            attributesToMigrate.put(name, session.getAttribute(name));
        }
        return attributesToMigrate;
    }

    /**
     * This only swaps the session and keeps its timeout; the new session starts with no
     * attributes.
     */
    public static HttpSession renewHttpSession(final HttpServletRequest request) {
        // session fixation protection - invalidate old session and create new one,
        // keeping the timeout of the old session
        HttpSession session = request.getSession();
        // Read before invalidating; otherwise the new session would get the container default
        // timeout.
        int maxInactiveInterval = session.getMaxInactiveInterval();
        session.invalidate();
        // After invalidation this yields a fresh session with a new id.
        HttpSession newSession = request.getSession(true);
        newSession.setMaxInactiveInterval(maxInactiveInterval);

        return newSession;
    }

    private static void transferAttributes(final Map<String, Object> attributes, HttpSession newSession) {
        if (attributes != null) {
            attributes.forEach(newSession::setAttribute);
        }
    }
}
