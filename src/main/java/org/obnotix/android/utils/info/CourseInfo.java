/*
 * Mutable data holder for a course's fields, with no behaviour.
 */
package org.obnotix.android.utils.info;

public class CourseInfo {
	public String name;
	public int mark;
	public String description;
	public int id;
	public int is_available;
	public int questions_count;
	public int place;
}
