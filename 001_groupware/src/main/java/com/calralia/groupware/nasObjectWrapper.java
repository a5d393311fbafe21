package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.Hashtable;

import javax.naming.NamingException;

/**
* <p>Creates an instance of the nasObject (com.calralia.thread.nasObject).</p>
*
* <pre>
*   nasObjectWrapper no = new nasObjectWrapper();
* </pre>
*/
public class nasObjectWrapper extends nasObject {
    private boolean configread=false;

    /**
    * <p>Sets the output stream object for this object</p>
    *
    * @param    out Out stream object
    */
    public void setOut(OutputStream out) {
        super.out=out;
    }

    /**
    * <p>Sets the username object for this object</p>
    *
    * @param    user username
    */
    public void setUser(String user) {
        super.theUser=user;
    }

    /**
    * <p>Sets the password object for this object</p>
    *
    * @param    pass password
    */
    public void setPass(String pass) {
        super.thePassword=pass;
    }

    /**
    * <p>Sets the NAS_REF_RS_NAME object for this object</p>
    *
    * @param    NAS_REF_RS_NAME name of the reference resultset
    */
    public void setNAS_REF_RS_NAME(String NAS_REF_RS_NAME) {
        super.user.put("NAS_REF_RS_NAME",NAS_REF_RS_NAME);
    }

    /**
    * <p>Internal method to read the configuration file</p>
    *
    */
    public void readConfig() {
        if (!configread) {
            GlobalConfig.loadConf();
            configread=true;
        }
    }

    /**
    * <p>Initialize the values of this object</p>
    *
    * @throws NamingException
    */
    public void init() throws NamingException {
        fillNasObject();
    }

    private void fillNasObject() throws NamingException {
        if (super.user==null)
            super.user = new Hashtable();
        if (super.global==null)
            super.global = new Hashtable();
        if (super.realValues==null)
            super.realValues = new Hashtable();
        if (super.resultSet==null)
            super.resultSet = new Hashtable();
        if (super.site==null)
            super.site="beforeAuth";
        if (super.resultSetName==null)
            super.resultSetName="rs1";
        if (super.theUser==null)
            super.theUser="nobody";
        super.user.put("NAS_USER",super.theUser);
        super.global.put("NAS_USER",super.theUser);
        if (super.thePassword==null)
            super.thePassword="nothing";
        super.global.put("NAS_PWD",super.thePassword);

        readConfig();
        Management m = new Management();
        m.onCheckUserAuth(this);
    }

    /**
    * <p>Clean up the internal data stored in this object</p>
    *
    */
    public void cleanUp() {
        super.user=null;
        super.global=null;
    }

    /**
    * <p>Clones this object</p>
    *
    * @throws CloneNotSupportedException
    */
    public Object clone() throws CloneNotSupportedException {
        nasObjectWrapper no = new nasObjectWrapper();
        no.user = new Hashtable();
        no.global = (Hashtable)super.global.clone();
        no.theUser = super.theUser;
        no.thePassword = super.thePassword;
        return(no);
    }

    /**
    * <p>Creates an instance of the nasObjectWrapper excpect the Connection to the DB</p>
    */
    public nasObjectWrapper()  {
    }

    /**
    * <p>Creates an instance of the nasObjectWrapper with the Connection to the DB</p>
    *
    * @param    con     DB connection
    * @throws NamingException
    */
    public nasObjectWrapper(Connection con) throws NamingException {
        super.con = con;
        fillNasObject();
    }

    /**
    * <p>Creates an instance of the nasObjectWrapper containing the data in the user table.</p>
    *
    * @param    user    Hashtable of the envorinment data
    * @throws NamingException
    */
    public nasObjectWrapper(Hashtable user) throws NamingException {
        super.user = user;
        fillNasObject();
    }

    /**
    * <p>Creates an instance of the nasObjectWrapper containing the data in the user and global table.</p>
    *
    * @param    user    Hashtable of the envorinment data
    * @param    global global Hashtable
    * @throws NamingException
    */
    public nasObjectWrapper(Hashtable user, Hashtable global) throws NamingException {
        super.user = user;
        super.global = global;
        fillNasObject();
    }

    /**
    * <p>Creates an instance of the nasObjectWrapper containing the data in the user and global table.
    * This construtor also expect the database connection as well</p>
    *
    * @param    user    Hashtable of the envorinment data
    * @param    global  global Hashtable
    * @param    con     DB connection
    * @throws NamingException
    */
    public nasObjectWrapper(Hashtable user, Hashtable global, Connection con) throws NamingException {
        super.user = user;
        super.global = global;
        super.con = con;
        fillNasObject();
    }

    /**
    * <p>Creates an instance of the nasObjectWrapper containing the data in the user and global table.
    * This construtor also expect the username and the password of the (LDAP) server.</p>
    *
    * @param    user    user hashtable
    * @param    global  global hashtable
    * @param    con     DB connection
    * @param    ldapuser    LDAP user
    * @param    ldappass    LDAP password
    * @throws NamingException
    */
    public nasObjectWrapper(Hashtable user, Hashtable global, Connection con, String ldapuser, String ldappass) throws NamingException {
        super.user = user;
        super.global = global;
        super.con = con;
        super.theUser = ldapuser;
        super.thePassword = ldappass;
        fillNasObject();
    }
}
