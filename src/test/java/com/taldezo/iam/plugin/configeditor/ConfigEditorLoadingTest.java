/*
 * Loads the demo configuration through the editor's ConfigLoader and checks that the five module
 * roots resolve and that the tree validates without a url error. It then empties the H2 Database's
 * mandatory url and puts a value outside the allowed set into adminapp's startPages, both through
 * the editor's change command. After each change the validation service must report the matching
 * error. Validation collects every error into a set, so each check searches that set for its
 * message.
 */
package com.taldezo.iam.plugin.configeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.configeditor.shared.domain.IamModuleConfigRoot;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.configeditor.command.ChangePropertyConfigurationCommand;
import com.taldezo.iam.plugin.configeditor.data.ConfigurableProperty;
import com.taldezo.iam.plugin.configeditor.data.ConfigurablePropertyFactory;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.infrastructure.service.validation.ConfigTreeValidationService;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor's loader reads the instance's active configuration into a plugin tree; a mandatory
 * property emptied, or a list element outside its allowed values set, through the editor's command is refused
 * by the editor's validation.
 */
class ConfigEditorLoadingTest {

	/**
	 * Static, so the static validate helper can pass it to the validation environment as root
	 * directory; it is shared by the whole class.
	 */
	@TempDir
	static Path dir;

	@Test
	void theActiveConfigurationLoadsAsPluginTreeAndAnEmptiedMandatoryPropertyFailsValidation() throws Exception {
		// Same preparation as the editor's job tests: a private copy of the demo configuration and
		// iam system properties pointing at it.
		Path config = Files.copy(Path.of("example-config/instances/demo/iam-config.yaml"), dir.resolve("iam-config.yaml"));
		System.setProperty("iam.config", dir.resolve("medusa-configuration.xml").toString());
		System.setProperty("iam.config.format", "yaml");
		System.setProperty("iam.rootdir", dir.toString());
		System.setProperty("iam.workdir", dir.toString());
		System.setProperty("iam.instance.name", "demo");
		System.setProperty("iam.internal.properties.initialized", "true");

		List<ConfigurationLoadListener.ConfigurationLoadedEvent> loaded = new ArrayList<>();
		ConfigLoader loader = new ConfigLoader();
		loader.addConfigurationLoadListener(new ConfigurationLoadListener() {
			@Override
			public void newConfigurationLoaded(ConfigurationLoadedEvent event) {
				loaded.add(event);
			}

			@Override
			public void failedToLoadConfig(FailedToLoadConfigurationEvent event) {
				// Throwing from the listener makes a failed load fail the test at once, instead of
				// surfacing later as an empty event list.
				throw new AssertionError(event.getException());
			}
		});
		loader.loadActiveConfig();

		assertEquals(ConfigurationLoadListener.ConfigType.ACTIVE, loaded.get(0).getConfigType());
		PluginConfigurationDictionary dictionary = loaded.get(0).getHandler().getDictionary();
		// Order follows IamModuleConfigRoot.values(), and roots missing from this configuration
		// are dropped by the null filter, so the expected list names exactly the five roots the
		// demo file contains.
		List<PluginConfiguration> roots = Arrays.stream(IamModuleConfigRoot.values())
				.map(root -> (PluginConfiguration) dictionary.getByDisplayName(root.getPluginDisplayName()))
				.filter(Objects::nonNull).toList();
		assertEquals(List.of("loginapp", "adminapp", "transaction-approval", "api-policy-service", "servicecontainerapp"),
				roots.stream().map(PluginConfiguration::getPluginDisplayName).toList());
		// A baseline: the url error checked later must be caused by the change, not be present
		// already.
		assertFalse(hasUrlError(validate(roots, dictionary)));

		MutablePluginConfiguration database = dictionary.getByDisplayName("H2 Database");
		ConfigurableProperty url = ConfigurablePropertyFactory.getInstance()
				.createProperties(database, ConfigurationEnvironment.common(), ConfigurationContext.defaultContext()).stream()
				.filter(p -> p.getConfigPropertyName().equals("url")).findFirst().orElseThrow();
		// A null value empties the property through the same command the editor's field uses.
		ChangePropertyConfigurationCommand.builder().property(url).newValue(null).build().execute();

		assertTrue(hasUrlError(validate(roots, dictionary)));

		// A list element outside the property's allowed values is refused; the allowed one before it passes.
		ConfigurableProperty startPages = ConfigurablePropertyFactory.getInstance()
				.createProperties(dictionary.getByDisplayName("adminapp"), ConfigurationEnvironment.common(),
						ConfigurationContext.defaultContext()).stream()
				.filter(p -> p.getConfigPropertyName().equals("startPages")).findFirst().orElseThrow();
		// Both elements are strings, but only "listUser" is outside the property's allowed values,
		// so only that one must appear as an invalid value.
		ChangePropertyConfigurationCommand.builder().property(startPages).newValue(List.of("listUsers", "listUser")).build()
				.execute();
		assertTrue(validate(roots, dictionary).stream()
				.anyMatch(e -> String.valueOf(e.getMessage()).contains("Invalid value: \"listUser\"")));
	}

	/**
	 * Validates the whole tree from the given roots and gathers every ConfigurationException into
	 * a set instead of stopping at the first, in the GENERAL environment with no external secret
	 * keys.
	 */
	private static Set<ConfigurationException> validate(List<PluginConfiguration> roots, PluginConfigurationDictionary dictionary) {
		return new ConfigTreeValidationService(roots, ConfigurationEnvironment.common(), true).validateTreeAndCollect(
				dictionary.getConfigurationContexts(),
				ValidationEnvironment.builder().environment(Environment.GENERAL).rootDir(dir).externalSecretsKeys(List.of())
						.instanceEnvironment(ConfigurationEnvironment.common()).build());
	}

	private static boolean hasUrlError(Set<ConfigurationException> errors) {
		// String.valueOf turns a null message into "null", so an error without a message counts as
		// no match instead of throwing.
		return errors.stream().anyMatch(e -> String.valueOf(e.getMessage()).contains("property url"));
	}
}
