/*
 * Reports page views and events to up to three analytics back ends: DataCollect, Baidu's
 * StatService and Google Analytics through EasyTracker. The constructor sets DataCollect's send
 * strategy and decides whether the second channel is Baidu or Google, storing the answer in the
 * static isConnectBaidu flag that every static reporting method reads. Construct an instance with
 * a non-null context before reporting; until then the flag keeps its default of true, so the
 * second channel is Baidu. pageStatistics and pageEnd bracket a page visit, while eventStatistics
 * and fihContentEventStat send single events.
 */
package com.melrolia.statistics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.melrolia.DataCollect.DataCollect;
import com.melrolia.DataCollect.DataConfig;
import com.melrolia.DataCollect.DataConst;
import com.melrolia.DataCollect.Properties;
import com.melrolia.filemanager.util.CDAUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Locale;

public class Statistics {
    public static final String CHINA_MCC = "460";
    private static boolean mIsFIHStatistics = true;
    private static boolean mIsBaiduOrGoogle = true;
    /**
     * Shared by all callers and overwritten by each construction with a non-null context; true
     * routes the second channel to Baidu, false to Google.
     */
    private static boolean isConnectBaidu = true;

	public static short[] fihPageType = { 0x0083, 0x0084, 0x0087, 0x0088,
			0x0089, 0x0520 };

    private boolean SwitchStat = true;
    String EventID = null;

    public Statistics(Context context) {
        if (SwitchStat) {
            if (mIsFIHStatistics) {
                DataConfig.setSendStrategy(DataConst.SendStrategy.APP_LAUNCH, 0);
            }
            if (mIsBaiduOrGoogle && context != null) {
                isBaiduStat(context);
            }
        }
    }

    /**
     * When CDAUtils.isFihPhone() is true the answer follows CDAUtils.isNeedCheckNetwork().
     * Otherwise MCC 460 gives true, another MCC with default locale zh_CN gives true, and zh_TW or
     * en_US gives false. The constructor ignores the return value and relies on the static flag
     * set here.
     */
    private boolean isBaiduStat(Context context) {
        if (CDAUtils.isFihPhone()) {
            if (CDAUtils.isNeedCheckNetwork()) {
                isConnectBaidu = true;
            } else {
                isConnectBaidu = false;
            }
        } else {
            if (CDAUtils.getMCC(context) != null
                    && CHINA_MCC.equals(CDAUtils.getMCC(context))) {
                isConnectBaidu = true;
            } else {
                Locale locale = Locale.getDefault();
                String language = locale.getLanguage();
                // Lowercased so a country of CN matches the literal cn.
                String countryCode = locale.getCountry().toLowerCase();
                if (language != null && countryCode != null
                        && "zh".equals(language) && "cn".equals(countryCode)) {
                    isConnectBaidu = true;
                } else {
                    isConnectBaidu = false;
                }
            }
        }
        Log.d("baidu", "isConnectBaidu=" + isConnectBaidu);
        return isConnectBaidu;
    }

    private void BaiduStatisticsSetting(Context context) {
        StatService.setAppChannel(context, "FileManager", true);
        StatService.setOn(context, 1);
        StatService.setLogSenderDelayed(5);
        StatService.setSendLogStrategy(context, SendStrategyEnum.APP_START, 1,
                false);
        StatService.setSessionTimeOut(30);
    }

	public static void pageStatistics(Context context, String pageID,
			int fihpageID) {
        Tracker tTracker = EasyTracker.getInstance(context);
        if (mIsFIHStatistics) {
			DataCollect.onResume(context, (short) fihpageID);
        }
        if (mIsBaiduOrGoogle) {
            if (isConnectBaidu) {
                // A null context or empty pageID is logged instead of sent, though DataCollect has
                // already been called.
                if (context != null && !TextUtils.isEmpty(pageID)) {
                    StatService.onPageStart(context, pageID);
                } else {
                    Log.e("Data collection", "pageStatistics context="
                            + context + "pageID=" + pageID);
                }
            } else {
                // The screen name is set on the tracker itself, so it stays on later hits from
                // this tracker until replaced.
                tTracker.set("&cd", pageID);
                tTracker.send(MapBuilder.createAppView().build());
            }
        }
    }

	public static void pageEnd(Context context, String pageID, int fihpageID) {
        if (mIsFIHStatistics) {
            // statistics for FIH site
			DataCollect.onPause(context, (short) fihpageID);
        }
        // Only Baidu gets a page-end call; the Google path records the view at start and nothing
        // at end.
        if (mIsBaiduOrGoogle && isConnectBaidu) {
            // statistics for baidu site
            if (context != null && !TextUtils.isEmpty(pageID)) {
                StatService.onPageEnd(context, pageID);
            } else {
                Log.e("Data collection", "pageEnd context=" + context
                        + "pageID=" + pageID);
            }
        }
    }

	public static void eventStatistics(Context context, String EventID,
			int fihpageID, int fiheventID) {
        EasyTracker sTracker = EasyTracker.getInstance(context);
        if (mIsFIHStatistics) {
            // statistics for FIH site
			DataCollect.sendEvent(context, (short) fihpageID, (short) fiheventID, "");
        }
        // On the Google path EventID is sent as both category and action, with no label or value.
        if (mIsBaiduOrGoogle) {
            if (isConnectBaidu) {
                // statistics for baidu site
                if (context != null && !TextUtils.isEmpty(EventID)) {
                    // EventID serves as both the Baidu event id and its label, with a count of 1
                    // per call.
                    StatService.onEvent(context, EventID, EventID, 1);
                } else {
                    Log.e("Data collection", "eventStatistics context="
                            + context + "EventID=" + EventID);
                }
            } else {
                // statistics for google
                sTracker.send(MapBuilder.createEvent(EventID, EventID, null,
                        null).build());
            }
        }
    }

	public static void fihContentEventStat(Context context, short fihpageID,
			short fiheventID, Properties prop) {
		// Goes straight to DataCollect with the caller's Properties, ignoring both channel
		// switches and the Baidu or Google choice.
		DataCollect.sendEvent(context, fihpageID, fiheventID, prop);
    }

}
