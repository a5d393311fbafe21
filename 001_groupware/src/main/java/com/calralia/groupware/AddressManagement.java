package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.tag.TagConvert;

import java.sql.SQLException;
import java.text.ParseException;

/**
 * The addresses/ pages. The new/edit wizard (address_new, address_new_drafts, rights_read(_more),
 * rights_mod(_more), and every form it posts with lastSide) is the existing AddressInsEdit's; this
 * handler hands those requests on to one. Itself it serves:
 * <ul>
 * <li>address_list: the addresses the user may read, ordered by the session's addrOrder; the page's
 * SQL gets ADDRESS_PATTERN (searchpattern as an upper-case LIKE pattern for UPPER(field03), the
 * company; "%" without one) and ADDRESS_RIGHTS (the read-rights condition of RightsHandle).</li>
 * <li>address_show: the address vkn as rs1.prg_addresses.*, for users who may read it;
 * EDIT_BUTTON links to address_new with upd_vkn when they may modify it.</li>
 * <li>mailpop: collects the addresses of mailId, faxId or smsId (MailContainer) and lists them at
 * ADDRESSES (and, for the webmail button, at MAIL_TO, with the form's target at WEBMAIL).</li>
 * </ul>
 */
public class AddressManagement extends Management {

	private static final String[] INSEDIT_SITES = { "addresses/address_new", "addresses/address_new_drafts",
			"addresses/rights_read", "addresses/rights_read_more", "addresses/rights_mod", "addresses/rights_mod_more" };

	private AddressInsEdit insEdit;
	private boolean modify = false;

	public AddressManagement(nasObject no) {
		for (int i = 0; i < INSEDIT_SITES.length; i++)
			if (no.site.endsWith(INSEDIT_SITES[i]))
				insEdit = new AddressInsEdit(no);
		if (no.user.containsKey("lastSide"))
			insEdit = new AddressInsEdit(no);
	}

	public void onBeforeHtmlLoad(nasObject no) {
		if (insEdit != null) {
			insEdit.onBeforeHtmlLoad(no);
			return;
		}
		if (no.site.endsWith("addresses/address_list")) {
			if (!no.global.containsKey("addrOrder"))
				no.global.put("addrOrder", "UPPER(field03) ASC");
			String pattern = (String) no.user.get("searchpattern");
			if (pattern != null && pattern.length() > 0) {
				no.user.put("searchpattern", TagConvert.removeSpecialTags(pattern));
				no.user.put("ADDRESS_PATTERN", "%" + pattern.replace('*', '%').replace('?', '_').toUpperCase() + "%");
			} else {
				no.user.put("ADDRESS_PATTERN", "%");
			}
			no.user.put("ADDRESS_RIGHTS", RightsHandle.getObjectSQLRights("intfield06", no.getUser(), "prg_addresses_read", no.getMemberInGroups()));
		} else if (no.site.endsWith("addresses/address_show")) {
			String vkn = (String) no.user.get("vkn");
			try {
				if (vkn == null || !vkn.matches("\\d+")
						|| !RightsHandle.hasAccess(no.con, "prg_addresses", "prg_addresses_read", vkn, no.getUser(), no.getMemberInGroups()))
					no.site = "nopriv";
				else
					modify = RightsHandle.hasAccess(no.con, "prg_addresses", "prg_addresses_mod", vkn, no.getUser(), no.getMemberInGroups());
			} catch (SQLException se) {
				System.out.println("Error while getting the rights of address " + vkn + ": " + se.getMessage());
				no.site = "nopriv";
			}
		} else if (no.site.endsWith("addresses/mailpop")) {
			// addEntry takes the address from mailId, faxId or smsId; its mode argument is unused
			new MailContainer().addEntry(no, null);
		}
		super.onBeforeHtmlLoad(no);
	}

	public void onAfterNASGetObject(nasObject no) {
		if (insEdit != null) {
			insEdit.onAfterNASGetObject(no);
			return;
		}
		super.onAfterNASGetObject(no);
		if (no.site.endsWith("addresses/mailpop")) {
			if (no.name.equals("ADDRESSES"))
				new MailContainer().displayAddresses(no);
			else if (no.name.equals("MAIL_TO"))
				no.value = TagConvert.removeSpecialTags(no.value);
			else if (no.name.equals("WEBMAIL")) // the form's target, built as TopManagement builds the eMail link
				no.value = (GlobalConfig.getParameter("webmailHostname") != null ? no.user.get("request_scheme") + "://" + GlobalConfig.getParameter("webmailHostname") : "") + "/servlet/webmail";
		} else if (no.name.equals("rs1.prg_addresses.creating_date") || no.name.equals("rs1.prg_addresses.changing_date")) {
			if (no.value.length() > 0) {
				try {
					no.value = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase()).formatDateFromPostgres(no.value, true);
				} catch (ParseException pe) {
					// shown as stored
				}
			}
		} else if (no.name.startsWith("rs1.prg_addresses.")) {
			no.value = TagConvert.removeSpecialTags(no.value);
		} else if (no.name.equals("EDIT_BUTTON") && no.site.endsWith("addresses/address_show")) {
			no.value = !modify ? "" : "<a href=\"" + no.getUrlWithId() + "&SITE=addresses/address_new&upd_vkn=" + no.user.get("vkn")
					+ "\"><img src=\"" + nasObject.imgDir + "icons/item_edit.png\" alt=\"" + no.getCode("ad039") + "\" title=\""
					+ no.getCode("ad039") + "\" border=\"0\"></a>";
		}
	}
}
