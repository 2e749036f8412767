/*
 * Holds the authenticated administrator for an admin app session as a value fixed at construction;
 * the constructor stores the given authentee and the Lombok-generated getter returns it.
 */
package com.taldezo.iam.admin.app.infrastructure.servlet.filter;

import com.taldezo.iam.core.misc.authen.Authentee;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Getter;

public class AdminappSessionContext {

    @Getter
    private final Authentee authentee;

    /**
     * Constructor.
     *
     * @param authentee the authenticated administrator
     */
    @SuppressFBWarnings(justification = "generated code")
    public AdminappSessionContext(Authentee authentee) {
        this.authentee = authentee;
    }
}
