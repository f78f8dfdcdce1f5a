/*
 * Resolves users from student master records fetched through an injected DAO and turns each one
 * into a BelnoRenUser. SIS-id lookups, username lookups (which reuse the SIS-id path) and name
 * searches all query the DAO and then share one transform. That transform uses the trimmed student
 * number as both SIS id and username, and splits the first demographic record's name into first
 * and last names. Lookup failures are logged and turned into null or an empty list rather than
 * thrown. The group, advisor and app-function methods return empty lists or false without touching
 * the DAO.
 */
package com.belnoren.security.service.impl;

import com.belnoren.security.domain.Domain;
import com.belnoren.security.model.BelnoRenUser;
import com.belnoren.security.model.DProg;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import uachieve.apis.student.StuDemo;
import uachieve.apis.student.StuMaster;
import uachieve.apis.student.dao.StuMasterDao;

public class StuMasterUserLookupService extends DaoUserLookupService
{
	protected final Logger logger = Logger.getLogger(StuMasterUserLookupService.class);

	private StuMasterDao stuMasterDao;

	/**
	 * Both values are passed unchanged as the first two arguments of each DAO query made here.
	 */
	private String instidq;
	private String instid;

	public BelnoRenUser lookupUserBySisId(String stuno)
	{
		BelnoRenUser csStudent = null;

		try {

			logger.debug("Using StuMasterDao to find student: " + stuno);
			logger.debug("Instidq: " + instidq);
			logger.debug("Instid: " + instid);

            // A null result means no matching student, which leaves csStudent null for the return
            // below.
            StuMaster student = stuMasterDao.find(instidq, instid, stuno);

            if (student != null) {
            	csStudent = transformToBelnoRenUser(student);
            }

		} catch (Exception e) {
			logger.error("Could not look up the student " + stuno + ".", e);
			// Any exception, including one thrown by the transform, gives the same null as a
			// missing student, so callers cannot tell the two apart.
			return null;
		}

		return csStudent;
	}

	public BelnoRenUser lookupUserByUsername(String username)
	{
		logger.warn("The StuMasterUserLookupService.lookupUserByUsername() function is not supported.");
		logger.warn("Attempting to use StuMasterUserLookupService.lookupUserBySisId() using username as stuno.");
		// The username is used directly as a student number, so it only matches where usernames
		// equal student numbers, which is what the transform sets.
		return lookupUserBySisId(username);
	}

	public List<BelnoRenUser> lookupUserByName(String firstName, String lastName)
	{
		if (firstName == null) {
			firstName = "";
		}
		if (lastName == null) {
			lastName = "";
		}

		try {

            List<StuMaster> students = stuMasterDao.findByStuname(instidq, instid, firstName, lastName);
			return transformToBelnoRenUserList(students);

		} catch (Exception e) {
			logger.error("Could not look up the students named " + firstName + " " + lastName + ". Returning empty list.", e);
			return new ArrayList<BelnoRenUser>();
		}

	}

	@SuppressWarnings("unchecked")
	public List<BelnoRenUser> lookupUsersByEmail(String email)
	{
		logger.warn("The StuMasterUserLookupService.lookupUsersByEmail() function is not supported");
		return new ArrayList();
	}

	private List<BelnoRenUser> transformToBelnoRenUserList(List<StuMaster> students)
	{
		List<BelnoRenUser> csStudents = new ArrayList<BelnoRenUser>();

		// If the DAO returns a null list, this loop throws, and lookupUserByName catches that and
		// returns an empty list.
		for (StuMaster student : students) {
			// Catching per record drops and logs one unreadable student while the others are still
			// returned.
			try {
				BelnoRenUser csStudent = transformToBelnoRenUser(student);
				if (csStudent != null) {
					csStudents.add(csStudent);
				}
			} catch (Exception e) {
				logger.error("Could not read the student " + student.getStuno() + ". Leaving it out.", e);
			}
		}

		return csStudents;
	}

	private BelnoRenUser transformToBelnoRenUser(StuMaster stuMaster) throws Exception
	{
		BelnoRenUser csStudent = new BelnoRenUser();

		// The same trimmed value becomes SIS id and username, so a username from this service can
		// be looked up again through lookupUserBySisId.
		String stuno = stuMaster.getStuno().trim();
		if (stuno != null) {
			csStudent.setSisId(stuno);
			csStudent.setUsername(stuno);
		}

		// Only the first demographic record's name is used; with no records, first and last name
		// stay unset.
		List<StuDemo> stuDemos = stuMaster.getStuDemos();
		if (stuDemos != null && stuDemos.size() > 0) {
			StuDemo stuDemo = stuDemos.get(0);
	        String stuName = stuDemo.getStuname();
			if (stuName != null) {
				String[] stuNameBits = parseStuName(stuDemo.getStuname());
	        	if (stuNameBits != null) {
	            	csStudent.setFirstName(stuNameBits[0]);
	            	csStudent.setLastName(stuNameBits[1]);
	        	}
			}
		}

		logger.debug("BelnoRenUser [" + csStudent + "]");

		return csStudent;
	}



	//-------------
	// Private helper methods
	//-------------

	/**
	 * Splits a student name on whitespace.
	 *
	 * If we have more than 1 bit, the first element is the first name and the
	 * remaining elements, joined with spaces, are the last name.
	 * If we have 1 bit, assume just lastname.
	 *
	 * @param stuname the student name to split
	 * @return an array of {first name, last name}, or null if the name has no bits
	 */
	private String[] parseStuName(String stuname)
	{
		final int FNAME = 0;
		final int LNAME = 1;

		// Splitting is on single whitespace characters, e.g. "Ann Marie Lee" gives [Ann, Marie,
		// Lee], so the first name is "Ann" and the last name is "Marie Lee".
		String[] nameBits = stuname.split("\\s");

		if (nameBits.length == 1) {
			String[] nameArray = new String[2];
			nameArray[FNAME] = "";
			// A one-word name such as "Lee" gives first name "" and last name "Lee".
			nameArray[LNAME] = stuname;
			return nameArray;
		} else if (nameBits.length > 1) {
			String firstName = "";
			StringBuffer lastNameSb = new StringBuffer();
			boolean firstBit = true;
			for (String bit : nameBits) {
				if (firstBit) {
					firstName = bit;
					firstBit = false;
				} else {
					lastNameSb.append(bit + " ");
				}
			}
			// Trimming removes the trailing separator and the extra spaces left by empty bits,
			// e.g. "Ann  Lee" splits to [Ann, "", Lee] and still gives last name "Lee".
			String lastName = lastNameSb.toString().trim();
			String[] nameArray = new String[2];
			nameArray[FNAME] = firstName;
			nameArray[LNAME] = lastName;
			return nameArray;
		} else {
			// A name made only of whitespace splits into no bits, so null is returned and the
			// caller leaves both names unset.
			return null;
		}
	}


	//-----------
	// Unsupported functions
	//-----------

	public List<String> lookupAdvisees(String username) {
		return new ArrayList<String>();
	}
	
	public List<BelnoRenUser> lookupAdvisors(String studentUsername) {
		return new ArrayList<BelnoRenUser>();
	}

	public List<BelnoRenUser> getUsersForGroup(@SuppressWarnings("unused") String group)
	{
		return new ArrayList<BelnoRenUser>();
	}

	public List<String> getGroupsForUser(String username)
	{
		return new ArrayList<String>();
	}

	public List<DProg> getUserDProgs(@SuppressWarnings("unused") String sisid)
	{
		return new ArrayList<DProg>();
	}
	
	public boolean doesUserHaveAppFn(@SuppressWarnings("unused") 
								     String username,
									 @SuppressWarnings("unused") 
									 String app_fn, 
									 @SuppressWarnings("unused") 
									 String app_fn_crud, 
									 @SuppressWarnings("unused") 
									 String app_fn_crud_val)
	{
		// Every app-function check is denied, so no user gains a function through this service.
		return false;
	}

	public List<BelnoRenUser> lookupUsersByAppFn(@SuppressWarnings("unused") 
													  String app_fn, 
													  @SuppressWarnings("unused") 
													  String app_fn_crud, 
													  @SuppressWarnings("unused") 
													  String app_fn_crud_val)
	{
		return new ArrayList<BelnoRenUser>();
	}

	@Override
	public List<BelnoRenUser> lookupUsersByAppFnAndDomain(@SuppressWarnings("unused") 
															   String app_fn, 
															   @SuppressWarnings("unused") 
															   String app_fn_crud, 
															   @SuppressWarnings("unused") 
															   String app_fn_crud_val, 
															   @SuppressWarnings("unused") 
															   Domain domain) 
	{
		return new ArrayList<BelnoRenUser>();
	}

	@Override
	public boolean doesUserHaveAppFnAndDomain(@SuppressWarnings("unused") 
											  String username, 
											  @SuppressWarnings("unused") 
											  String app_fn, 
											  @SuppressWarnings("unused") 
											  String app_fn_crud, 
											  @SuppressWarnings("unused") 
											  String app_fn_crud_val, 
											  @SuppressWarnings("unused")
											  Domain domain) 
	{	
		return false;
	}


	//-----------
	// Injected properties
	//-----------

	public StuMasterDao getStuMasterDao() {
		return stuMasterDao;
	}
	/**
	 * Must be set before any lookup; without it, each lookup throws inside its try block and
	 * returns null or an empty list.
	 */
	public void setStuMasterDao(StuMasterDao stuMasterDao) {
		this.stuMasterDao = stuMasterDao;
	}

	public String getInstidq() {
		return instidq;
	}
	public void setInstidq(String instidq) {
		this.instidq = instidq;
	}

	public String getInstid() {
		return instid;
	}
	public void setInstid(String instid) {
		this.instid = instid;
	}



}
