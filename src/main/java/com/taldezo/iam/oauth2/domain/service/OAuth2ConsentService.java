package com.taldezo.iam.oauth2.domain.service;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2Consent;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentId;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * OAuth2 consent is the consent a user gives to an OAuth2 application to access specific resources on its behalf.
 */
public interface OAuth2ConsentService {

  /**
   * Finds the oauth2 consents, filtered by the user.
   */
  Collection<OAuth2Consent> findByUser(UserId userId);

  /**
   * Takes the deciding user together with the consent id.
   */
  void grantConsent(OAuth2ConsentId consentId, UserId userId);

  void denyConsent(OAuth2ConsentId consentId, UserId userId);

  /**
   * Return a consent by id, only if the consent is of correct requester.
   *
   * @param consentId consent to return
   * @param userId    user to verify
   * @return the consent with the given id, if the consent's requester matches with the supplied user.
   */
  Optional<OAuth2Consent> get(UserId userId, OAuth2ConsentId consentId);

  /**
   * Finds the oauth2 consents for an application, filtered by the user.
   */
  Collection<OAuth2Consent> findByUserAndAuthorizationServer(UserId requester, AuthorizationServerId authorizationServerId);

  /**
   * Unlike get, no user is passed, so this signature implies no requester check. Callers must
   * establish ownership before deleting.
   */
  void delete(OAuth2ConsentId consentId);

  /**
   * Returns mapping between the the authorization server id and the list of the client ids for given user.
   *
   * @param userId user
   * @return mapping between the the authorization server id and the list of the client ids
   */
  Map<AuthorizationServerId, List<OAuth2ClientId>> findAuthorizationServersAndClientsForUser(UserId userId);
}
