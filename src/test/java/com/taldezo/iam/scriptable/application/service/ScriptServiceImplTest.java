/*
 * Loads a scriptable step's configuration from YAML text built around a given Lua script, with
 * namespace hello, one secret and two required typed outputs, then lets Guice wire the step's
 * module to obtain the ScriptService. The single test runs a series of scripts through that
 * service. It checks that output keys come back prefixed by the namespace and that undeclared,
 * mistyped or missing outputs fail. It also checks that an exit code surfaces, that a missing
 * entry function is named in the error, and that io and os.execute are absent.
 */
package com.taldezo.iam.scriptable.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.taldezo.iam.common.infrastructure.factory.PluginConfigToLogicModule;
import com.taldezo.iam.common.infrastructure.plugin.PluginRepository;
import com.taldezo.iam.flow.shared.application.configuration.step.ScriptableStepConfig;
import com.taldezo.iam.flow.shared.infrastructure.factory.step.ScriptableStepModule;
import com.taldezo.iam.plugin.framework.PluginConfigs;
import com.taldezo.iam.scriptable.domain.service.ScriptError;
import com.taldezo.iam.scriptable.domain.service.ScriptService;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The script service of a scriptable step, wired by the step's module, running real Lua scripts. */
class ScriptServiceImplTest {

	/**
	 * An instance field, so each test gets a fresh directory for PluginConfigs.load.
	 */
	@TempDir
	Path dir;

	@Test
	void runsTheScriptWithInputsAndSecretsAndChecksItsOutputs() throws Exception {
		// Outputs come back keyed with the namespace prefix, so greeting becomes hello:greeting;
		// string.len("Ada") gives 3, which is returned as a Long.
		var outputs = service("""
				function iam_on_step_init()
				  local name = iam.input_map["name"]
				  return { greeting = "Hello " .. name .. " (" .. iam.secrets:get("api") .. ")", length = string.len(name) }
				end""").executeScript(Map.of("name", "Ada"));
		assertEquals(Map.of("hello:greeting", "Hello Ada (s3cret)", "hello:length", 3L), outputs.get());

		// One undeclared key makes the whole result a failure rather than a partial success.
		ScriptError undeclared = service("function iam_on_step_init() return { greeting = 'x', length = 1, extra = true } end")
				.executeScript(Map.of()).getFailure();
		assertTrue(undeclared.getErrorMessage().startsWith("Invalid script output"), undeclared.getErrorMessage());
		// os.exit(3) comes back as a failure carrying exit code 3.
		assertEquals(Optional.of(3), service("function iam_on_step_init() os.exit(3) end").executeScript(Map.of()).getFailure().getExitCode());
		assertTrue(service("function iam_on_step_init() return { length = 'three' } end").executeScript(Map.of()).isFailure(),
				"wrong type and missing required output");
		// A script defining no iam_on_step_init fails with a message naming the missing function.
		assertTrue(service("return 1").executeScript(Map.of()).getFailure().getErrorMessage().contains("iam_on_step_init"));
		// Both type calls yield nil, so the greeting reads "nil nil".
		assertEquals("nil nil", service("function iam_on_step_init() return { greeting = type(io) .. ' ' .. type(os.execute), length = 0 } end")
				.executeScript(Map.of()).get().get("hello:greeting"), "scripts reach no host files or commands");
	}

	private ScriptService service(String script) throws Exception {
		// indent(8) puts each script line under the block scalar "script: |"; stripTrailing drops
		// the final newline indent adds, so no blank line follows.
		ScriptableStepConfig config = PluginConfigs.load(dir, """
				  - id: step
				    displayName: Step
				    type: com.taldezo.iam.flow.shared.application.configuration.step.ScriptableStepConfig
				    properties:
				      script: |
				%s
				      namespace: {type: com.taldezo.iam.scriptable.application.configuration.ScriptNamespaceConfig, properties: {name: hello}}
				      inputSecrets:
				        - pluginList:
				            - {type: com.taldezo.iam.scriptable.application.configuration.ScriptSecretConfig, properties: {identifier: api, secret: s3cret}}
				      outputs:
				        - pluginMap:
				            greeting: {ref: string-output}
				            length: {ref: integer-output}
				  - {id: string-output, displayName: String Output, type: com.taldezo.iam.scriptable.application.configuration.ScriptExpectedOutputTypeConfig,
				     properties: {required: "true", outputType: {type: com.taldezo.iam.scriptable.application.configuration.SimpleScriptOutputTypeConfig, properties: {type: STRING}}}}
				  - {id: integer-output, displayName: Integer Output, type: com.taldezo.iam.scriptable.application.configuration.ScriptExpectedOutputTypeConfig,
				     properties: {required: "true", outputType: {type: com.taldezo.iam.scriptable.application.configuration.SimpleScriptOutputTypeConfig, properties: {type: INTEGER}}}}
				""".formatted(script.indent(8).stripTrailing()), "step");
		// The loaded config and an empty PluginRepository are bound by hand; the two modules
		// supply the rest of the graph.
		return Guice.createInjector(new ScriptableStepModule(), new PluginConfigToLogicModule(), binder -> {
			binder.bind(ScriptableStepConfig.class).toInstance(config);
			binder.bind(PluginRepository.class).toInstance(new PluginRepository(Set.of(), Set.of()));
		}).getInstance(ScriptService.class);
	}
}
