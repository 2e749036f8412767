/*
 * Wires a scriptable step through Guice. It exposes the input value map provider, the script text
 * and a Lua environment tagged with the scriptable-step origin, and binds and exposes the script
 * service, the Lua interpreter and the JSON argument mapper. The output declaration, namespace and
 * input secrets are provided only inside the module. Output declarations are converted recursively
 * from config: list types wrap an element type, map types are explicit per key or uniform, and
 * simple types carry their type through.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.step;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.step.ScriptableStepConfig;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.taldezo.iam.scriptable.application.configuration.ListScriptOutputTypeConfig;
import com.taldezo.iam.scriptable.application.configuration.MapScriptOutputTypeConfig;
import com.taldezo.iam.scriptable.application.configuration.ScriptExpectedOutputTypeConfig;
import com.taldezo.iam.scriptable.application.configuration.SimpleScriptOutputTypeConfig;
import com.taldezo.iam.scriptable.application.configuration.SupportedScriptOutputTypeConfig;
import com.taldezo.iam.scriptable.application.service.ScriptServiceImpl;
import com.taldezo.iam.scriptable.domain.model.ExplicitMapScriptOutputType;
import com.taldezo.iam.scriptable.domain.model.IamScript;
import com.taldezo.iam.scriptable.domain.model.ListScriptOutputType;
import com.taldezo.iam.scriptable.domain.model.MapScriptOutputType;
import com.taldezo.iam.scriptable.domain.model.ScriptNamespace;
import com.taldezo.iam.scriptable.domain.model.ScriptOrigin;
import com.taldezo.iam.scriptable.domain.model.ScriptOutputDeclaration;
import com.taldezo.iam.scriptable.domain.model.ScriptSecret;
import com.taldezo.iam.scriptable.domain.model.SimpleScriptOutputType;
import com.taldezo.iam.scriptable.domain.model.SupportedScriptOutput;
import com.taldezo.iam.scriptable.domain.model.SupportedScriptOutputType;
import com.taldezo.iam.scriptable.domain.model.UniformMapScriptOutputType;
import com.taldezo.iam.scriptable.domain.service.ScriptArgumentMapper;
import com.taldezo.iam.scriptable.domain.service.ScriptInterpreter;
import com.taldezo.iam.scriptable.domain.service.ScriptService;
import com.taldezo.iam.scriptable.infrastructure.service.LuaEnvironment;
import com.taldezo.iam.scriptable.infrastructure.service.LuaScriptInterpreter;
import com.taldezo.iam.scriptable.infrastructure.service.ScriptJsonArgumentMapper;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@ModuleForConfig(ScriptableStepConfig.class)
public class ScriptableStepModule extends PrivateModule {

    @Provides
    @Exposed
    ValueMapProvider provideValueMapProvider(ScriptableStepConfig config, PluginConfigToLogic toLogic) {
        // Combines the configured inputs into one ValueMapProvider through the list factory, and
        // toLogic turns the plugin configs into logic.
        return ValueMapProviderListFactory.valueMapProviderList(config.getInputs(), toLogic);
    }

    @Provides
    @Exposed
    IamScript provideIamScript(ScriptableStepConfig config) {
        return new IamScript(config.getScript());
    }

    @Provides
    ScriptOutputDeclaration provideScriptOutputDeclaration(ScriptableStepConfig config) {
        // A missing outputs section counts as no declared outputs, so the conversion below never
        // receives null.
        var outputs = config.getOutputs() == null ? Map.<String, ScriptExpectedOutputTypeConfig>of() : config.getOutputs();
        var outputsMap = scriptOutputMapFromConfig(outputs);

        return new ScriptOutputDeclaration(outputsMap);
    }

    @Provides
    ScriptNamespace provideScriptNamespace(ScriptableStepConfig config) {
        return new ScriptNamespace(config.getNamespace());
    }

    @Provides
    List<ScriptSecret> provideScriptInputSecrets(ScriptableStepConfig config) {
        // Each secret config becomes a ScriptSecret of its identifier and secret, and
        // Stream.toList returns an unmodifiable list in config order.
        return config.getInputSecrets().stream()
            .map(s -> new ScriptSecret(s.getIdentifier(), s.getSecret())).toList();
    }

    @Provides
    @Exposed
    LuaEnvironment provideLuaEnvironment() {
        // The origin is fixed to SCRIPTABLE_STEP for every environment this module provides.
        return new LuaEnvironment(ScriptOrigin.SCRIPTABLE_STEP);
    }

    @Override
    protected void configure() {

        bind(ScriptService.class).to(ScriptServiceImpl.class);
        bind(ScriptInterpreter.class).to(LuaScriptInterpreter.class);
        bind(ScriptArgumentMapper.class).to(ScriptJsonArgumentMapper.class);

        // These three are exposed so code outside this private module can use them, while the
        // namespace, output declaration and secrets, which are not marked @Exposed, stay visible
        // only inside.
        expose(ScriptService.class);
        expose(ScriptInterpreter.class);
        expose(ScriptArgumentMapper.class);
    }

    private static Map<String, SupportedScriptOutput> scriptOutputMapFromConfig(Map<String, ScriptExpectedOutputTypeConfig> outputs) {
        // Keys are taken from the config map, so no duplicates arise. The result is unmodifiable,
        // and the same method also serves nested explicit map declarations.
        return outputs.entrySet().stream()
            .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, e -> toScriptOutput(e.getValue())));
    }

    private static SupportedScriptOutput toScriptOutput(ScriptExpectedOutputTypeConfig output) {
        // The required flag is copied unchanged, and only the type goes through the recursive
        // mapping.
        return SupportedScriptOutput.builder()
            .outputType(toSupportedOutputType(output.getOutputType()))
            .required(output.isRequired())
            .build();
    }

    /**
     * Maps the {@link SupportedScriptOutputTypeConfig} to {@link SupportedScriptOutputType}.
     * Note that the cases also apply to the embedding maps / lists.
     *
     * @param supportedTypeConfig the type specification
     * @return the mapped supported script output
     */
    private static SupportedScriptOutputType toSupportedOutputType(SupportedScriptOutputTypeConfig supportedTypeConfig) {
        // The recursion follows the nesting. For example, a list whose element is a uniform map of
        // a simple type becomes a ListScriptOutputType holding a UniformMapScriptOutputType whose
        // value type is a SimpleScriptOutputType.
        return switch (supportedTypeConfig) {
            case ListScriptOutputTypeConfig listTypeConfig ->
                ListScriptOutputType.builder()
                    .type(toSupportedOutputType(listTypeConfig.getType()))
                    .build();
            // Map configs go to a helper that chooses between the explicit and the uniform
            // declaration.
            case MapScriptOutputTypeConfig mapTypeConfig -> toMapOutputType(mapTypeConfig);
            case SimpleScriptOutputTypeConfig simpleTypeConfig ->
                SimpleScriptOutputType.builder()
                    .type(simpleTypeConfig.getType())
                    .build();
            // Any other subtype of the config type is rejected, with its simple class name in the
            // message.
            default ->
                throw new IllegalStateException("Unexpected script output type config: " + supportedTypeConfig.getClass().getSimpleName());
        };
    }

    /**
     * Maps the {@link MapScriptOutputTypeConfig} to {@link SupportedScriptOutputType}.
     * If the explicit key-value declaration is present, it will be used. Otherwise, the uniform declaration is used.
     * If no declaration is present, an exception is thrown.
     *
     * @param mapTypeConfig the map type config
     * @return the mapped supported script output type
     */
    private static MapScriptOutputType toMapOutputType(MapScriptOutputTypeConfig mapTypeConfig) {
        // An explicit declaration wins, so when both are set the uniform one is ignored. Each
        // explicit entry passes through toScriptOutput, so it carries its own required flag.
        if (!mapTypeConfig.getKeyValueDeclaration().isEmpty()) {
            // explicit map type -> each key can have a different type
            return ExplicitMapScriptOutputType.builder()
                    .valueTypes(scriptOutputMapFromConfig(mapTypeConfig.getKeyValueDeclaration()))
                    .build();
        } else if (mapTypeConfig.getUniformDeclaration().isPresent()) {
            // uniform map type, all its elements have the same type
            return UniformMapScriptOutputType.builder()
                    .valueType(toSupportedOutputType(mapTypeConfig.getUniformDeclaration().get()))
                    .build();
        } else {
            // An empty key-value declaration with no uniform declaration fails here, when the
            // provider runs at injection time.
            throw new IllegalStateException("No value types or element type specified for map script output type.");
        }
    }
}
