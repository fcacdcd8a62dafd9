/*
 * Forecast quantities with the codes sent in Medard image requests. Ozone, Dust and NO2 also carry
 * a prefix for the domain parameter, and the others an empty one.
 */
package org.solmerex.yakboodae;

public enum Variable{
	Precipitation("precip"), Cloud("cloud"), Temperature("temp"), Wind("wv"), Ozone("O3", "q"), Dust("PM10", "q"), NO2("NO2", "q");
	
	String code;
	String domainPrefix;
	
	Variable(String code) {
		this.code = code;
		this.domainPrefix = "";
	}

	Variable(String code, String domainPrefix) {
		this.code = code;
		this.domainPrefix = domainPrefix;
	}

	public String getCode() {
		return code;
	}
	
	public String getDomainPrefix() {
		return domainPrefix;
	}
	
}
