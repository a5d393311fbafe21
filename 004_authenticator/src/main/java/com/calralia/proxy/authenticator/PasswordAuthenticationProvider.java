/*
 * Declares a source of credentials for a given remote host and port, plus the protocol it serves.
 */
package com.calralia.proxy.authenticator;

import java.net.PasswordAuthentication;

public interface PasswordAuthenticationProvider {
	public PasswordAuthentication getPasswordAuthentication(String remoteHost, int remotePort);

	
	public String getProtocol();
}
