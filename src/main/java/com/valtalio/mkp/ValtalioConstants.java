/*
 * Holds the server addresses, all on one host; the first five include the VERSION path segment and
 * the last two share a common path. The page URLs already carry a type query, so callers add &
 * parameters to them. MISSION_URL and LANDING_URL carry no query, so their callers start with ?.
 */
package com.valtalio.mkp;

public class ValtalioConstants {
    private static String VERSION = "mkp18";

    static final String URL = "https://ad.offerwall.example/app/" + VERSION + "/list.php?type=1";
    static final String AD_URL = "https://ad.offerwall.example/app/" + VERSION + "/offerwallAd.php?type=1";
    static final String SPECIAL_AD_URL = "https://ad.offerwall.example/app/" + VERSION + "/offerwallSpecialAd.php?type=2";
    static final String MISSION_OFFERWALL_URL = "https://ad.offerwall.example/app/" + VERSION + "/offerwallMission.php?type=3";
    static final String MISSION_URL = "https://ad.offerwall.example/app/" + VERSION + "/service/mission.php";
    static final String CAMPAIGN_INSTALL_URL = "https://ad.offerwall.example/app/common/install.php";
    static final String LANDING_URL = "https://ad.offerwall.example/app/common/landing.php";
}
