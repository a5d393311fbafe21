-- Stand-in provisioning: the database rows of the stand-in directory's users (directory.ldif).
INSERT INTO usr_general_rights (login, data_r, cont_r, addr_r, task_r, proj_r, doc_r, knowl_r, bookm_r, forum_n, pin_r, webmail, pin_public) VALUES
    ('alice', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y'),
    ('bob', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'n'),
    ('carol', 'n', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'n', 'n'),
    ('mailadmin', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y')
ON CONFLICT DO NOTHING;
INSERT INTO usr_settings (username, area1, area2, area3, area4, area5, area6) VALUES
    ('alice', 't', 't', 't', 't', 't', 't'),
    ('bob', 't', 't', 't', 't', 't', 't'),
    ('carol', 't', 't', 't', 't', 't', 't'),
    ('mailadmin', 't', 't', 't', 't', 'f', 't')
ON CONFLICT DO NOTHING;
-- The groupware folders: the system folders (their fname is their tag) and each user's private
-- calendar, task and contact standard folder in the private system folder, the user its admin.
-- Every user may create folders in the private and public system folders and read the global
-- address books. The public calendar folder Resources (7) takes the resource appointments
-- (resource_group); every user may read and write in it. Ids below 1000; serial_id starts above them.
INSERT INTO oxfolder_tree (fuid, parent, fname, module, type, owner, creator, creating_date, created_from, changing_date, changed_from) VALUES
    (1, 0, 'private', 'system', 'system', 'mailadmin', 'mailadmin', now(), 'System', now(), 'System'),
    (2, 0, 'public', 'system', 'system', 'mailadmin', 'mailadmin', now(), 'System', now(), 'System'),
    (3, 0, 'shared', 'system', 'system', 'mailadmin', 'mailadmin', now(), 'System', now(), 'System'),
    (4, 0, 'system', 'system', 'system', 'mailadmin', 'mailadmin', now(), 'System', now(), 'System'),
    (5, 4, 'system_global', 'contact', 'system', 'mailadmin', 'mailadmin', now(), 'System', now(), 'System'),
    (6, 4, 'system_ldap', 'contact', 'system', 'mailadmin', 'mailadmin', now(), 'System', now(), 'System'),
    (7, 2, 'Resources', 'calendar', 'public', 'mailadmin', 'mailadmin', now(), 'System', now(), 'System'),
    (11, 1, 'Calendar', 'calendar', 'private', 'alice', 'alice', now(), 'Alice Adams', now(), 'Alice Adams'),
    (12, 1, 'Tasks', 'task', 'private', 'alice', 'alice', now(), 'Alice Adams', now(), 'Alice Adams'),
    (13, 1, 'Contacts', 'contact', 'private', 'alice', 'alice', now(), 'Alice Adams', now(), 'Alice Adams'),
    (21, 1, 'Calendar', 'calendar', 'private', 'bob', 'bob', now(), 'Bob Baker', now(), 'Bob Baker'),
    (22, 1, 'Tasks', 'task', 'private', 'bob', 'bob', now(), 'Bob Baker', now(), 'Bob Baker'),
    (23, 1, 'Contacts', 'contact', 'private', 'bob', 'bob', now(), 'Bob Baker', now(), 'Bob Baker'),
    (31, 1, 'Calendar', 'calendar', 'private', 'carol', 'carol', now(), 'Carol Clark', now(), 'Carol Clark'),
    (32, 1, 'Tasks', 'task', 'private', 'carol', 'carol', now(), 'Carol Clark', now(), 'Carol Clark'),
    (33, 1, 'Contacts', 'contact', 'private', 'carol', 'carol', now(), 'Carol Clark', now(), 'Carol Clark'),
    (41, 1, 'Calendar', 'calendar', 'private', 'mailadmin', 'mailadmin', now(), 'Mail Admin', now(), 'Mail Admin'),
    (42, 1, 'Tasks', 'task', 'private', 'mailadmin', 'mailadmin', now(), 'Mail Admin', now(), 'Mail Admin'),
    (43, 1, 'Contacts', 'contact', 'private', 'mailadmin', 'mailadmin', now(), 'Mail Admin', now(), 'Mail Admin')
ON CONFLICT DO NOTHING;
INSERT INTO oxfolder_specialfolders (fuid)
    SELECT f FROM (VALUES (1), (2), (3), (4), (5), (6)) AS v(f) WHERE NOT EXISTS (SELECT 1 FROM oxfolder_specialfolders s WHERE s.fuid = v.f);
INSERT INTO oxfolder_permissions (puid, pid, entity, role, fp, orp, owp, odp) VALUES
    (101, 1, 'allgroupsandusers', 512, 8, 0, 0, 0),
    (102, 2, 'allgroupsandusers', 512, 8, 0, 0, 0),
    (103, 3, 'allgroupsandusers', 512, 2, 0, 0, 0),
    (104, 4, 'allgroupsandusers', 512, 2, 0, 0, 0),
    (105, 5, 'allgroupsandusers', 512, 2, 4, 0, 0),
    (106, 6, 'allgroupsandusers', 512, 2, 4, 0, 0),
    (107, 7, 'allgroupsandusers', 512, 4, 4, 4, 2),
    (111, 11, 'alice', 32768, 128, 128, 128, 128),
    (112, 12, 'alice', 32768, 128, 128, 128, 128),
    (113, 13, 'alice', 32768, 128, 128, 128, 128),
    (121, 21, 'bob', 32768, 128, 128, 128, 128),
    (122, 22, 'bob', 32768, 128, 128, 128, 128),
    (123, 23, 'bob', 32768, 128, 128, 128, 128),
    (131, 31, 'carol', 32768, 128, 128, 128, 128),
    (132, 32, 'carol', 32768, 128, 128, 128, 128),
    (133, 33, 'carol', 32768, 128, 128, 128, 128),
    (141, 41, 'mailadmin', 32768, 128, 128, 128, 128),
    (142, 42, 'mailadmin', 32768, 128, 128, 128, 128),
    (143, 43, 'mailadmin', 32768, 128, 128, 128, 128)
ON CONFLICT DO NOTHING;
INSERT INTO oxfolder_standardfolders (owner, module_calendar, module_task, module_contact) VALUES
    ('alice', 11, 12, 13),
    ('bob', 21, 22, 23),
    ('carol', 31, 32, 33),
    ('mailadmin', 41, 42, 43)
ON CONFLICT DO NOTHING;
SELECT setval('serial_id', 1000) WHERE (SELECT last_value FROM serial_id) < 1000;
