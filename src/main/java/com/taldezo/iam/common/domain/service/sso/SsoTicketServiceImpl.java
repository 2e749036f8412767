/*
 * Turns an encoded SSO ticket into an SsoTicket and then into an Authentee. extractSsoTicket takes
 * the first encoded string any ticket extractor offers, decodes it, and rejects it if it is
 * undecodable or expired. When a replay store is configured, it also rejects a ticket that was
 * already consumed and records each new one. It then checks the username and the representer ID
 * against the representation setting before it collects roles and context data. extractAuthentee
 * works on that result: it builds the UserIdentity from a configured provided-username key or
 * through the username transformation, adds any representer ID, and wraps the identity with roles
 * and context data.
 */
package com.taldezo.iam.common.domain.service.sso;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.RepresenterId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;
import com.taldezo.iam.common.domain.model.authentication.AuthenteeImpl;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl;
import com.taldezo.iam.common.domain.model.sso.SsoTicketContextDataExtractor;
import com.taldezo.iam.common.domain.model.sso.SsoTicketExtractor;
import com.taldezo.iam.common.domain.model.sso.SsoTicketRoleExtractor;
import com.taldezo.iam.common.domain.model.sso.SsoTicketStepSettings;
import com.taldezo.iam.common.domain.model.transform.TransformWithLogContextUpdate;
import com.taldezo.iam.common.domain.service.sso.SsoTicketService.SsoTicketError.SsoTicketErrorType;
import com.taldezo.iam.core.misc.authen.LogTypes;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketDecoder;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;

public final class SsoTicketServiceImpl implements SsoTicketService {

   private static final ELogger LOG = ELoggerFactory.getLogger(SsoTicketServiceImpl.class);

   /**
    * Tried in list order, and the first extractor that returns a value wins, so the order of this
    * list sets the priority between ticket sources.
    */
   private final List<SsoTicketExtractor> ticketExtractors;
   private final TicketDecoder ticketDecoder;
   /**
    * When empty, replay checking is skipped entirely; when present, every decoded, unexpired
    * ticket is recorded as consumed.
    */
   private final Optional<AcceptedSsoTicketService> acceptedSsoTicketService;
   private final List<SsoTicketRoleExtractor> roleExtractors;
   private final List<SsoTicketContextDataExtractor> contextDataExtractors;
   private final SsoTicketStepSettings settings;

   @Inject
   @Builder
   public SsoTicketServiceImpl(List<SsoTicketExtractor> ticketExtractors, TicketDecoder ticketDecoder,
                               Optional<AcceptedSsoTicketService> acceptedSsoTicketService, List<SsoTicketRoleExtractor> roleExtractors,
                               List<SsoTicketContextDataExtractor> contextDataExtractors, SsoTicketStepSettings settings) {

      this.ticketExtractors = ticketExtractors;
      this.ticketDecoder = ticketDecoder;
      this.acceptedSsoTicketService = acceptedSsoTicketService;
      this.roleExtractors = roleExtractors;
      this.contextDataExtractors = contextDataExtractors;
      this.settings = settings;
   }

   @Override
   public Result<SsoTicket, SsoTicketError> extractSsoTicket() {
      Optional<String> encodedTicket = extractTicket();

      if (encodedTicket.isEmpty()) {
         LOG.info("No SSO ticket extracted.");
         return Result.failure(SsoTicketError.ticketError(SsoTicketErrorType.SSO_TOKEN_MISSING));
      }

      // Decoding failures are logged inside decodeTicket, so only the outcome is handled here.
      Optional<Ticket> ticket = decodeTicket(encodedTicket.get());

      // Undecodable and expired tickets both map to VERIFICATION_FAILED without a user identity,
      // because the username has not been read yet.
      if (ticket.isEmpty() || isExpired(ticket.get())) {
         return Result.failure(SsoTicketError.ticketError(SsoTicketErrorType.SSO_TOKEN_VERIFICATION_FAILED));
      }

      // Checking and storing run under one lock, so two requests carrying the same ticket cannot
      // both pass the check before either stores it. The ticket is recorded before the username
      // and representer checks below, so a ticket that fails those checks is still consumed.
      if (acceptedSsoTicketService.isPresent()) {
         // One lock for all instances, since the services may be built anew for each request.
         synchronized (SsoTicketServiceImpl.class) {
            // Reject ticket if it is a replay attack
            if (acceptedSsoTicketService.get().alreadyAccepted(ticket.get())) {
               LOG.info("Rejecting SSO ticket because it has already been consumed.");
               return Result.failure(SsoTicketError.ticketError(SsoTicketErrorType.SSO_TOKEN_VERIFICATION_FAILED));
            }

            // Store other valid tickets so that they are not accepted again
            acceptedSsoTicketService.get().accept(ticket.get());
         }
      }

      // Requires exactly one value under the configured username key; see readValueFromTicket.
      Optional<ProvidedUsername> username = readUsernameFromTicket(ticket.get());

      if (username.isEmpty()) {
         LOG.info("Could not read username from ticket.");
         return Result.failure(SsoTicketError.ticketError(SsoTicketErrorType.SSO_TOKEN_VERIFICATION_FAILED));
      }

      Optional<RepresenterId> representerId = readRepresenterIdFromTicket(ticket.get());

      // In representation mode a representer ID is mandatory. The error still carries an identity
      // built from the username, so callers know whose ticket failed.
      if (settings.isRepresentation() && representerId.isEmpty()) {
         LOG.info("Could not read representer ID from ticket.");
         return Result.failure(
               SsoTicketError.ticketError(SsoTicketErrorType.SSO_TOKEN_VERIFICATION_FAILED, toUserIdentity(username.get(), representerId)));
      }

      // The reverse rule: without representation, a ticket that yields a representer ID is
      // rejected.
      if (!settings.isRepresentation() && representerId.isPresent()) {
         LOG.info("Non-representation SSO ticket must not contain representer ID.");
         return Result.failure(
               SsoTicketError.ticketError(SsoTicketErrorType.SSO_TOKEN_VERIFICATION_FAILED, toUserIdentity(username.get(), representerId)));
      }

      return Result.result(new SsoTicket(username.get(), representerId, extractRoles(ticket.get()), extractContextData(ticket.get()), ticket.get()));
   }

   /**
    * The UserId is taken verbatim from the provided username, with no username transformation,
    * because this identity only accompanies an error.
    */
   private static UserIdentity toUserIdentity(ProvidedUsername username, Optional<RepresenterId> representerId) {
      return new UserIdentity(UserId.userId(username.getValue()), username, representerId);
   }

   /**
    * Extracts the encoded ticket using the configured ticket extractors.
    *
    * @return the encoded ticket.
    */
   private Optional<String> extractTicket() {
      for (SsoTicketExtractor extractor : ticketExtractors) {
         Optional<String> encodedTicket = extractor.extract();
         if (encodedTicket.isPresent()) {
            return encodedTicket;
         }
      }
      LOG.debug("None of the configured ticket extractors could provide a ticket.");
      return Optional.empty();
   }

   /**
    * Decodes a ticket from an encoded string.
    *
    * @param encodedTicket the ticket to decode.
    * @return the decoded ticket, or empty if decoding failed.
    */
   private Optional<Ticket> decodeTicket(String encodedTicket) {
      try {
         // An empty urlEncoding setting passes a null charset name to the decoder. A null result
         // from decode also becomes empty.
         return Optional.ofNullable(ticketDecoder.decode(encodedTicket, settings.urlEncoding().map(Charset::toString).orElse(null)));
      } catch (TicketEncodingException e) {
         // The exception is logged and swallowed, so the caller sees only an empty result.
         LOG.info("Failed to decode SSO ticket: " + e.getMessage() + " - " + e.getCause());
      }
      return Optional.empty();
   }

   /**
    * Checks if the ticket has expired and returns its result.
    *
    * @param ticket the ticket to be checked
    * @return true if the ticket has expired and false if it has not.
    */
   private boolean isExpired(Ticket ticket) {
      if (ticket.hasTicketExpired()) {
         LOG.info(String.format("Rejected expired SSO ticket (valid until %s).", ticket.getExpiryDate()));
      }

      return (ticket.hasTicketExpired());
   }

   /**
    * Reads the Username from the ticket.
    *
    * @param ticket the ticket to extract the username from
    * @return the username for this ticket or {@link Optional#empty()}.
    */
   private Optional<ProvidedUsername> readUsernameFromTicket(Ticket ticket) {
      // The username key is configurable, while the representer ID is always read from the fixed
      // key "representerId".
      return readValueFromTicket(ticket, settings.usernameTicketKey()).map(ProvidedUsername::providedUsernameOf);
   }

   /**
    * Reads the representer ID from the ticket.
    *
    * @param ticket the ticket to extract the representer ID from.
    * @return the representer ID or {@link Optional#empty()}.
    */
   private Optional<RepresenterId> readRepresenterIdFromTicket(Ticket ticket) {
      // Like the username, a representer ID counts only when exactly one value is present.
      return readValueFromTicket(ticket, "representerId").map(RepresenterId::new);
   }

   /**
    * Extracts a set of roles from the ticket.
    *
    * @return all roles found in the ticket. If the extractors could not extract any roles, an empty set will be returned.
    */
   private Set<Role> extractRoles(Ticket ticket) {
      // Roles from all extractors are merged into one set, so the same role from two extractors
      // appears once.
      return roleExtractors.stream().flatMap(extractor -> extractor.extract(ticket).stream()).collect(Collectors.toSet());
   }

   /**
    * Extracts a set of context data from the ticket.
    *
    * @param ticket the sso ticket to extract the data from.
    * @return the extracted context data.
    */
   private Set<ContextDataEntry> extractContextData(Ticket ticket) {

      // Entries are merged by key, and on a clash the later extractor's entry wins. For example,
      // if one extractor gives (lang, de) and a later one gives (lang, en), only (lang, en) is
      // kept. Set.copyOf returns an unmodifiable set.
      return Set.copyOf(contextDataExtractors.stream()
            .flatMap(extractor -> extractor.extract(ticket).stream())
            .collect(Collectors.toMap(ContextDataEntry::key, Function.identity(), (c1, c2) -> c2))
            .values());

   }

   /**
    * Returns a value only when the key exists with exactly one value. A missing key, several
    * values, or a null first value all give empty.
    */
   private static Optional<String> readValueFromTicket(Ticket ticket, String key) {
      KeyMultiValue value = ticket.getValueForName(key);
      if (value != null && value.getNumberOfValues() == 1) {
         return Optional.ofNullable(value.getFirstValue());
      }

      return Optional.empty();
   }

   @Override
   public Optional<ExtractionResult> extractAuthentee(SsoTicket ssoTicket, UsernameTransformation usernameTransformation) {
      // The cast selects the private overload that takes a Function. Because the result is wrapped
      // with Optional.of, this path always yields a present UserId, and a null from the
      // transformation would throw NullPointerException.
      return extractAuthentee(ssoTicket,
            (Function<ProvidedUsername, Optional<UserId>>) providedUsername -> Optional.of(
                  TransformWithLogContextUpdate.transformAndUpdateLogContext(usernameTransformation, providedUsername)));
   }

   private Optional<ExtractionResult> extractAuthentee(SsoTicket ssoTicket, Function<ProvidedUsername, Optional<UserId>> usernameTransformation) {
      // The username is read again here, trimmed, so a blank value counts as missing. Unlike
      // readValueFromTicket, this takes the first value even when the key has several.
      Optional<ProvidedUsername> ticketUsername = ssoTicket.ticket()
            .getFirstValueForName(settings.usernameTicketKey())
            .map(StringUtils::trimToNull)
            .map(ProvidedUsername::providedUsernameOf);
      if (ticketUsername.isEmpty()) {
         LOG.warn(LogTypes.AUTHENTICATION_FAILED_SAT,
               "Received valid SSO ticket without a username. Expected key for user name is \"" + settings.usernameTicketKey() +
                     "\". Rejecting SSO ticket.");
         return Optional.empty();
      }

      // With a provided-username key configured, the UserId is the raw ticket username, and the
      // provided username comes from that key if the ticket has it. For example, username u1 with
      // the key set to Alias gives UserId u1 and provided username Alias. Without the key, the
      // transformation produces the UserId. Either way, a representer ID is added afterwards.
      Optional<UserIdentity> userIdentity = settings.providedUsernameKey()
            .map(puk -> userIdentityWithProvidedUsername(ticketUsername.get(), ssoTicket.ticket(), puk))
            .orElseGet(() -> userIdentityWithTransformation(ticketUsername.get(), usernameTransformation))
            .map(uid -> addRepresenterId(uid, ssoTicket.ticket()));

      if (userIdentity.isEmpty()) {
         return Optional.empty();
      }

      // The transformation is applied again, to the SsoTicket's own username, whichever branch
      // built the identity; its value only decides whether extraction continues.
      Optional<UserId> transformedUsername = usernameTransformation.apply(ssoTicket.username());
      if (transformedUsername.isEmpty()) {
         return Optional.empty();
      }

      ContextData contextData = transformContextDataEntriesToContextData(ssoTicket);

      // Roles come from the SsoTicket unchanged, and the ExtractionResult's identity is the
      // authentee's identity.
      Authentee authentee = new AuthenteeImpl(userIdentity.get(), ssoTicket.roles(), contextData);
      return Optional.of(ExtractionResult.successfulExtraction(authentee));
   }

   private static ContextDataImpl transformContextDataEntriesToContextData(SsoTicket ssoTicket) {
      // Collectors.toMap without a merge function throws on duplicate keys, but extractContextData
      // has already made keys unique.
      return new ContextDataImpl(ssoTicket.contextData().stream().collect(Collectors.toMap(ContextDataEntry::key, ContextDataEntry::value)));
   }

   private static UserIdentity addRepresenterId(UserIdentity uid, Ticket ssoTicket) {
      // Uses the first representerId value if any; otherwise the identity is returned unchanged.
      return ssoTicket.getFirstValueForName("representerId").map(RepresenterId::new).map(uid::withRepresenter).orElse(uid);
   }

   private static Optional<UserIdentity> userIdentityWithProvidedUsername(ProvidedUsername ticketUsername, Ticket ssoTicket, String puk) {
      // No transformation is applied: the UserId equals the ticket username.
      return Optional.of(new UserIdentity(UserId.userId(ticketUsername.getValue()),
            ssoTicket.getFirstValueForName(puk).map(ProvidedUsername::providedUsernameOf).orElse(ticketUsername)));
   }

   private static Optional<UserIdentity> userIdentityWithTransformation(ProvidedUsername ticketUsername,
                                                                        Function<ProvidedUsername, Optional<UserId>> usernameTransformation) {
      // An empty transformation result makes the identity empty, which ends extractAuthentee with
      // empty.
      return usernameTransformation.apply(ticketUsername).map(tu -> new UserIdentity(tu, ticketUsername));
   }

}
