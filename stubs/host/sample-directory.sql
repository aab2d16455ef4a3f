-- Part of the host stand-in (see README): a small sample directory, loaded when cwd_user is empty.
-- Each password is the user's name. staff is a group to map as a source group.
INSERT INTO cwd_group (group_name, lower_group_name) VALUES
    ('confluence-administrators', 'confluence-administrators'), ('confluence-users', 'confluence-users'), ('staff', 'staff');
INSERT INTO cwd_user (user_name, lower_user_name, active, display_name, email_address, credential) VALUES
    ('admin', 'admin', 'T', 'Administrator', 'admin@example.com', 'admin'),
    ('alice', 'alice', 'T', 'Alice Kim', 'alice@example.com', 'alice'),
    ('bob', 'bob', 'T', 'Bob Lee', 'bob@example.com', 'bob'),
    ('carol', 'carol', 'T', 'Carol Park', 'carol@example.com', 'carol'),
    ('dave', 'dave', 'T', 'Dave Choi', 'dave@example.com', 'dave'),
    ('erin', 'erin', 'T', 'Erin Jung', 'erin@example.com', 'erin');
INSERT INTO user_mapping (user_key, username, lower_username)
    SELECT 'key-' || lower_user_name, user_name, lower_user_name FROM cwd_user;
INSERT INTO cwd_membership (parent_id, child_user_id) SELECT g.id, u.id FROM cwd_group g, cwd_user u
    WHERE (g.group_name = 'confluence-administrators' AND u.user_name = 'admin')
       OR (g.group_name = 'confluence-users' AND u.user_name IN ('admin', 'alice', 'bob', 'carol', 'dave'))
       OR (g.group_name = 'staff' AND u.user_name IN ('alice', 'bob', 'carol', 'dave', 'erin'));
INSERT INTO logininfo (username, successdate) VALUES
    ('key-admin', CURRENT_TIMESTAMP),
    ('key-alice', DATEADD('DAY', -5, CURRENT_TIMESTAMP)),
    ('key-bob', DATEADD('DAY', -40, CURRENT_TIMESTAMP)),
    ('key-carol', DATEADD('DAY', -100, CURRENT_TIMESTAMP));
