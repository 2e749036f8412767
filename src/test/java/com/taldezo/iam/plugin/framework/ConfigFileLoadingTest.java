/*
 * Loads configuration files through the plugin framework and checks the resulting plugins and
 * errors. It covers the example gateway from both XML and YAML, and an XML template whose metadata
 * must survive a write and reread. It also checks the errors for an unknown plugin class and for a
 * missing mandatory property. Two validators are checked with properties that use a [FILE] prefix
 * to point at files holding the value; the plugin helper writes a one-plugin YAML file into the
 * temporary directory and loads it as a dictionary entry for them.
 */
package com.taldezo.iam.plugin.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.taldezo.iam.core.misc.util.crypto.keystore.JavaKeystoreConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.domain.model.ConfigTemplateMetaData;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;
import com.taldezo.iam.plugin.framework.misc.PluginFramework;
import com.taldezo.iam.plugin.framework.misc.util.PluginConfigurationDictionaryUtils;
import com.taldezo.iam.system.config.ConfigFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileLoadingTest {

	/**
	 * The YAML example, which the error test also edits as text.
	 */
	static final Path YAML = Path.of("example-config/tools/iam-config.yaml");

	@TempDir
	Path dir;

	@Test
	void loadsXmlAndYamlConfigIntoPluginTree() throws Exception {
		ExampleGateway xml = ExampleGateway.load(Path.of("example-config/tools/medusa-configuration.xml"),
				ConfigFormat.XML_FORMAT);
		assertEquals("front door", xml.name);
		assertEquals(List.of("hello"), xml.handlers.stream().map(h -> h.message).toList());
		assertEquals("bye", xml.routes.get("/bye").message);

		ExampleGateway yaml = ExampleGateway.load(YAML, ConfigFormat.YAML_FORMAT);
		assertEquals("front door", yaml.name);
		assertEquals(List.of("hello"), yaml.handlers.stream().map(h -> h.message).toList());
	}

	@Test
	void keepsTheTemplateMetaDataWhenAnXmlConfigIsWrittenAgain() throws Exception {
		MedusaConfigurationElement template = PluginFramework.getConfigReader(ConfigFormat.XML_FORMAT)
				.readFromFile(Path.of("src/main/resources/iam-resources/config/templates/adminapp.xml").toFile());
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Writes the parsed template to memory and reads it back, so the metadata checked below
		// has passed through the writer.
		PluginFramework.getConfigWriter(ConfigFormat.XML_FORMAT).write(template, written);

		ConfigTemplateMetaData metaData = PluginFramework.getConfigReader(ConfigFormat.XML_FORMAT)
				.read(new ByteArrayInputStream(written.toByteArray())).getTemplateMetaData().orElseThrow();
		assertEquals("Adminapp on H2", metaData.getName());
		assertEquals(template.getTemplateMetaData().orElseThrow().getDescription(), metaData.getDescription());
		assertEquals(List.of("adminapp", "h2"), List.copyOf(metaData.getTags()));
	}

	@Test
	void refusesUnknownPluginClassAndMissingMandatoryProperty() throws Exception {
		String config = Files.readString(YAML);

		// Swapping the class name in the type makes the plugin class unknown.
		Path unknown = Files.writeString(dir.resolve("unknown.yaml"),
				config.replace("framework.ExampleGateway", "framework.NoSuchGateway"));
		InitializeException e = assertThrows(InitializeException.class,
				() -> ExampleGateway.load(unknown, ConfigFormat.YAML_FORMAT));
		// replaceAll drops everything from the first space followed by a parenthesis, so only the
		// fixed start of the message is compared.
		assertEquals("Class could not be loaded: com.taldezo.iam.plugin.framework.NoSuchGateway",
				e.getMessage().replaceAll(" \\(.*", ""));

		// Removing the name line leaves the mandatory Name property unset. The message names the
		// plugin class, its display name and the property.
		Path missing = Files.writeString(dir.resolve("missing.yaml"), config.replace("name: front door", ""));
		e = assertThrows(InitializeException.class, () -> ExampleGateway.load(missing, ConfigFormat.YAML_FORMAT));
		assertEquals("Mandatory property \"Name\" not configured. [plugin ExampleGateway \"Gateway\", property name]",
				e.getMessage());
	}

	@Test
	void validatesAStringPropertyWithTheContentOfTheFileItNames() throws Exception {
		// The key file holds 32 bytes in Base64, which is 44 characters. The [FILE] prefix and
		// path tell the validator to take the file's content as the property value.
		Path key = Files.writeString(dir.resolve("key"), Base64.getEncoder().encodeToString(new byte[32]));
		Airlock2FASettings.validateEncryptionKey(plugin(Airlock2FASettings.class, "payloadEncryptionKey: \"[FILE]" + key + "\""),
				ConfigurationEnvironment.common(), ConfigurationContext.defaultContext(), Environment.CURRENT_VM);
	}

	@Test
	void validatesAPasswordPropertyWithTheContentOfTheFileItNames() throws Exception {
		Path keystore = dir.resolve("keystore.jks");
		// An empty JKS keystore is stored with the same password the password file holds, so the
		// password read from that file opens the keystore.
		KeyStore jks = KeyStore.getInstance("JKS");
		jks.load(null, null);
		try (OutputStream out = Files.newOutputStream(keystore)) {
			jks.store(out, "keystore-secret".toCharArray());
		}
		Path password = Files.writeString(dir.resolve("password"), "keystore-secret");
		JavaKeystoreConfig.validateJavaKeystore(plugin(JavaKeystoreConfig.class, "keystoreFile: \"" + keystore
				+ "\", keystorePassword: \"[FILE]" + password + "\""), ConfigurationEnvironment.common(),
				ConfigurationContext.defaultContext(), Environment.CURRENT_VM);
	}

	/** The configuration of a plugin of the class with the properties (YAML), as loaded from a config file. */
	private PluginConfiguration plugin(Class<?> type, String properties) throws Exception {
		// createTempFile gives each call its own file name. The plugin's id plugin is also the key
		// passed to getByUuid, and the properties text goes inside braces as a YAML flow map.
		Path file = Files.writeString(Files.createTempFile(dir, "plugin", ".yaml"), """
				schemaVersion: iam.taldezo.com/v1.1
				type: IamConfig
				metadata:
				  iamVersion: "8.6"
				spec:
				  - id: plugin
				    displayName: Plugin
				    type: %s
				    properties: {%s}
				""".formatted(type.getName(), properties));
		return PluginConfigurationDictionaryUtils.loadDictionaryFromFile(file, ConfigFormat.YAML_FORMAT, Optional::empty,
				ConfigurationEnvironment::common).getByUuid("plugin");
	}
}
