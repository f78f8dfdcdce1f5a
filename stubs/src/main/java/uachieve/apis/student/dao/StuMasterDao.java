/*
 * Stand-in for u.achieve's student API (uachieve.apis.student), which no registry serves.
 * Looks students up among the ones it is given, as u.achieve's DAO does in its database.
 */
package uachieve.apis.student.dao;

import java.util.ArrayList;
import java.util.List;

import uachieve.apis.student.StuDemo;
import uachieve.apis.student.StuMaster;

public class StuMasterDao {

	private final List<StuMaster> students;

	public StuMasterDao(List<StuMaster> students) {
		this.students = students;
	}

	/** The student of the institution with the student number, or null. */
	public StuMaster find(String instidq, String instid, String stuno) {
		for (StuMaster student : students) {
			if (sameInstitution(student, instidq, instid) && student.getStuno().trim().equalsIgnoreCase(stuno.trim())) {
				return student;
			}
		}
		return null;
	}

	/**
	 * The students of the institution whose name starts with the first name and
	 * whose remaining name starts with the last name; a blank part matches any.
	 */
	public List<StuMaster> findByStuname(String instidq, String instid, String firstName, String lastName) {
		List<StuMaster> found = new ArrayList<StuMaster>();
		for (StuMaster student : students) {
			if (sameInstitution(student, instidq, instid) && nameMatches(student, firstName, lastName)) {
				found.add(student);
			}
		}
		return found;
	}

	private boolean sameInstitution(StuMaster student, String instidq, String instid) {
		return equal(student.getInstidq(), instidq) && equal(student.getInstid(), instid);
	}

	private boolean equal(String one, String other) {
		return one == null ? other == null : one.equalsIgnoreCase(other);
	}

	private boolean nameMatches(StuMaster student, String firstName, String lastName) {
		for (StuDemo demo : student.getStuDemos()) {
			String[] bits = demo.getStuname().trim().toUpperCase().split("\\s+", 2);
			String first = bits.length > 1 ? bits[0] : "";
			String last = bits.length > 1 ? bits[1] : bits[0];
			if (first.startsWith(firstName.trim().toUpperCase()) && last.startsWith(lastName.trim().toUpperCase())) {
				return true;
			}
		}
		return false;
	}
}
