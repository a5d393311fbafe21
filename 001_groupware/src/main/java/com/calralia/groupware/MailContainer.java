/*
 * Builds a list of mail, fax and SMS recipients that persists across requests as a Hashtable in
 * nO.global under "mailaddress", and renders it as HTML rows into nO.value. addEntry adds the
 * address named by the request keys mailId, faxId and smsId. Fax and SMS numbers are turned back
 * from 'x' to '+' and stripped to digits, then written as "number@fax" or "number@sms", with
 * QUALIFIEDMAILDOMAIN appended when set. displayAddresses numbers the entries in key order, then
 * adds close and mailto buttons, plus a webmail button when getUserData found stored credentials.
 * clearHash discards the list.
 */
package com.calralia.groupware;

import com.calralia.thread.nasObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class MailContainer {

	private boolean activate = false;

	/**
	 * user and pass are filled by getUserData, and displayAddresses reads them to decide on the
	 * webmail button.
	 */
	private String user = null;

	private String pass = null;

	/**
	 * This holds the digit characters "0" to "9" that clean keeps. It is filled in the
	 * constructor.
	 */
	private HashSet allowed = null;

	/**
	 * Keys carry the mode prefix, so the same number as fax and as SMS yields two entries, while
	 * repeating one address in one mode overwrites instead of duplicating.
	 */
	public void addEntry(nasObject nO, String modus) {

		Hashtable hs = null;

		if (nO.global.containsKey("mailaddress")) {
			hs = (Hashtable) nO.global.get("mailaddress");
		} else {
			hs = new Hashtable();
		}

		StringBuffer addressid = new StringBuffer();
		StringBuffer address = new StringBuffer();
		String adr = "";

		if (nO.user.containsKey("mailId")) {

			// MAILCONTAINER //

			adr = nO.user.get("mailId").toString();
			
			address = new StringBuffer().append(adr);

			// The key is "mail" plus the raw id, so a mailId "a@b" is stored under "maila@b".
			addressid = new StringBuffer().append("mail").append(adr);

			hs.put(addressid.toString(), address.toString());
		}

		// FAXMODUS

		if (nO.user.containsKey("faxId")) {

			adr = nO.user.get("faxId").toString();

			adr = replaceBack(adr);
			adr = clean(adr);
			adr = new StringBuffer().append(adr).append("@").append("fax")
					.toString();
			adr = addQualMailDom(nO, adr);
			
			if (adr != null) {
				addressid = new StringBuffer().append("fax").append(adr);
				address = new StringBuffer().append(adr);
				hs.put(addressid.toString(), address.toString());				
			}
		}

		// SMSMODUS

		if (nO.user.containsKey("smsId")) {

			adr = nO.user.get("smsId").toString();

			adr = replaceBack(adr);
			adr = clean(adr);
			adr = new StringBuffer().append(adr).append("@").append("sms")
					.toString();
			adr = addQualMailDom(nO, adr);
			
			if (adr != null) {
				addressid = new StringBuffer().append("sms").append(adr);
				address = new StringBuffer().append(adr);
				hs.put(addressid.toString(), address.toString());				
			}
		}

		// The table is written back because a newly created one is not in nO.global yet.
		nO.global.put("mailaddress", hs);

	}

	public void displayAddresses(nasObject nO) {

		Hashtable hs = null;

		if (nO.global.containsKey("mailaddress")) {
			hs = (Hashtable) nO.global.get("mailaddress");
		} else {
			hs = new Hashtable();
		}

		// counter gives each row its number, and ccount alternates between the two style pairs
		// from row to row.
		int counter = 0;

		int ccount = 0;

		StringBuffer ab = new StringBuffer();

		StringBuffer maillink = new StringBuffer();

		String sound[] = new String[2];

		String mailpic[] = new String[2];

		sound[0] = "list-table-start-bw";

		sound[1] = "list-table-end-bw";

		mailpic[0] = "list-table-start-ws";

		mailpic[1] = "list-table-end-ws";

		/*
		 * INITIALIZE OF VARIABLES
		 */

		nO.value = "";
		
		Set hs2 = hs.keySet();

		Object[] test = hs2.toArray();

		// Sorting the keys orders rows by mode prefix ("fax", "mail", "sms") and then by address.
		Arrays.sort(test);

		boolean first = true;

		StringBuffer target = new StringBuffer();

		for (int i = 0; i < test.length; i++) {
			try {

				counter++;

				String val = hs.get(test[i]).toString();

				if (ccount == 1) {

					nO.value = new StringBuffer().append(nO.value).append("<tr><td class=\"").append(sound[0]).append("\">").append(counter).append(".</td>")
							.append("<td colspan=\"2\" class=\"").append(sound[1]).append("\">").append(escapeHtml(val)).append("</td></tr>\n").toString();

					ccount = 0;

				} else {

					nO.value = new StringBuffer().append(nO.value).append("<tr><td class=\"").append(mailpic[0]).append("\">").append(counter).append(".</td>")
					.append("<td colspan=\"2\" class=\"").append(mailpic[1]).append("\">").append(escapeHtml(val)).append("</td></tr>\n").toString();

					ccount = 1;

				}

				// target collects the addresses comma-separated, for the mailto link and MAIL_TO.
				if (first) {
					first = false;
				} else {
					target.append(",");
				}

				target.append(val);

			} catch (NullPointerException nep) {
			}
		}

		// This must run before the credential check below, because it sets user and pass.
		getUserData(nO);

		// The close and mailto buttons appear only when at least one entry was listed.
		if (counter >= 1) {

			maillink.append(new StringBuffer()
				.append("<tr><td>&nbsp;</td>").append("<td colspan=\"2\" align=\"center\"><INPUT TYPE=\"BUTTON\"  CLASS=\"button-mail-cont\" NAME=\"SENDEN\" VALUE=\"")
				.append(nO.getCode("ad036").toString()).append("\"").append(" onClick=\"window.close()\">").append("</td>")
			.append("</tr>\n").toString());		
			
			maillink.append(new StringBuffer().append("<tr><td>&nbsp;</td>")
				.append("<td colspan=\"2\" align=\"center\"><INPUT TYPE=\"BUTTON\" CLASS=\"button-mail-cont\" NAME=\"SENDEN\" VALUE=\"")
				.append(nO.getCode("ad037").toString()).append("\"").append(" onClick=\"javascript:location.href='mailto: ").append(escapeJavaScript(target.toString())).append("';\">")
			.append("</td>").append("</tr>\n").toString());		

		}
		
		

		// The webmail submit button and MAIL_TO are added only with loaded credentials and webmail
		// area access.
		if (user != null && pass != null && nO.hasAreaAccess("webmail")) {

		maillink.append(new StringBuffer().append("<tr><td>&nbsp;</td>")
				.append("<td colspan=\"2\" align=\"center\"><INPUT TYPE=\"SUBMIT\"  CLASS=\"button-mail-cont\" NAME=\"COM\" VALUE=\"")
				.append(nO.getCode("ad038")).append("\">")
				.append("</td>").append("</tr>\n").toString());
		
			nO.user.put("MAIL_TO", target.toString());

		}

		nO.value = new StringBuffer().append(nO.value).append(maillink.toString()).toString();

	}

	/**
	 * This replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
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

	private static String escapeJavaScript(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c < 128 && Character.isLetterOrDigit(c)) || "@.-_,+ ".indexOf(c) != -1) {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u").append("0000".substring(hex.length())).append(hex);
			}
		}
		return sb.toString();
	}

	public void clearHash(nasObject nO) {
		if (nO.global.containsKey("mailaddress")) {
			nO.global.remove("mailaddress");
		}
	}

	/**
	 * Credentials are loaded only when both NAS_USER and NAS_PWD are present, and any exception is
	 * ignored.
	 */
	public void getUserData(nasObject nO) {

		try {
			if (nO.global.containsKey("NAS_USER")
					&& nO.global.containsKey("NAS_PWD")) {

				this.user = nO.getUser();

				this.pass = nO.getPassword();

				this.activate = true;

			} else {
				this.activate = false;
			}

		} catch (Exception e) {

			

		}
	}

	/**
	 * This keeps digits, plus a '+' only as the first character, so "+49 (30) 12" becomes
	 * "+493012" and an empty string stays empty.
	 */
	public String clean(String old) {

		StringBuffer ori = new StringBuffer(old);

		StringBuffer ret = new StringBuffer();

		char temp = ' ';

		if (ori.length() > 0) {

			temp = ori.charAt(0);
			if (temp == '+' || allowed.contains(String.valueOf(temp))) {
				ret.append(temp);
			}
		}

		for (int i = 1; i < ori.length(); i++) {

			if (allowed.contains(new StringBuffer("").append(ori.charAt(i))
					.toString())) {
				ret.append(ori.charAt(i));
			}
		}

		return ret.toString();
	}

	/**
	 * When QUALIFIEDMAILDOMAIN gives no value, the NullPointerException from toString is caught
	 * and the input is returned unchanged.
	 */
	public String addQualMailDom(nasObject nO, String old) {

		String qmd = "";

		try {
			qmd = nO.global.get("QUALIFIEDMAILDOMAIN").toString();

			old = new StringBuffer().append(old).append(".").append(qmd)
					.toString();

		} catch (NullPointerException n) {

			

		}

		return old;
	}

	/**
	 * replaceVal and replaceBack swap '+' and 'x'. replaceBack also turns any 'x' already in the
	 * number into '+'.
	 */
	public String replaceVal(String old) {
		return old.replace('+', 'x');
	}

	public String replaceBack(String old) {
		return old.replace('x', '+');
	}

	public MailContainer() {

		allowed = new HashSet();

		allowed.add("0");

		allowed.add("1");

		allowed.add("2");

		allowed.add("3");

		allowed.add("4");

		allowed.add("5");

		allowed.add("6");

		allowed.add("7");

		allowed.add("8");

		allowed.add("9");

	}

}
