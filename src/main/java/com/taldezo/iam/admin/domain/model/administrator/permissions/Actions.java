/*
 * Lists every action an administrator can be granted and converts each to readable text. Because
 * the enum implements AdminappAction, its inherited name() satisfies that interface, so enum
 * constants and AdminappAction constants can be passed to the same code. allowedActions filters
 * the constants by their names, and the permission classes use the constants as switch cases.
 */
package com.taldezo.iam.admin.domain.model.administrator.permissions;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("JavaLangClash")
public enum Actions implements AdminappAction {
	listUsers,
	viewUser,
	viewContextData,
	editUser,
	editUsername,
	deleteUser,
	createUser,
	lockUser,
	unlockUser,
	viewUserLogs,
	displayUserManagementExtensions,

	// token and password management
	orderPassword,
	unorderPassword,
	deletePassword,
	generatePassword,
	triggerPasswordReset,
	viewToken,
	viewOathOtpTokenSecret,
	viewAirlock2FAActivationSecret,
	viewCrontoActivationSecret,
	editToken,
	orderNewToken,
	unorderNewToken,
	deleteToken,
	activateToken,
	deactivateToken,
	generateTokenIak,
	manageTokens,
	manageOAuth2Consents,

	// technical client management
	viewTechnicalClients,
	createEditTechnicalClient,
	deleteTechnicalClient,
	lockTechnicalClient,
	unlockTechnicalClient,

	// maintenance management
	listMaintenanceMessages,
	editMaintenanceMessage,
	deleteMaintenanceMessage,

	// other permissions
	listAdministrators,
	viewAdministrator,
	editAdministrator,
	deleteAdministrator,
	createAdministrator,
	lockAdministrator,
	unlockAdministrator,
	deleteAdministratorPassword,
	generateAdministratorPassword,
	changeAdministratorPassword,

	editConfig,
	applyConfig,

	viewLog,

	viewLicense,

	accessServiceContainer;

	/**
	 * In recovery mode the filter keeps only thirteen constants: the ten whose names contain
	 * "Administrator", editConfig, applyConfig and viewLicense. The filter matches on names, so
	 * renaming or adding a constant can change what recovery mode allows. Outside recovery mode
	 * the set holds every constant.
	 */
	public static Set<Actions> allowedActions( boolean recoveryMode ) {
		Set<Actions> s = new HashSet<>();
		for ( Actions a : values() ) {
			String name = a.name();
			if ( recoveryMode ) {
				if ( name.contains( "Administrator" ) || name.endsWith( "Config" ) || "viewLicense".equals( name ) ) {
					s.add( a );
				}
			} else {
				s.add( a );
			}
		}
		return s;
	}

	public String toHumanReadable() {
		// Splits the name at case changes, joins the parts with spaces and lowercases them, so
		// listAdministrators becomes "list administrators". Locale.ROOT keeps the lowercasing
		// independent of the default locale.
		return StringUtils.join( StringUtils.splitByCharacterTypeCamelCase( name() ), ' ' ).toLowerCase( Locale.ROOT );
	}

}
