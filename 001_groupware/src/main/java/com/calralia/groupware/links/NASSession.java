package com.calralia.groupware.links;

import com.calralia.thread.nasObject;

import java.util.Hashtable;

/**
 * The links' view of a request's session: the repository of the objects the user remembered for
 * linking (session key linkrepository: object id (Long) -> module name).
 */
public class NASSession {

    private final nasObject no;

    public NASSession(nasObject no) {
        this.no = no;
    }

    public Hashtable getRepository() {
        Hashtable repository = (Hashtable) no.global.get("linkrepository");
        if (repository == null) {
            repository = new Hashtable();
            no.global.put("linkrepository", repository);
        }
        return repository;
    }
}
