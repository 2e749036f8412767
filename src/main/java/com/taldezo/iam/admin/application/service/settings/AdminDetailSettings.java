/*
 * Mutable Lombok settings bean for the admin detail view, holding lock reasons, available roles,
 * profile items, the super admin role name and a flag for enforcing role combinations.
 */
package com.taldezo.iam.admin.application.service.settings;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AdminDetailSettings implements Settings {
    private List<String> lockReasons;
    private List<String> availableRoles;
    private List<UserProfileItemSettings> adminProfileItems;
    private String superAdminRole;
    private boolean enforceRoleCombinations;
}
