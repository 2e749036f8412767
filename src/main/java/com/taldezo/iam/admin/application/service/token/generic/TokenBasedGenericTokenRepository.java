/*
 * Maps persisted token beans of one configured token type onto the generic token repository, with
 * every lookup scoped to a single user through TokenDataProvider filters. Reads query the provider
 * and convert each bean with TokenBasedGenericTokenConverter, which also receives all of the
 * user's regular beans. Writes load the bean, change it, call updateToken and usually read the
 * persisted bean back. A separate per-user token, marked ORDER_STATUS in generic data element 1,
 * records activation letter orders and is left out of listings and counts. Provider
 * NotFoundException and PersisterException become EntityNotFoundException and FailureException.
 */
package com.taldezo.iam.admin.application.service.token.generic;

import static com.taldezo.iam.admin.domain.model.token.generic.TokenBasedGenericTokenConverter.getInstance;
import static java.util.Optional.of;
import static java.util.stream.Collectors.toList;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.api.domain.model.token.generic.ActivationLetterOrderStatus;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericToken;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenRepository;
import com.taldezo.iam.admin.domain.model.token.generic.TokenBasedGenericTokenConverter;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotUniqueException;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.token.exception.TokenCountLimitException;
import com.taldezo.iam.core.misc.impl.persistency.token.TokenBeanImpl;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;

import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class TokenBasedGenericTokenRepository implements GenericTokenRepository {
  // Marker in generic data element 1 for the token that tracks activation letter orders.
  private static final String ORDER_STATUS = "ORDER_STATUS";

  /**
   * Source for all queries, creation, assignment and updates of token beans.
   */
  private TokenDataProvider tokenDataProvider;
  /**
   * Its name is recorded as the acting user when tokens are assigned or letters ordered.
   */
  private CurrentAdministrator administrator;
  /**
   * Upper bound checked in addToken against the number of regular tokens, not counting the order
   * status token.
   */
  private int maxTokens;

  /**
   * Every provider filter, new bean and converter instance is scoped to this type.
   */
  private String tokenType;

  @Override
  public GenericToken newToken() {
    // No user is given, so the converter gets an empty bean list, and nothing is persisted here.
    return toGenericToken(Optional.empty(), TokenBeanImpl.newToken(tokenType));
  }

  @Override
  public Optional<GenericToken> findToken(String tokenId, UserId userId) {
    return findTokenInternal(tokenId, userId);
  }

  @Override
  public GenericToken getToken(String tokenId, UserId userId) {
    return findTokenInternal(tokenId, userId)
        .orElseThrow(
            () ->
                new EntityNotFoundException(
                    String.format(
                        "Token with id %s and type %s not found.", tokenId, tokenType)));
  }

  /**
   * Absence becomes EntityNotFoundException; more than one match has already thrown
   * EntityNotUniqueException in findTokenBeanInternal.
   */
  private TokenBean getTokenBean(String tokenId, UserId userId) {
    return findTokenBeanInternal(tokenId, userId)
        .orElseThrow(
            () ->
                new EntityNotFoundException(
                    String.format(
                        "Token with id %s and type %s not found.", tokenId, tokenType)));
  }

  @Override
  public List<GenericToken> getTokens(UserId userId) {
    // Each bean's conversion reloads the user's bean list through toGenericToken, so the converter
    // always sees the current list.
    return getTokenBeans(userId).stream()
        .sorted(this::sortById)
        .map(bean -> toGenericToken(Optional.of(userId), bean))
        .collect(toList());
  }

  /**
   * Serial ids decide only when both beans have one; if either lacks it, token ids are compared,
   * even when the other bean has a serial id.
   */
  private int sortById(TokenBean b1, TokenBean b2) {
    if (b1.getSerialId() != null && b2.getSerialId() != null) {
      return b1.getSerialId().compareTo(b2.getSerialId());
    } else {
      return b1.getTokenId().compareTo(b2.getTokenId());
    }
  }

  @Override
  public void deleteToken(String tokenId, UserId userId) {
    try {
      // getTokenBean throws EntityNotFoundException before the provider is called when no bean
      // matches.
      tokenDataProvider.removeToken(getTokenBean(tokenId, userId));
    } catch (NotFoundException e) {
      throw new EntityNotFoundException(e);
    } catch (PersisterException e) {
      throw new FailureException(e);
    }
  }

  @Override
  public void enableToken(String tokenId, UserId userId) {
    TokenBean token = getTokenBean(tokenId, userId);
    // The flag is set on the loaded bean and only takes effect once updateToken stores it.
    token.setActive(true);
    try {
      tokenDataProvider.updateToken(token);
    } catch (NotFoundException e) {
      throw new EntityNotFoundException(e);
    } catch (PersisterException e) {
      throw new FailureException(e);
    }
  }

  @Override
  public void disableToken(String tokenId, UserId userId) {
    TokenBean token = getTokenBean(tokenId, userId);
    token.setActive(false);
    try {
      tokenDataProvider.updateToken(token);
    } catch (NotFoundException e) {
      throw new EntityNotFoundException(e);
    } catch (PersisterException e) {
      throw new FailureException(e);
    }
  }

  @Override
  public GenericToken addToken(GenericToken token, UserId userId) {
    // Example: with maxTokens 3 and three regular tokens, the count 3 is not below 3, so the call
    // throws before anything is converted or stored.
    if (getTokenCount(userId) >= maxTokens) {
      throw new TokenCountLimitException();
    }
    try {
      // The converter builds a new bean, assign stores it for the user with the administrator's
      // name, and the persisted copy is read back so the result reflects what was stored.
      var bean = converter(of(userId)).toTokenBean(token);
      tokenDataProvider.assign(bean, userId.getValue(), administrator.getName());
      return toGenericToken(of(userId), tokenDataProvider.getPersistedToken(bean));
    } catch (NotFoundException e) {
      throw new EntityNotFoundException(e);
    } catch (PersisterException e) {
      throw new FailureException(e);
    }
  }

  @Override
  public ActivationLetterOrderStatus getActivationLetterOrderStatus(UserId userId) {
    Optional<TokenAssignment> orderStatusTokenAssignment =
        getOrderStatusTokenAssignment(userId);
    // No order status token, or no assignment of it for this user, means no letter is ordered.
    if (orderStatusTokenAssignment.isEmpty()) {
      return ActivationLetterOrderStatus.builder()
          .ordered(false)
          .orderDate(Optional.empty())
          .orderedBy(Optional.empty())
          .build();
    }
    // Date and user may be unset on the assignment, hence ofNullable.
    return ActivationLetterOrderStatus.builder()
        .ordered(true)
        .orderDate(Optional.ofNullable(orderStatusTokenAssignment.get().getOrderNewDate()))
        .orderedBy(Optional.ofNullable(orderStatusTokenAssignment.get().getOrderNewUser()))
        .build();
  }

  @Override
  public void orderNewActivationLetter(UserId userId) {
    // The token is created on first order, then looked up again so the following get() reads the
    // stored token rather than a local one.
    if (getOrderStatusToken(userId).isEmpty()) {
      createOrderStatusToken(userId);
    }
    TokenBean orderStatusToken = getOrderStatusToken(userId).get();
    try {
      // The stored state is reloaded before orderNew records the administrator on this user's
      // assignment, and updateToken then saves it.
      orderStatusToken = tokenDataProvider.getPersistedToken(orderStatusToken);
      orderStatusToken.getAssignmentForUser(userId.getValue()).orderNew(administrator.getName());
      tokenDataProvider.updateToken(orderStatusToken);
    } catch (NotFoundException e) {
      throw new EntityNotFoundException(e);
    } catch (PersisterException e) {
      throw new FailureException(e);
    }
  }

  @Override
  public void cancelActivationLetterOrder(UserId userId) {
    // With no order status token, Optional.get throws NoSuchElementException here.
    TokenBean orderStatusToken = getOrderStatusToken(userId).get();
    // Removing the user's assignment is how the order is cancelled.
    orderStatusToken.unassign(userId.getValue());
    try {
      tokenDataProvider.updateToken(orderStatusToken);
    } catch (NotFoundException e) {
      throw new EntityNotFoundException(e);
    } catch (PersisterException e) {
      throw new FailureException(e);
    }
  }

  @Override
  public GenericToken updateToken(GenericToken token, UserId userId) {
    // The stored bean must exist; the converter then copies the generic token's data into it in
    // place.
    var bean = getTokenBean(token.getTokenId(), userId);
    try {
      converter(of(userId)).toTokenBean(token, bean);
      tokenDataProvider.updateToken(bean);
      return toGenericToken(of(userId), tokenDataProvider.getPersistedToken(bean));
    } catch (NotFoundException e) {
      throw new EntityNotFoundException(e);
    } catch (PersisterException e) {
      throw new FailureException(e);
    }
  }

  private Optional<GenericToken> findTokenInternal(String tokenId, UserId userId) {
    var findTokenBeanInternal = findTokenBeanInternal(tokenId, userId);
    return findTokenBeanInternal.map(bean -> toGenericToken(Optional.of(userId), bean));
  }

  /**
   * Filters by type, token id and user; zero matches give empty and more than one throws
   * EntityNotUniqueException. The order status marker is not filtered here.
   */
  private Optional<TokenBean> findTokenBeanInternal(String tokenId, UserId userId) {
    List<TokenBean> list;
    try {
      list =
          tokenDataProvider.get(
              new TokenDataProvider.TokenFilter()
                  .filterType(tokenType)
                  .filterTokenId(tokenId)
                  .filterUserForMultiassignmentTokens(userId.getValue()));
    } catch (PersisterException e) {
      throw new FailureException(e);
    }
    if (list.isEmpty()) {
      return Optional.empty();
    }
    if (list.size() > 1) {
      throw new EntityNotUniqueException(
          String.format("Multiple tokens with id %s and type %s found.", tokenId, tokenType));
    }
    return Optional.of(list.getFirst());
  }

  private Optional<TokenAssignment> getOrderStatusTokenAssignment(UserId userId) {
    Optional<TokenBean> orderStatusToken = getOrderStatusToken(userId);
    if (orderStatusToken.isPresent()) {
      // A token without an assignment for this user yields empty instead of null.
      return Optional.ofNullable(orderStatusToken.get().getAssignmentForUser(userId.getValue()));
    }
    return Optional.empty();
  }

  private void createOrderStatusToken(UserId userId) {
    TokenBean orderStatusToken;
    try {
      // A fresh bean is marked as the order status token and assigned to the user before
      // updateToken stores all of it.
      orderStatusToken = tokenDataProvider.createNewToken(tokenType);
      orderStatusToken.setGenericDataElement1(ORDER_STATUS);
      orderStatusToken.assign(userId.getValue(), administrator.getName());
      tokenDataProvider.updateToken(orderStatusToken);
    } catch (NotFoundException e) {
      throw new EntityNotFoundException(e);
    } catch (PersisterException e) {
      throw new FailureException(e);
    }
  }

  private List<TokenBean> getTokenBeans(UserId userId) {
    try {
      // Beans whose generic data element 1 equals ORDER_STATUS are dropped, which keeps the order
      // status token out of listings, counts and converter input.
      return tokenDataProvider
          .get(
              new TokenDataProvider.TokenFilter()
                  .filterType(tokenType)
                  .filterUserForMultiassignmentTokens(userId.getValue()))
          .stream()
          .filter(token -> !ORDER_STATUS.equals(token.getGenericDataElement1()))
          .collect(toList());
    } catch (PersisterException e) {
      throw new FailureException(e);
    }
  }

  private Optional<TokenBean> getOrderStatusToken(UserId userId) {
    List<TokenBean> tokens;
    try {
      tokens =
          tokenDataProvider.get(
              new TokenDataProvider.TokenFilter()
                  .filterType(tokenType)
                  .filterUserForMultiassignmentTokens(userId.getValue())
                  .filterGenericDataElement1(ORDER_STATUS));
    } catch (PersisterException e) {
      throw new FailureException(e);
    }
    // At most one order status token per type and user is allowed; more is a ViolationException,
    // checked before the empty case.
    if (tokens.size() > 1) {
      throw new ViolationException(
          String.format(
              "Multiple order status tokens found for type %s and user %s.", tokenType, userId));
    }
    if (tokens.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(tokens.getFirst());
  }

  private long getTokenCount(UserId userId) {
    // Counts through getTokens, so the order status token is excluded and every bean is converted
    // just to be counted.
    return getTokens(userId).size();
  }

  private GenericToken toGenericToken(Optional<UserId> userId, TokenBean bean) {
    // Without a user the converter receives an empty list instead of querying.
    return converter(userId)
        .toGenericToken(bean, userId.isPresent() ? getTokenBeans(userId.get()) : List.of());
  }

  private TokenBasedGenericTokenConverter converter(Optional<UserId> userId) {
    // A converter is obtained on each call from getInstance, keyed by the type and the optional
    // user value.
    return getInstance(tokenType, userId.map(UserId::getValue));
  }
}
