/*
 * Renders one forum's thread list and handles the user's subscriptions ("abo" rows in
 * prg_forum_abo) to that forum, through hooks that the Management base class calls while it
 * processes a page template. onBeforeHtmlLoad runs first for a request. It keeps two session
 * objects in no.global tied to the forum id from the vkn request parameter: which threads are
 * expanded, and which messages the user has seen. It applies the open/close requests to that state
 * and carries out subscribe or unsubscribe requests, sending a notification mail for each.
 * onAfterNASGetObject then fills named template placeholders from that session state and the
 * database: the subscription box, the edit icons and the thread tree. The tree is built from
 * top-level entries (intfield03 null), and fillFolder recurses over replies whose intfield03 holds
 * their parent's intfield01.
 */
package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.MailHandle;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.html.Folder;
import com.calralia.tools.html.FolderNode;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Each overridden hook also calls the matching Management hook. onBeforeHtmlLoad calls it last;
 * onAfterNASGetObject and onFirstRepeatIsNull call it first.
 */
public class ForumShow extends Management
{
    /**
     * Scratch holder for the current reply id while getThreadCount and getNextMessages walk a
     * thread. It is instance state, so every call overwrites it. The local variables named temp in
     * onBeforeHtmlLoad and in the output branch hide it.
     */
    private String temp = "";

    public ForumShow()
    {
    }

    /**
     * Runs before the page is rendered. It brings the session folder and seen state in line with
     * the current forum and the request, then performs any ABO_INSERT or ABO_DELETE action on the
     * forum_show_abo site.
     */
    public void onBeforeHtmlLoad(nasObject no)
    {
        // Clears the forumdataobject session entry. From here on this page relies only on the
        // forumdataobjectfolder and forumdataobjectseen entries.
        no.global.remove("forumdataobject");

        ForumDataObjectFolder fdof;
        // Folder state is reused only while its forum id equals the current vkn. Switching to
        // another forum starts an empty state, so thread ids opened in one forum do not carry into
        // the next.
        if(!no.global.containsKey("forumdataobjectfolder"))
        {
            fdof = new ForumDataObjectFolder();
            fdof.setForumId( (String) no.user.get("vkn") );
        }
        else
        {
            fdof = (ForumDataObjectFolder)no.global.get("forumdataobjectfolder");
            if(!fdof.getForumId().equals( (String) no.user.get("vkn") ) )
            {
                fdof = new ForumDataObjectFolder();
                fdof.setForumId( (String) no.user.get("vkn") );
            }
        }

        // Seen state follows the same rule as the folder state. initSeenMessages reads the
        // database only when a new object is created, so the seen set stays as it was loaded until
        // the user changes forum. It is stored in the session right away, while the folder state
        // is stored only after the requested changes have been applied.
        ForumDataObjectSeen fdos;
        if(!no.global.containsKey("forumdataobjectseen"))
        {
            fdos = new ForumDataObjectSeen();
            fdos.setForumId( (String) no.user.get("vkn") );
            fdos.setUserName( (String) no.global.get("NAS_USER") );
            fdos.initSeenMessages(no.con);
            no.global.put("forumdataobjectseen", fdos);
        }
        else
        {
            fdos = (ForumDataObjectSeen)no.global.get("forumdataobjectseen");
            if(!fdos.getForumId().equals( (String) no.user.get("vkn") ) )
            {
                fdos = new ForumDataObjectSeen();
                fdos.setForumId( (String) no.user.get("vkn") );
                fdos.setUserName( (String) no.global.get("NAS_USER") );
                fdos.initSeenMessages(no.con);
                no.global.put("forumdataobjectseen", fdos);
            }
        }

        // Open-all and close-all take precedence over single open and close requests. If both
        // openallfolders and closeallfolders are present, open-all wins, because it is tested
        // first.
        if(no.user.containsKey("openallfolders") || no.user.containsKey("closeallfolders"))
        {
            if(no.user.containsKey("openallfolders"))
            {
                if(no.user.containsKey("vkn"))
                {
                    try
                    {
                        String temp = "";
                        // Selects every top-level entry of the forum (intfield03 null) and marks
                        // each id as an open folder. Replies need no marking, because fillFolder
                        // expands all levels below an open thread.
                        PreparedStatement ps = prepare(no.con, "select intfield01 " +
                                "from prg_forum_entries where intfield02 = ? and intfield03 is null",
                                new String[] { (String) no.user.get("vkn") });
                        ResultSet rs = ps.executeQuery();
                        while(rs.next())
                        {
                            temp = rs.getString(1);
                            // Rows with a null id are skipped, so no empty id ends up in the open
                            // set.
                            if(!rs.wasNull())
                            {
                                fdof.openFolder(temp);
                            }
                        }
                        // Closing the statement also closes its result set under JDBC.
                        ps.close();
                    }
                    catch(SQLException se)
                    {
                        // If the query fails part way, the folders opened before the failure stay
                        // open, and the state is still saved below.
                        System.out.println("Error while getting all messages for opening all threads in forum.");
                        System.out.println(se.getMessage());
                    }

                }
            }
            else if(no.user.containsKey("closeallfolders"))
            {
                // Clears every open folder, so each thread shows collapsed with its open link.
                fdof.closeAllFolders();
            }
        }
        else if(no.user.containsKey("openfolder") || no.user.containsKey("closefolder"))
        {
            if(no.user.containsKey("openfolder"))
            {
                // The parameter value is the thread id, taken from the openfolder link that
                // fillFolder builds for a collapsed thread.
                fdof.openFolder( (String)no.user.get("openfolder") );
            }
            else if(no.user.containsKey("closefolder"))
            {
                // The value comes from the closefolder link that fillFolder puts on an expanded
                // thread.
                fdof.closeFolder( (String) no.user.get("closefolder") );
            }
        }

        // Written back in every case, for both a reused and a new object, so the next request sees
        // the changes made above.
        no.global.put("forumdataobjectfolder", fdof);

        // Subscription actions are handled only on the forum_show_abo site. ABO_INSERT is checked
        // before ABO_DELETE, so if both are present only the insert runs.
        if(no.site.endsWith("forum/forum_show_abo"))
        {
            if(no.user.containsKey("ABO_INSERT"))
            {
                // A subscription needs the user's email address. Without one the f032 text is
                // reported and nothing is inserted.
                String email = no.getUserEmail();
                if(email !=null && email.length() > 0)
                {
                    NasResultSet nrs = new NasResultSet(no.con);
                    try
                    {
                        // An abo counts as already present when a row matches the forum, the
                        // user's login and the email together. Only the existence of a row is
                        // used.
                        PreparedStatement aps = prepare(no.con,
                            "select object_id from prg_forum_abo where ((forum_id = ?) AND (user_right like ?) AND (email like ?))",
                            new String[] { (String)no.user.get("vkn"), (String)no.global.get("NAS_USER"), email });
                        ResultSet rs = aps.executeQuery();
                        boolean aboExists = rs.next();
                        aps.close();

                        if(aboExists)
                        {
                            // A duplicate request adds the f031 text and inserts nothing.
                            this.addErrorMessage(no, no.getCode("f031"));
                        }
                        else
                        {
                            //preparedstatement hinzufügen
                            try
                            {
                                // The date expression from the SYSDATE setting in GlobalConfig is
                                // pasted into the SQL, so the database fills creating_date itself.
                                // The other five values are bound as parameters.
                                PreparedStatement ps = no.con.prepareStatement(new StringBuffer()
                                    .append("insert into prg_forum_abo (object_id, creating_date, ")
                                    .append("created_from, user_right, email, forum_id) VALUES (?, ")
                                    .append(GlobalConfig.getParameter("SYSDATE")).append(", ?, ?, ?, ?)").toString());
                                // The new object_id is taken from the serial_id sequence.
                                // created_from stores the full name, and user_right stores the
                                // login that the duplicate check and the abo lookups compare
                                // against.
                                ps.setString(1, nrs.getNextSequenceNumber("serial_id"));
                                ps.setString(2, (String)no.global.get("FULLNAME"));
                                ps.setString(3, (String)no.global.get("NAS_USER"));
                                ps.setString(4, email);
                                ps.setString(5, (String)no.user.get("vkn"));
                                ps.executeUpdate();
                                ps.close();


                                // The mail body runs: f036 text, the user's full name, f037 text,
                                // the forum name, f038 text, the email in parentheses, then f039
                                // text.
                                StringBuffer mailText = new StringBuffer();
                                mailText.append(no.getCode("f036"));
                                mailText.append( (String)no.global.get("FULLNAME") );
                                mailText.append(no.getCode("f037"));

                                String forumName = "";
                                // Looks up the forum name for the mail. If no forum row exists,
                                // the name stays empty and the mail is still sent.
                                PreparedStatement fps = prepare(no.con,
                                    "select field01 from prg_forums where intfield01 = ?",
                                    new String[] { (String)no.user.get("vkn") });
                                ResultSet rsx = fps.executeQuery();

                                if(rsx.next())
                                {
                                    forumName = rsx.getString(1);
                                }
                                fps.close();

                                mailText.append(forumName);
                                mailText.append(no.getCode("f038"));
                                mailText.append(new StringBuffer().append(" (").append(email).append(")")
                                    .append( no.getCode("f039") )
                                    .toString());

                                MailHandle mh = new MailHandle();
                                // The port is parsed from the smtpport session entry. A missing or
                                // non-numeric value throws, and that exception lands in the
                                // general catch below, after the row has already been inserted.
                                mh.setSmtp( no.getSmtpServer(), Integer.parseInt( (String) no.global.get("smtpport") ) );
                                mh.setLanguage(no.getLanguage());
                                mh.addHeader("X-SLOX-Notification", new StringBuffer("forum ").append(forumName).toString());
                                // The mail goes from the user's own address to that same address,
                                // confirming the subscription to the user.
                                mh.setFrom( no.getUserEmail() );
                                mh.addRecipient(email, email);
                                mh.setSubject( no.getCode("f035") );
                                mh.setText(mailText);
                                mh.sendMessage();

                                // The confirmation text f033 is shown through the same message
                                // call that the error texts use.
                                this.addErrorMessage(no, no.getCode("f033"));
                            }
                            catch(Exception sqlei)
                            {
                                System.out.println("Error while inserting new Abo in DB.");
                                this.addErrorMessage(no, no.getCode("f034"));
                            }
                        }
                    }
                    catch(SQLException se)
                    {
                        // This catch is reached only when the duplicate check fails. In that case
                        // nothing is inserted.
                        System.out.println("Error while getting Forum Abo List for User.");
                        System.out.println("New Abo not created.");
                        this.addErrorMessage(no, no.getCode("f034"));
                    }
                }
                else
                {
                    this.addErrorMessage(no, no.getCode("f032"));
                }
            }
            else if(no.user.containsKey("ABO_DELETE"))
            {
                //check user abo list
                HashSet allUserAbos = null;
                try
                {
                    allUserAbos = getUserAboList( (String) no.user.get("vkn"),
                        (String) no.global.get("NAS_USER"), no.con );
                }
                catch(SQLException sqle)
                {
                    // If the lookup fails, the set stays null and the delete is skipped, with
                    // nothing reported to the user.
                    allUserAbos = null;
                    System.out.println("Couldn't determine User Abos.");
                }

                //users delete only one of their own abos
                if(allUserAbos != null && allUserAbos.contains(no.user.get("aboid")))
                {
                    String email = no.getUserEmail();
                    String temp = (String)no.user.get("aboid");
                    // The delete runs only when the user has an email address, because a
                    // notification is sent afterwards. Without an address the abo stays in place.
                    if(email != null && email.length() > 0)
                    {
                        NasResultSet nrs = new NasResultSet(no.con);
                        try
                        {
                            String forumName = "";
                            ResultSet rs;
                            try
                            {
                                // The forum name is found through the abo row, so it has to be
                                // read before that row is deleted. Once the row is gone, the
                                // subquery would return nothing.
                                PreparedStatement nps = prepare(no.con,
                                    "select field01 from prg_forums " +
                                    "where intfield01 IN (select forum_id from prg_forum_abo " +
                                    "where object_id = ?)",
                                    new String[] { temp });
                                rs = nps.executeQuery();

                                if(rs.next())
                                {
                                    forumName = rs.getString(1);
                                }
                                nps.close();
                            }
                            catch(SQLException sqle)
                            {
                                System.out.println(new StringBuffer()
                                    .append("Error while getting Forum Name for Abo id ")
                                    .append(temp)
                                    .append(".")
                                    .toString());

                            }

                            // Deletes by object_id alone. The ownership check above is what limits
                            // this to the user's own abos.
                            PreparedStatement ps = no.con.prepareStatement(
                                "delete from prg_forum_abo where object_id = ?" );
                            ps.setString(1, temp);
                            ps.executeUpdate();
                            ps.close();

                            //hier mail versenden
                            StringBuffer mailText = new StringBuffer();
                            mailText.append( (String)no.global.get("FULLNAME") );
                            mailText.append( new StringBuffer().append(" ").append(no.getCode("f041"))
                                .append(" ").toString());

                            mailText.append(new StringBuffer().append("\"").append(forumName).append("\"").toString());

                            mailText.append(new StringBuffer().append(" ").append(no.getCode("f042")).append(".").toString());


                            MailHandle mh = new MailHandle();
                            mh.setSmtp( no.getSmtpServer(), Integer.parseInt( (String) no.global.get("smtpport") ) );
                            mh.setLanguage(no.getLanguage());
                            mh.addHeader("X-SLOX-Notification", new StringBuffer("forum ").append(forumName).toString());
                            mh.setFrom( email );
                            mh.addRecipient(email, email);
                            mh.setSubject( no.getCode("f040") );
                            mh.setText(mailText);
                            mh.sendMessage();
                        }
                        catch(Exception se)
                        {
                            System.out.println(new StringBuffer().append("Error while deleting Abo Number ")
                                .append(temp).toString());
                        }
                    }
                }
            }
        }

        // The base hook runs after the folder and seen state have been stored in the session.
        super.onBeforeHtmlLoad(no);
    }

    /**
     * Called once for each template object. no.name identifies the placeholder, and whatever is
     * left in no.value is what gets written. The folder and seen objects are read from the session
     * that onBeforeHtmlLoad filled. The output branch dereferences both of them, so it depends on
     * that hook having run for this request.
     */
    public void onAfterNASGetObject(nasObject no)
    {
        super.onAfterNASGetObject(no);
        ForumDataObjectFolder fdof = (ForumDataObjectFolder)no.global.get("forumdataobjectfolder");
        ForumDataObjectSeen fdos = (ForumDataObjectSeen)no.global.get("forumdataobjectseen");

        // The forum title taken from the rs1 result set has special tags removed before it is
        // displayed.
        if(no.name.equals("rs1.prg_forums.field01"))
        {
            no.value = TagConvert.removeSpecialTags(no.value);
        }

        if(no.site.endsWith("forum/forum_show_abo"))
        {
            // The ANZEIGE placeholder shows the f049 text with the user's email when any abo row
            // exists for this forum and login. Otherwise it shows f047 with the email. Unlike the
            // duplicate check on insert, this query does not compare the email.
            if(no.name.equals("ANZEIGE"))
            {
                try
                {
                    PreparedStatement ps = prepare(no.con,
                       "select object_id from prg_forum_abo where ((forum_id = ?) AND (user_right like ?))",
                       new String[] { (String)no.user.get("vkn"), (String)no.global.get("NAS_USER") });
                    ResultSet rs = ps.executeQuery();

                    if(rs.next())
                    {
                        rs.getLong(1);
                        String email = no.getUserEmail();
                        no.value = new StringBuffer().append("<table cellpadding=\"5\" cellspacing=\"0\" border=\"0\"><tr>")
                            .append("<td class=\"td-feld-inhalt\">")
                            .append( no.getCode("f049") )
                            .append("<BR><BR></td>").append("</tr><tr>")
                            .append("<td align=\"center\">").append(email).append("&nbsp;</td>").append("</tr></table>")
                            .toString();
                    }
                    else
                    {
                        no.value = new StringBuffer().append("<table cellpadding=\"5\" cellspacing=\"0\" border=\"0\"><tr>")
                            .append("<td class=\"td-feld-inhalt\">")
                            .append( no.getCode("f047") )
                            .append("<BR><BR></td>").append("</tr><tr>")
                            .append("<td align=\"center\">").append(no.getUserEmail()).append("&nbsp;</td>").append("</tr></table>")
                            .toString();
                    }
                    ps.close();
                }
                catch(SQLException se)
                {
                    System.out.println( "Error while getting Abos." );
                }
            }
            else if(no.name.equals("BUTTON_ANZEIGE"))
            {
                try
                {
                    PreparedStatement ps = prepare(no.con,
                        "select object_id from prg_forum_abo where ((forum_id = ?) AND (user_right like ?))",
                        new String[] { (String)no.user.get("vkn"), (String)no.global.get("NAS_USER") });
                    ResultSet rs = ps.executeQuery();

                    if(rs.next())
                    {
                        long subscriptionId = rs.getLong(1);
                        no.value = new StringBuffer().append("<INPUT TYPE=\"HIDDEN\" NAME=\"aboid\" VALUE=\"")
                            .append(String.valueOf(subscriptionId))
                            .append("\">")
                            .append("<input type=\"SUBMIT\" class=\"button-submit\"").append(" NAME=\"ABO_DELETE\" VALUE=\"")
                            .append(no.getCode("f050")).append("\">").toString();
                    }
                    else
                    {
                        no.value = new StringBuffer().append("<input type=\"SUBMIT\" class=\"button-submit\" NAME=")
                           .append("\"ABO_INSERT\" VALUE=\"")
                           .append(no.getCode("f048")).append("\">").toString();
                    }
                    ps.close();
                }
                catch(SQLException se)
                {
                    // On a query failure no.value is left untouched.
                    System.out.println( "Error while getting Abos." );
                }
            }
        }

        // Both the plain list site and the subscription site show the edit icons and the thread
        // tree.
        if(no.site.endsWith("forum/forum_show") || no.site.endsWith("forum/forum_show_abo"))
        {
            // Builds the icon row. A new-entry icon appears when RightsHandle grants prg_forum_mod
            // access. Edit and delete icons are added only when the forum's user_right equals the
            // login.
            if(no.name.equals("EDIT_BUTTON"))
            {
                try
                {
                    String owner = "";
                    PreparedStatement ps = prepare(no.con, "select user_right from prg_forums where intfield01 = ?",
                        new String[] { no.user.get("vkn").toString() });
                    ResultSet rs = ps.executeQuery();

                    // owner stays empty when no forum row matches vkn.
                    if(rs.next())
                    {
                        owner = rs.getString(1);
                    }
                    ps.close();

                    //Create new Entry authorisation.
                    try
                    {
                        // The access check receives the forum id, the login and the memberingroups
                        // session value.
                        if(RightsHandle.hasAccess(no.con, "prg_forums", "prg_forum_mod", (String)no.user.get("vkn"), (String)no.global.get("NAS_USER"), (String)no.global.get("memberingroups") ) )
                        {
                            no.value = new StringBuffer().append("<a href=\"").append(no.getUrl()).append("?NAS_ID=")
                                .append(no.getId()).append("&SITE=forum/forum_message_new&sessionID=").append(no.getId())
                                .append("&forumid=").append(no.user.get("vkn").toString())
                                .append("&initForumMessage=true\"><img src=\"").append(nasObject.imgDir)
                                .append("/icons/item_new.png\" alt=\"")
                                .append(no.getCode("f018")).append("\" title=\"").append(no.getCode("f018")).append("\" border=\"0\"></a>")
                                .append("&nbsp;&nbsp;&nbsp;").toString();
                        }
                        else
                        {
                            no.value = "";
                        }
                    }
                    catch(SQLException sea)
                    {
                        // A failed rights check clears only the new-entry icon. The owner
                        // comparison still runs afterwards and can add the edit and delete icons.
                        System.out.println("Error while checking if User has access to edit Forum.");
                        no.value = "";
                    }


                    // The edit and delete links are appended to whatever no.value already holds,
                    // so the new-entry icon from above is kept in front of them.
                    if(owner.equals(no.global.get("NAS_USER").toString()))
                    {
                        no.value = new StringBuffer().append(no.value).append("<a href=\"").append(no.getUrl()).append("?NAS_ID=").append(no.getId())
                            .append("&SITE=forum/forum_new&sessionID=").append(no.getId())
                            .append("&vkn=").append(no.user.get("vkn").toString())
                            .append("\"><img src=\"")
                            .append(nasObject.imgDir).append("/icons/item_edit.png\" alt=\"")
                            .append(no.getCode("f019")).append("\" title=\"").append(no.getCode("f019")).append("\" border=\"0\"></a>&nbsp;&nbsp;&nbsp;").toString();

                        no.value = new StringBuffer().append(no.value).append("<a href=\"").append(no.getUrl()).append("?NAS_ID=").append(no.getId())
                            .append("&SITE=forum/forum_delete&sessionID=").append(no.getId())
                            .append("&vkn=").append(no.user.get("vkn").toString())
                            .append("\"><img src=\"")
                            .append(nasObject.imgDir).append("/icons/item_delete.png\" alt=\"")
                            .append(no.getCode("f055")).append("\" title=\"").append(no.getCode("f055")).append("\" border=\"0\"></a>&nbsp;&nbsp;&nbsp;").toString();
                    }
                }
                catch(SQLException sqle)
                {
                    // A failed owner lookup skips the whole icon row.
                    System.out.println("Error while checking if User is allowed to edit Forum.");
                    no.value = "";
                }
            }
            else if(no.name.equals("output"))
            {
                // The root carries the connector images and the heading row. Its four heading
                // cells (spacer, f023 heading, spacer, f024 heading) line up with the four end
                // cells each entry gets (spacer, author, spacer, date). That puts f023 above the
                // author column and f024 above the date column.
                Folder root = new Folder();
                root.setLineImage( new StringBuffer().append(nasObject.imgDir).append("directory/menu_line.png").toString() );
                root.setRootImage( new StringBuffer().append(nasObject.imgDir).append("directory/menu_root.png").toString() );
                root.setEmptyImage( new StringBuffer().append(nasObject.imgDir).append("directory/empty.png").toString() );
                root.setTDAttributes("nowrap valign=\"top\" class=\"td-forum-liste\"");
                root.setTRAttributes("height=\"1\"");

                root.addTitleEndTD( new StringBuffer()
                    .append("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\"><img src=\"")
                    .append(nasObject.imgDir).append("directory/empty.png\" height=\"1\" width=\"20\" alt=\"\" title=\"\"></td>")
                    .toString());

                root.addTitleEndTD( new StringBuffer()
                    .append("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\"><b>")
                    .append(no.getCode("f023"))
                    .append("</b></td>").toString());

                root.addTitleEndTD( new StringBuffer()
                    .append("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\"><img src=\"")
                    .append(nasObject.imgDir).append("directory/empty.png\" height=\"1\" width=\"20\" alt=\"\" title=\"\"></td>")
                    .toString());

                root.addTitleEndTD( new StringBuffer()
                    .append("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\"><b>")
                    .append(no.getCode("f024"))
                    .append("</b></td>").toString());

                // first is the node that holds every top-level thread as a subfolder. Its
                // tline/lline images also serve as the template that each thread node is cloned
                // from.
                FolderNode first = new FolderNode();
                first.setFolder();
                first.setMiddleFolderImageClosed(new StringBuffer().append(nasObject.imgDir).append("directory/menu_tline.png").toString());
                first.setEndFolderImageClosed(new StringBuffer().append(nasObject.imgDir).append("directory/menu_lline.png").toString());
                first.setMiddleFolderImageOpen(new StringBuffer().append(nasObject.imgDir).append("directory/menu_tline.png").toString());
                first.setEndFolderImageOpen(new StringBuffer().append(nasObject.imgDir).append("directory/menu_lline.png").toString());
                first.setMiddleEntryImage(new StringBuffer().append(nasObject.imgDir).append("directory/menu_tline.png").toString());
                first.setEndEntryImage(new StringBuffer().append(nasObject.imgDir).append("directory/menu_lline.png").toString());
                root.setRoot(first);

                FolderNode temp;

                try
                {
                    // Top-level entries of the forum, newest first. Their replies are added by
                    // fillFolder.
                    PreparedStatement eps = prepare(no.con,
                        "select intfield01, field01, creating_date, created_from from prg_forum_entries where intfield02 = ?" +
                        " and intfield03 is null order by creating_date desc",
                        new String[] { (String) no.user.get("vkn") });
                    ResultSet rs = eps.executeQuery();
                    while(rs.next())
                    {
                        // A null title is shown as empty text and logged. Any other title has
                        // special tags removed, because it is placed inside HTML.
                        String title = rs.getString(2);
                        if(rs.wasNull())
                        {
                            title = "";
                            System.out.println("Empty forum title in database.");
                        }
                        else title = TagConvert.removeSpecialTags(title);

                        // A null id leaves the title as plain text without a link, and 0 is used
                        // as the parent id when replies are looked up below.
                        int id = rs.getInt(1);
                        if(rs.wasNull())
                        {
                            id = 0;
                            System.out.println("Empty id for forum entry in database.");
                        }
                        else
                        {
                            //Seen messages get the forum-read-no style, unseen ones forum-read-yes.
                            if(fdos.getSeenMessages().contains(String.valueOf(id)))
                            {
                                // The named anchor lets the #id fragment in fillFolder's open and
                                // close links scroll back to this thread. getThreadCount appends
                                // the reply counts as (total/unseen).
                                title = new StringBuffer()
                                    .append("<a name=\"").append(id)
                                    .append("\">&nbsp;</a><a href=\"").append(no.getUrl()).append("?sessionID=")
                                    .append(no.getId()).append("&NAS_ID=").append(no.getId())
                                    .append("&SITE=forum/forum_message_show&forumid=")
                                    .append( (String) no.user.get("vkn") ).append("&vkn=").append(id).append("\" class=\"forum-read-no\">")
                                    .append(title).append("</a>&nbsp;").append(getThreadCount(id, no, fdos)).toString();
                            }
                            else
                            {
                                title = new StringBuffer()
                                    .append("<a name=\"").append(id)
                                    .append("\">&nbsp;</a><a href=\"").append(no.getUrl()).append("?sessionID=")
                                    .append(no.getId()).append("&NAS_ID=").append(no.getId())
                                    .append("&SITE=forum/forum_message_show&forumid=")
                                    .append( (String) no.user.get("vkn") ).append("&vkn=").append(id).append("\" class=\"forum-read-yes\">")
                                    .append(title).append("</a>&nbsp;").append(getThreadCount(id, no, fdos)).toString();
                            }
                        }

                        // A null date shows as a blank cell. The date is formatted with the page
                        // language in lower case and upper case. If parsing fails, the raw
                        // database text is kept.
                        String creatingDate = rs.getString(3);
                        if(rs.wasNull()) creatingDate = "&nbsp;";
                        else
                        {
                            try
                            {
                                creatingDate = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase())
                                    .formatDateFromPostgres(creatingDate, true);

                            }
                            catch(ParseException pe)
                            {
                            }
                        }

                        // A null author shows as a blank cell. Any other author has special tags
                        // removed.
                        String createdFrom = rs.getString(4);
                        if(rs.wasNull()) createdFrom = "&nbsp;";
                        else
                        {
                            createdFrom = TagConvert.removeSpecialTags(createdFrom);
                        }

                        //FolderNode clone with images.
                        temp = first.cloneWithImages();
                        temp.setEntryText(title);
                        // The four end cells are spacer, author, spacer and date, matching the
                        // heading cells on the root.
                        temp.addEndTD(new StringBuffer()
                            .append("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\"><img src=\"")
                            .append(nasObject.imgDir).append("directory/empty.png\" height=\"1\" width=\"20\" alt=\"\" title=\"\"></td>")
                            .toString());
                        temp.addEndTD(new StringBuffer()
                            .append("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\">")
                            .append(createdFrom).append("</td>")
                            .toString());
                        temp.addEndTD(new StringBuffer()
                            .append("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\"><img src=\"")
                            .append(nasObject.imgDir).append("directory/empty.png\" height=\"1\" width=\"20\" alt=\"\" title=\"\"></td>")
                            .toString());
                        temp.addEndTD(new StringBuffer()
                            .append("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\">")
                            .append(creatingDate).append("</td>")
                            .toString());
                        // The thread node is attached before its replies are filled in. fillFolder
                        // turns it into a folder, sets its link and adds children to it.
                        first.addSubFolder(temp);
                        //Ab hier rekursiv alles fitzen
                        //ID muss übergeben werden damit man weiß wo man einhaken kann!
                        fillFolder(no, temp, id, (String) no.user.get("vkn"), true, fdof.getOpenFolders(), fdos);
                        // The plus and minus images are set after fillFolder returns. Replies are
                        // cloned from this node inside fillFolder, so they copy the tline/lline
                        // images it had before these setters run.
                        temp.setMiddleFolderImageClosed(new StringBuffer().append(nasObject.imgDir).append("directory/menu_plus.png").toString());
                        temp.setEndFolderImageClosed(new StringBuffer().append(nasObject.imgDir).append("directory/menu_plus_end.png").toString());
                        temp.setMiddleFolderImageOpen(new StringBuffer().append(nasObject.imgDir).append("directory/menu_minus.png").toString());
                        temp.setEndFolderImageOpen(new StringBuffer().append(nasObject.imgDir).append("directory/menu_minus_end.png").toString());
                        temp.setMiddleEntryImage(new StringBuffer().append(nasObject.imgDir).append("directory/menu_tline.png").toString());
                        temp.setEndEntryImage(new StringBuffer().append(nasObject.imgDir).append("directory/menu_lline.png").toString());
                    }
                    eps.close();
                }
                catch(SQLException se)
                {
                    System.out.println("Error while getting forum entries from database.");
                    addErrorMessage(no, "Fehler");
                }

                no.value = "";
                try
                {
                    root.putFolders2(no.out);
                }
                catch(IOException ie)
                {
                    System.out.println("Error while putting Folders on page.");
                }
            }
        }
    }

    /**
     * When the rs2 repeat on the subscription site has no rows, it shows the f045 text in a single
     * row spanning two columns.
     */
    public void onFirstRepeatIsNull(nasObject no)
    {
        super.onFirstRepeatIsNull(no);
        if(no.site.endsWith("forum/forum_show_abo") && no.resultSetName.equals("rs2") )
        {
            no.onFirstRepeatIsNull = new StringBuffer().append("<tr><td colspan=\"2\" class=\"td-back-dc\">")
               .append( no.getCode("f045") ).append("</td></tr>").toString();
        }
    }

    //HashSet open enthält alle Folder die geöffnet sind.
    private void fillFolder(nasObject no, FolderNode root, int id, String vkn, boolean oben, HashSet open,
        ForumDataObjectSeen fdos)
        throws SQLException
    {
        //create temp resultset and go on

        PreparedStatement ps = prepare(no.con,
            "select intfield01, field01, creating_date, created_from from prg_forum_entries where intfield02 = ?" +
            " and intfield03 = ? order by creating_date desc",
            new String[] { vkn, String.valueOf(id) });
        // Loads the direct replies of entry id in forum vkn, newest first, for the node root. With
        // no rows the loop never runs, root stays a plain entry and it gets no link.
        ResultSet rs = ps.executeQuery();

        while(rs.next())
        {
            // Any reply at all turns root into a folder.
            root.setFolder();
            // A top-level thread that is not in the open set becomes a collapsed folder whose link
            // opens it. For example, thread 17 gets ...&openfolder=17#17. rs.last() moves to the
            // final row, so the next call to next() returns false and no replies are added. This
            // needs the scrollable result set that prepare creates.
            if(oben && !open.contains(String.valueOf(id)))
            {
                root.setHREF(
                    new StringBuffer()
                    .append(no.getUrl())
                    .append("?sessionID=")
                    .append(no.getId())
                    .append("&NAS_ID=")
                    .append(no.getId())
                    .append("&SITE=")
                    .append("forum/forum_show&vkn=")
                    .append(vkn)
                    .append("&openfolder=")
                    .append(String.valueOf(id))
                    .append("#")
                    .append(String.valueOf(id))
                    .toString()
                );
                rs.last();
                continue;
            }
            else
            {
                // An open top-level thread gets a closefolder link, set again on each row with the
                // same value. Deeper levels (oben false) never get a link and are always fully
                // expanded, so only whole threads can be collapsed.
                if(oben)
                {
                    root.setHREF(
                        new StringBuffer()
                        .append(no.getUrl())
                        .append("?sessionID=")
                        .append(no.getId())
                        .append("&NAS_ID=")
                        .append(no.getId())
                        .append("&SITE=")
                        .append("forum/forum_show&vkn=")
                        .append(vkn)
                        .append("&closefolder=")
                        .append(String.valueOf(id))
                        .append("#")
                        .append(String.valueOf(id))
                        .toString()
                    );
                }
                String title = rs.getString(2);
                if(rs.wasNull())
                {
                    title = "";
                    System.out.println("Empty forum title in database.");
                }
                else title = TagConvert.removeSpecialTags(title);

                int actid = rs.getInt(1);
                if(rs.wasNull())
                {
                    id = 0;
                    System.out.println("Empty id for forum entry in database.");
                }
                else
                {
                    // Replies use the same read-style rule as threads, but they get no anchor and
                    // no count. A leading &nbsp; gives the link some space after the connector
                    // image.
                    if(fdos.getSeenMessages().contains(String.valueOf(actid)))
                    {
                        title = new StringBuffer()
                            .append("&nbsp;<a href=\"").append(no.getUrl()).append("?sessionID=")
                            .append(no.getId()).append("&NAS_ID=").append(no.getId())
                            .append("&SITE=forum/forum_message_show&forumid=")
                            .append(vkn).append("&vkn=").append(actid).append("\" class=\"forum-read-no\">")
                            .append(title).append("</a>").toString();
                    }
                    else
                    {
                        title = new StringBuffer()
                            .append("&nbsp;<a href=\"").append(no.getUrl()).append("?sessionID=")
                            .append(no.getId()).append("&NAS_ID=").append(no.getId())
                            .append("&SITE=forum/forum_message_show&forumid=")
                            .append(vkn).append("&vkn=").append(actid).append("\" class=\"forum-read-yes\">")
                            .append(title).append("</a>").toString();
                    }
                }

                String creatingDate = rs.getString(3);
                if(rs.wasNull()) creatingDate = "&nbsp;";
                else
                {
                    try
                    {
                        creatingDate = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase())
                            .formatDateFromPostgres(creatingDate, true);
                    }
                    catch(ParseException pe)
                    {
                    }
                }

                String createdFrom = rs.getString(4);
                if(rs.wasNull()) createdFrom = "&nbsp;";
                else
                {
                    createdFrom = TagConvert.removeSpecialTags(createdFrom);
                }

                // Each reply is cloned from its parent node, so it takes on the parent's images at
                // this point.
                FolderNode temp = root.cloneWithImages();
                temp.setEntryText(title);
                temp.addEndTD(new StringBuffer()
                    .append("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\"><img src=\"")
                    .append(nasObject.imgDir).append("directory/empty.png\" height=\"1\" width=\"20\" alt=\"\" title=\"\"></td>")
                    .toString());
                temp.addEndTD(new StringBuffer()
                    .append("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\">")
                    .append(createdFrom).append("</td>")
                    .toString());
                temp.addEndTD(new StringBuffer()
                    .append("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\"><img src=\"")
                    .append(nasObject.imgDir).append("directory/empty.png\" height=\"1\" width=\"20\" alt=\"\" title=\"\"></td>")
                    .toString());
                temp.addEndTD(new StringBuffer()
                    .append("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\">")
                    .append(creatingDate).append("</td>")
                    .toString());
                root.addSubFolder(temp);
                // Recursion depth follows the reply nesting. Each level keeps its own statement
                // open until its loop ends, so a thread nested n levels deep holds n+1 statements
                // open at its deepest point.
                fillFolder(no, temp, actid, vkn, false, open, fdos);
            }
        }
        ps.close();
    }

    /**
     * Returns the object_ids of the user's abos in the forum, turned into strings with
     * String.valueOf(int) so they can be compared with the aboid request value. The set is empty
     * when the user has none. The email is not part of the match.
     */
    private HashSet getUserAboList(String forumId, String userName, Connection con) throws SQLException
    {
        HashSet retval = new HashSet();
        PreparedStatement ps = prepare(con,
            "select object_id from prg_forum_abo where ((forum_id = ?) AND (user_right like ?))",
            new String[] { forumId, userName });
        ResultSet rs = ps.executeQuery();

        while(rs.next())
        {
            retval.add(String.valueOf(rs.getInt(1)));
        }
        ps.close();

        return retval;
    }

    /**
     * Binds every parameter as a string, in order, starting at index 1. The statements are
     * scroll-insensitive and read-only because fillFolder calls rs.last(), and a forward-only
     * result set rejects that call.
     */
    private PreparedStatement prepare(Connection con, String sql, String[] params) throws SQLException
    {
        PreparedStatement ps = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        for(int i = 0; i < params.length; i++)
        {
            ps.setString(i + 1, params[i]);
        }
        return ps;
    }

    /**
     * Walks up the parent chain through intfield03 until it reaches an entry with a null parent or
     * an id with no row, and returns that id. For example, 30 with parent 12, where 12 has a null
     * parent, returns "12". Each step opens and closes its own statement.
     */
    private String getThreadId(String id, nasObject no) throws SQLException
    {
        long temp = 0L;
        while(true)
        {
            PreparedStatement ps = prepare(no.con, "select intfield03 from prg_forum_entries where intfield01 = ?",
                new String[] { id });
            ResultSet rs = ps.executeQuery();

            if(rs.next())
            {
                temp = rs.getLong(1);
                boolean isNull = rs.wasNull();
                ps.close();
                if(isNull) return id;
                id = String.valueOf(temp);
            }
            else
            {
                ps.close();
                return id;
            }
        }
    }

    /**
     * Counts every reply below a thread at any depth, not counting the thread entry itself, and
     * returns "(total/unseen)". For example, replies 5 and 6, with 9 replying to 6, give the set
     * {5, 6, 9}. If only 6 has been seen, the result is "(3/2)". On an SQL error it returns an
     * empty string, so the title is shown without a count.
     */
    private String getThreadCount(int threadId, nasObject no, ForumDataObjectSeen fdos)
    {
        NasResultSet nrs = new NasResultSet(no.con);
        HashSet messageCount = new HashSet();
        int seenMessages = 0;
        try
        {
            // The id is an int turned into decimal text, and it is placed into the SQL through
            // NasResultSet.
            ResultSet rs = nrs.getResultSet(new StringBuffer()
                .append("select intfield01 from prg_forum_entries where intfield03 = ")
                .append( String.valueOf(threadId) ).toString());
            while(rs.next())
            {
                temp = String.valueOf(rs.getInt(1));
                if(!rs.wasNull())
                {
                    // The HashSet counts each id once, even if a walk reaches it twice.
                    messageCount.add(temp);
                    getNextMessages(temp, messageCount, nrs);
                }
            }
        }
        catch(SQLException se)
        {
            System.out.println(
                new StringBuffer()
                    .append("Error while getting Message Count in Thread no. ")
                    .append( String.valueOf(threadId) )
                    .append(".")
                    .toString());
            return "";
        }

        // Counts how many of the collected ids are in the session's seen set. The unseen figure is
        // the total minus that count.
        Iterator it = messageCount.iterator();
        while(it.hasNext())
        {
            if(fdos.getSeenMessages().contains(String.valueOf(it.next())))
            {
                seenMessages += 1;
            }
        }

        return new StringBuffer()
            .append("(")
            .append(String.valueOf(messageCount.size()))
            .append("/")
            .append(String.valueOf(messageCount.size() - seenMessages))
            .append(")")
            .toString();
    }

    /**
     * Depth-first step for getThreadCount: it adds each child of messageId and then descends into
     * it, so all descendants end up in messageCount.
     */
    private void getNextMessages(String messageId, HashSet messageCount, NasResultSet nrs)
        throws SQLException
    {
        ResultSet rs = nrs.getResultSet(new StringBuffer()
            .append("select intfield01 from prg_forum_entries where intfield03 = ")
            .append(messageId)
            .toString());
        while(rs.next())
        {
            // The shared temp field is overwritten inside the recursive call, but each loop pass
            // reads a new value from the row before using it, so the value passed down and added
            // is always the current row's id.
            temp = String.valueOf(rs.getInt(1));
            if(!rs.wasNull())
            {
                messageCount.add(temp);
                getNextMessages(temp, messageCount, nrs);
            }
        }
    }
}
