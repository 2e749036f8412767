/*
 * A record that wraps a single UI tenant ID string.
 */
package com.taldezo.iam.flow.shared.domain.model.uitenantid;

public record UiTenantId(String uiTenantId) {
}
