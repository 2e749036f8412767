/*
 * Collects checks that each inspect one set of OpenID Connect provider metadata, and folds their
 * outcomes into a single result. The builder gathers the metadata and any extra checks. The
 * private constructor places those extra checks first and then the six default checks. validate
 * starts from SUCCESS and merges each check's result in list order, so findings from
 * builder-supplied checks come before those of the defaults. Metadata must be set before validate
 * is called, because the default checks shown call methods on it without a null test.
 */
package com.taldezo.iam.oauth2.infrastructure.discovery.compatibility;

import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * OpenID Connect configuration compatibility check.
 * 
 */
public final class OpenIDConnectCompatibility {

	/**
	 * Run for every instance, after any builder-supplied checks; their order here is the order of
	 * their findings in the merged result.
	 */
	private static final List<OpenIDConnectConfiguration> DEFAULT_CONFIGURATIONS = List.of(
			new OpenIDConnectConfigurationAuthorizationURI(), new OpenIDConnectConfigurationTokenEndpointURI(),
			new OpenIDConnectConfigurationResponseTypes(), new OpenIDConnectConfigurationResponseModes(),
			new OpenIDConnectConfigurationGrantTypes(), new OpenIDConnectConfigurationIdTokenSigningAlgorithms());

	private final List<OpenIDConnectConfiguration> configurations;
	private final OIDCProviderMetadata metadata;

	private OpenIDConnectCompatibility(OIDCProviderMetadata metadata, List<OpenIDConnectConfiguration> configurations) {
		this.metadata = metadata;
		// The incoming list may be the unmodifiable one made by build, so it is copied into a
		// mutable list before the defaults are appended.
		ArrayList<OpenIDConnectConfiguration> configs = new ArrayList<>(configurations);
		configs.addAll(DEFAULT_CONFIGURATIONS);
		// List.copyOf gives an unmodifiable list and throws NullPointerException on a null
		// element, so a null passed to configuration(...) fails here.
		this.configurations = List.copyOf(configs);
	}

	/**
	 * Validate provider configurations for compatibility.
	 * 
	 * @return {@link OpenIDConnectCompatibilityResult}
	 */
	public OpenIDConnectCompatibilityResult validate() {
		// SUCCESS has two empty lists and merged always returns a new object, so it works as a
		// starting value without being altered. For example, two checks yielding one
		// incompatibility and one warning give a result with one of each.
		OpenIDConnectCompatibilityResult result = OpenIDConnectCompatibilityResult.SUCCESS;
		for (OpenIDConnectConfiguration configuration : this.configurations) {
			result = result.merged(configuration.validate(this.metadata));
		}
		return result;
	}

	@SuppressFBWarnings(justification = "generated code")
	public static class OpenIDConnectCompatibilityBuilder {

		@SuppressFBWarnings(justification = "generated code")
		private OIDCProviderMetadata metadata;
		@SuppressFBWarnings(justification = "generated code")
		private ArrayList<OpenIDConnectConfiguration> configurations;

		@SuppressFBWarnings(justification = "generated code")
		OpenIDConnectCompatibilityBuilder() {}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectCompatibilityBuilder metadata(OIDCProviderMetadata metadata) {
			this.metadata = metadata;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectCompatibilityBuilder configuration(OpenIDConnectConfiguration configuration) {
			// The list is created on first use, so a builder with no checks added keeps it null;
			// build and clearConfigurations handle that case.
			if (configurations == null) {
				configurations = new ArrayList<>();
			}
			this.configurations.add(configuration);
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectCompatibilityBuilder configurations(
				Collection<? extends OpenIDConnectConfiguration> configurations) {
			// A null collection is rejected at once, while a null element passed to
			// configuration(...) is only rejected later, in the constructor.
			if (configurations == null) {
				throw new NullPointerException("configurations cannot be null");
			}
			if (this.configurations == null) {
				this.configurations = new ArrayList<>();
			}
			this.configurations.addAll(configurations);
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectCompatibilityBuilder clearConfigurations() {
			if (this.configurations != null) {
				this.configurations.clear();
			}
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectCompatibility build() {
			List<OpenIDConnectConfiguration> configurations;
			// The switch picks the list type by size: 0 gives an empty list, 1 gives a singleton
			// and more gives an unmodifiable copy. In each case, later calls on this builder do
			// not change the built instance.
			switch (this.configurations == null ? 0 : this.configurations.size()) {
			case 0:
				configurations = Collections.emptyList();
				break;
			case 1:
				configurations = Collections.singletonList(this.configurations.get(0));
				break;
			default:
				configurations = Collections.unmodifiableList(new ArrayList<>(this.configurations));
			}

			// The metadata is passed on unchecked and may be null.
			return new OpenIDConnectCompatibility(metadata, configurations);
		}

		@Override
		@SuppressFBWarnings(justification = "generated code")
		public String toString() {
			return "OpenIDConnectCompatibility.OpenIDConnectCompatibilityBuilder(metadata=" + this.metadata
					+ ", configurations=" + this.configurations + ")";
		}
	}

	@SuppressFBWarnings(justification = "generated code")
	public static OpenIDConnectCompatibilityBuilder builder() {
		return new OpenIDConnectCompatibilityBuilder();
	}
}
