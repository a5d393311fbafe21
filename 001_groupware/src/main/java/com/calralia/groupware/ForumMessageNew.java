/*
 * Handles the new-message form of a forum, for new topics as well as replies. onBeforeHtmlLoad
 * first checks that the current user may post in the forum given by forumid, prefills a reply
 * subject, and on NAS_INSERT stores the entry, marks it as seen by its author, mails the forum's
 * recipients and redirects. The submessage value in no.user, the id of the message being answered,
 * decides throughout whether the page acts as a reply. onAfterNASGetObject then fills the form's
 * placeholders, such as the back link, the quoted old text and the optional smiley and formatting
 * controls.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.tag.TagConvert;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.StringTokenizer;

public class ForumMessageNew extends Management
{

    public ForumMessageNew()
    {
        super();
    }

    public void onBeforeHtmlLoad(nasObject no)
    {
		// only who may write in the forum posts in it (ForumShow offers the link only to them)
		try {
			// Denial and database errors both send the user to "nopriv" and return before
			// super.onBeforeHtmlLoad, so nothing below runs and no insert happens.
			if(!RightsHandle.hasAccess(no.con, "prg_forums", "prg_forum_mod", (String)no.user.get("forumid"), (String)no.global.get("NAS_USER"), (String)no.global.get("memberingroups"))) {
				no.site = "nopriv";
				return;
			}
		} catch (SQLException se) {
			no.site = "nopriv";
			return;
		}
		if(no.user.containsKey("initForumMessage"))
		{
			if(no.user.containsKey("submessage"))
			{
				try {
					// The reply subject gets "RE:" once: "Hello" becomes "RE:Hello", while "  RE:
					// Hello" is kept as it is because the check trims it first.
					PreparedStatement ps = no.con.prepareStatement("select field01 from prg_forum_entries where intfield01 = ?");
					ps.setLong(1, parseId((String)no.user.get("submessage")));
					ResultSet rs = ps.executeQuery();
					if(rs.next())
					{
						String temp = rs.getString(1);
						// wurde bereits eine Antwort geschrieben
						if( temp.trim().startsWith("RE:") )
							no.user.put("rs1.prg_forum_entries.field01", TagConvert.removeSpecialTags(temp));
						else
							no.user.put("rs1.prg_forum_entries.field01", "RE:"+TagConvert.removeSpecialTags(temp) );
					}
					rs.close();
					ps.close();
				} catch (SQLException se) {
					System.out.println("Error while getting name of last entry in form new message.");
				}
			}
			// damit Varriablen initialisiert sind
			no.user.put("information", "n");
		}

        if(no.user.containsKey("NAS_INSERT"))
        {
            // As with edits, the author stored in user_right is always the logged-in user.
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
						no.user.put("rs1.prg_forum_entries.field03", no.getUserEmail() );
					}
				}
			} catch(NullPointerException npe) {
				System.out.println("Error on checking eMail notification on Message Insert in Forum.");
			}
            // falls es eine Antwort auf einen Eintrag ist
            if(no.user.containsKey("submessage") && (String)no.user.get("submessage") != null && no.user.get("submessage").toString().length() > 0)
                no.user.put("rs1.prg_forum_entries.intfield03", (String)no.user.get("submessage") );
            try
            {
                // throws a NullPointerException if the insert marker has no value
                no.user.get("NAS_INSERT").toString();
                // doInsert returns the new entry's id, which is then used as the object id of the
                // seen row.
                InsertHandler ih = new InsertHandler(no);
                ih.init("serial_id","intfield01", no.user.get("META_INFO").toString());
                String uniqueID = ih.doInsert();
				
				// die neue Message ist nun von Ersteller als gelesen markiert
				try {
					// Marks the new entry as already read by its author; a failure here is only
					// logged and the insert still counts as done.
					PreparedStatement seen = no.con.prepareStatement("insert into prg_forum_seen (forum_id, object_id, username) VALUES (?, ?, ?)");
					seen.setString(1, (String)no.user.get("forumid"));
					seen.setString(2, uniqueID );
					seen.setString(3, (String)no.global.get("NAS_USER") );
					seen.executeUpdate();
					seen.close();
				
					// The global forumdataobjectseen entry is removed after the seen row is
					// written, so it is not reused for this user.
					if(no.global.containsKey("forumdataobjectseen"))
						no.global.remove("forumdataobjectseen");
				} catch(SQLException sqlseen){
					System.out.println("SQLException while inserting new message as seen for user.");
				}

				String forumName = "";
				try {
					// On any lookup failure forumName stays empty and the mail header becomes
					// "forum ".
					PreparedStatement ps = no.con.prepareStatement("select field01 from prg_forums where intfield01 = ?");
					ps.setLong(1, parseId((String)no.user.get("forumid")));
					ResultSet rs = ps.executeQuery();
					if(rs.next())
					{
						forumName = rs.getString(1);
					}
					rs.close();
					ps.close();
				} catch(SQLException sqle) {
					System.out.println("Error while getting Forum Name in New Message Forum.");
				}

				StringBuffer mailText = new StringBuffer();
				mailText.append(no.getCode("f029")+" "+ (String)no.global.get("FULLNAME"));
				try {
					// If getActDate throws ParseException, the sentence with date and forum name
					// is left out.
					String actDate = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase()).getActDate(true);
					mailText.append(" "+no.getCode("f030")+" "+actDate+" "+no.getCode("f130")+" \""+forumName+"\":");
				} catch(ParseException pe) {}
				mailText.append("\n\n");
				mailText.append((String)no.user.get("rs1.prg_forum_entries.field02"));

				ForumInform fi = new ForumInform(no.con);
				// For a new topic submessage is absent or empty, so that value is passed as the
				// message id.
				fi.setMessageId((String)no.user.get("submessage"));
				fi.setForumId((String)no.user.get("forumid"));
				fi.initAdresses();
				fi.removePrivateMail( no.getUser() );
				fi.setMailSubject(new StringBuffer(((String)no.user.get("rs1.prg_forum_entries.field01")) ) );
				fi.setMailText(mailText );
				fi.setMailHeader("forum "+forumName );
				UserGroupHandle ugh = Factory.newUserGroupHandle( no.getLDAP() );
				// A bad smtpport raises NumberFormatException, which the general Exception handler
				// catches, so no redirect is set even though the entry was already inserted.
				fi.runInforming(ugh, no.getUserEmail() , no.getSmtpServer(), Integer.parseInt((String)no.global.get("smtpport")),no.getLanguage());
				ugh.close();

                no.user.put("redirect-header", no.getCode("f016"));
                no.user.put("redirect-message", no.getCode("f017"));
                // A reply returns to the answered message, while a new topic returns to the forum
                // list, whose vkn parameter carries the forum id.
                if(no.user.containsKey("submessage") && (String)no.user.get("submessage") != null && no.user.get("submessage").toString().length() > 0)
                {
                    no.user.put("redirect", "forum/forum_message_show");
                    no.user.put("nameValuePair", "&forumid=" + ( (String)no.user.get("forumid") ) + "&vkn=" + ( (String)no.user.get("submessage") ));
                }
                else
                {
                    no.user.put("redirect", "forum/forum_show");
                    no.user.put("nameValuePair", "&vkn=" + ( (String)no.user.get("forumid") ) );
                }
                no.site = "redirect";
            }
            catch(ComfireMandatoryException cmf)
            {
                addErrorMessage(no, no.getCode("f002"));
            }
            catch(NullPointerException npe)
            {
                System.out.println("NullPointer in ForumMessage INSERT.");
            }
            catch(Exception e)
            {
                System.out.println("Exception in ForumMessage INSERT.");
            }
        }

        super.onBeforeHtmlLoad(no);
    }

     public void onAfterNASGetObject(nasObject no)
     {
         // Placeholders are filled only when the current site path ends with
         // forum/forum_message_new; on other pages only the base class handles them.
         if(no.site.endsWith("forum/forum_message_new"))
         {
             if(no.name.equals("LINK"))
             {
                 if(no.user.containsKey("submessage") && (String)no.user.get("submessage") != null && no.user.get("submessage").toString().length() > 0)
                 {
                     // Parameter values are URL-encoded, so a value "1 2" is sent as "1+2".
                     no.value = no.getUrl()+"?NAS_ID="+no.getId()+"&SITE=forum/forum_message_show&sessionID="+no.getId()+"&vkn="+ encodeParam((String)no.user.get("submessage")) +"&forumid="+ encodeParam((String)no.user.get("forumid")) ;
                 }
                 else
                     no.value = no.getUrl()+"?NAS_ID="+no.getId()+"&SITE=forum/forum_show&sessionID="+no.getId()+"&vkn="+ encodeParam((String)no.user.get("forumid")) ;
             }
             else if(no.name.equals("ZITAT"))
             {
                 // Without submessage the quote checkbox placeholder is left unchanged.
                 if(no.user.containsKey("submessage"))
                 {
                     no.value = "<tr><td class=\"td-feld-inhalt\" style=\"width:250px\">"+no.getCode("f052")+":</td><td style=\"width:450px\"><input type=\"checkbox\" name=\"zitat\" onClick=\"setText()\"></td><td style=\"width:100px\">&nbsp;</td></tr>";
                 }
             }
             else if(no.name.equals("OLDCONTENT"))
             {
                 if(no.user.containsKey("submessage"))
                 {
                     try {
                         // The old text is prepared for use inside a JavaScript string; each line
                         // is prefixed with ">" and lines are joined by the two characters
                         // backslash and n.
                         PreparedStatement ps = no.con.prepareStatement("select field02 from prg_forum_entries where intfield01 = ?");
                         ps.setLong(1, parseId((String)no.user.get("submessage")));
                         ResultSet rs = ps.executeQuery();
                         if(rs.next())
                         {
                             String temp = rs.getString(1);
							 String quotedLine = "";
                             if(temp.indexOf("\n") != -1)
							 {
								// StringTokenizer treats \r and \n as delimiters and skips empty
								// tokens, so "a\r\n\r\nb" becomes ">a\n>b\n" with blank lines
								// dropped and a trailing \n.
								StringTokenizer st = new StringTokenizer(temp, "\r\n");
								no.value = "";
								while(st.hasMoreTokens()) {
									quotedLine = (String)st.nextElement();
									// zweifache Maskierung von \" und ', / wegen </script> in der Seite
									quotedLine = TagConvert.replaceTag(quotedLine, "\\", "\\\\");
									quotedLine = TagConvert.replaceTag(quotedLine, "\"", "\\\"");
									quotedLine = TagConvert.replaceTag(quotedLine, "'", "\\'");
									quotedLine = TagConvert.replaceTag(quotedLine, "/", "\\/");
									no.value = no.value + ">"+ quotedLine+"\\n";
								}
							 }
							else
							 {
								// Backslashes are doubled first so that the backslashes added by
								// the next three replacements are not doubled again; "It's"
								// becomes It\'s and "a/b" becomes a\/b. A single line gets no
								// trailing \n.
								temp = TagConvert.replaceTag(temp, "\\", "\\\\");
								temp = TagConvert.replaceTag(temp, "\"", "\\\"");
								temp = TagConvert.replaceTag(temp, "'", "\\'");
								temp = TagConvert.replaceTag(temp, "/", "\\/");
								no.value = ">"+ temp;
							 }
                         }
                         rs.close();
                         ps.close();
                     } catch (SQLException se) {
                         System.out.println("Error while getting old content for forum message answer.");
                         no.value = "";
                     }
                 }
                 else
                    no.value = "";
             }
	     else if(no.name.equals("SMILIES"))
	     {
        	    // Same smiley grid as in the edit form: twenty two-digit numbered images in five
        	    // rows of four, shown only when both switches are "true".
        	    if(
				GlobalConfig.getParameter("forum_script_language") != null &&
				GlobalConfig.getParameter("activate_user_script_interface") != null && 
				GlobalConfig.getParameter("forum_script_language").equals("true")
				&& GlobalConfig.getParameter("activate_user_script_interface").equals("true") )
			     {
		 		StringBuffer sb = new StringBuffer();
		 		String temp = "";
		 		sb.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\" height=\"100%\" class=\"lc\">\n");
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
				// Starts at 5, loses one when the script interface is off and one more without
				// submessage, so the value lies between 3 and 5; a new topic with the interface on
				// gives 4.
				int space = 5;
				if(
					GlobalConfig.getParameter("forum_script_language") == null ||
					GlobalConfig.getParameter("activate_user_script_interface") == null ||
					!GlobalConfig.getParameter("forum_script_language").equals("true") ||
					!GlobalConfig.getParameter("activate_user_script_interface").equals("true") 
				)
				{
					--space;
				}
				if(!no.user.containsKey("submessage"))
					--space;
				no.value = String.valueOf(space);
			}
	     else if(no.name.equals("BB_CODE"))
	     {
		// The formatting button row appears only when both config parameters equal "true";
		// otherwise the placeholder becomes empty.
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
         }
         super.onAfterNASGetObject(no);
     }

     /**
      * null is encoded as the text "null"; the empty-string fallback covers only the checked
      * exception declared by URLEncoder.
      */
     private static String encodeParam(String value)
     {
         try {
             return URLEncoder.encode(String.valueOf(value), "UTF-8");
         } catch (UnsupportedEncodingException uee) {
             return "";
         }
     }

     /**
      * Same rule as in the edit form: null, blank or non-numeric ids become an SQLException, which
      * each caller handles in its own catch.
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
