/*
 * Answers two named object requests after the parent class has handled them: "mail_check_time"
 * takes its value from global config, and "mail_check" writes a JavaScript snippet to the
 * request's output stream. The snippet always sets mailstatus. When the IMAP check reports new
 * mail, it may also add a popup call and a sound call, depending on the user's global options.
 */
package com.calralia.groupware;

import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.tools.MailHandle;
import com.calralia.tools.conf.GlobalConfig;

import java.io.IOException;
import java.io.OutputStream;

public class MailFunc extends Management {

    public MailFunc(){

    }

    @Override
    public void onAfterNASGetObject(nasObject no){
            super.onAfterNASGetObject(no);
            if(no.name.equals("mail_check_time")){
                no.value = GlobalConfig.getParameter("mail_check_time");
            } else if (no.name.equals("mail_check")) {
                // Users without a mail entry or without webmail area access get mailstatus false,
                // and no IMAP connection is attempted.
                if (no.user.containsKey("mail")&& no.hasAreaAccess("webmail")) {
                    checkNewMail(no);
                } else {
                    write(no.out,"var mailstatus = \"false\";\n");
                }
            }
    }



    /**
     * If imapport is missing or not numeric, parseInt throws. The error is logged and
     * mailstatus is written as false.
     */
    private void checkNewMail (nasObject no) {
        no.value = "";
        MailHandle mh = null;
        try{
            mh = new MailHandle();
            mh.setImap(no.getImapServer(),Integer.parseInt((String)no.global.get("imapport")));
            mh.initIMAPConnection(no.getUser(),no.getPassword());
            // Only counts[0] is read below, as the number of new messages.
            int[] counts = mh.checkForNewMail(GlobalConfig.getBoolean("mail_check_includes_subfolder"));
            String options = "";
            if (no.global.containsKey("MO")){
                options = (String)no.global.get("MO");
            }
            StringBuffer sb = new StringBuffer();
            if(counts[0]>0){
                // Options are matched by substring; for example, MO "O1O2" with 3 new mails adds a
                // popup with mailcount=3 and sets mailstatus true.
                if(options.indexOf("O1")!=-1){
                    // The request id is passed as both NAS_ID and sessionID.
                    sb.append("openPopUp('"+no.getUrl()+"?SITE=mail/newmail&mailcount="+counts[0]+"&NAS_ID="+no.getId()+"&sessionID="+no.getId()+"','newmailarrived',150,400);\n");
                }
                if(options.indexOf("O2")!=-1){
                    sb.append("var mailstatus = \"true\";\n");
                } else {
                    sb.append("var mailstatus = \"false\";\n");
                }
                if(no.global.containsKey("MOS")){
                    sb.append("playSound('"+nasObject.soundDir+(String)no.global.get("MOS")+"');\n");
                }
            } else {
                sb.append("var mailstatus = \"false\";\n");
            }
            write(no.out,sb.toString());
        } catch (Exception e){
            ComfireLogger.log("ERROR: MailFunc: uid="+no.getUser()+": imap="+no.getImapServer()+": Error while checking mails: "+e,1);
            write(no.out,"var mailstatus = \"false\";\n");
        } finally {
            // Errors on close are ignored, so the snippet already written stands.
            try{
                if(mh!=null && mh.isConnectedToIMAP()){
                    mh.closeIMAPConnection();
                }
            } catch(Exception e){}
        }
    }

    /**
     * Write errors are swallowed, and flush sends each snippet out at once.
     */
    private final void write(OutputStream out, String text){
        try{
            out.write(text.getBytes("UTF-8"));
            out.flush();
        }catch (IOException ioe){}
    }
}
