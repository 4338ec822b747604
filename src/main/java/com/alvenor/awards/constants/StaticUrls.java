/*
 * Gathers the app's network addresses as string constants. API paths are appended to DOMAIN, so
 * those share its scheme, host, port and "/api/" root. Web page addresses are complete literals on
 * other hosts. Constants with %s are templates that must be passed through String.format, filling
 * placeholders in order, before use.
 */
package com.alvenor.awards.constants;

public class StaticUrls {
    /**
     * The trailing slash lets each path be appended without a leading one. Constants built from it
     * are compile-time constants and get inlined, so classes that use them must be recompiled
     * after it changes.
     */
    public static final String DOMAIN = "https://api.voteapp.example:50012/api/";

    // 초기 설정 정보 받아오기
    public static final String CONFIG = DOMAIN + "init/config";
    public static final String COUNTRY_CODE = DOMAIN + "sms/countrycode";

    // 후보 정보 받아오기
    public static final String CANDIDATE = DOMAIN + "candidate/sort/%s/award/%s/season/%s";
    // 당선 정보 받아오기
    public static final String WINNER = DOMAIN + "candidate/winner";

    /**
     * These three charge paths and DONATE_POINT below differ only after the "charge/" segment.
     */
    public static final String SHOW_CHARGE_BUTTON = DOMAIN + "charge/button";
    public static final String PURCHASE_INAPP = DOMAIN + "charge/inapp/android";
    public static final String EXCHANGE_FAN_POINT = DOMAIN + "charge/fanpoint/vote";

    public static final String DONATE_POINT = DOMAIN + "charge/gift";



    /**
     * From here to WEB_APP_DOWNLOAD, every address is a full literal, so editing DOMAIN moves none
     * of them.
     */
    public static final String WEB_INICIS_INAPP = "http://web.voteapp.example/payment/inicis";
    public static final String WEB_VALTALIO_INAPP = "http://pg.payments.example/pg/payment.fmi";
    public static final String WEB_CARD_POINT_CHARGE = "http://web.voteapp.example/paycube/card_pay";
    public static final String WEB_OK_CASH_BAG_CHARGE = "http://web.voteapp.example/paycube/ocb_pay";
    public static final String WEB_MISSION_CHARGE = "http://web.voteapp.example/Freecharge/mission";
    public static final String WEB_FANDOM_CHARGE = "http://web.voteapp.example/Freecharge/fandom";
    /**
     * Points to external hosts outside the app's own domains.
     */
    public static final String WEB_OK_CASH_BAG_GIFT = "https://m.okcashbag.com/event/online/appInstall/welcome/appInstallMis.mocb";
    public static final String WEB_FAN_POINT = "http://openapi.fanpoint.co.kr/download";
    public static final String WEB_CHARGE_GUIDE = "http://web.voteapp.example/Guide/charge";
    public static final String WEB_GUIDE = "http://web.voteapp.example/Guide/app";
    public static final String WEB_TV_CAST = "http://web.voteapp.example/Tvcast";
    public static final String WEB_CUSTOMER_CENTER = "http://web.voteapp.example/Guide/customer_center";
    public static final String WEB_HOME = "http://web.voteapp.example/Movesite";
    public static final String WEB_WINNER = "http://web.voteapp.example/Winner";
    public static final String WEB_NEWS = "http://web.voteapp.example/News";
    public static final String WEB_EVENT = "http://web.voteapp.example/Event";
    public static final String WEB_TOTAL_VOTE = "http://web.voteapp.example/Vote";
    public static final String WEB_NOTICE = "http://web.voteapp.example/Notice";
    public static final String WEB_VOTE_RESULT1 = "http://web.voteapp.example/vote1";
    public static final String WEB_VOTE_RESULT2 = "http://web.voteapp.example/vote2";
    /**
     * Ends with "/", so a further path segment is expected to be appended.
     */
    public static final String WEB_VIEW_PROFILE = "http://203.0.113.10/contest/contestant/2018/";
    public static final String WEB_APP_DOWNLOAD = "http://web.voteapp.example/Download";

    public static final String HISTORY = DOMAIN + "user/history/%s";
    public static final String ME = DOMAIN + "user/me";
    public static final String WITHDRAW = DOMAIN + "user/delete";
    public static final String CHANGE_PASSWORD = DOMAIN + "user/change/password";
    public static final String SIGN_UP_EMAIL = DOMAIN + "user/normal";
    public static final String LOGIN_EMAIL = DOMAIN + "user/normal/mail";
    /**
     * An absolute external address, not built from DOMAIN, unlike the login paths that follow.
     */
    public static final String NAVER_AUTH = "https://openapi.naver.com/v1/nid/me";
    /**
     * The external logins differ only in the final segment under "user/external/".
     */
    public static final String LOGIN_NAVER = DOMAIN + "user/external/naver";
    public static final String LOGIN_GOOGLE = DOMAIN + "user/external/google";
    public static final String LOGIN_FACEBOOK = DOMAIN + "user/external/facebook";
    public static final String LOGIN_TWITTER = DOMAIN + "user/external/twitter";
    public static final String IS_MEMBER_EXTERNAL = DOMAIN + "user/external/info";


    /**
     * SMS and mail each have a send path and a confirm path that differ only in their last
     * segment.
     */
    public static final String AUTH_SMS_SEND = DOMAIN + "sms/auth/send";
    public static final String AUTH_SMS_CONFIRM = DOMAIN + "sms/auth/confirm";
    public static final String AUTH_EMAIL_SEND = DOMAIN + "mail/auth/send";
    public static final String AUTH_EMAIL_CONFIRM = DOMAIN + "mail/auth/confirm";
    public static final String EMAIL_SEND = DOMAIN + "mail/forgot/send";
    public static final String WHITE_ADDRESS = DOMAIN + "init/mail";
    public static final String IS_CHARGE = DOMAIN + "charge/ischarge";
    public static final String TERMS = DOMAIN + "user/terms";
    public static final String VOTE = DOMAIN + "vote";
}
