/*
 * Lists the places a script can be configured, each with the label used in log lines and the entry
 * function the interpreter looks up after loading the script.
 */
package com.taldezo.iam.scriptable.domain.model;

/**
 * Where a script is configured. The origin names the Lua function that the script must define
 * and that is called to run it.
 */
public enum ScriptOrigin {
    SCRIPTABLE_STEP("Scriptable Step", "iam_on_step_init");

    private final String displayName;
    private final String entryFunction;

    ScriptOrigin(String displayName, String entryFunction) {
        this.displayName = displayName;
        this.entryFunction = entryFunction;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEntryFunction() {
        return entryFunction;
    }
}
