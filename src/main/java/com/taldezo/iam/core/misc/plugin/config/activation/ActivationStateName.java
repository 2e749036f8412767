/*
 * Lists the three activation states, each with a readable description; SUCCESS and FAILED are
 * final.
 */
package com.taldezo.iam.core.misc.plugin.config.activation;

public enum ActivationStateName {

    SUCCESS("Activation successful"),
    FAILED("Activation failed"),
    IN_PROGRESS("Activation in progress");

    private final String desc;

    ActivationStateName(String desc) {
        this.desc = desc;
    }

    public String getDescription() {
        return desc;
    }

}
