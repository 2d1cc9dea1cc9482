/*
 * Mutable data holder for a question's fields, with no logic.
 */
package org.obnotix.android.utils.info;

public class QuestionInfo {
	public String type;
	public int q_id;
	public String[] variants;
	public String text;
	public int mark;
	public String status;
}
