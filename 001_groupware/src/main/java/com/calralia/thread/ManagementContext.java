package com.calralia.thread;

import javax.naming.NamingException;

/**
 * A page handler: the engine asks the registered context for a fresh instance, asks that for the
 * handler of the request, and calls the handler's hooks in this order: onBeforeHtmlLoad, loadHtml,
 * then, while the template is rendered, onGetNumberOfResults and onFirstRepeatIsNull per result
 * set and onBeforeNASGetObject and onAfterNASGetObject per placeholder. onCheckUserAuth logs a
 * user in.
 */
public interface ManagementContext {

    ManagementContext getInstance();

    ManagementContext getEventHandler(nasObject no);

    void onCheckUserAuth(nasObject no) throws NamingException;

    void onBeforeHtmlLoad(nasObject no);

    void loadHtml(nasObject no);

    void onBeforeNASGetObject(nasObject no);

    void onAfterNASGetObject(nasObject no);

    void onGetNumberOfResults(nasObject no);

    void onFirstRepeatIsNull(nasObject no);
}
