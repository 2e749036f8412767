/*
 * Mutable Lombok settings bean holding only the list of profile item settings for the admin list
 * view.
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
public class AdminListSettings implements Settings {
    private List<UserProfileItemSettings> adminProfileItems;
}
