package com.taldezo.iam.plugin.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.domain.model.ConfigTemplateMetaData;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;
import com.taldezo.iam.plugin.framework.misc.PluginFramework;
import com.taldezo.iam.system.config.ConfigFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileLoadingTest {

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

		Path unknown = Files.writeString(dir.resolve("unknown.yaml"),
				config.replace("framework.ExampleGateway", "framework.NoSuchGateway"));
		InitializeException e = assertThrows(InitializeException.class,
				() -> ExampleGateway.load(unknown, ConfigFormat.YAML_FORMAT));
		assertEquals("Class could not be loaded: com.taldezo.iam.plugin.framework.NoSuchGateway",
				e.getMessage().replaceAll(" \\(.*", ""));

		Path missing = Files.writeString(dir.resolve("missing.yaml"), config.replace("name: front door", ""));
		e = assertThrows(InitializeException.class, () -> ExampleGateway.load(missing, ConfigFormat.YAML_FORMAT));
		assertEquals("Mandatory property \"Name\" not configured. [plugin ExampleGateway \"Gateway\", property name]",
				e.getMessage());
	}
}
