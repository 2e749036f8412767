package com.taldezo.iam.login.api.domain.model.location.interpret;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.login.api.application.configuration.location.interpret.LocationInterpretersConfig;

import java.net.URI;

/**
 * Combines the configured location interpreters behind one interface.
 *
 * @see LocationInterpretersConfig
 */
@LogicForConfig(LocationInterpretersConfig.class)
public interface LocationInterpreters {
    /**
     * Checks whether the passed URI can be interpreted.
     *
     * @param uri
     *            the original location uri that was send to our system,
     * @return true if at least one location interpreter can interpret it.
     */
    boolean canInterpret(URI uri);

    /**
     * Interprets the passed URI.
     *
     * @param uri
     *            the original location uri that was send to our system,
     * @return interpretation result
     */
    LocationInterpretation interpret(URI uri);
}
