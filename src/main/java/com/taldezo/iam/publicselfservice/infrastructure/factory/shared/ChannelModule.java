/*
 * Exposes Channel.DEFAULT as the channel binding; the provider method supplies everything, so
 * configure stays empty.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.reporting.api.domain.model.data.Channel;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

public final class ChannelModule extends PrivateModule {
  @Provides
  @Exposed
  Channel provideChannel() {
    return Channel.DEFAULT;
  }

  @Override
  protected void configure() {

  }
}
