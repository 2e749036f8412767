/*
 * Base class with shared helpers for resources that expose a user's mTAN tokens as JSON:API
 * documents. Each token is addressed by a combined id made from the user id and the mTAN item id;
 * RestIds.combineIds builds it and extractMtanNumberId takes the item part back out.
 * userMtanTokenDataBuilder maps the item with Orika, sets that combined id and adds a self link to
 * UserMtanTokenResource, and createMtanTokenResponse wraps the result in a document, optionally
 * including an OTP resource. Subclasses reach the token service, mapper and helpdesk logger
 * through the protected accessors.
 */
package com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens;

import ch.ergon.restal.jsonapi.document.data.ResourceDocument;
import ch.ergon.restal.jsonapi.document.data.ResourceObject;

import com.taldezo.iam.admin.application.service.token.mtan.MtanTokenService;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.MtanTokenOtpData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.UserMtanTokenData;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.common.domain.model.mtan.MtanItemView;
import com.taldezo.iam.common.infrastructure.resource.Resources;
import com.taldezo.iam.common.infrastructure.util.RestIds;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Provider;

import java.net.URI;
import java.util.Optional;

import ma.glasnost.orika.MapperFacade;

abstract class AbstractUserMtanTokenResource {

  /**
   * The URI info and the token service are fetched through Providers at each call, while the
   * mapper and helpdesk logger are held as fixed instances.
   */
  private final Provider<ExternalUriInfo> uriInfo;
  private final MapperFacade mapper;
  private final Provider<MtanTokenService> mtanTokenServiceProvider;
  private final HelpdeskLogger helpdeskLogger;

  protected AbstractUserMtanTokenResource(
      final Provider<ExternalUriInfo> uriInfo,
      final MapperFacade mapper,
      final Provider<MtanTokenService> mtanTokenServiceProvider,
      final HelpdeskLogger logger) {
    this.uriInfo = uriInfo;
    this.mapper = mapper;
    this.mtanTokenServiceProvider = mtanTokenServiceProvider;
    this.helpdeskLogger = logger;
  }

  /**
   * Returns a builder rather than a finished object, so callers can add more before building or
   * turn it into a document.
   */
  protected ResourceObject.Builder<UserMtanTokenData> userMtanTokenDataBuilder(MtanItemView mtanItem,
      UserId transformedUserId) {
    UserMtanTokenData tokenData = mapper.map(mtanItem, UserMtanTokenData.class);
    // The document id and the self link use the same combined id, so a client can follow the link
    // straight back to this token.
    String documentId = RestIds.combineIds(transformedUserId, mtanItem.getId());
    return ResourceObject
        .builder(documentId, tokenData)
        .linkSelf(getMtanSelfUri(transformedUserId, mtanItem.getId()));
  }

  /**
   * The main token is the primary data; when an OTP is present it is added as an included
   * resource, and when it is absent the document carries the token alone.
   */
  protected ResourceDocument<UserMtanTokenData> createMtanTokenResponse(UserId transformedUserId, MtanItemView mtanItem, Optional<MtanTokenOtpData> otp) {
    ResourceDocument<UserMtanTokenData> document = userMtanTokenDataBuilder(mtanItem, transformedUserId)
        .document();
    if (otp.isPresent()) {
      // The OTP resource is identified by the user id's value, not by the combined token id.
      ResourceObject<MtanTokenOtpData> otpResource = ResourceObject.builder(transformedUserId.getValue(), otp.get()).build();
      document.include(otpResource);
    }
    return document;
  }

  private ExternalUriInfo getUriInfo() {
    return uriInfo.get();
  }

  /**
   * The combined id is given to link to address the single token resource, and the user id is
   * passed to build for the rest of the link.
   */
  protected URI getMtanSelfUri(UserId transformedUserId, String mtanNumberId) {
    return Resources
        .link(getUriInfo(), UserMtanTokenResource.class,
            RestIds.combineIds(transformedUserId, mtanNumberId))
        .build(transformedUserId).getUri();
  }

  /**
   * Reverses the combined id by keeping only the second part of RestIds.splitId, which is the mTAN
   * item id.
   */
  protected String extractMtanNumberId(String combinedId) {
    return RestIds.splitId(combinedId).getSecond();
  }


  protected MtanTokenService mtanTokenService() {
    return mtanTokenServiceProvider.get();
  }

  @SuppressFBWarnings(justification = "generated code")
  protected MapperFacade getMapper() {
    return mapper;
  }

  @SuppressFBWarnings(justification = "generated code")
  protected HelpdeskLogger getHelpdeskLogger() {
    return helpdeskLogger;
  }
}
