/*
 * Tests snippet import into a configuration: once as its own JVM process, run the way the command
 * line runs it, and once through ConfigManipulationService directly to check conflicts and failed
 * modifications. Both read the example configuration and snippet, and the tests only write into
 * the temp directory.
 */
package com.taldezo.iam.plugin.config.manipulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.plugin.framework.ExampleGateway;
import com.taldezo.iam.system.config.ConfigFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigSnippetImporterMainTest {

	/**
	 * Relative paths, so they resolve against the working directory of the test run; the
	 * subprocess gets absolute paths instead.
	 */
	static final Path CONFIG = Path.of("example-config/tools/iam-config.yaml");
	static final Path SNIPPET = Path.of("example-config/tools/snippet.yaml");

	@TempDir
	Path dir;

	@Test
	void importsSnippetWithRenameAndIdSuffixIntoOutputFile() throws Exception {
		Path out = dir.resolve("out.yaml");
		// Kept to prove afterwards that the input file was not written.
		String before = Files.readString(CONFIG);

		// run as the command line runs it, in the output's folder, with an output file named without a folder
		Process tool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), ConfigSnippetImporterMain.class.getName(), CONFIG.toAbsolutePath().toString(),
				SNIPPET.toAbsolutePath().toString(), "rename", "v2", "out.yaml").directory(dir.toFile()).redirectErrorStream(true).start();
		// Reads all output before waitFor(), so a full pipe cannot block the child process; stderr
		// is merged in and shown if the exit code is not 0.
		String output = new String(tool.getInputStream().readAllBytes());
		assertEquals(0, tool.waitFor(), output);

		assertEquals(before, Files.readString(CONFIG), "the config file stays as it was");
		String written = Files.readString(out);
		// The imported id gains the "-v2" suffix, and the conflicting display name is renamed with
		// "-1".
		assertTrue(written.contains("id: greeting-handler-v2") && written.contains("displayName: Hello Handler-1"),
				written);
		ExampleGateway gateway = ExampleGateway.load(out, ConfigFormat.YAML_FORMAT);
		// The imported handler comes after the existing one, and the route is taken over by the
		// imported handler.
		assertEquals(List.of("hello", "good morning"), gateway.handlers.stream().map(h -> h.message).toList());
		assertEquals("good morning", gateway.routes.get("/greeting").message);
	}

	@Test
	void refusesConflictsAndReportsFailedModifications() throws Exception {
		var service = new ConfigManipulationService(CONFIG);
		// In FAIL mode, a display name conflict throws, and the message quotes the name with
		// logSafeQuote.
		var names = assertThrows(DuplicateDisplayNamesDuringSnippetImportException.class,
				() -> service.importConfigurationSnippet(SNIPPET, OnDisplayNameConflict.FAIL, Optional.empty()));
		assertTrue(names.getMessage().contains(": " + LogUtil.logSafeQuote("Hello Handler") + ". "), names.getMessage());

		// The service keeps this imported snippet, so the same import again collides on ids even
		// in RENAME mode.
		service.importConfigurationSnippet(SNIPPET, OnDisplayNameConflict.RENAME, Optional.empty());
		var ids = assertThrows(DuplicateIdsDuringSnippetImportException.class,
				() -> service.importConfigurationSnippet(SNIPPET, OnDisplayNameConflict.RENAME, Optional.empty()));
		assertTrue(ids.getMessage().contains(LogUtil.logSafeQuote("greeting-handler")), ids.getMessage());

		// A copy of the snippet whose destination plugin does not exist.
		Path broken = Files.writeString(dir.resolve("broken.yaml"),
				Files.readString(SNIPPET).replace("destination: gateway", "destination: no-such-plugin"));
		// A fresh service, so the import above does not count; the failure comes back as a result
		// with both modifications FAILED, not as an exception.
		SnippetImportResult result = new ConfigManipulationService(CONFIG)
				.importConfigurationSnippet(broken, OnDisplayNameConflict.RENAME, Optional.empty());
		assertTrue(result.hasFailures());
		assertEquals(List.of(ModificationStatus.FAILED, ModificationStatus.FAILED),
				result.modificationResults().stream().map(ModificationResult::status).toList());
	}
}
