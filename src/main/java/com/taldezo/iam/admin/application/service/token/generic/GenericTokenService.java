/*
 * Manages one user's generic tokens of a single configured token type: looking them up, adding,
 * updating, deleting, enabling, disabling, and ordering or cancelling activation letters. Every
 * state change goes through the repository and is then written to the signing logger with the
 * token type. Adding, updating and deleting also publish an event through the event service.
 * Incoming attribute maps are validated and copied onto a token through the attribute mapping
 * before storage. Tokens returned to callers carry their mapped attributes.
 */
package com.taldezo.iam.admin.application.service.token.generic;

import com.taldezo.iam.admin.api.domain.model.token.generic.ActivationLetterOrderStatus;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericToken;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenAttributeMapping;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenRepository;
import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.log.api.signing.SigningLogger;

import lombok.Builder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Handles {@link GenericToken}s.
 *
 */
@Builder
public class GenericTokenService {

   private final GenericTokenRepository tokenRepository;
   private final GenericTokenAttributeMapping attributeMapping;
   private final ManagedUserRepository userRepository;
   private final SigningLogger signingLogger;
   private final Validator<Map<String, Object>> attributeValidator;
   private final GenericTokenEventService eventService;
   /**
    * Used only in log and exception messages; repository calls are not filtered by it.
    */
   private final AuthenticationMethod.TokenType tokenType;

   /**
    * Finds a generic token.
    *
    * @param userId useId
    * @param tokenId tokenId
    * @return an optional token
    */
   public Optional<GenericToken> findToken(UserId userId, String tokenId) {
      // The repository takes the token id before the user id, the reverse of this method's
      // parameter order.
      return tokenRepository.findToken(tokenId, userId).map(this::mapToExternal);
   }

   public List<GenericToken> getTokens(UserId userId) {
      return tokenRepository.getTokens(userId).stream().map(this::mapToExternal).collect(Collectors.toList());
   }

   public void deleteToken(UserId userId, String tokenId) {
      // The token is read before deletion so the deleted event can carry its data; if none is
      // found, deletion is still attempted but no event is published.
      Optional<GenericToken> existingToken = tokenRepository.findToken(tokenId, userId);
      tokenRepository.deleteToken(tokenId, userId);
      existingToken.ifPresent(token -> eventService.publishTokenDeleted(userId, token));
      // Logged whether or not a token existed.
      signingLogger.log("Removed generic token %s of type %s.", tokenId, tokenType);
   }

   public void enableToken(UserId userId, String tokenId) {
      tokenRepository.enableToken(tokenId, userId);
      signingLogger.log("Enabled generic token %s of type %s.", tokenId, tokenType);
   }

   public void disableToken(UserId userId, String tokenId) {
      tokenRepository.disableToken(tokenId, userId);
      signingLogger.log("Disabled generic token %s of type %s.", tokenId, tokenType);
   }

   public GenericToken addToken(UserId userId, Map<String, Object> values) {

      // Invalid attributes stop the add before the repository is touched; the validation details
      // are not passed on in the exception.
      ValidationResult result = validateAttributes(values);
      if (!result.isValid()) {
         throw new FailureException("Attributes are not valid.");
      }

      GenericToken token = tokenRepository.newToken();
      token = mapToInternal(values, token);
      // The stored token replaces the local one, so the logged id and the returned token come from
      // what the repository returned.
      token = tokenRepository.addToken(token, userId);
      eventService.publishTokenAdded(userId, token);
      signingLogger.log("Added generic token %s of type %s.", token.getTokenId(), tokenType);
      return mapToExternal(token);
   }

   public ValidationResult validateAttributes(Map<String, Object> attributes) {
      return attributeValidator.validate(attributes);
   }

   public ActivationLetterOrderStatus getActivationLetterOrderStatus(UserId userId) {
      return tokenRepository.getActivationLetterOrderStatus(userId);
   }

   public void orderNewActivationLetter(UserId userId) {
      // Ordering while an order is pending throws instead of ordering again; the check and the
      // order are separate repository calls.
      if (tokenRepository.getActivationLetterOrderStatus(userId).isOrdered()) {
         throw new ViolationException(String.format("Activation letter for %s and %s already ordered.", tokenType, userId));
      }
      tokenRepository.orderNewActivationLetter(userId);
      signingLogger.log("Ordered activation letter for generic tokens of type %s.", tokenType);
   }

   public void cancelActivationLetterOrder(UserId userId) {
      // The reverse rule: cancelling when nothing is ordered throws.
      if (!tokenRepository.getActivationLetterOrderStatus(userId).isOrdered()) {
         throw new ViolationException(String.format("No activation letter for %s and %s is ordered.", tokenType, userId));
      }
      tokenRepository.cancelActivationLetterOrder(userId);
      signingLogger.log("Cancelled order of activation letter for generic tokens of type %s.", tokenType);
   }

   public GenericToken updateToken(UserId userId, String tokenId, Map<String, Object> changedAttributes) {
      ValidationResult result = validateAttributes(changedAttributes);
      if (!result.isValid()) {
         throw new FailureException("Attributes are not valid.");
      }

      GenericToken original = tokenRepository.getToken(tokenId, userId);
      // Because mapToInternal works on a copy, original keeps its stored state, and the changed
      // event receives both the old and the new version.
      GenericToken updated = mapToInternal(changedAttributes, original);

      updated = tokenRepository.updateToken(updated, userId);
      eventService.publishTokenChanged(userId, original, updated);

      signingLogger.log("Updated generic token %s of type %s.", tokenId, tokenType);
      return mapToExternal(updated);
   }

   private GenericToken mapToExternal(GenericToken token) {
      // Builds a new token from the mapped attributes rather than modifying the one the repository
      // returned.
      Map<String, Object> attributes = attributeMapping.getMappedAttributes(token);
      return token.toBuilder().mappedAttributes(attributes).build();
   }

   private GenericToken mapToInternal(Map<String, Object> values, GenericToken token) {
      // Copying keeps the caller's token unchanged when the mapping adds attributes.
      GenericToken copy = token.copy();
      attributeMapping.addMappedAttributes(values, copy);
      return copy;
   }

}
