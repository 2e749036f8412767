/*
 * Concrete period filter plug-in that adds nothing of its own; the store check and the lower-case
 * configured default come from SimpleLoginDateFilterBase.
 */
package com.taldezo.iam.admin.application.configuration.usersearch.filter;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Filter users by the date of their latest successful login with a simple selection of last day, week, month or year.")
@Builder
@NoArgsConstructor
public class SimpleLatestSuccessfulLoginFilter extends SimpleLoginDateFilterBase {
}
