package com.calralia.groupware;

import com.calralia.thread.nasObject;

/**
 * The categories pages (sites containing "categories"). The code keeps no categories of its own:
 * an appointment's (prg_dates.field09) and a task's (prg_tasks.field10) categories are free text,
 * a comma separated list the searches match with LIKE (selected-cat, search-categories). So the
 * page has nothing to prepare; its template shows and posts these fields.
 */
public class CategoryManagement extends Management {

	private nasObject no;

	public CategoryManagement(nasObject no) {
		this.no = no;
	}
}
