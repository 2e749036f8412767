/*
 * Maps old user links to the Adminapp users pages for both GET and POST, choosing the target by
 * the "uid" parameter.
 */
package com.taldezo.iam.admin.app.infrastructure.servlet;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

public class LegacyUserRedirectServlet extends HttpServlet {
    private static final String USER_ID = "uid";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handleRedirect(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handleRedirect(req, resp);
    }

    private void handleRedirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // When "uid" is present the target is the user detail path with the id as an encoded path
        // segment; when it is absent the target is the users list.
        Optional<String> uid = Optional.ofNullable(request.getParameter(USER_ID));
        AdminappRedirect.AdminappRedirection redirect;
        
        if (uid.isPresent()) {
            redirect = AdminappRedirect.of(request).getUsersPath(uid.get());
        } else {
            redirect = AdminappRedirect.of(request).getUsersPath();
        }
        
        // redirect copies the whole query string, so "uid" is stripped to keep it only in the
        // path. For example, "?uid=7&x=1" becomes ".../users/7?x=1".
        redirect.removeParams(USER_ID).redirect(response);
    }
}
