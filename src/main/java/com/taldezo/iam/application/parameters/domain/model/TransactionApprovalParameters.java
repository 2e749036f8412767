/*
 * Web application parameters for the transaction approval module, with no fields of its own. It
 * forwards all five values to the base constructor and fixes module() to
 * IamModule.TRANSACTION_APPROVAL. Because equality includes the base class fields, two instances
 * are equal exactly when those fields match.
 */
package com.taldezo.iam.application.parameters.domain.model;

import com.taldezo.iam.system.module.IamModule;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.nio.file.Path;
import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public final class TransactionApprovalParameters extends WebAppParameters {

    public TransactionApprovalParameters(String urlPath, List<Log4jConfig> log4jConfigs, String applicationListener, List<Path> classpath, List<Path> classpathExtension) {
        super(urlPath, log4jConfigs, applicationListener, classpath, classpathExtension);
    }

    @Override
    public IamModule module() {
        return IamModule.TRANSACTION_APPROVAL;
    }

}
