/*
 * Holds the top-level declared outputs and validates a script's returned map against them through
 * the shared entry check.
 */
package com.taldezo.iam.scriptable.domain.model;

import com.taldezo.iam.base.misc.result.Result;

import lombok.Value;

import java.util.Collections;
import java.util.Map;

/**
 * The outputs a script is declared to return. The returned map must match it exactly, except for
 * outputs that are not required.
 */
@Value
public class ScriptOutputDeclaration {

    Map<String, SupportedScriptOutput> outputs;

    public ScriptOutputDeclaration(Map<String, SupportedScriptOutput> outputs) {
        // With no declaration, every returned key is undeclared, so only an empty output passes.
        this.outputs = outputs == null ? Collections.emptyMap() : outputs;
    }

    /**
     * @return the checked outputs, or an error message naming the first mismatch
     */
    public Result<Map<String, Object>, String> validate(Map<String, Object> scriptOutput) {
        // An empty prefix reports top-level keys by their bare names.
        return ExplicitMapScriptOutputType.checkEntries("", outputs, scriptOutput);
    }
}
