package com.taldezo.iam.common.domain.service.sso;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.RepresenterId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;
import com.taldezo.iam.core.misc.util.ticket.Ticket;

import java.util.Optional;
import java.util.Set;

/**
 * Finds an encoded SSO ticket, checks and decodes it into an SsoTicket, and then builds an
 * authentee from that ticket.
 */
public interface SsoTicketService {

   /**
    * Extracts an SSO-Ticket with the configured extractors.
    *
    * @return A result with either the extracted SsoTicket or a machine-readable error.
    */
   Result<SsoTicket, SsoTicketError> extractSsoTicket();

   /**
    * Extract the {@link Authentee} from the {@link SsoTicket}.
    *
    * @param ssoTicket the SSO ticket.
    * @param usernameTransformation the username transformation to map a username to a user-id.
    * @return the extraction result with the {@link Authentee}, or empty if no authentee could be extracted.
    */
   Optional<ExtractionResult> extractAuthentee(SsoTicket ssoTicket, UsernameTransformation usernameTransformation);

   /**
    * The sso ticket holds all information needed to represent a user.
    *
    * @param username The username provided by the ticket. Can be mapped to a user-id.
    * @param representerId The representer ID read from the ticket. Can be used as permission entity for the user.
    * @param roles A set of roles provided by the ticket. Must be mapped to valid iam roles.
    * @param contextData a set of context data provided by the ticket.
    * @param ticket the decoded ticket.
    */
   record SsoTicket(ProvidedUsername username, Optional<RepresenterId> representerId, Set<Role> roles, Set<ContextDataEntry> contextData,
                    Ticket ticket) {}

   /**
    * Describes the failure of a {@link #extractSsoTicket} action.
    *
    * @param error The machine-readable type of the error.
    * @param userIdentity The user identity read from the ticket if present and valid. Can be used when a user identity is needed even when
    * the ticket verification failed.
    */
   record SsoTicketError(SsoTicketErrorType error, Optional<UserIdentity> userIdentity) {

      /**
       * Used once the username is read, so callers can still name the user after a later check
       * fails.
       */
      public static SsoTicketError ticketError(SsoTicketErrorType error, UserIdentity userIdentity) {
         return new SsoTicketError(error, Optional.of(userIdentity));
      }

      /**
       * Used when no user can be named: the ticket is missing, cannot be decoded, has expired or
       * was replayed.
       */
      public static SsoTicketError ticketError(SsoTicketErrorType error) {
         return new SsoTicketError(error, Optional.empty());
      }

      /**
       * Enumeration of all possible errors that can occur while extracting the sso ticket.
       */
      public enum SsoTicketErrorType {
         /**
          * None of the configured extractors delivered an encoded ticket.
          */
         SSO_TOKEN_MISSING,
         /**
          * Covers every failure once a ticket was found: decoding, expiry, replay, username and
          * representer ID checks.
          */
         SSO_TOKEN_VERIFICATION_FAILED
      }
   }

   /**
    * The user identity is kept here and also inside the authentee.
    */
   record ExtractionResult(Authentee authentee, UserIdentity userIdentity) {

      /**
       * The identity is taken from the authentee, so both fields always agree.
       */
      public static ExtractionResult successfulExtraction(Authentee authentee) {
         return new ExtractionResult(authentee, authentee.userIdentity());
      }
   }
}
