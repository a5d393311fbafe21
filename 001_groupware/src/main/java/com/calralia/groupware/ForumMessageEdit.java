/*
 * Loads an existing forum entry into the edit form, saves the edited entry and notifies
 * subscribers by mail, and renders the edit page's placeholders. onBeforeHtmlLoad prefills the
 * form when initForumMessage is present and, when NAS_UPDATE is present, writes the change through
 * UpdateHandler, resets other users' seen markers, mails the forum's recipients and redirects to
 * the message view. Both steps share state through the no.user and no.global maps.
 * onAfterNASGetObject is then called once per placeholder name and fills no.value according to two
 * GlobalConfig switches.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;

public class ForumMessageEdit extends Management
{

    public ForumMessageEdit()
    {
        super();
    }

    public void onBeforeHtmlLoad(nasObject no)
    {
        // Prefill reads subject, text and the notification address of the entry whose id is in
        // vkn; a missing or non-numeric vkn makes parseId throw, which lands in the SQLException
        // handler and leaves the form empty.
        if(no.user.containsKey("initForumMessage"))
        {
            try {
				PreparedStatement ps = no.con.prepareStatement("select"
				 + " field01,field02,field03"
				+" from prg_forum_entries"
				+" where intfield01 = ?");
				ps.setLong(1, parseId(no.user.get("vkn").toString()));
				ResultSet rs = ps.executeQuery();
				if(rs.next())
				{
					String field01 = rs.getString(1);
                    if(!rs.wasNull())
                        no.user.put("rs1.prg_forum_entries.field01", field01);
				    String field02 = rs.getString(2);
                    if(!rs.wasNull())
                        no.user.put("rs1.prg_forum_entries.field02", field02);
					// Only the null-ness of the stored notification address matters, so the value
					// is discarded and wasNull decides whether the checkbox state is "y" or "n".
					rs.getString(3);
					if(!rs.wasNull())
					{
						no.user.put("information", "y");
					}
					else
						no.user.put("information", "n");
				}
				rs.close();
				ps.close();
			} catch (SQLException se) {
				System.out.println("Error while prefilling data for ForumMessageEdit.");
				se.printStackTrace();
			}
        }
        if(no.user.containsKey("NAS_UPDATE"))
        {
            // The row is always saved with the current user in user_right, whatever the form sent.
            no.user.put("rs1.prg_forum_entries.user_right", (String)no.global.get("NAS_USER"));

			/*
				Mail Adresse schreiben, falls Inform
			*/
			try {
				if(no.user.containsKey("information"))
				{
					String temp = (String)no.user.get("information");
					if( temp != null && temp.equals("y"))
					{
						// With notification chosen, the current user's address is put into field03
						// so that the update stores it with the entry.
						no.user.put("rs1.prg_forum_entries.field03", no.getUserEmail() );
					}
				}
			} catch(NullPointerException npe) {
				System.out.println("Error on checking eMail notification on Message Edit in Forum.");
			}

            try
            {
                // throws a NullPointerException if the update marker has no value
                no.user.get("NAS_UPDATE").toString();
                // If doUpdate throws ComfireMandatoryException, the message f002 is added and no
                // redirect is set, so the edit page is shown again.
                UpdateHandler uh = new UpdateHandler(no);
                uh.init((String)no.user.get("vkn"), "intfield01", no.user.get("META_INFO").toString());
                uh.doUpdate();
				// delete old seen
				try {
					// Runs only after the update succeeded; every seen row for this message is
					// removed except those whose username matches the editor under LIKE rules.
					deleteSeenMessages((String)no.user.get("vkn"), (String)no.global.get("NAS_USER"), no.con);
				} catch (SQLException se) {
					System.out.println("Couldn't delete SeenMessages from DB.");
				}
				// get Main ID of Topic-Thread
				try {
					// intfield03 is the id passed to ForumInform; getInt returns 0 for SQL NULL,
					// so an entry with no stored value yields "0".
					PreparedStatement ps = no.con.prepareStatement("select"
					 + " intfield03,creating_date,intfield02"
					+" from prg_forum_entries"
					+" where intfield01 = ?");
					ps.setLong(1, parseId((String)no.user.get("vkn")));
					ResultSet rs = ps.executeQuery();
					if(rs.next())
					{
						String vkn = String.valueOf(rs.getInt(1));
						String createDate = rs.getString(2);
						String id = String.valueOf(rs.getInt(3));
						String forumName = "";

						// id comes from getInt, so the concatenated query only ever receives a
						// decimal integer.
						ResultSet rsName = new NasResultSet(no.con).getResultSet("select"
						 + " field01"
						+" from prg_forums"
						+" where intfield01 = " + id );

						if(rsName.next())
						{
							forumName = rsName.getString(1);
						}
						rsName.close();

						StringBuffer mailText = new StringBuffer();
						mailText.append((String)no.global.get("FULLNAME"));
						try {
							// If the date cannot be parsed, the whole sentence with date and forum
							// name is skipped and the mail text starts with the full name alone.
							createDate = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase()).formatDateFromPostgres(createDate, true);
							mailText.append(" "+no.getCode("f027")+" "+createDate+" "+no.getCode("f128")+" \""+forumName+"\" "+no.getCode("f028")+".");
						} catch(ParseException pe) {}
						mailText.append("\n\n");
						mailText.append((String)no.user.get("rs1.prg_forum_entries.field02"));
						// neue Instanz
						ForumInform fi = new ForumInform(no.con);
						fi.setMessageId(vkn);
						fi.setForumId((String)no.user.get("forumid"));
						fi.initAdresses();
						fi.removePrivateMail( no.getUser() );
						fi.setMailSubject(new StringBuffer(((String)no.user.get("rs1.prg_forum_entries.field01")) ) );
						fi.setMailText(mailText );
						fi.setMailHeader("forum "+forumName );
						UserGroupHandle ugh = Factory.newUserGroupHandle( no.getLDAP() );
						// A missing or non-numeric smtpport is not an SQLException, so it reaches
						// the outer Exception handler and the redirect below is never set.
						fi.runInforming(ugh,no.getUserEmail() , no.getSmtpServer(), Integer.parseInt((String)no.global.get("smtpport")),no.getLanguage() );
						ugh.close();
					}
					rs.close();
					ps.close();
				} catch (SQLException se) {
					System.out.println("Error while getting vkn Id of Updated Message.");
				}

                // Reached only when no exception escaped; the redirect page then opens the edited
                // message in its forum.
                no.user.put("redirect-header", no.getCode("f025"));
                no.user.put("redirect-message", no.getCode("f026"));
                no.user.put("redirect", "forum/forum_message_show");
                no.user.put("nameValuePair", "&forumid=" + (String)no.user.get("forumid") + "&vkn=" + (String)no.user.get("vkn") );
                no.site = "redirect";
            }
            catch(ComfireMandatoryException cmf)
            {
                addErrorMessage(no, no.getCode("f002"));
            }
            catch(NullPointerException npe)
            {
                System.out.println("NullPointer in ForumMessage UPDATE.");
            }
            catch(Exception e)
            {
                System.out.println("Exception in ForumMessage UPDATE.");
            }
        }

        // Runs on every path, including failed updates, so the base class always finishes the
        // page.
        super.onBeforeHtmlLoad(no);
    }

     public void onAfterNASGetObject(nasObject no)
     {
         // wichtig für Editieren eines Beitrages
         if(no.name.equals("rs1.prg_forum_entries.field01") || no.name.equals("rs1.prg_forum_entries.field02"))
         {
             // Subject and text are passed through removeSpecialTags before they are shown in the
             // edit fields.
             no.value = TagConvert.removeSpecialTags(no.value);
         }
         else if(no.name.equals("SMILIES"))
         {
            // Both config values must be exactly "true"; a missing parameter or any other value
            // renders no smiley table.
            if(
		GlobalConfig.getParameter("forum_script_language") != null &&
		GlobalConfig.getParameter("activate_user_script_interface") != null && 
		GlobalConfig.getParameter("forum_script_language").equals("true")
		&& GlobalConfig.getParameter("activate_user_script_interface").equals("true") )
	     {
		 StringBuffer sb = new StringBuffer();
		 String temp = "";
		 sb.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\" height=\"100%\" class=\"lc\">\n");
		 // Twenty smileys, four per row: a row opens at 1, 5, 9, 13 and 17 and closes at 4, 8, 12,
		 // 16 and 20. Numbers up to 9 are zero-padded, so i=7 gives "07" and i=12 gives "12".
		 for(int i = 1; i<=20; i++)
		 {
	  			  if( i == 1 || i == 5 || i == 9 || i == 13 || i == 17)
		 			sb.append("<tr>\n");
		 			
		 			 if( i <= 9)
		 			 	temp = "0";
		 			 else
		 			 	temp = "";
		 		temp = temp + String.valueOf(i);
		 			sb.append("<td align=\"middle\" valign=\"center\" style=\"width:25px;height:25px\">\n");
		 			
		 			sb.append("<a href=\"javascript:addSmilie('"+temp+"')\">\n");
		 			
		 			sb.append("<img src=\""+no.imgDir+"/smilies/"+ temp +".gif\" alt=\"\" border=\"0\">\n");
		 			
		 			sb.append("</a></td>\n");
		 			
		 		if( i == 4 || i == 8 || i == 12 || i == 16 || i == 20)
		 			sb.append("</tr>\n");
		 }
		 sb.append("</table>\n");
		no.value = sb.toString();
	     }
	    else
	    	no.value = "";
         }
         else if(no.name.equals("TABLE_SPACER"))
	{
		// The spacer is 4 with the script interface on and 3 with it off.
		int space = 4;
		if(
			GlobalConfig.getParameter("forum_script_language") == null ||
			GlobalConfig.getParameter("activate_user_script_interface") == null ||
			!GlobalConfig.getParameter("forum_script_language").equals("true") ||
			!GlobalConfig.getParameter("activate_user_script_interface").equals("true") 
		)
		{
			--space;
		}
		no.value = String.valueOf(space);
	}
	else if(no.name.equals("BB_CODE"))
	{
		if(
			GlobalConfig.getParameter("forum_script_language") != null &&
			GlobalConfig.getParameter("activate_user_script_interface") != null && 
			GlobalConfig.getParameter("forum_script_language").equals("true") &&
			GlobalConfig.getParameter("activate_user_script_interface").equals("true")
		)
		{
			StringBuffer sb = new StringBuffer();

			sb.append("<tr>");
			sb.append("<td class=\"td-feld-inhalt\" style=\"width:250px\">&nbsp;</td>");
			sb.append("<td style=\"width:450px\">");
			sb.append("<input type=\"button\" value=\"http://\" title=\""+no.getCode("f065")+"\" onclick=\"makeLink(this.form)\">");
			sb.append("<input type=\"button\" value=\" @ \" title=\""+no.getCode("f066")+"\" onclick=\"makeEmail(this.form)\">");
			sb.append("<input type=\"button\" value=\" IMG \" title=\""+no.getCode("f067")+"\" onclick=\"makeImage(this.form)\">");
			sb.append("<input type=\"button\" value=\" B \" title=\""+no.getCode("f068")+"\" onclick=\"makeTextFormat(this.form, 'B')\">");
			sb.append("<input type=\"button\" value=\" I \" title=\""+no.getCode("f069")+"\" onclick=\"makeTextFormat(this.form, 'I')\">");
			sb.append("<input type=\"button\" value=\" U \" title=\""+no.getCode("f070")+"\" onclick=\"makeTextFormat(this.form, 'U')\">");
			sb.append("</td>");
			sb.append("<td style=\"width:100px\">&nbsp;</td>");
			sb.append("</tr>");

			no.value = sb.toString();
		}
		else
			no.value = "";
	}
         super.onAfterNASGetObject(no);
     }

	 /**
	  * The creator is bound as a LIKE pattern, so any % or _ in the username is treated as a
	  * wildcard.
	  */
	 private void deleteSeenMessages(String id, String creator, Connection con) throws SQLException
	 {
		 PreparedStatement ps = con.prepareStatement("delete from prg_forum_seen where object_id = ? AND username not like ?");
		 ps.setString(1, id);
		 ps.setString(2, creator);
		 ps.executeUpdate();
		 ps.close();
	 }

	 /**
	  * String.valueOf turns null into "null", which fails to parse, so null, blank and non-numeric
	  * ids all become an SQLException for the caller; " 42 " parses to 42.
	  */
	 private static long parseId(String value) throws SQLException
	 {
		 try {
			 return Long.parseLong(String.valueOf(value).trim());
		 } catch (NumberFormatException nfe) {
			 throw new SQLException("Invalid id: " + value);
		 }
	 }

}
