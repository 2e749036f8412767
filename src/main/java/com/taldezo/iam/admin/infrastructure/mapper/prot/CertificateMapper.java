/*
 * Registers with the shared Orika factory a mapping from Certificate to CertificateData that
 * renames the PEM field and flattens the nested validity bounds into notAfter and notBefore, while
 * other same-named properties map by name.
 */
package com.taldezo.iam.admin.infrastructure.mapper.prot;

import com.taldezo.iam.admin.domain.model.certificate.Certificate;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens.CertificateData;

import ma.glasnost.orika.MapperFactory;

public class CertificateMapper {

	public CertificateMapper(MapperFactory factory) {
		configure(factory);
	}

	private void configure(MapperFactory factory) {
		factory
			.classMap(Certificate.class, CertificateData.class)
			.field("pemEncoded", "pem")
			.field("validity.notAfter", "notAfter")
			.field("validity.notBefore", "notBefore")
			.byDefault()
			.register();
	}
}
