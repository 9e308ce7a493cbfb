package com.melrolia.DataCollect;

/**
 * Settings of the data collection. This build keeps the data on the device and sends nothing, so
 * the send strategy is only remembered.
 */
public class DataConfig {
    private static DataConst.SendStrategy mSendStrategy = DataConst.SendStrategy.APP_LAUNCH;
    private static int mSendPeriod = 0;

    public static void setSendStrategy(DataConst.SendStrategy strategy, int period) {
        mSendStrategy = strategy;
        mSendPeriod = period;
    }
}
