/*
 * Static reflection helpers that read and write values along dotted field paths, invoke methods by
 * name, create instances and collect fields or methods by type or annotation. Path access resolves
 * one segment at a time with getField against the current object's runtime class, forcing each
 * field accessible. A segment written as name:key then indexes into a List by integer or a Map by
 * string key. Reflective failures are mostly rethrown as IllegalStateException.
 */
package com.taldezo.iam.base.infrastructure.reflection;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import jakarta.annotation.Nullable;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

public final class ReflectionHelper {

	/**
	 * Walks the path left to right, replacing currentObject at each step. For example
	 * "owner.items:2.name" reads owner, then items and its element 2, then name from that element.
	 * currentPath only feeds error messages.
	 */
	public static <T> T getFieldValue(Object obj, String fieldPath) {
		Object currentObject = obj;
		String[] fieldNames = processPath(fieldPath);
		String currentPath = ".";

		for (String fieldName : fieldNames) {
			// Only parts 0 and 1 are used, so anything after a second colon is ignored.
			List<String> nameParts = Lists.newArrayList(fieldName.split(":"));
			String fieldNamePart = nameParts.getFirst();
			// The lookup uses the runtime class of the value reached so far, so a null
			// intermediate value fails here with NullPointerException.
			Optional<Field> optional = getField(fieldNamePart, currentObject.getClass());
			if (optional.isEmpty()) {
				throw new IllegalStateException("Property " + fieldNamePart + " of class "
						+ currentObject.getClass().getSimpleName() + " not found at \"" + currentPath + "\"");
			}
			Field field = optional.get();
			makePrivateFieldAccessible(field);
			try {
				currentObject = field.get(currentObject);
				if (nameParts.size() > 1) {
					currentObject = getListOrMapElement(nameParts, currentObject, currentPath);
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			currentPath = updatePath(currentPath, fieldName);
		}

		// The cast is unchecked; a wrong T surfaces as ClassCastException at the caller's
		// assignment.
		@SuppressWarnings("unchecked")
		T result = (T) currentObject;
		return result;
	}

	/**
	 * Unlike the getter, the final segment is not read: the loop leaves currentObject as the owner
	 * of the last field and field as that last field, which is then assigned.
	 */
	public static void setFieldValue(Object obj, String fieldPath, Object value) {
		Object currentObject = obj;
		String[] fieldNames = processPath(fieldPath);
		String currentPath = ".";
		int fieldIndex = 0;
		Field field;
		do {
			List<String> nameParts = Lists.newArrayList(fieldNames[fieldIndex].split(":"));
			String fieldNamePart = nameParts.getFirst();
			Optional<Field> optional = getField(fieldNamePart, currentObject.getClass());
			if (optional.isEmpty()) {
				throw new IllegalStateException("Property " + fieldNamePart + " of class "
						+ currentObject.getClass().getSimpleName() + " not found in \"" + fieldPath + "\"");
			}

			field = optional.get();
			makePrivateFieldAccessible(field);
			try {
				// Intermediate segments are dereferenced (including any list or map element) so
				// the next lookup runs on the right object.
				if (fieldIndex < fieldNames.length - 1) {
					currentObject = field.get(currentObject);
					if (nameParts.size() > 1) {
						currentObject = getListOrMapElement(nameParts, currentObject, currentPath);
					}
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			fieldIndex++;
		} while (fieldIndex < fieldNames.length);

		try {
			// A trailing index is treated only as a list index, so the last field must hold a List
			// here.
			List<String> nameParts = Lists.newArrayList(fieldNames[(fieldNames.length - 1)].split(":"));
			if (nameParts.size() > 1) {
				Object listObject = field.get(currentObject);
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) listObject;
				// If we would set the value directly in the elements of this list,
				// we would encounter a UnsupportedOperationException when the list is immutable,
				// e.g. created using List.copyOf.
				List<Object> newList = Lists.newArrayList(list);

				// A non-numeric index throws NumberFormatException. Only the upper bound is
				// checked; a negative index reaches newList.set, which throws
				// IndexOutOfBoundsException.
				int listElementIndex = Integer.parseInt(nameParts.get(1));
				String fieldNamePart = nameParts.getFirst();
				if (listElementIndex >= list.size()) {
					throw new IllegalStateException("List property element at index " + listElementIndex
							+ " exceeds bounds of list property " + fieldNamePart + " with path \"" + currentPath + "\"");
				}

				newList.set(listElementIndex, value);
				// A path ending in listName:elementIndex is handled like this:
				//   1. get the list
				//   2. create a new list and fill in its elements
				//   3. set the element at address elementIndex
				//   4. set this new list to listName
				value = newList;
			}

			// Assigns either the caller's value or, for an indexed last segment, the whole edited
			// list copy.
			field.set(currentObject, value);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Dispatches on the runtime type of the value just read; anything other than a List or Map is
	 * rejected.
	 */
	@SuppressWarnings("unchecked")
	private static Object getListOrMapElement(List<String> nameParts, Object currentObject, String currentPath) {
		if (currentObject instanceof List<?> list) {
			return getListElement(nameParts, (List<Object>) list, currentPath);
		}
		if (currentObject instanceof Map<?, ?> map) {
			return getMapElement(nameParts, (Map<String, Object>) map, currentPath);
		}
		throw new IllegalStateException("Object is not a list nor a map, but addressed as "
				+ nameParts + " with path \"" + currentPath + "\"");
	}

	private static Object getMapElement(List<String> nameParts, Map<String, Object> map, String currentPath) {
		// The key is used as a String, so maps with non-String keys will not match. A key mapped
		// to null is reported the same as a missing key.
		Object obj = map.get(nameParts.get(1));
		if (obj == null) {
			throw new IllegalStateException("No entry found for key \"" + nameParts.get(1) + "\" at map property "
					+ nameParts.getFirst() + " with path \"" + currentPath + "\"");
		}
		return obj;
	}

	private static Object getListElement(List<String> nameParts, List<Object> list, String currentPath) {
		// Example: "items:3" on a list of size 3 fails the bound check, while "items:2" returns
		// the last element.
		int listElementIndex = Integer.parseInt(nameParts.get(1));
		if (listElementIndex >= list.size()) {
			throw new IllegalStateException("List property element at index " + listElementIndex
					+ " exceeds bounds of list property " + nameParts.getFirst() + " with path \"" + currentPath + "\"");
		}
		return list.get(listElementIndex);
	}

	public static Optional<Field> getField(String name, Class<?> cls) {
		// Passing true forces access, so private fields and fields declared in superclasses are
		// found; a miss becomes an empty Optional.
		return Optional.ofNullable(FieldUtils.getField(cls, name, true));
	}

	@Nullable
	public static String getStringValue(Field field, Object target, String defaultValue) {
		// Throws ClassCastException if the field holds a non-String, and can return null when
		// defaultValue is null.
		String value = getFieldValue(field, target);
		return value == null ? defaultValue : value;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getFieldValue(Field field, Object target) {
		T value;
		try {
			makePrivateFieldAccessible(field);
			value = (T) field.get(target);
			return value;
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Splits on literal dots; a null or empty path is rejected before splitting.
	 */
	private static String[] processPath(String path) {
		failIfPathIsNullOrEmpty(path);
		return path.split("\\.");
	}

	private static void failIfPathIsNullOrEmpty(String path) {
		if (Strings.isNullOrEmpty(path)) {
			throw new IllegalStateException("Invalid plugin path: " + path);
		}
	}

	/**
	 * Keeps a single leading dot: updatePath(".", "a") gives ".a", then updatePath(".a", "b")
	 * gives ".a.b".
	 */
	private static String updatePath(String previousPath, String currentField) {
		return ".".equals(previousPath)
				? (previousPath + currentField)
				: (previousPath + "." + currentField);
	}

	public static Optional<Method> getFirstMethodWithName(Class<?> type, String methodName) {
		// No parameter types are passed to the lookup; a null result becomes an empty Optional.
		return Optional.ofNullable(MethodUtils.getMatchingMethod(type, methodName));
	}

	public static Object invokeMethod(Object target, String methodName, Object... args) {
		return invokeMethod(target.getClass(), target, methodName, args);
	}

	public static Object invokeMethod(Class<?> clazz, String methodName, Object... args) {
		// A null instance means the matched method is called as a static method.
		return invokeMethod(clazz, null, methodName, args);
	}

	private static Object invokeMethod(Class<?> clazz, Object instance, String methodName, Object[] args) {
		// Argument types come from the runtime classes of the arguments, so a null argument throws
		// NullPointerException here.
		final Class<?>[] argTypes = Arrays.stream(args).map(Object::getClass).toArray(Class[]::new);
		final Method method = MethodUtils.getMatchingMethod(clazz, methodName, argTypes);
		if (method == null) {
			throw new IllegalStateException("No method with name " + methodName
					+ " and the following argument types found: " + Arrays.toString(argTypes));
		}
		try {
			// Exceptions from the invoked method itself arrive wrapped in
			// InvocationTargetException and are rethrown with the method name.
			return method.invoke(instance, args);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new IllegalStateException("Could not invoke method with name " + methodName, e);
		}
	}

	public static void makePrivateFieldAccessible(Field field) {
		// Fails with InaccessibleObjectException when a module does not open the field's package.
		AccessibleObject.setAccessible(new AccessibleObject[]{field}, true);
	}

	public static <T> T newInstance(Class<T> type) {
		try {
			// getConstructor finds only a public no-argument constructor; classes without one fail
			// with NoSuchMethodException wrapped as IllegalStateException.
			return type.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Counts annotated methods across the class hierarchy; two or more is an error, zero gives an
	 * empty Optional.
	 */
	public static Optional<Method> getSingleMethodWithAnnotation(Class<?> type, Class<? extends Annotation> methodAnnotation) {
	    Collection<Method> methods = getAllMethdodsWithAnnotation(type, methodAnnotation);
        if (methods.size() > 1) {
        	throw new IllegalStateException(
        			String.format("Expected either 0 or 1 method annotated with %s on class %s", methodAnnotation, type));
        }
        return methods.stream().findFirst();
    }

	public static Collection<Method> getAllMethdodsWithAnnotation(Class<?> type, Class<? extends Annotation> methodAnnotation) {
		// The two true flags search superclasses and interfaces and include non-public methods.
		return MethodUtils.getMethodsListWithAnnotation(type, methodAnnotation, true, true);
	}

	public static Set<Field> getAllFields(Class<?> declaringClass) {
        // Covers fields of the class and all its superclasses; the returned set is immutable.
        return Set.copyOf(FieldUtils.getAllFieldsList(declaringClass));
	}

	public static Set<Field> getAllFieldsOfType(Class<?> fieldType, Class<?> declaringClass) {
		// Matches the declared type exactly, so a field typed as a subtype or supertype of
		// fieldType is excluded.
		return FieldUtils.getAllFieldsList(declaringClass)
				.stream()
				.filter(field -> fieldType.equals(field.getType()))
				.collect(Collectors.toSet());
	}

	/**
	 * An empty annotations collection disables the filter and returns every field in the
	 * hierarchy.
	 */
	public static Set<Field> getAllFieldsWithAnnotations(Collection<Class<? extends Annotation>> annotations, Class<?> declaringClass) {
		return FieldUtils.getAllFieldsList(declaringClass)
				.stream()
				.filter(field -> annotations.isEmpty() || hasAnyAnnotation(annotations, field))
				.collect(Collectors.toSet());
	}

	private static boolean hasAnyAnnotation(Collection<Class<? extends Annotation>> annotations, Field field) {
		// True when at least one annotation on the field has a type listed in annotations.
		return Stream.of(field.getAnnotations())
				.map(Annotation::annotationType)
				.anyMatch(annotations::contains);
	}

	/**
	 * Filters by annotation first, then keeps fields whose declared type equals fieldType exactly.
	 */
	public static Set<Field> getAllFieldsOfTypeWithAnnotations(Class<?> fieldType, Collection<Class<? extends Annotation>> annotations, Class<?> declaringClass) {
		return getAllFieldsWithAnnotations(annotations, declaringClass)
				.stream()
				.filter(field -> fieldType.equals(field.getType()))
				.collect(Collectors.toSet());
	}

	private ReflectionHelper() {
		// Throwing here also blocks instantiation through reflection.
		throw new AssertionError();
	}

}
