package com.alvenor.awards.settings;

/**
 * 국가 번호와 국가 이름, 국가 부호 정보를 가진다.<br>
 * <p>Define CountryNumberColumn class</p>
 *
 */
public class CountryNumberColumn {
	public int iCountryCodeID = 0;
	public String sCodeString = "";
	public String sCountry = "";
	public String sCode = "";
	
	/**
	 * One country row. The list adapter displays only sCode and sCountry.
	 */
	public CountryNumberColumn(int _iCountryCodeID, String _sCodeString, String _sCountry, String _sCode) {
		iCountryCodeID = _iCountryCodeID;
		sCodeString = _sCodeString;
		sCountry = _sCountry;
		sCode = _sCode;
	}
}
