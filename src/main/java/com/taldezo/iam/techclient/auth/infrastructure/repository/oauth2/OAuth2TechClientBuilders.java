/*
 * Pairs a client builder with its metadata builder so that later rows can keep adding metadata
 * before the client is finished. build attaches the built metadata to the client builder and then
 * builds the client, and get exposes this as a Supplier.
 */
package com.taldezo.iam.techclient.auth.infrastructure.repository.oauth2;

import com.taldezo.iam.techclient.auth.domain.model.oauth2.LoginOAuth2TechClientImpl;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.OAuth2TechClient;
import com.taldezo.iam.techclient.auth.domain.model.oauth2.OAuth2TechClientMetadataImpl;

import java.util.function.Supplier;

import lombok.Value;

// Builders collecting the persisted parts of an OAuth2TechClient while it is mapped back from the database
@Value
class OAuth2TechClientBuilders implements Supplier<OAuth2TechClient> {

  LoginOAuth2TechClientImpl.LoginOAuth2TechClientImplBuilder clientBuilder;

  OAuth2TechClientMetadataImpl.OAuth2TechClientMetadataImplBuilder metadataBuilder;

  /**
   * Call only after all rows are collected, because the metadata is built from whatever the
   * builder holds at this moment.
   */
  public OAuth2TechClient build() {
    return clientBuilder.metadata(metadataBuilder.build()).build();
  }

  @Override
  public OAuth2TechClient get() {
    return build();
  }
}
