-- The groupware's PostgreSQL schema. Every statement may run again on a loaded database.
--
-- Conventions of the code: intfieldNN are ids and numbers, fieldNN text, timestampfieldNN points
-- in time (the code compares them with 'yyyy-MM-dd HH:mm:ss +hh:mm' literals), creating_date and
-- changing_date the stamps, created_from/changed_from display names. group_right is 'a' (all),
-- 'g' (groups and users of the rights tables) or 's' (owner only); user_right is the owner's
-- login; intfield06 the id of the object's rights set (object_id of <table>_read and _mod, where
-- a row with user_right and group_right both NULL stands for everyone). Columns the code compares
-- with LIKE (sid, tid, order_crit, ...) are text; the other ids int8. Each fieldNN, intfieldNN and
-- timestampfieldNN run goes up to the highest number the code uses on that table.
-- The del_* tables are the trash: same layout as their prg_* table (INSERT ... SELECT *).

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

CREATE TABLE IF NOT EXISTS usr_setup_rights (login text);

-- holidays the calendar shows: sys_holiday public holidays, userid the user they apply to
-- (NULL = everyone), title in language (NULL = any); usr_holiday a user's own days off
CREATE TABLE IF NOT EXISTS sys_holiday (userid text, holiday date, language text, title text);
CREATE TABLE IF NOT EXISTS usr_holiday (userid text, holiday date, title text);

-- the webmail's per-user data (only deleted here)
CREATE TABLE IF NOT EXISTS usrdata (username text);
CREATE TABLE IF NOT EXISTS foldersettings (username text);
CREATE TABLE IF NOT EXISTS layout (username text);
CREATE TABLE IF NOT EXISTS signature (username text);

-- links between two objects, with the module (calendar, tasks, documents) of each
CREATE TABLE IF NOT EXISTS sys_linkage (source_id int8, target_id int8, source_module text, target_module text);

-- notes of an object (sid = the object's id): intfield01 id, field01 title, field02 text
CREATE TABLE IF NOT EXISTS prg_notes (
    intfield01 int8, sid text, field01 text, field02 text, user_right text, group_right text,
    created_from text, creating_date timestamp
);

-- OX folders: module calendar|contact|task|system, type private|public|system
CREATE TABLE IF NOT EXISTS oxfolder_tree (
    fuid int8 PRIMARY KEY,
    parent int8,
    fname text, module text, type text, creator text, owner text,
    creating_date timestamp, created_from text, changing_date timestamp, changed_from text
);
-- role 256 user, 512 group, 1024 shared, 32768 admin; fp folder, orp/owp/odp read/write/delete
-- object permission
CREATE TABLE IF NOT EXISTS oxfolder_permissions (
    puid int8 PRIMARY KEY,
    pid int8,
    entity text,
    role int, fp int, orp int, owp int, odp int
);
CREATE TABLE IF NOT EXISTS oxfolder_standardfolders (
    owner text PRIMARY KEY,
    module_calendar int8, module_task int8, module_contact int8
);
CREATE TABLE IF NOT EXISTS oxfolder_specialfolders (fuid int8);
CREATE TABLE IF NOT EXISTS del_oxfolder_tree (LIKE oxfolder_tree);
CREATE TABLE IF NOT EXISTS del_oxfolder_permissions (LIKE oxfolder_permissions);

-- folders of the folder management: sid = parent id ('0' = root), field01 title,
-- field02 type addr|cal|task|folder
CREATE TABLE IF NOT EXISTS sys_folder (
    intfield01 int8 PRIMARY KEY,
    sid text,
    field01 text, field02 text,
    group_right text, user_right text,
    creating_date timestamp, created_from text, changing_date timestamp, changed_from text
);

-- addresses (companies): field03 company ... field13 URL, float01/float02 numbers
CREATE TABLE IF NOT EXISTS prg_addresses (
    intfield01 int8 PRIMARY KEY,
    intfield02 int8, intfield03 int8, intfield04 int8, intfield05 int8, intfield06 int8,
    field01 text, field02 text, field03 text, field04 text, field05 text, field06 text,
    field07 text, field08 text, field09 text, field10 text, field11 text, field12 text,
    field13 text, field14 text, field15 text, field16 text, field17 text, field18 text,
    field19 text, field20 text, field21 text, field22 text, field23 text, field24 text,
    float01 float8, float02 float8,
    group_right text, user_right text, tid text,
    creating_date timestamp, created_from text, changing_date timestamp, changed_from text
);

-- contacts: sid = the address id as text, fid folder (-1 private), pid private folder, field80
-- the sys_folder id; every fieldNN may be searched
CREATE TABLE IF NOT EXISTS prg_contacts (
    intfield01 int8 PRIMARY KEY,
    intfield02 int8, intfield03 int8, intfield04 int8, intfield05 int8, intfield06 int8,
    sid text, fid int8, pid int8, tid text,
    field01 text, field02 text, field03 text, field04 text, field05 text, field06 text,
    field07 text, field08 text, field09 text, field10 text, field11 text, field12 text,
    field13 text, field14 text, field15 text, field16 text, field17 text, field18 text,
    field19 text, field20 text, field21 text, field22 text, field23 text, field24 text,
    field25 text, field26 text, field27 text, field28 text, field29 text, field30 text,
    field31 text, field32 text, field33 text, field34 text, field35 text, field36 text,
    field37 text, field38 text, field39 text, field40 text, field41 text, field42 text,
    field43 text, field44 text, field45 text, field46 text, field47 text, field48 text,
    field49 text, field50 text, field51 text, field52 text, field53 text, field54 text,
    field55 text, field56 text, field57 text, field58 text, field59 text, field60 text,
    field61 text, field62 text, field63 text, field64 text, field65 text, field66 text,
    field67 text, field68 text, field69 text, field70 text, field71 text, field72 text,
    field73 text, field74 text, field75 text, field76 text, field77 text, field78 text,
    field79 text, field80 text,
    timestampfield01 timestamptz, timestampfield02 timestamptz,
    image01 bytea,
    group_right text, user_right text,
    creating_date timestamp, created_from text, changing_date timestamp, changed_from text
);
CREATE TABLE IF NOT EXISTS prg_contacts_linkage (intfield01 int8);
-- members of a distribution list (a contact with intfield02 = 1): intfield01 the list,
-- intfield02 the member contact
CREATE TABLE IF NOT EXISTS prg_dlist (intfield01 int8, intfield02 int8);

-- appointments: intfield02 series id, intfield04 length in days, intfield05 position in the
-- series (0 = master), intfield07 number of attachments; field01 title, field02 location,
-- field03 shown as, field04 note, field05 'gtz' = all day, field06 recurrence, field07 deleted
-- and field08 changed occurrences, field09 categories; fid folder (-1 private); order_crit the
-- sys_folder id
CREATE TABLE IF NOT EXISTS prg_dates (
    intfield01 int8 PRIMARY KEY,
    intfield02 int8, intfield03 int8, intfield04 int8, intfield05 int8, intfield06 int8,
    intfield07 int8,
    field01 text, field02 text, field03 text, field04 text, field05 text, field06 text,
    field07 text, field08 text, field09 text,
    timestampfield01 timestamptz, timestampfield02 timestamptz,
    fid int8, tid text, order_crit text,
    group_right text, user_right text,
    creating_date timestamp, created_from text, changing_date timestamp, changed_from text
);
-- confirm 't' accepted, 'f' declined, else open; pfid the participant's folder
CREATE TABLE IF NOT EXISTS prg_dates_members (
    object_id int8, member_uid text, member_name text, pfid int8, confirm text, reason text
);
CREATE TABLE IF NOT EXISTS prg_date_rights (object_id int8, group_right text, user_right text);
CREATE TABLE IF NOT EXISTS prg_date_resources (object_id int8, group_right text, user_right text);
CREATE TABLE IF NOT EXISTS prg_date_notification (object_id int8, member_uid text, notification text);

-- tasks: intfield02..05 planned/actual costs and durations, intfield07 number of attachments;
-- field01 subject, field02 description, field03 project id, field04 priority, field05 percent
-- done, field06 duration type, field08 cost type, field09 currency, field10 categories, field11
-- recurrence, field12 status; fid folder (-1 private), tid the owner's folder
CREATE TABLE IF NOT EXISTS prg_tasks (
    intfield01 int8 PRIMARY KEY,
    intfield02 numeric, intfield03 numeric, intfield04 numeric, intfield05 numeric,
    intfield06 int8, intfield07 int8,
    field01 text, field02 text, field03 text, field04 text, field05 int, field06 text,
    field07 text, field08 text, field09 text, field10 text, field11 text, field12 text,
    field13 text, field14 text, field15 text,
    timestampfield01 timestamptz, timestampfield02 timestamptz, timestampfield03 timestamptz,
    seq_pos int, fid int8, tid text, order_crit text,
    group_right text, user_right text,
    creating_date timestamp, created_from text, changing_date timestamp, changed_from text
);
CREATE TABLE IF NOT EXISTS prg_tasks_members (
    object_id int8, member_uid text, member_name text, pfid int8, confirm text, reason text
);
CREATE TABLE IF NOT EXISTS prg_tasks_rights (object_id int8, group_right text, user_right text);
-- column order matters: TasksNewEdit inserts without a column list
CREATE TABLE IF NOT EXISTS prg_tasks_notification (object_id int8, member_uid text, notification int);
CREATE TABLE IF NOT EXISTS prg_tasks_comments (sid int8, title text, member_name text, comment text);

-- projects and their milestones (sid = project id)
CREATE TABLE IF NOT EXISTS prg_projects (
    intfield01 int8 PRIMARY KEY,
    field01 text,
    timestampfield01 timestamptz,
    group_right text, user_right text, tid text,
    creating_date timestamp, created_from text, changing_date timestamp, changed_from text
);
CREATE TABLE IF NOT EXISTS prg_projects_members (object_id int8, member_uid text, member_name text);
CREATE TABLE IF NOT EXISTS prg_projects_rights (object_id int8, group_right text, user_right text);
CREATE TABLE IF NOT EXISTS prg_projects_notification (object_id int8, member_uid text, notification int);
-- milestones: intfield01 id, sid project id, field01 name, timestampfield01 date, user_right owner
CREATE TABLE IF NOT EXISTS prg_projects_milestones (
    intfield01 int8 PRIMARY KEY, sid int8, field01 text, timestampfield01 timestamptz, user_right text
);

-- document folders (sid = parent id, '0' = root)
CREATE TABLE IF NOT EXISTS prg_docufolders (
    intfield01 int8 PRIMARY KEY,
    intfield02 int8, intfield03 int8, intfield04 int8, intfield05 int8, intfield06 int8,
    sid text, field01 text,
    group_right text, user_right text, tid text,
    creating_date timestamp, created_from text, changing_date timestamp, changed_from text
);
-- documents: sid = folder id, intfield02 = current file (prg_documents_files.intfield01),
-- timestampfield01 locked since (NULL = not locked)
CREATE TABLE IF NOT EXISTS prg_documents (
    intfield01 int8 PRIMARY KEY,
    intfield02 int8, intfield03 int8, intfield04 int8, intfield05 int8, intfield06 int8,
    sid text, field01 text,
    timestampfield01 timestamptz,
    group_right text, user_right text, tid text,
    creating_date timestamp, created_from text, changing_date timestamp, changed_from text
);
-- versions of a document: sid = document id, intfield02 size, intfield03 version; field01
-- title, field02 description, field03 MIME type, field04 spool name, field05 original name,
-- field06 MD5
CREATE TABLE IF NOT EXISTS prg_documents_files (
    intfield01 int8 PRIMARY KEY,
    intfield02 int8, intfield03 int8,
    sid text,
    field01 text, field02 text, field03 text, field04 text, field05 text, field06 text,
    creating_date timestamp
);

-- knowledge entries and folders (intfield02 = folder, NULL = root)
CREATE TABLE IF NOT EXISTS prg_knowledge (
    intfield01 int8 PRIMARY KEY,
    intfield02 int8, intfield03 int8, intfield04 int8, intfield05 int8, intfield06 int8,
    field01 text, field02 text, field03 text,
    group_right text, user_right text, tid text,
    creating_date timestamp, created_from text, changing_date timestamp, changed_from text
);
CREATE TABLE IF NOT EXISTS prg_knowledge_folder (
    intfield01 int8 PRIMARY KEY,
    intfield02 int8, intfield03 int8, intfield04 int8, intfield05 int8, intfield06 int8,
    field01 text,
    group_right text, user_right text, tid text,
    creating_date timestamp, created_from text, changing_date timestamp, changed_from text
);

-- bookmarks (field01 title, field02 URL, field03 description) and their folders
-- (intfield02 = parent folder, NULL = root)
CREATE TABLE IF NOT EXISTS prg_bookmarks (
    intfield01 int8 PRIMARY KEY,
    intfield02 int8, intfield03 int8, intfield04 int8, intfield05 int8, intfield06 int8,
    field01 text, field02 text, field03 text,
    group_right text, user_right text, tid text,
    creating_date timestamp, created_from text, changing_date timestamp, changed_from text
);
CREATE TABLE IF NOT EXISTS prg_bookmarks_folder (
    intfield01 int8 PRIMARY KEY,
    intfield02 int8, intfield03 int8, intfield04 int8, intfield05 int8, intfield06 int8,
    field01 text,
    group_right text, user_right text, tid text,
    creating_date timestamp, created_from text, changing_date timestamp, changed_from text
);

-- pin board notices: field01 title, field02 text, field03 'DisplayInFront'|'notDisplayInFront',
-- timestampfield01/02 shown from/until
CREATE TABLE IF NOT EXISTS prg_pin_board (
    intfield01 int8 PRIMARY KEY,
    intfield02 int8, intfield03 int8, intfield04 int8, intfield05 int8, intfield06 int8,
    field01 text, field02 text, field03 text,
    timestampfield01 timestamptz, timestampfield02 timestamptz,
    group_right text, user_right text, tid text,
    creating_date timestamp, created_from text, changing_date timestamp, changed_from text
);

-- forums and their entries (intfield02 = forum, intfield03 = parent entry, NULL = thread start;
-- field01 subject, field02 text, field03 the author's mail for replies)
CREATE TABLE IF NOT EXISTS prg_forums (
    intfield01 int8 PRIMARY KEY,
    intfield02 int8, intfield03 int8, intfield04 int8, intfield05 int8, intfield06 int8,
    field01 text,
    archiv boolean,
    group_right text, user_right text,
    creating_date timestamp, created_from text, changing_date timestamp, changed_from text
);
CREATE TABLE IF NOT EXISTS prg_forum_entries (
    intfield01 int8 PRIMARY KEY,
    intfield02 int8, intfield03 int8,
    field01 text, field02 text, field03 text,
    user_right text,
    creating_date timestamp, created_from text, changing_date timestamp, changed_from text
);
CREATE TABLE IF NOT EXISTS prg_forum_seen (forum_id int8, object_id int8, username text);
CREATE TABLE IF NOT EXISTS prg_forum_abo (
    object_id int8 PRIMARY KEY,
    forum_id int8, user_right text, email text,
    creating_date timestamp, created_from text
);

-- rights sets: object_id = the object's intfield06 (sys_folder: its intfield01)
CREATE TABLE IF NOT EXISTS prg_addresses_read (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_addresses_mod (object_id int8, user_right text, group_right text);
-- AddressInsEdit compares prg_contacts_read.object_id with LIKE
CREATE TABLE IF NOT EXISTS prg_contacts_read (object_id text, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_contacts_mod (object_id int8, user_right text, group_right text);
-- RebuildObjects names the appointments' rights tables prg_date_read/_mod
CREATE TABLE IF NOT EXISTS prg_date_read (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_date_mod (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_tasks_read (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_tasks_mod (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_docufolders_read (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_docufolders_mod (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_documents_read (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_documents_mod (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_knowledge_read (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_knowledge_mod (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_knowledge_folder_read (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_knowledge_folder_mod (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_bookmarks_read (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_bookmarks_mod (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_bookmarks_folder_read (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_bookmarks_folder_mod (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_pin_board_read (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_pin_board_mod (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_forum_read (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS prg_forum_mod (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS sys_folder_read (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS sys_folder_mod (object_id int8, user_right text, group_right text);

-- trash
CREATE TABLE IF NOT EXISTS del_addresses (LIKE prg_addresses);
CREATE TABLE IF NOT EXISTS del_contacts (LIKE prg_contacts);
CREATE TABLE IF NOT EXISTS del_dlist (LIKE prg_dlist);
CREATE TABLE IF NOT EXISTS del_dates (LIKE prg_dates);
CREATE TABLE IF NOT EXISTS del_dates_members (LIKE prg_dates_members);
CREATE TABLE IF NOT EXISTS del_tasks (LIKE prg_tasks);
CREATE TABLE IF NOT EXISTS del_tasks_members (LIKE prg_tasks_members);
CREATE TABLE IF NOT EXISTS del_tasks_rights (LIKE prg_tasks_rights);
CREATE TABLE IF NOT EXISTS del_tasks_comments (LIKE prg_tasks_comments);
CREATE TABLE IF NOT EXISTS del_projects (LIKE prg_projects);
CREATE TABLE IF NOT EXISTS del_projects_members (LIKE prg_projects_members);
CREATE TABLE IF NOT EXISTS del_projects_rights (LIKE prg_projects_rights);
CREATE TABLE IF NOT EXISTS del_projects_milestones (LIKE prg_projects_milestones);
CREATE TABLE IF NOT EXISTS del_addresses_read (LIKE prg_addresses_read);
CREATE TABLE IF NOT EXISTS del_addresses_mod (LIKE prg_addresses_mod);
CREATE TABLE IF NOT EXISTS del_contacts_read (object_id int8, user_right text, group_right text);
CREATE TABLE IF NOT EXISTS del_contacts_mod (LIKE prg_contacts_mod);
CREATE TABLE IF NOT EXISTS del_dates_read (LIKE prg_date_read);
CREATE TABLE IF NOT EXISTS del_dates_mod (LIKE prg_date_mod);
CREATE TABLE IF NOT EXISTS del_tasks_read (LIKE prg_tasks_read);
CREATE TABLE IF NOT EXISTS del_tasks_mod (LIKE prg_tasks_mod);

-- files attached to an object (module + object_id); file = the name in the file spool
CREATE TABLE IF NOT EXISTS prg_attachments (
    id int8 PRIMARY KEY,
    module text, object_id int8,
    filename text, mimetype text, size int8, lastmodified timestamp, file text
);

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
