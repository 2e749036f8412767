package com.taldezo.iam.common.infrastructure.resource;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;

import jakarta.ws.rs.core.Link;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

import org.apache.commons.lang3.Strings;

public final class Resources {

	/**
	 * Creates a {@link UriBuilder} for the configured base URI (as provided by {@link ExternalUriInfo#getBaseUriBuilder()}) with the specified resource added as path.
	 *
	 * @param uriInfo the URI info to be used to obtain the base URI
	 * @param resourceClass the resource class for which to create a URI
	 * @return the resulting URI builder
	 */
	public static UriBuilder uri(ExternalUriInfo uriInfo, Class<?> resourceClass) {
		// path(Class) appends the class's @Path value to the configured base URI.
		return uriInfo.getBaseUriBuilder().path(resourceClass);
	}

	/**
	 * Simple wrapper for the static {@link UriBuilder#fromResource(Class)} method.
	 *
	 * @param resourceClass the resource class for which to create a URI
	 * @return the resulting URI builder
	 */
	public static UriBuilder fromResource(Class<?> resourceClass) {
		return UriBuilder.fromResource(resourceClass);
	}

	/**
	 * Wraps the given resource class in the 'protected' resource.
	 *
	 * @param uriInfo the URI info to be used to obtain the base URI
	 * @param protectedResourceClass the resource class to be added
	 * @return the resulting URI builder
	 */
	public static UriBuilder toProtectedUri(ExternalUriInfo uriInfo, Class<?> protectedResourceClass) {
		URI protectedBaseUri = URI.create(Strings.CS.removeEnd(uriInfo.getBaseUri().toString(), "/")).resolve("protected");
		// The resource class's @Path is appended below "protected".
		return UriBuilder.fromUri(protectedBaseUri).path(protectedResourceClass);
	}

	/**
	 * Wraps {@link #uri} into a link.
	 *
	 * @param uriInfo the URI info to be used to obtain the base URI
	 * @param resourceClass the resource class for the target of the link
	 * @return the builder of the resulting link
	 */
	public static Link.Builder link(ExternalUriInfo uriInfo, Class<?> resourceClass) {
		return Link.fromUriBuilder(uri(uriInfo, resourceClass));
	}

	/**
	 * Wraps {@link #uri} into a link.
	 *
	 * @param uriInfo the URI info to be used to obtain the base URI
	 * @param resourceClass the resource class for the target of the link
	 * @param path the path to be added to the target URI of the link
	 * @return the builder of the resulting link
	 */
	public static Link.Builder link(ExternalUriInfo uriInfo, Class<?> resourceClass, String path) {
		// The path goes after the resource class's own @Path.
		return Link.fromUriBuilder(uri(uriInfo, resourceClass).path(path));
	}

	private Resources() {
		// Also stops instantiation through reflection.
		throw new AssertionError();
	}
}
