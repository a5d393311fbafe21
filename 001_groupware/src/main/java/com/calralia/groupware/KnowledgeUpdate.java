/*
 * Loads one knowledge entry or knowledge folder, picked by the numeric id in the request value
 * "vkn", into a KnowledgeDataObject so an edit form can show its stored fields and access rights.
 * putDataInBdo copies the row's columns under keys shaped "rs1.<table>.<column>". putRightsInBdo
 * fills read and write selection maps from the rights tables and sets the owner from the "tid" key
 * that putDataInBdo stored, so putDataInBdo must run first for an owner to be found. SQL and parse
 * failures are printed to standard output and otherwise ignored.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLUserGroupSelect;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.consolidation.Consolidation;
import com.calralia.tools.sql.NasResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;

public class KnowledgeUpdate {

	/**
	 * Does nothing unless "vkn" is in nO.user. The marktype value "knowledge" reads prg_knowledge
	 * and any other value, a missing one included, reads the folder table.
	 */
	void putDataInBdo(nasObject nO, KnowledgeDataObject bdo, String ger) {

		ResultSet rs = null;

		// setzen der felder

		if (nO.user.containsKey("vkn")) {
			
			NasResultSet nOr = new NasResultSet(nO.con);
			

			if ("knowledge".equals(nO.user.get("marktype"))) {

				try {

					// the id is parsed as a number so that it cannot alter the statement
					rs = nOr.getResultSet(
						new StringBuffer().append(
							"select field01, field03, group_right, tid from prg_knowledge where intfield01 = ")
							.append(
							Long.parseLong((String) nO.user.get("vkn"))).toString());

					// Only the first row is used; when no row matches, bdo keeps whatever data it
					// already held.
					if (rs.next()) {
						
						bdo.updateData("rs1.prg_knowledge.field01", rs
								.getString(1));
						bdo.updateData("rs1.prg_knowledge.field03", rs
								.getString(2));
						bdo.updateData("rs1.prg_knowledge.group_right", rs
								.getString(3));
						String tid = rs.getString(4);

						// The tid key is stored only for a non-NULL column, so the containsData
						// check in putRightsInBdo tells an entry with an owner from one without.
						if (!rs.wasNull() && tid != null)
							bdo.updateData("rs1.prg_knowledge.tid", tid);
					}

					

				} catch (java.sql.SQLException sqle) {
					// On any failure the method just returns, so bdo may hold some fields of the
					// row and not others.
					System.out
							.println("ERROR ON INITIALIZING EDIT SQL knowledge.");
				} catch (java.lang.NumberFormatException nfe) {
					System.out
							.println("ERROR ON INITIALIZING EDIT SQL knowledge.");
				} catch (java.lang.NullPointerException npe) {
					System.out
							.println("ERROR ON INITIALIZING EDIT NPE knowledge.");
				}
			} else {
				try {

					// the id is parsed as a number so that it cannot alter the statement
					rs = nOr.getResultSet(
						new StringBuffer().append(
								"select field01, group_right, tid from prg_knowledge_folder where intfield01 = ")
								.append(
								Long.parseLong((String) nO.user.get("vkn"))).toString());

					if (rs.next()) {
						
						bdo.updateData("rs1.prg_knowledge_folder.field01", rs
								.getString(1));
						bdo.updateData("rs1.prg_knowledge_folder.group_right", rs
								.getString(2));
						String tid = rs.getString(3);

						if (!rs.wasNull() && tid != null)
							bdo
									.updateData("rs1.prg_knowledge_folder.tid", tid);
					}

					

				} catch (java.sql.SQLException sqle) {
					System.out
							.println("ERROR ON INITIALIZING EDIT SQL knowledge.");
				} catch (java.lang.NumberFormatException nfe) {
					System.out
							.println("ERROR ON INITIALIZING EDIT SQL knowledge.");
				} catch (java.lang.NullPointerException npe) {
					System.out
							.println("ERROR ON INITIALIZING EDIT NPE knowledge.");
				}
			}
		}
	}

	/**
	 * Does nothing without "marktype". The table triple is chosen from "knowledge" or "folder";
	 * any other value leaves all three names empty.
	 */
	void putRightsInBdo(nasObject nO, KnowledgeDataObject bdo, String ger,
			String group_right) {

		if (nO.user.containsKey("marktype")) {

			String tablename = "";
			String table_read = "";
			String table_mod = "";

			if (("knowledge").equals(nO.user.get("marktype"))) {
				tablename = "prg_knowledge";
				table_read = "prg_knowledge_read";
				table_mod = "prg_knowledge_mod";
			} else if (("folder").equals(nO.user.get("marktype"))) {
				tablename = "prg_knowledge_folder";
				table_read = "prg_knowledge_folder_read";
				table_mod = "prg_knowledge_folder_mod";

			}
			
			try {

				// Each map holds the selectable users and groups for one right; initiateTempData
				// fills both before any selection is applied.
				HashMap ho_read = new HashMap();

				HashMap ho_mod = new HashMap();

				// The handle is closed in the finally block below, whether or not a SQLException
				// ends the work early.
				UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(nO.global));
				try {
				
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect( ugh );
				
				hugs.initiateTempData(nO, ho_read);

				hugs.initiateTempData(nO, ho_mod);

				// The special "all" group is added to both maps first, so it can be selected
				// below.
				HTMLUserGroupSelect.addSpecialGroup(ho_read, nO.getCode("all"));

				HTMLUserGroupSelect.addSpecialGroup(ho_mod, nO.getCode("all"));

				// READ einbinden

				if (RightsHandle.isAllSet(nO.con, table_read, new Consolidation(
						nO.con).getRightID((String) nO.user.get("vkn"),
						tablename))
						|| group_right.equals("a")) {

					// This branch runs when the read table marks "all" for the entry's right id or
					// when group_right is "a". Only the all-group is selected and per-user rights
					// are not loaded.
					HashSet read_all = new HashSet();
					
					read_all.add(nO.getCode("all"));

					HTMLUserGroupSelect.setSelectedGroups(ho_read,
							read_all);

				} else {

					// Otherwise, the groups and users listed in the read table for the entry's
					// right id become the selection.
					HTMLUserGroupSelect.setSelectedGroups(ho_read,RightsHandle
									.getGroups(nO.con, table_read,
											new Consolidation(nO.con)
													.getRightID((String) nO.user
															.get("vkn"),
															tablename)));

					hugs.setSelectedUsers(ho_read,
									RightsHandle.getUsers(nO.con, table_read,
											new Consolidation(nO.con)
													.getRightID((String) nO.user
															.get("vkn"),
															tablename)));

				}

				// MOD einbinden

				if (RightsHandle.isAllSet(nO.con, table_mod, new Consolidation(
						nO.con).getRightID((String) nO.user.get("vkn"),
						tablename))
						|| group_right.equals("a")) {

					// This is the same rule as for read, applied to the mod table; group_right "a"
					// also grants write to all.
					HashSet mod_all = new HashSet();
					
					mod_all.add(nO.getCode("all"));

					HTMLUserGroupSelect.setSelectedGroups(ho_mod,
							mod_all);

				} else {

					HTMLUserGroupSelect.setSelectedGroups(ho_mod,
							RightsHandle.
							getGroups(nO.con, table_mod,
									new Consolidation(nO.con).getRightID(
											(String) nO.user.get("vkn"),
											tablename)));

					hugs.setSelectedUsers(ho_mod,RightsHandle.getUsers(nO.con,
							table_mod, new Consolidation(nO.con).getRightID(
									(String) nO.user.get("vkn"), tablename)));

				}

				// The maps are stored before setOwner runs, because setOwner works on the map
				// returned by getSchreibrechte.
				bdo.setLeserechte(ho_read);

				bdo.setSchreibrechte(ho_mod);

				// The tid key is only present when putDataInBdo found a non-NULL tid. Without it,
				// the owner is set to null.
				if (bdo.containsData(new StringBuffer().append("rs1.").append(
						tablename).append(".tid").toString())) {
					HTMLUserGroupSelect.setOwner(bdo.getSchreibrechte(), bdo
							.dataToSite(new StringBuffer().append("rs1.")
									.append(tablename).append(".tid")
									.toString()));

				} else {
					HTMLUserGroupSelect.setOwner(bdo.getSchreibrechte(), null);
				}

				} finally {
					ugh.close();
				}
			} catch (java.sql.SQLException se) {

				// The message names the marktype so a failure can be traced to entries or folders.
				System.out.println(new StringBuffer().append(
						"Error while getting read/mod rights for update in "
								+ "knowledge" + " (").append(
						(String) nO.user.get("marktype")).append(").")
						.toString());

			}
		}
	}

}
