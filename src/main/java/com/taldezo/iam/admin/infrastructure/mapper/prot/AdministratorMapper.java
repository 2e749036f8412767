/*
 * Registers the Orika converters and class maps that turn an administrator into its REST response
 * parts: main data, roles relationship metadata, lock data, password data and context data. It
 * also registers converters that turn JSON:API request documents into the commands of the
 * administrator management service. Several response maps read computed values through named
 * methods, or fill fields in custom mappers, instead of relying on bean properties. Converters
 * registered here without an id apply to any field of their source and target types, so lock and
 * context data take the same form wherever those types meet in this factory's maps.
 */
package com.taldezo.iam.admin.infrastructure.mapper.prot;

import ch.ergon.restal.jsonapi.document.data.Relationship;
import ch.ergon.restal.jsonapi.document.data.ResourceIdentifier;
import ch.ergon.restal.jsonapi.document.request.RequestDocument;

import com.taldezo.iam.admin.application.service.administrator.AdministratorManagementService;
import com.taldezo.iam.admin.domain.model.administrator.Administrator;
import com.taldezo.iam.admin.domain.model.contextdata.AdminContextDataFactory;
import com.taldezo.iam.admin.infrastructure.transfer.request.administrator.AdminContextData;
import com.taldezo.iam.admin.infrastructure.transfer.request.administrator.AdminCreateRequest;
import com.taldezo.iam.admin.infrastructure.transfer.response.administrator.AdministratorData;
import com.taldezo.iam.admin.infrastructure.transfer.response.administrator.AdministratorLockData;
import com.taldezo.iam.admin.infrastructure.transfer.response.administrator.AdministratorPasswordData;
import com.taldezo.iam.admin.infrastructure.transfer.response.user.LockData;
import com.taldezo.iam.base.infrastructure.mapper.jsonapi.ResourceObjectMetaData;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataFactory;
import com.taldezo.iam.common.domain.model.contextdata.DenyAllContextDataAccessController;
import com.taldezo.iam.common.domain.model.password.PasswordInformation;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.common.domain.model.user.UserLockState;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItems;
import com.taldezo.iam.core.domain.model.user.password.PasswordChangeEnforcement;
import com.taldezo.iam.core.domain.model.user.password.PasswordOrder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.CustomMapper;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.BidirectionalConverter;
import ma.glasnost.orika.metadata.Type;

/**
 * Defines the administrator mappings.
 */
@SuppressWarnings("java:S1874") // ignore deprecated "field" usage since they are the default and not explicitly configured
public class AdministratorMapper {

    /**
     * Creates a new instance and registers the mappings in the provided {@link MapperFactory}.
     *
     * @param mapperFactory the factory to register the mappings in
     */
    public AdministratorMapper(MapperFactory mapperFactory) {
        configure(mapperFactory);
    }

    /**
     * The two request converters turn a whole request document into a service command. Their
     * canConvert overrides decide which one handles a given document.
     */
    private void configure(MapperFactory mapperFactory) {
        mapperFactory.getConverterFactory().registerConverter(new LockableToLockDataConverter());
        mapperFactory.getConverterFactory().registerConverter(new ContextDataConverter());

        mapperFactory.getConverterFactory().registerConverter(new CreateAdminConverter());
        mapperFactory.getConverterFactory().registerConverter(new UpdateContextDataConverter());

        // Values come from the methods named in braces (loginStatistics(), getVisibleContextData()
        // and asLockable()) rather than from bean getters. Login statistics land in the nested
        // statistics.loginHistory path, and byDefault copies the remaining same-named properties.
        mapperFactory.classMap(Administrator.class, AdministratorData.class)
                .field("loginStatistics:{loginStatistics}", "statistics.loginHistory")
                .field("contextData:{getVisibleContextData}", "contextData")
                .field("asLockable:{asLockable}", "lock")
                .byDefault()
                .register();

        // Only the roles relationship is written into the resource metadata, by
        // AdministratorResourceObjectMetaDataMapper.
        mapperFactory.classMap(Administrator.class, ResourceObjectMetaData.class)
                .customize(new AdministratorResourceObjectMetaDataMapper())
                .register();

        mapperFactory.classMap(Administrator.class, AdministratorLockData.class)
                .customize(new AdministratorAdministratorLockDataMapper())
                .register();

        // The PasswordOrder and PasswordChangeEnforcement maps each rename their date field. They
        // serve the nested password data objects mapped below.
        mapperFactory.classMap(PasswordOrder.class, AdministratorPasswordData.AdministratorOrderPasswordData.class)
                .field("dateOfOrder", "orderDate")
                .byDefault()
                .register();

        mapperFactory.classMap(PasswordChangeEnforcement.class, AdministratorPasswordData.AdministratorEnforcePasswordChangeData.class)
                .field("enforcementDate", "changeAfter")
                .byDefault()
                .register();

        // The password order and change enforcement are read from passwordInformation() and mapped
        // through the two class maps above into orderPassword and enforcePasswordChange.
        // AdministratorAdministratorPasswordDataMapper then adds the flags, and it relies on those
        // nested objects having been filled whenever the source values are present.
        mapperFactory.classMap(Administrator.class, AdministratorPasswordData.class)
                .field("passwordInformation:{passwordInformation}", "")
                .field("passwordInformation:{passwordInformation}.passwordOrder", "orderPassword")
                .field("passwordInformation:{passwordInformation}.passwordChangeEnforcement", "enforcePasswordChange")
                .customize(new AdministratorAdministratorPasswordDataMapper())
                .byDefault()
                .register();

        mapperFactory.classMap(Administrator.class, AdminContextData.class)
                .customize(new AdministratorAdminContextDataMapper())
                .register();

    }

    /**
     * Builds a to-many roles relationship with one resource identifier per role returned by
     * roles().getAll(). Each identifier has type "user.role" and the role's formatRole() text as
     * its id. An administrator without roles gets an empty data list.
     */
    @SuppressWarnings("java:S1874")
    private static final class AdministratorResourceObjectMetaDataMapper extends CustomMapper<Administrator, ResourceObjectMetaData> {

        @Override
        public void mapAtoB(Administrator administrator, ResourceObjectMetaData meta, MappingContext context) {
            meta.withRelationship("roles", getRolesRelationship(administrator));
        }

        private Relationship getRolesRelationship(Administrator administrator) {
            List<ResourceIdentifier> roles = administrator
                    .roles()
                    .getAll()
                    .stream()
                    .map(this::toResourceIdentifier)
                    .collect(Collectors.toList());

            Relationship.ToManyRelationship rolesRelationship = new Relationship.ToManyRelationship();
            rolesRelationship.setData(roles);
            return rolesRelationship;
        }

        private ResourceIdentifier toResourceIdentifier(Role role) {
            ResourceIdentifier roleResourceIdentifier = new ResourceIdentifier();
            roleResourceIdentifier.setType("user.role");
            roleResourceIdentifier.setId(role.formatRole());
            return roleResourceIdentifier;
        }
    }

    /**
     * Unlike LockableToLockDataConverter, this fills lock data for any lock state. A missing
     * reason or lock date becomes null, and a present reason is given by its resource key.
     */
    @SuppressWarnings("java:S1874")
    private static final class AdministratorAdministratorLockDataMapper extends CustomMapper<Administrator, AdministratorLockData> {

        @Override
        public void mapAtoB(Administrator admin, AdministratorLockData dto, MappingContext context) {
            final UserLockState lockState = admin.asLockable().lockState();
            dto.setReason(lockState.getReason().map(LockReason::getResourceKey).orElse(null));
            dto.setLockDate(lockState.getLockDate().orElse(null));
        }
    }

    /**
     * Sets ordered to true only when a password order exists, and copies the change-at-next-login
     * flag only when an enforcement exists. Otherwise the nested data stays as the field mapping
     * produced it. Objects.requireNonNull throws if a nested object was not created even though
     * its source value is present.
     */
    @SuppressWarnings({"java:S2789", "OptionalGetWithoutIsPresent"})
    private static final class AdministratorAdministratorPasswordDataMapper extends CustomMapper<Administrator, AdministratorPasswordData> {

        @Override
        public void mapAtoB(Administrator admin, AdministratorPasswordData dto, MappingContext context) {
            PasswordInformation passwordInformation = admin.passwordInformation();

            if (passwordInformation.getPasswordOrder().isPresent()) {
                Objects.requireNonNull(dto.getOrderPassword()).setOrdered(true);
            }
            if (passwordInformation.getPasswordChangeEnforcement().isPresent()) {
                Objects.requireNonNull(dto.getEnforcePasswordChange())
                        .setEnforceChange(passwordInformation.getPasswordChangeEnforcement()
                                .get()
                                .isChangeAtNextLogin());
            }
        }
    }

    /**
     * Writes the administrator's visible context data into the data object as a key-value map.
     */
    @SuppressWarnings("java:S1874")
    private static final class AdministratorAdminContextDataMapper extends CustomMapper<Administrator, AdminContextData> {

        @Override
        public void mapAtoB(Administrator administrator, AdminContextData adminContextData, MappingContext context) {
            adminContextData.setValues(administrator.getVisibleContextData().asKeyValueMap());
        }
    }

    // REST response converter

    private static final class LockableToLockDataConverter extends CustomConverter<Lockable, LockData> {

        /**
         * Returns null for an unlocked source, so an unlocked administrator has no lock data. A
         * locked state must carry a lock date, because get() throws on an empty one. A missing
         * reason becomes an empty string.
         */
        @Override
        public LockData convert(Lockable source, Type<? extends LockData> destinationType, MappingContext mappingContext) {
            if (!source.isLocked()) {
                return null;
            }
            return new LockData(
                    source.lockState()
                            .getReason()
                            .map(LockReason::getResourceKey)
                            .orElse(""),
                    source.lockState()
                            .getLockDate()
                            .get());
        }
    }

    /**
     * Converts context data in both directions. Going to AdminContextData, each item becomes one
     * key-value pair. Coming back, the value map is rebuilt into ContextData by the factory's
     * fromPersistency.
     */
    private static final class ContextDataConverter extends BidirectionalConverter<ContextData, AdminContextData> {

        // context data factory without profile items, denying all context data access
        private final ContextDataFactory factory = new AdminContextDataFactory(UserProfileItems.empty(), new DenyAllContextDataAccessController());

        @Override
        public AdminContextData convertTo(ContextData source, Type<AdminContextData> destinationType, MappingContext mappingContext) {
            final AdminContextData dto = new AdminContextData();
            source.getItems().forEach(item -> dto.addValue(item.getKey(), item.getValue()));
            return dto;
        }

        @Override
        public ContextData convertFrom(AdminContextData source, Type<ContextData> destinationType, MappingContext mappingContext) {
            return factory.fromPersistency(source.getValues());
        }
    }

    // REST request converter

    private static final class CreateAdminConverter extends CustomConverter<RequestDocument<AdminCreateRequest>,
            AdministratorManagementService.CreateAdministrator> {

        /**
         * Builds the create command from the document's data id and the context data in its
         * attributes. A document without attributes gives an empty context map. The command always
         * receives an empty string array and null as its last two arguments.
         */
        @Override
        public AdministratorManagementService.CreateAdministrator convert(
                RequestDocument<AdminCreateRequest> source, Type<? extends AdministratorManagementService.CreateAdministrator> destinationType,
                MappingContext mappingContext) {

            final AdminCreateRequest attributes = source.getDataAttributes();
            final Map<String, Object> contextData = (attributes != null) ? attributes.getContextData() : Collections.emptyMap();
            return new AdministratorManagementService.CreateAdministrator(source.getData().getId(), contextData, new String[0], null);
        }

        /**
         * Accepts any RequestDocument whatever its type argument, as long as the destination is
         * exactly this converter's command type. UpdateContextDataConverter has the same raw
         * source type, so the destination type alone decides between them.
         */
        @Override
        public boolean canConvert(Type<?> sourceType, Type<?> destinationType) {
            return RequestDocument.class.equals(sourceType.getRawType()) && destinationType.equals(this.destinationType);
        }
    }

    /**
     * Builds an update command from the document's data id and its attribute values, and a
     * document without attributes yields an update with an empty map. For example, id "x" with
     * attribute values {a=1} gives an update for "x" with {a=1}.
     */
    private static final class UpdateContextDataConverter extends CustomConverter<RequestDocument<AdminContextData>,
            AdministratorManagementService.AdminContextDataUpdate> {

        @Override
        public AdministratorManagementService.AdminContextDataUpdate convert(
                RequestDocument<AdminContextData> source, Type<? extends AdministratorManagementService.AdminContextDataUpdate> destinationType,
                MappingContext mappingContext) {

            final AdminContextData attributes = source.getDataAttributes();
            final Map<String, Object> contextData = (attributes != null) ? attributes.getValues() : Collections.emptyMap();
            return new AdministratorManagementService.AdminContextDataUpdate(source.getData().getId(), contextData);
        }

        /**
         * As in CreateAdminConverter, matching ignores the document's type argument and requires
         * this exact destination type.
         */
        @Override
        public boolean canConvert(Type<?> sourceType, Type<?> destinationType) {
            return RequestDocument.class.equals(sourceType.getRawType()) && destinationType.equals(this.destinationType);
        }
    }
}
