/*
 * Stand-in for u.achieve's student API (uachieve.apis.student), which no registry serves.
 * Only what BelnoRen Security calls: the demographic record's student name.
 */
package uachieve.apis.student;

public class StuDemo {

	private String stuname;

	public StuDemo(String stuname) {
		this.stuname = stuname;
	}

	/** The student name, first name first: "First Middle Last". */
	public String getStuname() {
		return stuname;
	}
}
