package com.taldezo.iam.scriptable.domain.service;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.scriptable.domain.model.IamScript;
import com.taldezo.iam.scriptable.domain.model.ScriptSecret;

import java.util.List;
import java.util.Map;

/**
 * Runs a script in a script language.
 */
public interface ScriptInterpreter {

    /**
     * @param script    the script
     * @param arguments the inputs, as mapped by a {@link ScriptArgumentMapper}
     * @param secrets   the secrets the script may read
     * @return the map returned by the script (String, Boolean, Long, Double, List and Map values),
     *         or why the run failed
     */
    Result<Map<String, Object>, ScriptError> execute(IamScript script, Map<String, Object> arguments, List<ScriptSecret> secrets);
}
