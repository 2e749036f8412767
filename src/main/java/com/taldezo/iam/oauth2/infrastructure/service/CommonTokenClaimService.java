/*
 * Helps build JWT claim sets. One method turns a list of user claim extractors into the claims
 * they produce. The other merges default and client-specific claims into a JWTClaimsSet builder,
 * dropping any default claim that a client claim overrides or whose name is in the reserved set
 * given to the constructor. Both methods are package-private.
 */
package com.taldezo.iam.oauth2.infrastructure.service;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.claims.ClaimSet;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.nimbusds.jwt.JWTClaimsSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Common functionality for processing token claims.
 */
public final class CommonTokenClaimService {

   private static final ELogger LOG = ELoggerFactory.getLogger(CommonTokenClaimService.class);

   /**
    * Holds the names that default claims may not use. They are checked with contains, so a name
    * must match exactly to count as reserved.
    */
   private final Collection<String> iamReservedClaims;

   public CommonTokenClaimService(Collection<String> iamReservedClaims) {
      this.iamReservedClaims = iamReservedClaims;
   }

   /**
    * Extractors run in list order, and an extractor returning an empty Optional adds nothing. An
    * empty extractor list, or one where every result is empty, gives an empty list.
    */
   List<Claim<?>> extractCustomClaimValues(List<UserClaimExtractor<?>> customClaimsExtractors,
                                           PersistentUser persistentUser,
                                           OAuth2TokenClaimData tokenInfo) {
      return customClaimsExtractors
            .stream()
            .map(extractor -> extractor.extract(persistentUser, tokenInfo))
            .flatMap(Optional::stream)
            .collect(Collectors.toList());
   }

   void combineDefaultAndClientSpecificClaims(JWTClaimsSet.Builder jwtClaimsSet,
                                              List<Claim<?>> defaultClaims,
                                              List<Claim<?>> clientSpecificClaims) {

      // Client-specific claims take precedence over default claims. If a default claim name is the same as a
      // client-specific claim name, the default claim will be ignored.
      Set<String> clientClaimNames = clientSpecificClaims.stream().map(Claim::name).collect(Collectors.toSet());
      // For example, take client claims a and b and default claims b, c and d, with d reserved.
      // The result is a, b with the client value, and c, while d is logged and dropped. Only
      // default claims are checked against the reserved names.
      List<Claim<?>> combinedClaims = new ArrayList<>(clientSpecificClaims);
      defaultClaims.stream()
            .filter(claim -> !clientClaimNames.contains(claim.name()))
            .filter(this::isNotReservedClaim)
            .forEach(combinedClaims::add);

      // Each claim's value is converted to its JSON-serializable form before it is set on the
      // builder. Names that are still repeated, such as two client claims sharing a name, pass
      // through verifyUniqueClaims before they reach the builder.
      ClaimSet.verifyUniqueClaims(combinedClaims)
            .forEach(claim -> jwtClaimsSet.claim(claim.name(), claim.value().toJSONSerializable()));
   }

   private boolean isNotReservedClaim(Claim<?> claim) {
      boolean reserved = iamReservedClaims.contains(claim.name());
      if (reserved) {
         // Logs at info level and returns false, so the filter in the merge silently drops this
         // one claim while the other claims are still added.
         LOG.info(String.format("Ignoring custom claim %s because it is a reserved claim.", LogUtil.quote(claim.name())));
         return false;
      }

      return true;
   }
}
