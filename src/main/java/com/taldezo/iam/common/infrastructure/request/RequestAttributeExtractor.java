/*
 * Assembles RequestAttributes from a servlet request, an already determined IP and an optional
 * geolocation provider. Geolocation is looked up only when a provider is given, and the headers
 * are copied by name into a list.
 */
package com.taldezo.iam.common.infrastructure.request;

import com.taldezo.iam.common.api.domain.model.geolocation.Geolocation;
import com.taldezo.iam.common.api.domain.model.request.IpAddress;
import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;
import com.taldezo.iam.common.domain.model.geolocation.GeolocationProvider;
import com.taldezo.iam.common.domain.model.request.RequestAttributesImpl;
import com.taldezo.iam.core.domain.model.header.HttpHeader;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.EnumerationUtils;

public class RequestAttributeExtractor {

		private static final ELogger LOG = ELoggerFactory.getLogger(RequestAttributeExtractor.class);

		public RequestAttributes extractRequestAttributes(HttpServletRequest request, IpAddress ip,
				Optional<GeolocationProvider> geolocationProvider) {
			Optional<Geolocation> geolocation = Optional.empty();
			if (geolocationProvider.isPresent()) {
				// The provider may itself return empty, and in that case nothing is logged and the
				// attributes carry no geolocation.
				geolocation = geolocationProvider.get().determineGeolocation(ip);
				if (geolocation.isPresent()) {
					LOG.info("Determined geolocation of IP " + ip.value() + ": " + geolocation.get().toLogString());
				}
			}
			List<HttpHeader> headers = new ArrayList<>();
			// Each header name is copied once with getHeader, which yields only the first value of
			// a repeated header, so later values are not included.
			List<String> headerList = EnumerationUtils.toList(request.getHeaderNames());
			for (String headerName : headerList) {
				headers.add(new HttpHeader(headerName, request.getHeader(headerName)));
			}

			return new RequestAttributesImpl(ip, headers, geolocation);
		}
}
