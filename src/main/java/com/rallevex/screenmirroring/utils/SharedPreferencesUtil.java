/*
 * Keeps app-wide boolean flags in the private preferences file "system_info", which is opened once
 * on first use through the context from AppContext. Every flag reads as true until something
 * writes it. The first-start, vibration and recommend writers use commit and return whether the
 * write succeeded, while hideAppGuide uses apply and returns nothing.
 */
package com.rallevex.screenmirroring.utils;

import android.content.Context;
import android.content.SharedPreferences;

import silladus.basic.util.AppContext;

public final class SharedPreferencesUtil {

    private SharedPreferencesUtil() {
    }

    public final static class System {
        private System() {
        }

        private static final String SP_DATA_TABLE_SYSTEM_INFO = "system_info";
        /**
         * Volatile so that the double-checked lazy init in getSystemSp publishes a fully set
         * reference to other threads.
         */
        private volatile static SharedPreferences spSystem;

        private static SharedPreferences getSystemSp() {
            // The first, unlocked check skips the lock once the field is set. The second check,
            // under the lock, stops two threads that both saw null from opening the file twice.
            if (spSystem == null) {
                synchronized (SharedPreferencesUtil.class) {
                    if (spSystem == null) {
                        spSystem = AppContext.get().getSharedPreferences(SP_DATA_TABLE_SYSTEM_INFO,
                                Context.MODE_PRIVATE);
                    }
                }
            }
            return spSystem;
        }

        //--------------------app start-------------------------------------
        private static final String tagFirst = "is_first_start";

        public static boolean isFirstStart() {
            return getSystemSp().getBoolean(tagFirst, true);
        }

        public static boolean saveAppStartStatus() {
            // commit writes to disk on the calling thread. Once it succeeds, isFirstStart returns
            // false from then on, since nothing in this class writes true back.
            return getSystemSp().edit().putBoolean(tagFirst, false).commit();
        }

        //--------------------app guide-------------------------------------
        private static final String tagGuide = "tagGuide";

        public static boolean isShowAppGuide() {
            return getSystemSp().getBoolean(tagGuide, true);
        }

        public static void hideAppGuide() {
            // apply updates the in-memory value at once, so isShowAppGuide sees false immediately,
            // and it writes to disk in the background.
            getSystemSp().edit().putBoolean(tagGuide, false).apply();
        }

        //--------------------key vibration state-------------------------------------
        private static final String tagVibration = "tagVibration";

        public static boolean isVibrationEnable() {
            return getSystemSp().getBoolean(tagVibration, true);
        }

        public static boolean saveVibration(boolean isEnable) {
            return getSystemSp().edit().putBoolean(tagVibration, isEnable).commit();
        }

        //--------------------recommend state-------------------------------------
        private static final String tagRecommend = "tagRecommend";

        public static boolean isRecommend() {
            return getSystemSp().getBoolean(tagRecommend, true);
        }

        public static boolean saveRecommendState(boolean isEnable) {
            return getSystemSp().edit().putBoolean(tagRecommend, isEnable).commit();
        }

    }
}
