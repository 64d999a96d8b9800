package com.android.adcnx.adlib;

public class AdCNXCountryManager{
	public enum COUNTRY_CODE  {
		  /**
		   * Each constant holds its ISO 3166-1 codes, two-letter, three-letter and numeric, e.g.
		   * CN, CHN, 156.
		   */
		  CHINA("CN", "CHN", 156);
		 
		  
		  private final String alpha2;
		  private final String alpha3;
		  private final int numeric;
		 
		  COUNTRY_CODE(String iso3Alpha2,String iso3aAlpha3,int iso3Numeric) {
		    alpha2 = iso3Alpha2;
		    alpha3 = iso3aAlpha3;
		    numeric = iso3Numeric;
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
