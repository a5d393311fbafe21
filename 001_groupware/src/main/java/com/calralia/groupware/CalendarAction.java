/*
 * Saves one calendar appointment from the request data in the nasObject. The constructor first
 * resolves the acting user, the group right and the target folder, and handleAction then
 * dispatches to the insert or update path. Both paths run fillNasObject first to normalise dates
 * and stamps, then either write a single entry or hand a recurring entry to checkDS or updateDS,
 * which keep a series as one master row plus exception rows linked by intfield02. After the
 * prg_dates row is prepared, the code reconciles members, access rights and resources against the
 * stored rows, sends notification mail and stores the reminder setting. The fields gpst, isac, ds,
 * uib and internalParticipants carry state between these steps, and saveFinalize must come last
 * because it runs the main row's batch and commits.
 */
package com.calralia.groupware;

import com.calralia.api.OXAppointment;
import com.calralia.api.OXCalendar;
import com.calralia.api.OXObject;
import com.calralia.api.OXObjectFactory;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.ResourcesHandle;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLUserGroupSelect;
import com.calralia.tools.MailHandle;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.html.Participants;
import com.calralia.tools.ical.ICal;
import com.calralia.tools.ical.ICal2OXObject;
import com.calralia.tools.sql.NasResultSet;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One instance handles one save request. The constructor already reads the "users" and "groups"
 * member maps of cdo and no.user, so both must be filled before it is created; "ress" and
 * "resgroups" are read later by handleAction and insertResources.
 */
public class CalendarAction {
    /**
     * Scratch slot used only while building the iCal attachment, to read the start and end
     * CalendarBase objects that calculateTimeZoneDate stored in no.user.
     */
    private CalendarBase cb;
    /**
     * Login and participant id of the user the entry is saved for. prepareObjects sets them to the
     * shared entry owner when "shared_entry_owner" is present, and to the logged-in user
     * otherwise.
     */
    public String nas_user, nas_user_mail;

    private nasObject no;

    /**
     * Starts true and is cleared by handleAction for NAS_UPDATE. It selects creation stamps or
     * change stamps in fillNasObject, and insertMembers does its del_dates bookkeeping only when
     * it is false.
     */
    public boolean uib = true;

    private CalendarDataObject cdo;

    private String lastSite;

    /**
     * Recurrence setting copied from no.user "ds"; the value "no" means a single appointment.
     * checkDS, updateDS, fillNasObject and handleNotification set it, and notifictionMembers reads
     * it to decide on the iCal attachment.
     */
    private String ds;

    private String fast_insert_intfield06 = null;

    private Vector ds_dates = new Vector();
    /**
     * Collects the prg_dates id of each row this instance inserts or updates, in call order, for
     * callers reading getUniqueIDs.
     */
    private Vector all_unique_ids = new Vector();
    private int ds_count = 1;
    private HashMap calculateSequence = new HashMap();
    /**
     * Maps member id to display name. insertMembers fills it through fillMembers, and
     * notifictionMembers later reuses it as the recipient list; nothing in this class clears it.
     */
    private HashMap internalParticipants = new HashMap();

    /**
     * Batched statement of the main prg_dates insert or update, taken from the handler.
     * saveFinalize executes and closes it after members, rights and resources have been written.
     */
    private PreparedStatement gpst;

    /**
     * Auto-commit state read in prepareObjects. If reading it fails, the default true remains and
     * saveFinalize still commits.
     */
    private boolean isac = true;

    /**
     * This method tells the CalendarEdit what to do
     */
    public void handleAction() throws NullPointerException, ComfireMandatoryException, Exception {
	// ACTION may already have been switched from NAS_UPDATE to NAS_INSERT by applyChosenFolder
	// during construction, so moving an entry to another folder is saved as an insert.
	String action = no.global.get("ACTION").toString();

	// resource appointments go to the configured resource folder
	if (GlobalConfig.getParameter("resource_group") != null && (!((HashSet) cdo.getMembers().get("ress")).isEmpty()))
	    changePermissions(GlobalConfig.getParameter("resource_group"));
	// The two tests are independent. An ACTION that matches neither value saves nothing; only the
	// resource folder change above is applied to the request.
	if (action.equals("NAS_INSERT"))
	    doInsert();
	if (action.equals("NAS_UPDATE")) {
	    // Cleared before doUpdate so that fillNasObject writes changed_from and changing_date
	    // instead of creation stamps, and so that insertMembers records removed members in
	    // del_dates.
	    uib = false;
	    doUpdate();
	}
    }

    /**
     * This method describes all needed method (up to now) for update a database item
     */
    public void doUpdate() throws NullPointerException, ComfireMandatoryException, Exception {
	// fillNasObject must run first because it fills the timestamps and the field06 description
	// that updateDS compares and update writes.
	fillNasObject(uib);
	// updateDS returns true when it has already saved the series itself. update runs only when it
	// returns false: for a single entry, after a series was turned back into one, or after an
	// error outside the series path.
	if (!updateDS())
	    update();
    }

    /**
     * this method will update a database item
     */
    private void update() throws NullPointerException, ComfireMandatoryException, Exception {
	// The existing row is located by its id in rs1.prg_dates.intfield01.
	UpdateHandler uh = new UpdateHandler(no);
	String if1 = (no.user.get("rs1.prg_dates.intfield01")).toString();
	all_unique_ids.add(if1);
	uh.init(if1, "intfield01", "calendar.md");
	//		 get this out of the seq if there
	globalSequenceChanger(if1);
	uh.doUpdate(false);
	gpst = uh.getPreparedStatement();
	// Members, rights and resources are written with their own statements, which run before the
	// main row's batch in saveFinalize.
	insertMembers(if1);
	insertAccess(cdo.getMembers(), if1, "prg_date_rights");
	insertResources(if1);
	// false selects the date_edit mail template.
	notifictionMembers(false, if1);
	handleNotification(if1);
	saveFinalize();
    }

    /**
     * This method will just update a database item.
     * all ds specific stuff is just removed
     */
    public void doUpdateDS() throws NullPointerException, ComfireMandatoryException, Exception {
	// Same sequence as update, but change stamps are forced, globalSequenceChanger is not called
	// and no member mail is sent.
	fillNasObject(false);
	UpdateHandler uh = new UpdateHandler(no);
	String if1 = (no.user.get("rs1.prg_dates.intfield01")).toString();
	all_unique_ids.add(if1);
	uh.init(if1, "intfield01", "calendar.md");
	uh.doUpdate(false);
	gpst = uh.getPreparedStatement();
	insertMembers(if1);
	insertAccess(cdo.getMembers(), if1, "prg_date_rights");
	insertResources(if1);
	handleNotification(if1);
	saveFinalize();
    }

    /**
     * This method describes all needed method (up to now) for insert a database item
     */
    public void doInsert() throws NullPointerException, ComfireMandatoryException, Exception {
	// checkDS returns true for a recurring entry and, with what=true, has then already inserted
	// the master row through doInsertDS. Because of this, insert runs only for a single
	// appointment or when "ds" is missing.
	fillNasObject(uib);
	if (!checkDS(false, true))
	    insert();
    }
    
    /**
     * Inserts a single appointment under a fresh id from the serial_id sequence and then writes
     * its dependent rows.
     */
    private void insert() throws NullPointerException, ComfireMandatoryException, Exception{
	InsertHandler ih = new InsertHandler(no);
	ih.init("serial_id", "intfield01", "calendar.md");
	String uniqueID = ih.getSequenceID();
	// The id is also kept as no.user "intfield01". changeSingleReccuring reads that key after
	// insert to record a new exception row on its series master.
	no.user.put("intfield01", uniqueID);
	ih.setUniqueID(uniqueID);
	all_unique_ids.add(uniqueID);
	ih.doInsert(false);
	//									 add all inserts together
	gpst = ih.getPreparedStatement();

	String apc = no.user.get("rs1.prg_dates.group_right").toString();
	// With the "s" right the acting user is added as a user member. The display name is fs[1] + ",
	// " + fs[0], or only fs[1] when fs[0] is empty; for example {"Anna","Miller"} gives "Miller,
	// Anna".
	if (apc.equals("s")) {
	    UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
	    String[] fs = ugh.getForeSureName(nas_user);
	    String temp = "";
	    if (fs[0].length() > 0)
		temp = fs[1] + ", " + fs[0];
	    else
		temp = fs[1];
	    cdo.addUserEntry(cdo.getMembers(), nas_user_mail, temp);
	    ugh.close();
	}
	insertMembers(uniqueID);
	insertAccess(cdo.getMembers(), uniqueID, "prg_date_rights");
	insertResources(uniqueID);
	notifictionMembers(true, uniqueID);
	handleNotification(uniqueID);
	saveFinalize();
    }

    /**
     * This method will just insert a database item.
     * Its a part of the ds reccurring feature
     */
    public void doInsertDS() throws NullPointerException, ComfireMandatoryException, Exception {
	// intfield05 "0" marks this row as the master of its series. changeWholeSeries and
	// globalSequenceChanger find the master by intfield02 together with intfield05 = 0.
	no.user.put("rs1.prg_dates.intfield05", "0");
	InsertHandler ih = new InsertHandler(no);
	ih.init("serial_id", "intfield01", "calendar.md");
	// Unlike insert, this id is not copied into no.user "intfield01". The series id intfield02 was
	// already drawn from the same sequence in fillNasObject.
	String uniqueID = ih.getSequenceID();
	ih.setUniqueID(uniqueID);
	all_unique_ids.add(uniqueID);
	ih.doInsert(false);
	//									 add all inserts together
	gpst = ih.getPreparedStatement();
	insertMembers(uniqueID);
	insertAccess(cdo.getMembers(), uniqueID, "prg_date_rights");
	insertResources(uniqueID);
	// No member mail is sent for a new series.
	handleNotification(uniqueID);
	saveFinalize();
    }

    /**
     * This method will finally clean up the db-connection
     */
    private final void saveFinalize() throws SQLException {
	// The main row's batch runs only now, after the member, rights and resource statements have
	// already run on the same connection.
	gpst.executeBatch();
	// The commit happens only when the connection reported auto-commit at construction; otherwise
	// the surrounding transaction is left to the caller.
	if (isac) {
	        no.con.commit();
		no.con.setAutoCommit(true);
	}
	gpst.close();
    }

    /**
     * This method will deal with resouces
     */
    public void insertResources(String uniqueID) throws Exception {
	/**
	 * looks like that
	 * - look for resources in resource groups
	 * - check if resources are already stored and dont add them again
	 */
	HashMap finalResources = new HashMap();
	// Collects every resource id, one per line, for the "ressources" display data set at the end.
	StringBuffer sfr = new StringBuffer();

	ResourcesHandle rh = Factory.newResourcesHandle(no.getLDAP());
	HashSet du = new HashSet();
	HashSet dg = new HashSet();

	// Loads the stored rows for this appointment. Each row has either user_right (a single
	// resource) or group_right (a resource group) set, and the null column of each row is skipped.
	PreparedStatement rsel = no.con.prepareStatement("SELECT user_right, group_right from prg_date_resources WHERE object_id = ?");
	rsel.setInt(1, new Integer(uniqueID).intValue());
	ResultSet rs = rsel.executeQuery();
	while (rs.next()) {
	    String temp = rs.getString(1);
	    if (!rs.wasNull()) du.add(temp);

	    temp = rs.getString(2);
	    if (!rs.wasNull()) dg.add(temp);
	}
	rs.close();

	PreparedStatement rgi = no.con.prepareStatement("insert into prg_date_resources (object_id, group_right, user_right) values (?, ?, ?)");

	// Each selected resource group gets a group row if one is not already stored. Its resources
	// are also expanded into finalResources so that each of them gets its own row.
	HashSet resgr = (HashSet) cdo.getMembers().get("resgroups");
	Iterator itG = resgr.iterator();
	while (itG.hasNext()) {
	    String group = (String) itG.next();
	    if (!dg.contains(group)) {
		rgi.setInt(1, new Integer(uniqueID).intValue());
		rgi.setString(2, group);
		rgi.setNull(3, java.sql.Types.VARCHAR);
		rgi.addBatch();
	    }
	    Iterator ir = rh.getResourcesInGroup(group).iterator();
	    while (ir.hasNext()) {
		String r = (String) ir.next();
		// finalResources is used as a set, so a resource chosen both directly and through a group
		// is stored only once.
		finalResources.put(r, r);
	    }
	}
	Iterator itU = ((HashSet) cdo.getMembers().get("ress")).iterator();
	while (itU.hasNext()) {
	    String r = (String) itU.next();
	    finalResources.put(r, r);
	}

	// A resource gets a row with group_right null only if no row for it is stored yet. For
	// example, stored {r1} and selected {r1, r2} inserts only r2; a stored r3 that is no longer
	// selected is deleted below.
	PreparedStatement ri = no.con.prepareStatement("insert into prg_date_resources (object_id, group_right, user_right) values (?, ?, ?)");
	Iterator itF = finalResources.keySet().iterator();
	while (itF.hasNext()) {
	    String uid = (String) itF.next().toString();
	    sfr.append(uid + "\n");
	    if (!du.contains(uid)) {
		ri.setInt(1, new Integer(uniqueID).intValue());
		ri.setNull(2, java.sql.Types.VARCHAR);
		ri.setString(3, uid);
		ri.addBatch();
	    }
	}

	PreparedStatement rd = no.con.prepareStatement("delete from prg_date_resources WHERE object_id = ? AND user_right LIKE ?");
	Iterator storedIds = du.iterator();
	while (storedIds.hasNext()) {
	    String uid = (String) storedIds.next().toString();
	    if (!finalResources.containsKey(uid)) {
		rd.setInt(1, new Integer(uniqueID).intValue());
		rd.setString(2, uid);
		rd.addBatch();
	    }
	}

	// Stored group rows whose group is no longer selected are deleted. Their expanded resources
	// are handled by the user_right pass above.
	PreparedStatement rgd = no.con.prepareStatement("delete from prg_date_resources WHERE object_id = ? AND group_right LIKE ?");
	storedIds = dg.iterator();
	while (storedIds.hasNext()) {
	    String uid = (String) storedIds.next().toString();
	    if (!resgr.contains(uid)) {
		rgd.setInt(1, new Integer(uniqueID).intValue());
		rgd.setString(2, uid);
		rgd.addBatch();
	    }
	}

	// Each statement runs as a single batch. Inserts and deletes target disjoint values, so their
	// order does not matter to the result.
	rgi.executeBatch();
	ri.executeBatch();
	rd.executeBatch();
	rgd.executeBatch();
	rsel.close();
	rgi.close();
	ri.close();
	rd.close();
	rgd.close();

	// The display list holds all resources of the final selection, both already stored and new.
	cdo.updateData("ressources", sfr.toString());
	rh.close();
    }

    /**
     * This method will deal with groupware access
     */
    public void insertAccess(HashMap h, String uniqueID, String table) throws Exception {

	// Uses the same diff scheme as insertResources but for prg_date_rights: it loads the stored
	// user and group entries, inserts newly selected ones and deletes those no longer selected.
	HashSet cu = new HashSet();
	HashSet cg = new HashSet();

	PreparedStatement asel = no.con.prepareStatement("SELECT user_right, group_right from prg_date_rights WHERE object_id = ?");
	asel.setInt(1, new Integer(uniqueID).intValue());
	ResultSet rs = asel.executeQuery();
	while (rs.next()) {
	    String temp = rs.getString(1);
	    if (!rs.wasNull()) cu.add(temp);

	    temp = rs.getString(2);
	    if (!rs.wasNull()) cg.add(temp);
	}
	rs.close();

	// The selected users and groups are read from the member map h by HTMLUserGroupSelect.
	HashSet selgr = HTMLUserGroupSelect.getSelectedGroups(h);
	HashSet selus = HTMLUserGroupSelect.getSelectedUsers(h);

	// One insert statement serves both kinds of entry; each batched row sets exactly one of
	// group_right and user_right and leaves the other null.
	PreparedStatement cgu = no.con.prepareStatement("insert into prg_date_rights  (object_id, group_right, user_right) values (?, ?, ?)");

	Iterator selectedIds = selgr.iterator();
	while (selectedIds.hasNext()) {
	    String uid = (selectedIds.next().toString());
	    if (!cg.contains(uid)) {
		cgu.setInt(1, new Integer(uniqueID).intValue());
		cgu.setString(2, uid);
		cgu.setNull(3, java.sql.Types.VARCHAR);
		cgu.addBatch();
	    }
	}

	selectedIds = selus.iterator();
	while (selectedIds.hasNext()) {
	    String uid = (selectedIds.next().toString());
	    if (!cu.contains(uid)) {
		cgu.setInt(1, new Integer(uniqueID).intValue());
		cgu.setNull(2, java.sql.Types.VARCHAR);
		cgu.setString(3, uid);
		cgu.addBatch();
	    }
	}

	// A stored user is deleted only when it is no longer selected, and the same rule applies to
	// groups below. Selected entries that are already stored stay untouched.
	PreparedStatement pd = no.con.prepareStatement("delete from prg_date_rights WHERE object_id = ? AND user_right LIKE ?");
	Iterator storedIds = cu.iterator();
	while (storedIds.hasNext()) {
	    String uid = (String) storedIds.next().toString();
	    if (!selus.contains(uid)) {
		pd.setInt(1, new Integer(uniqueID).intValue());
		pd.setString(2, uid);
		pd.addBatch();
	    }
	}

	PreparedStatement pgd = no.con.prepareStatement("delete from prg_date_rights WHERE object_id = ? AND group_right LIKE ?");
	storedIds = cg.iterator();
	while (storedIds.hasNext()) {
	    String uid = (String) storedIds.next().toString();
	    if (!selgr.contains(uid)) {
		pgd.setInt(1, new Integer(uniqueID).intValue());
		pgd.setString(2, uid);
		pgd.addBatch();
	    }
	}

	cgu.executeBatch();
	pd.executeBatch();
	pgd.executeBatch();
	asel.close();
	cgu.close();
	pd.close();
	pgd.close();
    }

    /**
     * This method extract all members from users and groups and store them internally
     */
    public void insertMembers(String uniqueID) throws Exception {
	// The handle is closed in the finally block even when the folder lookup throws.
	UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
	boolean ft;
	try {
	    Participants p = new Participants(cdo.getMembers(), no, ugh, null);
	    // Groups are expanded into their members and then the direct users are added.
	    fillMembers(internalParticipants, p, ugh);

	    HashMap oxfm = (HashMap) cdo.getData("oxfm");

	    // A missing folder object aborts the save before any member rows are written.
	    if (oxfm == null)
		throw new Exception("No groupware folder object found!");

	    ft = OXFolderTools.isFolderPrivate(oxfm);

	    // In a private folder the acting user is added as a participant when missing, both in
	    // internalParticipants and in the "users" member map.
	    if (ft && (!internalParticipants.containsKey(nas_user_mail))) {
		String[] fs = ugh.getForeSureName(nas_user);
		String temp = "";
		if (fs[0].length() > 0)
		    temp = fs[1] + ", " + fs[0];
		else
		    temp = fs[1];
		internalParticipants.put(nas_user_mail, temp);
		((HashMap) cdo.getMembers().get("users")).put(nas_user_mail, temp);
	    }
	} finally {
	    ugh.close();
	}

	// An entry with the "g" right and no participants at all is rejected with an exception.
	if (internalParticipants.isEmpty() && no.user.get("rs1.prg_dates.group_right").toString().equals("g"))
	    throw new Exception("Error detected. \"g\" && no members!");

	// confirm
	HashMap confirmation = cdo.getConfirmation();

	HashMap de = new HashMap();
	// de maps each stored member id to its stored pfid, with " " standing for a null pfid.
	PreparedStatement msel = no.con.prepareStatement("SELECT member_uid, pfid, confirm from prg_dates_members WHERE object_id = ?");
	msel.setInt(1, new Integer(uniqueID).intValue());
	ResultSet rs = msel.executeQuery();

	while (rs.next()) {
	    String uid = rs.getString(1);
	    String temp = rs.getString(2);
	    if (rs.wasNull())
		temp = " ";
	    de.put(uid, temp);

	    temp = rs.getString(3);
	    // A stored confirm value is kept unless the request already carries one for that member,
	    // so existing replies carry over into the update below.
	    if (!rs.wasNull()) {
		if (confirmation == null)
		    confirmation = new HashMap();

		if (!confirmation.containsKey(uid))
		    confirmation.put(uid, temp);

		cdo.setConfirmation(confirmation);
	    }
	}
	rs.close();
	msel.close();

	StringBuffer sfm = new StringBuffer();

	Iterator participantIds = internalParticipants.keySet().iterator();

	PreparedStatement pi = no.con.prepareStatement("insert into prg_dates_members (object_id, member_uid, member_name, pfid, confirm) values (?, ?, ?, ?, ?)");
	PreparedStatement pu = no.con.prepareStatement("update prg_dates_members set member_name = ?, pfid = ?, confirm = ? WHERE object_id = ? AND member_uid LIKE ?");
	PreparedStatement pd = no.con.prepareStatement("delete from prg_dates_members WHERE object_id = ? AND member_uid LIKE ?");

	// Members without a stored row are inserted (checkAction returns true); members with a stored
	// row are updated.
	while (participantIds.hasNext()) {
	    String uid = participantIds.next().toString();
	    String fid;
	    // In a private folder the user's personal folder id from "usf" is used; otherwise the
	    // entry's own folder id is used.
	    if (ft)
		fid = cdo.dataToSite("usf");
	    else
		fid = cdo.dataToSite("rs1.prg_dates.fid");
	    if (checkAction(uid, de)) {
		pi.setInt(1, new Integer(uniqueID).intValue());
		pi.setString(2, uid);
		pi.setString(3, (String) internalParticipants.get(uid));
		// For a new member in a private folder, the acting user gets fid and every other member
		// gets their standard calendar folder. If that lookup throws, the value -99 is stored
		// instead.
		if (ft) {
		    if (fid != null) {
			if (!nas_user_mail.equals(uid))
			    try {
				pi.setInt(4, new Integer(OXFolderTools.getCalendarStandardFolder(uid, no.con)).intValue());
			    } catch (Exception e) {
				pi.setInt(4, -99);
			    }
			else
			    pi.setInt(4, new Integer(fid).intValue());
		    } else {
			pi.setNull(4, java.sql.Types.INTEGER);
		    }
		} else
		    pi.setNull(4, java.sql.Types.INTEGER);
		// The confirmation defaults to "n" when none is known for the member.
		if (confirmation == null) {
		    pi.setString(5, "n");
		} else {
		    if (confirmation.containsKey(uid))
			pi.setString(5, (String) confirmation.get(uid));
		    else
			pi.setString(5, "n");
		}
		pi.addBatch();
		sfm.append((internalParticipants.get(uid)).toString() + "\n");
	    } else {

		pu.setString(1, (String) internalParticipants.get(uid));
		if (ft) {
		    if (fid != null) {
			if (!nas_user_mail.equals(uid)){
			    // For an existing member other than the acting user the stored pfid is kept: "-1"
			    // stays -1, " " (null when stored) becomes SQL null, and any other value is parsed
			    // back to a number.
			    if (de.get(uid).toString().equals("-1"))
				pu.setInt(2, -1);
			    else if (de.get(uid).toString().trim().length() != 0)
				pu.setInt(2, new Integer(de.get(uid).toString()).intValue());
			    else
				pu.setNull(2, java.sql.Types.INTEGER);
			} else
			    pu.setInt(2, new Integer(fid).intValue());
		    } else {
			// When "usf" has no value, the stored pfid is reused if the member has one.
			if (de.containsKey(uid))
			    pu.setInt(2, new Integer(de.get(uid).toString()).intValue());
			else
			    pu.setNull(2, java.sql.Types.INTEGER);
		    }
		} else
		    pu.setNull(2, java.sql.Types.INTEGER);

		if (confirmation == null) {
		    pu.setString(3, "n");
		} else {
		    if (confirmation.containsKey(uid))
			pu.setString(3, (String) confirmation.get(uid));
		    else
			pu.setString(3, "n");
		}

		pu.setInt(4, new Integer(uniqueID).intValue());
		pu.setString(5, uid);
		pu.addBatch();
		sfm.append((internalParticipants.get(uid)).toString() + "\n");
	    }
	}

	// stored members which are no participants anymore get removed
	HashSet removedMembers = new HashSet();
	// Stored members missing from the new participant set are deleted. They are also collected for
	// the del_dates bookkeeping and for the removal mail.
	Iterator storedIds = de.keySet().iterator();
	while (storedIds.hasNext()) {
	    String uid = (String) storedIds.next().toString();
	    if (!internalParticipants.containsKey(uid)) {
		removedMembers.add(uid);
		pd.setInt(1, new Integer(uniqueID).intValue());
		pd.setString(2, uid);
		pd.addBatch();
	    }
	}

	// Only on update in a private folder. Removed members are recorded in del_dates and
	// del_dates_members, keyed by the appointment id.
	if (ft && !uib) {
	    PreparedStatement dsel = no.con.prepareStatement("SELECT intfield01 FROM del_dates WHERE intfield01 = ?");
	    dsel.setInt(1, new Integer(uniqueID).intValue());
	    ResultSet deletedRows = dsel.executeQuery();
	    // If a del_dates row already exists, mm ends up holding the removed members not yet listed
	    // there, and dm holds listed members who are participants again.
	    if (deletedRows.next()) {
		// old entry exists
		HashSet mm = (HashSet)removedMembers.clone();
		HashSet dm = new HashSet();
		
		PreparedStatement dmsel = no.con.prepareStatement("SELECT member_uid  FROM del_dates_members WHERE object_id = ?");
		dmsel.setInt(1, new Integer(uniqueID).intValue());
		deletedRows.close();
		deletedRows = dmsel.executeQuery();
		while (deletedRows.next()){
		    String temp = deletedRows.getString(1);
		    
		    if (removedMembers.contains(temp))
			mm.remove(temp);
		    
		    if (internalParticipants.containsKey(temp))
			dm.add(temp);
		}
		
		dmsel.close();
		boolean mu = false;
		// Newly removed members are added together with their former pfid from de.
		if (mm.size() > 0){
		    mu = true;
		    // insert mm
		    PreparedStatement ci = no.con.prepareStatement("insert into del_dates_members (object_id, member_uid, pfid) values (?, ?, ?)");
		    Iterator i = mm.iterator();
		    while(i.hasNext()){
			String temp = (String) i.next();
			ci.setInt(1, new Integer(uniqueID).intValue());
			ci.setString(2, temp);
			ci.setInt(3, new Integer((String)de.get(temp)).intValue());
			ci.addBatch();
		    }
		    ci.executeBatch();
		    ci.close();
		}
		
		// Members who are participants again are taken off the deleted list.
		if (dm.size() > 0){
		    mu = true;
		    // remove dm 
		    PreparedStatement ci = no.con.prepareStatement("delete from del_dates_members WHERE object_id = ? AND  member_uid = ?");
		    Iterator i = dm.iterator();
		    while(i.hasNext()){
			ci.setInt(1, new Integer(uniqueID).intValue());
			ci.setString(2, (String)i.next());
			ci.addBatch();
		    }
		    ci.executeBatch();	
		    ci.close();
		}
		
		// The del_dates row is restamped only when its member list actually changed.
		if (mu){
		    PreparedStatement cc = no.con.prepareStatement("UPDATE del_dates SET changing_date = ?, changed_from = ? WHERE intfield01 = ?");
		    cc.setString(1, GlobalConfig.getParameter("SYSDATE"));
		    cc.setString(2, no.getUser());
		    cc.setInt(3, new Integer(uniqueID).intValue());
		    cc.addBatch();
		    cc.executeBatch();
		    cc.close();
		}
	    }
	    else{
		// Without an existing del_dates row, a new one is created with user_right 'd' and fid -1,
		// plus one member row per removed member; for example, two removed members give one
		// del_dates row and two del_dates_members rows.
		if (removedMembers.size() > 0){
		    PreparedStatement cc = no.con.prepareStatement("insert into del_dates (intfield01, creating_date, created_from, user_right, fid) values (?, ?, ?, 'd', -1)");
		    cc.setInt(1, new Integer(uniqueID).intValue());
		    cc.setString(2, GlobalConfig.getParameter("SYSDATE"));
		    cc.setString(3, no.getUser());
		    cc.addBatch();
		    
		    PreparedStatement ci = no.con.prepareStatement("insert into del_dates_members (object_id, member_uid, pfid) values (?, ?, ?)");
		    
		    Iterator cii = removedMembers.iterator();
		    while(cii.hasNext()){
			String temp = (String)cii.next();
			// insert data on ci
			ci.setInt(1, new Integer(uniqueID).intValue());
			ci.setString(2, temp);
			ci.setInt(3, new Integer((String)de.get(temp)).intValue());	
			ci.addBatch();
		    }

		    // The del_dates row batch runs before its member rows.
		    cc.executeBatch();
		    ci.executeBatch();
		    cc.close();
		    ci.close();
		}
	    }
	    deletedRows.close();
	    dsel.close();
	}
	
	// The insert, update and delete batches for prg_dates_members run only here, after the
	// del_dates changes above.
	pi.executeBatch();
	pu.executeBatch();
	pd.executeBatch();
	pi.close();
	pu.close();
	pd.close();

	// Display list of participant names, one per line, in map iteration order.
	cdo.updateData("members", sfm.toString());

	// Removed members get a separate mail using the removal template.
	if (removedMembers.size() > 0)
	    notifictionNOTMembers(removedMembers);
    }

    /**
     * This method fill in all members from user and groups and encode them for internal storage
     */
    public void fillMembers(HashMap internalParticipants, Participants p, UserGroupHandle ugh) throws Exception {
	// Groups are expanded first and direct users second, so a user's own name from "users"
	// overwrites a name taken from a group for the same id.
	Iterator itG = ((HashSet) cdo.getMembers().get("groups")).iterator();
	while (itG.hasNext()) {
	    internalParticipants.putAll(p.getMailAndFullNameforGroup(itG.next().toString()));
	}

	Iterator itU = ((HashMap) cdo.getMembers().get("users")).keySet().iterator();
	while (itU.hasNext()) {
	    String uid = (String) itU.next().toString();
	    internalParticipants.put(uid, ((HashMap) cdo.getMembers().get("users")).get(uid).toString());
	}
    }

    /**
     * Returns true when uid has no stored row in vo, meaning the member must be inserted rather
     * than updated.
     */
    private boolean checkAction(String uid, HashMap vo) {
	if (vo.containsKey(uid))
	    return false;
	return true;
    }

    /**
     * Determines the acting user, the group right and the auto commit state
     */
    private void prepareObjects() {
	// A shared entry owner replaces the logged-in user as the acting user. If looking up its
	// participant id fails, nas_user_mail is left unset.
	if (no.user.containsKey("shared_entry_owner")) {
	    nas_user = no.user.get("shared_entry_owner").toString();
	    UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
	    Participants p = new Participants(cdo.getMembers(), no, ugh, null);
	    try {
		nas_user_mail = p.getPUIDWithUID(nas_user);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    ugh.close();
	} else {
	    nas_user = no.getUser();
	    nas_user_mail = no.getPUID();
	}

	// With no members chosen, the acting user becomes the only member and the right is "s". With
	// exactly one user and no groups, the right is "s" only if that user is the acting one; every
	// other case gives "g".
	if (((HashSet) cdo.getMembers().get("groups")).isEmpty() && ((HashMap) cdo.getMembers().get("users")).isEmpty()) {
	    UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
	    String[] fs = ugh.getForeSureName(nas_user);
	    String temp = "";
	    if (fs[0].length() > 0)
		temp = fs[1] + ", " + fs[0];
	    else
		temp = fs[1];
	    cdo.addUserEntry(cdo.getMembers(), nas_user_mail, temp);
	    no.user.put("rs1.prg_dates.group_right", "s");
	    ugh.close();
	} else if (((HashSet) cdo.getMembers().get("groups")).isEmpty() && ((HashMap) cdo.getMembers().get("users")).size() == 1) {
	    HashMap chm = ((HashMap) cdo.getMembers().get("users"));
	    if (chm.containsKey(nas_user_mail))
		no.user.put("rs1.prg_dates.group_right", "s");
	    else
		no.user.put("rs1.prg_dates.group_right", "g");
	} else
	    no.user.put("rs1.prg_dates.group_right", "g");

	// If getAutoCommit throws, isac keeps its default true.
	try {
	    isac = no.con.getAutoCommit();
	} catch (SQLException sqle) {
	    sqle.printStackTrace();
	}

	// Runs last because it may switch ACTION to NAS_INSERT, which handleAction reads afterwards.
	applyChosenFolder();
    }

    /**
     * This just inits folder informations 
     */
    private void applyChosenFolder() {
	// Applies only to updates that carry the previously used folder "vfid"; that folder is
	// compared with the newly chosen folder "usf".
	if (no.global.get("ACTION").toString().equals("NAS_UPDATE")) {
	    String vfid = cdo.dataToSite("vfid");
	    if (vfid != null) {
		try {
		    String nfid = cdo.dataToSite("usf");
		    HashMap oxfm = (HashMap) cdo.getData("oxfm");
		    // When the folder changed, the cached folder object is reloaded unless it already
		    // describes the new folder.
		    if (!vfid.equals(nfid)) {
			if (!OXFolderTools.getFolderId(oxfm).equals(nfid)) {
			    oxfm = (HashMap) OXFolderTools.getOxFolderObject(nfid, no.con);
			    cdo.updateData("oxfm", oxfm);
			}
			// If OXFolderTools reports that the move needs a new entry, the action becomes an
			// insert and the row ids and change stamps are removed, so a fresh row with new ids is
			// written.
			if (OXFolderTools.checkForUpdateFolder(nfid, vfid, no)) {
			    no.global.put("ACTION", "NAS_INSERT");
			    no.user.remove("rs1.prg_dates.intfield01");
			    no.user.remove("rs1.prg_dates.intfield02");
			    no.user.remove("rs1.prg_dates.intfield05");
			    no.user.remove("rs1.prg_dates.changed_from");
			    no.user.remove("rs1.prg_dates.changed_from");
			}
		    }
		    // A private folder stores fid -1 on the row and keeps the folder id only in "usf"; a
		    // public folder stores the folder id itself.
		    if (OXFolderTools.isFolderPrivate(oxfm)) {
			cdo.updateData("usf", nfid);
			no.user.put("rs1.prg_dates.fid", "-1");
		    } else {
			cdo.updateData("usf", nfid);
			no.user.put("rs1.prg_dates.fid", nfid);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * This method checks data and add some stuff to the nasObject
     */
    public void fillNasObject(boolean what) throws NullPointerException, SQLException {
	// All four date and time fields are required; a missing one throws NullPointerException at
	// once.
	String date_start = (no.user.get("date_start")).toString();
	String date_end = (no.user.get("date_end")).toString();
	String date_start_time = (no.user.get("date_start_time")).toString();
	String date_end_time = (no.user.get("date_end_time")).toString();

	try {
	    String gtz = no.user.get("gtz").toString();
	    // For whole-day entries the times are set to midnight, and an end date equal to the start
	    // date is moved one day later. For example, start and end both on the 10th become 10th
	    // 00:00 to 11th 00:00.
	    if (gtz.equals("yes")) {
		try {
		    CalendarBase tcb = new CalendarBase();
		    tcb.setLangCode(no.getLanguage());
		    tcb.setCalendar(date_start + " 00:00", GlobalConfig.getDatePattern(no.getLanguage()) + " HH:mm");
		    long check = tcb.getDate().getTime();
		    date_start_time = tcb.getFormatedValue(GlobalConfig.getTimePattern(tcb.lc));
		    tcb.setCalendar(date_end + " 00:00", GlobalConfig.getDatePattern(no.getLanguage()) + " HH:mm");
		    if (check == tcb.getDate().getTime())
			tcb.addValue(Calendar.DAY_OF_MONTH, 1);
		    date_end_time = tcb.getFormatedValue(GlobalConfig.getTimePattern(tcb.lc));
		    date_end = tcb.getUserPrefredDateFormat();
		    no.user.put("rs1.prg_dates.field05", "gtz");
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	} catch (NullPointerException npe) {
	}

	try {
	    // calculateTimeZoneDate shifts start and end and also stores their CalendarBase objects as
	    // "start_calendar" and "end_calendar". Any parse error leaves both timestamps unset.
	    no.user.put("rs1.prg_dates.timestampfield01", (new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase())).formatDateForPostgres(this.calculateTimeZoneDate(date_start, date_start_time, "start_calendar"), true));
	    no.user.put("rs1.prg_dates.timestampfield02", (new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase())).formatDateForPostgres(this.calculateTimeZoneDate(date_end, date_end_time, "end_calendar"), true));
	} catch (Exception e) {
	    // no need to do something here
	}

	// With the "s" right the row belongs to the acting user, who may be a shared owner; otherwise
	// it belongs to the logged-in user.
	if (no.user.get("rs1.prg_dates.group_right").toString().equals("s"))
	    no.user.put("rs1.prg_dates.user_right", nas_user);
	else
	    no.user.put("rs1.prg_dates.user_right", no.getUser());

	if (what) {
	    no.user.put("rs1.prg_dates.created_from", no.getUser());
	    no.user.put("rs1.prg_dates.creating_date", GlobalConfig.getParameter("SYSDATE"));
	} else {
	    // this is very important, make shure that this is the correct user which is in the update process!!
	    no.user.put("rs1.prg_dates.changed_from", no.getUser());
	    no.user.put("rs1.prg_dates.changing_date", GlobalConfig.getParameter("SYSDATE"));
	}

	CalendarBase icb = new CalendarBase();
	icb.setLangCode(no.getLanguage());
	// The display data always shows the logged-in user and the current time as creator, on updates
	// too.
	cdo.updateData("rs1.prg_dates.created_from", no.getUser());
	cdo.updateData("creating_date", icb.getFormatedValue(GlobalConfig.getDateTimePattern(icb.lc)));

	try {
	    ds = no.user.get("ds").toString();
	    // A recurring entry gets the series description built by CalendarRecurringCollection in
	    // field06.
	    if (!ds.equals("no"))
		no.user.put("rs1.prg_dates.field06", CalendarRecurringCollection.createDSString(no.user, no.getLanguage(), what));
	    // A new series draws its series id intfield02 from the serial_id sequence, before the
	    // master row draws its own id in doInsertDS.
	    if (what && (!ds.equals("no"))) {
		NasResultSet nrs = new NasResultSet(no.con);
		ResultSet rs = nrs.getResultSet(GlobalConfig.getSequenceString("serial_id"));
		if (rs.next()){
		    String intfield02 = rs.getString(1);
		    no.user.put("rs1.prg_dates.intfield02", intfield02);
		}
	    }
	    // Single entries get the fixed field06 "ds|no|" and drop any series position intfield05.
	    if (ds.equals("no")) {
		no.user.put("rs1.prg_dates.field06", "ds|no|");
		if (no.user.containsKey("rs1.prg_dates.intfield05"))
		    no.user.remove("rs1.prg_dates.intfield05");
	    }
	} catch (NullPointerException npe) {
	    ComfireLogger.log("CalendarAction: Fatal Calculation Error : null // " + (String) no.user.get("rs1.prg_dates.field06"), 0);
	    // sequenceEntry returns "ds|<value>|", or "" when "ds" itself is absent.
	    no.user.put("rs1.prg_dates.field06", sequenceEntry("ds"));
	} catch (Exception e) {
	    e.printStackTrace();
	}
	no.user.put("NAS_REF_RS_NAME", "rs1.prg_dates");
    }

    /**
     * Mails all current participants about a new (what=true) or changed entry, only when
     * "mailtomembers" is "yes". Any failure is printed and the save continues.
     */
    public void notifictionMembers(boolean what, String uniqueID) {
	String temp = (cdo.dataToSite("mailtomembers"));
	if (temp != null && temp.equals("yes")) {
	    try {

		MailHandle mh = new MailHandle();
		mh.setSmtp(no.getSmtpServer(), Integer.parseInt((String) no.global.get("smtpport")));
		mh.setLanguage(no.getLanguage());
		mh.setFrom(no.getUserEmail());

		// The iCal attachment is built only when the setting is configured and the entry is a
		// single appointment; series get none.
		if (GlobalConfig.getParameter("attach_ical_to_notification") != null && GlobalConfig.getParameter("attach_ical_to_notification").toUpperCase().equals("TRUE")) {
		    if (ds.equals("no")) {
			ICal2OXObject ical2ox = new ICal2OXObject();
			OXObjectFactory oxf = new OXObjectFactory(no);
			OXAppointment oxa = oxf.createOXAppointment();
			((OXObject)oxa).setObjectID(new Integer(uniqueID));
			((OXCalendar)oxa).setTitle(param("rs1.prg_dates.field01"));
			// Both calendars were stored by calculateTimeZoneDate during fillNasObject; when one
			// is absent, that end of the attachment stays unset.
			cb = (CalendarBase)no.user.get("start_calendar");

			if (cb != null)
			    ((OXCalendar)oxa).setStart(cb.getDate());
			
			cb = (CalendarBase)no.user.get("end_calendar");
			if (cb != null)
			    ((OXCalendar)oxa).setEnd(cb.getDate());

			oxa.setLocation(param("rs1.prg_dates.field02"));

			temp = param("rs1.prg_dates.field03");
			// Only the last character of field03 is used as the shown-as number; for example, a
			// value ending in "2" gives 2.
			temp = temp.substring(temp.length()-1, temp.length());
			oxa.setShownAs(new Integer(temp));
			((OXCalendar)oxa).setNote(param("rs1.prg_dates.field04"));

			temp = param("gtz");
			if (temp.equals("yes"))
			    oxa.setFullTime(true);
			else
			    oxa.setFullTime(false);

			ICal ical = ical2ox.getICalFromOXAppointment(oxa);
			StringBuffer icalbuffer = new StringBuffer(ical.getText());
			mh.addAttachment(icalbuffer, "www.calendar.example/appointment.ics", "text/calendar");
		    }
		    else
			ComfireLogger.log("DEBUG: Will not send ical attachment for appointment " + uniqueID + " -> sequence", 10);
		}

		HashMap mr = new HashMap();		
		Iterator i = internalParticipants.keySet().iterator();
		UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
		Participants p = new Participants(cdo.getMembers(), no, ugh, null);
		// Ids without "@" are resolved to mail address and name through Participants, while ids
		// containing "@" are used as the address directly.
		while (i.hasNext()) {
		    temp = (String) i.next();
		    if (temp.indexOf("@") == -1)
			p.getOrFillMailAndFullName(temp, mr);
		    else
			mr.put(temp, internalParticipants.get(temp));
		}
		ugh.close();

		mh.setRecipients(mr);
		File f;

		if (what)
		    f = new File(ComfireConfig.properties.getProperty("HTMLPATH") + "/" + no.getLanguage() + "/mail/date_new.htm");
		else
		    f = new File(ComfireConfig.properties.getProperty("HTMLPATH") + "/" + no.getLanguage() + "/mail/date_edit.htm");

		// The header carries the appointment id followed by the member table name.
		mh.addHeader("X-OX-Remember", uniqueID + ",prg_dates_members");

		mh.setData(cdo.getData());

		mh.setTemplate(f);
		mh.sendMessage();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Sends the removal template to the given removed member ids. Ids without "@" are resolved,
     * and plain addresses get an empty name.
     */
    public void notifictionNOTMembers(HashSet del) {
	try {
	    MailHandle mh = new MailHandle();
	    mh.setSmtp(no.getSmtpServer(), Integer.parseInt((String) no.global.get("smtpport")));
	    mh.setLanguage(no.getLanguage());
	    mh.setFrom(no.getUserEmail());

	    HashMap mr = new HashMap();
	    Iterator i = del.iterator();
	    UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
	    Participants p = new Participants(cdo.getMembers(), no, ugh, null);
	    while (i.hasNext()) {
		String temp = (String) i.next();
		if (temp.indexOf("@") == -1)
		    p.getOrFillMailAndFullName(temp, mr);
		else
		    mr.put(temp, "");
	    }
	    ugh.close();

	    mh.setRecipients(mr);
	    File f = new File(ComfireConfig.properties.getProperty("HTMLPATH") + "/" + no.getLanguage() + "/mail/date_removed.htm");
	    mh.setData(cdo.getData());

	    mh.setTemplate(f);
	    mh.sendMessage();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Builds "key|value|" from no.user, for example "ds" with value "no" gives "ds|no|". Returns
     * "" when the key is missing.
     */
    public String sequenceEntry(String s) {
	try {
	    return s + "|" + no.user.get(s).toString() + "|";
	} catch (NullPointerException npe) {
	    return "";
	}
    }

    /**
     * This method checks for reccurring feature and insertes it
     */
    public boolean checkDS(boolean conflict, boolean what) throws ComfireMandatoryException {
	// With conflict=true the method only computes: the date fields are backed up and restored at
	// the end, and nothing is inserted. Only conflict=false together with what=true inserts the
	// master row through doInsertDS.
	ds_count = 1;
	boolean isds = false;
	String start_date_backup = "";
	String end_date_backup = "";
	String start_time_backup = "";
	String end_time_backup = "";

	try {
	    CalendarBase start = new CalendarBase();
	    start.setLangCode(no.getLanguage());
	    start.setCalendar(no.user.get("date_start").toString());

	    CalendarBase start2 = new CalendarBase();
	    start2.setLangCode(no.getLanguage());
	    start2.setCalendar(no.user.get("date_end").toString());

	    String start_time = no.user.get("date_start_time").toString();
	    String end_time = no.user.get("date_end_time").toString();

	    if (conflict) {
		start_date_backup = (no.user.get("date_start")).toString();
		end_date_backup = (no.user.get("date_end")).toString();
		start_time_backup = start_time;
		end_time_backup = end_time;
	    }

	    // Applies the same whole-day adjustment as fillNasObject, but here the adjusted end date
	    // is written back to no.user "date_end".
	    try {
		String gtz = no.user.get("gtz").toString();
		if (gtz.equals("yes")) {
		    try {
			CalendarBase tcb = new CalendarBase();
			tcb.setLangCode(no.getLanguage());
			tcb.setCalendar(no.user.get("date_start").toString() + " 00:00", GlobalConfig.getDatePattern(no.getLanguage()) + " HH:mm");
			start_time = tcb.getFormatedValue(GlobalConfig.getTimePattern(tcb.lc));
			long check = tcb.getDate().getTime();
			tcb.setCalendar(no.user.get("date_end").toString() + " 00:00", GlobalConfig.getDatePattern(no.getLanguage()) + " HH:mm");
			if (check == tcb.getDate().getTime())
			    tcb.addValue(Calendar.DAY_OF_MONTH, 1);
			end_time = tcb.getFormatedValue(GlobalConfig.getTimePattern(tcb.lc));
			no.user.put("date_end", tcb.getUserPrefredDateFormat());
			no.user.put("rs1.prg_dates.field05", "gtz");
		    } catch (Exception e) {
			// silent catch this
		    }
		    // field05 is set to "gtz" even when the adjustment above failed.
		    no.user.put("rs1.prg_dates.field05", "gtz");
		}
	    } catch (NullPointerException npe) {
	    }

	    // A missing "ds" throws here while isds is still false, so the error is swallowed and
	    // false is returned.
	    ds = no.user.get("ds").toString();
	    if (ds.equals("no")){
		isds = false;
	    }
	    else {
		isds = true;
		CalendarBase cbos = new CalendarBase();
		// The entered start and end are turned into database-format times of day.
		cbos.setCalendar(no.user.get("date_start").toString() + " " + start_time, GlobalConfig.getDateTimePattern(no.getLanguage()));
		String super_start_time = cbos.getFormatedValue(GlobalConfig.getTimePattern("DATABASE"));

		CalendarBase cboe = new CalendarBase();
		cboe.setCalendar(no.user.get("date_end").toString() + " " + end_time, GlobalConfig.getDateTimePattern(no.getLanguage()));
		String super_end_time = cboe.getFormatedValue(GlobalConfig.getTimePattern("DATABASE"));

		// intfield04 holds the entry length in whole days, truncated. For example, 10:00 on the
		// 1st to 09:00 on the 3rd is 47 hours, stored as 1.
		long diff = cboe.getDate().getTime() - cbos.getDate().getTime();
		diff = ((diff / 1000L / 60L / 60L) / 24L);
		no.user.put("rs1.prg_dates.intfield04", "" + diff);

		String super_end_date = no.user.get("ds_ends").toString();
		CalendarBase send = new CalendarBase();
		send.setLangCode(no.getLanguage());
		send.setCalendar(super_end_date);
		String end_date = send.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));

		// The master row spans from the first start to the series end date "ds_ends" at the end
		// time of day. For example, start on the 1st at 10:00 with ds_ends on the 30th and end
		// time 11:00 gives the 30th at 11:00.
		no.user.put("rs1.prg_dates.timestampfield01", start.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")) + " " + super_start_time);
		no.user.put("rs1.prg_dates.timestampfield02", end_date + " " + super_end_time);
		
		if (!conflict && what)
		    doInsertDS();
	    }
	} catch (NullPointerException npe) {
	    // Errors are swallowed except when a series insert was requested. In that case they are
	    // rethrown (checked ones wrapped), so doInsert stops instead of falling back to a single
	    // insert.
	    if (isds && !conflict && what)
		throw npe;
	} catch (Exception e) {
	    System.out.println("DSErr " + e.getMessage());
	    e.printStackTrace();
	    if (isds && !conflict && what)
		throw new RuntimeException(e);
	}

	// Restores the dates that the whole-day adjustment may have changed.
	if (conflict) {
	    no.user.put("date_start", start_date_backup);
	    no.user.put("date_end", end_date_backup);
	    no.user.put("date_start_time", start_time_backup);
	    no.user.put("date_end_time", end_time_backup);
	}

	return isds;
    }

    /**
     * This method drop down all reccurring stuff and delete all needed or update all others
     */
    public boolean updateDS() throws ComfireMandatoryException {
	// Tells the catch block whether the error came from the series path and must be rethrown.
	boolean series = false;
	try {
	    ds = no.user.get("ds").toString();

	    if (ds.equals("no")) {
		// A missing "save_ds" throws, is caught below, and false lets update run.
		String save_ds = (String) no.user.get("save_ds");
		if (!save_ds.equals("ds|no|")) {
		    String spu = no.user.get("spu").toString();
		    // Turns a series back into a single entry. With spu "a", the series fields are dropped
		    // and every non-master row of the same intfield02 is deleted; the caller then updates
		    // this row as a single entry.
		    if (spu.equals("a")) {
			no.user.remove("rs1.prg_dates.intfield02");
			no.user.remove("rs1.prg_dates.intfield04");
			no.user.remove("rs1.prg_dates.intfield05");
			no.user.remove("rs1.prg_dates.field07");
			no.user.remove("rs1.prg_dates.field08");
			/**
			 * keep in mind that the uniqueID is kept
			 */
			try {
			    NasResultSet nrs = new NasResultSet(no.con);
			    PreparedStatement sel = no.con.prepareStatement("select intfield02  FROM prg_dates WHERE intfield01 = ?");
			    sel.setInt(1, new Integer(no.user.get("rs1.prg_dates.intfield01").toString()).intValue());
			    ResultSet rs = sel.executeQuery();
			    if (rs.next()) {
				// nasOBject is right with ds, start over with delete all but first.
				String if2 = rs.getString(1);				
				DeleteObjects delo = new DeleteObjects(no);
				ResultSet del = nrs.getResultSet("select intfield01 FROM prg_dates WHERE intfield02 = " + if2+" AND intfield05 != 0");
				while (del.next()){
				    delo.delAppointment(del.getString(1), false);
				}
				del.close();
			    }
			    rs.close();
			    sel.close();
			} catch (Exception e) {
			    e.printStackTrace();
			}
		    }
		}
		// false makes the caller run update for this row.
		return false;
	    } else {
		String spu = no.user.get("spu").toString();
		series = true;
		// spu "a" changes the whole series, and any other value changes only this occurrence.
		// Either way the save happens here, and true stops the caller's update.
		if (spu.equals("a")) {
		    changeWholeSeries();
		    return true;
		} else {
		    changeSingleReccuring();
		    return true;
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    if (series)
		throw new RuntimeException(e);
	    return false;
	}
    }

    /**
     * This method drops down one reccurring item
     */
    private void changeSingleReccuring() throws Exception, ComfireMandatoryException {
	// Without intfield02 in the request, the row is not yet part of a series. It becomes its own
	// master, with intfield02 set to its own id and intfield05 set to "0".
	if (!no.user.containsKey("rs1.prg_dates.intfield02")) {
	    no.user.put("rs1.prg_dates.intfield02", (String) no.user.get("rs1.prg_dates.intfield01").toString());
	    no.user.put("rs1.prg_dates.intfield05", "0");

	    CalendarBase calc = new CalendarBase();
	    calc.setTimeZone((String) no.global.get("TimeZone"));
	    calc.setCalendar(no.user.get("date_start").toString() + " " + no.user.get("date_start_time").toString(), GlobalConfig.getDateTimePattern(no.getLanguage()));
	    long l1 = calc.getDate().getTime();

	    // ds_start is appended to field06 as the milliseconds of the start date at midnight, read
	    // in GMT plus the current zone offset in minutes. For example, a raw offset of 3600000 ms
	    // with no DST adds 60 minutes; if reading the offsets fails, 0 is added.
	    CalendarBase save_s = new CalendarBase();
	    save_s.setLangCode(no.getLanguage());
	    int raw = 0;
	    int dst = 0;
	    try {
		raw = save_s.getRawTimeZoneOffset();
		dst = save_s.getDstTimeZoneOffset();
	    } catch (NullPointerException npe_off) {
	    }
	    int off = raw + dst;
	    off = off / 1000 / 60;
	    save_s.setCalendar(no.user.get("date_start").toString());
	    save_s.setTimeZone("GMT");
	    save_s.addValue(Calendar.MINUTE, off);
	    no.user.put("rs1.prg_dates.field06", no.user.get("rs1.prg_dates.field06").toString() + "|ds_start|" + save_s.getDate().getTime());

	    calc.setCalendar(no.user.get("date_end").toString() + " " + no.user.get("date_end_time").toString(), GlobalConfig.getDateTimePattern(no.getLanguage()));
	    long diff = calc.getDate().getTime() - l1;
	    diff = (diff / 1000L / 60L / 60L) / 24L;
	    no.user.put("rs1.prg_dates.intfield04", "" + diff);
	    // checkDS(false,false) recomputes the series timestamps without inserting, and update then
	    // saves the row.
	    checkDS(false, false);
	    update();
	} else {
	    PreparedStatement sel = no.con.prepareStatement("select intfield02  FROM prg_dates WHERE intfield01 = ?");
	    sel.setInt(1, new Integer(no.user.get("rs1.prg_dates.intfield01").toString()).intValue());
	    ResultSet rs = sel.executeQuery();
	    if (rs.next()) {
		String if2 = rs.getString(1);
		String intfield05 = (String) no.user.get("rs1.prg_dates.intfield05");
		// Looks for the row of the same series at the requested position intfield05.
		PreparedStatement sel2 = no.con.prepareStatement("select intfield01  FROM prg_dates WHERE intfield02 = " + if2 + " AND intfield05 = ?");
		sel2.setInt(1, new Integer(intfield05).intValue());
		ResultSet rs2 = sel2.executeQuery();
		// If an occurrence already exists at that position it is updated; otherwise a new
		// exception row is inserted. Both take the series description from save_ds and are
		// recorded on the master by globalSequenceChanger.
		if (rs2.next()) {
		    no.user.put("rs1.prg_dates.field06", (String) no.user.get("save_ds"));
		    update();
		    globalSequenceChanger((String) no.user.get("intfield01"));
		} else {
		    // field07 and field08 are not carried into the new exception row.
		    no.user.remove("rs1.prg_dates.field07");
		    no.user.remove("rs1.prg_dates.field08");
		    no.user.put("rs1.prg_dates.field06", (String) no.user.get("save_ds"));
		    insert();		    globalSequenceChanger((String) no.user.get("intfield01"));
		}
		rs2.close();
		sel2.close();
	    }
	    rs.close();
	    sel.close();
	}
    }

    /**
     * This method drops down all reccurring item of a serie
     */
    private void changeWholeSeries() throws Exception, ComfireMandatoryException {
	// save_ds is the series description before editing, and field06 is the one fillNasObject just
	// built. Equal values mean the recurrence rule itself did not change.
	String save_ds = (String) no.user.get("save_ds");
	String current_ds = (String) no.user.get("rs1.prg_dates.field06");

	if (save_ds.equals(current_ds)) {
	    /**
	     * # save_ds == current_ds
	     */
	    NasResultSet nrs = new NasResultSet(no.con);
	    PreparedStatement sel = no.con.prepareStatement("select intfield02  FROM prg_dates WHERE intfield01 = ?");
	    sel.setInt(1, new Integer(no.user.get("rs1.prg_dates.intfield01").toString()).intValue());
	    ResultSet rs = sel.executeQuery();
	    if (rs.next()) {
		// nasOBject is right with ds, start over with main entry.
		String if2 = rs.getString(1);
		// The master row (intfield05 = 0) is loaded, and its id, length and field07/field08 are
		// copied into the request, so the update goes to the master and not to the edited
		// occurrence.
		ResultSet rs2 = nrs.getResultSet("select intfield01, intfield04, field07, field08 FROM prg_dates WHERE intfield02 = " + if2 + " AND intfield05 = 0");
		if (rs2.next()) {
		    String if1 = rs2.getString(1);
		    no.user.put("rs1.prg_dates.intfield01", if1);
		    no.user.put("rs1.prg_dates.intfield05", "0");

		    String intfield04 = rs2.getString(2);
		    if (!rs2.wasNull())
			no.user.put("rs1.prg_dates.intfield04", intfield04);

		    String field07 = rs2.getString(3);
		    if (!rs2.wasNull())
			no.user.put("rs1.prg_dates.field07", field07);
		    String field08 = rs2.getString(4);
		    if (!rs2.wasNull())
			no.user.put("rs1.prg_dates.field08", field08);

		    // The request dates are reset to the series span: the end becomes ds_ends, and the
		    // start becomes the ds_start milliseconds read in GMT and shown in the user's zone.
		    CalendarBase calc = new CalendarBase();
		    calc.setLangCode(no.getLanguage());
		    calc.setCalendar((String) no.user.get("ds_ends"));
		    no.user.put("date_end", calc.getUserPrefredDateFormat());

		    long sd = new Long(((String) no.user.get("ds_start"))).longValue();
		    Date sc = new Date(sd);
		    calc.setTimeZone("GMT");
		    calc.setCalendar(sc);
		    calc.setTimeZone((String) no.global.get("TimeZone"));
		    no.user.put("date_start", calc.getUserPrefredDateFormat());
		    fillNasObject(false);
		    // the series keeps its times of day as entered, as checkDS stores them on insert
		    String if4 = (String) no.user.get("rs1.prg_dates.intfield04");
		    checkDS(false, false);
		    // intfield04 from the master is put back after checkDS, which would otherwise replace
		    // it with a length measured from the first start to ds_ends.
		    if (if4 != null)
			no.user.put("rs1.prg_dates.intfield04", if4);
		    update();
		}
		rs2.close();
	    }
	    rs.close();
	    sel.close();
	} else {
	    NasResultSet nrs = new NasResultSet(no.con);
	    PreparedStatement sel = no.con.prepareStatement("select intfield02  FROM prg_dates WHERE intfield01 = ?");
	    sel.setInt(1, new Integer(no.user.get("rs1.prg_dates.intfield01").toString()).intValue());
	    ResultSet rs = sel.executeQuery();
	    if (rs.next()) {
		// nasOBject is right with ds, start over with main entry.
		String if2 = rs.getString(1);
		// The recurrence changed: the master id is used, field07/field08 are dropped, and the day
		// length is recomputed from the entered start and end before the dates are reset.
		ResultSet rs2 = nrs.getResultSet("select intfield01 FROM prg_dates WHERE intfield02 = "+if2+" AND intfield05 = 0");
		if (rs2.next()){
		    String if1 = rs2.getString(1);
		    no.user.put("rs1.prg_dates.intfield01", if1);
		    no.user.put("rs1.prg_dates.intfield05", "0");

		    no.user.remove("rs1.prg_dates.field07");
		    no.user.remove("rs1.prg_dates.field08");

		    CalendarBase calc = new CalendarBase();
		    calc.setTimeZone((String) no.global.get("TimeZone"));
		    calc.setCalendar(no.user.get("date_start").toString() + " " + no.user.get("date_start_time").toString(), GlobalConfig.getDateTimePattern(no.getLanguage()));
		    long l1 = calc.getDate().getTime();
		    
		    long sd = new Long(((String) no.user.get("ds_start"))).longValue();
		    Date sc = new Date(sd);
		    calc.setTimeZone("GMT");
		    calc.setCalendar(sc);
		    calc.setTimeZone((String) no.global.get("TimeZone"));
		    no.user.put("date_start", calc.getUserPrefredDateFormat());
		    calc.setCalendar(no.user.get("date_end").toString() + " "+no.user.get("date_end_time").toString(), GlobalConfig.getDateTimePattern(no.getLanguage()));
		    calc.getFormatedValue(GlobalConfig.getTimePattern("DATABASE"));
		    long diff = calc.getDate().getTime() - l1;
		    diff = ((diff / 1000L / 60L / 60L) / 24L);
		    no.user.put("rs1.prg_dates.intfield04", "" + diff);
		    
		    // keep all values from save ds string
		    HashMap saveds = CalendarRecurringCollection.convertDSString(save_ds);
					    
		    // The start date is then taken from the old description's start, which replaces the
		    // ds_start value set above; the end becomes ds_ends.
		    Date savestart = CalendarRecurringCollection.getStart(saveds);
		    calc.setLangCode(no.getLanguage());
		    calc.setTimeZone("GMT");
		    calc.setCalendar(savestart);
		    calc.setTimeZone((String) no.global.get("TimeZone"));
		    no.user.put("date_start", calc.getUserPrefredDateFormat());
		    
		    String super_end_date = no.user.get("ds_ends").toString();
		    calc.setLangCode(no.getLanguage());
		    calc.setCalendar(super_end_date);
		    no.user.put("date_end", calc.getUserPrefredDateFormat());
		    
		    // remove all appointment expect intfield05 == 0
		    DeleteObjects delo = new DeleteObjects(no);
		    // Every occurrence except the master is deleted before the master is rewritten with
		    // the new rule.
		    ResultSet del = nrs.getResultSet("select intfield01 FROM prg_dates WHERE intfield02 = " + if2+" AND intfield05 != 0");
		    while (del.next()){
			delo.delAppointment(del.getString(1), false);
		    }
		    del.close();
		    // ok now update this entry
		    fillNasObject(false);
		    // the series keeps its times of day as entered, as checkDS stores them on insert
		    String if4 = (String) no.user.get("rs1.prg_dates.intfield04");
		    checkDS(false, false);
		    // As in the branch above, the master's day length is kept in place of checkDS's
		    // series-wide value.
		    if (if4 != null)
			no.user.put("rs1.prg_dates.intfield04", if4);
		    update();
		}
		rs2.close();
	    }
	    rs.close();
	    sel.close();
	}
    }

    /**
     * Saves the acting user's reminder setting "mresponse" only if the entry is not entirely in
     * the past. Single entries compare their start, and series their end timestamp, against this
     * time yesterday.
     */
    public void handleNotification(String uniqueID) throws Exception {
	String mresponse = null;

	try {
	    mresponse = cdo.getData().get("mresponse").toString();
	} catch (NullPointerException npe) {
	}

	CalendarBase today = new CalendarBase();
	today.setLangCode(no.getLanguage());
	today.addValue(Calendar.DAY_OF_MONTH, -1);
	CalendarBase app = new CalendarBase();
	app.setLangCode(no.getLanguage());

	// If fillNasObject left the start timestamp unset, toString throws here and the save stops
	// before saveFinalize.
	app.setCalendar(no.user.get("rs1.prg_dates.timestampfield01").toString(), GlobalConfig.getDateTimePattern("DATABASE"));

	String temp = (String) no.user.get("ds");

	// A missing "ds" also resets the field to "no".
	if (temp == null) {
	    ds = "no";
	    temp = ds;
	}

	if (temp.equals("no")) {
	    if (today.getCalendar().before(app.getCalendar()))
		saveNotification(uniqueID, mresponse);

	} else {
	    app.setCalendar(no.user.get("rs1.prg_dates.timestampfield02").toString(), GlobalConfig.getDateTimePattern("DATABASE"));
	    if (today.getCalendar().before(app.getCalendar()))
		saveNotification(uniqueID, mresponse);
	}
    }

    /**
     * Keeps at most one reminder row per appointment and acting user. An existing row is updated,
     * to null as well when mresponse is null; a missing row is created only when mresponse is not
     * null.
     */
    private void saveNotification(String uniqueID, String mresponse) throws Exception {
	PreparedStatement ns = no.con.prepareStatement("SELECT object_id FROM prg_date_notification WHERE object_id = ? AND member_uid LIKE ?");
	ns.setInt(1, new Integer(uniqueID).intValue());
	ns.setString(2, nas_user);
	ResultSet rs = ns.executeQuery();
	if (rs.next()) {
	    PreparedStatement nu = no.con.prepareStatement("update prg_date_notification set member_uid = ?, notification = ? WHERE object_id = ? AND member_uid LIKE ?");
	    nu.setString(1, nas_user);
	    if (mresponse != null)
		nu.setString(2, mresponse);
	    else
		nu.setNull(2, java.sql.Types.VARCHAR);

	    nu.setInt(3, new Integer(uniqueID).intValue());
	    nu.setString(4, nas_user);

	    nu.addBatch();
	    nu.executeBatch();
	    nu.close();
	} else {
	    if (mresponse == null) {
		rs.close();
		ns.close();
		return;
	    }
	    PreparedStatement ni = no.con.prepareStatement("insert into prg_date_notification (object_id, member_uid, notification) values (?, ?, ?)");
	    ni.setInt(1, new Integer(uniqueID).intValue());
	    ni.setString(2, nas_user);
	    ni.setString(3, mresponse);
	    ni.addBatch();
	    ni.executeBatch();
	    ni.close();
	}
	rs.close();
	ns.close();
    }
    
    /*
     *  checks the general data right of the given login
     */
    public boolean hasDataRight(String username){
	// Returns true only when the login has a row whose data_r is "y"; SQL errors and missing rows
	// give false.
	try{
	    PreparedStatement pst = no.con.prepareStatement("select data_r FROM usr_general_rights WHERE login LIKE ?");
	    pst.setString(1, username);
	    ResultSet rs = pst.executeQuery();
	    boolean right = false;
	    if (rs.next()) {
		String check = rs.getString(1);
		if (!rs.wasNull() && check.equals("y"))
		    right = true;
	    }
	    rs.close();
	    pst.close();
	    return right;
	}
	catch(SQLException sqle){
	    System.out.println("CalendarEdit Right SQLError "+sqle);
	}
	return false;
    }
    
    /**
     * Parses the date and time in the user's "TimeZone", reparses the resulting text in the
     * default zone, and shifts that second calendar by twice the instant difference in minutes.
     * The shifted calendar is stored in no.user under id and returned as text in the user's
     * date-time pattern.
     */
    public String calculateTimeZoneDate(String date, String time, String id) throws Exception {
	CalendarBase timezone_user = new CalendarBase((String) no.global.get("TimeZone"));
	timezone_user.setLangCode(no.getLanguage());
	timezone_user.setCalendar(date + " " + time, GlobalConfig.getDateTimePattern(no.getLanguage()));

	CalendarBase timezone_system = new CalendarBase();
	timezone_system.setLangCode(no.getLanguage());
	timezone_system.setCalendar(timezone_user.getFormatedValue(GlobalConfig.getDateTimePattern(no.getLanguage())), GlobalConfig.getDateTimePattern(no.getLanguage()));
	Date tzu = timezone_user.getDate();
	long ltzu = tzu.getTime();
	Date tzs = timezone_system.getDate();
	long ltzs = tzs.getTime();

	int diff = (int) ((ltzu - ltzs) / 1000L / 60L * 2L);
	timezone_system.addValue(Calendar.MINUTE, diff);
	no.user.put(id, timezone_system);
	return timezone_system.getFormatedValue(GlobalConfig.getDateTimePattern(no.getLanguage()));
    }

    public Vector getDSDates() {
	return ds_dates;
    }

    public Vector getUniqueIDs() {
	return all_unique_ids;
    }

    public HashMap getCalculateSequence() {
	return calculateSequence;
    }

    /**
     * Redirects the entry to the configured resource folder, only when that folder exists and is a
     * public calendar folder. Otherwise a warning is logged and the folder stays unchanged.
     */
    public void changePermissions(String fid) {
	try {
	    Map oxfm = OXFolderTools.getOxFolderObject(fid, no.con);
	    if (oxfm != null) {
		if (OXFolderTools.isFolderCalendar(oxfm) && OXFolderTools.isFolderPublic(oxfm)) {
		    no.user.put("rs1.prg_dates.fid", fid);
		    cdo.updateData("rs1.prg_dates.fid", fid);
		}
		else {
		    ComfireLogger.log("WARNING: " + fid + " is defined by admin as default folder where resources appointments should be stored but this folder is not a calendar folder or the folder is not a public one !", 5);
		}
	    }
	    else{
		ComfireLogger.log("WARNING: "+fid + " is defined by admin as  folder for resource appointments. This folder does not exists!", 5);
	    }
	} catch (SQLException sqle) {
	    sqle.printStackTrace();
	}
    }

    /**
     * Returns the request value, or "" when the key is absent, so the iCal setters never get null
     * from a missing key.
     */
    private final String param(String r) {
	if (no.user.containsKey(r))
	    return (String) no.user.get(r);
	else
	    return "";
    }

    /**
     * This is just a method which drop down reccurring entries in createing/changing sequences
     * just if if5 entry exists.
     */
    public void globalSequenceChanger(String if1) {
	// For an occurrence row (intfield05 not "0"), adds if1 to the comma-separated field08 list of
	// the series master and stamps the master as changed by the acting user. Master rows and a
	// missing intfield05 are left alone.
	try {
	    try {
		// try and catch nullpointer
		String if5 = no.user.get("rs1.prg_dates.intfield05").toString();
		if (!if5.equals("0")) {
		    String if2 = no.user.get("rs1.prg_dates.intfield02").toString();
		    PreparedStatement sel = no.con.prepareStatement("SELECT intfield01, field08 FROM prg_dates WHERE intfield02 = ? AND intfield05 = 0");
		    sel.setInt(1, new Integer(if2).intValue());
		    ResultSet rs = sel.executeQuery();
		    // filter
		    String muid = "0";
		    // The list is rebuilt as a set, so ids are not repeated; for example, field08 "5,7"
		    // with if1 "7" still holds two ids, joined in set order.
		    HashSet filter = new HashSet();
		    filter.add(if1);
		    if (rs.next()) {
			muid = rs.getString(1);
			String changed = rs.getString(2);
			if (!rs.wasNull()) {
			    StringTokenizer st = new StringTokenizer(changed, ",");
			    if (st.countTokens() > 0) {
				while (st.hasMoreTokens())
				    filter.add(st.nextToken());
			    } else
				filter.add(changed);
			}
		    }
		    rs.close();
		    sel.close();
		    StringBuffer sb = new StringBuffer();
		    Iterator it = filter.iterator();
		    int c = 0;
		    while (it.hasNext()) {
			if (c == 0)
			    sb.append(it.next().toString());
			else
			    sb.append("," + it.next().toString());
			c++;
		    }

		    // SYSDATE is spliced into the SQL as text, so the configured value must be a valid
		    // database expression.
		    PreparedStatement pst = no.con.prepareStatement("UPDATE prg_dates SET changing_date = " + GlobalConfig.getParameter("SYSDATE") + ", field08 = ?, changed_from = ? WHERE intfield01 = " + muid);
		    pst.setString(1, sb.toString());
		    pst.setString(2, nas_user);
		    pst.execute();
		    pst.close();
		    no.user.remove("rs1.prg_dates.field07");
		    no.user.remove("rs1.prg_dates.field08");
		}
	    } catch (NullPointerException npe) {
		// just silent catch it
	    }
	} catch (Exception e) {
	    System.out.println("SequenceChanger Err " + e);
	    e.printStackTrace();
	}
    }
    
    /**
     * prepareObjects runs here, so cdo's member maps and no.user must already be filled; it may
     * also turn an update into an insert.
     */
    public CalendarAction(nasObject no, CalendarDataObject cdo) {
	this.no = no;
	this.cdo = cdo;
	prepareObjects();
    }
}
