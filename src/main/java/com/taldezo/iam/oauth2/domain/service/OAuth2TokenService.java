package com.taldezo.iam.oauth2.domain.service;

import static com.taldezo.iam.oauth2.domain.service.OAuth2TokenFilterFactory.oAuth2TokenFilter;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider.TokenFilter;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;

import java.util.List;

import lombok.NonNull;

/**
 * Handles all OAuth 2.0 Tokens, i.e. OAuth 2.0 refresh, access, and ID tokens.
 */
public class OAuth2TokenService {

  private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2TokenService.class);

  @NonNull private final TokenDataProvider tokenDataProvider;

  @Inject
  public OAuth2TokenService(@NonNull TokenDataProvider tokenDataProvider) {
    this.tokenDataProvider = tokenDataProvider;
  }

  /**
   * Gets the number of OAuth 2.0 tokens that are assigned to the particular user.
   *
   * @param userId User identifier
   * @return number of tokens
   * @throws FailureException
   *             In case of a persistency failure
   */
  public int getNumberOfOAuth2TokensForUser(UserId userId) {
    // Only type and user are filtered, so tokens of every authorization server count towards the
    // total.
    TokenFilter filter = oAuth2TokenFilter().filterSingleUser(userId.getValue());
    try {
      // All matching tokens are loaded just to be counted, so the cost grows with the user's token
      // count.
      List<TokenBean> matchingTokens = tokenDataProvider.get(filter);
      int numberOfTokens = matchingTokens.size();
      LOG.debug("Found " + numberOfTokens + " OAuth 2.0 Tokens for user '" + userId + "'");

      return numberOfTokens;
    } catch (PersisterException e) {
      // Persistence errors surface as FailureException, as the Javadoc states.
      throw new FailureException(e);
    }
  }

}
