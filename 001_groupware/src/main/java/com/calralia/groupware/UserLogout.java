package com.calralia.groupware;

import com.calralia.server.ComfireConfig;
import com.calralia.thread.Sdc;
import com.calralia.tools.conf.GlobalConfig;

import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
* <p>Overwrites the default class, called by comfire, if a user make logout.</p>
*
*/
public class UserLogout extends com.calralia.server.UserLogout {

  static {
    com.calralia.server.UserLogout.registerUserLogout(new UserLogout());
  }

  /**
  * <p>Overwrites the logout method from the base class.</p>
  *
  */
  public void logout(Map global) {
    try {
      storeSettings(global);
      closeWebMailSession(global);

      Sdc sdc = new Sdc();
      try {
        sdc.getSocket();
        sdc.createSSLSocket();
        sdc.removeSession((String) global.get("NAS_ID"));
      } finally {
        sdc.closeSocket();
      }
    } catch (Exception e_sd) {
      e_sd.printStackTrace();
    }
  }

  /**
  * <p>This method reads all server settings from the global hashtable object, and store it in a User
  * configuration file.</p>
  *
  * @param	global Hashtable with values from the given request
  */
  private void storeSettings(Map global) {
    FileWriter fw = null;
    try {
      String user = (String) global.get("NAS_USER");
      fw = new FileWriter(ComfireConfig.properties.getProperty("SETTINGSSTOREPATH")+"/"+user);

      fw.write("# GLOBAL\n");
      writeSettingsEntry(fw,global,"maxRowSide");
      writeSettingsEntry(fw,global,"sDays");
      writeSettingsEntry(fw,global,"searchSelected");
      if (global.containsKey("externalLinks")) {
        HashMap external = (HashMap)global.get("externalLinks");
        int count = Integer.parseInt((String)external.get("count"));
        for (int a=1;a<=count;a++)
          writeSettingsEntry(fw,global,"rightArea_EXTERNAL"+a);
      }

      fw.write("# CALENDAR\n");
      writeSettingsEntry(fw,global,"DATES_SHOW_ORDER");
      writeSettingsEntry(fw,global,"DATES_SHOW_ORDER2");

      fw.write("# CONTACT\n");
      writeSettingsEntry(fw,global,"contOrder");

      fw.write("# ADDRESS\n");
      writeSettingsEntry(fw,global,"addrOrder");

      fw.write("# TASK\n");
      writeSettingsEntry(fw,global,"TASKS_SHOW_ORDER");
      writeSettingsEntry(fw,global,"tasksView");
      writeSettingsEntry(fw,global,"tasksType");
      writeSettingsEntry(fw,global,"tasks_list_sf");
      writeSettingsEntry(fw,global,"tasks_list_so");

      fw.write("# PROJECT\n");
      writeSettingsEntry(fw,global,"projectsView");
      writeSettingsEntry(fw,global,"PROJECT-ORDER");
      writeSettingsEntry(fw,global,"PROJECTS_MEMBERS_ORDER");
      writeSettingsEntry(fw,global,"PROJECTS_COMMENTS_ORDER");
      writeSettingsEntry(fw,global,"PROJECTS_MILESTONES_ORDER");
      writeSettingsEntry(fw,global,"PROJECTS_TASKS_ORDER");

      fw.write("# KNOWLEDGE\n");
      writeSettingsEntry(fw,global,"KNOWLEDGE_ORDER");

      fw.write("# BOOKMARK\n");
      writeSettingsEntry(fw,global,"BOOKMARK_ORDER");

      fw.write("# FORUM\n");
      writeSettingsEntry(fw,global,"FORUM_ORDER");

      fw.write("# PINBOARD\n");
      writeSettingsEntry(fw,global,"PINBOARD_ORDER");

      fw.write("# OX_FOLDERS\n");
      if (global.containsKey("openedoxfolders")
          && ((HashSet)global.get("openedoxfolders")).size()>0) {
        StringBuffer sb = new StringBuffer();
        Iterator it =((HashSet)global.get("openedoxfolders")).iterator();
        while (it.hasNext()) {
          if (sb.length()>0)
            sb.append(",");
          sb.append((String)it.next());
        }
        fw.write("openedoxfolders="+sb.toString()+"\n");
      }

    } catch (Exception e) {
        InitWorker.log((String)global.get("NAS_USER"),"Exception in UserLogout/storeSettings\nUnable to save user settings\n",e);
    } finally {
      try {
        if (fw != null)
          fw.close();
      } catch (IOException ioe) {
        InitWorker.log((String)global.get("NAS_USER"),"Exception in UserLogout/storeSettings\nUnable to save user settings\n",ioe);
      }
    }
  }

  /**
  * <p>Writes a setting entry to the file writer.</p>
  *
  * @param	fw File writer, where to store the server settings
  * @param	global Hashtable with values from the given request
  * @param	key field entry
  * @throws Exception
  */
  private void writeSettingsEntry(FileWriter fw,Map global,String key) throws Exception {
    if (global.containsKey(key))
      fw.write(key+"="+(String)global.get(key)+"\n");
  }

  /**
  * <p>Invalidates the current session from a user on WebMail server.</p>
  *
  * @param	global Hashtable with values from the given request
  */
  private void closeWebMailSession(Map global) {
    HttpURLConnection urlc = null;
    try {
      String NAS_ID = (String)global.get("NAS_ID");
      String host = "http://localhost";
      if (GlobalConfig.getParameter("webmailHostname")!= null)
        host="http://"+GlobalConfig.getParameter("webmailHostname");

      URL url = new URL(host+"/servlet/webmail?NAS_ID="+ NAS_ID +"&sessionID="+NAS_ID+"&SITE=logout&NAS_END_SESSION=TRUE");

      urlc = (HttpURLConnection)url.openConnection();
      // the request is only sent once the response is read
      urlc.getResponseCode();
    } catch (Exception e) {
        InitWorker.log((String)global.get("NAS_USER"),"Exception in UserLogout/closeWebMailSession\nError closing the WebMail session.\n",e);
    } finally {
      try {
        if (urlc != null)
          urlc.disconnect();
      } catch (Exception e) {
      }
    }
  }

  private UserLogout() {}

}
