/*
 * Shows one non-cancellable progress dialog and lets other code drive it through static methods.
 * showCustPrgDlg builds the fragment and stores it, along with the caller's cancel handler, in
 * static fields. Each static progress call wraps its values in a Message for a shared Handler,
 * which applies them to the current fragment's counters and its CustProgressDialog on that
 * handler's thread. The set variants replace values and the update variants add deltas. The
 * counters, title and type survive recreation through saved state, and onAttach points the static
 * reference at the new instance.
 */
package com.melrolia.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.melrolia.filemanager.util.CustProgressDialog;
import com.melrolia.log.MyLog;

public class CommonDlgFragment extends DialogFragment {
    
    private final static String TAG = "CommonDlgFragment";

    private static final String SAVED_MAX_SIZE = "MAXSIZE";
    private static final String SAVED_TITLE = "CUSTTITLE";
    private static final String SAVED_CUR_SIZE = "CURSIZE";
    private static final String SAVED_TYPE = "CUSTTYPE";

    private static final int MSG_SET_PROGRESS = 0x1;
    private static final int MSG_UPDATE_PROGRESS = 0x2;
    private static final int MSG_SET_PROGRESS_PERCENT = 0x3;
    private static final int MSG_SET_PROGRESS_AND_MAX = 0x4;
    private static final int MSG_UPDATE_PROGRESS_AND_MAX = 0x5;

    /**
     * Receives an empty message when the user presses Cancel; it is replaced on every
     * showCustPrgDlg call.
     */
    private static Handler mCancelHandler = null;

    /**
     * Shared target for every static call, so only one dialog is tracked at a time; a new show or
     * attach overwrites it.
     */
    private static CommonDlgFragment mDlgFragment = null;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that first
     * initializes this class. Worker threads can post updates, and the dialog is touched only on
     * that looper's thread.
     */
    private static Handler mUpdateProgressHanlder = new Handler() {
        public void handleMessage(Message msg) {
            if (mDlgFragment == null) {
                // With no fragment registered, this drops every still-queued message of the same
                // kind instead of applying it later.
                mUpdateProgressHanlder.removeMessages(msg.what);
            } else {
                switch (msg.what) {
                case MSG_SET_PROGRESS:
                    mDlgFragment.setCustProgress((Long) msg.obj);
                    break;
                case MSG_UPDATE_PROGRESS:
                    mDlgFragment.updateCustProgress((Long) msg.obj);
                    break;
                case MSG_SET_PROGRESS_PERCENT:
                    // The Integer unboxes and widens to long, so this sets the absolute current
                    // value exactly as MSG_SET_PROGRESS does.
                    mDlgFragment.setCustProgress((Integer) msg.obj);
                    break;
                case MSG_UPDATE_PROGRESS_AND_MAX:
                    mDlgFragment.updateCustProgress(((UpdateSize) msg.obj).mCurSize,
                            ((UpdateSize) msg.obj).mMaxSize);
                    break;
                case MSG_SET_PROGRESS_AND_MAX:
                    mDlgFragment.setCustProgress(
                            ((UpdateSize) msg.obj).mCurSize,
                            ((UpdateSize) msg.obj).mMaxSize);
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * Lets a current/max pair travel through Message.obj as a single object.
     */
    private static class UpdateSize {
        long mCurSize;
        long mMaxSize;

        public UpdateSize(long curSize, long maxSize) {
            mCurSize = curSize;
            mMaxSize = maxSize;
        }
    }

    /**
     * Both counters are the fragment's own record of progress, and they keep changing while no
     * dialog exists, for example before onCreateDialog or after a failed show.
     */
    private long mMaxSize = 0;
    private long mCurSize = 0;
    private int mTitleID = 0;
    private int mPrgType = 0;

    static CommonDlgFragment newInstance(int titleId, long max) {
        // The local variable shadows the static field, so creating an instance does not register
        // it; showCustPrgDlg or onAttach does that.
        CommonDlgFragment mDlgFragment = new CommonDlgFragment();
        Bundle args = new Bundle();
        args.putInt(SAVED_TITLE, titleId);
        args.putLong(SAVED_MAX_SIZE, max);
        mDlgFragment.setArguments(args);
        return mDlgFragment;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs again for an instance recreated after a configuration change, so pending messages
        // reach the live fragment instead of the old one.
        mDlgFragment = this;
    }

    /**
     * Adds both values as deltas. Example: at cur 100 and max 1000, a call with (50, 200) gives
     * cur 150 and max 1200.
     */
    private void updateCustProgress(long curSize, long maxSize) {
        mCurSize += curSize;
        mMaxSize += maxSize;
        Dialog mCustProgressDlg = getDialog();
        if (mCustProgressDlg != null) {
            ((CustProgressDialog) mCustProgressDlg).setMax(mMaxSize);
            ((CustProgressDialog) mCustProgressDlg).setProgress(mCurSize);
        }
    }

    private void setCustProgress(long curSize, long maxSize) {
        mCurSize = curSize;
        mMaxSize = maxSize;
        Dialog mCustProgressDlg = getDialog();
        if (null != mCustProgressDlg) {
            ((CustProgressDialog) mCustProgressDlg).setMax(mMaxSize);
            ((CustProgressDialog) mCustProgressDlg).setProgress(mCurSize);
        }
    }

    private void updateCustProgress(long curSize) {
        mCurSize += curSize;
        Dialog mCustProgressDlg = getDialog();
        if (null != mCustProgressDlg) {
            ((CustProgressDialog) mCustProgressDlg).setProgress(mCurSize);
        }
    }

    private void setCustProgress(long curSize) {
        mCurSize = curSize;
        Dialog mCustProgressDlg = getDialog();
        if (null != mCustProgressDlg) {
            ((CustProgressDialog) mCustProgressDlg).setProgress(mCurSize);
        }
    }

    private void setCustPrgType(int prgType) {
        mPrgType = prgType;
    }

    /**
     * Reads the max from the dialog rather than mMaxSize, so it returns 0 while no dialog exists.
     */
    private long getMax() {
        Dialog mCustProgressDlg = getDialog();
        if (mCustProgressDlg != null) {
            return ((CustProgressDialog) mCustProgressDlg).getMax();
        }
        return 0;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restored state wins over the arguments. A first creation takes only title and max from
        // the arguments and leaves current progress and type at their field values.
        if (savedInstanceState != null) {
            mMaxSize = savedInstanceState.getLong(SAVED_MAX_SIZE);
            mCurSize = savedInstanceState.getLong(SAVED_CUR_SIZE);
            mPrgType = savedInstanceState.getInt(SAVED_TYPE);
            mTitleID = savedInstanceState.getInt(SAVED_TITLE);
        } else {
            Bundle args = getArguments();
            if (args != null) {
                mMaxSize = args.getLong(SAVED_MAX_SIZE);
                mTitleID = args.getInt(SAVED_TITLE);
            }
        }
        Dialog d = null;
        if (getDialog() == null) {
            CustProgressDialog dlg = new CustProgressDialog(this.getActivity());
            d = dlg;
            // The title id must be a valid string resource, because it is resolved here on every
            // creation.
            dlg.setTitle(this.getActivity().getString(mTitleID));
            dlg.setMax(mMaxSize);
            // Non-cancelable, no outside-touch dismissal, and the Back key swallowed below leave
            // the Cancel button as the only way for the user to abort.
            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);
            dlg.setProgress(mCurSize);
            dlg.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                Activity tmpActivity = CommonDlgFragment.this.getActivity();
                                if (tmpActivity == null) {
                                    Log.e(TAG, "CommonDlgFragment->getActivity() is null");
                                } else if (mCancelHandler != null) {
                                    // tell the caller that the operation was cancelled
                                    mCancelHandler.sendEmptyMessage(4352);
                                }
                        }
                    });

            // mPrgType is read only here, so setPrgType affects only a dialog built after that
            // call.
            dlg.setPrgDlgType(mPrgType);
            DialogInterface.OnKeyListener BackKeyListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
            dlg.setOnKeyListener(BackKeyListener);
        } else {
            // Reuses an existing dialog instead of building a second one.
            d = getDialog();
        }
        return d;
    }

    /**
     * Persists exactly the four values that onCreateDialog reads back when it restores.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(SAVED_MAX_SIZE, mMaxSize);
        outState.putLong(SAVED_CUR_SIZE, mCurSize);
        outState.putInt(SAVED_TYPE, mPrgType);
        outState.putInt(SAVED_TITLE, mTitleID);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        MyLog.e("55", "onDestroyView");
        super.onDestroyView();
    }
    
    private void dismissMyFragment() {
        FragmentManager mFragmentManager = getFragmentManager();
        if (mFragmentManager != null) {
            mFragmentManager.popBackStack();
        }
    }

    /**
     * A null activity leaves the previous fragment and handler registered. If show throws
     * IllegalStateException, the error is only logged, and the unshown fragment stays registered,
     * so later updates change only its fields.
     */
    public static void showCustPrgDlg(Activity activity, int titleId, long max, Handler mHandler) {
        if (null == activity)
            return;
        mDlgFragment = CommonDlgFragment.newInstance(titleId, max);
        mCancelHandler = mHandler;
        try {
            mDlgFragment.show(activity.getFragmentManager(), "CustPrgDlg");
        } catch (IllegalStateException e) {
            MyLog.e(TAG, e.toString());
        }
    }

    public static void setPrgType(int prgType) {
        if (mDlgFragment != null) {
            mDlgFragment.setCustPrgType(prgType);
        }
    }

    /**
     * Each progress method posts a fresh Message instead of calling the fragment directly, so
     * callers may run on any thread. Every update is applied in queue order.
     */
    public static void setProgress(long prg) {
        Message msg = new Message();
        msg.what = MSG_SET_PROGRESS;
        msg.obj = prg;
        mUpdateProgressHanlder.sendMessage(msg);
    }

    public static void updateProgress(long prg) {
        Message msg = new Message();
        msg.what = MSG_UPDATE_PROGRESS;
        msg.obj = prg;
        mUpdateProgressHanlder.sendMessage(msg);
    }

    public static void setProgress(int prg) {
        Message msg = new Message();
        msg.what = MSG_SET_PROGRESS_PERCENT;
        msg.obj = prg;
        mUpdateProgressHanlder.sendMessage(msg);
    }

    /**
     * Both values are deltas added to the running totals, which suits work whose total size grows
     * as it is discovered.
     */
    public static void updateProgress(long curSize, long maxSize) {
        Message msg = new Message();
        msg.what = MSG_UPDATE_PROGRESS_AND_MAX;
        UpdateSize upDateSize = new UpdateSize(curSize, maxSize);
        msg.obj = upDateSize;
        mUpdateProgressHanlder.sendMessage(msg);
    }

    public static void setProgress(long curSize, long maxSize) {
        Message msg = new Message();
        msg.what = MSG_SET_PROGRESS_AND_MAX;
        UpdateSize upDateSize = new UpdateSize(curSize, maxSize);
        msg.obj = upDateSize;
        mUpdateProgressHanlder.sendMessage(msg);
    }

    /**
     * Acts only while the dialog is showing. The state-loss commit lets the removal happen even
     * after the activity has saved its state. mDlgFragment stays set, so later messages and
     * getMaxValue still target this instance.
     */
    public static void dismissDlgFragment() {
        if (mDlgFragment != null) {
            Dialog d = mDlgFragment.getDialog();
            if (d != null && d.isShowing()) {
                mDlgFragment.getFragmentManager().beginTransaction().remove(mDlgFragment).commitAllowingStateLoss();
                d.dismiss();
            }
        }
    }
    
    /**
     * Returns 0 when no fragment has been shown or its dialog is gone.
     */
    public static long getMaxValue() {
        long ret = 0;
        if (mDlgFragment != null) {
            ret = mDlgFragment.getMax();
        }
        return ret;
    }
}
