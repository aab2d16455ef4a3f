-- Part of the host stand-in (see README): Confluence's own user tables, which the plugin's SQL reads.
CREATE TABLE IF NOT EXISTS cwd_user (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_name VARCHAR(255) NOT NULL,
    lower_user_name VARCHAR(255) NOT NULL UNIQUE,
    active VARCHAR(1) NOT NULL,
    display_name VARCHAR(255),
    email_address VARCHAR(255),
    credential VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS cwd_group (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    group_name VARCHAR(255) NOT NULL,
    lower_group_name VARCHAR(255) NOT NULL UNIQUE
);
CREATE TABLE IF NOT EXISTS cwd_membership (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    parent_id BIGINT NOT NULL REFERENCES cwd_group(id) ON DELETE CASCADE,
    child_user_id BIGINT NOT NULL REFERENCES cwd_user(id) ON DELETE CASCADE,
    UNIQUE (parent_id, child_user_id)
);
CREATE TABLE IF NOT EXISTS user_mapping (
    user_key VARCHAR(255) PRIMARY KEY,
    username VARCHAR(255),
    lower_username VARCHAR(255) UNIQUE
);
CREATE TABLE IF NOT EXISTS logininfo (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(255) NOT NULL,
    successdate TIMESTAMP
);
