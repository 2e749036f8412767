/*
 * Runs a script as a chain of Result steps, each feeding the next through flatMap. The argument
 * mapper turns the inputs into script arguments, and the interpreter runs the script with them and
 * the configured secrets. The output declaration then validates the returned map, and finally
 * every key is renamed into the namespace. All collaborators are set at construction and never
 * reassigned.
 */
package com.taldezo.iam.scriptable.application.service;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.scriptable.domain.model.IamScript;
import com.taldezo.iam.scriptable.domain.model.ScriptNamespace;
import com.taldezo.iam.scriptable.domain.model.ScriptOutputDeclaration;
import com.taldezo.iam.scriptable.domain.model.ScriptSecret;
import com.taldezo.iam.scriptable.domain.service.ScriptArgumentMapper;
import com.taldezo.iam.scriptable.domain.service.ScriptError;
import com.taldezo.iam.scriptable.domain.service.ScriptInterpreter;
import com.taldezo.iam.scriptable.domain.service.ScriptService;

import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps the inputs, runs the configured script, checks its outputs against the declaration and
 * puts them into the configured namespace.
 */
public final class ScriptServiceImpl implements ScriptService {

    private final IamScript script;
    private final ScriptInterpreter interpreter;
    private final ScriptArgumentMapper argumentMapper;
    private final ScriptOutputDeclaration outputDeclaration;
    private final ScriptNamespace namespace;
    /**
     * Passed to the interpreter on every run, separately from the inputs, so secrets never go
     * through the argument mapper.
     */
    private final List<ScriptSecret> secrets;

    @Inject
    public ScriptServiceImpl(IamScript script, ScriptInterpreter interpreter, ScriptArgumentMapper argumentMapper,
            ScriptOutputDeclaration outputDeclaration, ScriptNamespace namespace, List<ScriptSecret> secrets) {
        this.script = script;
        this.interpreter = interpreter;
        this.argumentMapper = argumentMapper;
        this.outputDeclaration = outputDeclaration;
        this.namespace = namespace;
        this.secrets = secrets;
    }

    @Override
    public Result<Map<String, Object>, ScriptError> executeScript(Map<String, Object> inputs) {
        // Validation sees the raw output keys, before namespacing, so the declaration must use the
        // script's own key names, not the namespaced ones.
        return argumentMapper.mapArguments(inputs)
                .flatMap(arguments -> interpreter.execute(script, arguments, secrets))
                .flatMap(this::validateOutputs)
                .mapResult(this::addNamespace);
    }

    private Result<Map<String, Object>, ScriptError> validateOutputs(Map<String, Object> outputs) {
        // The declaration reports failures as a String, which is wrapped here in a ScriptError
        // with the prefix "Invalid script output". On success, the map the declaration returns,
        // not the raw outputs, is passed on.
        Result<Map<String, Object>, String> validated = outputDeclaration.validate(outputs);
        if (validated.isFailure()) {
            return Result.failure(ScriptError.scriptError("Invalid script output: " + validated.getFailure()));
        }
        return Result.result(validated.get());
    }

    private Map<String, Object> addNamespace(Map<String, Object> outputs) {
        // LinkedHashMap keeps the iteration order of the validated outputs.
        Map<String, Object> namespaced = new LinkedHashMap<>();
        // If addNamespace gives two keys the same name, the later entry overwrites the earlier
        // one.
        outputs.forEach((key, value) -> namespaced.put(namespace.addNamespace(key), value));
        return namespaced;
    }
}
