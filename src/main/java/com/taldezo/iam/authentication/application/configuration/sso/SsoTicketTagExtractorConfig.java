/*
 * Empty marker type for entries in the step's ticket tag extractor list.
 */
package com.taldezo.iam.authentication.application.configuration.sso;

public interface SsoTicketTagExtractorConfig {
}
