package com.taldezo.iam.common.api.infrastructure.annotation;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;

import jakarta.inject.Inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Predicate;

/**
 * Indicates that the CSRF filter should not be applied in the {@link jakarta.ws.rs.container.ContainerRequestFilter filter chain}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface DisableCsrfFilter {

	/**
	 * Property at an instance of this type will indicate, if the CSRF filter should be disabled.
	 */
	Class<? extends Predicate<ExternalUriInfo>> value() default AlwaysDisableCsrf.class;

	/**
	 * Always indicates that the CSRF filter should be disabled.
	 */
	final class AlwaysDisableCsrf implements Predicate<ExternalUriInfo> {

		/**
		 * The annotation holds only a class, so the injector must be able to create the predicate
		 * instance.
		 */
		@Inject
		public AlwaysDisableCsrf() {
			// needed for dependency injection
		}

		@Override
		public boolean test(ExternalUriInfo uriInfo) {
			// Ignores the URI, so the default value disables the CSRF filter for every request to
			// the annotated method.
			return true;
		}
	}
}
