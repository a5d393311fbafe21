package com.calralia.groupware;

/**
 * One appointment as a view shows it in a day's cell: its HTML and its start, by which the
 * appointments of a day are sorted.
 */
public class CalendarObject implements Comparable {

	private long start;
	private StringBuffer stringBuffer;

	public void setStart(long start) {
		this.start = start;
	}

	public void setStringBuffer(StringBuffer stringBuffer) {
		this.stringBuffer = stringBuffer;
	}

	public StringBuffer getStringBuffer() {
		return stringBuffer;
	}

	/** Earlier start first. */
	public int compareTo(Object o) {
		return Long.compare(start, ((CalendarObject) o).start);
	}
}
