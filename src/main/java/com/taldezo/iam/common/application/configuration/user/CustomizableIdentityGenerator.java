/*
 * Creates new user identities from a configurable pattern of fixed text and random parts drawn
 * from built-in or custom alphabets. The pattern and alphabet map are only stored at construction;
 * afterConfigActivation then turns them into a SecretStringGenerator, and generateIdentity needs
 * that generator, so activation must run first. Each identity request draws random candidates and
 * returns the first one the user store does not already know, giving up after a fixed number of
 * attempts.
 */
package com.taldezo.iam.common.application.configuration.user;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotUniqueException;
import com.taldezo.iam.core.domain.model.user.UserIdentityGenerator;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.impl.authen.Alphabet;
import com.taldezo.iam.core.misc.impl.authen.ExtendedStringGenerator;
import com.taldezo.iam.core.misc.impl.authen.StringGeneratorRuntimeException;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Map;

/**
 * A flexible and customizable {@link UserIdentityGenerator}, which generates user identities based on a pattern.
 */
@Plugin(
        description = "Generate a random identity from a customizable pattern of fixed and random components."
)
@NoArgsConstructor(force = true)
public class CustomizableIdentityGenerator implements UserIdentityGenerator {


  /**
   * Passed unchanged to the ExtendedStringGenerator builder on activation; pattern errors
   * therefore surface there, not when this field is set.
   */
  @Setter
  @StringProperty(
      description = "Pattern defining how the string is generated.\n" +
          "<p><b>Pattern syntax:</b><br/>\n" +
          "<code>pattern = fix_part | random_part [fix_part | random_part]*</code><br/>\n" +
          "<code>random_part = {alphabet_name:number_of_characters}</code><br/>\n" +
          "<code>fix_part = any_string_without_'{'</code>\n" +
          "</p>\n" +
          "<p>The <code>alphabet_name</code> refers either to a built-in alphabet (see below)\n" +
          "or to a custom alphabet defined in the separate <b>Alphabets</b> property below.\n" +
          "</p>\n" +
          "<p><b>Examples:</b><br/>\n" +
          "<code>{digits:6}</code> &rarr; 482913<br/>\n" +
          "<code>OTP-{digits:4}</code> &rarr; OTP-4821<br/>\n" +
          "<code>{HEX:8}</code> (with HEX defined in the custom Alphabets property below) &rarr; A9F03C1B\n" +
          "</p>\n" +
          "<p>Built-in and ready-to-use alphabets are:</p>\n" +
          "<ul>\n" +
          "<li>\"<code>digits</code>\" all decimal digits (i.e. the characters 0123456790)</li>\n" +
          "<li>\"<code>lower26</code>\" standard alphabet with 26 lowercase letters (i.e. the characters abcdefghijklmnopqrstuvwxyz)</li>\n" +
          "<li>\"<code>upper26</code>\" standard alphabet with 26 uppercase letters (i.e. the characters ABCDEFGHIJKLMNOPQRSTUVWXYZ)</li>\n" +
          "<li>\"<code>alpha52</code>\" standard alphabet with 26 upper- and 26 lowercase letters (i.e. the characters ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz)</li>\n" +
          "<li>\"<code>distinct</code>\" distinct standard characters: digits, upper- and lowercase letter without the hard to distinguish '0,O,1,l,I'\n" +
          " (i.e. the characters 23456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ)</li>\n" +
          "<li>\"<code>DISTINCT</code>\" distinct standard characters (with uppercase letters): digits and uppercase letter without the hard to distinguish '0,O,1,I'\n" +
          " (i.e. the characters 23456789ABCDEFGHJKLMNPQRSTUVWXYZ)</li>\n" +
          "<li>\"<code>extended</code>\" contains most of the characters visible on a computer keyboard without the hard to distinguish '0,O,1,l,I'\n" +
          " (i.e. the characters +-.,:;$<>()[]{}%&!?/*@#=_23456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ)<br/>\n" +
          "<b>NOTE:</b> Characters in this pattern do not pass the input filter for tokens (OTP, SMS, and alike).\n" +
          " Choose a different pattern for tokens or relax the corresponding pattern (in the Loginapp's security settings). Characters may be blocked by a WAF deny rule.</li>\n" +
          "</ul><p><b>Using custom alphabets:</b><br/>\n" +
          "1. Define an alphabet in the <b>Alphabets</b> property below.<br/>\n" +
          "2. Reference it in the pattern using <code>{alphabet_name:number_of_characters}</code> where the <alphabet_name> is the key of the alphabet in the Alphabets property.\n" +
          "</p>\n",
      optional = true,
      exampleValues = { "{distinct:5}", "user{digits:8}", "{lower26:1}{digits:3}{distinct:3}" },
      defaultValue = "user{digits:8}")
  private String pattern;

  /**
   * Keys here are the names a pattern part refers to, so "{HEX:8}" needs an entry keyed "HEX"; the
   * map is handed to the string generator builder as is and may be null when no custom alphabets
   * are configured.
   */
  @PluginMapProperty(
      optional = true,
      description = "A map of custom alphabets that can be referenced in the <b>Pattern</b> property.\n" +
          "<p><b>How it works:</b><br/>\n" +
          "The map key defines the <code>alphabet_name:number_of_characters</code>.<br/>\n" +
          "The plugin (alphabet) defines the characters used for sampling during random generation.<br/>\n" +
          "The alphabet can then be referenced in the Pattern property above using <code>{alphabet_name:number_of_characters}</code>.\n" +
          "</p>\n" +
          "<p><b>Example configuration:</b><br/>\n" +
          "Key (alphabet_name): <code>HEX</code><br/>\n" +
          "Plugin: Alphabet with the following characters <code>0123456789ABCDEF</code>\n" +
          "</p>\n" +
          "<p><b>Example usage in the Pattern property above:</b><br/>\n" +
          "<code>{HEX:8}</code> &rarr; A9F03C1B<br/>\n" +
          "<code>OTP-{HEX:6}</code> &rarr; OTP-4F9A2C\n" +
          "</p>\n",
      displayName = "Alphabets"
  )
  private Map<String, Alphabet> alphabets;

  // STRING_GENERATOR
  @SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
  private SecretStringGenerator generator;

  /**
   * Caps the uniqueness loop in generateIdentity; for example, a pattern of "{digits:1}" yields
   * only 10 possible identities, so once all 10 exist every draw collides and the call fails after
   * 1000 store lookups.
   */
  private static final int MAX_TRIES = 1000;

  /**
   * The Lombok builder built from this constructor exposes only pattern and alphabets, so the
   * generator cannot be set from outside and is always produced by activation.
   */
  @Builder
  public CustomizableIdentityGenerator(String pattern, Map<String, Alphabet> alphabets) {
    // The value is stored as given; validation waits until afterConfigActivation.
    this.pattern = pattern;
    // The map reference is stored as passed, with no copy made.
    this.alphabets = alphabets;
  }

  /**
   * Initializes the generator from the configuration.
   *
   * @throws InitializeException if the generation pattern is wrong.
   */
  @AfterConfigActivation
  void afterConfigActivation() throws InitializeException {
    // Builds the generator through PluginPropertyBuilderInitializer so pattern and alphabets go
    // through the plugin builder path before generateIdentity runs.
    try {
      // Replaces any earlier generator, so a repeated activation takes up the current pattern and
      // alphabets.
      generator =
          PluginPropertyBuilderInitializer.builder(ExtendedStringGenerator.ExtendedStringGeneratorBuilder.class)
              .pattern(pattern)
              .alphabets(alphabets)
              .build();
    }
    catch (StringGeneratorRuntimeException e) {
      // Only the message of the generator error is carried into the InitializeException; the
      // original exception is not attached as its cause.
      throw new InitializeException(e.getMessage());
    }
  }

  // USER_IDENTITY_GENERATOR

  @Override
  public String generateIdentity(UserStore userStore, Map<String, Object> attributes) {
    // Each iteration costs one store lookup, so a run that fails makes MAX_TRIES lookups before
    // throwing.
    for (int counter = 0; counter < MAX_TRIES; counter++) {
      // Every call draws a fresh random candidate, so repeated collisions do not repeat the same
      // value by design.
      String candidate = generator.createString(null);
      // An empty lookup result means no user holds this identity yet, which is the only case that
      // ends the loop early.
      if (userStore.findByIdentity(candidate).isEmpty()) {
        return candidate;
      }
    }
    // Reached only after all MAX_TRIES candidates collided with existing users.
    throw UserEntityNotUniqueException.userEntityNotUniqueExceptionWithMessage("could not generate user ID");
  }

}
