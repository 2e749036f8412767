/*
 * Tests connecting plugins to the "gateway" plugin's properties: a single property, a map entry by
 * key, and list positions by INSERT_BEFORE, INSERT_AFTER, INDEX and APPEND. The runs go through
 * PluginConnecterMain's positional arguments, and the refusals go through
 * ConfigManipulationService. connect() fills the eleven arguments and leaves the output empty, so
 * the given file is changed in place.
 */
package com.taldezo.iam.plugin.config.manipulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.framework.ExampleGateway;
import com.taldezo.iam.system.config.ConfigFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginConnecterMainTest {

	static final Path CONFIG = Path.of("example-config/tools/iam-config.yaml");

	@TempDir
	Path dir;

	@Test
	void connectsPluginToPropertyMapAndListPositions() throws Exception {
		// Works on a copy, so the example configuration stays as it is.
		Path first = Files.copy(CONFIG, dir.resolve("first.yaml"));
		connect("plugin", first, "bye-handler", "fallback", "", "", "");
		connect("to-map", first, "admin-handler", "routes", "", "", "/admin");
		connect("to-list", first, "bye-handler", "handlers", "INSERT_BEFORE", "hello-handler", "");
		connect("to-list", first, "admin-handler", "handlers", "INSERT_AFTER", "bye-handler", "");
		ExampleGateway gateway = ExampleGateway.load(first, ConfigFormat.YAML_FORMAT);
		assertEquals("bye", gateway.fallback.message);
		assertEquals("admin", gateway.routes.get("/admin").message);
		// The list starts as [hello]; bye goes before hello, giving [bye, hello], then admin goes
		// after bye, giving [bye, admin, hello].
		assertEquals(List.of("bye", "admin", "hello"), messages(gateway));

		Path second = dir.resolve("second.yaml");
		// Reads the example file and writes to second; INDEX 0 gives [bye, hello], and APPEND in
		// place then adds admin at the end.
		PluginConnecterMain.main("to-list", CONFIG.toString(), second.toString(), "bye-handler", "gateway",
				"handlers", "", "", "INDEX", "0", "");
		connect("to-list", second, "admin-handler", "handlers", "APPEND", "", "");
		assertEquals(List.of("bye", "hello", "admin"), messages(ExampleGateway.load(second, ConfigFormat.YAML_FORMAT)));
	}

	@Test
	void refusesWrongPropertyTypeBadIndexDuplicateAndMissingPlugin() {
		var service = new ConfigManipulationService(CONFIG);
		// A list property connected as a single property, and index 2 on a one-element list, are
		// unskippable errors.
		assertThrows(UnskippableConfigManipulationException.class,
				() -> service.connect(info("bye-handler", "handlers")));
		assertThrows(UnskippableConfigManipulationException.class,
				() -> service.insertAtIndex(info("bye-handler", "handlers"), 2));
		// A plugin that is already in the list, or a source plugin that does not exist, is a
		// skippable error.
		assertThrows(SkippableConfigManipulationException.class,
				() -> service.appendToList(info("hello-handler", "handlers")));
		assertThrows(SkippableConfigManipulationException.class,
				() -> service.connectToMap(info("no-such-plugin", "routes"), "/x"));
	}

	/**
	 * Positions: mode, file, empty output (so the file changes in place), source, target
	 * "gateway", property, two empty arguments, list mode, list argument, map key.
	 */
	private static void connect(String mode, Path file, String source, String property, String listMode,
			String listArgument, String mapKey) {
		PluginConnecterMain.main(mode, file.toString(), "", source, "gateway", property, "", "", listMode,
				listArgument, mapKey);
	}

	private static ConnectInfo info(String source, String property) {
		// Always targets "gateway" in the common environment and the default context.
		return new ConnectInfo(source, "gateway", property, ConfigurationEnvironment.common(),
				ConfigurationContext.defaultContext());
	}

	private static List<String> messages(ExampleGateway gateway) {
		return gateway.handlers.stream().map(h -> h.message).toList();
	}
}
