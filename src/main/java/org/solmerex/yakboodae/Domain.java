/*
 * Forecast areas, each with the code sent in Medard image requests.
 */
package org.solmerex.yakboodae;

public enum Domain{
	CzechRepublic("2"), Europe("1");
	
	private String code;
	
	Domain(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return code;
	}
}
