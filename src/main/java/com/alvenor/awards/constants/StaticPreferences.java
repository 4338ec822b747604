/*
 * Declares fixed string constants: 17 prefixed keys and two unprefixed names,
 * INTRO_IMAGE_FILE_NAME and HOME_IMAGE_FILE_NAME, that sit beside the INTRO_IMAGE_URL and
 * HOME_IMAGE_URL keys.
 */
package com.alvenor.awards.constants;

/**
 * Every key except the two FILE_NAME values starts with the "com.alvenor.awards." prefix. Each
 * value is written out in full rather than built from PACKAGE_NAME, so editing PACKAGE_NAME
 * changes none of them.
 */
public class StaticPreferences {
    private static final String PACKAGE_NAME = "com.alvenor.awards.";
    /**
     * The "SBA2018" suffix is part of the key string itself, so a different suffix is a different
     * key.
     */
    public static final String NEW_APP = "com.alvenor.awards.SBA2018";
    public static final String COUNTRY_CODE_STRING = "com.alvenor.awards.CountryCodeString";
    public static final String INTRO_IMAGE_URL = "com.alvenor.awards.IntroImageUrl";
    /**
     * No prefix and no extension: these two are bare names and do not follow the key pattern.
     */
    public static final String INTRO_IMAGE_FILE_NAME = "img_intro_bg";
    public static final String HOME_IMAGE_URL = "com.alvenor.awards.HomeImageUrl";
    public static final String HOME_IMAGE_FILE_NAME = "img_home_bg";
    public static final String AUTO_LOGIN = "com.alvenor.awards.AutoLogin";
    public static final String ACCESS_TOKEN = "com.alvenor.awards.AccessToken";
    public static final String USER_CODE = "com.alvenor.awards.UserCode";
    public static final String EXTERNAL_TYPE = "com.alvenor.awards.ExternalType";
    public static final String USER_EMAIL_ADDRESS = "com.alvenor.awards.UserEmailAddress";
    public static final String PHONE_NUMBER_COUNTRY = "com.alvenor.awards.PhoneNumberCountry";
    public static final String PHONE_NUMBER = "com.alvenor.awards.PhoneNumber";
    public static final String IS_PHONE_NUMBER_AUTH = "com.alvenor.awards.IsPhoneNumberAuth";
    /**
     * SIGN_NUMBER_CATCH_VALUE and SIGN_NUMBER_CATCH (below) are two separate keys with distinct
     * strings, not one key and its value.
     */
    public static final String SIGN_NUMBER_CATCH_VALUE = "com.alvenor.awards.SignNumberCatchValue";
    public static final String ENABLE_ALARM = "com.alvenor.awards.EnableAlarm";
    public static final String SIGN_NUMBER_CATCH = "com.alvenor.awards.SignNumberCatch";
    /**
     * Keys match by exact string, so the capital L in "PaymentPayLoad" must stay as written for
     * any lookups to agree.
     */
    public static final String PAYMENT_PAYLOAD = "com.alvenor.awards.PaymentPayLoad";
}
