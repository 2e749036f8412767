/*
 * License summary for the admin app that reports only the number of licensed users, as an Integer
 * that stays null when unset.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AdminappLicenseOverview {

    private Integer licensedUsers;

}
