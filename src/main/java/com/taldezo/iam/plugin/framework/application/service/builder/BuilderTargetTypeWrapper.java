/*
 * Builds, once at construction, a list of FieldWrapper entries for a target class, each pairing a
 * field with a default value that is computed right then. setDefaultValues later writes those
 * stored defaults into an object through a FieldInitializer. Each factory method pairs a
 * default-value factory with a field accessor. The two plugin variants use property-annotated
 * fields only, and the object-copy variant uses all non-static fields. The copy variants build
 * their defaults from the given object through a LombokDefaultValueProviderFactory.
 */
package com.taldezo.iam.plugin.framework.application.service.builder;

import com.taldezo.iam.plugin.framework.application.service.builder.lombok.LombokDefaultValueProviderFactory;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyDefaultValueProviderFactory;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

@Getter
public final class BuilderTargetTypeWrapper {
	
	/**
	 * Computed once in the constructor, so every setDefaultValues call reuses the same defaults.
	 */
	private final List<FieldWrapper<Object, Annotation>> fields;

	/**
	 * The class is final, so the protected builder is reachable only from this package, such as
	 * from the factory methods below.
	 */
	@Builder(access = AccessLevel.PROTECTED)
	private BuilderTargetTypeWrapper(Class<?> targetType, DefaultValueProviderFactory defaultValueProvider, FieldAccessor fieldAccessor) {
		fields = initializePluginFields(targetType, defaultValueProvider, fieldAccessor);
	}

	public static BuilderTargetTypeWrapper forPluginInitialization(Class<?> targetType) {
		return BuilderTargetTypeWrapper.builder()
				.targetType(targetType)
				.defaultValueProvider(new PluginPropertyDefaultValueProviderFactory())
				.fieldAccessor(new PluginPropertyFieldAccessor())
				.build();
	}

	public static BuilderTargetTypeWrapper forPluginCopy(Object target) {
		return BuilderTargetTypeWrapper.builder()
				.targetType(target.getClass())
				.defaultValueProvider(new LombokDefaultValueProviderFactory(target))
				.fieldAccessor(new PluginPropertyFieldAccessor())
				.build();
	}

	public static BuilderTargetTypeWrapper forObjectCopy(Object target) {
		return BuilderTargetTypeWrapper.builder()
				.targetType(target.getClass())
				.defaultValueProvider(new LombokDefaultValueProviderFactory(target))
				.fieldAccessor(new BuilderFieldsAccessor())
				.build();
	}


	/**
	 * Fields whose stored default is empty are left untouched. Writes happen in the order of the
	 * accessor's collection.
	 */
	public void setDefaultValues(Object target, FieldInitializer fieldSetter) {
		for (FieldWrapper<?, ? extends Annotation> pluginField : fields) {
			pluginField.initializeDefaultValue(target, fieldSetter);
		}
	}


	/**
	 * For each field, the accessor supplies an optional annotation, and the factory picks a
	 * provider for that field. The provider turns the field and annotation into an optional
	 * default.
	 */
	private static List<FieldWrapper<Object, Annotation>> initializePluginFields(Class<?> pluginClass, DefaultValueProviderFactory defaultValueProviderFactory, FieldAccessor fieldAccessor) {
		Collection<Field> fieldsFound = fieldAccessor.getFields(pluginClass);
		List<FieldWrapper<Object, Annotation>> pluginFields = new ArrayList<>(fieldsFound.size());
		for (Field field : fieldsFound) {
			Optional<Annotation> annotation = fieldAccessor.getAnnotation(field);
			DefaultValueProvider<Object, Annotation> defaultValueProvider = defaultValueProviderFactory.getDefaultValueProvider(field);
			// The default is evaluated here, at build time. For the copy variants, this means the
			// wrapper reflects the given object as it was when the wrapper was built.
			Optional<Object> defaultValue = defaultValueProvider.getDefaultValue(field, annotation);
			FieldWrapper<Object, Annotation> pluginField = FieldWrapper.builder()
					.field(field)
					.defaultValue(defaultValue)
					.build();
			pluginFields.add(pluginField);
		}
		return pluginFields;
	}
}
