/*
 * Shows an alert dialog with a progress bar, a percentage and a "done/total" text, where the total
 * is either a plain count or a formatted size. Callers set the total with setMax and report
 * progress with setProgress. Both only store numbers and ask onProgressChanged to post a message
 * to a Handler that onCreate creates. That handler reads the current fields and repaints the
 * views, so nothing appears on screen before onCreate, and setProgress repaints only between
 * onStart and onStop. The static show methods build, configure and show a dialog in one call.
 */
package com.melrolia.filemanager.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolia.filemanager.R;
import com.melrolia.log.MyLog;

import java.text.NumberFormat;

public class CustProgressDialog extends AlertDialog {
    private ProgressBar mProgress;
    private TextView mProgressNumber;
    private TextView mProgressPercent;

    private Handler mViewUpdateHandler;

    private long mMax;
    private long mProgressVal;
    /**
     * Both "previous" values start at -1 so the handler's first run never matches them and always
     * draws the views.
     */
    private long mPreProgressVal = (long) -1;
    private CharSequence mMessage;
    private TextView mMessageView;

    private boolean mHasStarted;
    private int mPrev = -1;

    public final static int CUST_PRGDLG_TYPE_SIZE = 0;
    public final static int CUST_PRGDLG_TYPE_COUNT = 1;
    private int mPrgType = CUST_PRGDLG_TYPE_SIZE;
    /**
     * The percent format turns a fraction into text, so 0.25 becomes "25%", with locale-dependent
     * symbols.
     */
    private static final NumberFormat nf = NumberFormat.getPercentInstance();

    public CustProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public CustProgressDialog(Context context) {
        super(context);
    }

    public static CustProgressDialog show(Context context,
            CharSequence title, CharSequence message) {
        return show(context, title, message, false);
    }

    public static CustProgressDialog show(Context context,
            CharSequence title, CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    public static CustProgressDialog show(Context context,
            CharSequence title, CharSequence message, boolean indeterminate,
            boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    public static CustProgressDialog show(Context context,
            CharSequence title, CharSequence message, boolean indeterminate,
            boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // The message is stored before show() so that onCreate, which runs during show(), can put
        // it into the message view.
        CustProgressDialog dialog = new CustProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    private String getMyCustString(long size) {
        return Utils.formatSize(size, getContext());
    }

    @SuppressLint("HandlerLeak")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Created without a Looper, so the handler runs on the thread that calls onCreate. Every
        // view update goes through message 0 to this handler.
        mViewUpdateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                double progress = 0.0;
                // A total of 0 or less leaves progress at 0.0, which avoids dividing by zero.
                if (mMax > 0) {
                    double total = (double) mMax;
                    progress = (double) mProgressVal / total;
                }
                // The percent is truncated, not rounded: 999 of 1000 gives 0.999, so currProg is
                // 99.
                int currProg = (int) (progress * 100);
                // Skip the view update when nothing has changed
                if ((mPrev == currProg) && (mPreProgressVal == mProgressVal)) {
                    return;
                }
                MyLog.e("55", "Set Progress: ["+currProg+"]");
                if (mMax > 0) {
                    mProgress.setProgress(currProg);
                }
                // The default branch matches the size case. setPrgDlgType only ever stores SIZE or
                // COUNT, so in practice one of the two named cases runs.
                switch (mPrgType) {
                case CUST_PRGDLG_TYPE_COUNT:
                    mProgressNumber.setText(mProgressVal + "/" + mMax);
                    break;
                case CUST_PRGDLG_TYPE_SIZE:
                    mProgressNumber.setText(getMyCustString(mProgressVal) +
                            "/" + getMyCustString(mMax));
                    break;
                default:
                    mProgressNumber.setText(getMyCustString(mProgressVal) +
                            "/" + getMyCustString(mMax));
                    break;
                } 
                mProgressPercent.setText(nf.format(progress));
                mPrev = currProg;
                mPreProgressVal = mProgressVal;
            }
        };

        View view = inflater.inflate(R.layout.cust_progress_dialog, null);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        mProgressNumber = (TextView) view.findViewById(R.id.progress_number);
        mProgressPercent = (TextView) view.findViewById(R.id.progress_percent);

        mMessageView = (TextView) view.findViewById(R.id.message);
        mMessageView.setText(mMessage);
        // setView comes before super.onCreate because AlertDialog builds its content inside its
        // own onCreate.
        setView(view);

        // Posts the first repaint so that values set before the dialog was created are shown.
        onProgressChanged();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHasStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHasStarted = false;
    }

    /**
     * Sets the current progress value
     */
    public void setProgress(long value) {
        MyLog.e("55", "setProgress: ["+value+"]");
        mProgressVal = value;
        // While the dialog is stopped, the value is only stored and appears at the next repaint
        // request.
        if (mHasStarted) {
            onProgressChanged();
        }
    }

    /**
     * @return the current progress level.
     */
    public long getProgress() {
        return mProgressVal;
    }

    /**
     * return the upper range of this progress bar
     */
    public long getMax() {
        return mMax;
    }

    public void setMax(long max) {
        this.mMax = max;
        // Before onCreate, mProgress is null and only mMax is recorded. The bar maximum is always
        // 100: a total of 5000 or of 10 sets the bar maximum to 100, which matches the
        // 0 to 100 percent the handler writes.
        if (mProgress != null) {
            if (max > 100) {
            	mProgress.setMax(100);
            }
            
            else {
            	mProgress.setMax(100);
            }
            mPrev = -1;
            onProgressChanged();
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        // Only stores the text. It reaches the view when onCreate runs, so a call made after the
        // dialog exists leaves the shown message unchanged.
        mMessage = message;
    }

    private void onProgressChanged() {
        // Skipping the send while message 0 is still pending merges a burst of setProgress calls
        // into one repaint, and that repaint reads the latest fields when it runs.
        if ((mViewUpdateHandler != null)
                && (!mViewUpdateHandler.hasMessages(0))) {
            mViewUpdateHandler.sendEmptyMessage(0);
        }
    }

    public void setPrgDlgType(int type) {
        switch (type) {
        case CUST_PRGDLG_TYPE_SIZE:
        case CUST_PRGDLG_TYPE_COUNT:
            mPrgType = type;
            break;
        default:
            // Any unknown type falls back to SIZE; for example, 7 is stored as
            // CUST_PRGDLG_TYPE_SIZE.
            mPrgType = CUST_PRGDLG_TYPE_SIZE;
            break;
        }
    }
}
