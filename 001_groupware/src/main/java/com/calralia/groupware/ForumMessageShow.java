package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.ForumScriptParser;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.html.Folder;
import com.calralia.tools.html.FolderNode;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Hashtable;

public class ForumMessageShow extends Management {

    public void onBeforeHtmlLoad(nasObject nas) {
        nas.global.remove("forumdataobject");
        if(!nas.global.containsKey("forumdataobjectseen")) {
            ForumDataObjectSeen fdos = new ForumDataObjectSeen();
            fdos.setForumId((String)nas.user.get("forumid"));
            fdos.setUserName((String)nas.global.get("NAS_USER"));
            fdos.initSeenMessages(nas.con);
            nas.global.put("forumdataobjectseen",fdos);
        } else {
            ForumDataObjectSeen fdos = (ForumDataObjectSeen)nas.global.get("forumdataobjectseen");
            if (!fdos.getForumId().equals((String)nas.user.get("forumid"))) {
                fdos = new ForumDataObjectSeen();
                fdos.setForumId((String)nas.user.get("forumid"));
                fdos.setUserName((String)nas.global.get("NAS_USER"));
                fdos.initSeenMessages(nas.con);
                nas.global.put("forumdataobjectseen",fdos);
            }
        }
        super.onBeforeHtmlLoad(nas);
    }
    
    public void onAfterNASGetObject (nasObject nas) {
        ForumDataObjectSeen fdos = (ForumDataObjectSeen)nas.global.get("forumdataobjectseen");
        if (nas.site.endsWith("forum/forum_message_show")) {
            if(nas.name.equals("THREAD")) {
                nas.value = nextThread(nas, false) +
                            "&nbsp;&nbsp;&nbsp;" + nextThread(nas, true);
            } else if(nas.name.equals("rs1.prg_forum_entries.creating_date")){
                try {
                    nas.value = new FormatDate((nas.getLanguage()).toLowerCase(), (nas.getLanguage()).toUpperCase()).formatDateFromPostgres(nas.value, true);
                }
                catch (ParseException pe) {
                    //cant' format value. just show unformatted in HTML
                }
            } else if(nas.name.equals("rs1.prg_forum_entries.field01")){
                nas.value = TagConvert.removeSpecialTags(nas.value);
            } else if(nas.name.equals("rs1.prg_forum_entries.field02")){
                if (GlobalConfig.getParameter("forum_script_language") != null && GlobalConfig.getParameter("forum_script_language").equals("true")) {
                    nas.value = TagConvert.replaceTag(nas.value, "<", "&lt;");
                    nas.value = TagConvert.replaceTag(nas.value, ">", "&gt;");
                    nas.value = TagConvert.replaceTag(nas.value, "'", "&#39;");
                    nas.value = TagConvert.replaceTag(nas.value, "\u20AC", "&euro;");
                    ForumScriptParser fsp = new ForumScriptParser();
                    fsp.setText(nas.value);
                    fsp.parseText();
                    nas.value = fsp.getParsedText();
                    fsp.finalize();
                    fsp = null;
                    nas.value = TagConvert.replaceTag(nas.value, "\n", "<BR>");
                } else {
                    nas.value = TagConvert.removeSpecialTags(nas.value);
                    nas.value = TagConvert.replaceTag(nas.value, "\n", "<BR>");
                }
            } else if(nas.name.equals("rs1.prg_forum_entries.created_from")) {
                nas.value=TagConvert.removeSpecialTags(nas.value);
            } else if(nas.name.equals("EDIT_BUTTON")) {
                NasResultSet nrs = new NasResultSet(nas.con);
                try {
                if( RightsHandle.hasAccess(nas.con,"prg_forums","prg_forum_mod",(String)nas.user.get("forumid"),(String)nas.global.get("NAS_USER"), (String)nas.global.get("memberingroups"))) {
                    nas.value = "<a href=\"" + nas.getUrl() +"?NAS_ID=" +
                    nas.getId() +
                    "&SITE=forum/forum_message_new&sessionID=" +
                    nas.getId() + "&forumid=" + nas.user.get("forumid").toString() +"&submessage="+toSqlNumber((String)nas.user.get("vkn"))+ "&initForumMessage=true\">" +
                    "<img src=\"" + nasObject.imgDir + "/icons/item_new.png\" alt=\"" + nas.getCode("f021") + "\" title=\"" + nas.getCode("f021") + "\" border=\"0\"></a>&nbsp;&nbsp;";
                } else {
                    nas.value = "";
                }
                } catch (SQLException sqle) {
                    System.out.println("Error while checking if User is allowed to edit Forum.");
                    nas.value = "";
                }
                //show "edit message" button
                try {
                ResultSet rs = nrs.getResultSet("select user_right from prg_forum_entries where intfield01 = "+toSqlNumber((String)nas.user.get("vkn")));
                if (rs.next()) {
                    String owner = rs.getString(1);
                    if ((!rs.wasNull()) && owner.equals((String)nas.global.get("NAS_USER"))) {
                        String value = nas.value;
                        nas.value = value + "&nbsp;<a href=\"" + nas.getUrl() +"?NAS_ID=" +
                        nas.getId() +
                        "&SITE=forum/forum_message_edit&sessionID=" +
                        nas.getId() + "&forumid=" + nas.user.get("forumid").toString() + "&vkn=" + (String)nas.user.get("vkn").toString() + "&initForumMessage=true\">" +
                        "<img src=\"" + nasObject.imgDir + "/icons/item_edit.png\" alt=\"" + nas.getCode("f022") + "\" title=\"" + nas.getCode("f022") + "\" border=\"0\"></a>&nbsp;&nbsp;";
                    }
                }
                } catch (SQLException sqle) {
                    System.out.println("Error while checking Message Owner in Forum Show Message.");
                }
                //show delete message button
                try {
                String owner = "";
                ResultSet rs = nrs.getResultSet("select user_right from prg_forums where intfield01 = "+toSqlNumber(nas.user.get("forumid").toString()));
                if (rs.next()) {
                    owner = rs.getString(1);
                    if (rs.wasNull()) {
                        owner = "";
                    }
                }
                if (owner.equals((String)nas.global.get("NAS_USER").toString())) {
                    String value = nas.value;
                    nas.value = value + "&nbsp;<a href=\"" + nas.getUrl() +"?NAS_ID=" +
                    nas.getId() +
                    "&SITE=forum/forum_message_delete&sessionID=" +
                    nas.getId() + "&vkn=" + toSqlNumber((String)nas.user.get("vkn")) + "&forumid=" + nas.user.get("forumid").toString() + "\">" +
                    "<img src=\"" + nasObject.imgDir + "/icons/item_delete.png\" alt=\"" + nas.getCode("f053") + "\" title=\"" + nas.getCode("f053") + "\" border=\"0\"></a>&nbsp;&nbsp;";
                }
                } catch (SQLException sqle) {
                    System.out.println("Error while checking if User is moderator Forum in Forum Show.");
                    nas.value = "";
                }
                if (nas.value == null || nas.value.length() <= 0) {
                    nas.value = "&nbsp;";
                }
            } else if(nas.name.equals("output")) {
                // create Folder
                Folder root = new Folder();
                root.setLineImage(nasObject.imgDir+"directory/menu_line.png");
                root.setRootImage(nasObject.imgDir+"directory/menu_root.png");
                root.setEmptyImage(nasObject.imgDir+"directory/empty.png");
                root.setTDAttributes("nowrap");
                root.addTitleEndTD("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\"><img src=\"" + nasObject.imgDir + "directory/empty.png\" height=\"1\" width=\"20\" alt=\"\" title=\"\"></td>");
                root.addTitleEndTD("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\"><b>" + nas.getCode("f023") + "</b></td>");
                root.addTitleEndTD("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\"><img src=\"" + nasObject.imgDir + "directory/empty.png\" height=\"1\" width=\"20\" alt=\"\" title=\"\"></td>");
                root.addTitleEndTD("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\"><b>" + nas.getCode("f024") + "</b></td>");
                
                FolderNode first = new FolderNode();
                first.setFolder();
                first.setMiddleFolderImageClosed(nasObject.imgDir+"directory/menu_tline.png");
                first.setEndFolderImageClosed(nasObject.imgDir+"directory/menu_lline.png");
                first.setMiddleFolderImageOpen(nasObject.imgDir+"directory/menu_tline.png");
                first.setEndFolderImageOpen(nasObject.imgDir+"directory/menu_lline.png");
                first.setMiddleEntryImage(nasObject.imgDir+"directory/menu_tline.png");
                first.setEndEntryImage(nasObject.imgDir+"directory/menu_lline.png");
                root.setRoot(first);
                
                FolderNode temp;

                //get Data
                try {
                    NasResultSet nrs = new NasResultSet(nas.con);
                    ResultSet rs = nrs.getResultSet("select intfield01, field01, creating_date, created_from from prg_forum_entries where intfield02 = "+toSqlNumber((String)nas.user.get("forumid"))+" and intfield01 = "+toSqlNumber(getThreadId((String)nas.user.get("vkn"), nas)) + " order by creating_date desc");
                    String title; String creatingDate; String createdFrom;int id; temp=null;

                    while(rs.next()) {
                        title = rs.getString(2);
                        if (rs.wasNull()) {
                            title = "";
                            System.out.println("Empty forum title in database.");
                        } else {
                            title = TagConvert.removeSpecialTags(title);
                        }                        
                        
                        id = rs.getInt(1);
                        if(rs.wasNull()) {
                            id = 0;
                            System.out.println("Empty id for forum entry in database.");
                        } else {
                            if (((String)nas.user.get("vkn")).equals(String.valueOf(id))) {
                                title = "&nbsp;<a href=\"" + nas.getUrl() + "?sessionID=" +
                                nas.getId() + "&NAS_ID=" + nas.getId() + "&SITE=forum/forum_message_show&forumid=" +
                                (String)nas.user.get("forumid") + "&vkn=" + id + "\" class=\"forum-read-no\">" +
                                "<b>" + title + "</b>" + "</a>";
                                fdos.insertSeenMessage(String.valueOf(id), nas.con);
                            } else if (fdos.getSeenMessages().contains(String.valueOf(id))) {
                                title = "&nbsp;<a href=\"" + nas.getUrl() + "?sessionID=" +
                                nas.getId() + "&NAS_ID=" + nas.getId() + "&SITE=forum/forum_message_show&forumid=" +
                                (String)nas.user.get("forumid") + "&vkn=" + id + "\" class=\"forum-read-no\">" +
                                title + "</a>";
                            } else {
                                title = "&nbsp;<a href=\"" + nas.getUrl() + "?sessionID=" +
                                nas.getId() + "&NAS_ID=" + nas.getId() + "&SITE=forum/forum_message_show&forumid=" +
                                (String)nas.user.get("forumid") + "&vkn=" + id + "\" class=\"forum-read-yes\">" + 
                                title + "</a>";
                            }                            
                        }

                        creatingDate = rs.getString(3);
                        if (rs.wasNull()) {
                            creatingDate = "&nbsp;";
                        } else {
                            try {
                                creatingDate = new FormatDate((nas.getLanguage()).toLowerCase(), (nas.getLanguage()).toUpperCase()).formatDateFromPostgres(creatingDate,true);
                            }
                            catch (ParseException pe) {
                                //cant' format value. just show unformatted in HTML
                            }
                        }

                        createdFrom = rs.getString(4);
                        if (rs.wasNull()) {
                            createdFrom = "&nbsp;";
                        } else {
                            createdFrom=TagConvert.removeSpecialTags(createdFrom);
                        }                           
                        
                        temp=first.cloneWithImages();
                        temp.setEntryText(title);
                        temp.setTDAttributes("nowrap");
                        temp.addEndTD("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\"><img src=\"" + nasObject.imgDir + "directory/empty.png\" height=\"1\" width=\"20\" alt=\"\" title=\"\"></td>");
                        temp.addEndTD("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\">"+ createdFrom+"</td>");
                        temp.addEndTD("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\"><img src=\"" + nasObject.imgDir + "directory/empty.png\" height=\"1\" width=\"20\" alt=\"\" title=\"\"></td>");
                        temp.addEndTD("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\">"+ creatingDate+"</td>");
                        first.addSubFolder(temp);

                        fillFolder(nas,temp, id, (String)nas.user.get("forumid"), true, (String)nas.user.get("vkn"), fdos);

                        temp.setMiddleFolderImageClosed(nasObject.imgDir+"directory/menu_plus.png");
                        temp.setEndFolderImageClosed(nasObject.imgDir+"directory/menu_plus_end.png");
                        temp.setMiddleFolderImageOpen(nasObject.imgDir+"directory/menu_minus.png");
                        temp.setEndFolderImageOpen(nasObject.imgDir+"directory/menu_minus_end.png");

                        temp.setMiddleEntryImage(nasObject.imgDir+"directory/menu_tline.png");
                        temp.setEndEntryImage(nasObject.imgDir+"directory/menu_lline.png");
                    }
                }
                catch (SQLException se) {
                    System.out.println("Error while getting forum entries from database.");
                    addErrorMessage(nas,"Fehler");
                }
                
                nas.value="";
                try {
                    root.putFolders2(nas.out);
                } catch(IOException ie){
                    System.out.println("Error while putting Folders on page.");                    
                }
            } else if(nas.name.equals("USER_IMAGE")) {
                if ((GlobalConfig.getParameter("show_user_image") != null) && (GlobalConfig.getParameter("show_user_image").equals("true"))) {
                    nas.value = "<tr>\n";
                    nas.value += "<td class=\"td-feld-bes\">" + nas.getCode("f064") + "</td>\n";
                    nas.value += "<td class=\"td-feld-inhalt\"><img src=\"" + nas.getUrl() + "?sessionID=" + nas.getId() + "&SITE=contacts/user_image&uid=" + ((Hashtable)nas.user.get("rs1")).get("rs1.prg_forum_entries.user_right").toString() + "\" alt=\"\" border=\"\"></td>\n";
                    nas.value += "</tr>\n";
                } else {
                    nas.value = "";
                }
            }
        }
        super.onAfterNASGetObject(nas);
    }

    private void fillFolder(nasObject nas,FolderNode root,int id, String vkn, boolean oben, String messageVkn, ForumDataObjectSeen fdos) throws SQLException {
        NasResultSet nrs = new NasResultSet(nas.con);
        ResultSet rs = nrs.getResultSet("select intfield01, field01, creating_date, created_from from prg_forum_entries where intfield02 = "+toSqlNumber(vkn)+" and intfield03 = "+String.valueOf(id)+" order by creating_date desc");
        String title; String creatingDate; String createdFrom; int actid; FolderNode temp=null;

        while(rs.next()) {
            root.setFolder();
            title = rs.getString(2);            
            if (rs.wasNull()) {
                title = "";
                System.out.println("Empty forum title in database.");
            } else {
                title = TagConvert.removeSpecialTags(title);
            }                        

            actid = rs.getInt(1);
            if (rs.wasNull()) {
                id = 0;
                System.out.println("Empty id for forum entry in database.");
            } else {
                if (messageVkn.equals(String.valueOf(actid))) {
                    title = "&nbsp;<a href=\"" + nas.getUrl() + "?sessionID=" +
                    nas.getId() + "&NAS_ID=" + nas.getId() + "&SITE=forum/forum_message_show&forumid=" +
                    (String)nas.user.get("forumid").toString() + "&vkn=" + actid + "\" class=\"forum-read-no\">" +
                    "<b>" + title + "</b>" + "</a>";
                    fdos.insertSeenMessage(String.valueOf(actid), nas.con);
                } else if (fdos.getSeenMessages().contains(String.valueOf(actid))) {
                    title = "&nbsp;<a href=\"" + nas.getUrl() + "?sessionID=" +
                    nas.getId() + "&NAS_ID=" + nas.getId() + "&SITE=forum/forum_message_show&forumid=" +
                    (String)nas.user.get("forumid") + "&vkn=" + actid + "\" class=\"forum-read-no\">" +
                    title + "</a>";
                } else {
                    title = "&nbsp;<a href=\"" + nas.getUrl() + "?sessionID=" +
                    nas.getId() + "&NAS_ID=" + nas.getId() + "&SITE=forum/forum_message_show&forumid=" +
                    (String)nas.user.get("forumid") + "&vkn=" + actid + "\" class=\"forum-read-yes\">" +
                    title + "</a>";
                }
            }

            creatingDate = rs.getString(3);
            if(rs.wasNull()) {
                creatingDate="&nbsp;";
            } else {
                try {
                    creatingDate = new FormatDate((nas.getLanguage()).toLowerCase(), (nas.getLanguage()).toUpperCase()).formatDateFromPostgres(creatingDate,true);
                }
                catch (ParseException pe) {
                    //cant' format value. just show unformatted in HTML
                }
            }

            createdFrom = rs.getString(4);
            if (rs.wasNull()) {
                createdFrom = "&nbsp;";
            } else {
                createdFrom = TagConvert.removeSpecialTags(createdFrom);
            }            
            
            temp=root.cloneWithImages();
            temp.setEntryText(title);
            temp.setTDAttributes("nowrap");
            temp.addEndTD("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\"><img src=\"" + nasObject.imgDir + "directory/empty.png\" height=\"1\" width=\"20\" alt=\"\" title=\"\"></td>");
            temp.addEndTD("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\">"+ createdFrom+"</td>");
            temp.addEndTD("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\"><img src=\"" + nasObject.imgDir + "directory/empty.png\" height=\"1\" width=\"20\" alt=\"\" title=\"\"></td>");
            temp.addEndTD("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\">"+ creatingDate+"</td>");
            root.addSubFolder(temp);
            fillFolder(nas,temp,actid, vkn, false, messageVkn, fdos);
        }
    }

    private String getThreadId(String id, nasObject nas) throws SQLException {
        long temp = 0;
        NasResultSet nrs = new NasResultSet(nas.con);
        while(true) {
            ResultSet rs = nrs.getResultSet("select intfield03 from prg_forum_entries where intfield01 = "+toSqlNumber(id));
            if (rs.next()) {
                temp=rs.getLong(1);
                if(rs.wasNull())
                     break;
                id=String.valueOf(temp);
            } else
                break;
        }
        return id;
    }

    private static String toSqlNumber(String value) throws SQLException {
        if (value == null) {
            throw new SQLException("Missing numeric value.");
        }
        try {
            return String.valueOf(Long.parseLong(value.trim()));
        } catch (NumberFormatException nfe) {
            throw new SQLException("Invalid numeric value.");
        }
    }

    private String nextThread(nasObject nas, boolean lastOrNext) {
        StringBuffer retval = new StringBuffer();
        String threadId = null;
        try {
            threadId = getThreadId((String)nas.user.get("vkn"),nas);
        } catch (SQLException se) {
            System.out.println("Couldn't determine Thread id for Message "+(String)nas.user.get("vkn")+".");
        }
        if (threadId != null && threadId.length() > 0) {
            try {
                ResultSet rs = new NasResultSet(nas.con).getResultSet("select intfield01 from prg_forum_entries where ((intfield02 = "+toSqlNumber((String)nas.user.get("forumid"))+") AND (intfield03 IS NULL)) ORDER BY creating_date desc");
                String actThread;
                while (rs.next()) {
                    actThread = String.valueOf(rs.getInt(1));
                    if (rs.wasNull())
                        continue;
                    if (actThread.equals(threadId)) {
                        if(!lastOrNext) {
                            if(rs.previous()) {
                                actThread = String.valueOf(rs.getInt(1));
                                retval.append("<a href=\"" + nas.getUrl() +"?NAS_ID=" + nas.getId() + 
                                "&SITE=forum/forum_message_show&sessionID=" + nas.getId() + 
                                "&forumid=" + (String)nas.user.get("forumid") + "&vkn=" + actThread + "\">" + 
                                "<img src=\"" + nasObject.imgDir + "/preview.png\" align=\"absmiddle\" alt=\"" + nas.getCode("f044") + "\" title=\"" + nas.getCode("f044") + "\" border=\"0\">" + "</a>");
                            } else {
                                retval.append("<img src=\"" + nasObject.imgDir + "/preview.png\" align=\"absmiddle\" alt=\"" + nas.getCode("f044") + "\" title=\"" + nas.getCode("f044") + "\" border=\"0\">");
                            }
                        } else {
                            if (rs.next()) {
                                actThread = String.valueOf(rs.getInt(1));
                                retval.append("<a href=\"" + nas.getUrl() +"?NAS_ID=" + nas.getId() + 
                                "&SITE=forum/forum_message_show&sessionID=" + nas.getId() + 
                                "&forumid=" + (String)nas.user.get("forumid") + "&vkn=" + actThread + "\">" + 
                                "<img src=\"" + nasObject.imgDir + "/next.png\" align=\"absmiddle\" alt=\"" + nas.getCode("f043") + "\" title=\"" + nas.getCode("f043") + "\" border=\"0\">" + "</a>");
                            } else {
                                retval.append("<img src=\"" + nasObject.imgDir + "/next.png\" align=\"absmiddle\" alt=\"" + nas.getCode("f043") + "\" title=\"" + nas.getCode("f043") + "\" border=\"0\">");
                            }                            
                        }
                        break;
                    }
                }
                if (retval.length() <= 0) {
                    if (!lastOrNext) {
                        retval.append("<img src=\"" + nasObject.imgDir + "/preview.png\" align=\"absmiddle\" alt=\"" + nas.getCode("f044") + "\" title=\"" + nas.getCode("f044") + "\" border=\"0\">");
                    } else {
                        retval.append("<img src=\"" + nasObject.imgDir + "/next.png\" align=\"absmiddle\" alt=\"" + nas.getCode("f043") + "\" title=\"" + nas.getCode("f043") + "\" border=\"0\">");
                    }
                }
            } catch (SQLException se) {
                System.out.println("Error while getting next Thread ID.");
                if (!lastOrNext) {
                    retval.append("<img src=\"" + nasObject.imgDir + "/preview.png\" align=\"absmiddle\" alt=\"" + nas.getCode("f044") + "\" title=\"" + nas.getCode("f044") + "\" border=\"0\">");
                } else {
                    retval.append("<img src=\"" + nasObject.imgDir + "/next.png\" align=\"absmiddle\" alt=\"" + nas.getCode("f043") + "\" title=\"" + nas.getCode("f043") + "\" border=\"0\">");
                }
            }
        } else {
            if (!lastOrNext) {
                retval.append("<img src=\"" + nasObject.imgDir + "/preview.png\" align=\"absmiddle\" alt=\"" + nas.getCode("f044") + "\" title=\"" + nas.getCode("f044") + "\" border=\"0\">");
            } else {
                retval.append("<img src=\"" + nasObject.imgDir + "/next.png\" align=\"absmiddle\" alt=\"" + nas.getCode("f043") + "\" title=\"" + nas.getCode("f043") + "\" border=\"0\">");
            }
        }
        return retval.toString();
    }
}
