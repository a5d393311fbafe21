/*
 * Drives the contact form cards and the distribution list page, keeping the object being edited in
 * the session between requests. onBeforeHtmlLoad sends the dlist page to dlist and every other
 * page except the picture page to contact. Both start a fresh session map when none exists or when
 * vkn comes without lastSite, merge what the request posts, and save on NAS_INSERT or NAS_UPDATE.
 * load and mayWrite tie both paths to the folder's permissions, and a successful save removes the
 * session map and turns the page into a redirect. loadHtml acts only on the picture page, writing
 * the stored bytes instead of a template.
 */
package com.calralia.groupware;

import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The contact pages that create and change contacts:
 * <ul>
 * <li>contact_new, contact_new_alt, contact_new_image: the cards of the contact form. The contact
 * being edited is the session's contactdata (a new one, the contact vkn, or a vCard import of
 * ContactManagement with its company as "address"); each card posts its rs1.prg_contacts.* fields
 * and lastSite, contact_new_image also a picture (NAS_FILE). NAS_INSERT stores a new contact in
 * the current contact folder, NAS_UPDATE the changed one (METADB contacts_ins.md /
 * contacts_upd.md), with the folder's permissions.</li>
 * <li>contact_new_priv: the same for a private contact: into the current folder when it is
 * private, else into the user's standard contact folder.</li>
 * <li>contact_image: the picture of the contact vkn, sent as it is stored.</li>
 * <li>dlist: a distribution list, a contact with intfield02 = 1 whose members are the rows of
 * prg_dlist (intfield01 the list, intfield02 the member): name rs1.prg_contacts.field01,
 * dlist_add and dlist_remove (contact ids); CONTACTSQL (ContactSql) lists the contacts of the list's
 * folder to add, SEARCH_DLIST with cs-field* narrows them; the members are listed at DLIST_MEMBERS.
 * Kept in the session as dlistdata.</li>
 * </ul>
 * Contacts of a private folder have fid -1, the folder in pid and group_right 's' (private, as
 * DeleteObjects finds them); created_from and user_right are
 * the creator's login.
 */
public class ContactInsEdit extends Management {

	/** The fields of the business (and private contact) card and of the private card; one the user emptied is not posted. */
	private static final String[] CARD_FIELDS = { "field01", "field03", "field04", "field05", "field06", "field07", "field08", "field09", "field10", "field11", "field32", "timestampfield01" },
		ALT_FIELDS = { "field13", "field15", "field16", "field17", "field19", "field20", "field26", "field35", "field52" };

	/**
	 * The session's contactdata map. It holds rs1.prg_contacts.* strings plus upd_vkn, address and
	 * contactimage, and is the same object stored in no.global, so changes made here persist in
	 * the session.
	 */
	private HashMap contact;
	/**
	 * The session's dlistdata map: the list's contact fields and, under members, an ordered map
	 * from member contact id to that contact's name.
	 */
	private HashMap dlist;

	public ContactInsEdit(nasObject no) {
	}

	public void onBeforeHtmlLoad(nasObject no) {
		try {
			if (no.site.endsWith("contacts/dlist"))
				dlist(no);
			else if (!no.site.endsWith("contacts/contact_image"))
				contact(no);
		} catch (SQLException se) {
			// A database error during preparation shows the nopriv page rather than a half-filled
			// form.
			System.out.println("Error while preparing the contact page: " + se.getMessage());
			no.site = "nopriv";
		}
		super.onBeforeHtmlLoad(no);
	}

	/** The picture goes out instead of a page. */
	public void loadHtml(nasObject no) {
		// Every other page keeps its normal template output, because loadHtml is left untouched.
		if (!no.site.endsWith("contacts/contact_image"))
			return;
		no.loadHtml = false;
		String vkn = (String) no.user.get("vkn");
		// A contact the user may not read gets an empty answer, since loadHtml is already false at
		// this point.
		if (!ContactManagement.canReadContact(no, vkn))
			return;
		try {
			PreparedStatement ps = no.con.prepareStatement("select image01 from prg_contacts where intfield01 = ?");
			ps.setLong(1, Long.parseLong(vkn));
			ResultSet rs = ps.executeQuery();
			// image01 is null when no picture was stored or the row is missing; then no header and
			// no bytes are written.
			byte[] image = rs.next() ? rs.getBytes(1) : null;
			ps.close();
			if (image != null) {
				// The type is guessed from the picture's leading bytes; a format that is not
				// recognised goes out as application/octet-stream.
				String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image));
				// The headers are written by hand, and the blank line after Content-length
				// separates them from the raw bytes.
				no.out.write(("Content-type: " + (type != null ? type : "application/octet-stream") + "\n").getBytes());
				no.out.write(("Content-length: " + image.length + "\n\n").getBytes());
				no.out.write(image);
			}
		} catch (SQLException | IOException e) {
			System.out.println("Error while sending the picture of contact " + vkn + ": " + e);
		}
	}

	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		if (no.name.startsWith("rs1.prg_contacts.")) {
			no.value = TagConvert.removeSpecialTags(no.value);
		} else if (no.name.equals("DLIST_MEMBERS") && dlist != null) {
			StringBuffer sb = new StringBuffer();
			for (Iterator it = ((Map) dlist.get("members")).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				sb.append("<tr><td>").append(TagConvert.removeSpecialTags((String) e.getValue()))
					.append("</td><td><input type=\"checkbox\" name=\"dlist_remove\" value=\"").append(e.getKey()).append("\"></td></tr>\n");
			}
			no.value = sb.toString();
		}
	}

	private void contact(nasObject no) throws SQLException {
		contact = (HashMap) no.global.get("contactdata");
		String vkn = (String) no.user.get("vkn");
		// A new map replaces the session one when there is none, or when vkn arrives without
		// lastSite, that is, on a first open rather than a card post. A posted card keeps the
		// session map even if vkn is repeated.
		if (contact == null || (vkn != null && !no.user.containsKey("lastSite"))) {
			contact = new HashMap();
			no.global.put("contactdata", contact);
			if (vkn != null) {
				Hashtable row = load(no, vkn);
				// load returns null for a non-numeric vkn, a missing row or a contact the user may
				// not write; the session copy is dropped so no stale data remains.
				if (row == null) {
					no.global.remove("contactdata");
					no.site = "nopriv";
					return;
				}
				contact.putAll(row);
			}
		}
		// Only a map without fid, such as a brand-new contact, gets its target folder chosen here.
		if (!contact.containsKey("rs1.prg_contacts.fid")) {
			String folder = ContactManagement.getContactFolder(no);
			boolean priv = folder != null && ContactManagement.isPrivateFolder(no, folder);
			// contact_new_priv falls back to the user's standard contact folder when the current
			// one is not private, and priv is then recomputed for that folder.
			if (no.site.endsWith("contacts/contact_new_priv") && !priv) {
				folder = OXFolderTools.getContactStandardFolder(no.getUser(), no.con);
				priv = folder != null && folder.length() > 0 && ContactManagement.isPrivateFolder(no, folder);
			}
			if (folder == null || folder.length() == 0) {
				no.site = "nopriv";
				return;
			}
			// Example: private folder 42 gives fid -1, pid 42 and group_right s, while public
			// folder 42 gives fid 42 and no pid.
			contact.put("rs1.prg_contacts.fid", priv ? "-1" : folder);
			if (priv) {
				contact.put("rs1.prg_contacts.pid", folder);
				contact.put("rs1.prg_contacts.group_right", "s");
			}
		}
		// where and whose the contact is stays as it was, whatever a form posts
		String[] kept = { "intfield01", "intfield02", "fid", "pid", "group_right", "created_from", "user_right", "image01" };
		// The id and image01 are stripped from the request as well, so the id comes only from the
		// loaded row and the picture only from storeImage.
		for (int i = 0; i < kept.length; i++)
			no.user.remove("rs1.prg_contacts." + kept[i]);
		if (no.user.containsKey("lastSite")) {
			// the posted card's fields count as empty unless posted; those of the other cards stay
			String card = (String) no.user.get("lastSite");
			// lastSite names the card just posted, and an unknown card clears nothing. Clearing
			// that card's fields first is how a field the user emptied, and which is therefore
			// absent from the post, ends up removed.
			String[] fields = card.endsWith("contacts/contact_new_alt") ? ALT_FIELDS : card.endsWith("contacts/contact_new") || card.endsWith("contacts/contact_new_priv") ? CARD_FIELDS : new String[0];
			for (int i = 0; i < fields.length; i++)
				contact.remove("rs1.prg_contacts." + fields[i]);
			HashMap posted = new HashMap();
			for (Enumeration e = no.user.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				// Only String values are merged; entries of any other type in the request are left
				// out.
				if (key.startsWith("rs1.prg_contacts.") && no.user.get(key) instanceof String)
					posted.put(key, no.user.get(key));
			}
			String mime = (String) no.user.get("NAS_FILE_MIME_TYPE");
			// The upload counts only on the picture card and only with an image/ MIME type; the
			// stored upload name is what storeImage opens at save time.
			if (card.endsWith("contacts/contact_new_image") && no.user.containsKey("NAS_FILE_UPLOAD_NAME") && mime != null && mime.startsWith("image/"))
				posted.put("contactimage", no.user.get("NAS_FILE_UPLOAD_NAME"));
			contact.putAll(posted);
		}
		// The merged map is copied back into the request so the template shows every card's
		// values, and so save, which works on no.user, sees them too.
		for (Iterator it = contact.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getValue() instanceof String)
				no.user.put(e.getKey(), e.getValue());
		}
		if (no.user.containsKey("NAS_INSERT") || no.user.containsKey("NAS_UPDATE"))
			save(no, contact);
	}

	/** The contact vkn as rs1.prg_contacts.* with upd_vkn, if the user may change it; else null. */
	private static Hashtable load(nasObject no, String vkn) throws SQLException {
		// A non-numeric vkn is refused before Long.parseLong could throw.
		if (!vkn.matches("\\d+"))
			return null;
		PreparedStatement ps = no.con.prepareStatement("select * from prg_contacts where intfield01 = ?");
		ps.setLong(1, Long.parseLong(vkn));
		ResultSet rs = ps.executeQuery();
		Hashtable row = new Hashtable();
		if (rs.next()) {
			ResultSetMetaData md = rs.getMetaData();
			FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String name = md.getColumnName(i);
				// The picture column is never loaded into the map, so the binary data does not
				// reach the form.
				String value = name.equals("image01") ? null : rs.getString(i);
				if (value == null)
					continue;
				// Timestamps are shown in the user's date format; save converts them back with
				// formatDateForPostgres.
				if (name.startsWith("timestampfield")) {
					try {
						value = fd.formatDateFromPostgres(value, false);
					} catch (ParseException pe) {
						// kept as stored
					}
				}
				row.put("rs1.prg_contacts." + name, value);
			}
			// upd_vkn marks the map as an existing contact: mayWrite then checks write rights, and
			// save updates instead of inserting.
			row.put("upd_vkn", vkn);
		}
		ps.close();
		if (row.isEmpty() || !mayWrite(no, row))
			return null;
		return row;
	}

	/**
	 * For a private contact the real folder is pid; for example, fid -1 with pid 42 yields 42.
	 */
	private static String folderOf(Map data) {
		return "-1".equals(data.get("rs1.prg_contacts.fid")) ? (String) data.get("rs1.prg_contacts.pid") : (String) data.get("rs1.prg_contacts.fid");
	}

	/** Create objects in the folder for a new contact; write all, or own ones for its creator. */
	private static boolean mayWrite(nasObject no, Map data) {
		OCLPermission ocl = OXFolderTools.getMergedFolderOCL(folderOf(data), no.getUser(), no.getMemberInGroups(), no.con);
		if (ocl == null)
			return false;
		if (!data.containsKey("upd_vkn"))
			return ocl.canCreateObjects();
		// Write-own applies only when the stored created_from equals the login, so another user's
		// contact needs write-all.
		return ocl.canWriteAllObjects() || (ocl.canWriteOwnObjects() && no.getUser().equals(data.get("rs1.prg_contacts.created_from")));
	}

	private void save(nasObject no, Map data) {
		if (!mayWrite(no, data)) {
			addErrorMessage(no, no.getCode("co045"));
			return;
		}
		// field03 is required. When field01 is blank it is built from the surname and given name,
		// so surname X and given name Y give "X, Y", and surname X alone gives "X".
		String surname = (String) no.user.get("rs1.prg_contacts.field03");
		if (surname == null || surname.trim().length() == 0) {
			addErrorMessage(no, no.getCode("co043"));
			return;
		}
		String name = (String) no.user.get("rs1.prg_contacts.field01");
		if (name == null || name.trim().length() == 0) {
			String given = (String) no.user.get("rs1.prg_contacts.field04");
			no.user.put("rs1.prg_contacts.field01", surname.trim() + (given != null && given.trim().length() > 0 ? ", " + given.trim() : ""));
		}
		// Both dates are converted from the user's format to the database format. An empty date is
		// removed from the request, and an unreadable one stops the save with ec003.
		FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
		String[] dates = { "rs1.prg_contacts.timestampfield01", "rs1.prg_contacts.timestampfield02" };
		for (int i = 0; i < dates.length; i++) {
			String date = (String) no.user.get(dates[i]);
			if (date == null || date.trim().length() == 0) {
				no.user.remove(dates[i]);
			} else {
				try {
					no.user.put(dates[i], fd.formatDateForPostgres(date.trim(), false));
				} catch (ParseException pe) {
					addErrorMessage(no, no.getCode("ec003"));
					return;
				}
			}
		}
		try {
			String id;
			if (!data.containsKey("upd_vkn")) {
				// A vCard import that named a company first creates that address, and the returned
				// id links the contact through sid.
				if (data.get("address") instanceof Map)
					no.user.put("rs1.prg_contacts.sid", insertAddress(no, (Map) data.get("address")));
				no.user.put("NAS_REF_RS_NAME", "prg_contacts");
				no.user.put("rs1.prg_contacts.creating_date", GlobalConfig.getParameter("SYSDATE"));
				no.user.put("rs1.prg_contacts.created_from", no.getUser());
				no.user.put("rs1.prg_contacts.user_right", no.getUser());
				InsertHandler ih = new InsertHandler(no);
				// The new id comes from the serial_id sequence and is set as intfield01 before the
				// insert.
				ih.init("serial_id", "intfield01", "contacts_ins.md");
				id = ih.getSequenceID();
				ih.setUniqueID(id);
				ih.doInsert();
			} else {
				id = (String) data.get("upd_vkn");
				no.user.put("NAS_REF_RS_NAME", "prg_contacts");
				no.user.put("rs1.prg_contacts.changing_date", GlobalConfig.getParameter("SYSDATE"));
				no.user.put("rs1.prg_contacts.changed_from", no.getUser());
				UpdateHandler uh = new UpdateHandler(no);
				uh.init(id, "intfield01", "contacts_upd.md");
				uh.doUpdate();
			}
			// The picture is written after the insert or update, because it needs the contact's
			// id.
			if (data.containsKey("contactimage"))
				storeImage(no, id, (String) data.get("contactimage"));
			// Success removes the session map so the next open starts fresh, and the page becomes
			// a redirect to the contact list.
			no.global.remove("contactdata");
			no.user.put("redirect-header", no.getCode("hty003"));
			no.user.put("redirect-message", no.getCode("co042"));
			no.user.put("redirect", "contacts/contact_list");
			no.user.put("nameValuePair", "");
			no.site = "redirect";
		} catch (ComfireMandatoryException cme) {
			addErrorMessage(no, no.getCode("ec012"));
		} catch (Exception e) {
			System.out.println("Error while saving a contact: " + e);
			e.printStackTrace();
			addErrorMessage(no, no.getCode("co044"));
		}
	}

	/** The company address of a vCard import, private to the user; its id becomes the contact's sid. */
	private static String insertAddress(nasObject no, Map address) throws Exception, ComfireMandatoryException {
		// The address values stay in no.user after this, alongside the contact values for the
		// insert that follows.
		no.user.putAll(address);
		no.user.put("NAS_REF_RS_NAME", "prg_addresses");
		no.user.put("rs1.prg_addresses.intfield06", "0");
		InsertHandler ih = new InsertHandler(no);
		ih.init("serial_id", "intfield01", "address_ins.md");
		String id = ih.getSequenceID();
		ih.setUniqueID(id);
		return ih.doInsert();
	}

	private static void storeImage(nasObject no, String id, String file) throws SQLException, IOException {
		File f = new File(file);
		FileInputStream in = new FileInputStream(f);
		PreparedStatement ps = no.con.prepareStatement("update prg_contacts set image01 = ? where intfield01 = ?");
		ps.setBinaryStream(1, in, (int) f.length());
		ps.setLong(2, Long.parseLong(id));
		ps.executeUpdate();
		ps.close();
		in.close();
	}

	private void dlist(nasObject no) throws SQLException {
		dlist = (HashMap) no.global.get("dlistdata");
		String vkn = (String) no.user.get("vkn");
		// Same rule as contact: the map is rebuilt unless a card of an already open list is being
		// posted.
		if (dlist == null || (vkn != null && !no.user.containsKey("lastSite"))) {
			dlist = new HashMap();
			Map members = new LinkedHashMap();
			dlist.put("members", members);
			if (vkn != null) {
				Hashtable row = load(no, vkn);
				// Only a contact flagged as a list (intfield02 = 1) may be opened here; anything
				// else leads to nopriv.
				if (row == null || !"1".equals(row.get("rs1.prg_contacts.intfield02"))) {
					dlist = null;
					no.global.remove("dlistdata");
					no.site = "nopriv";
					return;
				}
				dlist.putAll(row);
				// The left join keeps members whose contact row is gone, and their name is then
				// shown empty.
				PreparedStatement ps = no.con.prepareStatement("select d.intfield02, c.field01 from prg_dlist d left join prg_contacts c on c.intfield01 = d.intfield02 where d.intfield01 = ?");
				ps.setLong(1, Long.parseLong(vkn));
				ResultSet rs = ps.executeQuery();
				while (rs.next())
					members.put(rs.getString(1), rs.getString(2) != null ? rs.getString(2) : "");
				ps.close();
			} else {
				// A new list goes into the current contact folder and is stored the same private
				// way as a contact.
				String folder = ContactManagement.getContactFolder(no);
				if (folder == null) {
					dlist = null;
					no.site = "nopriv";
					return;
				}
				boolean priv = ContactManagement.isPrivateFolder(no, folder);
				dlist.put("rs1.prg_contacts.fid", priv ? "-1" : folder);
				if (priv) {
					dlist.put("rs1.prg_contacts.pid", folder);
					dlist.put("rs1.prg_contacts.group_right", "s");
				}
			}
			no.global.put("dlistdata", dlist);
		}
		Map members = (Map) dlist.get("members");
		// The name is taken from the request only when posted, so a post that only adds or removes
		// members keeps the stored name.
		if (no.user.get("rs1.prg_contacts.field01") instanceof String)
			dlist.put("rs1.prg_contacts.field01", no.user.get("rs1.prg_contacts.field01"));
		Vector add = values(no, "dlist_add");
		for (int i = 0; i < add.size(); i++) {
			String id = (String) add.elementAt(i);
			// A member is added only if the user may read it and the contact exists. A duplicate
			// id just replaces the name and keeps its place in the map.
			if (ContactManagement.canReadContact(no, id)) {
				PreparedStatement ps = no.con.prepareStatement("select field01 from prg_contacts where intfield01 = ?");
				ps.setLong(1, Long.parseLong(id));
				ResultSet rs = ps.executeQuery();
				if (rs.next())
					members.put(id, rs.getString(1) != null ? rs.getString(1) : "");
				ps.close();
			}
		}
		// Removal runs after adding, so an id that is both added and removed in one post ends up
		// removed.
		Vector remove = values(no, "dlist_remove");
		for (int i = 0; i < remove.size(); i++)
			members.remove(remove.elementAt(i));
		ContactSql cs = new ContactSql(no, no.getUser(), no.getMemberInGroups());
		// The contact picker lists the list's own folder, using pid when that folder is private.
		if ("-1".equals(dlist.get("rs1.prg_contacts.fid")))
			cs.setPrivateFolder((String) dlist.get("rs1.prg_contacts.pid"));
		else
			cs.setFolder((String) dlist.get("rs1.prg_contacts.fid"));
		no.user.put("CONTACTSQL", cs.getSqlCommand());
		String name = (String) dlist.get("rs1.prg_contacts.field01");
		no.user.put("rs1.prg_contacts.field01", name != null ? name : "");
		if (no.user.containsKey("NAS_INSERT") || no.user.containsKey("NAS_UPDATE"))
			saveDlist(no, name, members);
	}

	private void saveDlist(nasObject no, String name, Map members) throws SQLException {
		if (!mayWrite(no, dlist)) {
			addErrorMessage(no, no.getCode("co045"));
			return;
		}
		if (name == null || name.trim().length() == 0) {
			addErrorMessage(no, no.getCode("co046"));
			return;
		}
		String id = (String) dlist.get("upd_vkn");
		PreparedStatement ps;
		// Without upd_vkn the list is new and is inserted with intfield02 1 and the folder values
		// chosen in dlist; otherwise only its name and change data are updated.
		if (id == null) {
			id = new NasResultSet(no.con).getNextSequenceNumber("serial_id");
			ps = no.con.prepareStatement("insert into prg_contacts (intfield01, intfield02, field01, fid, pid, created_from, user_right, group_right, creating_date) values (?, 1, ?, ?, ?, ?, ?, ?, "
					+ GlobalConfig.getParameter("SYSDATE") + ")");
			ps.setLong(1, Long.parseLong(id));
			ps.setString(2, name.trim());
			// fid is -1 for a private folder; in that case pid carries the folder.
			ps.setLong(3, Long.parseLong((String) dlist.get("rs1.prg_contacts.fid")));
			if (dlist.get("rs1.prg_contacts.pid") != null)
				ps.setLong(4, Long.parseLong((String) dlist.get("rs1.prg_contacts.pid")));
			else
				ps.setNull(4, java.sql.Types.BIGINT);
			ps.setString(5, no.getUser());
			ps.setString(6, no.getUser());
			ps.setString(7, (String) dlist.get("rs1.prg_contacts.group_right"));
		} else {
			ps = no.con.prepareStatement("update prg_contacts set field01 = ?, changed_from = ?, changing_date = " + GlobalConfig.getParameter("SYSDATE") + " where intfield01 = ?");
			ps.setString(1, name.trim());
			ps.setString(2, no.getUser());
			ps.setLong(3, Long.parseLong(id));
		}
		ps.executeUpdate();
		ps.close();
		// Members are rewritten in full: all rows of the list are deleted, then one row is
		// inserted per id in the map.
		ps = no.con.prepareStatement("delete from prg_dlist where intfield01 = ?");
		ps.setLong(1, Long.parseLong(id));
		ps.executeUpdate();
		ps.close();
		ps = no.con.prepareStatement("insert into prg_dlist (intfield01, intfield02) values (?, ?)");
		for (Iterator it = members.keySet().iterator(); it.hasNext();) {
			ps.setLong(1, Long.parseLong(id));
			ps.setLong(2, Long.parseLong((String) it.next()));
			ps.executeUpdate();
		}
		ps.close();
		no.global.remove("dlistdata");
		no.user.put("redirect-header", no.getCode("hty003"));
		no.user.put("redirect-message", no.getCode("co047"));
		no.user.put("redirect", "contacts/contact_list");
		no.user.put("nameValuePair", "");
		no.site = "redirect";
	}

	/** The numeric values of a repeated parameter: X0, X1, ... or else X. */
	private static Vector values(nasObject no, String name) {
		Vector v = new Vector();
		// Indexed names win: X0, X1, and so on are read up to the first gap, so X0, X1, X3 yield
		// only X0 and X1. A plain X is used only when X0 is absent.
		if (no.user.get(name + "0") != null) {
			for (int i = 0; no.user.get(name + i) != null; i++)
				v.add(no.user.get(name + i));
		} else if (no.user.get(name) != null) {
			v.add(no.user.get(name));
		}
		// Walking backwards lets removeElementAt drop non-String or non-numeric values without
		// skipping the next one, so callers parse digits only.
		for (int i = v.size() - 1; i >= 0; i--)
			if (!(v.elementAt(i) instanceof String) || !((String) v.elementAt(i)).matches("\\d+"))
				v.removeElementAt(i);
		return v;
	}
}
