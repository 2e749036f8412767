/*
 * Carries the list of SSO parameter names as a Lombok data holder.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response.ui;

import lombok.Data;

import java.util.List;

@Data
public final class AccessConfigData {

    private List<String> ssoParameterNames;
}
