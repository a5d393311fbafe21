package com.calralia.groupware;

import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * The contacts/ pages other than the new/edit pages of ContactInsEdit:
 * <ul>
 * <li>contact_list: the contacts of the current contact folder (session oxfolder_id, else the
 * user's standard contact folder) that the user may read, searched and ordered by ContactSql from
 * the request (the right area's searchpattern is its show_contact); the page's result set runs
 * CONTACTSQL, which also selects the name field01 and the list flag intfield02, and is paged with
 * the search kept. EDIT_SITE is the current row's edit page: dlist for a list, else contact_new.</li>
 * <li>contact_vcard: the contact vkn as a vCard (ContactvCard.export), for users who may read it.</li>
 * <li>contact_import: an uploaded .vcf (ContactvCard.importIt) becomes the contact being edited
 * (session contactdata: its rs1.prg_contacts.* values, and the card's company as "address"),
 * which contacts/contact_new then shows for saving.</li>
 * </ul>
 * Like the tasks list, these pages drop a contact or distribution list being edited.
 */
public class ContactManagement extends Management {

	public ContactManagement(nasObject no) {
	}

	public void onBeforeHtmlLoad(nasObject no) {
		no.global.remove("contactdata");
		no.global.remove("dlistdata");
		if (no.site.endsWith("contacts/contact_list")) {
			try {
				String folder = getContactFolder(no);
				OCLPermission ocl = folder == null ? null : OXFolderTools.getMergedFolderOCL(folder, no.getUser(), no.getMemberInGroups(), no.con);
				if (ocl == null || !ocl.isFolderVisible() || !(ocl.canReadAllObjects() || ocl.canReadOwnObjects())) {
					no.site = "nopriv";
				} else {
					// the right area's search (searchpattern) is the quick search by name
					if (!no.user.containsKey("show_contact") && no.user.get("searchpattern") instanceof String)
						no.user.put("show_contact", no.user.get("searchpattern"));
					ContactSql cs = new ContactSql(no, no.getUser(), no.getMemberInGroups());
					// the name and the list flag too: a distribution list has only its name field01
					cs.setSelect(cs.getSelect().replace(" FROM prg_contacts", ",prg_contacts.field01,prg_contacts.intfield02 FROM prg_contacts"));
					if (isPrivateFolder(no, folder))
						cs.setPrivateFolder(folder);
					else
						cs.setFolder(folder);
					if (!ocl.canReadAllObjects())
						cs.setReadOnlyOwnFolder(no.getUser());
					no.user.put("CONTACTSQL", cs.getSqlCommand());
				}
			} catch (SQLException se) {
				System.out.println("Error while getting the contact folder: " + se.getMessage());
				no.site = "nopriv";
			}
		} else if (no.site.endsWith("contacts/contact_vcard")) {
			if (!canReadContact(no, (String) no.user.get("vkn")))
				no.site = "nopriv";
		} else if (no.site.endsWith("contacts/contact_import") && no.user.containsKey("NAS_FILE_UPLOAD_NAME")) {
			ContactvCard vcard = new ContactvCard();
			if (vcard.importIt(no) == null) {
				addErrorMessage(no, no.getCode("co048"));
			} else {
				// the card's values as importIt read them into its ContactDataObject
				HashMap contact = new HashMap(vcard.vcard_val);
				if (vcard.vcard_addr.containsKey("rs1.prg_addresses.field03"))
					contact.put("address", new HashMap(vcard.vcard_addr));
				no.global.put("contactdata", contact);
				no.user.put("redirect-header", no.getCode("hty003"));
				no.user.put("redirect-message", "");
				no.user.put("redirect", "contacts/contact_new");
				no.user.put("nameValuePair", "");
				no.site = "redirect";
			}
		}
		super.onBeforeHtmlLoad(no);
	}

	/** The vCard goes out instead of a page. */
	public void loadHtml(nasObject no) {
		if (no.site.endsWith("contacts/contact_vcard"))
			new ContactvCard().export(no);
	}

	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		if (no.name.equals("rs1.prg_contacts.timestampfield01") || no.name.equals("rs1.prg_contacts.timestampfield02")) {
			if (no.value.length() > 0) {
				try {
					no.value = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase()).formatDateFromPostgres(no.value, false);
				} catch (ParseException pe) {
					// shown as stored
				}
			}
		} else if (no.name.startsWith("rs1.prg_contacts.")) {
			no.value = TagConvert.removeSpecialTags(no.value);
		} else if (no.name.equals("EDIT_SITE") && no.user.get("rs1") instanceof Hashtable) {
			no.value = "1".equals(((Hashtable) no.user.get("rs1")).get("rs1.prg_contacts.intfield02")) ? "contacts/dlist" : "contacts/contact_new";
		}
	}

	public void onGetNumberOfResults(nasObject no) {
		super.onGetNumberOfResults(no);
		if (no.site.endsWith("contacts/contact_list") && no.resultSetName.equals("rs1")) {
			NasResultSet nrs = new NasResultSet(no.con);
			try {
				int results = nrs.getResultSetCount(no.SQLstring);
				String[] am = nrs.getSitePosition(results, no.maxRows, no.maxOnSite, no.act);
				no.totalResults = "<td class=\"td-title-lc\" width=\"40%\" nowrap>&nbsp;" + no.getCode("pb017") + "&nbsp;" + am[0] + "&nbsp;/&nbsp;" + am[1] + "</td>"
						+ "</td><td width=\"20%\" align=\"center\" class=\"td-title-lc\" nowrap>"
						+ nrs.getHTMLIndexString(results, no.maxRows, no.getUrl() + "?NAS_ID=" + no.getId() + "&sessionID=" + no.getId() + search(no), "contacts/contact_list", "inMain",
								no.getLanguage(), no.resultSetName, " | ", no.maxOnSite, no.act, nasObject.imgDir + "preview.png", nasObject.imgDir + "next.png");
			} catch (SQLException sqle) {
				// no pager
			}
		}
	}

	public void onFirstRepeatIsNull(nasObject no) {
		if (no.site.endsWith("contacts/contact_list") && no.resultSetName.equals("rs1"))
			no.onFirstRepeatIsNull = "<tr><td colspan=\"6\">" + no.getCode("co049") + "</td></tr>";
	}

	/** The request's search fields of ContactSql as URL parameters, so the page links keep the search. */
	private static String search(nasObject no) {
		StringBuffer sb = new StringBuffer();
		for (Enumeration e = no.user.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (no.user.get(key) instanceof String && (key.startsWith("s-") || key.startsWith("dyn-field") || key.startsWith("search-")
					|| key.equals("show_contact") || key.equals("start-character") || key.equals("SEARCH_CO")))
				sb.append('&').append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode((String) no.user.get(key), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	/** The session's current folder when it is a contact folder, else the user's standard contact folder. */
	static String getContactFolder(nasObject no) throws SQLException {
		String folder = (String) no.global.get("oxfolder_id");
		if (folder != null && folder.matches("\\d+")) {
			PreparedStatement ps = no.con.prepareStatement("select module from oxfolder_tree where fuid = ?");
			ps.setLong(1, Long.parseLong(folder));
			ResultSet rs = ps.executeQuery();
			boolean contact = rs.next() && "contact".equals(rs.getString(1));
			ps.close();
			if (contact)
				return folder;
		}
		folder = OXFolderTools.getContactStandardFolder(no.getUser(), no.con);
		return folder == null || folder.length() == 0 ? null : folder;
	}

	/** Contacts of a private folder are stored with fid -1 and the folder in pid. */
	static boolean isPrivateFolder(nasObject no, String folder) throws SQLException {
		PreparedStatement ps = no.con.prepareStatement("select type from oxfolder_tree where fuid = ?");
		ps.setLong(1, Long.parseLong(folder));
		ResultSet rs = ps.executeQuery();
		boolean priv = rs.next() && "private".equals(rs.getString(1));
		ps.close();
		return priv;
	}

	/** The read permission of the contact's folder: all objects, or own ones for the creator. */
	static boolean canReadContact(nasObject no, String vkn) {
		if (vkn == null || !vkn.matches("\\d+"))
			return false;
		try {
			PreparedStatement ps = no.con.prepareStatement("select fid, pid, created_from from prg_contacts where intfield01 = ?");
			ps.setLong(1, Long.parseLong(vkn));
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				ps.close();
				return false;
			}
			String folder = rs.getLong(1) == -1 ? rs.getString(2) : rs.getString(1);
			String creator = rs.getString(3);
			ps.close();
			OCLPermission ocl = OXFolderTools.getMergedFolderOCL(folder, no.getUser(), no.getMemberInGroups(), no.con);
			return ocl != null && (ocl.canReadAllObjects() || (ocl.canReadOwnObjects() && no.getUser().equals(creator)));
		} catch (SQLException se) {
			System.out.println("Error while getting the folder of contact " + vkn + ": " + se.getMessage());
			return false;
		}
	}
}
