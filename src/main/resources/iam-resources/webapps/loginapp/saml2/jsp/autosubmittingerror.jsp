<%-- The SAML2 library forwards here to post an error to the error page URL (HTTP-POST binding); it
     sets the request attributes below, the message URL-encoded. --%>
<%@ page contentType="text/html; charset=UTF-8" session="false" %>
<!DOCTYPE html>
<html>
<body>
<form method="post" action="${requestScope.ERROR_URL}">
    <input type="hidden" name="${requestScope.ERROR_CODE_NAME}" value="${requestScope.ERROR_CODE}">
    <input type="hidden" name="${requestScope.ERROR_MESSAGE_NAME}" value="${requestScope.ERROR_MESSAGE}">
    <input type="hidden" name="${requestScope.HTTP_STATUS_CODE_NAME}" value="${requestScope.HTTP_STATUS_CODE}">
    <input type="submit" value="${requestScope.SAML_ERROR_KEY}">
</form>
<script nonce="${requestScope.cspNonce}">document.forms[0].submit();</script>
</body>
</html>
