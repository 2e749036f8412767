/*
 * Holds the subscription type name as a constant; instances cannot be created.
 */
package com.taldezo.iam.admin.infrastructure.transfer.type;

public final class SubscriptionType {

    public static final String SUBSCRIPTION_TYPE = "subscription";

    private SubscriptionType() {
        throw new AssertionError();
    }
}
