/*
 * Constant holder for the tech client type string; construction always throws an AssertionError.
 */
package com.taldezo.iam.admin.infrastructure.transfer.type;

public final class TechClientType {

    public static final String TECH_CLIENT_TYPE = "tech-client";

    private TechClientType() {
        throw new AssertionError();
    }
}
