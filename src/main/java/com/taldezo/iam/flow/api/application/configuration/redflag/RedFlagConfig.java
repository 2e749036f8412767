/*
 * Contract for a named config that can produce a RedFlag domain object.
 */
package com.taldezo.iam.flow.api.application.configuration.redflag;

import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;

public interface RedFlagConfig {
	String getName();

	RedFlag toRedFlag();
}
