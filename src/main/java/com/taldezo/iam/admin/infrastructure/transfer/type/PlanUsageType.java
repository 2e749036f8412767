/*
 * Holds the plan usage type name; its constructor throws, blocking instances.
 */
package com.taldezo.iam.admin.infrastructure.transfer.type;

public final class PlanUsageType {

    public static final String PLAN_USAGE_TYPE = "plan-usage";

    private PlanUsageType() {
        throw new AssertionError();
    }
}
