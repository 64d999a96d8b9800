package com.android.adcnx.adlib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * AdRequest represents the request of an ad. 
 * To get an ad from the AdCNX server, the application 
 * needs to pass some keywords to the AdCNX, the keywords
 * include some settings as :
 * - Gender of the user
 * - Birthday of the user
 * - User is in testing mode
 * - the language setting
 * the following is a sample of how to use AdRequest in the application:
 * 
 * AdRequest request = new AdRequest();
 * request.setGender(AdRequest.Gender.MALE);
 * request.setTestMode(true);
 */
public class AdRequest
{
	/**
	 * The Gender enum is used to set the gender of the user.
	 * Here is a sample of how to set the gender:
	 * 
	 * AdRequest request = new AdRequest();
	 * request.setGender(Gender.MALE);
	 */
	public enum Gender
	{
		MALE,
		FEMALE,
		ALL
	}
	
	/**
	 * The ErrorCode enum tells why an ad could not be received.
	 */
	public enum ErrorCode
	{
		INTERNAL_ERROR,
		INVALID_REQUEST,
		NETWORK_ERROR,
		TIME_OUT,
		NO_AD_LOADED,
		INVALID_APP_KEY
	}
	
	/**
	 * Defaults: not testing, language "en"; gender and birthdate stay null until set.
	 */
	private boolean m_isTesting = false;
	private Gender m_gender;
	private String m_language = "en";
	private Date m_birthdate;
	
	public void setGender(Gender gender)
	{
		m_gender = gender;
	}
	
	public void setTestMode(boolean test)
	{
		m_isTesting = test;
	}
	
	public void setLanguage(String lan)
	{
		// No check is made; null or any string replaces the "en" default.
		m_language = lan;
	}
	
	/**
	 * Send the birthdate of the user as a string, the sample value could be "19850121".
	 * 
	 * @param birthday, a string of birthday datetime.
	 */
	public void setBirthDate(String birthday)
	{
		// The pattern expects eight digits, so "19850121" gives 21 January 1985.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		
		try 
		{
			// The parse is lenient by default, so "19850132" rolls over to 1 February 1985. A null
			// argument throws NullPointerException, which is not caught.
			m_birthdate = sdf.parse(birthday);
		} 
		catch (ParseException e) 
		{
			// an unparsable value leaves the birthdate unchanged
		}
	}
	
	public String getLanguage()
	{
		return m_language;
	}
	
	/**
	 * Get the birthday of the user.
	 * @return, a Date variable that represents the birthdate of the user.
	 */
	public Date getBirthDate()
	{
		return m_birthdate;
	}
	
	public Gender getGender()
	{
		return m_gender;
	}
	
	public boolean isInTestMode()
	{
		return m_isTesting;
	}
}
