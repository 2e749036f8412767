/*
 * Builds an HTML fragment documenting a plugin class: deprecation note, display name and
 * description, next step codes, required license tags, class name and a YAML template in a pre
 * block. The template lists fields that have a property processor, each dumped with snakeyaml and
 * indented under properties:, with defaults where known. The license lookup reads the current
 * Vaadin UI, which must be a ConfigEditorApplication.
 */
package com.taldezo.iam.plugin.configeditor.util;

import com.taldezo.iam.plugin.api.annotation.config.DeprecatedPlugin;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;
import com.taldezo.iam.plugin.api.util.PropertyAnnotationException;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.framework.infrastructure.io.YamlConfigWriter;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.taldezo.iam.plugin.framework.misc.processor.BooleanPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.DoublePropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.EnumPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.FieldProcessors;
import com.taldezo.iam.plugin.framework.misc.processor.FilePropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.IntegerPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.LongPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.PropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.RegexListPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.RegexPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.StringListPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.StringPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.shortnames.ShortNameMapping;
import com.taldezo.iam.plugin.framework.misc.shortnames.ShortNameMappingFactory;
import com.taldezo.iam.plugin.framework.misc.ui.DeprecatedPluginHelper;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;
import com.google.common.base.Joiner;
import com.vaadin.ui.UI;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.snakeyaml.engine.v2.api.Dump;

/**
 * Builds HTML documentation of plugin classes from their annotations and properties.
 */
public final class PluginDocumentation {
    /**
     * In multiline mode ^ matches at each line start but not after a final newline, so replacing
     * with two spaces turns a: 1\nb: 2\n into   a: 1\n  b: 2\n with no trailing spaces.
     */
    private static final Pattern LINE_START_PATTERN = Pattern.compile("(?m)^");
    private static final ShortNameMapping SHORT_NAME_MAPPING =
        ShortNameMappingFactory.INSTANCE.getCurrentMapping();

    private PluginDocumentation() {}

    /**
     * Returns an empty string for null; otherwise the sections are appended in a fixed order, and
     * the pre tag is closed unless an exception other than PluginClassLoadingException escapes.
     */
    @SuppressFBWarnings("POTENTIAL_XML_INJECTION")
    public static String buildDocumentation(Class<?> pluginClass) {
        if (pluginClass == null) {
            return "";
        }
        StringBuilder info = new StringBuilder();
        Plugin pluginAnnotation = pluginClass.getAnnotation(Plugin.class);
        if (pluginAnnotation != null) {
            // The deprecation note is checked only inside this branch, so DeprecatedPlugin without
            // Plugin produces no note; the later sections are still built.
            if (pluginClass.isAnnotationPresent(DeprecatedPlugin.class)) {
                info.append("<h3>Deprecated</h3>")
                    .append(DeprecatedPluginHelper.getDescriptionHtmlMarkup(pluginClass.getAnnotation(DeprecatedPlugin.class)));
            }
            info.append("<h3>Plugin</h3>")
                .append(PluginLoader.getDisplayName(pluginClass))
                .append("<h3>Description</h3>")
                .append(pluginAnnotation.description());
        }
        NextActions nextActionsAnnotation = pluginClass.getAnnotation(NextActions.class);
        if (nextActionsAnnotation != null && nextActionsAnnotation.value().length > 0) {
            info.append("<h3>List of next step codes that can be returned by this step:</h3>");
            info.append("<ul>");
            // Each listed type is read as an enum, and its constants go in declaration order into
            // one flat list, so two types of three constants each give six items.
            for (var possibleNextAction : nextActionsAnnotation.value()) {
                for (Enum<?> action : (Enum<?>[]) possibleNextAction.getEnumConstants()) {
                    info.append("<li><tt>");
                    info.append(action.name()); // action.name() is safe against XSS injection
                    info.append("</tt></li>");
                }
            }
            info.append("</ul>");
        }
        // Requires a current UI; an empty tag set adds no section, and several tags are joined as
        // tagA, tagB.
        Set<String> requiredLicenseTags = app().getLicenseManager().getRequiredTagsForPluginClass(pluginClass.getName());
        if (!requiredLicenseTags.isEmpty()) {
            info.append("<h3>Requires one of the following license tags</h3>")
                .append(Joiner.on(", ").join(requiredLicenseTags));
        }
        info.append("<h3>Class name</h3>")
            .append(pluginClass.getName());

        // A short name, when present, fills both type and id; otherwise a.b.FooStep gives type
        // a.b.FooStep and id FooStep-xxxxxx, and a class without a package keeps its whole name
        // because lastIndexOf returns -1.
        Optional<String> shortName = SHORT_NAME_MAPPING.retrieveShortNameForType(pluginClass.getName());
        info.append("<h3>YAML template</h3>")
            .append("<i>The following template shows how this plugin can be configured in YAML. "
                + "Default values are set where available.</i>")
            .append("<pre>")
            .append("type: " + shortName.orElse(pluginClass.getName()) + "\n")
            .append("id: " + shortName.orElse(pluginClass.getName().substring(pluginClass.getName().lastIndexOf('.') + 1)) + "-xxxxxx\n")
            .append("displayName: \n")
            .append("comment: \n");
        // If collecting the fields fails, the template keeps only its four header lines and the
        // pre block is still closed below.
        try {
            Collection<Field> fields = PluginClassCache.collectAllFields(pluginClass, true);
            List<Field> properties = fields.stream()
                .filter((Field field) -> getProcessorForProperty(field) != null)
                .toList();
            if (!properties.isEmpty()) {
                // Created only when properties exist, so properties: never appears without
                // entries.
                Dump yamlDumper = new Dump(YamlConfigWriter.dumpSettings());
                info.append("properties:\n");
                properties.forEach((Field field) -> info.append(
                    indent("  ", getYamlProperty(field, Objects.requireNonNull(getProcessorForProperty(field)), yamlDumper))
                    ));
            }
        } catch (PluginClassLoadingException e) {
            // the template is left without properties
        }

        info.append("</pre>");

        return info.toString();
    }

    private static String indent(String spaces, String string) {
        return LINE_START_PATTERN.matcher(string).replaceAll(spaces);
    }

    /**
     * PropertyAnnotationException marks a field that is not a property; the null returned here is
     * what the filter above drops.
     */
    private static PropertyProcessor<?> getProcessorForProperty(Field field) {
        try {
            return FieldProcessors.getPropertyProcessorForField(field);
        } catch (PropertyAnnotationException e) {
            return null; // Field is not a property
        }
    }

    private static String getYamlProperty(Field field, PropertyProcessor<?> processor, Dump yamlDumper) {
        if (processor.hasDefaultValue(field)) {
            if (processor instanceof BooleanPropertyProcessor
                || processor instanceof IntegerPropertyProcessor
                || processor instanceof DoublePropertyProcessor
                || processor instanceof LongPropertyProcessor
                || processor instanceof StringPropertyProcessor
                || processor instanceof EnumPropertyProcessor
                || processor instanceof FilePropertyProcessor
                || processor instanceof RegexPropertyProcessor) {
                // Objects.toString makes the value text, so a default of 30 is dumped as the
                // string 30 and a null default as the string null.
                return yamlDumper.dumpToString(Map.of(field.getName(), Objects.toString(processor.getDefaultValue(field))));
            } else if (processor instanceof StringListPropertyProcessor
                || processor instanceof RegexListPropertyProcessor) {
                // A null default for a list processor throws NullPointerException here.
                return yamlDumper.dumpToString(
                    Map.of(field.getName(), List.of(Map.of("valueList", Objects.requireNonNull(processor.getDefaultValue(field))))));
            }
        }
        // Used when there is no default or the processor is of another kind, for example a field
        // named timeout gives timeout: followed by a space and a newline.
        return field.getName() + ": \n";
    }

    /**
     * Casts UI.getCurrent(); with no current UI callers get null and fail on use, and a UI of
     * another class throws ClassCastException.
     */
    private static ConfigEditorApplication app() {
        return (ConfigEditorApplication) UI.getCurrent();
    }
}
