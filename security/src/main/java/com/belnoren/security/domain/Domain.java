/*
 * Holds one position in a six-level hierarchy, plus a program id, a program name and three
 * institution codes. Getters report a null level as an empty string. Equality, hashing and
 * ordering ignore case and treat null the same as empty. Equality compares the levels, the program
 * id and the institution codes, hashing uses the levels and the program id, and ordering uses only
 * the levels and the program id. The program name takes part in none of them.
 */
package com.belnoren.security.domain;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Domain implements Serializable, Comparable<Domain>{

	/**
	 * serialVersionUID field
	 */
	private static final long serialVersionUID = 4219991358144519266L;
	
	/**
	 * Exposed for callers; nothing in this class gives this value any special meaning.
	 */
	public static final String ANY = "*";
	
	/**
	 * Levels start as empty strings, but the setters store null as given, so each level can be
	 * null, empty or a value.
	 */
	private String levelOne = "";
	private String levelTwo = "";
	private String levelThree = "";
	private String levelFour = "";
	private String levelFive = "";
	private String levelSix = "";

	/**
	 * These fields have no default, so they stay null unless set; only the level getters
	 * substitute an empty string.
	 */
	private String programId;
	private String programName;
	private String instidq;
	private String instid;
	private String instcd;
	
	public Domain(String levelOne, String levelTwo, String levelThree,
					String levelFour, String levelFive, String levelSix,
					String programId, String programName, String instidq, String instid, String instcd) {
		this.setLevelOne( levelOne );
		this.setLevelTwo( levelTwo );
		this.setLevelThree( levelThree );
		this.setLevelFour( levelFour );
		this.setLevelFive( levelFive );
		this.setLevelSix( levelSix );
		this.setProgramId( programId );
		this.setProgramName( programName );
		this.setInstidq( instidq );
		this.setInstid( instid );
		this.setInstcd( instcd );
	}
	
	public Domain() {}

	public String getLevelOne(){
		return this.levelOne == null ? "" : this.levelOne;
	}
	
	public String getLevelTwo(){
		return this.levelTwo == null ? "" : this.levelTwo;
	}
	
	public String getLevelThree(){
		return this.levelThree == null ? "" : this.levelThree;
	}
	
	public String getLevelFour(){
		return this.levelFour == null ? "" : this.levelFour;
	}
	
	public String getLevelFive(){
		return this.levelFive == null ? "" : this.levelFive;
	}

	public String getLevelSix(){
		return this.levelSix == null ? "" : this.levelSix;
	}

	public String getProgramId(){
		return this.programId;
	}

	public String getProgramName(){
		return this.programName;
	}
	
	public String getInstidq() {
		return instidq;
	}

	public String getInstid() {
		return instid;
	}

	public String getInstcd() {
		return instcd;
	}

	public void setLevelOne( String level1 ){
		this.levelOne = level1;
	}
	
	public void setLevelTwo( String level2 ){
		this.levelTwo = level2;
	}
	
	public void setLevelThree( String level3 ){
		this.levelThree = level3;
	}
	
	public void setLevelFour( String level4 ){
		this.levelFour = level4;
	}

	public void setLevelFive( String level5 ){
		this.levelFive = level5;
	}
	
	public void setLevelSix( String level6 ){
		this.levelSix = level6;
	}
	
	public void setProgramId ( String dprog ){
		this.programId = dprog;
	}

	public void setProgramName ( String name ) {
		this.programName = name;
	}
	
	public void setInstidq(String instidq) {
		this.instidq = instidq;
	}

	public void setInstid(String instid) {
		this.instid = instid;
	}

	public void setInstcd(String instcd) {
		this.instcd = instcd;
	}

	/**
	 * Adds each field whose stored value is not null, so positions are not fixed. A default-built
	 * Domain yields six empty strings, while passing null for levelThree drops that slot and
	 * shifts the later values left. programName is never included.
	 */
	public String[] toArray() {
		ArrayList<String> array = new ArrayList<String>(6);
		if (this.levelOne != null)   array.add(this.getLevelOne());
		if (this.levelTwo != null)   array.add(this.getLevelTwo());
		if (this.levelThree != null) array.add(this.getLevelThree());
		if (this.levelFour != null)  array.add(this.getLevelFour());
		if (this.levelFive != null)  array.add(this.getLevelFive());
		if (this.levelSix != null)   array.add(this.getLevelSix());
		
		if (this.programId != null) array.add(this.getProgramId());
		if (this.instidq != null) array.add(this.getInstidq());
		if (this.instid != null) array.add(this.getInstid());
		if (this.instcd != null) array.add(this.getInstcd());
 		
		return array.toArray(new String[0]);
	}

	/**
	 * Builds one string with an underscore after every field, with null written as "x_" (or just
	 * "_" for levelOne). For a default-built Domain the result is "______x_x_x_x_": six empty
	 * levels, then four null ids.
	 */
	public String toString() {
		StringBuffer b = new StringBuffer();
		
		if (this.levelOne != null)   b.append(this.levelOne).append( "_" );
		else                      b.append( "_" );
		
		if (this.levelTwo != null)   b.append(this.levelTwo).append( "_" );
		else                      b.append( "x_" );
	
		if (this.levelThree != null) b.append(this.levelThree).append( "_" );
		else                      b.append( "x_" );

		if (this.levelFour != null)  b.append(this.levelFour).append( "_" );
		else                      b.append( "x_" );
				
		if (this.levelFive != null)  b.append(this.levelFive).append( "_" );
		else                      b.append( "x_" );

		if (this.levelSix != null)   b.append(this.levelSix).append( "_" );
		else                      b.append( "x_" );
	
		if (this.programId != null)  b.append(this.programId).append( "_" );
		else                      b.append( "x_" );
	
		if (this.instidq != null)    b.append(this.instidq).append( "_" );
		else                      b.append( "x_" );
	
		if (this.instid != null)     b.append(this.instid).append( "_" );
		else                      b.append( "x_" );
	
		if (this.instcd != null)     b.append(this.instcd).append( "_" );
		else                      b.append( "x_" );
	
		return b.toString();
	}
	
	/**
	 * Any non-Domain argument, including null, returns false. Comparison is case-insensitive on
	 * levels, program id and the three institution codes, with null equal to "". For example,
	 * programId null equals programId "", and levelOne "East" equals "EAST".
	 */
	public boolean equals( Object obj ) {
		if( !( obj instanceof Domain )){
			return false;
		}
		
		Domain other = (Domain)obj;
		String dprog = ( this.getProgramId() == null ? "" : this.getProgramId() );
		String otherDprog = ( other.getProgramId() == null ? "" : other.getProgramId() );
		
		String linstidq = this.instidq == null ? "" : this.instidq;
		String oinstidq = other.instidq == null ? "" : other.instidq;
		
		String linstid = this.instid == null ? "" : this.instid;
		String oinstid = other.instid == null ? "" : other.instid;
		
		String linstcd = this.instcd == null ? "" : this.instcd;
		String oinstcd = other.instcd == null ? "" : other.instcd;
		
		return StringUtils.equalsIgnoreCase( this.getLevelOne(), other.getLevelOne() )
			&& StringUtils.equalsIgnoreCase( this.getLevelTwo(), other.getLevelTwo() )
			&& StringUtils.equalsIgnoreCase( this.getLevelThree(), other.getLevelThree() )
			&& StringUtils.equalsIgnoreCase( this.getLevelFour(), other.getLevelFour() )
			&& StringUtils.equalsIgnoreCase( this.getLevelFive(), other.getLevelFive() )
			&& StringUtils.equalsIgnoreCase( this.getLevelSix(), other.getLevelSix() )
			
			&& StringUtils.equalsIgnoreCase( dprog, otherDprog )
			&& StringUtils.equalsIgnoreCase( linstidq, oinstidq )
			&& StringUtils.equalsIgnoreCase( linstid, oinstid )
			&& StringUtils.equalsIgnoreCase( linstcd, oinstcd );
	}
	
	/**
	 * Upper-cases the same values that equals compares without case, so equal objects hash alike.
	 * The institution codes are left out, which only means domains differing in those codes may
	 * share a hash.
	 */
	public int hashCode() {
		return new HashCodeBuilder( 15, 83 )
					.append( this.getLevelOne().toUpperCase() )
					.append( this.getLevelTwo().toUpperCase() )
					.append( this.getLevelThree().toUpperCase() )
					.append( this.getLevelFour().toUpperCase() )
					.append( this.getLevelFive().toUpperCase() )
					.append( this.getLevelSix().toUpperCase() )
					.append( ( this.programId == null ? "" : this.programId ).toUpperCase() )
					.toHashCode();
	}

	/**
	 * Orders by the upper-cased levels one to six in turn, then by program id, returning the first
	 * non-zero String comparison. For example, "abc" against "ABD" compares "ABC" with "ABD" and
	 * is negative. Institution codes do not affect the order, and a null argument throws
	 * NullPointerException.
	 */
	public int compareTo(Domain other) {
		String dprog = ( this.getProgramId() == null ? "" : this.getProgramId() );
		String otherDprog = ( other.getProgramId() == null ? "" : other.getProgramId() );

		if (this.getLevelOne().toUpperCase().compareTo( other.getLevelOne().toUpperCase() ) != 0) return this.getLevelOne().toUpperCase().compareTo( other.getLevelOne().toUpperCase() );
		if (this.getLevelTwo().toUpperCase().compareTo( other.getLevelTwo().toUpperCase() ) != 0) return this.getLevelTwo().toUpperCase().compareTo( other.getLevelTwo().toUpperCase() );
		if (this.getLevelThree().toUpperCase().compareTo( other.getLevelThree().toUpperCase() ) != 0) return this.getLevelThree().toUpperCase().compareTo( other.getLevelThree().toUpperCase() );
		if (this.getLevelFour().toUpperCase().compareTo( other.getLevelFour().toUpperCase() ) != 0) return this.getLevelFour().toUpperCase().compareTo( other.getLevelFour().toUpperCase() );
		if (this.getLevelFive().toUpperCase().compareTo( other.getLevelFive().toUpperCase() ) != 0) return this.getLevelFive().toUpperCase().compareTo( other.getLevelFive().toUpperCase() );
		if (this.getLevelSix().toUpperCase().compareTo( other.getLevelSix().toUpperCase() ) != 0) return this.getLevelSix().toUpperCase().compareTo( other.getLevelSix().toUpperCase() );
		
		return dprog.toUpperCase().compareTo( otherDprog.toUpperCase() );
	}
}
