/*
 * Bean of three global permission flags; AdminappPermissionsService sets every one to true.
 */
package com.taldezo.iam.admin.application.service.permission;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class GlobalPermissions {
    private boolean back;
    private boolean reload;
    private boolean globalLicenseWarnings;
}
