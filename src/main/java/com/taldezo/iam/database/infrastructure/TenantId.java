/*
 * Wraps the tenant string of a repository's rows. The factory maps null, empty or whitespace-only
 * input to "no_tenant", so "  " becomes no_tenant; the record constructor applies no such mapping.
 */
package com.taldezo.iam.database.infrastructure;

import org.apache.commons.lang3.StringUtils;

/**
 * The tenant that the rows of a repository belong to. An empty tenant is stored as "no_tenant".
 */
public record TenantId(String tenantId) {

    private static final String NO_TENANT = "no_tenant";

    public static TenantId tenantId(String tenantId) {
        return new TenantId(StringUtils.isBlank(tenantId) ? NO_TENANT : tenantId);
    }
}
