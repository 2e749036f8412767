package com.taldezo.iam.core.misc.util;

import com.taldezo.iam.elog.api.ELogContext;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Utility for logging
 */
public final class IamLogUtil {

    private static final ELogger LOG = ELoggerFactory.getLogger(IamLogUtil.class);

    private static final String REQ_ATTR_NAME_LOG_DATA = "requestLogData";

    /** The name for the client ip request log-data. */
    public static final String REQ_LOG_DATA_CLIENT_IP = "clientIp";

    /** Retrieve the request-local map storing additional log-data */
    private static Map<String, String> getRequestLogDataMap(HttpServletRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request null");
        }
        // The log data lives as a request attribute, so it is scoped to this one request.
        @SuppressWarnings("unchecked")
        Map<String, String> map = (Map<String, String>) request.getAttribute(REQ_ATTR_NAME_LOG_DATA);
        // A new map is not yet stored on the request; the caller must write it back with
        // setRequestLogDataMap.
        if (map == null) {
            map = new HashMap<>();
        }
        return map;
    }

    private static void setRequestLogDataMap(HttpServletRequest request, Map<String, String> map) {
        if (request == null) {
            throw new IllegalArgumentException("request null");
        }
        request.setAttribute(REQ_ATTR_NAME_LOG_DATA, map);
    }

    /**
     * Add a value to the request that will show up in the logfile, can be used to differentiate logfile entries based
     * on that request/session.
     * 
     * @param request
     *            the request: this is the key for the log-data map that is set as an attribute in the request
     * @param name
     *            the name of the log-data item
     * @param value
     *            the value
     */
    public static void addRequestLogData(HttpServletRequest request, String name, String value) {
        if (request == null) {
            throw new IllegalArgumentException("request null");
        }
        Map<String, String> map = getRequestLogDataMap(request);
        if (LOG.isDebugEnabled()) {
            String oldVal = map.get(name);
            if (oldVal != null) {
                // The old value is looked up and the message concatenated only when debug logging
                // is on.
                LOG.debug("addRequestLogData: overwriting old value for '" + name + "': old=" + oldVal + ", new=" + value);
            }
        }
        map.put(name, value);
        // Needed for the first entry, since a newly created map is not an attribute yet. Later
        // calls store the same map again.
        setRequestLogDataMap(request, map);
    }

    /**
     * specifically removes a secret config value
     *
     * @param configKey
     *            the config key of the config item of the current config
     * @param value
     *            the value of the config item of the current config
     * @return the "not shown" reminder if a secret is detected, otherwise the real value ({@code null} if
     *         {@code value} is null)
     */
    public static String maskConfidentialValue(String configKey, Object value) {
        if (isConfidentialConfigValue(configKey)) {
            return "[value not shown]";
        }
        return Objects.toString(value, null);
    }

    private static boolean isConfidentialConfigValue(String key) {
        // A null key becomes "" and never matches. Lowercasing uses the ENGLISH locale so matching
        // does not depend on the default locale.
        String internalKey = key == null ? "" : key.toLowerCase(Locale.ENGLISH);
        // Suffix match: e.g. "db.Password" and "userPin" are masked. OAUTH2_ACCESS_TOKEN is
        // compared case-sensitively against the original key.
        return internalKey.endsWith("password") || internalKey.endsWith("passphrase") || internalKey.endsWith("secret")
                || internalKey.endsWith("pin") || "OAUTH2_ACCESS_TOKEN".equals(key);
    }

    /**
     * empties the internal gsid log fields
     */
    public static void resetGsidForLogging() {
        // Same GSID placeholder that initializeLogContext sets.
        ELoggerFactory.getLogContext().put("GSID", "000000000000000000");
    }

    public static void initializeLogContext(ELogContext logContext) {
        // Every field is overwritten with a placeholder, so values from an earlier use of this
        // context do not carry over.
        logContext.put("GSID", "000000000000000000");
        logContext.put("REQUEST_ID", "000000000000000000");
        logContext.put("UID", "");
        logContext.put("PROVIDED_UID", "");
        logContext.put("CLIENT_IP", "");
        logContext.put("CONFIG_CONTEXT", "[DEFAULT]");
        logContext.put("FORWARD_LOCATION", "");
    }

    private IamLogUtil() {
        // Throwing here blocks instantiation even through reflection.
        throw new AssertionError();
    }

}
