package com.calralia.groupware;

import com.calralia.thread.nasObject;

/** Helpers of the calendar views. */
public class DayViewWorker {

	/**
	 * The text shown for a resource of an appointment (prg_date_resources.user_right). Resources
	 * are named by their directory name (cn), so this is the name itself; "" for none.
	 */
	public static String resourceName(String resource, nasObject no) {
		return resource == null ? "" : resource;
	}
}
