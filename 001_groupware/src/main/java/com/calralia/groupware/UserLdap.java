/*
 * Looks up the directory entry for a login name and stores it in the session's user map, then
 * builds an HTML block of mail links for that user. ldap_init binds as the session user with
 * settings from the global map. fetchValues merges the account attributes, then collects the
 * primary address, alias addresses and other addresses into one "mail" value. The three escape
 * helpers make the login safe for the search filter and each address safe for the link markup.
 * Every connection fetchValues opens is closed before it returns.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.ldap.NasLDAP;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * class which reads user specific informations from the ldap<br>
 */

public class UserLdap {
    public UserLdap() {
    }
    
    /**
     *  opens an authenticated LDAP-connection for the user of the session.
     */
    public NasLDAP ldap_init(nasObject no) throws NamingException, NullPointerException{
        NasLDAP ldap = null;
        String baseDC = "";
        String host = "";
        String ld_user = "";
        String ld_pw = "";
        
        // A missing "baseDC", "host" or "NAS_PWD" key throws NullPointerException here, which
        // callers must handle.
        baseDC = no.global.get("baseDC").toString();
        host = no.global.get("host").toString();
        ld_user = no.getUser();
        ld_pw = no.global.get("NAS_PWD").toString();
        
        ldap = new NasLDAP(new StringBuffer("ldap://").append(host).toString(), baseDC);
        ldap.setAuth("simple");
        // The bind DN is built from the session user, not from the looked-up login; with user
        // "jdoe" and baseDC "dc=x" it is "uid=jdoe,dc=x".
        ldap.setUserPass(new StringBuffer("uid=").append(ld_user).append(',').append(baseDC).toString(), ld_pw);
        // The caller owns the open connection and must call closeConnection on it.
        ldap.openConnection();
        return ldap;
    }
    
    /**
     * @param login - login-name of user which data will be fetch.
     */
    public void fetchValues(nasObject no, String login){
        Vector res;
        String type = "";
        Hashtable h = null;
        NasLDAP ldap = null;
        UserGroupHandle ugh = null;
        no.getUser();
        try {
            ldap = ldap_init(no);
            String allMails;
            
            // fetching basedata from ldap
            res = ldap.search("","(&(objectclass=posixAccount)(uid=" + escapeFilterValue(login) + "))");
            if(!res.isEmpty()){
                h = (Hashtable)res.firstElement();
                no.user.putAll(h);
            }
            // processing fetched mail-values
            String ref1 = new StringBuffer("<a href=\"javascript:WinMail('").append(no.getUrl()).append("?NAS_ID=").append(no.getId()).append("&SITE=addresses/mailpop&id=").toString();
            // A missing "NAS_LF" entry throws NullPointerException, which is not caught here; the
            // finally block still closes the connection.
            String ref2 = new StringBuffer("&nlf=").append(no.user.get("NAS_LF").toString()).append("&sessionID=").append(no.getId()).append("','400','400');\">").toString();
            String ref3 = "</a><br>";
            allMails = "";
            StringBuffer allMailAddr = new StringBuffer();
            // create UserGroupHandle from the global settings
            ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
            String mail = ugh.getMail(login);
           
            // The primary address is listed first, and each link is ref1 + JS-escaped address +
            // ref2 + HTML-escaped address + "</a><br>".
            if(mail != null){
                allMailAddr.append(new StringBuffer().append(ref1).append(escapeJs(mail)).append(ref2).append(escapeHtml(mail)).append("</a><br>").toString());
            }
            String domain = ugh.getQualifiedMailDomain();
            ugh.close();
            // Nulling the handle keeps the finally block from closing it a second time.
            ugh = null;
            
            // kommt von den Alias-Parametern..
            Attributes attrs = ldap.getAttributes(new StringBuffer("uid=").append(login).toString(), new String[] {"alias"});
            NamingEnumeration ne = attrs.getAll();
            while(ne.hasMore()){
                Attribute attr = (Attribute) ne.nextElement();
                NamingEnumeration e1 = attr.getAll();
                while(e1.hasMore()){
                    String nextMail = new StringBuffer().append(e1.next().toString()).append('@').append(domain).toString();
                    // Addresses that equal the primary one after trimming are skipped so it is not
                    // listed twice.
                    if(mail == null || !(nextMail.trim().equals(mail.trim()))){
                        allMailAddr.append(new StringBuffer().append(ref1).append(escapeJs(nextMail)).append(ref2).append(escapeHtml(nextMail)).append("</a><br>").toString());
                    }
                }
            }
            
            // restliche Mails
            attrs = ldap.getAttributes(new StringBuffer("uid=").append(login).toString(), new String[] {"vaddress"});
            ne = attrs.getAll();
            while(ne.hasMore()){
                Attribute attr = (Attribute) ne.nextElement();
                NamingEnumeration e1 = attr.getAll();
                while(e1.hasMore()){
                    // These values are used as stored, with no domain appended.
                    String nextMail = e1.next().toString();
                    if(mail == null || !(nextMail.trim().equals(mail.trim())))
                        allMailAddr.append(new StringBuffer().append(ref1).append(escapeJs(nextMail)).append(ref2).append(escapeHtml(nextMail)).append("</a><br>").toString());
                }
            }
            allMails = allMailAddr.toString();
            // This overwrites any "mail" attribute merged from the search with the HTML link
            // block.
            no.user.put("mail", allMails);
            
            ldap.closeConnection();
            ldap = null;
	}catch(NamingException nam){
            // Attributes merged into no.user before the error stay there.
            System.out.println(new StringBuffer("Naming err in UserLdap ").append(nam).toString());
        }finally{
            // Each close has its own try, so a failure closing the handle does not skip closing
            // the connection.
            try{
                if(ugh != null) ugh.close();
            }catch(Exception e){
                System.out.println(new StringBuffer("Naming err in UserLdap ").append(e).toString());
            }
            try{
                if(ldap != null) ldap.closeConnection();
            }catch(Exception e){
                System.out.println(new StringBuffer("Naming err in UserLdap ").append(e).toString());
            }
        }
    }
    
    /**
     * escapes a value for a JavaScript string literal inside an HTML attribute
     */
    private static String escapeJs(String value){
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < value.length(); i++){
            char c = value.charAt(i);
            if(c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20){
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                // A char is 16 bits, so its hex form never exceeds four digits and only needs left
                // padding with zeros.
                for(int j = hex.length(); j < 4; j++){
                    sb.append('0');
                }
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * escapes a value for HTML text content
     */
    private static String escapeHtml(String value){
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < value.length(); i++){
            char c = value.charAt(i);
            // Each of the five markup characters becomes an entity, for example "a<b" becomes
            // "a&lt;b".
            switch(c){
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * escapes the special characters of an LDAP search filter value
     */
    private static String escapeFilterValue(String value){
        // A null value is returned unchanged.
        if(value == null){
            return value;
        }
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < value.length(); i++){
            char c = value.charAt(i);
            // The filter's special characters become a backslash and two hex digits, so "j(x)"
            // becomes "j\28x\29" and cannot change the filter's structure.
            switch(c){
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
