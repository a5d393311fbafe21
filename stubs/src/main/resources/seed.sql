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
