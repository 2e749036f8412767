package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.framework.misc.AppId;

/**
 * AppId equality compares only the id string, so any AppId built from "globalConfig" equals this
 * constant.
 */
public interface GlobalConfigurationSpec {

	/**
	 * Identifier of the special app id that represents the global configuration of global plugins.
	 */
	AppId GLOBAL_CONFIG_IDENTIFIER = AppId.appId("globalConfig");

}
