/*
 * Empty marker type shared by UI resource set rule configurations; declares no methods.
 */
package com.taldezo.iam.login.application.configuration.uiresource;

public interface UiResourceSetRuleConfig {
}
