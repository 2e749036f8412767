/*
 * Builds a GET request for a Swissphone portal list and passes the response body back as the
 * result. buildHttpRequest combines the scheme, host and path of the gateway's portal list URL
 * with its separate port setting, adds the user name and password as query parameters, and stores
 * the URI it built. verifyMessage reads that stored URI only to log it with the password masked,
 * so it must run after buildHttpRequest on the same instance.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.core.misc.sms.SmsGatewayException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.utils.URIUtils;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;

public class SwissphoneSmsGatewayFetchMessage implements HttpSmsGatewayMessage {

    private static final ELogger LOG = ELoggerFactory.getLogger(SwissphoneSmsGatewayFetchMessage.class);
    private final SwissphoneSmsGateway smsGateway;
    /**
     * Set by buildHttpRequest and read by verifyMessage. It stays null until a request has been
     * built, and in that case the log shows a placeholder instead.
     */
    private URI uri;

    public SwissphoneSmsGatewayFetchMessage(SwissphoneSmsGateway smsGateway) {
        this.smsGateway = smsGateway;
    }

    @Override
    public HttpUriRequest buildHttpRequest() throws SmsGatewayException {
        try {
            URI u = new URI(smsGateway.getPortalListUrl());
            HttpHost target = URIUtils.extractHost(u);
            target = new HttpHost(target.getSchemeName(), target.getHostName(), smsGateway.getPortalListPort());
            String path = u.getPath();

            List<NameValuePair> queryP = new ArrayList<>();
            queryP.add(new BasicNameValuePair("UserID", smsGateway.getUsername()));
            queryP.add(new BasicNameValuePair("Pwd", smsGateway.getPassword()));

            // Only scheme, host, port and path are copied, so any query or fragment in the
            // configured URL is dropped. The query ends up holding only UserID and Pwd.
            uri = new URIBuilder().setScheme(target.getSchemeName()).setHost(target.getHostName()).setPort(target.getPort())
                .setPath(path).setParameters(queryP).build();
            return new HttpGet(uri);
        } catch (URISyntaxException e) {
            throw new SmsGatewayException("Could not build HTTP request: ", e);
        }
    }

    @Override
    public void verifyMessage(String response) throws SmsGatewayException {
        String logUri = "Could not determine URI.";
        if (uri != null) {
            // The password travels in the query string, so the first match of PWD_PATTERN is
            // replaced by its first group followed by "[secret]" before the URI is logged.
            logUri = SwissphoneSmsGateway.PWD_PATTERN.matcher(uri.toString()).replaceFirst("$1[secret]");
        }
        LOG.debug("fetchPortalList() - sent request to: " + logUri);
    }

    @Override
    public String extractMessageId(String response) {
        // The portal list carries no separate id, so the raw response body is returned as the
        // result.
        return response;
    }

}
