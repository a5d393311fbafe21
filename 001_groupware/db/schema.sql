-- The groupware's PostgreSQL schema. Every statement may run again on a loaded database.

CREATE SEQUENCE IF NOT EXISTS serial_id;

-- area rights of each user: 'y' grants the area of the column
CREATE TABLE IF NOT EXISTS usr_general_rights (
    login text PRIMARY KEY,
    data_r text, cont_r text, addr_r text, task_r text, proj_r text, doc_r text,
    knowl_r text, bookm_r text, forum_n text, pin_r text, webmail text, pin_public text
);

-- open ('t') or closed ('f') blocks of each user's right area
CREATE TABLE IF NOT EXISTS usr_settings (
    username text PRIMARY KEY,
    area1 text, area2 text, area3 text, area4 text, area5 text, area6 text
);

-- needed by issue 6a
-- drafts of a user per module (HTMLDraftsSite): saved participant and read/write right
-- selections, each map serialized with Java serialization
CREATE TABLE IF NOT EXISTS usr_drafts (
    id int8 PRIMARY KEY,
    login text NOT NULL,
    module text NOT NULL,
    title text NOT NULL,
    description text,
    default_draft boolean NOT NULL DEFAULT false,
    changing_date timestamp,
    members bytea,
    read_right bytea,
    write_right bytea
);
