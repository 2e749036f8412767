/*
 * Guice private module that exposes one binding, the reporting Channel, fixed to REST_PROTECTED.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.reporting.api.domain.model.data.Channel;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

public final class ChannelModule extends PrivateModule {

	@Provides
	@Exposed
	Channel provideChannel() {
		return Channel.REST_PROTECTED;
	}

	@Override
	protected void configure() {
	}

}
