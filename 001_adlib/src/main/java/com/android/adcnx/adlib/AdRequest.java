package com.android.adcnx.adlib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * A class used for setting parameters on an ad request. If you do not want to
 * provide any extra information you can use a default {@link AdRequest}
 * object.
 */
public class AdRequest {
	public enum ErrorCode {
		INTERNAL_ERROR, INVALID_REQUEST, NETWORK_ERROR, TIME_OUT, NO_AD_LOADED, INVALID_APP_KEY
	}

	public enum Gender {
		MALE, FEMALE, ALL
	}

	private boolean testMode = false;
	/**
	 * Gender stays null until setGender is called. birthDate stays null until a parse succeeds.
	 */
	private Gender gender;
	private String language="en";
	private Date birthDate;

	/**
	 * sets gender, MALE, FEMALE or ALL
	 * 
	 * @param gender
	 */
	public void setGender(Gender gender) {
		this.gender = gender;
	}

	/**
	 * set test mode
	 * 
	 * @param test
	 *            true to enable test mode
	 */
	public void setTestMode(boolean test) {
		this.testMode = test;
	}

	/**
	 * set the language
	 * 
	 * @param lan
	 *            a 2-char variable, "en" for english
	 */
	public void setLanguage(String lan) {
		// Stored as given, with no length check, so null or longer codes replace the "en" default.
		this.language = lan;
	}

	/**
	 * set the birth date
	 * 
	 * @param birthday
	 *            a string containing the birthday, formatted as "yyyyMMdd"
	 */
	public void setBirthDate(String birthday) {
		// The parser is lenient by default, so an out-of-range month such as 13 rolls into the
		// next year rather than failing.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		try {
			// A null argument throws NullPointerException, which this catch does not handle.
			this.birthDate = dateFormat.parse(birthday);
		} catch (ParseException e) {
			// an unparseable birthday leaves the previous value unchanged
		}
	}

	/**
	 * 
	 * @return language
	 */
	public String getLanguage() {
		return this.language;
	}
	
	/**
	 * 
	 * @return birthDate
	 */
	public Date getBirthDate(){
		return this.birthDate;
	}
	
	/**
	 * 
	 * @return gender
	 */
	public Gender getGender(){
		return this.gender;
	}
	
	/**
	 * 
	 * @return testMode
	 */
	public boolean isInTestMode(){
		return this.testMode;
	}
}
