package com.taldezo.iam.login.domain.service.existingsessionbehavior;

import java.util.Optional;

/**
 * Repository that manages WAF global session IDs (and additional ones) of a persisted user.
 */
public interface WafSessionIdRepository {

    /**
     * Returns the session id of the WAF's main global session.
     * @return session id, or empty if no session ID present
     */
    Optional<String> getMainSessionId();

    /**
     * Stores the session id of the WAF's main global session.
     * @param sessionID session id to store
     */
    void setMainSessionId(String sessionID);

    /**
     * 'Clears' the persisted main session ID value.
     */
    void clearMainSessionId();

    /**
     * Returns an additional session id
     * @param contextAttribute key of additional session
     * @return session id, or empty if no session ID present
     */
    Optional<String> getAdditionalSessionId(String contextAttribute);

    /**
     * Clears the additional session ID, if it is or was in use.
     * @param valueContextDataKey string key of additional session
     * @param timestampContextDataKey the timestamp contextdata-key
     */
    void clearAdditionalSessionId(String valueContextDataKey, String timestampContextDataKey);
}
