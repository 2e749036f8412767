package com.taldezo.iam.oauth2.domain.model.token;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId.authorizationServerId;
import static com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId.oAuth2ClientId;
import static com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId.oAuth2SessionId;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.token.AbstractToken;
import com.taldezo.iam.core.misc.util.DateRange;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scopes;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;

import java.text.ParseException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * This class maps an OAuth2 Token to a TokenBean/TokenAssignment pair.
 * <p>
 * We store only OAuth 2.0 tokens assigned to a single user.<br>
 * Even though the data model would allow assigning a token to multiple users, we
 * disregard this part of the data model.
 * </p>
 * <p>
 * TokenBean column mapping:
 * <ul>
 * <li>SERIAL_ID - OAuth 2.0 token value<br>
 * &nbsp;</li>
 * <li>GEN_DATE - generation timestamp of the token<br>
 * &nbsp;</li>
 * <li>{VALID_FROM, VALID_UNTIL} - validity range of the token</li>
 * <li>GEN_DATA_ELEM_1 - token type<br>
 * &nbsp;</li>
 * <li>GEN_DATA_ELEM_3 - token scopes 1)<br>
 * &nbsp;</li>
 * <li>GEN_DATA_ELEM_6 - OAuth2 session ID 2)<br>
 * &nbsp;</li>
 * <li>GEN_DATA_ELEM_7 - client id<br>
 * &nbsp;</li>
 * <li>GEN_DATA_ELEM_9 - user authentication time<br>
 * &nbsp;</li>
 * <li>GEN_DATA_ELEM_12 - authorization server id</li>
 * </ul>
 * 1) Stored as {@link KeyMultiValue} encoded with UTF-8
 * <br>
 * 2) Stored as string ID<br>
 * &nbsp;
 * </p>
 */
public abstract class AbstractTokenTableOAuth2Token extends AbstractToken
  implements OAuth2Token {

  private static final ELogger LOG = ELoggerFactory.getLogger(AbstractTokenTableOAuth2Token.class);

  /**
   * The validity start is moved this far before the generation date, so a token with expires_in 0
   * still has a non-empty range. For example, a token generated at T with expires_in 60 is valid
   * from T-5s to T+60s.
   */
  private static final int TOKEN_VALIDITY_SKEW_SECONDS = 5;

  public AbstractTokenTableOAuth2Token(TokenBean delegate) {
    super(delegate);
  }

  /**
   * @param scopes    effective scopes specific to this token
   * @param expiresIn expiresIn in seconds
   */
  protected void initialize(OAuth2TokenType type, OAuth2TokenKey key,
    SessionInfo session, Set<OAuth2Scope> scopes, int expiresIn) {
    // expiresIn must be zero or more, otherwise setExpiresIn throws ViolationException. The
    // session values end up in the generic data elements listed in the class comment.
    setTokenKey(key);
    setTokenSubtype(type);
    setScope(scopes);
    setExpiresIn(expiresIn);
    setClientId(session.getClientId());
    setAuthorizationServerId(session.getAuthorizationServerId());
    setUserAuthenticationDate(session.getUserAuthenticationDate());
    setSessionId(session.getSessionId());
  }

  private void setTokenKey(OAuth2TokenKey tokenKey) {
    getDelegate().setSerialId(tokenKey.getValue());
  }

  /**
   * Checks run in a fixed order: server, client, active, then validity. The first failure is
   * logged and returns false. An empty clientId skips the client check. A token without a stored
   * server id makes this throw instead of returning false.
   */
  @Override
  public boolean isValid(Optional<OAuth2ClientId> clientId,
    AuthorizationServerId authorizationServerId) {

    if (!authorizationServerId.equals(getAuthorizationServerId())) {
      LOG.info("OAuth 2.0 " + getOAuth2TokenSubtype()
        + " belongs to a different authorization server. Expected: "
        + quote(authorizationServerId) + ", actual: "
        + quote(getAuthorizationServerId()));
      return false;
    }
    if (clientId.isPresent() && !clientId.get().equals(getClientId())) {
      LOG.info("Client ID of OAuth 2.0 " + getOAuth2TokenSubtype() + " ("
        + quote(getClientId()) + ") "
        + "does not match expected Client ID " + quote(clientId.get()));
      return false;
    }
    if (!isActive()) {
      LOG.info("OAuth 2.0 " + getOAuth2TokenSubtype() + " is not active.");
      return false;
    }
    // The range is inclusive, so a token still counts as valid at exactly its expiry instant.
    if (!getValidityRange().isInInclusiveRange(new Date())) {
      LOG.info("OAuth 2.0 " + getOAuth2TokenSubtype() + " is expired.");
      return false;

    }
    return true;
  }

  @Override
  public Instant getGenerationInstant() {
    return getGenerationDate().toInstant();
  }

  @Override
  public OAuth2Scopes getScopes() {
    // Blank data gives empty scopes. Unparsable data is logged and also gives empty scopes instead
    // of failing the request.
    String data = getGenericDataElement3();
    if (StringUtils.isNotBlank(data)) {
      try {
        KeyMultiValue scopes = KeyMultiValue.parseFromString(
          getGenericDataElement3(), "UTF-8");
        return OAuth2Scopes.scopesFromStrings(Arrays.asList(scopes.getValues()));
      } catch (ParseException e) {
        LOG.warn(LogTypes.RESOURCE_NOT_FOUND,
          "Could not parse scopes %s from generic token. Proceeded with empty scope.".formatted(
          logSafeQuote(data)));
      }
    }
    return OAuth2Scopes.emptyScopes();
  }

  /**
   * Scopes are stored as a UTF-8 KeyMultiValue under the key "scope", which is the format
   * getScopes parses.
   */
  public final void setScope(Set<OAuth2Scope> scope) {
    KeyMultiValue scopes = new KeyMultiValue("scope",
      OAuth2Scope.convertToScopeNames(scope).toArray(String[]::new));
    setGenericDataElement3(scopes.getEncoded("UTF-8"));
  }

  @Override
  public Optional<Long> getExpiresIn() {
    // Remaining seconds until expiry, clamped at 0. For example, an expiry 30 s in the past gives
    // 0. Empty when the validity range has no end.
    return getExpiry().map(exp -> Math.max(
      exp.getEpochSecond() - Instant.now().getEpochSecond(), 0L));
  }

  @Override
  public Optional<Instant> getExpiry() {
    return Optional.ofNullable(getValidityRange().getToInstant());
  }

  private void setExpiresIn(int expiresIn) {
    // Zero is allowed here, and the skew keeps the range non-empty.
    if (expiresIn < 0) {
      throw new ViolationException(
        "Invalid expires_in value: " + expiresIn);
    }
    // Set a small skew around the date range.
    // This is required to prevent cases where the expirationInstant and the generationDate are exactly the same i.e. 0 expires_in.
    setValidityRange(new DateRange(
      DateUtils.addSeconds(getGenerationDate(), -TOKEN_VALIDITY_SKEW_SECONDS),
      DateUtils.addSeconds(getGenerationDate(), expiresIn)));
  }

  /**
   * The session ID to which this token is related to. The ID is stored as a string!
   */
  @Override
  public OAuth2SessionId getSessionId() {
    return oAuth2SessionId(getGenericDataElement6());
  }

  private void setSessionId(OAuth2SessionId sessionId) {
    setGenericDataElement6(sessionId.getId());
  }

  @Override
  public OAuth2TokenType getOAuth2TokenSubtype() {
    return getTokenTypeForDbIdentifier(getGenericDataElement1());
  }

  private void setTokenSubtype(OAuth2TokenType type) {
    setGenericDataElement1(getDbIdentifierForTokenType(type));
  }

  @Override
  public OAuth2ClientId getClientId() {
    return oAuth2ClientId(getGenericDataElement7());
  }

  public final void setClientId(OAuth2ClientId clientId) {
    setGenericDataElement7(clientId.id());
  }

  @Override
  public AuthorizationServerId getAuthorizationServerId() {
    // A missing element 12 means the token was stored without an authorization server id, so it
    // cannot be bound to a server.
    if (getGenericDataElement12() == null) {
      throw new ViolationException(
        "Stored token is an unsupported client-centric OAuth 2.0 token");
    }
    return authorizationServerId(getGenericDataElement12());
  }

  public final void setAuthorizationServerId(
    AuthorizationServerId authorizationServerId) {
    setGenericDataElement12(authorizationServerId.id());
  }

  @Override
  public Instant getUserAuthenticationInstant() {
    // Stored as epoch milliseconds in a decimal string. A missing or non-numeric value throws
    // NumberFormatException.
    return Instant.ofEpochMilli(Long.parseLong(getGenericDataElement9()));
  }

  private void setUserAuthenticationDate(Date date) {
    setGenericDataElement9(Long.toString(date.getTime()));
  }

  @Override
  public int getTotalUsages() {
    return getDelegate().getTokenUsage().getTotalUsages();
  }

  public void increaseUsage() {
    // Records a usage at the current time on the underlying bean.
    getDelegate().handleLatestUsage(new Date());
  }

  /**
   * @return the single assignment of this token
   */
  private TokenAssignment getTokenAssignment() {
    // Exactly one assignment is required. Zero or several assignments throw IllegalStateException.
    Collection<TokenAssignment> assignments = super.getAssignments();
    if (assignments.isEmpty()) {
      throw new IllegalStateException(
        "OAuth 2.0 Token not assigned to a user!");
    }
    if (assignments.size() > 1) {
      throw new IllegalStateException(
        "OAuth 2.0 Token assigned to multiple users!");
    }
    return assignments.iterator().next();
  }

  @Override
  public UserId getUserId() {
    return UserId.userId(getTokenAssignment().getUser());
  }

  public static AbstractTokenTableOAuth2Token asTokenTableBasedOAuth2Token(
    OAuth2Token token) {
    // Only token-table-backed tokens can be converted. Any other implementation throws
    // ViolationException.
    if (token instanceof AbstractTokenTableOAuth2Token abstractToken) {
      return abstractToken;
    } else {
      throw new ViolationException("Cannot cast " + token.getClass()
        .getSimpleName() + " to " + AbstractTokenTableOAuth2Token.class.getSimpleName());
    }
  }

  /*
   * Mapping between TokenSubtype and values stored on db.
   */
  public static String getDbIdentifierForTokenType(OAuth2TokenType tokenSubtype) {
    // These strings are persisted and must stay in step with getTokenTypeForDbIdentifier, or
    // stored tokens become unreadable. The switch has no default, so a new enum constant fails to
    // compile until it is mapped here.
    return switch (tokenSubtype) {
      case AUTHORIZATION_CODE -> "authorization_code";
      case ACCESS_TOKEN -> "access_token";
      case REFRESH_TOKEN -> "refresh_token";
      case OPENID_CONNECT_ID_TOKEN -> "id_token";
    };
  }

  public static OAuth2TokenType getTokenTypeForDbIdentifier(String identifier) {
    // An unknown identifier throws IllegalStateException. A null identifier makes the string
    // switch throw NullPointerException.
    return switch (identifier) {
      case "authorization_code" -> OAuth2TokenType.AUTHORIZATION_CODE;
      case "access_token" -> OAuth2TokenType.ACCESS_TOKEN;
      case "refresh_token" -> OAuth2TokenType.REFRESH_TOKEN;
      case "id_token" -> OAuth2TokenType.OPENID_CONNECT_ID_TOKEN;
      default -> throw new IllegalStateException(
        "Unknown token subtype on db: " + logSafeQuote(identifier));
    };
  }


}
