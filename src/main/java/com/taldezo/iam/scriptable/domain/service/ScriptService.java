package com.taldezo.iam.scriptable.domain.service;

import com.taldezo.iam.base.misc.result.Result;

import java.util.Map;

/**
 * Runs the configured script.
 */
public interface ScriptService {

    /**
     * Runs the script with the given inputs (no null values) and checks its outputs against the
     * declared outputs.
     *
     * @return the outputs, with their keys in the configured namespace, or why the run failed
     */
    Result<Map<String, Object>, ScriptError> executeScript(Map<String, Object> inputs);
}
