/*
 * Decides, from shared static state and device system properties, whether a build should prompt
 * before downloading over mobile data, and answers related carrier, locale and device questions.
 * initCDAOneImageChinaMode fills that state: it reads a flag resource and, when the flag is set,
 * parses a profile XML resource through parserCDAProfileInfoWithPullParser into the locale and
 * carrier names. The carrier and locale queries only read these static fields, so they return
 * false until initCDAOneImageChinaMode or isLocaleChinaModeDownLoad has set them. System
 * properties are read by reflection on android.os.SystemProperties, with empty strings or caller
 * defaults as fallbacks.
 */
package com.melrolia.filemanager.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.melrolia.log.MyLog;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CDAUtils {
    private static final String TAG = "CDAUtils";
    /**
     * Set by initCDAOneImageChinaMode; while false, isNeedCheckNetwork also falls back to the
     * model-number check.
     */
    private static boolean mIsOneImage = false;
    /**
     * Carrier name from the parsed profile, compared case-insensitively by the isCarrier methods
     * and exactly by carrierList.contains.
     */
    private static String mCarrierName = null;
    /**
     * Locale name from the parsed profile, or "CHINA" when set by isLocaleChinaModeDownLoad; null
     * means not yet known.
     */
    private static String mLocalName = null;

    /**
     * Settings.System key read by ignoreInSetUpWizard.
     */
    private static String SETUPWIZARD_NETWORK_KEY = "setupwizrd_use_network";

    /**
     * Exact, case-sensitive matches against mCarrierName in isNeedCheckNetwork.
     */
    private static List<String> carrierList = new ArrayList<String>(
            Arrays
                    .asList(
                            "CMCC",
                            "China Telecom",
                            "China Unicom"
                            ));

    /**
     * Exact, case-sensitive matches against mLocalName; includes "CHINA", the value
     * isLocaleChinaModeDownLoad stores.
     */
    private static List<String> localeList = new ArrayList<String>(
            Arrays
                    .asList(
                            "CTA",
                            "Certification with root",
                            "Operation Test",
                            "0T",
                            "CHINA"
                            ));

    /**
     * 以下是CDA版本判断：型号前两位为 customer code，后两位为 country code
     */

    private static List<String> customerList = new ArrayList<String>(Arrays.asList(
            "0S",
            "10",
            "1B",
            "12",
            "13"
            ));

    /**
     * Compared with the last two characters of the model number in checkCDAModel.
     */
    private static List<String> countryList = new ArrayList<String>(
            Arrays
                    .asList(
                            "0A",
                            "0C",
                            "0T",
                            "CN"
                            ));

    /**
     * 判断是否需要提示使用移动数据网络下载
     */
    public static boolean isNeedCheckNetwork() {
        // Any one of three conditions is enough: a listed carrier, a listed locale, or, only
        // outside one-image mode, a listed model code; for example, model "10XY" outside one-image
        // mode gives true through the customer code "10".
        return (!TextUtils.isEmpty(mCarrierName) && carrierList.contains(mCarrierName))
                || (!TextUtils.isEmpty(mLocalName) && localeList.contains(mLocalName))
                || (!mIsOneImage && checkCDAModel());
    }

    /**
     * Holder for the three values taken from the profile XML; fields stay null when their tag is
     * absent.
     */
    static class CdaProfileInfo {
        String strBrand;
        String strCarrier;
        String strLocale;
    }

    /**
     * Walks the XML events once; a null or empty string skips parsing and returns an empty profile
     * with all fields null, while any parse or read exception returns null instead.
     */
    @SuppressWarnings("deprecation")
    private static CdaProfileInfo parserCDAProfileInfoWithPullParser(String xmlstr) {
        CdaProfileInfo profileInfo = new CdaProfileInfo();
        // Holds the most recent text event, so each closing tag takes the text read last before
        // it.
        String strValue = "";
        if (xmlstr != null && !"".equals(xmlstr)) {
            MyLog.i(TAG, "parserCDAProfileInfoWithPullParser() Begin xmlstr = " + xmlstr);
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(new StringReader(xmlstr));
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        MyLog.i(TAG, "Start tag " + xpp.getName());

                    } else if (eventType == XmlPullParser.END_TAG) {
                        String xmlTag = xpp.getName();
                        MyLog.i(TAG, "End tag " + xpp.getName());
                        // Tag names match case-insensitively, so "brand" and "BRAND" both fill
                        // strBrand; other tags are ignored.
                        if (xmlTag.compareToIgnoreCase("Brand") == 0) {
                            MyLog.i(TAG, "set vale = " + strValue);
                            profileInfo.strBrand = strValue;

                        } else if (xmlTag.compareToIgnoreCase("Carrier") == 0) {
                            MyLog.i(TAG, "set vale = " + strValue);
                            profileInfo.strCarrier = strValue;
                        } else if (xmlTag.compareToIgnoreCase("Locale") == 0) {
                            MyLog.i(TAG, "set vale = " + strValue);
                            profileInfo.strLocale = strValue;
                        }

                    } else if (eventType == XmlPullParser.TEXT) {
                        MyLog.i(TAG, "Text " + xpp.getText());
                        // Whitespace between elements is also a text event and overwrites
                        // strValue, which is why values are taken at the closing tag rather than
                        // later.
                        strValue = xpp.getText();
                    }

                    eventType = xpp.next();

                }

            } catch (XmlPullParserException eParse) {
                MyLog.i(TAG, "parser exception:", eParse);
                return null;
            } catch (IOException eIO) {
                MyLog.i(TAG, "parser exception:", eIO);
                return null;
            } catch (Exception e) {
                MyLog.i(TAG, "parser exception:", e);
                return null;
            }
        }
        MyLog.i(TAG, "strBrand = " + profileInfo.strBrand + " strCarrier = " +
                profileInfo.strCarrier + " strLocale = " + profileInfo.strLocale);
        MyLog.i(TAG, "parserCDAProfileInfoWithPullParser() End");
        return profileInfo;
    }

    /**
     * Accepts a model number if either its first two characters are a listed customer code or its
     * last two are a listed country code; with exactly two characters both codes are the same
     * string, so "CN" matches through countryList.
     */
    private static boolean checkCDAModel() {

        boolean isCda = false;
        String modelNum = getModelNum();
        // Guards substring against short input; an empty string from a failed property read gives
        // false.
        if (TextUtils.isEmpty(modelNum) || modelNum.length() < 2)
            return false;
        String customerCode = modelNum.substring(0, 2);
        String countryCode = modelNum.substring(modelNum.length() - 2,
                modelNum.length());
        if (customerList.contains(customerCode) || countryList.contains(countryCode)) {
            isCda = true;
        }
        return isCda;
    }

    /**
     * Reads the model-number property by reflection and returns "" if any reflective step throws.
     */
    public static String getModelNum() {
        String modelNum = "";
        try {
            Class<?> SystemPropertiesClass = Class
                    .forName("android.os.SystemProperties");
            Method method = SystemPropertiesClass.getDeclaredMethod("get",
                    new Class[] {
                        String.class
                    });
            modelNum = (String) method.invoke(SystemPropertiesClass, new Object[] {
                "ro.product.model.num"
            });
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return modelNum;
    }

    /**
     * Same reflective read for any key; every reflection failure leaves the result as "".
     */
    public static String getSystemProperties(String key) {
        String value = "";
        try {
            Class<?> SystemPropertiesClass = Class
                    .forName("android.os.SystemProperties");
            Method method = SystemPropertiesClass.getDeclaredMethod("get",
                    new Class[] {
                        String.class
                    });
            value = (String) method.invoke(SystemPropertiesClass, new Object[] {
                key
            });
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Passes defaultValue on to getInt, so it comes back both when the property is unset and when
     * reflection fails.
     */
    public static int getSystemProperties(String key, int defaultValue) {
        int value = defaultValue;
        try {
            Class<?> SystemPropertiesClass = Class
                    .forName("android.os.SystemProperties");
            Method method = SystemPropertiesClass.getDeclaredMethod("getInt",
                    new Class[] {
                            String.class, int.class
                    });
            value = (Integer) method.invoke(SystemPropertiesClass, new Object[] {
                    key, value
            });
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static boolean isLocaleChinaMode() {
        // Case-insensitive, so it also matches values stored in a different case, unlike
        // localeList.contains.
        return (mLocalName != null && mLocalName.equalsIgnoreCase("CHINA"));
    }

    /**
     * Returns the country of the configuration locale, for example "CN" for a zh_CN locale.
     */
    public static String getLanguageMode(Context context) {
        return context.getResources().getConfiguration().locale
                .getCountry();
    }

    /**
     * Resolves the locale on first use and stores "CHINA" on a match, so later calls and
     * isLocaleChinaMode see it without repeating the lookup.
     */
    public static boolean isLocaleChinaModeDownLoad(Context context) {

        if (mLocalName == null) {

            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Uses the subscriber ID when there is one; the system-locale check below runs only
            // when it is null.
            String imsi = telManager.getSubscriberId();
            if (imsi != null) {

                Log.d("tester", "--imsi--" + imsi);
                // Four fixed prefixes decide the match; an ID with any other prefix returns false
                // without trying the locale check.
                if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46001")
                        || imsi.startsWith("46003")) {
                    mLocalName = "CHINA";
                    return true;
                }
            } else {

                if ("CN".equals(getLanguageMode(context))) {
                    Log.d("tester", getLanguageMode(context));
                    mLocalName = "CHINA";
                    return true;
                }

            }
        } else {
            // A locale that is already set is never re-evaluated, so a non-China value keeps this
            // method returning false.
            if (mLocalName.equalsIgnoreCase("CHINA")) {
                return true;
            }
        }
        // On no match mLocalName stays null, so the next call repeats the lookup.
        return false;
    }

    public static boolean isLocaleTaiWan() {
        return (mLocalName != null && mLocalName.equalsIgnoreCase("TAIWAN, REPUBLIC OF CHINA"));
    }

    public static boolean isCarrierChinaTelecom() {
        return (mCarrierName != null && mCarrierName.equalsIgnoreCase("China Telecom"));
    }

    public static boolean isCarrierFarEasTone() {
        return (mCarrierName != null && mCarrierName.equalsIgnoreCase("Far EasTone"));
    }

    public static boolean isCarrierTWMobile() {
        return (mCarrierName != null && mCarrierName.equalsIgnoreCase("TW Mobile"));
    }

    public static boolean isCarrierAPT() {
        return (mCarrierName != null && mCarrierName.equalsIgnoreCase("APT"));
    }

    /**
     * Reflects the last initCDAOneImageChinaMode result; false by default.
     */
    public static boolean isCDAOneImageMode() {
        return mIsOneImage;
    }

    /**
     * Call before the carrier and locale queries, since it sets the shared fields they read.
     */
    public static void initCDAOneImageChinaMode(Context context) {
        TypedValue outValue = new TypedValue();
        Resources resources = context.getResources();

        try {
            // If this resource is missing, mLocalName is cleared and mIsOneImage keeps its
            // previous value.
            resources.getValue("@FIHCDAOneImage@isCDAValid", outValue, false);
        } catch (Resources.NotFoundException e) {
            mLocalName = null;
            return;
        }

        if (outValue == null) {
            mIsOneImage = false;
        } else if (outValue.coerceToString().equals("true")) {
            mIsOneImage = true;
        } else {
            mIsOneImage = false;
        }

        Log.d("tester", "--isoneimage--" + mIsOneImage);

        if (true == mIsOneImage) {
            // Reuses outValue, overwriting the flag value with the profile XML.
            resources.getValue("@FIHCDAOneImage@getProfileInfo", outValue, false);
            if (outValue != null) {
                CdaProfileInfo cdaProfInfo = parserCDAProfileInfoWithPullParser(outValue
                        .coerceToString().toString());
                // On a parse failure the previous locale and carrier are kept; an empty profile
                // sets both to null.
                if (cdaProfInfo != null) {
                    mLocalName = cdaProfInfo.strLocale;
                    mCarrierName = cdaProfInfo.strCarrier;
                }
            }
        }

    }

    public static boolean ignoreInSetUpWizard(Context context) {

        int rev = 0;
        // Missing setting counts as 0, and only the value 1 returns true, so 2 returns false.
        rev = Settings.System.getInt(context.getContentResolver(), SETUPWIZARD_NETWORK_KEY,
                0);
        if (rev == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns "" when the manufacturer property cannot be read; every exception is swallowed.
     */
    private static String getProductBrand() {
        String product_brand = "";
        try {

            Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = SystemPropertiesClass.getDeclaredMethod("get", new Class[] {
                String.class
                    });
            product_brand = (String) method.invoke(SystemPropertiesClass, new Object[] {
                "ro.product.manufacturer"
            });

        } catch (Exception e) {

        }
        return product_brand;
    }

    public static boolean isFihPhone() {

        String brand = getProductBrand();
        // Compares case-insensitively against a fixed set of six names; a failed read yields ""
        // and so false.
        if (brand.equalsIgnoreCase("FIH") || brand.equalsIgnoreCase("Foxconn International Holdings Limited")
                || brand.equalsIgnoreCase("InFocus") || brand.equalsIgnoreCase("TG") || brand.equalsIgnoreCase("TGnCo")
                || brand.equalsIgnoreCase("Foxconn")) {
            return true;
        }
        return false;
    }

    public static int getAndroidSDKVerdion() {
        int version = -1;
        try {
            // Parses the legacy string SDK field; a non-numeric value leaves -1.
            version = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {

        }
        return version;
    }

    public static String getMCC(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String mcc = null;
        if (tm != null) {
            String id = tm.getSubscriberId();
            if (!TextUtils.isEmpty(id)) {
                // Takes the first three characters of the subscriber ID; returns null when there
                // is no telephony service or the ID is empty.
                mcc = id.substring(0, 3);
            }
        }
        return mcc;

    }

    public static boolean isSKTMode() {

        // Case-insensitive match on the profile carrier, false until a carrier has been parsed.
        return !TextUtils.isEmpty(mCarrierName) && "SK Telecom".equalsIgnoreCase(mCarrierName);
    }

}
