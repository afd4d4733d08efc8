/*
 * Carries a new patient's provider id, birth date, first and last names, member id and gender as
 * strings. It has a no-argument constructor, a full constructor, and getters and setters. An
 * overload of setBirthDate accepts a Date and formats it to text.
 */
package com.almetix.eligibilityinquiryclient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

//Model classes must define:
//  a) a parameter less constructor
//  b) properties to get or set property value
public class PatientBindingModel{
	public PatientBindingModel(){
		
	}
	public PatientBindingModel(String providerid, String birthdate, String firstname,
		String lastname, String memberid, String gender){
		this.providerid = providerid;
		this.birthdate = birthdate;
		this.firstname = firstname;
		this.lastname = lastname;
		this.memberid = memberid;
		this.gender = gender;
	}
    /**
     * All six values are kept as plain strings, including the birth date.
     */
    private String providerid, birthdate, firstname, lastname, memberid, gender;

    public String getProviderId() {
        return providerid;
    }

    public void setProviderId(String providerid) {
        this.providerid = providerid;
    }

    public String getBirthDate(){
        return this.birthdate;
    }

    public void setBirthDate(String birthdate){
        this.birthdate = birthdate;
    }

    /**
     * Formats the date as a four-digit year, two-digit month and two-digit day joined by hyphens.
     * A new SimpleDateFormat is made on each call, using the default locale and time zone.
     */
    public void setBirthDate(Date birthdate){
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        this.birthdate = df.format(birthdate);
    }
    public String getFirstName(){
        return this.firstname;
    }

    public void setFirstName(String firstname){
        this.firstname = firstname;
    }

    public String getLastName(){
        return this.lastname;
    }

    public void setLastName(String lastname){
        this.lastname = lastname;
    }

    public String getMemberId(){
        return this.memberid;
    }

    public void setMemberId(String memberid){
        this.memberid = memberid;
    }
    public String getGender() {
        return this.gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
