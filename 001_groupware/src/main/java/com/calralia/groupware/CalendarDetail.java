/*
 * Renders the detail pages of a single calendar appointment, chosen by the vkn value, through the
 * page callbacks it overrides from Management. onBeforeHtmlLoad runs first for each request. It
 * reads vkn, blocks unreadable appointments, and stores confirmations, notifications, reminders,
 * attachment changes and link changes, often switching no.site to a redirect. onAfterNASGetObject
 * then fills each named placeholder, formatting rs1 appointment fields and rs2 member rows. The
 * folder object and folder name are set only when the "info" or "rfom" placeholder runs
 * requestFolderObject, so the rights buttons and "foldername" see a folder only after one of
 * those. The Linkable, AttachedTo and Module methods let the links and attachments sites read the
 * id and title and record changes.
 */
package com.calralia.groupware;

import com.calralia.groupware.attachments.AttachedTo;
import com.calralia.groupware.attachments.AttachmentsSite;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.groupware.links.Linkable;
import com.calralia.groupware.links.LinksSite;
import com.calralia.groupware.links.Module;
import com.calralia.groupware.links.NASSession;
import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLConfirmation;
import com.calralia.tools.HTMLNoticeList;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.html.Participants;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

public class CalendarDetail
    extends Management implements AttachedTo, Linkable, Module {
  public nasObject no;
  /**
   * Starts as "0", so getId yields 0 when no vkn reached this instance.
   */
  private String vkn="0";
  private NasResultSet nrs;
  public CalendarBase cb;
  private String nas_user;
  /**
   * Filled from no.global in getModAccess and passed to every permission merge.
   */
  private String memberingroups;
  /**
   * Receives the member uid taken out of each member row before that cell is blanked.
   */
  private String save_member="";
  /**
   * Folder name for the "foldername" placeholder; it stays empty until requestFolderObject or
   * requestSpecialObject sets it.
   */
  private String rfn="";
  /**
   * Folder map that the permission checks in getModRights, getDelRights and requestSpecialObject
   * read; null until requestFolderObject runs.
   */
  private Map oxfolderobject;
  /**
   * Appointment title returned by getObjectTitle, set by the field01 placeholder or by getObject.
   */
  private String field01;

/**
 * On before rendering of a page.
 */
  public
  void onBeforeHtmlLoad(nasObject no){
    super.onBeforeHtmlLoad(no);
    this.no = no;
    // A fresh cb per request, set to the page language, which the "info" placeholder later reuses.
    cb = new CalendarBase();
    cb.setLangCode(no.getLanguage());

    // When no.user has no vkn, the toString call throws, the message is printed and vkn keeps its
    // previous value, "0" on a new instance.
    try{
      vkn = no.user.get("vkn").toString();
    }
    catch(NullPointerException npe){
        System.out.println("KEINE VKN !?");
    }
    // the pages show the appointment only as CalendarSecurity lets the user read it
    if(!isReadable()){
      // Returning here skips every save below and also the backurl default and the nas_user cache.
      no.site = "nopriv";
      return;
    }

    // Set only when absent, so a member order already stored in no.global is kept.
    if (!no.global.containsKey("DATES_SHOW_ORDER"))
      no.global.put("DATES_SHOW_ORDER", "UPPER(member_name) DESC");

    // A NullPointerException anywhere in this block, such as a null site, silently skips both
    // confirmation saves.
    try{
      if(no.site.endsWith("calendar/calendar_detail")){

        // HTML CONFIRMATION: NOTIFICATION
        if(no.user.containsKey("HTMLConfirmSave") &&
           no.user.containsKey("rs2.prg_date_notification.notification")){
          try{
            RightsHandle.updateNotification(no.con,
                                            "prg_date_notification",
                                            (String)no.user.get("vkn"),
                                            (String)no.global.get("NAS_USER"),
                                            (String)no.user.get("rs2.prg_date_notification.notification"));

            no.user.put("redirect-message", no.getCode("ca029"));
            no.user.put("redirect-header", no.getCode("ca016"));
            no.user.put("redirect", "calendar/calendar_detail");
            // d is URL-encoded because it goes into a query string that the redirect page appends
            // to its link.
            no.user.put("nameValuePair", "&vkn="+no.user.get("vkn").toString()+"&d="+URLEncoder.encode(no.user.get("d").toString(), "UTF-8"));
            no.site = no.getLanguage()+"/redirect";
          }
          catch(Exception e){
            System.out.println("NotificationErr " + e);
          }
        }
        // STORE HTML CONFIRMATION AFTER USER PRESSES THE CONFIRMATION BUTTON
        if(no.user.containsKey("HTMLConfirmSave") && no.user.containsKey("HTMLConfirmReason")){
          try{
            String status = no.user.get("HTMLConfirmReason").toString();
			// The comment is optional and is stored as an empty string when the form sent none.
			String comment="";
			if(no.user.containsKey("HTMLConfirmComment"))
				comment = no.user.get("HTMLConfirmComment").toString();
            HTMLConfirmation.storeConfirmation(no.con,"prg_dates_members",(String)no.user.get("vkn"),no.getPUID(),status,comment);
            no.user.put("redirect", "calendar/calendar_detail");
            no.user.put("redirect-message", no.getCode("ca029"));
            no.user.put("redirect-header", no.getCode("ca016"));
            no.user.put("nameValuePair", "&vkn="+no.user.get("vkn").toString()+"&d="+URLEncoder.encode(no.user.get("d").toString(), "UTF-8"));
            no.site = no.getLanguage()+"/redirect";
          }
          catch(SQLException e){
            addErrorMessage(no, no.getCode("caconfirmerr"));
            no.site = "calendar/calendar_detail";
          }
          catch(Exception e){
          }
        }
      }
    }
    catch(NullPointerException npe){
    }

    if(no.site.endsWith("calendar/calendar_detail_member")&& no.user.containsKey("inform-open-members") && no.user.containsKey("vkn")){
      // REMEMBER OPEN MEMBERS FOR CONFIRMATION USING THE MAIL TEMPLATE
      if( HTMLConfirmation.rememberForConfirmation(no,
                                                   new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/mail/date_remember.htm")
                                                  ,"prg_dates","prg_dates_members",(String)no.user.get("vkn")) > 0){
        no.user.put("redirect-message", no.getCode("gl023"));
        no.user.put("redirect-header", no.getCode("ca016"));
        no.user.put("redirect", "calendar/calendar_detail_member");
        no.user.put("nameValuePair", "&vkn="+no.user.get("vkn").toString()+"&d="+URLEncoder.encode(no.user.get("d").toString(), java.nio.charset.StandardCharsets.UTF_8));
        no.site = no.getLanguage()+"/redirect";
      }
    }

    // Write permission from CalendarSecurity decides what the attachments site may change;
    // updateDatabase applies the submitted form values from no.user and reports failure by
    // returning false.
    if(no.site.endsWith("calendar/calendar_detail_attachment")){
        CalendarSecurity cs = new CalendarSecurity(no, ""+getId());
        boolean canwrite = cs.secureWrite();
        AttachmentsSite as = new AttachmentsSite(this, no.con, canwrite, no.getUrl(), no.getId());
        as.setLanguage(no.getLanguage());
        if(!as.updateDatabase(no.user))
            addErrorMessage(no, as.getErrorMessage());

        as.close();
    }
    else if(no.site.endsWith("calendar/calendar_detail_linkage")){
      // when on this site, we delete and add links to this
      // site.
      LinksSite ls = new LinksSite(this, no.con, new NASSession(no), no.getLanguage());
      if(!ls.updateDatabase(no.user))
        addErrorMessage(no, ls.getErrorMessage());

      ls.close();
    }

    // toString throws when backurl is missing, and the catch supplies "calendar/calendar" as the
    // default back target.
    try{
       no.global.get("backurl").toString();
    }
    catch(NullPointerException npe){
       no.global.put("backurl", "calendar/calendar");
    }
    nas_user=(String)no.global.get("NAS_USER");
  }

  /**
   * Called through AttachedTo after attachments change: it stamps the change time with the
   * configured SYSDATE expression, records the current user as changer and stores the attachment
   * count in intfield07, using the row chosen by getId.
   */
  public void modified(int numOfAttachments)throws Exception{
    PreparedStatement pst = no.con.prepareStatement("UPDATE prg_dates SET changing_date = "+GlobalConfig.getParameter("SYSDATE")+", changed_from = ?, intfield07 = "+numOfAttachments+" WHERE intfield01 = "+getId());
    pst.setString(1, no.getUser());
    pst.execute();
    pst.close();
  }

  /**
   * Fills one placeholder per call. The first matching branch wins, so the specific rs1.prg_dates
   * names must stay above the generic startsWith branch or they would only be tag-stripped.
   */
  public void onAfterNASGetObject(nasObject no){
    super.onAfterNASGetObject(no);
    if(no.name.equals("info")){
      try{
        // The folder object is loaded first, then the start timestamp is moved into the user's
        // zone and shown as ca009, date, ca010 and an HH:mm time.
        String start, date, time;
        Hashtable rs1 = (Hashtable)no.user.get("rs1");
        requestFolderObject(rs1);
        start = rs1.get("rs1.prg_dates.timestampfield01").toString();
        cb.setCalendar(start, GlobalConfig.getDateTimePattern("DATABASE"));
        cb.setTimeZone(zone());
        date = cb.getUserPrefredDateFormat();
        time = cb.getFormatedValue("HH:mm");
        no.value = no.getCode("ca009")+" "+date+" "+no.getCode("ca010")+" "+time;
        // Resets the zone on the shared cb so that later uses of it do not inherit the appointment
        // zone.
        cb.setDefaultTimeZone();
      }catch(Exception e){System.out.println("!EXC! CalendarDetail/onAfterNASGetObject -> no.name=info --> "+e);}
    }
    else if(no.name.equals("rfom")){

        try{
                Hashtable rs1 = (Hashtable)no.user.get("rs1");
                requestFolderObject(rs1);
        }
        catch(Exception e){
                e.printStackTrace();
        }
    }
    else if(no.name.equals("rs1.prg_dates.field01")){
      // The title is cached raw from rs1 for getObjectTitle, while the displayed value is
      // tag-stripped.
      field01 = ( (Hashtable) no.user.get("rs1")).get("rs1.prg_dates.field01").
          toString();
      no.value = TagConvert.removeSpecialTags(no.value);
    }
    else if (no.name.equals("rs1.prg_dates.user_right")) {
      // Shows the creator's full name, read from created_from, not the user_right value.
      Hashtable h = (Hashtable) no.user.get("rs1");
      no.value = TagConvert.removeSpecialTags(getFullName( (String) h.get(
          "rs1.prg_dates.created_from")));
    }
    else if (no.name.equals("rs1.prg_dates.created_from")) {
            no.value = TagConvert.removeSpecialTags(getFullName(no.value));
    }
    else if (no.name.equals("rs1.prg_dates.changed_from")) {
            no.value = TagConvert.removeSpecialTags(getFullName(no.value));
    }
    else if(no.name.equals("rs1.prg_dates.timestampfield01")){
      // If the request has no d yet, the raw database start is stored as dd.MM.yyyy, before any
      // zone shift, so later edit, delete and paging links carry the appointment's day.
      try{
        try{
          no.user.get("d").toString();
        }
        catch(NullPointerException npe){
          CalendarBase cbd = new CalendarBase();
          cbd.setCalendar(no.value, GlobalConfig.getDateTimePattern("DATABASE"));
          no.user.put("d", cbd.getFormatedValue("dd.MM.yyyy"));
        }
        catch(Exception ed){
          // do nothing.
        }
        // The start is shifted into the zone from zone(), written back in the database pattern and
        // then formatted for the page language; any failure leaves the value unconverted or partly
        // converted.
        CalendarBase cbq = new CalendarBase();
        cbq.setCalendar(no.value, GlobalConfig.getDateTimePattern("DATABASE"));
        cbq.setTimeZone(zone());
        no.value = cbq.getFormatedValue(GlobalConfig.getDateTimePattern("DATABASE"));
        no.value = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase()).formatDateFromPostgres(no.value, true);
      }
      catch(Exception e){
      }
    }
    else if(no.name.equals("rs1.prg_dates.timestampfield02")){
      // Same zone shift and formatting as the start time, but without setting d.
      try{
        CalendarBase cbq = new CalendarBase();
        cbq.setCalendar(no.value, GlobalConfig.getDateTimePattern("DATABASE"));
        cbq.setTimeZone(zone());
        no.value = cbq.getFormatedValue(GlobalConfig.getDateTimePattern("DATABASE"));
        no.value = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase()).formatDateFromPostgres(no.value, true);
      }
      catch(Exception e){
      }
    }
    else if(no.name.equals("rs1.prg_dates.creating_date")){
      // Creation and change times are only reformatted, with no zone shift.
      try{
        no.value = new FormatDate(no.getLanguage().toLowerCase(),no.getLanguage().toUpperCase()).formatDateFromPostgres(no.value,true);
      }
      catch(Exception e){
      }
    }
    else if(no.name.equals("rs1.prg_dates.changing_date")){
      try{
        no.value = new FormatDate(no.getLanguage().toLowerCase(),no.getLanguage().toUpperCase()).formatDateFromPostgres(no.value,true);
      }
      catch(Exception e){
      }
    }
    else if(no.name.equals("rs1.prg_dates.field04")){
      // Newlines become <BR> only after stripping, so the stripping step never sees the added
      // tags.
      no.value = TagConvert.removeSpecialTags(no.value);
      no.value = TagConvert.replaceTag(no.value, "\n", "<BR>");
    }
    else if(no.name.startsWith("rs1.prg_dates")){
      no.value = TagConvert.removeSpecialTags(no.value);
    }
    else if(no.name.equals("CHANGE_IMG")){
      no.value=getModAccess();
    }
    else if(no.name.equals("members")){
      no.value=getMembers();
    }
    else if(no.name.equals("serie")){
      no.value=getSerie();
    }
    else if(no.name.equals("resources")){
      no.value=getResources();
    }
    else if(no.name.equals("DATES_CONFIRMATION")){
      // The confirmation form is hidden only when the current user owns the appointment and
      // group_right is "s"; if either fails, the form is shown.
      if(!((Hashtable)no.user.get("rs1")).get("rs1.prg_dates.user_right").toString().equals(no.getUser()) || !((Hashtable)no.user.get("rs1")).get("rs1.prg_dates.group_right").toString().equals("s") )
        no.value = HTMLConfirmation.getConfirmation(no.con, new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/confirmation/confirmation.htm"),no.getPUID(),"prg_dates_members",((Hashtable)no.user.get("rs1")).get("rs1.prg_dates.intfield01").toString());
    }
    else if(no.name.equals("DATES_CONFIRMATION_BUTTON")){
      if(!((Hashtable)no.user.get("rs1")).get("rs1.prg_dates.user_right").toString().equals(no.getUser()) || !((Hashtable)no.user.get("rs1")).get("rs1.prg_dates.group_right").toString().equals("s") )
        no.value = HTMLConfirmation.getConfirmationButton(no, "prg_dates_members", ((Hashtable)no.user.get("rs1")).get("rs1.prg_dates.intfield01").toString());
    }
    else if(no.name.equals("NOTIFICATION1")){
      // NOTIFICATION1, C2 and NOTIFICATION2 together wrap the notification block, which only
      // members of the appointment see. Each calls checkMember, so each runs its own query.
      if(checkMember())
        no.value= "<tr><td><table cellpadding=\"5\" cellspacing=\"0\" width=\"100%\"><tr><td class=\"td-feld-bes\">" + no.getCode("ca028") + "</td><td class=\"td-feld-inhalt\">";
    }
    else if(no.name.equals("C2")){
      if(!checkMember())
        no.value="";
    }
    else if(no.name.equals("NOTIFICATION2")){
      if(checkMember())
        no.value="</td></tr></table></td></tr>";
    }
    else if(no.name.equals("rs2.prg_dates_members.member_uid")){
      // The uid is kept in save_member and blanked so it never appears in the member row.
      save_member=no.value;
      no.value = "";
    }
    else if(no.name.equals("rs2.prg_dates_members.member_name")){
      no.value = TagConvert.removeSpecialTags(no.value);
    }
    else if(no.name.equals("rs2.prg_dates_members.confirm")){
      // "t" renders as confirmed, "f" as declined, and any other value as the gl015 text.
      if(no.value.equals("t"))
        no.value = "<font class=\"task-status-yes\">" + no.getCode("gl013") + "</font>";
      else if(no.value.equals("f"))
        no.value = "<font class=\"task-status-no\">" + no.getCode("gl014") + "</font>";
      else
        no.value = no.getCode("gl015");
    } else if (no.name.equals("rs2.prg_dates_members.reason")) {
      no.value = TagConvert.removeSpecialTags(no.value);
    }
    else if(no.name.equals("foldername")) {
      no.value = rfn;
    }
    else if(no.name.equals("NOTICE")) {
      // Builds the notice list with a "new appointment" link (ac=n) followed by the edit and
      // delete buttons from getModAccess.
      HTMLNoticeList hnl = new HTMLNoticeList(no.getUser(),(String)no.user.get("vkn"));
      if(!hnl.getData(no))
        addErrorMessage(no, hnl.getError());

      StringBuffer sb = new StringBuffer();
      sb.append("<a href=\""+no.getUrl()+"?NAS_ID="+no.getId()+"&SITE=calendar/cal_edit_new&sessionID="+no.getId()+"&ac=n\">");
      sb.append("<img src=\""+nasObject.imgDir+"/icons/item_new.png\" border=\"0\"></a>&nbsp;&nbsp;&nbsp;");
      sb.append( getModAccess() );

      hnl.addAdditionalButtons(sb.toString());
      hnl.showErrors(getErrorMessagesForPage(no));

      File f = new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/notice/list.htm");
      hnl.putNoticePage(no, f);
    }
    else if(no.name.equals("LINKAGE")){
      // Links are written straight to no.out; an I/O error is only logged.
      LinksSite ls = new LinksSite(this, no.con, new NASSession(no), no.getLanguage());
      try{
        ls.renderLinks(no.out,
            new File(ComfireConfig.properties.getProperty("HTMLPATH")+
                     "/"+no.getLanguage()+"/"+
                     "links/links.htm"),
            no);
      }catch(IOException e){
        ComfireLogger.log("Error while rendering site for links.", 1);
      }
      ls.close();
    }
    else if(no.name.equals("ATTACHMENTS")){
      try{
        // The page size comes from maxRowSide when it is set; updateDisplay may change it, and the
        // result is written back so the next page uses the same size.
        CalendarSecurity cs = new CalendarSecurity(no, ""+getId());
        boolean canwrite = cs.secureWrite();
        AttachmentsSite as = new AttachmentsSite(this, no.con, canwrite, no.getUrl(), no.getId());
                as.setLanguage(no.getLanguage());
                as.setFormName("cal");
                if(no.global.containsKey("maxRowSide")) // a new user has no saved setting yet
                  as.setEntriesOnSite( Integer.parseInt( (String)no.global.get("maxRowSide")));
                as.updateDisplay(no.user);
                no.global.put("maxRowSide", (String.valueOf(as.getEntriesOnSite())));
                as.renderAttachments(no.out,
                                                new File(ComfireConfig.properties.getProperty("HTMLPATH")+
                                                                 "/"+no.getLanguage()+"/"+
                                                                         "attachments/attachments.htm"));

                as.close();
        }catch(IOException ioe){ioe.printStackTrace();}
    }
  }

  /** The user's zone; a series keeps its times of day as entered (CalendarAction.checkDS), in the server's zone. */
  private String zone(){
    // Without rs1 the result is always the TimeZone entry from no.global.
    Hashtable rs1 = (Hashtable)no.user.get("rs1");
    if(rs1 != null && "0".equals(rs1.get("rs1.prg_dates.intfield05")))
      return java.util.TimeZone.getDefault().getID();
    return (String)no.global.get("TimeZone");
  }

  /**
   * True when a member row for this appointment matches the user's email through LIKE; any
   * database error prints the trace and counts as not a member.
   */
  public boolean checkMember(){
    try{
      // the id is parsed as a number so that no SQL can be injected through it
      PreparedStatement pst = no.con.prepareStatement("select member_name from prg_dates_members WHERE object_id = "+getId()+" AND member_uid LIKE ?");
      pst.setString(1, String.valueOf(no.getUserEmail()));
      ResultSet rs = pst.executeQuery();
      boolean found = rs.next();
      rs.close();
      pst.close();
      if(found)
        return true;
    }
    catch(Exception e){
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Finds the folder id stored on the current user's member row. A stored "-1" means the user's
   * standard calendar folder; when there is no row or an error occurs, the result is empty.
   */
  private final String getParticipantFolderId(){
       String retval="";

       try{
            PreparedStatement pst = no.con.prepareStatement("select pfid from prg_dates_members WHERE object_id = '"+getId()+"' AND member_uid LIKE ?");
            pst.setString(1, String.valueOf(no.getPUID()));
            ResultSet rs = pst.executeQuery();
			if(rs.next()){
				retval = rs.getString(1);

				if(retval.equals("-1"))
				retval = OXFolderTools.getCalendarStandardFolder(no.getUser(),no.con);
            }
			rs.close();
			pst.close();
       }catch(Exception e){e.printStackTrace();}

       return retval;
  }

  /**
   * Lists at most five non-null member names joined by ",&nbsp;", with commas inside a name
   * replaced by spaces. With seven members, counter reaches 5 on the sixth row, so " ..." is
   * appended and the loop stops.
   */
  public String getMembers(){
    StringBuffer sb = new StringBuffer();

    try{
      NasResultSet nrs = new NasResultSet(no.con);
      ResultSet rs = nrs.getResultSet("select member_name from prg_dates_members WHERE object_id = '"+getId()+"' AND member_name IS NOT NULL ");

      String m;
      int counter = 0;
      while(rs.next()){
        m = TagConvert.removeSpecialTags(rs.getString(1));
        if (rs.wasNull()) continue;
        if(counter > 4){
          sb.append(" ...");
          break;
        }
        if(counter > 0) sb.append(",&nbsp;");
        sb.append(m.replace(',',' '));
        counter++;
      }
      rs.close();
      // With no named members, the ca008 text is shown with the full name of the user in
      // user_right.
      if(counter == 0){
          sb.append(no.getCode("ca008"));
        Hashtable rsh = (Hashtable)no.user.get("rs1");
        sb.append("&nbsp; (").append(getFullName((String)rsh.get("rs1.prg_dates.user_right"))).append(")");
      }

      return sb.toString();
    }catch(Exception e){System.out.println("getMembersErr "+e);return "";}
  }

  /**
   * fid "-1" means the folder is taken from the current participant's own row, and
   * requestSpecialObject is the fallback when no such folder exists. A null table raises an
   * Exception and a missing fid raises a NullPointerException; both reach the catch blocks in
   * onAfterNASGetObject.
   */
  private final void requestFolderObject(Hashtable ht) throws Exception{
    if(ht!=null){
      String fn = (String)ht.get("rs1.prg_dates.fid");

      if(fn!=null){
        if(fn.equals("-1")){
          String temp = getParticipantFolderId();
          if(temp.length()>0){
            rfn = OXFolderTools.getFolderName(temp, no);
            oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, temp, no.con);
          }
          else
            requestSpecialObject();
        }
        else{
          rfn = OXFolderTools.getFolderName(fn, no);
          oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, fn, no.con);
        }
      }
      else throw new NullPointerException("null");
    }
    else throw new Exception("Fatal 97642");
  }

  /**
   * Uses the folder id kept in no.global as oxfolder_id, and does nothing when it is absent.
   */
  private void requestSpecialObject() throws Exception{
    String sfid = (String)no.global.get("oxfolder_id");
    if(sfid!=null){
      oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, sfid, no.con);

      // the object may only be shown if the folder is private and
      // the logged in user has the required role on it.

      Map oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);

      // check permission to access folder object:
      OCLPermission oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject,
                                                                     no.getUser(),
                                                                     memberingroups,
                                                                     no.con);

      // The folder is accepted only if it is private and the merged role equals 1024. Its name
      // then gets the owner's name appended in parentheses, and the directory handle is closed
      // even if the lookup fails.
      if(OXFolderTools.isFolderPrivate(oxfm) && oclp.getRole()==1024){
        this.rfn = OXFolderTools.getName(oxfm);
        UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
        try {
          Participants p = new Participants(new HashMap(),no,ugh,null);
          String[] fn = p.getParticipantWithUID(OXFolderTools.getOwner(oxfm));
          this.rfn += "&nbsp;("+fn[1]+")";
        } finally {
          ugh.close();
        }
      }
      else{
        // Clearing the folder object here leaves the rights checks with no folder to read.
        oxfolderobject = null;
        ComfireLogger.log("DEBUG: Special object detected, but this is not supported by this server !?",10);
      }
    }
  }

  /**
   * Same five-name limit and " ..." marker as getMembers, but each entry is resolved through
   * DayViewWorker.resourceName, and an empty list produces an empty string with no fallback text.
   */
  public String getResources(){
    StringBuffer sb = new StringBuffer();

    try{
      NasResultSet nrs = new NasResultSet(no.con);
      ResultSet rs = nrs.getResultSet("select user_right from prg_date_resources WHERE object_id = "+getId()+" AND user_right IS NOT NULL ");

      String r;
      int counter = 0;
      while(rs.next()){
        r = rs.getString(1);
        if (rs.wasNull()) continue;
        r = TagConvert.removeSpecialTags(DayViewWorker.resourceName(r, no));
        if(counter > 4){
          sb.append(" ...");
          break;
        }
        if(counter > 0) sb.append(",&nbsp;");
        sb.append(r);
        counter++;
      }
      rs.close();
      return sb.toString();
    }catch(Exception e){System.out.println("getResourcesErr "+e);return "";}
  }

  public String getModAccess(){
    StringBuffer sb = new StringBuffer();
    try{
      // memberingroups and nas_user are refreshed from no.global before the rights checks, because
      // getModRights and getDelRights read memberingroups.
      String cf = ((Hashtable)no.user.get("rs1")).get("rs1.prg_dates.created_from").toString();
      memberingroups = (String)no.global.get("memberingroups");
      nas_user=no.global.get("NAS_USER").toString();
      // String.valueOf turns a missing d into the text "null" instead of throwing.
      String d = URLEncoder.encode(String.valueOf(no.user.get("d")), "UTF-8");

      // Edit (ac=y) and delete links are each added only when the matching right holds. On any
      // exception, whatever was built so far is returned.
      if(getModRights(cf)){
        sb.append("<a href=\""+no.getUrl()+"?NAS_ID="+no.getId()+"&SITE=calendar/cal_edit_new&vkn="+vkn+"&ac=y&sessionID="+no.getId()+"&d="+d+"\">");
        sb.append("<img src=\""+nasObject.imgDir+"/icons/item_edit.png\" BORDER=\"0\" alt=\""+no.getCode("ca030")+"\" title=\""+no.getCode("ca030")+"\">");
        sb.append("</a>&nbsp;&nbsp;&nbsp;");
      }

      if(getDelRights(cf)){
        sb.append("<a href=\""+no.getUrl()+"?NAS_ID="+no.getId()+"&SITE=calendar/calendar_delete&vkn="+vkn+"&sessionID="+no.getId()+"&d="+d+"\">");
        sb.append("<img src=\""+nasObject.imgDir+"/icons/item_delete.png\" BORDER=\"0\" alt=\""+no.getCode("ca031")+"\" title=\""+no.getCode("ca031")+"\">");
        sb.append("</a>&nbsp;&nbsp;&nbsp;");
      }
    }catch(Exception e){System.out.println("getModAccessErr "+e);}
    return sb.toString();
  }

  /**
   * Write access holds with write-all rights, or with write-own rights when the current user
   * created the appointment. A user with only write-own rights on someone else's appointment gets
   * false, as does anyone when no permission object is returned.
   */
  public boolean getModRights(String createdfrom){
    OCLPermission oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject,
                                                                   no.getUser(),
                                                                   memberingroups,
                                                                   no.con);

    if(oclp!=null){
      if(oclp.canWriteAllObjects())
        return true;
      else if(oclp.canWriteOwnObjects() && no.getUser().equals(createdfrom))
        return true;
    }

    return false;
  }

  /**
   * Mirrors getModRights with delete rights: delete-all, or delete-own on an appointment the
   * current user created.
   */
  public boolean getDelRights(String createdfrom){
    OCLPermission oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject,
                                                                   no.getUser(),
                                                                   memberingroups,
                                                                   no.con);

    if(oclp!=null){
      if(oclp.canDeleteAllObjects())
        return true;
      else if(oclp.canDeleteOwnObjects() && no.getUser().equals(createdfrom))
        return true;
    }

    return false;
  }

  public void onGetNumberOfResults(nasObject no){
    super.onGetNumberOfResults(no);
    // Paging for the member list (rs2) only: the rows of no.SQLstring are counted, the current
    // position is shown as am[0] / am[1], and the index links carry vkn and the encoded d so each
    // page stays on this appointment.
    if(no.site.indexOf("calendar/calendar_detail_member") != -1 && no.resultSetName.equals("rs2")){
      try{
        int results;
        nrs = new NasResultSet(no.con);

        results = nrs.getResultSetCount(no.SQLstring);

        String index="";
        String []am = nrs.getSitePosition(results, no.maxRows, no.maxOnSite, no.act);

        index = "&nbsp;"+no.getCode("ta003")+"&nbsp;"+am[0]+"&nbsp;/&nbsp;"+am[1];
        index = index +"</td><td width=\"60%\" align=\"center\" class=\"td-title-lc\" >";

        index = index + nrs.getHTMLIndexString(results, no.maxRows, no.getUrl()+"?NAS_ID="+no.getId()+"&sessionID="+no.getId()+"&vkn="+(String)no.user.get("vkn")+"&d="+URLEncoder.encode(String.valueOf(no.user.get("d")), "UTF-8"), "calendar/calendar_detail_member", "inMain", no.getLanguage(), no.resultSetName," | ",no.maxOnSite, no.act, nasObject.imgDir + "preview.png", nasObject.imgDir + "next.png");
        no.totalResults = index;
      }catch(Exception e){System.out.println("Error while getting number of results in calendar detail "+e);}
    }
  }

  public void onFirstRepeatIsNull(nasObject no){
    super.onFirstRepeatIsNull(no);
    // indexOf also matches the member subpage, so an empty rs2 there gets the same six-column "no
    // entries" row.
    if((no.site.indexOf("calendar/calendar_detail") != -1) && no.resultSetName.equals("rs2"))
      no.onFirstRepeatIsNull = "<tr><td colspan=\"6\">"+no.getCode("ta011")+"</td></tr>";
  }

  /**
   * field06 holds name|value pairs separated by "|". Only the ds_ends entry is rendered, as ca012
   * followed by a date taken from its value in milliseconds. A missing field06 throws a
   * NullPointerException, which means there is no series and returns "".
   */
  public String getSerie(){
    StringBuffer sb = new StringBuffer();

    try{
      String ds = ((Hashtable)no.user.get("rs1")).get("rs1.prg_dates.field06").toString();

      if(ds.length() <= 0) return "";

      StringTokenizer st = new StringTokenizer(ds, "|");
      // A single token is not enough for a pair, so the method returns an empty string.
      if(st.countTokens() > 1){
        String name, value;
        while(st.hasMoreTokens()){
          name = st.nextToken();
          value = st.nextToken();

          if(name.equals("ds_ends")){
            CalendarBase cbs = new CalendarBase();
            cbs.setLangCode(no.getLanguage());
            Date ds_e = new Date();
            ds_e.setTime(new Long(value).longValue());
            cbs.setCalendar(ds_e);
            sb.append(no.getCode("ca012"));
            sb.append("&nbsp;");
            sb.append(cbs.getUserPrefredDateFormat());
          }
        }
      }
    }
    catch(NullPointerException npe){
      // do nothing, this means "no serie exists"
      return "";
    }catch(Exception e){System.out.println("getSerieErr "+e);}

    return sb.toString();
  }

  /**
   * Returns the first and last name from the directory joined by one space; the handle is closed
   * after the lookup.
   */
  public String getFullName(String name){
    UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
    String[] fsn = ugh.getForeSureName(name);
    name = fsn[0]+" "+fsn[1];
    ugh.close();
    return name;
  }

  // links.Linkable //////////////////////////
  public long getId(){ return (new Long(vkn)).longValue(); }
  /**
   * Parameters that lead a link back to this appointment's detail page.
   */
  public Map getLinkParameters(){
    HashMap m = new HashMap();
    m.put("SITE", "calendar/calendar_detail");
    m.put("vkn", vkn);
    return m;
  }
  public String getModuleName(){ return "calendar"; }
  public String getObjectTitle(){ return field01; }
  /**
   * Delegates to CalendarSecurity; any exception counts as unreadable, which sends
   * onBeforeHtmlLoad to the nopriv page.
   */
  public boolean isReadable(){
    CalendarSecurity cs = new CalendarSecurity(no, ""+getId());
    try{
      return cs.secureAccess();
    }catch(Exception e){e.printStackTrace();}
    return false;
  }
  /**
   * Rebinds this instance to another appointment: no and vkn are replaced and the title is loaded.
   * The same object is returned, so its earlier state is overwritten.
   */
  public Linkable getObject(long id, nasObject no){
    this.no = no;
    vkn = ""+id;
    try{
      NasResultSet nrs = new NasResultSet(no.con);
      ResultSet rs = nrs.getResultSet("select field01 from prg_dates WHERE intfield01 = "+vkn);
      if(rs.next())
        field01 = rs.getString(1);
      rs.close();
    }catch(Exception e){e.printStackTrace();}

    return this;
  }

  /**
   * Leaves no unset until onBeforeHtmlLoad or getObject supplies one.
   */
  public CalendarDetail() {}

  /**
   * Takes vkn from no.user; when it is missing the problem is logged and vkn stays "0".
   */
  public CalendarDetail(nasObject no) {
    this.no = no;
    try{
      vkn = no.user.get("vkn").toString();
    }
    catch(NullPointerException npe){
      ComfireLogger.log("No ID to show appointment details!", 1);
    }
  }
}
