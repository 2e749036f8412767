/*
 * Concrete date-range filter plug-in that adds nothing of its own; the store check and empty
 * default come unchanged from DateRangeLoginFilterBase.
 */
package com.taldezo.iam.admin.application.configuration.usersearch.filter;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Filter for latest successful login within a specified date range.")
@Builder
@NoArgsConstructor
public class LatestLoginAttemptDateRangeFilter extends DateRangeLoginFilterBase {
}
