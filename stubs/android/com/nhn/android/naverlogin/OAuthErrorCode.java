/*
 * Stand-in for Naver login's error codes (see OAuthLogin for why Naver login stands in): what
 * OAuthLogin.getLastErrorCode(Context) returns; LoginActivity logs getCode().
 */
package com.nhn.android.naverlogin;

public enum OAuthErrorCode {

	NONE("", ""),
	NOT_INITIALIZED("not_initialized", "OAuthLogin.init() was not called"),
	LOGIN_PAGE_UNAVAILABLE("login_page_unavailable",
			"Naver's login page cannot be shown here and no access token is in place");

	private final String code;
	private final String desc;

	OAuthErrorCode(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public String getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}
}
