/*
 * Declares the commands sent to the Airlock gateway through its control cookie. They end or clear
 * the session, add or replace WAF credentials, add request headers, renew the session id, end
 * sessions by GSID, set an audit token and queue one-shot workflow actions.
 */
package com.taldezo.iam.common.application.service.session;

import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredential;

import java.util.Collection;
import java.util.List;

public interface AirlockControlCookieService {

	void terminateAirlockSession();
	void clearAirlockSession();
	void addCredentialsWithKeepSessionId(Collection<WafCredential> wafCredentials);
	void setCredentials(Collection<WafCredential> wafCredentials);
	void addCredentialsWithKeepSessionId(String[] wafCredentials);
	void addRequestHeader(String name, String value, List<String> mappingNames);
	void forceNewSessionId();
	void terminateGSIDs(List<String> gsids);
	void setAuditToken(String token);

	enum OneShotWorkflowAction {
		CONTINUE, FINAL_RESPONSE
	}

	void addOneShotWorkflowAction(OneShotWorkflowAction action);

}
