/*
 * Enum listing one country with its ISO 3166 two-letter, three-letter and numeric codes, fixed
 * when the constant is built.
 */
package com.android.adcnx.adlib;

public class AdCNXCountryManager{
	public enum COUNTRY_CODE  {
		  CHINA("CN", "CHN", 156);
		 
		  
		  private final String alpha2;
		  private final String alpha3;
		  private final int numeric;
		 
		  /**
		   * Arguments come in alpha-2, alpha-3, numeric order; CHINA passes "CN", "CHN", 156.
		   */
		  COUNTRY_CODE(String isoAlpha2,String isoAlpha3,int isoNumeric) {
		    alpha2 = isoAlpha2;
		    alpha3 = isoAlpha3;
		    numeric = isoNumeric;
		  }
		 
		  public final String getAlpha2() {
			    return alpha2;
		  }
		  
		  public final String getAlpha3() {
		    return alpha3;
		  }
		  
		  
		  public final int getNumeric() {
		    return numeric;
		  }
	}
}
