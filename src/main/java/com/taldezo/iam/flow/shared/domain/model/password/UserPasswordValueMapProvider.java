/*
 * Exposes the flow's stored passwords as a plain map from key name to password value, taken from
 * the PasswordFlowSessionAttribute that the flow attribute service finds; with no such attribute
 * the result is empty.
 */
package com.taldezo.iam.flow.shared.domain.model.password;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.application.configuration.password.UserPasswordValueMapProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

@LogicForConfig(UserPasswordValueMapProviderConfig.class)
public final class UserPasswordValueMapProvider implements ValueMapProvider {

   private final Provider<FlowAttributeService> attributes;

   @Inject
   public UserPasswordValueMapProvider(Provider<FlowAttributeService> attributes) {
      this.attributes = attributes;
   }

   @Override
   public Map<String,Object> provideValueMap() {
      // The service is fetched on each call. As in mapify, keys with equal getKey strings make
      // toMap throw IllegalStateException.
      return attributes.get().findAttribute(PasswordFlowSessionAttribute.class)
            .map(PasswordFlowSessionAttribute::getPasswords)
            .orElseGet(Collections::emptyMap)
            .entrySet().stream()
            .collect(Collectors.toMap(e -> e.getKey().getKey(), e -> e.getValue().getValue()));
   }

}
