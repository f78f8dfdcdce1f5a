/*
 * Holds up to six display labels, one for each domain level. Each setter turns a blank or
 * whitespace-only value into null. getAllLabels returns the labels in order up to the first
 * missing one.
 */
package com.belnoren.security.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DomainLabels implements Serializable
{
	/* Generated serialVersionUID */
	private static final long serialVersionUID = 4256421961646222148L;

	/**
	 * Each label is either null or contains at least one non-whitespace character, because every
	 * setter normalizes blank input to null.
	 */
	private String labelOne;
	private String labelTwo;
	private String labelThree;
	private String labelFour;
	private String labelFive;
	private String labelSix;
	
	public DomainLabels()
	{
		
	}
	
	public DomainLabels( String one, String two, String three, String four, String five, String six ){
		this.setLabelOne( one );
		this.setLabelTwo( two );
		this.setLabelThree( three );
		this.setLabelFour( four );
		this.setLabelFive( five );
		this.setLabelSix( six );
	}	

	public String getLabelOne(){
		return labelOne;
	}
	
	public String getLabelTwo(){
		return labelTwo;
	}
	
	public String getLabelThree(){
		return labelThree;
	}
	
	public String getLabelFour(){
		return labelFour;
	}
	
	public String getLabelFive(){
		return labelFive;
	}
	
	public String getLabelSix(){
		return labelSix;
	}
	
	/**
	 * Trims only to test for blankness; a non-blank value is stored untrimmed, so "  Region "
	 * keeps its spaces.
	 */
	public void setLabelOne( String labelOne ){
		this.labelOne = labelOne;
		if( null != this.labelOne && this.labelOne.trim().length() == 0 ){
			this.labelOne = null;
		}
	}
	
	public void setLabelTwo( String labelTwo ){
		this.labelTwo = labelTwo;
		if( null != this.labelTwo && this.labelTwo.trim().length() == 0 ){
			this.labelTwo = null;
		}		
	}
	
	public void setLabelThree( String labelThree ){
		this.labelThree = labelThree;
		if( null != this.labelThree && this.labelThree.trim().length() == 0 ){
			this.labelThree = null;
		}
	}
	
	public void setLabelFour( String labelFour ){
		this.labelFour = labelFour;
		if( null != this.labelFour && this.labelFour.trim().length() == 0 ){
			this.labelFour = null;
		}
	}
	
	public void setLabelFive( String labelFive ){
		this.labelFive = labelFive;
		if( null != this.labelFive && this.labelFive.trim().length() == 0 ){
			this.labelFive = null;
		}
	}
		
	public void setLabelSix( String labelSix ){
		this.labelSix = labelSix;
		if( null != this.labelSix && this.labelSix.trim().length() == 0 ){
			this.labelSix = null;
		}
	}
	
	/**
	 * Stops at the first null label, so later labels are dropped even if set. With labels
	 * "Region", " ", "Office", the second becomes null in its setter and the result is just
	 * ["Region"]. With no labels, the result is an empty list.
	 */
	public List<String> getAllLabels(){
		List<String> labels = new ArrayList<String>();
		if( null != this.labelOne ){
			labels.add( this.labelOne );
			
			if( null != this.labelTwo ){
				labels.add( this.labelTwo );
				
				if( null != this.labelThree ){
					labels.add( this.labelThree );
					
					if( null != this.labelFour ){
						labels.add( this.labelFour );
						
						if( null != this.labelFive ){
							labels.add( this.labelFive );
							
							if( null != this.labelSix ){
								labels.add( this.labelSix );								
							}
						}
					}
				}
			}
		}
		return labels;
	}
}
