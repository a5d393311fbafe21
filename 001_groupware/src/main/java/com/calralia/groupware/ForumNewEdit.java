/*
 * Drives the create and edit pages of a forum, including the pages that choose read and write
 * rights. It keeps one ForumDataObject in the nasObject's global map under "forumdataobject".
 * onBeforeHtmlLoad runs first on a request: it builds or reuses that object and merges what the
 * previous page posted into it. It also keeps the group_right flag and the read and write maps
 * consistent, and on NAS_INSERT or NAS_UPDATE writes the forum row and its rights and sets up a
 * redirect. onAfterNASGetObject then fills each named placeholder from the same object, so it
 * depends on onBeforeHtmlLoad having stored it.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLUserGroupSelect;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.consolidation.Consolidation;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Schnittstelle zwischen der new/edit.html Seite im Forum Verzeichnis und
 * dem Comfire NAS.
 */
public class ForumNewEdit extends Management {

	/**
	 * Diese Methode wird aufgerufen bevor die Html Seite geladen wird.
	 * 
	 * @param no Das Comfire NAS Objekt.
	 */
	public void onBeforeHtmlLoad(nasObject no) {
		// The handle lives for the whole method and is closed in the finally block below; every
		// HTMLUserGroupSelect created here is built on it.
		UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
		try {
		
		// ForumDataObject einladen
		ForumDataObject fdo;
		// Creation is restricted only when no vkn is posted, so editing an existing forum skips
		// this check, and only when forum_creating_group is configured and non-empty. A user
		// outside that group gets a redirect to the forum list, and NAS_INSERT is removed so the
		// insert branch further down does not run for this request.
		if (!no.user.containsKey("vkn") && GlobalConfig.getParameter("forum_creating_group") != null && GlobalConfig.getParameter("forum_creating_group").length() > 0) {
			String forum_creating_group = GlobalConfig.getParameter("forum_creating_group");
			Set groupsForUsers = ugh.getGroupsForUser((String)no.global.get("NAS_USER"));
			if (!groupsForUsers.contains(forum_creating_group)) {
				no.user.put("redirect-header", no.getCode("f071"));
				no.user.put("redirect-message", no.getCode("f072"));
				no.user.put("redirect", "forum/forum");
				no.site = "redirect";
				no.user.remove("NAS_INSERT");
			}
		}
		// The data object is built once and then reused from the global map on later requests, so
		// values entered on earlier pages are kept while the user moves between the main page and
		// the rights pages. Both rights maps go through initiateTempData before any other code
		// uses them.
		if (!no.global.containsKey("forumdataobject")) {
			fdo = new ForumDataObject();
			no.global.put("forumdataobject", fdo);
			HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "forum_n");
			hugs.initiateTempData(no, fdo.getLeserechte());
			hugs.initiateTempData(no, fdo.getSchreibrechte());
			// With vkn the forum already exists, so its stored fields and rights are loaded
			// through ForumInsert, which is given the code of the all group.
			if (no.user.containsKey("vkn")) {
				// Eigenschaften aus FDO einladen
				fdo.updateData("vkn", (String)no.user.get("vkn"));

				// Eigenschaften aus der Datenbank in das FDO einladen.
				new ForumInsert().putDataInFdo(no, fdo, no.getCode("all"));

				// Temporaere Daten aus den Rechten generieren
				new ForumInsert().putRightsInFdo(no, fdo, no.getCode("all"));
			}
			else {
				// A new forum starts with group right "a" and with the freshly primed rights maps.
				fdo.updateData("rs1.prg_forums.group_right", "a");
			}
		}
		else {
			fdo = (ForumDataObject)no.global.get("forumdataobject");
		}
		
		// Pruefer Aufruf von einer vorherigen Seite.
		if (no.user.containsKey("lastSite")) {
			
			/* BENUTZERRECHTE UEBERPRUEFEN */
			
			String from = (String)no.user.get("lastSite");
			
			// das Forum/forum_new ansprechen.
			if (from.endsWith("forum/forum_new")) {
				
				// Ueberpruefen, ob der Titel eingetragen wurde.
				checkField("rs1.prg_forums.field01", "f005", no, fdo);
				
				// Archiv neu setzen
				if (no.user.containsKey("vkn")) {
					// The archive flag is only taken from the form when editing; for a new forum
					// the insert branch sets it to false.
					fdo.updateData("rs1.prg_forums.archiv", (String)no.user.get("rs1.prg_forums.archiv"));
				}

				// Rechte neu setzen
				if (no.user.containsKey("rs1.prg_forums.group_right")) {
					// If the post carries no group right field, the code treats it as "g".
					fdo.updateData("rs1.prg_forums.group_right",(String)no.user.get("rs1.prg_forums.group_right"));
				}
				else {
					fdo.updateData("rs1.prg_forums.group_right", "g");
				}
				
				// Alle Informationen der Rechte loeschen, falls Recht von
                                // Gruppe auf Alle gewechselt wurde.
				if (no.user.containsKey("rs1.prg_forums.group_right") && no.user.get("rs1.prg_forums.group_right").toString().equals("a")) {
					// Switching to "a" clears both maps and primes them again, so no selected
					// groups or users from earlier pages are kept.
					fdo.resetSchreibrechte();
					fdo.resetLeserechte();
					HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "forum_n");
					hugs.initiateTempData(no, fdo.getLeserechte());
					hugs.initiateTempData(no, fdo.getSchreibrechte());
				}
			}
			else if (from.endsWith("forum/forum_new_readright")) {

				// Returning from the read rights page, the selections posted there are merged into
				// the read map first; the all group is handled afterwards.
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "forum_n");
				hugs.updateTempData(no, fdo.getLeserechte());
				if (no.user.containsKey("hugsgroupstoselected") || no.user.containsKey("hugsusertoselected") || no.user.containsKey("hugstoselected")) {
					// Adding the all group leaves it as the only read entry. Adding any group,
					// user or directory entry instead removes the all group from both read and
					// write, but only if read held it.
					if (getAddedObjects(no, "hugsgroup").contains(no.getCode("all"))) {
						fdo.resetLeserechte();
						hugs.initiateTempData(no, fdo.getLeserechte());
						fdo.addGroupEntry(fdo.getLeserechte(), no.getCode("all"));
					}
					else if (!getAddedObjects(no, "hugsgroup").isEmpty() || !getAddedObjects(no, "hugsuser").isEmpty()
							|| !getAddedObjects(no, "hugsdirgrp").isEmpty() || !getAddedObjects(no, "hugsdirusr").isEmpty()) {
						if (((HashSet)fdo.getLeserechte().get("groups")).contains(no.getCode("all"))) {
							fdo.removeGroup(fdo.getLeserechte(), no.getCode("all"));
							fdo.removeGroup(fdo.getSchreibrechte(), no.getCode("all"));
						}
					}
				}

				// After a deletion, the write map is passed to removeReadUsersInWrite unless the
				// all group is still selected for reading and was not among the deleted groups.
				if (no.user.containsKey("hugsdeletegroups") || no.user.containsKey("hugsdeleteuser")) {
					if (!((HashSet)fdo.getLeserechte().get("groups")).contains(no.getCode("all")) || getAddedObjects(no, "hugsdeletegroups").contains(no.getCode("all"))) {
						fdo.removeReadUsersInWrite(no, fdo.getSchreibrechte());
					}
				}

				if (!((HashSet)fdo.getLeserechte().get("groups")).contains(no.getCode("all"))) {
					fdo.copyRights(fdo.getSchreibrechte(), fdo.getLeserechte());
				}
			}
			else if (from.endsWith("forum/forum_new_writeright")) {

				// Returning from the write rights page works like the read page but on the write
				// map. The all group is only accepted when it came from the group list, and it
				// then becomes the only entry of both maps.
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "forum_n");
				hugs.updateTempData(no, fdo.getSchreibrechte());
				if (no.user.containsKey("hugsgroupstoselected") || no.user.containsKey("hugsusertoselected") || no.user.containsKey("hugstoselected")) {
					if (getAddedObjects(no, "hugsgroup").contains(no.getCode("all")) && no.user.containsKey("hugsgroupstoselected")) {
						fdo.resetLeserechte();
						fdo.resetSchreibrechte();
						hugs.initiateTempData(no, fdo.getLeserechte());
						hugs.initiateTempData(no, fdo.getSchreibrechte());
						fdo.addGroupEntry(fdo.getLeserechte(), no.getCode("all"));
						fdo.addGroupEntry(fdo.getSchreibrechte(), no.getCode("all"));
					}
					else if (!getAddedObjects(no, "hugsgroup").isEmpty() || !getAddedObjects(no, "hugsuser").isEmpty()
							|| !getAddedObjects(no, "hugsdirgrp").isEmpty() || !getAddedObjects(no, "hugsdirusr").isEmpty()) {
						// Adding a specific entry here removes the all group from the write map
						// only; the read map keeps it.
						if (((HashSet)fdo.getSchreibrechte().get("groups")).contains(no.getCode("all"))) {
							fdo.removeGroup(fdo.getSchreibrechte(), no.getCode("all"));
						}
					}
				}

				if (!((HashSet)fdo.getLeserechte().get("groups")).contains(no.getCode("all"))) {
					fdo.copyRights(fdo.getSchreibrechte(), fdo.getLeserechte());
				}
			}
			
			// Fehlermeldung Ueberpruefen
			if (doErrorMessagesExist(no)) {
				// If any error message exists, the page the user came from is shown again instead
				// of the requested one.
				no.site = from;
			}
		}
		
		// Fehlermeldungen ueberpruefen und Rechte eintragen
		//. Rechte Ueberpruefen
		if (!no.site.endsWith("forum/forum_new_readright") && !no.site.endsWith("forum/forum_new_readright_more")) {
			if (!no.site.endsWith("forum/forum_new_writeright") && !no.site.endsWith("forum/forum_new_writeright_more")) {
				// On the main page, the all group in both maps is turned back into group right "a"
				// with emptied maps; checkRights does the reverse on the rights pages. Example:
				// choosing "a" and opening the read page gives "g" with the all group in both
				// maps, and returning to forum_new restores "a" with both maps empty.
				if (no.site.endsWith("forum/forum_new")) {
					if (((HashSet)fdo.getLeserechte().get("groups")).contains(no.getCode("all")) && ((HashSet)fdo.getSchreibrechte().get("groups")).contains(no.getCode("all"))) {
						fdo.resetSchreibrechte();
						fdo.resetLeserechte();
						HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "forum_n");
						hugs.initiateTempData(no, fdo.getLeserechte());
						hugs.initiateTempData(no, fdo.getSchreibrechte());
						no.user.put("rs1.prg_forums.group_right", "a");
						fdo.updateData("rs1.prg_forums.group_right", "a");
					}
				}
			}
			else {
				checkRights(no, fdo);
			}
		}
		else {
			checkRights(no, fdo);
		}
		
		/* BENUTZERAKTIONEN UEBERPRUEFEN */
		
		if (no.user.containsKey("NAS_INSERT")) {
			
			// Ueberpruefen, ob beim Eintragen der Daten schon im Vorhinein
                        // Fehlermeldungen aufgetaucht sind
			if (!doErrorMessagesExist(no)) {
				// Pruefen, ob die Gruppenrechte richtig ausgefuellet wurden
                                // (zumindestens ein Recht wurde gesetzt).
				if (this.checkGroupRight(no, fdo)) {
					// The values collected in the data object are copied into the user map for the
					// insert handler. The group right is recomputed by getCorrectType from the
					// maps, and date, creator and archive flag are set here rather than taken from
					// the form.
					no.user.putAll(fdo.getDaten());
					no.user.put("rs1.prg_forums.group_right", new ForumInsert().getCorrectType(no, fdo, no.getCode("all")));
					no.user.put("rs1.prg_forums.creating_date", "NOW");
					no.user.put("rs1.prg_forums.created_from", (String)no.global.get("FULLNAME"));
					no.user.put("rs1.prg_forums.archiv", "false");
					try {
						no.user.get("NAS_INSERT").toString();
						InsertHandler ih = new InsertHandler(no);
						// The new row id comes from the serial_id sequence; META_INFO from the
						// posted data is passed to the handler as it is.
						ih.init("serial_id", "intfield01", no.user.get("META_INFO").toString());
						String uniqueID = ih.getSequenceID();
						Consolidation cosd = new Consolidation(no.con, no.getCode("all"));
						// Consolidation is asked for a rights id matching these read and write
						// maps. If none is returned, an open forum ("s" or "a") uses "0" and a
						// restricted one uses the new row id. The result is stored in intfield06
						// and is the content object id under which the rights are written.
						String coi = cosd.getRightsID("prg_forum", fdo.getLeserechte(), fdo.getSchreibrechte());
						if (coi == null) {
							if(((String)no.user.get("rs1.prg_forums.group_right")).equals("s") || ((String)no.user.get("rs1.prg_forums.group_right")).equals("a")) {
								coi = "0";
							}
							else {
								coi = uniqueID;
							}
						}
						no.user.put("rs1.prg_forums.intfield06", coi);
						ih.setUniqueID(uniqueID);

						// doInsert's return value replaces uniqueID; the rights call below is
						// keyed by coi, not by it.
						uniqueID = ih.doInsert();
						// Rights go to prg_forum_read and prg_forum_mod only after doInsert
						// returned, so an insert that throws reaches no rights call.
						RightsHandle.updateRWGroupsAndUser(
							no.con,                                                                     // SQL Verbindung.
							(String)no.user.get("rs1.prg_forums.group_right"),							// Gruppenrecht.
							"prg_forum_read",                                                           // Tabelle in der die Lesberechtigungen stehen.
							"prg_forum_mod",                                                            // Tabelle in der sich die Schreibberechtigungen befinden.
							coi,															            // Inhaltsobjekt-ID
							(HashSet)fdo.getLeserechte().get("groups"),						// Moegliche Gruppen, die hinzugefuegt werden.
							HTMLUserGroupSelect.getSelectedUsers(fdo.getLeserechte()),					// Moegliche User, die hinzugefuegt werden.
							(HashSet)fdo.getSchreibrechte().get("groups"),					// Moegliche Gruppen, die hinzugefuegt werden.
							HTMLUserGroupSelect.getSelectedUsers(fdo.getSchreibrechte()),				// Moegliche User, die hinzugefuegt werden.
							no.getCode("all")                           								// Platzhalter der All Gruppe.
						);
						no.user.put("redirect-header", no.getCode("f003"));
						no.user.put("redirect-message", no.getCode("f004"));
						no.user.put("redirect", "forum/forum");
						no.site = "redirect";
					}
					catch (ComfireMandatoryException cmf) {
						// A missing mandatory field gives f002. Every other failure, including
						// null values, gives the general ferr002, and no redirect is set.
						addErrorMessage(no,no.getCode("f002"));
					}
					catch (NullPointerException npe) {
						System.out.println("NullPointer in Forum INSERT.");
						addErrorMessage(no, no.getCode("ferr002"));
					}
					catch (Exception e) {
						System.out.println("Exception in Forum INSERT.");
						addErrorMessage(no, no.getCode("ferr002"));
					}
				}
				else {
					// f012 means group right "g" without a read entry other than the current user.
					addErrorMessage(no, no.getCode("f012"));
				}
			}
			else if (no.user.containsKey("lastSite")) {
				// Errors already exist, so the insert is not tried and the previous page, or the
				// main page, is shown.
				no.site = (String)no.user.get("lastSite");
			}
			else {
				no.site = "forum/forum_new";
			}
		}
		else if (no.user.containsKey("NAS_UPDATE")) {
			// Update follows insert, but the row is addressed by vkn and META_INFO is fixed to
			// forum_upd.md. Creation date, creator and archive are not overwritten here.
			if (checkGroupRight(no, fdo)) {
				no.user.putAll(fdo.getDaten());
				no.user.put("rs1.prg_forums.group_right", new ForumInsert().getCorrectType(no, fdo, no.getCode("all")));
				no.user.put("META_INFO", "forum_upd.md");
				try {
					no.user.get("NAS_UPDATE").toString();
					UpdateHandler uh = new UpdateHandler(no);
					uh.init(no.user.get("vkn").toString(), "intfield01", no.user.get("META_INFO").toString());
					Consolidation cosd = new Consolidation(no.con, no.getCode("all"));
					String coi = cosd.getRightsID("prg_forum", fdo.getLeserechte(), fdo.getSchreibrechte());
					if (coi == null) {
						// The sequence is only set and read when no existing rights id was
						// returned and the forum is restricted.
						uh.setSequence("serial_id");
						if (((String)no.user.get("rs1.prg_forums.group_right")).equals("s") || ((String)no.user.get("rs1.prg_forums.group_right")).equals("a")) {
							coi = "0";
						}
						else {
							coi = uh.getSequenceID();
							coi = uh.getSequenceID();
						}
					}

					// INHALTSOBJEKT-ID
					no.user.put("rs1.prg_forums.intfield06", coi);
					// The row is updated before the rights are written, in the same order as the
					// insert branch.
					uh.doUpdate();

					RightsHandle.updateRWGroupsAndUser(
						no.con,                                                                     // SQL Verbindung.
						(String)no.user.get("rs1.prg_forums.group_right"),							// Gruppenrecht.
						"prg_forum_read",                                                           // Tabelle in der die Lesberechtigungen stehen.
						"prg_forum_mod",                                                            // Tabelle in der sich die Schreibberechtigungen befinden.
						coi,															            // Inhaltsobjekt-ID
						(HashSet)fdo.getLeserechte().get("groups"),						// Moegliche Gruppen, die hinzugefuegt werden.
						HTMLUserGroupSelect.getSelectedUsers(fdo.getLeserechte()),					// Moegliche User, die hinzugefuegt werden.
						(HashSet)fdo.getSchreibrechte().get("groups"),					// Moegliche Gruppen, die hinzugefuegt werden.
						HTMLUserGroupSelect.getSelectedUsers(fdo.getSchreibrechte()),				// Moegliche User, die hinzugefuegt werden.
						no.getCode("all")                           								// Platzhalter der All Gruppe.
					);

                    no.user.put("redirect-header", no.getCode("f014"));
					no.user.put("redirect-message", no.getCode("f015"));
					no.user.put("redirect", "forum/forum_show");
					// vkn is handed on so the redirect opens the page of the forum that was just
					// updated.
					no.user.put("nameValuePair", new StringBuffer("&vkn=").append((String)no.user.get("vkn")).toString());
					no.site = "redirect";
				}
				catch (SQLException sqle) {
					// SQLException only gets its own log line; apart from the mandatory-field
					// case, every failure here ends with ferr002.
					System.out.println("ERROR ON DELETING RIGHTS ON FORUM UPDATE.");
					addErrorMessage(no, no.getCode("ferr002"));
				}
				catch (ComfireMandatoryException cmf) {
					addErrorMessage(no,no.getCode("f002"));
				}
				catch (NullPointerException npe) {
					System.out.println("NullPointer in Forum UPDATE.");
					addErrorMessage(no, no.getCode("ferr002"));
				}
				catch (Exception e) {
					System.out.println("Exception in Forum UPDATE.");
					addErrorMessage(no, no.getCode("ferr002"));
				}
			}
			else {
				addErrorMessage(no, no.getCode("f012"));
			}
		}
		
		} finally {
			ugh.close();
		}
		// Management's handler runs only after the handle has been closed.
		super.onBeforeHtmlLoad(no);
	}

	/**
	 * Diese Methode wird aufgerufen, wenn das NAS ein Objekt mit Hilfe
	 * des Namens angesprochen hat.
	 * 
	 * @param no Das Comfire NAS Objekt.
	 */
	public void onAfterNASGetObject(nasObject no) {
		
		// Called once per placeholder name. The data object must already be in the global map,
		// which onBeforeHtmlLoad ensures; without it the calls below fail.
		ForumDataObject fdo = (ForumDataObject)(no.global.get("forumdataobject"));
		UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
		try {

		// The all group is added through addGroupSelect to both maps on every call.
		fdo.addGroupSelect(fdo.getLeserechte(), no.getCode("all"));
		fdo.addGroupSelect(fdo.getSchreibrechte(), no.getCode("all"));
				
		// Die Daten des Forums anpassen
		if (no.name.startsWith("rs1.prg_forums.")) {
			
			// von java daten fuer die Webseite anpassen.
			if (no.name.equals("rs1.prg_forums.field01")) {
				// The title and vkn pass through TagConvert.removeSpecialTags before output; other
				// forum fields are written as dataToSite returns them.
				no.value = TagConvert.removeSpecialTags(fdo.dataToSite(no.name));
			}
			else {
				no.value = fdo.dataToSite(no.name);
			}
		}
		else if (no.name.equals("vkn")) {
			no.value = TagConvert.removeSpecialTags(fdo.dataToSite(no.name));
		}
		
		// The submit button is named NAS_INSERT while neither vkn nor uniqueID is posted and
		// NAS_UPDATE otherwise, so the next onBeforeHtmlLoad takes the matching branch. A second
		// button leads to the forum's show page when editing, or to the forum list.
		if (no.name.equals("CONFIRM")) {
			if (!no.user.containsKey("vkn") && !no.user.containsKey("uniqueID")) {
				no.value = new StringBuffer()
						.append("<input type=\"SUBMIT\" class=\"button-submit\" NAME=\"NAS_INSERT\" VALUE=\"")
						.append(no.getCode("f013"))
						.append("\">")
						.toString();
			}
			else {
				no.value = new StringBuffer()
						.append("<input type=\"SUBMIT\" class=\"button-submit\" NAME=\"NAS_UPDATE\" VALUE=\"")
						.append(no.getCode("f013"))
						.append("\">")
						.toString();
			}
			no.value += new StringBuffer()
					.append("&nbsp;")
					.toString();
			if (no.user.containsKey("vkn")) {
				// vkn goes into a query string, so encodeParam URL-encodes it.
				no.value += new StringBuffer()
						.append("<input type=\"BUTTON\" NAME=\"BUTTON\" class=\"button-submit\" VALUE=\"")
						.append(no.getCode("f020"))
						.append("\" onClick=\"location.href='")
						.append(no.getUrl())
						.append("?NAS_ID=")
						.append(no.getId())
						.append("&SITE=forum/forum_show&sessionID=")
						.append(no.getId())
						.append("&vkn=")
						.append(encodeParam((String)no.user.get("vkn")))
						.append("';\">")
						.toString();
			}
			else {
				no.value += new StringBuffer()
						.append("<input type=\"BUTTON\" NAME=\"BUTTON\" class=\"button-submit\" VALUE=\"")
						.append(no.getCode("f020"))
						.append("\" onClick=\"location.href='")
						.append(no.getUrl())
						.append("?NAS_ID=")
						.append(no.getId())
						.append("&SITE=forum/forum&sessionID=")
						.append(no.getId())
						.append("';\">")
						.toString();
			}
		}
		
		// Rechte ausgeben
		if (no.site.endsWith("forum/forum_new_readright")) {
			// Read rights use searchselect_2.htm, the _more pages use directoryselect templates,
			// and the write pages use the _3_nondelete variants. Example: with HTMLPATH /srv/html
			// and language de, this path is /srv/html/de/usergroupselect/searchselect_2.htm.
			if (no.name.equals("RIGHTS")) {
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "forum_n");
				File f = new File(new StringBuffer()
					.append(ComfireConfig.properties.getProperty("HTMLPATH"))
					.append("/")
					.append(no.getLanguage())
					.append("/usergroupselect/")
					.append("searchselect_2.htm")
					.toString());
				no.value = "";
				hugs.putHTML(no, fdo.getLeserechte(), f);
			}
			else if (no.name.equals("right_radio")) {
				// right_radio shows the sentence from makeRightString for the right type of the
				// current page.
				no.value = makeRightString("read", fdo.getLeserechte(), no, fdo);
			}
		}
		else if (no.site.endsWith("forum/forum_new_readright_more")) {
			if (no.name.equals("RIGHTS")) {
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "forum_n");
				hugs.putHTML(no, fdo.getLeserechte(),
					new File(new StringBuffer()
					.append(ComfireConfig.properties.getProperty("HTMLPATH"))
					.append("/")
					.append(no.getLanguage())
					.append("/usergroupselect/directoryselect_2.htm")
					.toString()));
			}
			else if (no.name.equals("right_radio")) {
					no.value = makeRightString("read", fdo.getLeserechte(), no, fdo);
			}
		}
		else if (no.site.endsWith("forum/forum_new_writeright")) {
			if (no.name.equals("RIGHTS")) {
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "forum_n");
				File f = new File(new StringBuffer()
					.append(ComfireConfig.properties.getProperty("HTMLPATH"))
					.append("/")
					.append(no.getLanguage())
					.append("/usergroupselect/")
					.append("searchselect_3_nondelete.htm")
					.toString());
				no.value = "";
				hugs.putHTML(no, fdo.getSchreibrechte(), f);
			}
			else if (no.name.equals("right_radio")) {
				no.value = makeRightString("write", fdo.getSchreibrechte(), no, fdo);
			}
		}
		else if (no.site.endsWith("forum/forum_new_writeright_more")) {
			if (no.name.equals("RIGHTS")) {
	            HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "forum_n");
                hugs.putHTML(
                	no,
                    fdo.getSchreibrechte(),
                    new File(
                    	new StringBuffer()
                    	.append(ComfireConfig.properties.getProperty("HTMLPATH"))
                        .append("/")
                        .append(no.getLanguage())
                        .append("/usergroupselect/directoryselect_3_nondelete.htm")
                        .toString()
                    )
                );
			}
			else if (no.name.equals("right_radio")) {
				no.value = makeRightString("write", fdo.getSchreibrechte(), no, fdo);
			}
		}
		else if (no.site.endsWith("forum/forum_new")) {
			// The archive control gets a labelled table row only when editing, and R2 is emptied
			// for a new forum.
			if (no.name.equals("archiv_before")) {
				if (no.user.containsKey("vkn")) {
					no.value = "<tr>";
					no.value += new StringBuffer()
						.append("<td class=\"td-feld-inhalt\">")
						.append(no.getCode("f046"))
						.append("?</td>")
						.toString();
					no.value += new StringBuffer()
						.append("<td>")
						.toString();
				}
			}
			else if (no.name.equals("archiv_after")) {
				if (no.user.containsKey("vkn")) {
					no.value = "</td></tr>";
				}
			}
			else if (no.name.equals("R2")) {
				if (!no.user.containsKey("vkn")) {
					no.value = "";
				}
			}
		}
		
		} finally {
			ugh.close();
		}
		super.onAfterNASGetObject(no);
	}
	
	/**
	 * Diese Methode holt sich von einem <code>nasObject</code> Daten ab
         * und vergleicht nach bestimmten Attributen. Generiert danach eine
         * Fehlermeldung, falls das Vergleichsattribut nicht existiert und ein
         * Attribut nicht ausgefuellet ist.
	 * 
	 * @param fieldName Der Name fuer das nachzuschauende Feld.
	 * @param errorMessage Die Meldung die zurueckgegeben werden soll, falls
         * der Nachsucheintrag nicht existiert.
	 * @param no Das Comfire <code>nasObject</code> welches die Daten enthaelt.
	 */
	private void checkField(String fieldName, String errorMessage, nasObject no, ForumDataObject fdo) {
		// A present but empty value is accepted; only a missing key adds the error message.
		if (no.user.containsKey(fieldName)) {
			fdo.updateData(fieldName, (String)no.user.get(fieldName));
		}
		else {
			addErrorMessage(no,no.getCode(errorMessage));
		}
	}
		

	/**
	 * Diese Methode generiert einen String abhaengig von den Eingaben in die
	 * User- und Groupselects auf der Forum new Seite. Falls es sich um eine
	 * All gruppe handelt, wurden immer Lese- bzw. Schreibrechte vergeben.
	 * Zurueck kommt ein String in form eines kleines Satzes.
	 * Dabei wird rightType verglichen: "read" fuer Lesen bzw. "write" fuer
	 * Schreiben.
	 * Abhaengig von den Ueberpruefungen kommen Meldungen die von der
         * Daten-Methode zurueckgeliefert werden.
	 * 
	 * @param no Das Comfire NAS Object.
	 * @param fdo Das ForumDataObject mit den Daten der Rechte.
	 * @return Der generierte String mit den Informationen.
	 */
	private String makeRightString(String rightType, HashMap rights, nasObject no, ForumDataObject fdo) {
		// If the given map holds the all group, the result is gl017 for read or gl018 for write,
		// whatever the group right. Otherwise "a" gives the same codes. "g" gives gl019 or gl020
		// when the matching map in fdo has neither groups nor users, else gl021 or gl022. A
		// missing or other group right gives an empty string.
		if (((HashSet)rights.get("groups")).contains(no.getCode("all"))) {
			
			// Lese- und Schreibrecht vergeben.
			if (rightType.equals("read")) {
				return no.getCode("gl017"); 
			}
			else {
				return no.getCode("gl018");
			}
		}
		else {
			if (no.user.containsKey("rs1.prg_forums.group_right")) {
				String rightValue = no.user.get("rs1.prg_forums.group_right").toString();
				
				// Lese- und Schreibrecht vergeben.
				if (rightValue.equals("a")) {
					if (rightType.equals("read")) {
						return no.getCode("gl017"); 
					}
					else {
						return no.getCode("gl018");
					}
				}
				else if (rightValue.equals("g")) {
					if (rightType.equals("read")) {
						if (((HashSet)fdo.getLeserechte().get("groups")).isEmpty() && ((HashMap)fdo.getLeserechte().get("users")).isEmpty()) {
							return no.getCode("gl019");
						} else {
							return no.getCode("gl021");
						}
					}
					else {
						if (((HashSet)fdo.getSchreibrechte().get("groups")).isEmpty() && ((HashMap)fdo.getSchreibrechte().get("users")).isEmpty()) {
							return no.getCode("gl020");
						}
						else {
							return no.getCode("gl022");
						}
					}
				}
			}
		}
		return "";
	}
	

	/**
	 * Sammelt die Werte von objectType, objectType1, objectType2 ... aus den
	 * Benutzerdaten, bis ein Eintrag fehlt.
	 */
	private HashSet getAddedObjects(nasObject no, String objectType) {
		// Example: hugsgroup=A, hugsgroup1=B and no hugsgroup2 gives {A, B}. The loop ends on the
		// NullPointerException from toString on the first missing numbered key. A missing base key
		// gives an empty set even if numbered keys exist, and duplicate values collapse.
		HashSet groupsAdded = new HashSet();
		if ( ((String)no.user.get(objectType)) != null) {
			groupsAdded.add((String)no.user.get(objectType));
			
			// Durchlaufe alle Gruppen Eintraege
			int i = 1;
			while (true) {
				try {
					String temp = no.user.get(new StringBuffer().append(objectType).append(i).toString()).toString();
					groupsAdded.add(temp);
					i++;
				}
				catch (NullPointerException npe) {
					// Kein Eintrag gefunden
					break;
				}
			}
		}
		
		return groupsAdded;
	}
	
	/**
	 * Used on the four rights pages. "a" becomes "g" if the read map has any entry, or if read is
	 * empty while write is not. If it is still "a", with both maps empty, both maps are primed
	 * again and given only the all group, and the right is stored as "g". Example: "a" with empty
	 * maps becomes "g" with the all group in read and write.
	 */
	private void checkRights(nasObject no, ForumDataObject fdo)
	{
		// Gruppenrechte einhalten
		if (no.user.containsKey("rs1.prg_forums.group_right")) {
			if (no.user.get("rs1.prg_forums.group_right").toString().equals("a")) {
				if ((((HashSet)fdo.getLeserechte().get("groups")).size()<=0) && ((((HashMap)fdo.getLeserechte().get("users"))).size()<=0)) {
					if ((((HashSet)fdo.getSchreibrechte().get("groups")).size()>0) || (((HashMap)fdo.getSchreibrechte().get("users")).size()>0)) {
						no.user.put("rs1.prg_forums.group_right", "g");
						fdo.updateData("rs1.prg_forums.group_right", "g");
					}
				} else {
					no.user.put("rs1.prg_forums.group_right", "g");
					fdo.updateData("rs1.prg_forums.group_right", "g");
				}
			}
			if (no.user.get("rs1.prg_forums.group_right").toString().equals("a")) {
				fdo.resetSchreibrechte();
				fdo.resetLeserechte();
				
				// This method builds its own handle and closes it once the maps are primed.
				UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "forum_n");
				hugs.initiateTempData(no, fdo.getLeserechte());
				hugs.initiateTempData(no, fdo.getSchreibrechte());
				ugh.close();
	
				fdo.addGroupEntry(fdo.getLeserechte(), no.getCode("all"));
				fdo.addGroupEntry(fdo.getSchreibrechte(), no.getCode("all"));
				no.user.put("rs1.prg_forums.group_right", "g");
				fdo.updateData("rs1.prg_forums.group_right", "g");
			}
		}
	}
	
	/**
	 * Only group right "g" is tested; any other value passes. It fails when the read map has no
	 * groups and either no users or only the current NAS_USER. Example: a restricted forum
	 * readable only by its creator is rejected. Both the group right and NAS_USER must be present.
	 */
	private boolean checkGroupRight(nasObject no, ForumDataObject fdo)
	{
		boolean rigthtsCorrect = true;
		if (no.user.get("rs1.prg_forums.group_right").toString().equals("g")) {
			if (((HashSet)fdo.getLeserechte().get("groups")).isEmpty() && ((HashMap)fdo.getLeserechte().get("users")).size() == 1 && ((HashMap)fdo.getLeserechte().get("users")).containsKey(no.global.get("NAS_USER").toString())) {
				rigthtsCorrect = false;
			}
			if (((HashSet)fdo.getLeserechte().get("groups")).isEmpty() && ((HashMap)fdo.getLeserechte().get("users")).isEmpty()) {
				rigthtsCorrect = false;
			}
		}
		return rigthtsCorrect;
	}

	/**
	 * UTF-8 must be supported by every Java platform, so the empty result in the catch is not
	 * expected to occur.
	 */
	private String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException uee) {
			return "";
		}
	}
}
