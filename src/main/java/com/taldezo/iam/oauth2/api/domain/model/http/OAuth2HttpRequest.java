package com.taldezo.iam.oauth2.api.domain.model.http;

import java.net.URI;
import java.util.Collection;
import java.util.Optional;

/**
 * An HTTP request.
 */
public interface OAuth2HttpRequest {

	/**
	 * Returns the HTTP method of the request, see {@link Method}.
	 */
	Method getMethod();

	/**
	 * Returns the URI of the request.
	 *
	 * @return the request URI
	 */
	URI getRequestUri();

	/**
	 * Gets a collection containing the names of the parameters included in this request.
	 *
	 * @return
	 * 		a collection of name of the parameters included in this request; if no parameters are included,
	 *        the returned collection is empty
	 */
	Collection<String> getParameterNames();

	/**
	 * Returns the value of a request parameter as a String, or empty if there is no such parameter.
	 *
	 * @param name
	 * 		a String specifying the name of the parameter
	 *
	 * @return
	 * 		an Optional containing a String representing the single value of the parameter if there is such parameter,
	 * 		empty otherwise
	 */
	Optional<String> getParameter(String name);

	/**
	 * Returns a collection of String objects containing all of the values the given request parameter has,
	 * or an empty collection if the parameter does not exist.
	 *
	 * <p>
	 * If the parameter has a single value, the collection has a size of 1.
	 *
	 * @param name
	 * 		a String specifying the name of the parameter
	 *
	 * @return
	 * 		a collection of String objects containing the parameter's values, or empty if the parameter doesn't exist
	 */
	Collection<String> getParameters(String name);

	/**
	 * Gets a collection containing the names of the headers in this request.
	 *
	 * @return
	 * 		a collection of the names of the headers in this request; if no headers are in this request,
	 * 		the returned collection is empty
	 */
	Collection<String> getHeaderNames();

	/**
	 * Returns the value of the specified request header as a String, or empty if the request does not have
	 * a header of the specified name.
	 *
	 * @param name
	 * 		a String specifying the header's name
	 *
	 * @return
	 * 		an Optional containing a String containing the value of the requested header,
	 * 		or empty if the request does not have a header of that name
	 */
	Optional<String> getHeader(String name);

	/**
	 * Returns all the values of the specified request header.
	 *
	 * @param  name
	 * 		a String specifying the header's name
	 *
	 * @return
	 * 		a collection containing the values of the requested header,
	 * 		or an empty collection containing no element if the request does not have a header of that name
	 */
	Collection<String> getHeaders(String name);

	/**
	 * An enumeration of HTTP methods supported by {@link OAuth2HttpRequest}.
	 */
	enum Method {
		/**
		 * A request whose method is not listed here cannot be represented by this enum.
		 */
		GET,
		HEAD,
		/**
		 * POST and GET are the methods OAuth 2.0 endpoints usually receive; the others are listed
		 * for completeness.
		 */
		POST,
		PUT,
		DELETE,
		CONNECT,
		OPTIONS,
		TRACE,
		/**
		 * Code relying on ordinal() or declaration order shifts if constants are inserted before
		 * this one, so new methods belong at the end.
		 */
		PATCH
	}

}
