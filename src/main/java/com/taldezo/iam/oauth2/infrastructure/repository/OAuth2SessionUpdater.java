/*
 * Writes OAuth2 session rows and their custom attributes through jOOQ, and deletes sessions
 * together with the OAuth2-type token rows that reference them by session ID. An insert stores the
 * session row first and reads back its primary key, then writes attribute rows keyed by that key.
 * An attribute update compares the new and stored sessions by attribute name and splits the
 * attributes into deletes, updates and inserts. Deletes first collect session IDs, either from
 * OAuth2SessionFinder or by filtering on one authorization server's tokens. They then remove
 * tokens before sessions and report both row counts in OperationStatistics.
 */
package com.taldezo.iam.oauth2.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.Oauth2SessionRecord;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2CustomSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSession;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;
import com.taldezo.iam.oauth2.domain.model.session.OperationStatistics;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.InsertSetMoreStep;
import org.jooq.Sequence;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.core.misc.token.KnownTokenTypes.OAUTH2;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.Oauth2SessionAttributeTable.OAUTH2_SESSION_ATTRIBUTE;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.Oauth2SessionTable.OAUTH2_SESSION;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.TokenTable.TOKEN;
import static com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionFinder.oAuth2SessionFinder;
import static com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositoryConditions.matchingOAuth2SessionPk;
import static com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositoryFields.TOKEN_AUTHORIZATION_SERVER_ID;
import static com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositoryFields.TOKEN_SESSION_ID;
import static java.lang.String.format;
import static org.jooq.impl.DSL.inline;
import static org.jooq.impl.DSL.param;
import static org.jooq.impl.DSL.row;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class OAuth2SessionUpdater {
  private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2SessionUpdater.class);

  private final DSLContext db;

  /**
   * When present, the sequence supplies the primary key explicitly on insert; when empty, the PK
   * column is not set and its value comes from the database.
   */
  private final Optional<Sequence<Long>> sequence;

  private final OAuth2SessionFinder sessionFinder;

  /**
   * The finder is built on the same DSLContext, so lookups and writes go through one context;
   * usePersistedClaims is only passed on to the finder.
   */
  public static OAuth2SessionUpdater oAuth2SessionUpdater(DSLContext db, Optional<Sequence<Long>> sequence, boolean usePersistedClaims) {
    return new OAuth2SessionUpdater(db, sequence, oAuth2SessionFinder(db, usePersistedClaims));
  }

  /**
   * If no PK comes back from the insert, FailureException is thrown before any attribute row is
   * written; attributes are written only for a non-empty collection.
   */
  public void insertOAuth2Session(OAuth2ExtendedSession oauth2Session, boolean persistClaims) {
    long oauth2SessionPk = insertIntoOAuth2SessionEntity(oauth2Session, persistClaims)
          .returningResult(OAUTH2_SESSION.PK)
          .fetchOptional()
          .map(record -> record.get(OAUTH2_SESSION.PK))
          .orElseThrow(() -> new FailureException(format("Error fetching PK from inserted OAuth2 session with ID %s", logSafeQuote(oauth2Session.id().asString()))));

    if (!oauth2Session.customAttributes().isEmpty()) {
      insertAttributeEntities(oauth2SessionPk, oauth2Session.customAttributes());
    }
  }

  /**
   * Attributes are matched by name only, so a changed value counts as an update. For example,
   * stored {a, b} and new {b, c} give delete a, update b to the new value, and insert c. The
   * session PK is resolved from the stored session's ID and throws ViolationException if no row
   * exists. Steps then run in the order delete, update, insert.
   */
  public void updateCustomAttributesOnOAuth2Session(OAuth2ExtendedSession newOAuth2Session, OAuth2ExtendedSession storedOAuth2Session) {
    var newAttributes = newOAuth2Session.customAttributes().stream()
          .filter(attr -> storedOAuth2Session.customAttributes().stream().noneMatch(a -> a.getName().equals(attr.getName())))
          .toList();
    var updatedAttributes = newOAuth2Session.customAttributes().stream()
          .filter(attr -> storedOAuth2Session.customAttributes().stream().anyMatch(a -> a.getName().equals(attr.getName())))
          .toList();
    var deletedAttributes = storedOAuth2Session.customAttributes().stream()
          .filter(attr -> newOAuth2Session.customAttributes().stream().noneMatch(a -> a.getName().equals(attr.getName())))
          .toList();

    long sessionPk = getSessionPk(storedOAuth2Session);
    deleteAttributes(sessionPk, deletedAttributes);
    updateAttributes(sessionPk, updatedAttributes);
    insertAttributeEntities(sessionPk, newAttributes);
  }

  /**
   * The early return avoids issuing a delete with an empty IN list; only rows of this session
   * whose name is listed are removed.
   */
  private void deleteAttributes(long sessionPk, List<OAuth2CustomSessionAttribute> deletedAttributes) {
    if (deletedAttributes.isEmpty()) return;

    db.deleteFrom(OAUTH2_SESSION_ATTRIBUTE)
          .where(matchingOAuth2SessionPk(sessionPk))
          .and(OAUTH2_SESSION_ATTRIBUTE.NAME.in(deletedAttributes.stream().map(OAuth2CustomSessionAttribute::getName).toList()))
          .execute();
  }

  /**
   * A single parameterized UPDATE is bound once per attribute and sent as one batch; an empty list
   * returns before any statement is built.
   */
  private void updateAttributes(long sessionPk, List<OAuth2CustomSessionAttribute> updatedAttributes) {
    if (updatedAttributes.isEmpty()) return;

    var batch = db.batch(db.update(OAUTH2_SESSION_ATTRIBUTE)
          .set(OAUTH2_SESSION_ATTRIBUTE.CONTENT, param(OAUTH2_SESSION_ATTRIBUTE.CONTENT))
          .where(OAUTH2_SESSION_ATTRIBUTE.OAUTH2_SESSION_PK.eq(param(OAUTH2_SESSION_ATTRIBUTE.OAUTH2_SESSION_PK)))
          .and(OAUTH2_SESSION_ATTRIBUTE.NAME.eq(param(OAUTH2_SESSION_ATTRIBUTE.NAME)))
    );
    for (var attr : updatedAttributes) {
      // Bind values must follow placeholder order: content, then session PK, then name.
      batch = batch.bind(attr.getValue(), sessionPk, attr.getName());
    }
    batch.execute();
  }

  /**
   * Looks the session up by its string ID; an absent row raises ViolationException rather than
   * returning a default.
   */
  private long getSessionPk(OAuth2ExtendedSession session) {
    return db.select(OAUTH2_SESSION.PK)
               .from(OAUTH2_SESSION)
               .where(OAUTH2_SESSION.ID.eq(session.id().asString()))
               .fetchOptional(OAUTH2_SESSION.PK)
               .orElseThrow(() -> new ViolationException("Could not find primary key of session"));
  }

  /**
   * Deletes every session the finder returns for this user, along with their OAuth2 tokens.
   */
  public OperationStatistics deleteOAuth2Sessions(UserId userId) {
    return deleteOAuth2Sessions(sessionFinder.findAllOAuth2SessionsHavingTokens(userId));
  }

  public OperationStatistics deleteOAuth2Sessions(UserId userId, AuthorizationServerId authorizationServerId) {
    return deleteOAuth2Sessions(sessionFinder.findAllOAuth2SessionsHavingTokens(userId, authorizationServerId));
  }

  /**
   * Existence is checked within the given authorization server first; an unknown session is only
   * logged at debug level and yields zero counts. The delete itself then goes by session ID alone.
   */
  public OperationStatistics deleteOAuth2Session(OAuth2SessionId sessionId, AuthorizationServerId authorizationServerId) {
    var session = sessionFinder.findOAuth2SessionById(sessionId, authorizationServerId);
    if (session.isEmpty()) {
      LOG.debug("Session %s not found for AS %s".formatted(logSafeQuote(sessionId.asString()), logSafeQuote(authorizationServerId.id())));
      return OperationStatistics.zero();
    }
    return deleteOAuth2Sessions(sessionId);
  }

  public OperationStatistics deleteOAuth2Sessions(Collection<OAuth2SessionId> sessionIds, AuthorizationServerId authorizationServerId) {
    // Sessions associated to tokens from other AS shall not be deleted
    var filteredSessionIds = filterSessionIdsByAs(sessionIds.stream().map(OAuth2SessionId::getId).toList(), authorizationServerId)
          .stream()
          .map(OAuth2SessionId::oAuth2SessionId)
          .toArray(OAuth2SessionId[]::new);

    return deleteOAuth2Sessions(filteredSessionIds);
  }

  /**
   * Empty input returns zero counts without touching the database.
   */
  public OperationStatistics deleteOAuth2Sessions(OAuth2SessionId... sessionIds) {
    List<String> sessionIdsToDelete = Arrays.stream(sessionIds).map(OAuth2SessionId::getId).collect(Collectors.toList());
    if (sessionIdsToDelete.isEmpty()) {
      return OperationStatistics.zero();
    }

    // Tokens are removed before sessions, so no token row still refers to a session ID that is
    // being deleted.
    int deletedTokens = deleteOAuth2TokensForSessions(sessionIdsToDelete);

    int deletedSessions = db.deleteFrom(OAUTH2_SESSION)
          .where(OAUTH2_SESSION.ID.in(sessionIdsToDelete))
          .execute();

    LOG.debug("Deleted %d OAuth2 session(s) and %d OAuth2 token(s)".formatted(deletedSessions, deletedTokens));
    return OperationStatistics.builder().tokenCount(deletedTokens).sessionCount(deletedSessions).build();
  }

  /**
   * Returns the distinct input IDs found on OAuth2 tokens of the given server; empty input
   * short-circuits so no empty IN query is sent.
   */
  private Collection<String> filterSessionIdsByAs(Collection<String> sessionIds, AuthorizationServerId authorizationServerId) {
    if (sessionIds.isEmpty()) {
      return Collections.emptyList();
    }
    return db.selectDistinct(TOKEN_SESSION_ID)
          .from(TOKEN)
          .where(TOKEN.TYPE.eq(inline(OAUTH2.getId())),
                TOKEN_SESSION_ID.in(sessionIds),
                TOKEN_AUTHORIZATION_SERVER_ID.eq(authorizationServerId.id()))
          .fetch(TOKEN_SESSION_ID);
  }

  /**
   * Removes all OAuth2 tokens whose session ID is listed, regardless of authorization server, and
   * returns the number of rows deleted.
   */
  private int deleteOAuth2TokensForSessions(List<String> sessionIdsToDelete) {
    return db.deleteFrom(TOKEN)
          .where(TOKEN.TYPE.eq(inline(OAUTH2.getId())),
                TOKEN_SESSION_ID.in(sessionIdsToDelete))
          .execute();
  }

  /**
   * The CLAIMS column is set only when persistClaims is true; otherwise it is left out of the
   * insert.
   */
  private InsertSetMoreStep<Oauth2SessionRecord> insertIntoOAuth2SessionEntity(OAuth2ExtendedSession oauth2Session, boolean persistClaims) {
    InsertSetMoreStep<Oauth2SessionRecord> query = db.insertInto(OAUTH2_SESSION)
          .set(OAUTH2_SESSION.ID, oauth2Session.id().asString());
    if (persistClaims) {
      query = query.set(OAUTH2_SESSION.CLAIMS, oauth2Session.claims().asJsonString());
    }
    return addSequence(query);
  }

  private InsertSetMoreStep<Oauth2SessionRecord> addSequence(InsertSetMoreStep<Oauth2SessionRecord> query) {
    // The result of map is discarded, so this relies on set adding the PK column to the same query
    // object it is called on.
    sequence.map(seq -> query.set(OAUTH2_SESSION.PK, seq.nextval()));
    return query;
  }

  private void insertAttributeEntities(long oauth2SessionPk,
                                       Collection<OAuth2CustomSessionAttribute> attributes) {
    if (attributes.isEmpty()) return;

    var names = attributes.stream().map(OAuth2CustomSessionAttribute::getName).toList();
    // All attributes go into one multi-row insert statement.
    int result = db.insertInto(OAUTH2_SESSION_ATTRIBUTE,
          OAUTH2_SESSION_ATTRIBUTE.OAUTH2_SESSION_PK,
          OAUTH2_SESSION_ATTRIBUTE.NAME,
          OAUTH2_SESSION_ATTRIBUTE.CONTENT)
          .valuesOfRows(attributes.stream()
                .map(attribute -> row(oauth2SessionPk, attribute.getName(), attribute.getValue()))
                .toList())
          .execute();

    // The inserted row count must equal the attribute count. For example, 3 attributes but 2 rows
    // inserted throws FailureException listing the three quoted names.
    if (result != attributes.size()) {
      throw new FailureException(format("Error inserting %d OAuth2 session attributes with names %s: %d records inserted",
            names.size(),
            names.stream().map(LogUtil::logSafeQuote).collect(Collectors.joining(", ")),
            result));
    }
  }
}
