package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadata;
import com.taldezo.iam.base.domain.model.event.EventMetadataImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Injection module for {@link EventMetadata} using the request as the source for the data.
 */
public final class RequestEventMetadataModule extends PrivateModule {

   @Override
   protected void configure() {
      // none
   }

   /**
    * Provide an {@link EventMetadata} object.
    *
    * @param req the request to extract data from
    * @return the event metadata
    */
   @Provides
   @RequestScoped
   @Exposed
   EventMetadata provide(RequestIpAddressEventMetadataFactory requestIpFactory, UserAgentEventMetadataFactory userAgentFactory,
         HttpServletRequest req) {
      return EventMetadataImpl.eventMetadata().putAll(userAgentFactory.metadata(req)).putAll(requestIpFactory.metadata(req));
   }

}
