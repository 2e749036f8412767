-- The schema of the IAM database, for H2 (and, as plain SQL, other databases). It can run at every start:
-- it creates only what is missing.
-- Unquoted names; the code renders them in lower case. Points in time named *_AT, *_UNTIL, *_DATE on jOOQ tables
-- hold nanoseconds since the epoch (BIGINT) unless noted; flags are 0/1 numbers.
-- The jOOQ classes of com.taldezo.iam.database.infrastructure.generated.schema are generated from this file.

-- Users and administrators of the database user persister, credential and token list persisters
CREATE TABLE IF NOT EXISTS medusa_user (
    username VARCHAR(100) NOT NULL PRIMARY KEY,
    pwd_hash VARCHAR(500),
    auth_method VARCHAR(50),
    next_auth_method VARCHAR(50),
    auth_migration_date TIMESTAMP,
    locked INT DEFAULT 0 NOT NULL,
    lock_reason VARCHAR(50),
    lock_date TIMESTAMP,
    failed_logins INT DEFAULT 0 NOT NULL,
    failed_token_counts CLOB,
    failed_logins_before INT DEFAULT 0 NOT NULL,
    total_logins INT DEFAULT 0 NOT NULL,
    pwd_chg_enf INT DEFAULT 0 NOT NULL,
    pwd_lat_del TIMESTAMP,
    pwd_lat_gen TIMESTAMP,
    pwd_lat_chg TIMESTAMP,
    pwd_next_chg TIMESTAMP,
    pwd_order_new INT DEFAULT 0 NOT NULL,
    pwd_order_user VARCHAR(100),
    pwd_order_date TIMESTAMP,
    pwd_failed_resets INT DEFAULT 0 NOT NULL,
    roles VARCHAR(1000),
    valid INT DEFAULT 1 NOT NULL,
    not_valid_after TIMESTAMP,
    not_valid_before TIMESTAMP,
    lat_succ_login TIMESTAMP,
    lat_succ_login2 TIMESTAMP,
    lat_login_attempt TIMESTAMP,
    first_login TIMESTAMP,
    unlock_attempts INT DEFAULT 0 NOT NULL,
    lat_unlock_attempt TIMESTAMP,
    self_registered INT DEFAULT 0 NOT NULL,
    self_registration_date TIMESTAMP,
    channel_verification_resends INT DEFAULT 0 NOT NULL,
    last_gsid_value VARCHAR(200),
    last_gsid_date TIMESTAMP,
    secret_questions_enabled INT DEFAULT 0 NOT NULL,
    deleted INT DEFAULT 0 NOT NULL,
    rowVersionId BIGINT DEFAULT 0 NOT NULL,
    rowInsertUser VARCHAR(100),
    rowInsertDate TIMESTAMP,
    rowUpdateUser VARCHAR(100),
    rowUpdateDate TIMESTAMP,
    givenname VARCHAR(200),
    surname VARCHAR(200),
    email VARCHAR(320),
    language VARCHAR(10),
    mtan_number VARCHAR(50),
    mtan_del_date TIMESTAMP,
    mtan_ass_date TIMESTAMP,
    mtan_order_new INT DEFAULT 0 NOT NULL,
    mtan_order_user VARCHAR(100),
    mtan_order_date TIMESTAMP,
    cert_subject_cn VARCHAR(500),
    cert_serial VARCHAR(100),
    cert_del_date TIMESTAMP,
    cert_ass_date TIMESTAMP,
    cert_order_new INT DEFAULT 0 NOT NULL,
    cert_order_user VARCHAR(100),
    cert_order_date TIMESTAMP,
    oathotp_data VARCHAR(1000),
    oathotp_serial VARCHAR(100),
    oathotp_del_date TIMESTAMP,
    oathotp_gen_date TIMESTAMP,
    oathotp_order_new INT DEFAULT 0 NOT NULL,
    oathotp_order_user VARCHAR(100),
    oathotp_order_date TIMESTAMP,
    remember_me_secret VARCHAR(500),
    remember_me_gen_date TIMESTAMP,
    matrix_current_list BLOB,
    matrix_next_list BLOB,
    matrix_gen_date TIMESTAMP,
    matrix_del_date TIMESTAMP,
    matrix_active INT DEFAULT 1 NOT NULL,
    matrix_chal_open_since TIMESTAMP,
    matrix_open_chals INT DEFAULT 0 NOT NULL,
    matrix_order_new INT DEFAULT 0 NOT NULL,
    matrix_order_user VARCHAR(100),
    matrix_order_date TIMESTAMP
);

CREATE TABLE IF NOT EXISTS medusa_admin (
    username VARCHAR(100) NOT NULL PRIMARY KEY,
    pwd_hash VARCHAR(500),
    auth_method VARCHAR(50),
    next_auth_method VARCHAR(50),
    auth_migration_date TIMESTAMP,
    locked INT DEFAULT 0 NOT NULL,
    lock_reason VARCHAR(50),
    lock_date TIMESTAMP,
    failed_logins INT DEFAULT 0 NOT NULL,
    failed_token_counts CLOB,
    failed_logins_before INT DEFAULT 0 NOT NULL,
    total_logins INT DEFAULT 0 NOT NULL,
    pwd_chg_enf INT DEFAULT 0 NOT NULL,
    pwd_lat_del TIMESTAMP,
    pwd_lat_gen TIMESTAMP,
    pwd_lat_chg TIMESTAMP,
    pwd_next_chg TIMESTAMP,
    pwd_order_new INT DEFAULT 0 NOT NULL,
    pwd_order_user VARCHAR(100),
    pwd_order_date TIMESTAMP,
    pwd_failed_resets INT DEFAULT 0 NOT NULL,
    roles VARCHAR(1000),
    valid INT DEFAULT 1 NOT NULL,
    not_valid_after TIMESTAMP,
    not_valid_before TIMESTAMP,
    lat_succ_login TIMESTAMP,
    lat_succ_login2 TIMESTAMP,
    lat_login_attempt TIMESTAMP,
    first_login TIMESTAMP,
    unlock_attempts INT DEFAULT 0 NOT NULL,
    lat_unlock_attempt TIMESTAMP,
    self_registered INT DEFAULT 0 NOT NULL,
    self_registration_date TIMESTAMP,
    channel_verification_resends INT DEFAULT 0 NOT NULL,
    last_gsid_value VARCHAR(200),
    last_gsid_date TIMESTAMP,
    secret_questions_enabled INT DEFAULT 0 NOT NULL,
    deleted INT DEFAULT 0 NOT NULL,
    rowVersionId BIGINT DEFAULT 0 NOT NULL,
    rowInsertUser VARCHAR(100),
    rowInsertDate TIMESTAMP,
    rowUpdateUser VARCHAR(100),
    rowUpdateDate TIMESTAMP,
    givenname VARCHAR(200),
    surname VARCHAR(200),
    email VARCHAR(320),
    language VARCHAR(10)
);

-- Maintenance messages (DatabaseMaintenanceMessagePersister)
CREATE TABLE IF NOT EXISTS medusa_maint_msg (
    name VARCHAR(100) NOT NULL PRIMARY KEY,
    system_available INT DEFAULT 1 NOT NULL,
    active INT DEFAULT 0 NOT NULL,
    valid_from TIMESTAMP,
    valid_to TIMESTAMP,
    location VARCHAR(100),
    rowVersionId BIGINT DEFAULT 0 NOT NULL,
    rowInsertDate TIMESTAMP,
    rowInsertUser VARCHAR(100),
    rowUpdateDate TIMESTAMP,
    rowUpdateUser VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS medusa_maint_msg_tnsl (
    message_ref VARCHAR(100) NOT NULL,
    language VARCHAR(10) NOT NULL,
    message VARCHAR(4000),
    PRIMARY KEY (message_ref, language)
);

-- Login history (DatabaseLoginHistoryRepository)
CREATE TABLE IF NOT EXISTS login_history (
    id INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    login_timestamp TIMESTAMP,
    username VARCHAR(100) NOT NULL,
    ip VARCHAR(64),
    header_user_agent VARCHAR(512),
    header_accept_encoding VARCHAR(512),
    header_accept_language VARCHAR(512),
    geoloc_present INT DEFAULT 0 NOT NULL,
    geoloc_continent VARCHAR(10),
    geoloc_country VARCHAR(10),
    geoloc_subdivision VARCHAR(10),
    geoloc_city VARCHAR(256),
    geoloc_zip VARCHAR(32),
    geoloc_timezone VARCHAR(128),
    geoloc_latitude VARCHAR(32),
    geoloc_longitude VARCHAR(32)
);
CREATE INDEX IF NOT EXISTS login_history_username ON login_history (username);

-- Sequences of the barcode generator (DatabaseSequenceGenerator)
CREATE TABLE IF NOT EXISTS sequences (
    name VARCHAR(100) NOT NULL PRIMARY KEY,
    state BIGINT DEFAULT 0 NOT NULL
);

-- Tokens and their assignments (DatabaseTokenPersister, OAuth 2.0 sessions); dates in nanoseconds
CREATE TABLE IF NOT EXISTS token (
    token_id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    type VARCHAR(50) NOT NULL,
    serial_id VARCHAR(100),
    active TINYINT DEFAULT 1 NOT NULL,
    activation_date BIGINT,
    obsoletes_token_id BIGINT,
    validity_range_lower BIGINT,
    validity_range_upper BIGINT,
    generation_date BIGINT,
    first_usage_date BIGINT,
    latest_usage_date BIGINT,
    total_usages INT DEFAULT 0 NOT NULL,
    token_data CLOB,
    activates_token_id BIGINT,
    generic_data_element_1 VARCHAR(1000),
    generic_data_element_2 VARCHAR(1000),
    generic_data_element_3 VARCHAR(1000),
    generic_data_element_4 VARCHAR(1000),
    generic_data_element_5 VARCHAR(1000),
    generic_data_element_6 VARCHAR(1000),
    generic_data_element_7 VARCHAR(1000),
    generic_data_element_8 VARCHAR(1000),
    generic_data_element_9 VARCHAR(1000),
    generic_data_element_10 VARCHAR(1000),
    generic_data_element_11 VARCHAR(1000),
    generic_data_element_12 VARCHAR(1000),
    tracking_id VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS token_assignment (
    ta_token_id BIGINT NOT NULL,
    ta_user VARCHAR(100) NOT NULL,
    ta_assignment_date BIGINT,
    ta_assignment_user VARCHAR(100),
    ta_order_new TINYINT DEFAULT 0 NOT NULL,
    ta_order_new_user VARCHAR(100),
    ta_order_new_date BIGINT,
    ta_order_options VARCHAR(1000),
    ta_additional_information VARCHAR(4000),
    ta_comment VARCHAR(4000),
    PRIMARY KEY (ta_token_id, ta_user),
    FOREIGN KEY (ta_token_id) REFERENCES token (token_id) ON DELETE CASCADE
);
CREATE INDEX IF NOT EXISTS token_assignment_user ON token_assignment (ta_user);

-- Events waiting to be published
CREATE TABLE IF NOT EXISTS event_outbox (
    event_id VARCHAR(100) NOT NULL PRIMARY KEY,
    event_type VARCHAR(200) NOT NULL,
    payload CLOB,
    created_at BIGINT NOT NULL,
    tie_breaker INT NOT NULL,
    tenant_id VARCHAR(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS user_trail_log (
    pk BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    created_at BIGINT NOT NULL,
    log_level VARCHAR(20),
    message VARCHAR(4000),
    request_id VARCHAR(100),
    session_id VARCHAR(100),
    client_ip VARCHAR(64),
    authentee_id VARCHAR(100),
    authentee_provided_id VARCHAR(100),
    target_id VARCHAR(100),
    configuration_context VARCHAR(100),
    tenant_id VARCHAR(50) NOT NULL
);
CREATE INDEX IF NOT EXISTS user_trail_log_target ON user_trail_log (target_id, tenant_id);

CREATE TABLE IF NOT EXISTS device_usage (
    user_id VARCHAR(100) NOT NULL,
    device_type VARCHAR(50) NOT NULL,
    device_id VARCHAR(200) NOT NULL,
    first_usage_date BIGINT,
    latest_usage_date BIGINT,
    total_usages INT DEFAULT 0 NOT NULL,
    tenant_id VARCHAR(50) NOT NULL,
    PRIMARY KEY (user_id, device_type, device_id, tenant_id)
);

CREATE TABLE IF NOT EXISTS accepted_sso_tickets (
    ticket_id VARCHAR(200) NOT NULL,
    expires_at BIGINT NOT NULL,
    tenant_id VARCHAR(50) NOT NULL,
    PRIMARY KEY (ticket_id, tenant_id)
);

CREATE TABLE IF NOT EXISTS account_link (
    link_id INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    username VARCHAR(100) NOT NULL,
    provider_id VARCHAR(200) NOT NULL,
    account_sub VARCHAR(500) NOT NULL,
    account_info VARCHAR(4000),
    established_at TIMESTAMP,
    tenant_id VARCHAR(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS last_selection (
    last_selection_id INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    username VARCHAR(100) NOT NULL,
    step_id VARCHAR(200) NOT NULL,
    option_id VARCHAR(200),
    selected_at TIMESTAMP,
    tenant_id VARCHAR(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS flow_continuation_token (
    pk BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    token_hash VARCHAR(200) NOT NULL,
    user_id VARCHAR(100) NOT NULL,
    target_flow_id VARCHAR(200),
    configuration_context VARCHAR(100),
    created_at BIGINT NOT NULL,
    valid_until BIGINT NOT NULL,
    tenant_id VARCHAR(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS remember_me_token (
    pk BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    id VARCHAR(100) NOT NULL,
    iam_user_id VARCHAR(100) NOT NULL,
    token_hash VARBINARY(64) NOT NULL,
    created_at BIGINT NOT NULL,
    renewed_at BIGINT,
    tenant_id VARCHAR(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS remember_me_request_metadata (
    pk BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    remember_me_token_pk BIGINT NOT NULL,
    request_ip VARCHAR(64),
    request_type TINYINT NOT NULL,
    header_user_agent VARCHAR(512),
    geolocation_city VARCHAR(256),
    geolocation_continent VARCHAR(10),
    geolocation_country VARCHAR(10),
    geolocation_latitude VARCHAR(32),
    geolocation_longitude VARCHAR(32),
    geolocation_subdivision VARCHAR(10),
    geolocation_timezone VARCHAR(128),
    geolocation_zip VARCHAR(32),
    FOREIGN KEY (remember_me_token_pk) REFERENCES remember_me_token (pk) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS fido_user (
    pk BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    iam_user_id VARCHAR(100) NOT NULL,
    relying_party_id VARCHAR(200) NOT NULL,
    user_handle VARCHAR(200) NOT NULL,
    tenant_id VARCHAR(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS fido_credential (
    id VARCHAR(100) NOT NULL PRIMARY KEY,
    fido_user_pk BIGINT NOT NULL,
    name VARCHAR(200),
    display_name VARCHAR(200),
    public_key VARBINARY(2048) NOT NULL,
    public_key_credential_id VARBINARY(1024) NOT NULL,
    public_key_credential_id_hash VARBINARY(64) NOT NULL,
    attestation_object BLOB,
    signature_counter BIGINT DEFAULT 0 NOT NULL,
    transports VARCHAR(200),
    resident_requested TINYINT DEFAULT 0 NOT NULL,
    locked TINYINT DEFAULT 0 NOT NULL,
    registered_at BIGINT NOT NULL,
    first_used_at BIGINT,
    last_used_at BIGINT,
    total_usages INT DEFAULT 0 NOT NULL,
    FOREIGN KEY (fido_user_pk) REFERENCES fido_user (pk) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS airlock_2fa_user (
    pk INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    airlock_2fa_user_id VARCHAR(100) NOT NULL,
    iam_user_id VARCHAR(100) NOT NULL,
    tenant_id VARCHAR(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS airlock_2fa_activation_order (
    id VARCHAR(100) NOT NULL PRIMARY KEY,
    airlock_2fa_user_pk INT NOT NULL,
    creator VARCHAR(100),
    ordered_at BIGINT NOT NULL,
    FOREIGN KEY (airlock_2fa_user_pk) REFERENCES airlock_2fa_user (pk) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS airlock_2fa_activation_letter (
    pk INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    id VARCHAR(100) NOT NULL,
    airlock_2fa_user_pk INT NOT NULL,
    activation_code VARCHAR(2000) NOT NULL,
    creator VARCHAR(100),
    FOREIGN KEY (airlock_2fa_user_pk) REFERENCES airlock_2fa_user (pk) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS oauth2_session (
    pk BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    id VARCHAR(100) NOT NULL,
    claims CLOB
);

CREATE TABLE IF NOT EXISTS oauth2_session_attribute (
    oauth2_session_pk BIGINT NOT NULL,
    name VARCHAR(200) NOT NULL,
    content CLOB,
    PRIMARY KEY (oauth2_session_pk, name),
    FOREIGN KEY (oauth2_session_pk) REFERENCES oauth2_session (pk) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS oauth2_accepted_client_assertions (
    jti VARCHAR(500) NOT NULL,
    expires_at BIGINT NOT NULL,
    tenant_id VARCHAR(50) NOT NULL,
    PRIMARY KEY (jti, tenant_id)
);

CREATE TABLE IF NOT EXISTS oauth2_par_request (
    request_uri_reference VARCHAR(200) NOT NULL PRIMARY KEY,
    client_id VARCHAR(200) NOT NULL,
    authorization_server_id VARCHAR(200) NOT NULL,
    query_string CLOB NOT NULL,
    valid_until BIGINT NOT NULL,
    tenant_id VARCHAR(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS oauth2_consent (
    id VARCHAR(100) NOT NULL PRIMARY KEY,
    user_id VARCHAR(100) NOT NULL,
    client_id VARCHAR(200) NOT NULL,
    authorization_server_id VARCHAR(200) NOT NULL,
    scope_name VARCHAR(200) NOT NULL,
    status VARCHAR(20) NOT NULL,
    updated_at BIGINT NOT NULL,
    tenant_id VARCHAR(50) NOT NULL
);

-- Technical clients
CREATE TABLE IF NOT EXISTS subscription (
    pk INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    id VARCHAR(100) NOT NULL,
    display_name VARCHAR(200),
    tenant_id VARCHAR(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS plan_usage (
    id VARCHAR(100) NOT NULL UNIQUE,
    subscription_pk INT NOT NULL,
    name VARCHAR(200) NOT NULL,
    rate_limit INT,
    PRIMARY KEY (subscription_pk, name),
    FOREIGN KEY (subscription_pk) REFERENCES subscription (pk) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS principal (
    pk INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    id VARCHAR(100) NOT NULL,
    label VARCHAR(200),
    display_name VARCHAR(200),
    description VARCHAR(1000),
    creation_date TIMESTAMP,
    locked INT DEFAULT 0 NOT NULL,
    lock_date TIMESTAMP,
    lock_reason VARCHAR(200),
    subscription_pk INT,
    tenant_id VARCHAR(50) NOT NULL,
    FOREIGN KEY (subscription_pk) REFERENCES subscription (pk) ON DELETE SET NULL
);

CREATE TABLE IF NOT EXISTS api_key (
    principal_pk INT NOT NULL,
    fingerprint VARCHAR(200) NOT NULL,
    secret VARCHAR(1000) NOT NULL,
    locked INT DEFAULT 0 NOT NULL,
    valid_from TIMESTAMP,
    valid_to TIMESTAMP,
    description VARCHAR(1000),
    creation_date TIMESTAMP,
    tenant_id VARCHAR(50) NOT NULL,
    PRIMARY KEY (fingerprint, tenant_id),
    FOREIGN KEY (principal_pk) REFERENCES principal (pk) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS oauth2_attributes (
    pk INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    principal_pk INT NOT NULL,
    client_id VARCHAR(200) NOT NULL,
    client_name VARCHAR(200),
    client_secret VARCHAR(1000),
    client_id_issued_at TIMESTAMP,
    client_secret_expires_at TIMESTAMP,
    client_uri VARCHAR(2000),
    contacts VARCHAR(2000),
    grant_types VARCHAR(1000),
    response_types VARCHAR(1000),
    redirect_uris VARCHAR(4000),
    scopes VARCHAR(4000),
    jwks_uri VARCHAR(2000),
    logo_uri VARCHAR(2000),
    policy_uri VARCHAR(2000),
    tos_uri VARCHAR(2000),
    software_id VARCHAR(200),
    software_version VARCHAR(200),
    token_endpoint_auth_method VARCHAR(100),
    cert_issuer VARCHAR(1000),
    cert_subject VARCHAR(1000),
    authorization_server_id VARCHAR(200),
    tenant_id VARCHAR(50) NOT NULL,
    FOREIGN KEY (principal_pk) REFERENCES principal (pk) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS oauth2_attribute_translation (
    oauth2_attributes_pk INT NOT NULL,
    attribute_name VARCHAR(100) NOT NULL,
    locale VARCHAR(20) NOT NULL,
    text VARCHAR(2000),
    PRIMARY KEY (oauth2_attributes_pk, attribute_name, locale),
    FOREIGN KEY (oauth2_attributes_pk) REFERENCES oauth2_attributes (pk) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS client_cert_credential (
    id VARCHAR(100) NOT NULL PRIMARY KEY,
    principal_pk INT NOT NULL,
    certificate CLOB,
    fingerprint VARCHAR(200) NOT NULL,
    issuer VARCHAR(1000),
    subject VARCHAR(1000),
    serial VARCHAR(200),
    not_before TIMESTAMP,
    not_after TIMESTAMP,
    tenant_id VARCHAR(50) NOT NULL,
    FOREIGN KEY (principal_pk) REFERENCES principal (pk) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS verifiable_credential (
    credential_id VARCHAR(200) NOT NULL,
    user_id VARCHAR(100) NOT NULL,
    tenant_id VARCHAR(50) NOT NULL,
    PRIMARY KEY (credential_id, tenant_id)
);
