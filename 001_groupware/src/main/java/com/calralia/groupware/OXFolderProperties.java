/*
 * Lets a user who can see a folder view its stored properties and its permission list. The
 * visibility check runs once before the page loads and sends everyone else to nopriv; each
 * placeholder of the page is then translated, date-formatted or escaped as it is filled. The
 * PERMISSIONS placeholder is built row by row from oxfolder_permissions, loading each entry's
 * levels and turning roles and levels into localized labels through role and level.
 */
package com.calralia.groupware;

import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.tag.TagConvert;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;

/**
 * oxfolder/oxfolder_properties: the properties of the folder folderid (rs1.oxfolder_tree.*) and
 * its permission entries (PERMISSIONS, one table row each), for users who can see the folder.
 */
public class OXFolderProperties extends Management {

	public OXFolderProperties() {
	}

	public void onBeforeHtmlLoad(nasObject no) {
		String folderid = (String) no.user.get("folderid");
		// A missing or non-numeric folderid goes to nopriv without a query; otherwise the trimmed
		// id is stored back, and permissions later parses that stored value.
		if (folderid == null || !folderid.trim().matches("\\d+")) {
			no.site = "nopriv";
		} else {
			no.user.put("folderid", folderid.trim());
			OCLPermission ocl = OXFolderTools.getMergedFolderOCL(folderid.trim(), no.getUser(), no.getMemberInGroups(), no.con);
			// Visibility comes from the merged permission of the user and the user's groups; no
			// permission at all counts as not visible.
			if (ocl == null || !ocl.isFolderVisible())
				no.site = "nopriv";
		}
		super.onBeforeHtmlLoad(no);
	}

	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		// Fields on any other site are left as the base class set them.
		if (!no.site.endsWith("oxfolder/oxfolder_properties"))
			return;
		if (no.name.equals("rs1.oxfolder_tree.module")) {
			no.value = no.getCode("oxfolder_insup_module_" + no.value);
		} else if (no.name.equals("rs1.oxfolder_tree.type")) {
			// The type becomes a message code, e.g. "system" looks up oxfolder_system_tag.
			no.value = no.getCode("oxfolder_" + no.value + "_tag");
		} else if (no.name.equals("rs1.oxfolder_tree.creating_date") || no.name.equals("rs1.oxfolder_tree.changing_date")) {
			if (no.value.length() > 0) {
				try {
					// The language gives both locale parts, e.g. "de" becomes "de" and "DE"; an
					// empty date stays empty and an unparsable one is shown as stored.
					no.value = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase()).formatDateFromPostgres(no.value, true);
				} catch (ParseException pe) {
					// shown as stored
				}
			}
		} else if (no.name.startsWith("rs1.oxfolder_tree.")) {
			no.value = TagConvert.removeSpecialTags(no.value);
		} else if (no.name.equals("PERMISSIONS")) {
			no.value = permissions(no);
		}
	}

	/** Entity, role and the folder, read, write and delete levels of each entry, as in OXFolderNewEdit. */
	private String permissions(nasObject no) {
		StringBuffer sb = new StringBuffer();
		try {
			PreparedStatement ps = no.con.prepareStatement("select puid, entity from oxfolder_permissions where pid = ? order by puid");
			ps.setLong(1, Long.parseLong((String) no.user.get("folderid")));
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				OCLPermission ocl = new OCLPermission(rs.getString(2), Integer.parseInt((String) no.user.get("folderid")));
				ocl.setPuid(rs.getInt(1));
				ocl.loadPermissions(no.con);
				// The special entity for all groups and users is shown by its localized label; any
				// other entity name is escaped.
				String entity = ocl.getEntity().equals(OXFolderTools.getAllGroupsAndUsersString())
						? no.getCode("oxfolder_insup_all_groups_and_users_string") : TagConvert.removeSpecialTags(ocl.getEntity());
				sb.append("<tr><td>").append(entity).append("</td><td>").append(role(no, ocl.getRole()))
					.append("</td><td>").append(level(no, "fp", ocl.getFolderPermission()))
					.append("</td><td>").append(level(no, "orp", ocl.getReadPermission()))
					.append("</td><td>").append(level(no, "owp", ocl.getWritePermission()))
					.append("</td><td>").append(level(no, "odp", ocl.getDeletePermission())).append("</td></tr>\n");
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			System.out.println("Error while reading the permissions of folder " + no.user.get("folderid") + ": " + e);
		}
		return sb.toString();
	}

	private static String role(nasObject no, int role) {
		switch (role) {
			case 256: return no.getCode("oxfolder_insup_role_owner");
			case 512: return no.getCode("oxfolder_insup_role_group");
			// Both share roles get the same label; an unknown role is shown as its number.
			case 1024: case 2048: return no.getCode("oxfolder_insup_role_share_user");
			case 32768: return no.getCode("oxfolder_insup_role_admin_user");
			case 65536: return no.getCode("oxfolder_insup_role_admin_group");
			default: return String.valueOf(role);
		}
	}

	/** The labels of the select boxes of OXFolderNewEdit: 0 none, 2 own/read, 4 all/create, 8 subfolders, 128 admin. */
	private static String level(nasObject no, String kind, int level) {
		String[] names;
		if (kind.equals("fp"))
			names = new String[] { "no_permissions", "read_folder", "create_objects", "create_subfolders" };
		else if (kind.equals("orp"))
			names = new String[] { "no_permissions", "read_own", "read_all", null };
		else if (kind.equals("owp"))
			names = new String[] { "no_permissions", "edit_own", "edit_all", null };
		else
			names = new String[] { "no_permissions", "del_own", "del_all", null };
		// For example orp at 4 gives oxfolder_insup_orp_read_all and fp at 128 gives
		// oxfolder_insup_fp_admin; an 8 on orp, owp or odp, or a value such as 16, has no name and
		// is shown as the number.
		String name = level == 0 ? names[0] : level == 2 ? names[1] : level == 4 ? names[2] : level == 8 ? names[3] : level == 128 ? "admin" : null;
		return name == null ? String.valueOf(level) : no.getCode("oxfolder_insup_" + kind + "_" + name);
	}
}
