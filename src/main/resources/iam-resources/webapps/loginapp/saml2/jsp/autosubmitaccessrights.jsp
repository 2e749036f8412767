<%-- The SAML2 library forwards here to send a SAML message by the HTTP-POST binding; it sets the
     request attributes below, already HTML-encoded. --%>
<%@ page contentType="text/html; charset=UTF-8" session="false" %>
<!DOCTYPE html>
<html>
<body>
<form method="post" action="${requestScope.TARGET_URL}">
    <input type="hidden" name="${requestScope.SAML_MESSAGE_NAME}" value="${requestScope.SAML_MESSAGE_VALUE}">
<% if (request.getAttribute("RELAY_STATE_VALUE") != null) { %>
    <input type="hidden" name="${requestScope.RELAY_STATE_NAME}" value="${requestScope.RELAY_STATE_VALUE}">
<% } %>
    <input type="submit" value="${requestScope.SAML_POST_KEY}">
</form>
<script nonce="${requestScope.cspNonce}">document.forms[0].submit();</script>
</body>
</html>
