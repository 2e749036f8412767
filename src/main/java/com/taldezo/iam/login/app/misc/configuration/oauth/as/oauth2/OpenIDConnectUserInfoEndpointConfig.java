/*
 * Holds the settings of an OpenID Connect UserInfo endpoint plugin as three optional lists of
 * claim configurations: standard, custom and distributed. distributedClaims() turns the
 * distributed entries into the domain DistributedClaims object used when the response is built.
 * Two static validators check the raw PluginConfiguration at configuration time. One checks that
 * standard and custom claim names are unique, tolerating duplicates only among conditional claims,
 * and reserves the distributed-claim member names. The other hands the distributed claims to
 * OAuth2ClaimsUniquenessValidator.
 */
package com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2;

import com.taldezo.iam.oauth2.api.application.configuration.openid.claims.OpenIDConnectStandardClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.claims.DistributedClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.claims.GenericCustomClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.openid.claims.OpenIDConnectEmailStandardClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.openid.claims.OpenIDConnectFamilyNameStandardClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.openid.claims.OpenIDConnectGivenNameStandardClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.openid.claims.OpenIDConnectNameStandardClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.openid.claims.OpenIDConnectPhoneNumberStandardClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.openid.claims.OpenIDConnectStringBirthdateStandardClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.openid.claims.OpenIDConnectTypedBirthdateStandardClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.validation.OAuth2ClaimsUniquenessValidator;
import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaim;
import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaims;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Lombok generates a getter for every field, so getDistributedClaims() returns the raw config
 * list, while the hand-written distributedClaims() below returns the converted domain form.
 */
@Plugin(
      description = """
            <p>OpenID Connect UserInfo Endpoint according to the
            <a href="https://openid.net/specs/openid-connect-core-1_0.html#UserInfo" target="_blank">OpenID Connect Specification</a>.</p>
            <p>The endpoint is available under <tt>/&lt;loginapp-uri&gt;/rest/oauth2/authorization-servers/<i>&lt;as-identifier&gt;</i>/userinfo</tt></p>
            <p>The subject claim "<i>sub</i>" will contain the username and always be present in UserInfo Responses. It is not
            possible to overwrite the subject claim.</p>""",
      displayName = "OIDC UserInfo Endpoint"
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
public class OpenIDConnectUserInfoEndpointConfig {
   // this is a subset of all defined claims (standard, non-configurable custom claims may be set though)
   public static final Map<String, String> KNOWN_CLAIM_CONFIG_TO_CLAIM_NAME = Map.ofEntries(
         Map.entry(OpenIDConnectTypedBirthdateStandardClaimConfig.class.getName(), "birthdate"),
         Map.entry(OpenIDConnectStringBirthdateStandardClaimConfig.class.getName(), "birthdate"),
         Map.entry(OpenIDConnectEmailStandardClaimConfig.class.getName(), "email"),
         Map.entry(OpenIDConnectNameStandardClaimConfig.class.getName(), "name"),
         Map.entry(OpenIDConnectFamilyNameStandardClaimConfig.class.getName(), "family_name"),
         Map.entry(OpenIDConnectGivenNameStandardClaimConfig.class.getName(), "given_name"),
         Map.entry(OpenIDConnectPhoneNumberStandardClaimConfig.class.getName(), "phone_number")
   );

   /**
    * The validator looks each entry up in KNOWN_CLAIM_CONFIG_TO_CLAIM_NAME by fully qualified
    * class name. Both birthdate config classes map to "birthdate", so configuring the typed and
    * the string variant together without conditions counts as a duplicate. Standard claim types
    * missing from that map take no part in the uniqueness check.
    */
   @PluginListProperty(
         description = """
               Standard claims according to the <a href="https://openid.net/specs/openid-connect-core-1_0.html#StandardClaims"
               target="_blank">OpenID Connect Standard Claims</a> to add to the UserInfo Response.
               <b>Note:</b> Claims must be unique, therefore adding the same standard claim multiple times will result in
               a runtime error when issuing the response.
               """,
         minElements = 1,
         optional = true
   )
   private List<OpenIDConnectStandardClaimConfig> standardClaims;

   /**
    * This key must equal the field name, because the validator reads the list from the raw
    * configuration by this string rather than through the field.
    */
   private static final String STANDARD_CLAIMS_PROPERTY = "standardClaims";

   /**
    * A custom claim's name comes from its own "claimName" property, unlike standard claims, whose
    * name follows from their class.
    */
   @PluginListProperty(
         description = """
               <p>Custom claims to add to the UserInfo Response.</p>
               <p>Multiple claims with the same name can be configured if each has a claim condition which ensures that only
               one of them will be included at runtime. Configuring a custom claim that results in the same claim name as
               a standard claim will result in a runtime error.</p>
               """,
         minElements = 1,
         optional = true
   )
   private List<GenericCustomClaimConfig> customClaims;

   private static final String CUSTOM_CLAIMS_PROPERTY = "customClaims";

   @PluginListProperty(
         description = "<p><a href=\"https://openid.net/specs/openid-connect-core-1_0.html#AggregatedDistributedClaims\" target=\"_blank\">Distributed Claims</a> to add to the UserInfo Response.</p>" +
               "<p>These claims allow providing a URL to a 3rd party claims provider in the response where additional claims may be obtained.</p>",
         optional = true,
         minElements = 1
   )
   private List<DistributedClaimConfig> distributedClaims;

   private static final String DISTRIBUTED_CLAIMS_PROPERTY = "distributedClaims";

   /**
    * An empty list yields Optional.empty() so callers can leave out the distributed claims section
    * entirely. Otherwise each config becomes one DistributedClaim carrying its claim names and
    * endpoint URL, in list order.
    */
   public Optional<DistributedClaims> distributedClaims() {
      if (distributedClaims.isEmpty()) {
         return Optional.empty();
      }
      List<DistributedClaim> claims = distributedClaims
            .stream()
            .map(c -> new DistributedClaim(c.getClaimNames(), c.getEndpointUrl()))
            .collect(Collectors.toList());
      return Optional.of(new DistributedClaims(claims));
   }

   /**
    * Names of unconditional claims go into seenClaimNames, and names of claims guarded by a
    * claimCondition go into seenClaimNamesWithCondition. An unconditional name clashes with either
    * set, so two conditional claims may share a name but a conditional and an unconditional claim
    * may not. Example: a conditional "email" followed by an unconditional "email" throws at the
    * second one; two conditional "email" claims pass.
    */
   @ConfigurationValidator
   static void validateUniqueCustomClaimNames(PluginConfiguration config, ConfigurationEnvironment env,
         ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
      Set<String> seenClaimNames = new HashSet<>();
      Set<String> seenClaimNamesWithCondition = new HashSet<>();

      List<PluginConfiguration> standardClaims = PluginListPropertyValueReader
            .effectivePluginListPropertyValue(config, STANDARD_CLAIMS_PROPERTY, env, context);
      for (PluginConfiguration standardClaim : standardClaims) {
         // Config classes not in the known map give an empty name and fall through both branches
         // below, so they are never recorded or rejected.
         Optional<String> claimName = getClaimNameForKnownStandardClaim(standardClaim.getPluginClassName());
         // A conditional claim whose name was already seen unconditionally fails this test and
         // reaches the else branch, where it is reported as a duplicate.
         if (isConditional(standardClaim, "claimCondition", env, context) && !alreadySeen(claimName, seenClaimNames)) {
            // we can't decide if this will have a unique name or not, so just assume it to be unique and see if another unconditional claim comes later
            claimName.ifPresent(seenClaimNamesWithCondition::add);
         } else if (claimName.isPresent()) {
            // no condition, ensure it is unique
            if (!seenClaimNames.contains(claimName.get()) && !seenClaimNamesWithCondition.contains(claimName.get())) {
               seenClaimNames.add(claimName.get());
            } else {
               // The error names the standardClaims property and the clashing claim name, so the
               // failing entry can be found in the configuration.
               throw new PropertyConstraintViolationException(STANDARD_CLAIMS_PROPERTY, config, env, context,
                     String.format("Claim names must be unique. Found multiple standard claims with name \"%s\".", claimName.get()));
            }
         }
         // if the claim can be configured we can't decide anything here since the claim name may change at runtime
      }

      // if a customClaim overrides a standard claim, we want it to fail on configuration
      List<PluginConfiguration> customClaims = PluginListPropertyValueReader
            .effectivePluginListPropertyValue(config, CUSTOM_CLAIMS_PROPERTY, env, context);
      for (PluginConfiguration customClaim : customClaims) {
         // The effective value is used, so a name supplied through the environment or context is
         // checked, not only a literal in the configuration.
         String claimName = StringPropertyValueReader
               .effectiveStringConfigValue(customClaim, "claimName", env, context);
         // Custom claims share both sets with the standard claims, so a custom "email" clashes
         // with an unconditional standard "email". A conditional custom claim is still accepted
         // when an earlier conditional claim used the same name.
         if (isConditional(customClaim, "claimCondition", env, context) && !seenClaimNames.contains(claimName)) {
            seenClaimNamesWithCondition.add(claimName);
         } else if (seenClaimNames.contains(claimName) || seenClaimNamesWithCondition.contains(claimName)) {
            // no condition, or condition for same claimName already present, so duplicate found
            throw new PropertyConstraintViolationException(CUSTOM_CLAIMS_PROPERTY, config, env, context,
                  String.format("Claim names must be unique. Custom claim with claim name \"%s\" clashes with another custom or standard claim with the same claim name.", claimName));
         } else {
            // Names recorded here also make every later claim with the same name fail, whether
            // that claim is conditional or not.
            seenClaimNames.add(claimName);
         }
      }

      // explicitly configured distributed claims reserve the "_claim_sources" and "_claim_names" claim names
      List<PluginConfiguration> distributedClaims = PluginListPropertyValueReader
            .effectivePluginListPropertyValue(config, DISTRIBUTED_CLAIMS_PROPERTY, env, context);
      // Only unconditional custom names are checked against the reserved names. The check applies
      // only when at least one distributed claim is configured, and the error is reported on the
      // customClaims property because that is where the clashing name lives.
      if (!distributedClaims.isEmpty() && (seenClaimNames.contains("_claim_sources")
            || seenClaimNames.contains("_claim_names"))) {
         throw new PropertyConstraintViolationException(CUSTOM_CLAIMS_PROPERTY, config, env, context,
               String.format("Claim names must be unique. Distributed claims are explicitly configured but custom claims also contain a claim with the reserved name \"%s\" or \"%s\".",
                     "_claim_sources", "_claim_names"));
      }
   }

   /**
    * Returns an empty Optional for any class name missing from the map, which the validator treats
    * as a claim whose name cannot be known.
    */
   private static Optional<String> getClaimNameForKnownStandardClaim(String claimConfigClassName) {
      return Optional.ofNullable(KNOWN_CLAIM_CONFIG_TO_CLAIM_NAME.get(claimConfigClassName));
   }

   /**
    * Checks the claim names listed inside the distributed claim entries. The check is delegated,
    * with the property key, so the same rule can be reused by other endpoint configurations.
    */
   @ConfigurationValidator
   public static void validateUniqueDistributedClaimNames(PluginConfiguration config, ConfigurationEnvironment env,
         ConfigurationContext context, Environment validationEnvironment) throws PropertyConfigurationException {
      OAuth2ClaimsUniquenessValidator.validateUniqueDistributedClaimNames(config, env, context, DISTRIBUTED_CLAIMS_PROPERTY);
   }

   /**
    * A claim counts as conditional when the named sub-plugin property has a non-null effective
    * value, that is, when a claim condition is configured for it.
    */
   private static boolean isConditional(PluginConfiguration claim, String propertyName, ConfigurationEnvironment env, ConfigurationContext context)
         throws PropertyTypeMismatchException {
      return PluginPropertyValueReader.effectivePluginPropertyValue(claim, propertyName, env, context) != null;
   }

   /**
    * An empty Optional yields false, so a claim with an unknown name is never treated as already
    * seen.
    */
   private static Boolean alreadySeen(Optional<String> claimName, Set<String> seenClaimNames) {
      return claimName.map(seenClaimNames::contains).orElse(false);
   }
}
