/*
 * Deletes groupware records (contacts, distribution lists, appointments, documents and document
 * folders, bookmarks, pinboard notices, knowledge entries, tasks, projects and folders) and clears
 * the rows that belong to a deleted user or group. Many single-object deletes first copy the row
 * into a matching del_ table, stamp it with SYSDATE and the acting user, and only then remove it
 * from the live table. After that they call delNotes, delLinks and, for some modules,
 * delAttachments with the same id. Every statement runs on the one connection in no.con, which is
 * either handed in or opened from GlobalConfig. nrs wraps that same connection for SELECTs.
 * Several methods switch auto-commit off around a batch and back on afterwards, and
 * executeBatchAtOnce does the same with a rollback.
 */
package com.calralia.groupware;

import com.calralia.groupware.attachments.AttachedTo;
import com.calralia.groupware.attachments.AttachmentsDatabase;
import com.calralia.groupware.ldap.ContactSupport;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.links.LinksDatabase;
import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLDraftsSite;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.consolidation.Consolidation;
import com.calralia.tools.file.FileStorage;
import com.calralia.tools.sql.NasResultSet;

import java.io.File;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.NamingException;

/**
 * Keeps no state besides no and nrs, so one instance can run many deletes in a row; every method
 * works on whatever connection no.con held when the instance was built.
 */
public class DeleteObjects {

    /**
     * Source of the connection (con), the acting user (getUser, getFullName), the global map and
     * LDAP settings read throughout the class.
     */
    nasObject no;
    /**
     * Built on no.con and used for plain SELECTs through getResultSet; each method closes the
     * result sets it opens this way.
     */
    NasResultSet nrs;

    /**
     * Reuses the caller's connection, so no.con must already be set before this runs, because nrs
     * is built from it straight away.
     */
    public DeleteObjects(nasObject no) {
        this.no=no;
	    nrs=new NasResultSet(no.con);
    }

    /**
     * Stand-alone setup: needs the system property openexchange.propfile, and if it is missing it
     * logs at level 3 and throws before anything else happens.
     */
    public DeleteObjects() throws Exception {
		String propfile=System.getProperty("openexchange.propfile");
		if(propfile==null) {
		        ComfireLogger.log("WARN: No openexchange propfile specifies in system.properties or file not found.",3);
                throw new Exception("WARN: No openexchange propfile specifies in system.properties or file not found.");
		}
        GlobalConfig.loadConf(propfile);
        // The InitWorker is only constructed here; the reference is not kept, and it is created
        // before the connection is opened.
        new InitWorker();
        no=new nasObject();
		// Loads the JDBC driver class named by db_driver so DriverManager can serve the
		// db_connection URL with db_user and db_pass.
		Class.forName( GlobalConfig.getParameter("db_driver") );
		no.con = DriverManager
      		.getConnection( GlobalConfig.getParameter("db_connection"),GlobalConfig.getParameter("db_user"),GlobalConfig.getParameter("db_pass"));
	    nrs=new NasResultSet(no.con);
    }

    /**
     * delete a contact from the db
     */
    public void delContactWebdav(String serial_id) throws ComfireConflictException, SQLException {
        // Stays false unless the merged folder permissions allow the delete; with no permissions
        // object (oclp null) the contact is refused.
        boolean globalright=false;
        // Reads the creator and folder of the contact; if no row matches, own and fuid stay empty
        // strings and the folder lookup is made with an empty id.
        ResultSet rs=nrs.getResultSet("SELECT created_from, fid, pid FROM prg_contacts WHERE intfield01 = "+serial_id);
        String own = "";
        String fuid = "";
        if(rs.next()){
            own = rs.getString(1);       // the creator
            fuid = rs.getString(2);      
            // A fid of "-1" means the folder id is taken from pid instead, so the permission check
            // below runs against that folder.
            if( fuid.equals("-1") ){
                fuid = rs.getString(3);
            }
        }
        rs.close();
        Map oxfolderobject= InitWorker.oxfolderpool.requestOXFolderObject(no.global,fuid,no.con);
        OCLPermission oclp=OXFolderTools.getMergedPermissionsFromMap(oxfolderobject,no.getUser(),(String)no.global.get("memberingroups"),no.con);
        if(oclp!=null) {
            if(oclp.canDeleteAllObjects()) {
                globalright=true;           // I have the global right
            }else if(oclp.canDeleteOwnObjects() && own.trim().equals(no.getUser().trim()) ) {
                globalright=true;           // I can delete only my own, and I am the creator
            }
        }
        if(!globalright) {
            // The refusal carries the localized text for code co041; nothing has been deleted at
            // this point.
            throw new ComfireConflictException(no.getCode("co041"));
        }
        // The database delete runs before the LDAP delete, so an LDAP failure caught below leaves
        // the database rows gone.
        delContact(serial_id);
        try{
            ContactSupport cs=Factory.newContactSupport(no.getLDAP());
            cs.deleteContact(no.getUser(),serial_id);
            cs.close();
        }catch(NullPointerException n){
            n.printStackTrace();
        }catch(NamingException nam){
            nam.printStackTrace();
        }
    }
    /**
     * delete a contact from the db
     */
    public void delContact(String serial_id) throws SQLException {
        // Notes, links and attachments are removed before the contact row is moved; if the
        // attachment delete fails, the notes and links are already gone and the contact row stays.
        delNotes(serial_id);
        delLinks(serial_id);
        try{
            delAttachments(serial_id, "contacts");
        } catch(Exception e) {
            // Any attachment failure, including an IOException, is rethrown as an SQLException so
            // callers only handle that type.
            throw new SQLException("ERROR: Could not delete Contact Attachment: "+e);
        }
        Statement del = no.con.createStatement();
        // The copy into del_contacts must come before the delete below, because it selects from
        // the live row; the UPDATE then stamps the archived copy with SYSDATE and the user.
        del.execute("INSERT INTO del_contacts SELECT * FROM prg_contacts WHERE intfield01 ="+ serial_id);
        del.execute("UPDATE del_contacts SET changing_date = "+GlobalConfig.getParameter("SYSDATE")+","+
                " changed_from = '"+no.getUser()+"' WHERE intfield01 = "+serial_id);
        del.execute("DELETE FROM prg_contacts WHERE intfield01 ="+ serial_id );
        // Linkage rows are dropped without an archive copy, unlike the contact row itself.
        del.execute("DELETE FROM prg_contacts_linkage WHERE intfield01 ="+ serial_id );
        // A distribution list stored under the same id is archived and removed too; if there is
        // none, delDlist changes nothing.
        delDlist(serial_id);
        del.close();
    }
    /**
     * delete a distributionlist from the db
     */
    public void delDlist(String serial_id) throws SQLException {
        Statement del = no.con.createStatement();
        // Copies the distribution list rows for this id into del_dlist and then deletes them; the
        // order matters because the copy reads the live rows.
        del.execute("INSERT INTO del_dlist SELECT * FROM prg_dlist WHERE intfield01 ="+ serial_id);
        del.execute("DELETE FROM prg_dlist WHERE intfield01 ="+ serial_id );
        del.close();
    }
    /**
     * delete a contactsfolder from the db
     */
    public void delContactFromFolder(String serial_id) throws SQLException {
        // Here serial_id is a folder id, not a contact id; the folder object decides below which
        // contact column identifies membership.
        Map oxfolderobject=InitWorker.oxfolderpool.requestOXFolderObject(no.global,serial_id,no.con);
        OXFolderTools.getMergedPermissionsFromMap(oxfolderobject,no.getUser(),(String)no.global.get("memberingroups"),no.con);
        boolean isprivate=false;
        // Private folders hold their contacts under pid, all others under fid, so every following
        // statement picks its column from this flag.
        isprivate=OXFolderTools.isFolderPrivate(OXFolderTools.getOxFolderObjectFromMap(oxfolderobject));
        Statement del = no.con.createStatement();
        if(isprivate){
            del.execute("INSERT INTO del_contacts SELECT * FROM prg_contacts WHERE pid ="+ serial_id);
        } else{
            del.execute("INSERT INTO del_contacts SELECT * FROM prg_contacts WHERE fid ="+ serial_id);
        }
        // Stamps exactly the rows just archived, using the same pid or fid choice as the copy
        // above.
        del.execute("UPDATE del_contacts SET changing_date = "+GlobalConfig.getParameter("SYSDATE")+","+
                " changed_from = '"+no.getUser()+"' WHERE "+(isprivate ? "pid" : "fid")+" = "+serial_id);
        if(isprivate){
            del.execute("DELETE FROM prg_contacts WHERE pid ="+ serial_id );
        } else {
            del.execute("DELETE FROM prg_contacts WHERE fid ="+ serial_id );
        }
        // Must run after the copy into del_contacts, since delOtherStuffFromContactFolder finds
        // the contacts by reading that archive table.
        delOtherStuffFromContactFolder(serial_id);
        del.close();

    }
    /**
     * deletes stuff from a contacts folder
     * this is stuff that does not have created_from, changed_from and uid field
     * and could not be gathered with the more generic contactfolderdelete
     */
    public void delOtherStuffFromContactFolder(String serial_id) throws SQLException {
        // Reads archived contacts whose fid or pid equals the folder id, which can also include
        // rows archived earlier for the same folder.
        ResultSet rs=nrs.getResultSet("SELECT intfield01, intfield02, intfield03 FROM del_contacts WHERE fid = "+serial_id+" OR pid = "+serial_id);
        String id=null;
        String did=null;
        Statement del = no.con.createStatement();
        while(rs.next()) {
            id=rs.getString(1);
            did=rs.getString(2);
            // wasNull refers to the intfield02 read just before; only the value "1" means the
            // contact has distribution list rows to move into del_dlist.
            if( !rs.wasNull() && did.equals("1") ){
                del.execute("INSERT INTO del_dlist SELECT * FROM prg_dlist WHERE intfield01 ="+ id);
                del.execute("DELETE FROM prg_dlist WHERE intfield01 ="+ id );
            }
            did=rs.getString(3);
            // The same check on intfield03 decides whether linkage rows exist; they are deleted
            // without an archive copy.
            if( !rs.wasNull() && did.equals("1") ){
                del.execute("DELETE FROM prg_contacts_linkage WHERE intfield01 ="+ id );
            }
            // Each archived contact also loses its notes, links and attachments; an attachment
            // failure stops the loop, so later contacts keep theirs.
            delNotes(id);
            delLinks(id);
            try{
                delAttachments(id, "contacts");
            } catch(Exception e) {
                throw new SQLException("ERROR: Could not delete Contact Attachment: "+e);
            }
        }
        del.close();
        rs.close();
    }
    /**
     * delete a user ldap from the ldap backend
     */
    public void delFromLdap(String id,String user) {
        // Only removes the LDAP entry for user and id; a NamingException is printed to standard
        // output and not passed on.
        try {
            ContactSupport cs = Factory.newContactSupport(no.getLDAP());
            cs.deleteContact(user,id);
            cs.close();
        }catch(NamingException n){
            System.out.println("err in DeleteObjects : "+n);
        }
    }
    /**
     * delete a note from the db
     */
    public int delNotes(String serial_id ) throws SQLException {
        int retint = 0;
        Statement stmt=no.con.createStatement();
        // The id is used as a LIKE pattern, so "12" matches only sid "12" unless it contains % or
        // _; the return value is the number of deleted notes.
        String sql= "delete from prg_notes where sid like '"+serial_id+"'";
        retint=stmt.executeUpdate(sql);
        stmt.close();
        return retint;
    }
    /**
     * delete all notes of a user
     */
    public int delNotesforUser(String userid) throws SQLException {
        int retval=0;
        Statement stmt=no.con.createStatement();
        // Deletes only the notes of this user that have group_right 's'; notes with other group
        // rights stay.
        String sql="delete from prg_notes where (user_right like '"+userid+"') and (group_right like 's')";
        retval=stmt.executeUpdate(sql);
        stmt.close();
        return retval;
    }
    /**
     * delete a link
     */
    public int delLinks(String serial_id) throws SQLException {
        // The id is parsed as a long, so a non-numeric id throws NumberFormatException before any
        // link is deleted.
        return LinksDatabase.deleteLinksForObject(no.con, Long.parseLong(serial_id));
    }
    /**
     * delete an attachment
     * @return number of deleted attachments
     */
    public int delAttachments(final String serial_id,final String module) throws SQLException, IOException {
        // Adapts the module name and id to the AttachedTo interface that
        // AttachmentsDatabase.delete expects; the modified callback does nothing here.
        final class DeleteAttachment implements AttachedTo {
            private String module;
            private long id;
            DeleteAttachment(String module, long id) {
                this.module = module;
                this.id = id;
            }
            public void modified(int numOfAttachments) {}
            public String getModuleName() {
                return this.module;
            }
            public long getId() {
                return this.id;
            }
        }
        // Returns how many attachments AttachmentsDatabase reports as deleted for this module and
        // id.
        return new AttachmentsDatabase(no.con).delete(new DeleteAttachment(module, Long.parseLong(serial_id)));
    }
    /**
     * delete a appointment from the db
     */
    public void delAppointment(String serial_id) throws SQLException, IOException {
        // Passes true, so when the appointment is one occurrence of a series, its intfield05 value
        // is written into the series master's field07.
        delAppointment(serial_id,true);
    }
    /**
     * delete a appointment from the db
     */
    public void delAppointment(String serial_id, boolean what) throws SQLException, IOException {
        // serial_id is the appointment's intfield01; all five cleanup deletes below run whether or
        // not the row was archived first.
        Statement stmt=no.con.createStatement();
        Consolidation cons=new Consolidation(no.con);
        cons.getRightID(serial_id,"prg_dates");
        boolean normal=true;
        // Only rows with a non-null intfield02 are inspected; with no such row, normal stays true
        // and the appointment is archived.
        ResultSet dds=nrs.getResultSet("SELECT intfield02, intfield05 FROM prg_dates WHERE intfield01 = "+serial_id+" AND intfield02 IS NOT NULL");
        if(dds.next()) {
            String if2 = dds.getString(1);
            String if5 = dds.getString(2);
            // wasNull checks intfield05, the last column read; a null value becomes "" and, not
            // being "0", marks the row as not normal.
            if(dds.wasNull()){
                if5="";
            }
            // An intfield05 other than "0" marks an occurrence rather than a stand-alone
            // appointment, so it is deleted below without an archive copy.
            if( !if5.equals("0") ){
                normal=false;
                if(what==true) {    // record the removed occurrence in the series master's field07
                    // Finds the master row: same intfield02 and intfield05 = 0.
                    ResultSet fds=nrs.getResultSet("SELECT intfield01, field07 FROM prg_dates WHERE intfield02 = "+if2+" AND intfield05 = 0");
                    if(fds.next()) {
                        String f1 = fds.getString(1);
                        String f5 = fds.getString(2);
                        // An empty field07 simply becomes the occurrence value; otherwise the
                        // value is appended and duplicates are dropped.
                        if(fds.wasNull()) {
                            f5 = if5;
                        } else {
                            f5 = f5+","+if5;
                            HashSet filter = new HashSet();
                            StringTokenizer st = new StringTokenizer(f5,",");
                            // Splitting on commas removes duplicates, e.g. "3,5" plus "5" gives
                            // "3,5,5" and then the set {3,5}; HashSet order may come out as "5,3".
                            if(st.countTokens()>0){
                                while(st.hasMoreTokens()){
                                    filter.add(st.nextToken());
                                }
                            }else{
                                // Reached only when the string has no tokens, for example when it
                                // holds only commas; the whole string is then kept as the single
                                // entry.
                                filter.add(f5);
                            }
                            StringBuffer sb=new StringBuffer();
                            Iterator it = filter.iterator();
                            int c=0;
                            while(it.hasNext()){
                                if(c==0){
                                    sb.append(it.next().toString());
                                }else{
                                    sb.append(","+it.next().toString());
                                }
                            c++;
                            }
                            f5 = sb.toString();
                        }   
                        // The user's full name goes in as a bind parameter, while the rebuilt
                        // field07 list and the master id are concatenated into the SQL.
                        PreparedStatement pst=no.con.prepareStatement("UPDATE prg_dates SET changing_date = "+GlobalConfig.getParameter("SYSDATE")+", field07 = '"+ f5 +"', "+"changed_from = ? WHERE intfield01 = "+f1);
                        pst.setString(1,no.getFullName());
                        pst.execute();
                        pst.close();
                    }
                    fds.close();
                }
            }
        }
        dds.close();
        // Only normal appointments are archived, members first and then the date row, before the
        // deletes below remove the live rows.
        if(normal) {
            stmt.execute("INSERT INTO del_dates_members SELECT * FROM prg_dates_members WHERE object_id ="+ serial_id);
            stmt.execute("INSERT INTO del_dates SELECT * FROM prg_dates WHERE intfield01 ="+ serial_id);
            stmt.execute("UPDATE del_dates SET changing_date = "+GlobalConfig.getParameter("SYSDATE")+","+
                    " changed_from = '"+no.getFullName()+"' WHERE intfield01 = "+serial_id);
        }
        // The date row, its notifications, resources, rights and members are deleted for every
        // appointment, occurrence or not.
        stmt.executeUpdate("delete from prg_dates where intfield01  = "+serial_id );
        stmt.executeUpdate("delete from prg_date_notification where object_id  = "+serial_id );
        stmt.executeUpdate("delete from prg_date_resources where object_id  = "+serial_id );
        stmt.executeUpdate("delete from prg_date_rights where object_id  = "+serial_id );
        stmt.executeUpdate("delete from prg_dates_members where object_id  = "+serial_id );
        stmt.close();
        // Notes, links and calendar attachments follow the row deletes; an IOException from
        // attachments reaches the caller after the rows are gone.
        delNotes(serial_id);
        delLinks(serial_id);
        delAttachments(serial_id,"calendar");
    }
    /**
     * delete a document from the db
     */
    public void delDocument(String serial_id) throws SQLException, IOException {
        // The stored file names in field04 must be read before the batch below deletes these rows,
        // or the files could no longer be found.
        String sql = "select field04 from prg_documents_files where (sid like '"+serial_id+"')";
        FileStorage fs = null;
        // When the spool check fails, the files stay on disk, but the database rows are still
        // deleted further down.
        if(DocumentsList.checkSpool()){
            fs = new FileStorage(new File(DocumentsList.filespoolpath));
            ResultSet rs = nrs.getResultSet(sql);
            while(rs.next()){
                // A failed file delete is only printed and does not stop the loop or the row
                // deletes.
                if(!fs.deleteFile(rs.getString(1)))
                    System.out.println("Can't delete file in filestorage.");
            }
        rs.close();
        } else {
            System.out.println("Check of filestorage was negative.");
        }

        Statement stmt = no.con.createStatement();
        stmt.addBatch("delete from prg_documents_files where (sid like '"+serial_id+"')");
        stmt.addBatch("delete from prg_documents where (intfield01 = "+serial_id+")");
        Consolidation con = new Consolidation(no.con);
        // getRightID runs while the document row still exists, because the batched deletes are
        // only queued at this point and run in executeBatchAtOnce.
        String intfield06 = con.getRightID(serial_id,"prg_documents");
        // Only when deleteRights returns true are the read and mod rows for that rights id added
        // to the same batch.
        if(con.deleteRights(serial_id,intfield06,"prg_documents")) {
            stmt.addBatch("delete from prg_documents_read where object_id = "+intfield06);
            stmt.addBatch("delete from prg_documents_mod where object_id = "+intfield06);
        }
        // All queued deletes commit together or roll back together, and stmt is closed afterwards,
        // so it must not be reused.
        executeBatchAtOnce(stmt);
        delNotes(serial_id);
        delLinks(serial_id);
    }
    /**
     * delete a documentfolder
     */
    public int delDocuFolder(String serial_id) throws SQLException, IOException {
        // Counts deleted items: one per document, whatever the recursive calls return, plus the
        // folder row and rights rows; e.g. two documents, no subfolders and deleteRights false
        // gives 3.
        int retval = 0;
        Statement stmt = no.con.createStatement();
        String sql = "select intfield01 from prg_documents where (sid like '"+serial_id+"')";
        // This result set belongs to stmt, and delDocument uses its own statements, so it stays
        // open while the loop runs.
        ResultSet rs = stmt.executeQuery(sql);
        while(rs.next()) {
            delDocument(rs.getString(1));
            retval++;
        }

        rs.close();
        sql = "select intfield01 from prg_docufolders where (sid like '"+serial_id+"')";
        // Running a new query on stmt replaces the closed set above; each recursive call builds
        // its own Statement, so this set survives the recursion.
        rs = stmt.executeQuery(sql);
        while(rs.next()) {
            retval+=delDocuFolder(rs.getString(1));
        }
        sql = "delete from prg_docufolders where (intfield01 = "+serial_id+")";
        // The folder row is deleted only after its documents and subfolders, so deeper levels are
        // removed first.
        retval+=stmt.executeUpdate(sql);
        Consolidation con = new Consolidation(no.con);
        String intfield06 = con.getRightID(serial_id,"prg_docufolders");
        if(con.deleteRights(serial_id,intfield06,"prg_docufolders")) {
            sql = "delete from prg_docufolders_read where object_id = "+intfield06;
            retval+=stmt.executeUpdate(sql);
            sql = "delete from prg_docufolders_mod where object_id = "+intfield06;
            retval+=stmt.executeUpdate(sql);
        }
        stmt.close();
        return retval;
    }
    /**
     * delete all UserObjcets
     */
    public void delUserObjects(String login,String admin) throws SQLException, IOException {
        Statement stmt = no.con.createStatement();
        // Runs first and may queue folder handovers on stmt; those run in the same transaction as
        // the batch built below.
        deletePrivateObjects(login,admin,stmt);
        // Private notes are deleted at once, outside the batch transaction.
        delNotesforUser(login);
        // Shared objects of the user are handed to admin with tid cleared, while the user's read,
        // mod, member and notification rows are dropped; most conditions use the login as a LIKE
        // pattern.
        stmt.addBatch("UPDATE prg_contacts set user_right = '"+admin+"',tid = null WHERE user_right LIKE '"+login+"'");
        stmt.addBatch("update prg_documents set user_right = '"+admin+"',tid = null where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_documents_read where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_documents_mod where (user_right like '"+login+"')");
        stmt.addBatch("update prg_docufolders set user_right = '"+admin+"',tid = null where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_docufolders_read where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_docufolders_mod where (user_right like '"+login+"')");
        stmt.addBatch("update prg_dates set user_right = '"+admin+"',tid = null where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_date_rights where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_date_notification where (member_uid like '"+login+"')");
        stmt.addBatch("delete from prg_dates_members where (member_uid like '"+login+"')");
        stmt.addBatch("update prg_knowledge_folder set user_right = '"+admin+"',tid = null where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_knowledge_read where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_knowledge_mod where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_knowledge_folder_read where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_knowledge_folder_mod where (user_right like '"+login+"')");
        stmt.addBatch("update prg_pin_board set user_right = '"+admin+"',tid = null where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_pin_board_read where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_pin_board_mod where (user_right like '"+login+"')");
        stmt.addBatch("update prg_bookmarks_folder set user_right = '"+admin+"',tid = null where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_bookmarks_read where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_bookmarks_mod where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_bookmarks_folder_read where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_bookmarks_folder_mod where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_tasks_rights where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_tasks_notification where (member_uid like '"+login+"')");
        stmt.addBatch("delete from prg_tasks_members where (member_uid like '"+login+"')");
        stmt.addBatch("update prg_projects set user_right = '"+admin+"',tid = null where (user_right like '"+login+"')");
        stmt.addBatch("update prg_projects_milestones set user_right = '"+admin+"' where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_projects_rights where (user_right like '"+login+"')");
        stmt.addBatch("delete from prg_projects_notification where (member_uid like '"+login+"')");
        stmt.addBatch("delete from prg_projects_members where (member_uid like '"+login+"')");
        // Folders owned by the user pass to admin as owner and creator, stamped as changed by
        // 'System'.
        stmt.addBatch("update oxfolder_tree set owner='"+admin+"', creator='"+admin+"', changing_date = "+GlobalConfig.getParameter("SYSDATE")+", changed_from='System'"
                + " where (owner like '"+login+"')");
        // Must precede the two permission statements below: its subselect finds folders through
        // the user's permission rows, which those statements rename or remove.
        stmt.addBatch("update oxfolder_tree set changing_date = "+GlobalConfig.getParameter("SYSDATE")+", changed_from='System'"
            + " where (fuid IN (select pid from oxfolder_permissions where ((entity like '"+login+"')"+" AND ((role = "+256+")"
            			+ " OR (role = "+1024+") OR (role = "+32768+")))))");
        // Permission rows with role 32768 are handed to admin, while roles 256 and 1024 are
        // deleted in the next statement.
        stmt.addBatch("update oxfolder_permissions set entity='"+admin+"' where"
            + " ((entity like '"+login+"')"+" AND (role = "+32768+"))");
        stmt.addBatch("delete from oxfolder_permissions where (entity like '"+login+"')"
            + " AND ((role = "+256+")"+" OR (role = "+1024+"))");
        stmt.addBatch("delete from oxfolder_standardfolders where owner like '"+login+"'");
        stmt.addBatch("update prg_forums set user_right = '"+admin+"', created_from = '"+admin+"', changed_from = '"+admin+"', changing_date = "+GlobalConfig.getParameter("SYSDATE")+" where (user_right like '"+login+"')");
        // The forum read, mod, abo and seen rows match the login exactly with =, not as a LIKE
        // pattern.
        stmt.addBatch("delete from prg_forum_read where user_right = '"+login+"'");
        stmt.addBatch("delete from prg_forum_mod where user_right = '"+login+"'");
        stmt.addBatch("delete from prg_forum_abo where user_right = '"+login+"'");
        stmt.addBatch("delete from prg_forum_seen where username = '"+login+"'");
        stmt.addBatch("update prg_forum_entries set user_right = '"+admin+"', changing_date = "+GlobalConfig.getParameter("SYSDATE")+" where (user_right like '"+login+"')");
        stmt.addBatch("delete from sys_holiday where (userid like '"+login+"')");
        stmt.addBatch("delete from usr_holiday where (userid like '"+login+"')");
        stmt.addBatch("delete from usr_general_rights where (login like '"+login+"')");
        stmt.addBatch("delete from usr_setup_rights where (login like '"+login+"')");
        stmt.addBatch("delete from usr_settings where (username like '"+login+"')");
        // Everything queued since the start, including folder handovers from deletePrivateObjects,
        // commits as one unit or rolls back.
        executeBatchAtOnce(stmt);
        // Drafts and the settings file are only removed after the commit; a failed batch leaves
        // them in place.
        HTMLDraftsSite.deleteDrafts(login);
        // The path is plain concatenation, e.g. "/store/" plus "u1" gives "/store/u1"; the file is
        // only deleted if it exists and is writable.
        File f = new File( ComfireConfig.properties.getProperty("SETTINGSSTOREPATH")+login);
        if(f.exists()&&f.canWrite()) {
            f.delete();
        }
    }
    /**
     * checks whether the document folder and all its subfolders contain only
     * private objects of the given user
     */
    private boolean isAllPrivate(String vkn, String login) throws SQLException {
        // Walks the folder tree one level per pass, starting with vkn; it returns false at the
        // first document or subfolder owned by someone else or having group_right 'a' or 'g'.
        HashSet dirs = new HashSet();
        dirs.add(vkn);
        do {
            StringBuffer sql= new StringBuffer();
            sql.append("select intfield01 from prg_documents where (sid in (");
            Iterator it = dirs.iterator();
            while(it.hasNext()) {
                sql.append("'");
                sql.append(it.next());
                sql.append("',");
            }
            // Removes the trailing comma of the quoted id list; dirs is never empty here, because
            // the loop only repeats while it has entries.
            sql.delete(sql.length()-1,sql.length());
            sql.append(")) and ((user_right not like '");
            sql.append(login);
            sql.append("') or (group_right in ('a', 'g')))");
            ResultSet rs = nrs.getResultSet(sql.toString());
            if(rs.next()) {
                rs.close();
                return false;
            }
            rs.close();
            sql= new StringBuffer();
            sql.append("select intfield01 from prg_docufolders where (sid in (");
            it = dirs.iterator();
            while(it.hasNext()) {
                sql.append("'");
                sql.append(it.next());
                sql.append("',");
            }
            sql.delete(sql.length()-1,sql.length());
            sql.append(")) and ((user_right not like '");
            sql.append(login);
            sql.append("') or (group_right in ('a', 'g')))");
            rs = nrs.getResultSet(sql.toString());
            if(rs.next()) {
                rs.close();
                return false;
            }
            rs.close();
            sql= new StringBuffer();
            // Collects every subfolder id of the current level without filters, and these become
            // the next level to check.
            sql.append("select intfield01 from prg_docufolders where (sid in (");
            it = dirs.iterator();
            while(it.hasNext()) {
                sql.append("'");
                sql.append(it.next());
                sql.append("',");
            }
            sql.delete(sql.length()-1,sql.length());
            sql.append("))");
            rs = nrs.getResultSet(sql.toString());
            dirs = new HashSet();
            while (rs.next()) {
                dirs.add(rs.getString(1));
            }
            rs.close();
        }
        while (dirs.size() > 0);
        return true;
    }
    public void delGroupObjects(String group) throws SQLException, IOException {
        // Drops every read, mod and rights row granted to the group, plus its folder permissions
        // with roles 512, 2048 and 65536.
        Statement stmt=no.con.createStatement();
        stmt.addBatch("delete from prg_documents_read where group_right like '"+group+"'");
        stmt.addBatch("delete from prg_documents_mod where group_right like '"+group+"'");
        stmt.addBatch("delete from prg_docufolders_read where group_right like '"+group+"'");
        stmt.addBatch("delete from prg_docufolders_mod where group_right like '"+group+"'");
        stmt.addBatch("delete from prg_date_rights where (group_right like '"+group+"')");
        stmt.addBatch("DELETE FROM prg_knowledge_read WHERE group_right LIKE '"+group+"'");
        stmt.addBatch("DELETE FROM prg_knowledge_mod WHERE group_right LIKE '"+group+"'");
        stmt.addBatch("DELETE FROM prg_knowledge_folder_read WHERE group_right LIKE '"+group+"'");
        stmt.addBatch("DELETE FROM prg_knowledge_folder_mod WHERE group_right LIKE '"+group+"'");
        stmt.addBatch("DELETE FROM prg_bookmarks_read WHERE group_right LIKE '"+group+"'");
        stmt.addBatch("DELETE FROM prg_bookmarks_mod WHERE group_right LIKE '"+group+"'");
        stmt.addBatch("DELETE FROM prg_bookmarks_folder_read WHERE group_right LIKE '"+group+"'");
        stmt.addBatch("DELETE FROM prg_bookmarks_folder_mod WHERE group_right LIKE '"+group+"'");
        stmt.addBatch("DELETE FROM prg_pin_board_read WHERE group_right LIKE '"+group+"'");
        stmt.addBatch("DELETE FROM prg_pin_board_mod WHERE group_right LIKE '"+group+"'");
        stmt.addBatch("DELETE FROM prg_tasks_rights WHERE group_right LIKE '"+group+"'");
        stmt.addBatch("DELETE FROM prg_projects_rights WHERE group_right LIKE '"+group+"'");
        stmt.addBatch("delete from oxfolder_permissions where (entity like '" + group
                + "') AND (role = " + 512 + " OR role = " + 2048 + " OR role = "
                + 65536 + ")");
        // The batch runs with auto-commit off and is committed as one unit before auto-commit is
        // switched back on.
        stmt.getConnection().setAutoCommit(false);
        stmt.executeBatch();
        stmt.getConnection().commit();
        stmt.getConnection().setAutoCommit(true);
        stmt.close();
    }

    public void delBookmark(String serial_id) throws SQLException {
        Statement stmt = no.con.createStatement();
        Consolidation cons=new Consolidation(no.con);
        // The rights id is fetched before the delete while the bookmark row still exists;
        // deleteRights then decides whether the read and mod rows go too.
        String intfield06=cons.getRightID(serial_id,"prg_bookmarks");
        // The single delete runs as its own transaction; the rights, notes and links cleanup after
        // it runs outside that transaction.
        stmt.getConnection().setAutoCommit(false);
        stmt.addBatch("delete from prg_bookmarks where (intfield01 = "+serial_id+")");
        stmt.executeBatch();
        stmt.getConnection().commit();
        stmt.getConnection().setAutoCommit(true);
        stmt.close();
        if(cons.deleteRights(serial_id,intfield06,"prg_bookmarks")) {
    	    RightsHandle.deleteRights(no.con,"prg_bookmarks_read",intfield06);
    	    RightsHandle.deleteRights(no.con,"prg_bookmarks_mod",intfield06);
        }
        delNotes(serial_id);
        delLinks(serial_id);
    }

    public void delPinboardNotice(String serial_id) throws SQLException {
        Statement stmt = no.con.createStatement();
        Consolidation cons=new Consolidation(no.con);
        // The same sequence as delBookmark for a pinboard notice: rights id first, then the row,
        // then its rights, notes and links.
        String intfield06=cons.getRightID(serial_id,"prg_pin_board");
        stmt.getConnection().setAutoCommit(false);
        stmt.addBatch("delete from prg_pin_board where (intfield01 = "+serial_id+")");
        stmt.executeBatch();
        stmt.getConnection().commit();
        stmt.getConnection().setAutoCommit(true);
        stmt.close();
        if(cons.deleteRights(serial_id,intfield06,"prg_pin_board")) {
    	    RightsHandle.deleteRights(no.con,"prg_pin_board_read",intfield06);
    	    RightsHandle.deleteRights(no.con,"prg_pin_board_mod",intfield06);
        }
        delNotes(serial_id);
        delLinks(serial_id);
    }

    public void delTask(String serial_id) throws SQLException {
        Statement stmt = null;
        try {
            stmt = no.con.createStatement();

            // just for logging which object gets deleted...
            ComfireLogger.log("DEBUG: TASKS: Delete object="+serial_id, 10);

            // Archives the task, stamps it with the full name, and archives members and rights
            // before the deletes below; notifications are deleted without a copy.
            stmt.execute("INSERT INTO del_tasks SELECT * FROM prg_tasks WHERE intfield01 = "+serial_id);
            stmt.execute("UPDATE del_tasks SET changing_date = "+GlobalConfig.getParameter("SYSDATE")+
                    ", changed_from = '"+no.getFullName()+"' WHERE intfield01 = "+serial_id);
            stmt.execute("INSERT INTO del_tasks_members SELECT * FROM prg_tasks_members WHERE object_id = "+serial_id );
            stmt.execute("INSERT INTO del_tasks_rights SELECT * FROM prg_tasks_rights WHERE object_id = "+serial_id );

            stmt.executeUpdate("DELETE FROM prg_tasks WHERE intfield01 = "+serial_id);
            stmt.executeUpdate("DELETE FROM prg_tasks_notification WHERE object_id = "+serial_id);
            stmt.executeUpdate("DELETE FROM prg_tasks_rights WHERE object_id = "+serial_id);
            stmt.executeUpdate("DELETE FROM prg_tasks_members WHERE object_id = "+serial_id);
        } finally {
            try {
                if(stmt!=null) {
                    stmt.close();
                }
            } catch (Exception ignore) {}
        }
        delNotes(serial_id);
        delLinks(serial_id);
        try {
            // Unlike contacts, a failed task attachment delete is only logged at level 3 and the
            // task still counts as deleted.
            delAttachments(serial_id,"tasks");
        } catch (Exception e) {
            ComfireLogger.log("WARN: Could not delete Task Attachment for object="+serial_id+": "+e,3);
        }
    }

    /**
     * delTasksFromFolder
     * Deletes all tasks from a given folder
     * @param folderID the id of the folder
     * @throws SQLException on problems
     */
    public void delTasksFromFolder(String folderID) throws SQLException {
        Statement st = null;
        ResultSet rs = null;
        try {
            // just for logging which folder is deleted...
            ComfireLogger.log("DEBUG: TASKS: Request folder delete for folder="+folderID, 10);

            st = no.con.createStatement();
            // folderID is used as a LIKE pattern on tid, compared to fid, and matched against
            // members' pfid, so a task can be selected through any of the three.
            rs = st.executeQuery("SELECT intfield01 FROM prg_tasks WHERE tid LIKE '"+folderID+"' OR "+
            "fid = "+folderID+" OR "+"intfield01 IN (SELECT object_id FROM prg_tasks_members WHERE pfid = "+folderID+")");
            while(rs.next()) {
                int oID = rs.getInt(1);
                // getInt returns 0 for SQL NULL, so wasNull keeps a null id from being deleted as
                // task 0.
                if(!rs.wasNull())
                    delTask(String.valueOf(oID));
            }
            rs.close();
        } finally {
            try {
                if(st!=null) {
                    st.close();
                }
            } catch (Exception ignore) {}
        }
    }

    /**
     * delProject
     * @param serial_id the id of the project
     * @param deleteTasks whether assigned tasks are deleted as well
     * @throws SQLException on problems
     */
    public void delProject(String serial_id, boolean deleteTasks) throws SQLException {
        Statement stmt = no.con.createStatement();

        // Archives the project, members, rights and milestones first, since the deletes below
        // remove the live rows they copy from.
        stmt.execute("INSERT INTO del_projects SELECT * FROM prg_projects WHERE intfield01 = "+serial_id);
        stmt.execute("UPDATE del_projects SET changing_date = "+GlobalConfig.getParameter("SYSDATE")+
                ", changed_from = '"+no.getFullName()+"' WHERE intfield01 = "+serial_id);
        stmt.execute("INSERT INTO del_projects_members SELECT * FROM prg_projects_members WHERE object_id = "+serial_id );
        stmt.execute("INSERT INTO del_projects_rights SELECT * FROM prg_projects_rights WHERE object_id = "+serial_id );
        stmt.execute("INSERT INTO del_projects_milestones SELECT * FROM prg_projects_milestones WHERE sid = "+serial_id );

        stmt.executeUpdate("DELETE FROM prg_projects WHERE intfield01 = "+serial_id);
        stmt.executeUpdate("DELETE FROM prg_projects_notification WHERE object_id = "+serial_id);
        stmt.executeUpdate("DELETE FROM prg_projects_milestones WHERE sid = "+serial_id);
        stmt.executeUpdate("DELETE FROM prg_projects_rights WHERE object_id = "+serial_id);
        stmt.executeUpdate("DELETE FROM prg_projects_members WHERE object_id = "+serial_id);

        stmt.close();
        delNotes(serial_id);
        delLinks(serial_id);

        // drop assigned tasks if deleteTasks is set and allowed, otherwise detach them from the project
        Statement st_tasks = null;
        try {
            st_tasks = no.con.createStatement();
            // Selects the tasks whose field03 matches the value stored under "vkn" in no.user;
            // each one is either deleted or has field03 cleared.
            ResultSet tasks = st_tasks.executeQuery("SELECT created_from, intfield01 FROM prg_tasks WHERE field03 LIKE '"+
            no.user.get("vkn").toString()+"'");

            int jobs=0;
            int cjobs=0;
            while(tasks.next()) {
                String created_from = tasks.getString(1);
                String task_id = tasks.getString(2);
                // Permissions come from the folder holding the task; the creator must equal the
                // user exactly, with no trimming, for an own-objects right to count.
                int folderID = OXFolderTools.getFolderFromTaskID(task_id,no.getUser(),no.con);
                Map oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global,String.valueOf(folderID),no.con);
                OCLPermission oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject,
                            no.getUser(),no.getMemberInGroups(),no.con);

                boolean canDelete=false;

                if(oclp!=null) {
                    if(oclp.canDeleteAllObjects()) {
                        canDelete=true;
                    } else if( oclp.canDeleteOwnObjects() && no.getUser().equals(created_from) ) {
                        canDelete=true;
                    }
                }

                // now drop the task
                if(deleteTasks && canDelete) {
                    delTask(task_id);
                } else {
                    Statement st_task = no.con.createStatement();
                    st_task.executeUpdate("UPDATE prg_tasks SET changing_date = "+GlobalConfig.getParameter("SYSDATE")+
                            ", changed_from = '"+no.getFullName()+"', field03 = null WHERE "+
                            "intfield01 = "+task_id);
                    st_task.close();
                }
            }
            tasks.close();
            tasks = null;
        } catch (Exception e) {
            ComfireLogger.log("WARN: Could not delete assigned task for project="+serial_id+": ", 3);
            e.printStackTrace();
        } finally {
            try {
                if(st_tasks!=null) {
                    st_tasks.close();
                }
            } catch (Exception ignore) {}
        }

    }

    public void delKnowledge(String serial_id) throws SQLException {
        Statement stmt = no.con.createStatement();
        Consolidation cons = new Consolidation(no.con);
        // Same order as delBookmark: the rights id is read before the knowledge row is deleted,
        // then rights, notes and links are removed.
        String intfield06 = cons.getRightID(serial_id,"prg_knowledge");
        stmt.getConnection().setAutoCommit(false);
        stmt.addBatch("delete from prg_knowledge where (intfield01 = "+serial_id+")");
        stmt.executeBatch();
        stmt.getConnection().commit();
        stmt.getConnection().setAutoCommit(true);
        stmt.close();
        if(cons.deleteRights(serial_id,intfield06,"prg_knowledge")) {
    	    RightsHandle.deleteRights(no.con,"prg_knowledge_read",intfield06);
    	    RightsHandle.deleteRights(no.con,"prg_knowledge_mod",intfield06);
        }
        delNotes(serial_id);
        delLinks(serial_id);
    }

    /**
     * Deletes the objects of login that have group_right 's'; stmt only receives queued folder
     * handovers, which the caller must still execute.
     */
    public void deletePrivateObjects(String login, String admin, Statement stmt) throws IOException, SQLException {
        ResultSet rsC = nrs.getResultSet("SELECT intfield01 FROM prg_contacts WHERE user_right LIKE '"+login+"' AND group_right LIKE 's'");
        while(rsC.next()) {
            String id = rsC.getString(1);
            // Skips null or blank ids, so delContact is never called with an empty id.
            if(!rsC.wasNull()&&!id.trim().equals("")) {
                delContact(id);
            }
        }
        rsC.close();
        ResultSet rsA = nrs.getResultSet("select intfield01 from prg_documents where (user_right like '"+login+"') and (group_right like 's')");
        while(rsA.next()) {
            delDocument(rsA.getString(1));
        }
        rsA.close();
        rsA = nrs.getResultSet("select intfield01 from prg_docufolders where (user_right like '"+login+"') and (group_right like 's')");
        while(rsA.next()) {
            String vkn = rsA.getString(1);
            // A private folder whose whole subtree is private to login is deleted; otherwise a
            // handover to admin is queued.
            if(isAllPrivate(vkn,login)) {
                delDocuFolder(vkn);
            } else {
                stmt.addBatch("update prg_docufolders set user_right = '"+admin+"' where intfield01 = "+vkn);
            }
        }
        rsA.close();
        rsA = nrs.getResultSet("select intfield01 from prg_dates where (user_right like '"+login+"') and (group_right like 's')");
        while(rsA.next()) {
            delAppointment(rsA.getString(1));
        }
        rsA.close();
        rsA = nrs.getResultSet("select intfield01 from prg_pin_board where (user_right like '"+login+"') and (group_right like 's')");
        while(rsA.next()) {
        }
        rsA.close();
        rsA = nrs.getResultSet("select intfield01 from prg_knowledge where (user_right like '"+login+"') and (group_right like 's')");
        while(rsA.next()) {
            delKnowledge(rsA.getString(1));
        }
        rsA.close();
        rsA = nrs.getResultSet("select intfield01 from prg_bookmarks where (user_right like '"+login+"') and (group_right like 's')");
        while(rsA.next()) {
            delBookmark(rsA.getString(1));
        }
        rsA.close();
        rsA=nrs.getResultSet("select intfield01 from prg_tasks where (user_right like '"+login+"') and (group_right like 's')");
        while(rsA.next()) {
            delTask(rsA.getString(1));
        }
        rsA.close();
        rsA=nrs.getResultSet("select intfield01 from prg_projects where (user_right like '"+login+"') and (group_right like 's')");
        while(rsA.next()) {
            // Passing false means assigned tasks are not deleted by delProject, only detached
            // through field03.
            delProject(rsA.getString(1),false);
        }
        rsA.close();
    }

    public void delWebmailObjects(String login) throws SQLException, IOException {
        // Removes the user's mail data, folder settings, layout and signature in one transaction,
        // then the dictionary file.
        Statement stmt = no.con.createStatement();
        stmt.addBatch("DELETE FROM usrdata WHERE username LIKE '"+login+"'");
        stmt.addBatch("DELETE FROM foldersettings WHERE username LIKE '"+login+"'");
        stmt.addBatch("DELETE FROM layout WHERE username LIKE '"+login+"'");
        stmt.addBatch("DELETE FROM signature WHERE username LIKE '"+login+"'");
        stmt.getConnection().setAutoCommit(false);
        stmt.executeBatch();
        stmt.getConnection().commit();
        stmt.getConnection().setAutoCommit(true);
        stmt.close();
        // As with the settings file, the path is plain concatenation of DICTIONARYPATH and login,
        // and the file is only deleted if it exists and is writable.
        File f = new File( ComfireConfig.properties.getProperty("DICTIONARYPATH")+login);
        if(f.exists()&&f.canWrite()) {
            f.delete();
        }
    }

    /**
     * delete a folder of sys_folder and its rights
     */
    public void delISloxfolder(String serial_id) throws SQLException {
        // Uses bind parameters; the read and mod rights rows go first, then the sys_folder row
        // itself, each as its own update.
        PreparedStatement ps = no.con.prepareStatement("DELETE FROM sys_folder_read WHERE object_id = ?");
        ps.setString(1, serial_id);
        ps.executeUpdate();
        ps.close();
        ps = no.con.prepareStatement("DELETE FROM sys_folder_mod WHERE object_id = ?");
        ps.setString(1, serial_id);
        ps.executeUpdate();
        ps.close();
        ps = no.con.prepareStatement("DELETE FROM sys_folder WHERE intfield01 = ?");
        ps.setString(1, serial_id);
        ps.executeUpdate();
        ps.close();
    }

    public void delOXFolder(String serial_id) throws SQLException {
        Statement stmt = no.con.createStatement();
        stmt.getConnection().setAutoCommit(false);
        // Batched statements run in order, so the tree row and its permissions are archived and
        // stamped before they are deleted.
        stmt.addBatch("INSERT INTO del_oxfolder_tree SELECT * from oxfolder_tree WHERE fuid ="+serial_id);
        stmt.addBatch("INSERT INTO del_oxfolder_permissions SELECT * from oxfolder_permissions WHERE pid ="+serial_id);
        stmt.addBatch("UPDATE del_oxfolder_tree SET changing_date = "+GlobalConfig.getParameter("SYSDATE")+
                ", changed_from = '"+no.getFullName()+"' WHERE fuid = "+serial_id);
        stmt.addBatch("DELETE from oxfolder_tree where (fuid = "+serial_id+")");
        stmt.addBatch("DELETE from oxfolder_permissions where (pid = "+serial_id+")");
        // Clears any standard folder entry pointing at this folder for calendar, task or contact,
        // and removes its special folder entry.
        stmt.addBatch("update oxfolder_standardfolders set module_calendar = null where module_calendar = "+serial_id);
        stmt.addBatch("update oxfolder_standardfolders set module_task = null where module_task = "+serial_id);
        stmt.addBatch("update oxfolder_standardfolders set module_contact = null where module_contact = "+serial_id);
        stmt.addBatch("delete from oxfolder_specialfolders where fuid = "+serial_id);
        // Commits the whole batch together and then restores auto-commit.
        stmt.executeBatch();
        stmt.getConnection().commit();
        stmt.getConnection().setAutoCommit(true);
        stmt.close();
    }

    /**
     * Sends the queued statements in one transaction, rolled back when one fails, and closes stmt.
     */
    static void executeBatchAtOnce(Statement stmt) throws SQLException {
        // The finally block restores auto-commit and closes stmt even after a rollback, so callers
        // must create a new Statement for later work.
        try{
            stmt.getConnection().setAutoCommit(false);
            stmt.executeBatch();
            stmt.getConnection().commit();
        }catch(SQLException se) {
            stmt.getConnection().rollback();
            throw se;
        }finally{
            stmt.getConnection().setAutoCommit(true);
            stmt.close();
        }
    }
}
