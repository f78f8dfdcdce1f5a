/*
 * Stand-in for u.achieve's student API (uachieve.apis.student), which no registry serves.
 * Only what BelnoRen Security calls: a student's number and demographic records,
 * kept under the institution (instidq, instid) the student belongs to.
 */
package uachieve.apis.student;

import java.util.List;

public class StuMaster {

	private String instidq;
	private String instid;
	private String stuno;
	private List<StuDemo> stuDemos;

	public StuMaster(String instidq, String instid, String stuno, List<StuDemo> stuDemos) {
		this.instidq = instidq;
		this.instid = instid;
		this.stuno = stuno;
		this.stuDemos = stuDemos;
	}

	public String getInstidq() {
		return instidq;
	}

	public String getInstid() {
		return instid;
	}

	public String getStuno() {
		return stuno;
	}

	public List<StuDemo> getStuDemos() {
		return stuDemos;
	}
}
