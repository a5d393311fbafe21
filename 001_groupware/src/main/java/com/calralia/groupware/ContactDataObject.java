package com.calralia.groupware;

import com.calralia.thread.nasObject;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * A contact being created, as read from an imported vCard: its "rs1.prg_contacts.*" values and,
 * when the card names a company, the values of a new address ("rs1.prg_addresses.*") to create
 * with it.
 */
public class ContactDataObject {

	private nasObject no;
	private HashMap data = new HashMap();
	private HashMap adrData = new HashMap();
	private boolean newAddress = false;

	public ContactDataObject(nasObject no) {
		this.no = no;
	}

	public void putAllData(Hashtable values) {
		data.putAll(values);
	}

	public void setNewAddress(boolean newAddress) {
		this.newAddress = newAddress;
	}

	public void updateAdrData(Hashtable values) {
		adrData.putAll(values);
	}
}
