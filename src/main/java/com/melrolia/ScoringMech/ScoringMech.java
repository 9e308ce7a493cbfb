package com.melrolia.ScoringMech;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melrolia.filemanager.R;

import java.lang.ref.WeakReference;

/**
 * Asks the user, now and then, to rate the app or to follow it. UserData decides when: after a
 * while of use in which the user finished the tasks reported through finishTask. The prompt is
 * shown inside the layout setConfig names, on the screen that called it.
 */
public class ScoringMech {
    private static final int PROMPT_NONE = 0;
    private static final int PROMPT_RATE = 1;
    private static final int PROMPT_FOLLOW = 2;

    private static WeakReference<Activity> mActivityRef = new WeakReference<Activity>(null);
    private static Context mContext = null;
    private static int mPromptLayoutId;
    private static String mAppName;
    private static String mWeiboApp;
    private static String mWeiboWeb;
    private static String mFacebookApp;
    private static String mFacebookWeb;
    /**
     * One opening of the screen counts once, however often it is resumed.
     */
    private static boolean mIsOpenCounted = false;
    private static int mShowingPrompt = PROMPT_NONE;

    public static void setConfig(Activity activity, int promptLayoutId, String appName,
            String weiboApp, String weiboWeb, String facebookApp, String facebookWeb) {
        mActivityRef = new WeakReference<Activity>(activity);
        mContext = activity.getApplicationContext();
        mPromptLayoutId = promptLayoutId;
        mAppName = appName;
        mWeiboApp = weiboApp;
        mWeiboWeb = weiboWeb;
        mFacebookApp = facebookApp;
        mFacebookWeb = facebookWeb;
        mIsOpenCounted = false;
        mShowingPrompt = PROMPT_NONE;
    }

    public static void finishTask(int task, int total) {
        UserData.setFinishTask(mContext, task, total);
    }

    public static void onResume() {
        Activity activity = mActivityRef.get();
        // a screen left before may still be held; the new one calls setConfig before it counts
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        UserData.addOpenAppTimes(activity, mIsOpenCounted);
        mIsOpenCounted = true;
        if (mShowingPrompt == PROMPT_NONE) {
            int prompt = UserData.goToNextState(activity);
            if (prompt != PROMPT_NONE) {
                showPrompt(activity, prompt);
            }
        }
    }

    /**
     * The screen keeps running through a configuration change, so a prompt on it is built again
     * for the new configuration.
     */
    public static void onConfigurationChanged() {
        Activity activity = mActivityRef.get();
        if (activity != null && mShowingPrompt != PROMPT_NONE) {
            showPrompt(activity, mShowingPrompt);
        }
    }

    private static void showPrompt(Activity activity, final int prompt) {
        View layout = activity.findViewById(mPromptLayoutId);
        if (!(layout instanceof ViewGroup)) {
            return;
        }
        final ViewGroup container = (ViewGroup) layout;
        container.removeAllViews();
        View view = LayoutInflater.from(activity).inflate(R.layout.scoringmech_prompt, container, false);
        TextView text = (TextView) view.findViewById(R.id.scoringmech_prompt_text);
        Button ok = (Button) view.findViewById(R.id.scoringmech_prompt_ok);
        Button later = (Button) view.findViewById(R.id.scoringmech_prompt_later);
        if (prompt == PROMPT_RATE) {
            text.setText(activity.getString(R.string.scoringmech_rate_prompt, mAppName));
            ok.setText(R.string.scoringmech_rate);
        } else {
            text.setText(activity.getString(R.string.scoringmech_follow_prompt, mAppName));
            ok.setText(R.string.scoringmech_follow);
        }
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                if (prompt == PROMPT_RATE) {
                    openLink(context, "market://details?id=" + context.getPackageName(), null);
                    UserData.setFinishPrompt(context, UserData.SCORINGMECH_ISGFINISHED);
                } else {
                    if (Util.isChinaVer(context)) {
                        openLink(context, mWeiboApp, mWeiboWeb);
                    } else {
                        openLink(context, mFacebookApp, mFacebookWeb);
                    }
                    UserData.setFinishPrompt(context, UserData.SCORINGMECH_ISFFINISHED);
                }
                hidePrompt(container);
            }
        });
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePrompt(container);
            }
        });
        container.addView(view);
        container.setVisibility(View.VISIBLE);
        mShowingPrompt = prompt;
    }

    private static void hidePrompt(ViewGroup container) {
        container.removeAllViews();
        container.setVisibility(View.GONE);
        mShowingPrompt = PROMPT_NONE;
    }

    /**
     * Opens the link in its app, or the web link when no app takes it.
     */
    private static void openLink(Context context, String appLink, String webLink) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)));
        } catch (ActivityNotFoundException e) {
            if (webLink != null) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));
                } catch (ActivityNotFoundException e2) {
                    // nothing on the device opens links
                }
            }
        }
    }
}
