/*
 * Defines a plugin configuration for SASL/SCRAM authentication of the Kafka producer, holding a
 * hash algorithm, username and password that the plugin framework fills from the annotated
 * properties. Its one behaviour, getKafkaSettings, hands these three values unchanged to a
 * KafkaSaslScramAuthentication builder, so defaults and required checks come from the property
 * annotations rather than from this class.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.event.kafka;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.KafkaProducerAuthenticationConfig;
import com.taldezo.iam.servicecontainer.api.application.configuration.event.kafka.KafkaSettings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
    description = """
        SASL/SCRAM authentication for Kafka.
        <p>
        SCRAM (Salted Challenge Response Authentication Mechanism) is a SASL authentication method where the client proves
        knowledge of a password without sending the password itself, using a salted hash and a challenge–response exchange.
        </p>
        <p>
        For more information, see <a href="https://kafka.apache.org/41/security/authentication-using-sasl/">Authentication using SASL</a>.
        </p>
        """,
    displayName = "Kafka SASL SCRAM Authentication"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class KafkaSaslScramAuthenticationConfig implements KafkaProducerAuthenticationConfig {

    /**
     * The SHA_256 default applies through the property framework; an instance made with the Lombok
     * builder that omits this value keeps null, and getKafkaSettings passes that null on as is.
     */
    @EnumProperty(
        description = """
            The hash algorithm to use for SCRAM authentication.
            """,
        optional = true,
        defaultValue = "SHA_256"
    )
    private ScramHashAlgorithm hashAlgorithm;
    /**
     * Each *_PROPERTY constant holds the same text as its field name, so renaming a field means
     * changing the matching constant too.
     */
    public static final String SASL_SCRAM_HASH_ALGORITHM_PROPERTY = "hashAlgorithm";

    @StringProperty(
        description = """
            The username for SASL/SCRAM authentication.
            """,
        optional = false
    )
    private String username;
    public static final String SASL_SCRAM_USERNAME_PROPERTY = "username";

    @StringProperty(
        description = """
            The password for SASL/SCRAM authentication.
            """,
        optional = false,
        isSensitive = true
    )
    private String password;
    public static final String SASL_SCRAM_PASSWORD_PROPERTY = "password";

    /**
     * Builds a new settings object on every call from the current field values; nothing is cached
     * or checked here.
     */
    public KafkaSettings getKafkaSettings() {
        return KafkaSaslScramAuthentication.builder()
            .hashAlgorithm(hashAlgorithm)
            .username(username)
            .password(password)
            .build();
    }

}
