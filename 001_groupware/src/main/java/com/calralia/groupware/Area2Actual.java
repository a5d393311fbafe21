package com.calralia.groupware;

/**
 * New or changed objects of one area within the last days, for an overview: newObjects tells
 * whether there are any, init selects them, next, getId and getText walk through them, close
 * frees the query.
 */
public interface Area2Actual {

	boolean newObjects(long days) throws Exception;

	void init(long days) throws Exception;

	boolean next() throws Exception;

	long getId() throws Exception;

	String getText() throws Exception;

	void close();
}
