/*
 * Answers reflection questions about plugin class hierarchies from two static per-class caches
 * that fill lazily on first use. Fields and methods are gathered by walking from the class up
 * through its superclasses, stopping before Object and never visiting interfaces. The cached lists
 * are unmodifiable and shared, while every filtered or reordered answer is a new list. Linkage and
 * missing-type errors raised during reflection are wrapped as PluginClassLoadingException with the
 * class name.
 */
package com.taldezo.iam.plugin.impl.cache;

import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches the reflection data of plugin classes: their instance fields and methods, including those
 * of their superclasses. Reflection errors (a class that a field or method needs cannot be loaded)
 * are reported as {@link PluginClassLoadingException}.
 */
public final class PluginClassCache {

	/**
	 * The order in which methods of a class hierarchy are returned.
	 */
	public enum MethodOrder {
		SUBCLASS_FIRST,
		SUPERCLASS_FIRST
	}

	/** Instance fields per class, subclass fields first. */
	private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

	/** Methods per class, subclass methods first; overridden methods only in their overriding form. */
	private static final Map<Class<?>, List<Method>> METHODS = new ConcurrentHashMap<>();

	private PluginClassCache() {
	}

	/**
	 * The instance fields of the class and its superclasses, those of the class first.
	 */
	public static List<Field> collectAllFields(Class<?> type) throws PluginClassLoadingException {
		// Returns the cached list itself, which is unmodifiable.
		return collectAllFields(type, false);
	}

	/**
	 * The instance fields of the class and its superclasses; those of the topmost superclass first
	 * if superclassFirst, else those of the class first. Within a class in declaration order.
	 */
	public static List<Field> collectAllFields(Class<?> type, boolean superclassFirst) throws PluginClassLoadingException {
		List<Field> fields = FIELDS.get(type);
		if (fields == null) {
			// Two first calls at the same moment may both build the list; either result holds the
			// same fields.
			fields = Collections.unmodifiableList(readFields(type));
			FIELDS.put(type, fields);
		}
		if (!superclassFirst) {
			return fields;
		}
		List<Field> result = new ArrayList<>();
		// Rebuilds the order from the cached list, one class level at a time. For C extends B
		// extends A with cached [c1, c2, b1, a1], each level is inserted at the front, giving [c1,
		// c2], then [b1, c1, c2], then [a1, b1, c1, c2]. Fields hidden by a subclass field stay
		// absent in this order too.
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			List<Field> ofClass = new ArrayList<>();
			for (Field field : fields) {
				if (field.getDeclaringClass() == c) {
					ofClass.add(field);
				}
			}
			result.addAll(0, ofClass);
		}
		return result;
	}

	/**
	 * The instance fields (see {@link #collectAllFields(Class)}) that have at least one annotation.
	 */
	public static List<Field> collectAllAnnotatedFields(Class<?> type) throws PluginClassLoadingException {
		List<Field> result = new ArrayList<>();
		for (Field field : collectAllFields(type)) {
			// Any annotation counts, not only property annotations.
			if (field.getAnnotations().length > 0) {
				result.add(field);
			}
		}
		return result;
	}

	/**
	 * The instance fields (see {@link #collectAllFields(Class)}) that have the annotation.
	 */
	public static List<Field> collectAllAnnotatedFields(Class<?> type, Class<? extends Annotation> annotation)
			throws PluginClassLoadingException {
		List<Field> result = new ArrayList<>();
		try {
			// Reading annotations can load their classes, so failures here are wrapped as well.
			for (Field field : collectAllFields(type)) {
				if (field.getAnnotation(annotation) != null) {
					result.add(field);
				}
			}
		} catch (TypeNotPresentException | LinkageError e) {
			throw new PluginClassLoadingException(type.getName(), e);
		}
		return result;
	}

	/**
	 * The methods of the class and its superclasses that have the annotation, made accessible. A
	 * method overridden in a subclass is returned once, in the subclass, also when only the
	 * overridden declaration carries the annotation.
	 */
	public static List<Method> collectAllAnnotatedMethods(Class<?> type, Class<? extends Annotation> annotation, MethodOrder order)
			throws PluginClassLoadingException {
		List<Method> methods = METHODS.get(type);
		if (methods == null) {
			methods = Collections.unmodifiableList(readMethods(type));
			METHODS.put(type, methods);
		}
		List<Method> result = new ArrayList<>();
		try {
			for (Method method : methods) {
				// Filtering is redone on every call; only the unfiltered method list is cached.
				if (isAnnotated(method, annotation)) {
					result.add(method);
				}
			}
		} catch (TypeNotPresentException | LinkageError e) {
			throw new PluginClassLoadingException(type.getName(), e);
		}
		if (order == MethodOrder.SUPERCLASS_FIRST) {
			// Reverses the whole list, so [C.m1, B.m2, A.m3] becomes [A.m3, B.m2, C.m1]. Within
			// one class the order is that of getDeclaredMethods reversed, and the JDK does not
			// define that order.
			Collections.reverse(result);
		}
		return result;
	}

	private static boolean isAnnotated(Method method, Class<? extends Annotation> annotation) {
		if (method.getAnnotation(annotation) != null) {
			return true;
		}
		// A private method overrides nothing, so only its own annotation counts.
		if (Modifier.isPrivate(method.getModifiers())) {
			return false;
		}
		for (Class<?> c = method.getDeclaringClass().getSuperclass(); c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				// At each superclass level, looks for a method with the same name and identical
				// parameter types. A private match there is not overridden, so it is ignored.
				Method overridden = c.getDeclaredMethod(method.getName(), method.getParameterTypes());
				if (!Modifier.isPrivate(overridden.getModifiers()) && overridden.getAnnotation(annotation) != null) {
					return true;
				}
			} catch (NoSuchMethodException e) {
				// not declared at this level
			}
		}
		return false;
	}

	/**
	 * The instance field with the name, declared by the class or one of its superclasses.
	 */
	public static Field declaredFieldConsideringParents(Class<?> type, String fieldName)
			throws NoSuchFieldException, PluginClassLoadingException {
		// The list is subclass-first, so a field hidden by a subclass field of the same name is
		// never returned.
		for (Field field : collectAllFields(type)) {
			if (field.getName().equals(fieldName)) {
				return field;
			}
		}
		throw new NoSuchFieldException("No field \"" + fieldName + "\" in class " + type.getName() + " or its superclasses");
	}

	private static List<Field> readFields(Class<?> type) throws PluginClassLoadingException {
		List<Field> fields = new ArrayList<>();
		try {
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					// Static and synthetic fields, such as an inner class's hidden reference to
					// its enclosing instance, are left out.
					if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
						addUnlessHidden(fields, field);
					}
				}
			}
		} catch (TypeNotPresentException | LinkageError e) {
			throw new PluginClassLoadingException(type.getName(), e);
		}
		return fields;
	}

	/**
	 * A field that a subclass declares again under the same name is one property: the subclass's
	 * field stands, and one without annotations hides the superclass's property.
	 */
	private static void addUnlessHidden(List<Field> fields, Field field) {
		// Subclass levels are read first, so the first field seen under a name wins; the scan is
		// linear in the fields collected so far.
		if (fields.stream().noneMatch(known -> known.getName().equals(field.getName()))) {
			fields.add(field);
		}
	}

	private static List<Method> readMethods(Class<?> type) throws PluginClassLoadingException {
		List<Method> methods = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		try {
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Method method : c.getDeclaredMethods()) {
					// Bridge methods duplicate a real method with erased parameter types, so
					// skipping them keeps each method to one entry.
					if (method.isSynthetic() || method.isBridge()) {
						continue;
					}
					// A private method is not overridden, so it is kept even if a subclass has one of the same signature.
					String signature = method.getName() + Arrays.toString(method.getParameterTypes());
					// The order of the test matters. A private method is kept without entering
					// seen, so it does not hide a superclass method with the same name and
					// parameters. Any other method is kept only the first time its name and
					// parameter types appear, and the return type plays no part.
					if (Modifier.isPrivate(method.getModifiers()) || seen.add(signature)) {
						// Methods are made accessible here, fields are not; a SecurityException
						// from this call is wrapped below.
						method.setAccessible(true);
						methods.add(method);
					}
				}
			}
		} catch (TypeNotPresentException | LinkageError | SecurityException e) {
			throw new PluginClassLoadingException(type.getName(), e);
		}
		return methods;
	}
}
