/*
 * Shows delete-confirmation dialogs while a background thread counts how many items would be
 * deleted and how many bytes they hold. The worker posts formatted progress text through
 * deletehandler into the dialog's message view. When counting ends it posts a second message that
 * enables the OK button, which was disabled right after show(). OK then hands mDelList and
 * mDelCount to FileOperator.DeleteAsyncThread. Cancel, back-press and dismiss all interrupt the
 * counting thread. The dialog, view, list, count and thread are instance fields that each new
 * dialog call overwrites, so one instance follows only its most recent dialog.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.provider.ApksProvider;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds per-dialog state in fields rather than locals, because the counting thread, the handler
 * and the button listeners all need to share it after the builder method returns.
 */
public class DeleteDialog {
    private static final String TAG = "DeleteDialog";
    /**
     * Message code whose obj is the already formatted progress string for the dialog's message
     * view.
     */
    protected final int FILE_DELETE_FOLDER_SIZE = 1;
    /**
     * Message code with no payload; it means counting is done and mDelCount is final, so the OK
     * button may be enabled.
     */
    private final int FILE_DELETE_GETLISTFINISH = 2;
    /**
     * Rebound to the message TextView of each newly inflated dialog, so progress always goes to
     * the latest dialog.
     */
    TextView del_msg_result;
    private Dialog mDialog;
    private Dialog mSdCardUriDialog;
    /**
     * Paths that OK passes to the delete operation. The file-list dialogs assign the caller's list
     * here directly. The custom dialogs build a fresh list from media IDs.
     */
    private ArrayList<String> mDelList;
    /**
     * Number of items counted, including nested entries for local folders. The counting thread
     * writes it and the OK listener reads it. It is reset to 0 when counting starts.
     */
    private long mDelCount;
    private FileOperator mFileOperator;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs DeleteDialog, and
     * it touches views. Build this object on the main thread so the TextView and button updates
     * run where the views were created.
     */
    @SuppressLint("HandlerLeak")
	Handler deletehandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows the running "count, size" text built by a counting thread; it is skipped
                // if no dialog view has been bound yet.
                case FILE_DELETE_FOLDER_SIZE:
                    if (del_msg_result != null) {
                        del_msg_result.setText((String) msg.obj);
                    }
                    break;
                // Enables OK only once the list and count are complete, so DeleteAsyncThread never
                // gets a partial mDelList or a stale mDelCount.
                case FILE_DELETE_GETLISTFINISH:
                    if(mDialog != null)
                        ((AlertDialog) mDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                                .setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Running totals for one counting pass: m_iDelCount is the number of entries and m_lDelSize
     * the summed byte length. A fresh instance is made per pass, so totals never carry over
     * between dialogs.
     */
    private class DeleteInfo {
        long m_lDelSize;
        int m_iDelCount;
    }

    public DeleteDialog() {
        super();
    }

    /**
     * Shared by every dialog method. The listeners interrupt it, and the worker loops poll
     * isInterrupted() on this same field to stop early.
     */
    Thread del_count_thread = null;

    /**
     * Builds the confirmation for a list of filesystem paths. Folders are expanded recursively by
     * calLocalDeleteInfo on a worker thread, and OK starts the delete with the counted total.
     */
    public void addFileListDeleteDialog(final Context context, final ArrayList<String> selectedFiles,
                                        final FileOperator operator, final Handler updatehandler) {
        final View view = View.inflate(context, R.layout.delete_dialog, null);
        del_msg_result = (TextView) view.findViewById(R.id.delete_dialog_message);

        // The counting starts before the dialog exists. The first progress message can still reach
        // del_msg_result, because it was bound from the inflated view just above.
        del_count_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mDelCount = 0;
                mDelList = selectedFiles;
                calLocalDeleteInfo(context);
            }
        });
        del_count_thread.start();

        mDialog = new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(R.string.fih_file_browser_delete_txt)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // When the current storage item needs an SD-card tree URI, the
                                // saved URI is reloaded into Utils.SDCARD_URI and passed to the
                                // URI-taking DeleteAsyncThread overload.
                                if (FileOperator.getIsNeedSdCardUri(SpinnerList
                                        .getCurrentSpinnerItem())) {
                                    Utils.getSdCardUriPreferences(context);
                                    // If no URI has been saved, the dialog simply closes: no 4096
                                    // message is sent and no delete starts.
                                    if (!TextUtils.isEmpty(Utils.SDCARD_URI)) {
                                        // Code 4096 goes to the caller's handler before the
                                        // asynchronous delete starts, so the caller hears about it
                                        // first.
                                        updatehandler.sendEmptyMessage(4096);
                                        operator.DeleteAsyncThread(
                                                mDelList, null,
                                                updatehandler,
                                                0, mDelCount, Utils.SDCARD_URI);
                                    }
                                } else {
                                    // Plain path deletion with no SD-card URI, starting at offset
                                    // 0 with the counted total.
                                    updatehandler.sendEmptyMessage(4096);
                                    operator.DeleteAsyncThread(
                                            mDelList, null,
                                            updatehandler,
                                            0, mDelCount);
                                }
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stops the counting worker at its next isInterrupted() check,
                                // then notifies the caller with code 4098.
                                if (null != del_count_thread) {
                                    del_count_thread.interrupt();
                                }
                                updatehandler.sendEmptyMessage(4098);
                            }
                        }
                )
                .create();

        // Back-press or an outside touch cancels the dialog without going through the negative
        // button, so only the interrupt happens here and no 4098 is sent.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != del_count_thread) {
                    del_count_thread.interrupt();
                }
            }
        });

        // Dismiss also fires after OK or Cancel is clicked. After OK, counting has already
        // finished, because OK is enabled only by FILE_DELETE_GETLISTFINISH, so the interrupt has
        // no effect then.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (null != del_count_thread) {
                    del_count_thread.interrupt();
                }
            }
        });
        // getButton returns the positive button only after show() has created the dialog's views,
        // so OK is disabled right after showing it.
        mDialog.show();
        ((AlertDialog) mDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                .setEnabled(false);

    }

    /**
     * Follows the same flow as the Context-only overload above, with its own counting thread and
     * the same SD-card URI handling on OK.
     */
    public void addFileListDeleteDialog(final Context context, final Fragment fragment,
                                        final ArrayList<String> selectedFiles,
                                        final FileOperator operator, final Handler updatehandler) {
        final View view = View.inflate(context, R.layout.delete_dialog, null);
        del_msg_result = (TextView) view.findViewById(R.id.delete_dialog_message);

        // The worker clears the count and points mDelList at the caller's list before walking it
        // in calLocalDeleteInfo.
        del_count_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mDelCount = 0;
                mDelList = selectedFiles;
                calLocalDeleteInfo(context);
            }
        });
        del_count_thread.start();

        mDialog = new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(R.string.fih_file_browser_delete_txt)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Chooses between the SD-card-URI delete and the plain path delete
                                // based on the currently selected storage item.
                                if (FileOperator.getIsNeedSdCardUri(SpinnerList
                                        .getCurrentSpinnerItem())) {
                                    Utils.getSdCardUriPreferences(context);
                                    // With an empty saved URI the click ends with nothing sent and
                                    // nothing deleted.
                                    if (!TextUtils.isEmpty(Utils.SDCARD_URI)) {
                                        updatehandler.sendEmptyMessage(4096);
                                        operator.DeleteAsyncThread(
                                                mDelList, null,
                                                updatehandler,
                                                0, mDelCount, Utils.SDCARD_URI);
                                    }
                                } else {
                                    updatehandler.sendEmptyMessage(4096);
                                    operator.DeleteAsyncThread(
                                            mDelList, null,
                                            updatehandler,
                                            0, mDelCount);
                                }
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Interrupts counting and reports cancellation with code 4098, as
                                // in the other overload.
                                if (null != del_count_thread) {
                                    del_count_thread.interrupt();
                                }
                                updatehandler.sendEmptyMessage(4098);
                            }
                        }
                )
                .create();

        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != del_count_thread) {
                    del_count_thread.interrupt();
                }
            }
        });

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (null != del_count_thread) {
                    del_count_thread.interrupt();
                }
            }
        });
        // OK stays disabled until the worker posts FILE_DELETE_GETLISTFINISH.
        mDialog.show();
        ((AlertDialog) mDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                .setEnabled(false);

    }

    /**
     * 弹窗提示用户根据需求选择SD卡根目录弹框
     */
    public void getSdCardUriDialog(final Activity context, final int requestCode) {
        // Shows a prompt whose OK opens the system folder picker. Its Cancel returns to the delete
        // dialog this instance built last, through mDialog.
        final View view = View.inflate(context, R.layout.get_sdcard_uri_dialog, null);
        mSdCardUriDialog = new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            // ACTION_OPEN_DOCUMENT_TREE exists from API 21, hence the Lollipop
                            // target on this listener.
                            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                // The chosen tree comes back in the activity's onActivityResult
                                // under the given requestCode.
                                context.startActivityForResult(intent, requestCode);

                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSdCardUriDialog.cancel();
                                // Re-shows the last delete dialog kept in mDialog, so one must
                                // have been built by this instance first.
                                mDialog.show();
                            }
                        }
                )
                .create();
        mSdCardUriDialog.show();
    }

    /**
     * 弹窗提示用户根据需求选择SD卡根目录弹框
     */
    public void getSdCardUriDialog(final Context context, final Fragment fragment) {
        // Fragment variant that launches the folder picker with fixed request code 8712. Its
        // Cancel only closes this prompt.
        final View view = View.inflate(context, R.layout.get_sdcard_uri_dialog, null);
        mSdCardUriDialog = new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                // The result is delivered to the fragment's onActivityResult
                                // rather than the activity's.
                                fragment.startActivityForResult(intent, 8712);

                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSdCardUriDialog.cancel();
                            }
                        }
                )
                .create();
        mSdCardUriDialog.show();
    }

    /**
     * 弹窗提示用户根据需求选择SD卡根目录弹框
     */
    public void getSdCardUriDialog(final Context context, final Fragment fragment,
                                   final int requestCode) {
        // Fragment variant that lets the caller choose the request code. Its Cancel only closes
        // this prompt.
        final View view = View.inflate(context, R.layout.get_sdcard_uri_dialog, null);
        mSdCardUriDialog = new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                // The fragment receives the picked tree under the caller's
                                // requestCode.
                                fragment.startActivityForResult(intent, requestCode);

                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSdCardUriDialog.cancel();
                            }
                        }
                )
                .create();
        mSdCardUriDialog.show();
    }

    /**
     * Builds the confirmation for media-store row IDs. The worker resolves the IDs to file paths
     * in batches, fills mDelList and counts the sizes. OK passes both the paths and the original
     * IDs to DeleteAsyncThread.
     */
    public void addCustomeDeleteDialog(final Context context, final List<Long> itemList,
                                       final FileOperator operator, final Handler updateHandler, final int iFragmentType) {
        View view = View.inflate(context, R.layout.delete_dialog, null);
        // A new list is created here rather than reusing the caller's, because the worker fills it
        // with resolved paths.
        mDelList = new ArrayList<String>();
        del_msg_result = (TextView) view.findViewById(R.id.delete_dialog_message);

        del_count_thread = new Thread(new Runnable() {

            public void run() {
                // Iterates over a copy, so changes to itemList by the caller during counting do
                // not disturb this iterator.
                ArrayList<Long> IDs = new ArrayList<Long>(itemList);
                Iterator<Long> it = IDs.iterator();
                List<Long> tmpList = new ArrayList<Long>();
                DeleteInfo infos = new DeleteInfo();
                mDelCount = 0;
                mDelList.clear();
                try {
                    while (it.hasNext()) {
                        // Checked once per ID, so Cancel or dismiss stops resolution within one
                        // step or one pending batch.
                        if (del_count_thread.isInterrupted()) {
                            return;
                        }
                        tmpList.add(it.next());
                        // IDs are resolved 100 at a time to keep each IN clause bounded. For 250
                        // IDs, queries run at the 100th and 200th IDs and the trailing block
                        // handles the last 50, giving three progress updates.
                        if (tmpList.size() == 100) {
                            ArrayList<String> files = getFilePathArrayFromID(context, tmpList, iFragmentType);
                            mDelList.addAll(files);
                            for (String str : files) {
                                File file = new File(str);
                                ++infos.m_iDelCount;
                                // A path whose file is missing still adds to the count but adds
                                // nothing to the size.
                                if (file.exists()) {
                                    infos.m_lDelSize += file.length();
                                }
                            }
                            String del_size = Utils.formatSize(infos.m_lDelSize, context);
                            String template = context.getResources().getString(R.string.fih_file_delete_message);

                            Message msg = deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
                            msg.obj = String.format(template, infos.m_iDelCount, del_size);
                            deletehandler.sendMessage(msg);
                            tmpList.clear();
                        }
                    }

                    // Resolves the final partial batch, which is under 100 IDs. It is skipped when
                    // the total was an exact multiple of 100.
                    if (tmpList.size() > 0) {
                        ArrayList<String> files = getFilePathArrayFromID(context, tmpList, iFragmentType);
                        mDelList.addAll(files);
                        for (String str : files) {
                            File file = new File(str);
                            ++infos.m_iDelCount;
                            if (file.exists()) {
                                infos.m_lDelSize += file.length();
                            }
                        }
                        String del_size = Utils.formatSize(infos.m_lDelSize, context);
                        String template = context.getResources().getString(R.string.fih_file_delete_message);

                        Message msg = deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
                        msg.obj = String.format(template, infos.m_iDelCount, del_size);
                        deletehandler.sendMessage(msg);
                    }
                    // The count is the number of resolved paths, which can be lower than
                    // itemList.size() if some IDs have no row.
                    mDelCount = infos.m_iDelCount;
                    deletehandler.sendEmptyMessage(FILE_DELETE_GETLISTFINISH);
                } catch (Exception ex) {
                    MyLog.custException(TAG, "", ex);
                }
            }
        });

        del_count_thread.start();
        mDialog = new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(R.string.fih_file_browser_delete_txt)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // This overload makes no SD-card URI check and deletes by path and
                                // ID list for the given fragment type.
                                updateHandler.sendEmptyMessage(4096);
                                // The itemList passed here is the caller's original ID list, not
                                // the snapshot copy used for counting.
                                operator.DeleteAsyncThread(mDelList, itemList,
                                        updateHandler, iFragmentType, mDelCount);
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stops batch resolution and reports cancellation with code 4098.
                                if (null != del_count_thread) {
                                    del_count_thread.interrupt();
                                }
                                updateHandler.sendEmptyMessage(4098);
                            }
                        }
                )
                .create();

        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != del_count_thread) {
                    del_count_thread.interrupt();
                }
            }
        });
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (null != del_count_thread) {
                    del_count_thread.interrupt();
                }
            }
        });

        // OK is disabled until the batch resolution posts FILE_DELETE_GETLISTFINISH.
        mDialog.show();
        ((AlertDialog) mDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                .setEnabled(false);
    }

    /**
     * Same batch resolution as the overload above. Its OK adds the SD-card URI check and always
     * calls the DeleteAsyncThread overload that takes a URI first.
     */
    public void addCustomeDeleteDialog(final Context context, final Fragment fragment,
                                       final List<Long> itemList,
                                       final FileOperator operator, final Handler updateHandler,
                                       final int iFragmentType) {
        View view = View.inflate(context, R.layout.delete_dialog, null);
        mDelList = new ArrayList<String>();
        del_msg_result = (TextView) view.findViewById(R.id.delete_dialog_message);

        del_count_thread = new Thread(new Runnable() {

            public void run() {
                ArrayList<Long> IDs = new ArrayList<Long>(itemList);
                Iterator<Long> it = IDs.iterator();
                List<Long> tmpList = new ArrayList<Long>();
                DeleteInfo infos = new DeleteInfo();
                // Both shared fields are reset before resolution. An earlier result in mDelList is
                // cleared even though this method assigned a fresh list just before.
                mDelCount = 0;
                mDelList.clear();
                try {
                    while (it.hasNext()) {
                        if (del_count_thread.isInterrupted()) {
                            return;
                        }
                        tmpList.add(it.next());
                        // Resolves every full block of 100 IDs through getFilePathArrayFromID and
                        // posts the running totals after each block.
                        if (tmpList.size() == 100) {
                            ArrayList<String> files = getFilePathArrayFromID(context, tmpList, iFragmentType);
                            mDelList.addAll(files);
                            for (String str : files) {
                                File file = new File(str);
                                ++infos.m_iDelCount;
                                if (file.exists()) {
                                    infos.m_lDelSize += file.length();
                                }
                            }
                            String del_size = Utils.formatSize(infos.m_lDelSize, context);
                            String template = context.getResources().getString(R.string.fih_file_delete_message);

                            Message msg = deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
                            msg.obj = String.format(template, infos.m_iDelCount, del_size);
                            deletehandler.sendMessage(msg);
                            tmpList.clear();
                        }
                    }

                    // Leftover IDs from the last incomplete block are resolved here.
                    if (tmpList.size() > 0) {
                        ArrayList<String> files = getFilePathArrayFromID(context, tmpList, iFragmentType);
                        mDelList.addAll(files);
                        for (String str : files) {
                            File file = new File(str);
                            ++infos.m_iDelCount;
                            if (file.exists()) {
                                infos.m_lDelSize += file.length();
                            }
                        }
                        String del_size = Utils.formatSize(infos.m_lDelSize, context);
                        String template = context.getResources().getString(R.string.fih_file_delete_message);

                        Message msg = deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
                        msg.obj = String.format(template, infos.m_iDelCount, del_size);
                        deletehandler.sendMessage(msg);
                    }
                    // mDelCount becomes final only here, just before OK is enabled.
                    mDelCount = infos.m_iDelCount;
                    deletehandler.sendEmptyMessage(FILE_DELETE_GETLISTFINISH);
                } catch (Exception ex) {
                    MyLog.custException(TAG, "", ex);
                }
            }
        });

        del_count_thread.start();
        mDialog = new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(R.string.fih_file_browser_delete_txt)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Reloads the saved tree URI when the current storage item needs
                                // one. Nothing starts if none was saved.
                                if (FileOperator.getIsNeedSdCardUri(SpinnerList
                                        .getCurrentSpinnerItem())) {
                                    Utils.getSdCardUriPreferences(context);
                                    if (!TextUtils.isEmpty(Utils.SDCARD_URI)) {
                                        updateHandler.sendEmptyMessage(4096);
                                        operator.DeleteAsyncThread(Utils.SDCARD_URI, mDelList, itemList,
                                                updateHandler, iFragmentType, mDelCount);
                                    }
                                } else {
                                    updateHandler.sendEmptyMessage(4096);
                                    // This path also passes Utils.SDCARD_URI, with whatever value
                                    // it currently holds.
                                    operator.DeleteAsyncThread(Utils.SDCARD_URI, mDelList, itemList,
                                            updateHandler, iFragmentType, mDelCount);
                                }
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (null != del_count_thread) {
                                    del_count_thread.interrupt();
                                }
                                // Cancellation is reported with code 4098, the same as the other
                                // delete dialogs.
                                updateHandler.sendEmptyMessage(4098);
                            }
                        }
                )
                .create();

        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != del_count_thread) {
                    del_count_thread.interrupt();
                }
            }
        });
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (null != del_count_thread) {
                    del_count_thread.interrupt();
                }
            }
        });

        mDialog.show();
        ((AlertDialog) mDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                .setEnabled(false);
    }

    /**
     * Alternate spelling of the method name, forwarding unchanged to the Fragment overload.
     */
    public void addCustomDeleteDialog(final Context context, final Fragment fragment,
                                      final List<Long> itemList,
                                      final FileOperator operator, final Handler updateHandler,
                                      final int iFragmentType) {
        addCustomeDeleteDialog(context, fragment, itemList, operator, updateHandler, iFragmentType);
    }

    /**
     * Alternate spelling of the method name, forwarding unchanged to the Context-only overload.
     */
    public void addCustomDeleteDialog(final Context context, final List<Long> itemList,
                                      final FileOperator operator, final Handler updateHandler,
                                      final int iFragmentType) {
        addCustomeDeleteDialog(context, itemList, operator, updateHandler, iFragmentType);
    }

    /**
     * Builds the confirmation for remote or agent storage, counting sizes through content-provider
     * queries instead of the filesystem. Its buttons only interrupt counting and report codes 4099
     * or 4100 to the caller's handler; no delete starts here.
     */
    public void addCloudDeleteDialog(final SpinnerListItem spinnerItem, final Context context,
                                     final ArrayList<String> fileLists,
                                     final List<Long> itemList,
                                     final Handler inHanlder, final StorageType cloudType) {
        final View view = View.inflate(context, R.layout.delete_dialog, null);
        final Handler handler = inHanlder;
        del_msg_result = (TextView) view.findViewById(R.id.delete_dialog_message);

        del_count_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A non-empty fileLists takes precedence. itemList is used only when fileLists is
                // null or empty. With both empty the worker exits at once and posts nothing.
                if (fileLists != null && !fileLists.isEmpty()) {
                    Uri uri = null;
                    // Only TYPE_CLOUD gives a provider URI from the account info. Other types
                    // leave uri null, and the query's exception is caught and logged.
                    switch (cloudType) {
                        case TYPE_CLOUD:
                            uri = spinnerItem.cloudAccountInfo.getFileUri();
                            break;
                        default:
                            break;
                    }
                    DeleteInfo infos = new DeleteInfo();
                    String strType = "format";
                    String strSize = "_size";
                    String strTitle = "_id";
                    // Column names depend on the storage type: format/_size/_id for TYPE_CLOUD,
                    // Folder_File_Type/Size/fullPath otherwise.
                    if (cloudType == StorageType.TYPE_CLOUD) {
                        strType = "format";
                        strSize = "_size";
                        strTitle = "_id";
                    } else {
                        strType = "Folder_File_Type";
                        strSize = "Size";
                        strTitle = "fullPath";
                    }

                    // Both the type and the size are requested, so one row tells whether an entry
                    // is a folder and how large it is.
                    String[] selection = new String[]{strType, strSize};
                    String strSel = null;
                    Cursor cursor = null;

                    for (int i = 0; i < fileLists.size(); ++i) {
                        if (del_count_thread.isInterrupted()) {
                            return;
                        }
                        // Each entry is looked up on its own by an equality match on the key
                        // column, with the value formatted by Utils.getDBString.
                        strSel = strTitle + " = " + Utils.getDBString(fileLists.get(i));
                        try {
                            cursor = context.getContentResolver().query(uri,
                                    selection, strSel, null, null);
                            if (null != cursor && cursor.moveToFirst()) {
                                int iType = 0;
                                boolean isDir = false;
                                // A folder is detected by the MTP association format for cloud and
                                // LAN-agent storage, and by type value 1 otherwise.
                                if (cloudType == StorageType.TYPE_CLOUDAGENT_LAN || cloudType == StorageType.TYPE_CLOUD) {
                                    iType = cursor.getInt(cursor.getColumnIndex(strType));
                                    if (iType == MtpConstants.FORMAT_ASSOCIATION) {
                                        isDir = true;
                                    }
                                } else {
                                    iType = cursor.getInt(cursor.getColumnIndex(strType));
                                    isDir = (iType == 1);
                                }
                                if (isDir) {
                                    // For a folder, this lookup cursor is closed and a second
                                    // query selects the folder's contents instead.
                                    cursor.close();
                                    if (cloudType == StorageType.TYPE_CLOUD) {
                                        // TYPE_CLOUD rows are keyed by _id, so the folder's _data
                                        // path is fetched first and the contents are then matched
                                        // on _data with Utils.getDBStringWithLike.
                                        cursor = context.getContentResolver().query(uri,
                                                new String[]{"_data"},
                                                "_id=" + fileLists.get(i), null, null);
                                        cursor.moveToFirst();
                                        strSel = "_data" + Utils.getDBStringWithLike(cursor.getString(0));
                                        cursor.close();
                                    } else {
                                        // Other types match the contents on the folder's own key
                                        // value through Utils.getDBStringWithLike.
                                        strSel = strTitle + Utils.getDBStringWithLike(fileLists.get(i));
                                    }
                                    cursor = context.getContentResolver().query(uri,
                                            selection, strSel, null, null);
                                    // Walks every row the content query returns, adding count and
                                    // size for each row that passes the type test below.
                                    if (null != cursor && cursor.moveToFirst()) {
                                        int typeindex = cursor.getColumnIndex(strType);
                                        int sizeindex = cursor.getColumnIndex(strSize);
                                        while (!cursor.isAfterLast()) {
                                            iType = cursor.getInt(typeindex);
                                            // only plain files inside the folder are counted here
                                            if (cloudType == StorageType.TYPE_CLOUDAGENT_LAN || cloudType == StorageType.TYPE_CLOUD) {
                                                isDir = (iType != MtpConstants.FORMAT_ASSOCIATION);
                                            } else {
                                                isDir = (iType != 1);
                                            }
                                            if (isDir) {
                                                ++infos.m_iDelCount;
                                                infos.m_lDelSize += cursor.getLong(sizeindex);
                                            }
                                            cursor.moveToNext();
                                        }

                                    }
                                } else {
                                    // A plain file adds one to the count and its size column to
                                    // the running size.
                                    ++infos.m_iDelCount;
                                    int sizeIndex = cursor.getColumnIndex(strSize);
                                    infos.m_lDelSize += cursor.getLong(sizeIndex);
                                }
                            }
                        } catch (Exception ex) {
                            MyLog.custException(TAG, "", ex);
                        } finally {
                            // Closes whichever cursor is current, including the content cursor
                            // that replaced the lookup cursor for folders.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        // Progress is posted after every entry rather than every 100, because each
                        // entry already costs at least one query.
                        String del_size = Utils.formatSize(infos.m_lDelSize, context);
                        String template = context.getResources().getString(R.string.fih_file_delete_message);

                        Message msg = deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
                        msg.obj = String.format(template, infos.m_iDelCount, del_size);
                        deletehandler.sendMessage(msg);
                    }
                } else if (itemList != null && !itemList.isEmpty()) {
                    Uri uri = null;
                    switch (cloudType) {
                        case TYPE_CLOUD:
                            uri = spinnerItem.cloudAccountInfo.getFileUri();
                            break;
                        default:
                            break;
                    }
                    DeleteInfo infos = new DeleteInfo();
                    String strSize = "Size";
                    String strTitle = "_id";
                    // Both cloud and LAN-agent storage use _size. Every type keys on _id here.
                    if (cloudType == StorageType.TYPE_CLOUDAGENT_LAN || cloudType == StorageType.TYPE_CLOUD) {
                        strSize = "_size";
                        strTitle = "_id";
                    } else {
                        strSize = "Size";
                        strTitle = "_id";
                    }
                    String[] selection = new String[]{strSize};
                    String strSel = null;
                    Cursor cursor = null;

                    // List.toString gives "[3, 7, 9]"; dropping the first and last characters
                    // leaves "3, 7, 9", so the selection becomes "_id In (3, 7, 9)".
                    String string = itemList.toString();
                    String playListIds = string.substring(1, string.length() - 1);
                    strSel = strTitle + " In (" + playListIds + ")";
                    try {
                        cursor = context.getContentResolver().query(uri,
                                selection, strSel, null, null);
                        if (null != cursor && cursor.moveToFirst()) {
                            int sizeindex = cursor.getColumnIndex(strSize);
                            // Each returned row counts once, so IDs with no row add nothing.
                            while (!cursor.isAfterLast()) {
                                ++infos.m_iDelCount;
                                infos.m_lDelSize += cursor.getLong(sizeindex);
                                cursor.moveToNext();
                            }

                        }
                    } catch (Exception ex) {
                        MyLog.custException(TAG, "", ex);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    // A single progress message is posted after the query, carrying the totals,
                    // which are zero if the query failed.
                    String del_size = Utils.formatSize(infos.m_lDelSize, context);
                    String template = context.getResources().getString(R.string.fih_file_delete_message);

                    Message msg = deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
                    msg.obj = String.format(template, infos.m_iDelCount, del_size);
                    deletehandler.sendMessage(msg);
                }
            }
        });
        del_count_thread.start();

        // The OK button is not disabled in this dialog, so it can be pressed while counting still
        // runs.
        mDialog = new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(R.string.fih_file_browser_delete_txt)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Stops counting before reporting confirmation with code 4099 to
                                // the caller's handler.
                                if (null != del_count_thread) {
                                    del_count_thread.interrupt();
                                }
                                handler.sendEmptyMessage(4099);
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (null != del_count_thread) {
                                    del_count_thread.interrupt();
                                }
                                // Reports cancellation with code 4100, which differs from the 4098
                                // used by the local delete dialogs.
                                handler.sendEmptyMessage(4100);
                            }
                        }
                )
                .create();

        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != del_count_thread) {
                    del_count_thread.interrupt();
                }
            }
        });
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (null != del_count_thread) {
                    del_count_thread.interrupt();
                }
            }
        });

        // OK is never enabled or disabled here, and the worker never sends
        // FILE_DELETE_GETLISTFINISH.
        mDialog.show();
    }

    /**
     * Counts every item under the paths in mDelList. Top-level entries are handled first and
     * folders are then expanded breadth-first, with progress posted as it goes. It runs on
     * del_count_thread and ends by setting mDelCount and enabling OK.
     */
    private void calLocalDeleteInfo(Context context) {
        DeleteInfo infos = new DeleteInfo();
        try {
            ArrayList<String> folderArray = new ArrayList<String>();
            int iLoopCount = 0;
            String del_size = null;
            String template = null;
            Message msg = null;
            // First pass over the selected paths only. Folders are counted themselves and queued
            // for expansion.
            for (String path : mDelList) {
                if (del_count_thread.isInterrupted()) {
                    return;
                }
                File file = new File(path);

                // Paths that no longer exist are skipped entirely, adding neither to the count nor
                // to the size.
                if (file.exists()) {
                    if (file.isDirectory()) {
                        // A folder counts as one item, and File.length() is added for it too,
                        // although the Java API leaves that value unspecified for directories.
                        folderArray.add(path);
                        ++infos.m_iDelCount;
                        infos.m_lDelSize += file.length();
                    } else if (file.isFile()) {
                        ++infos.m_iDelCount;
                        infos.m_lDelSize += file.length();
                    }
                }
                ++iLoopCount;
                // Posts progress every 100 entries. For 250 top-level paths, updates go out after
                // the 100th and 200th, and the full total follows the loop.
                if (iLoopCount % 100 == 0) {
                    iLoopCount = 0;
                    del_size = Utils.formatSize(infos.m_lDelSize, context);
                    template = context.getResources().getString(R.string.fih_file_delete_message);

                    msg = deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
                    msg.obj = String.format(template, infos.m_iDelCount, del_size);
                    deletehandler.sendMessage(msg);
                }
            }
            del_size = Utils.formatSize(infos.m_lDelSize, context);
            template = context.getResources().getString(R.string.fih_file_delete_message);

            msg = deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
            msg.obj = String.format(template, infos.m_iDelCount, del_size);
            deletehandler.sendMessage(msg);

            // folderArray works as a FIFO queue. remove(0) takes the oldest folder, so the walk
            // goes level by level, and subfolders found here are appended to the queue.
            while (!folderArray.isEmpty()) {
                if (del_count_thread.isInterrupted()) {
                    return;
                }
                String curpath = folderArray.remove(0);
                File tmpFile = new File(curpath);
                // listFiles returns null for unreadable or vanished folders. Those are skipped and
                // keep only the count they got when queued.
                File[] subFiles = tmpFile.listFiles();
                if (subFiles != null) {
                    iLoopCount = 0;
                    for (File file : subFiles) {
                        // Interruption is checked per child, so even very large folders stop
                        // promptly after Cancel or dismiss.
                        if (del_count_thread.isInterrupted()) {
                            return;
                        }
                        ++iLoopCount;
                        if (file.exists()) {
                            if (file.isFile()) {
                                ++infos.m_iDelCount;
                                infos.m_lDelSize += file.length();
                            } else if (file.isDirectory()) {
                                folderArray.add(file.getAbsolutePath());
                                ++infos.m_iDelCount;
                                infos.m_lDelSize += file.length();
                            }
                        }
                        if (iLoopCount % 100 == 0) {
                            iLoopCount = 0;
                            del_size = Utils.formatSize(infos.m_lDelSize, context);
                            template = context.getResources().getString(R.string.fih_file_delete_message);

                            msg = deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
                            msg.obj = String.format(template, infos.m_iDelCount, del_size);
                            deletehandler.sendMessage(msg);
                        }
                    }
                    // After each folder's children, the running totals are posted again, even when
                    // fewer than 100 children were seen.
                    del_size = Utils.formatSize(infos.m_lDelSize, context);
                    template = context.getResources().getString(R.string.fih_file_delete_message);

                    msg = deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
                    msg.obj = String.format(template, infos.m_iDelCount, del_size);
                    deletehandler.sendMessage(msg);
                }
            }
            // Final totals after all queued folders are expanded.
            del_size = Utils.formatSize(infos.m_lDelSize, context);
            template = context.getResources().getString(R.string.fih_file_delete_message);

            msg = deletehandler.obtainMessage(FILE_DELETE_FOLDER_SIZE);
            msg.obj = String.format(template, infos.m_iDelCount, del_size);
            deletehandler.sendMessage(msg);

        } catch (Exception e) {
            // An exception ends the walk early. The partial totals still become mDelCount, and OK
            // is enabled below. An interrupt, by contrast, returns before reaching that point.
            MyLog.e(TAG, e.toString());
        }
        mDelCount = infos.m_iDelCount;
        deletehandler.sendEmptyMessage(FILE_DELETE_GETLISTFINISH);
    }

    /**
     * Maps media-store row IDs to their file paths through the DATA column of the external Files
     * table, in one IN query.
     */
    private static ArrayList<String> getFilePathArrayByIDFromMediaStore(
            Context context, List<Long> IDs) {
        ArrayList<String> paths = new ArrayList<String>();
        // A null context or a null or empty ID list returns an empty list without querying.
        if (context != null && IDs != null && IDs.size() != 0) {
            // For IDs [12, 40] the toString form "[12, 40]" is trimmed to "12, 40", giving the
            // selection "_id In (12, 40)".
            String string = IDs.toString();
            String playListIds = string.substring(1, string.length() - 1);
            String whereFilter = MediaStore.Files.FileColumns._ID
                    + " In (" + playListIds + ")";
            String selection[] = {MediaStore.Files.FileColumns.DATA};
            Cursor cursor = null;
            // Only the "external" volume of MediaStore.Files is queried, so IDs from other volumes
            // resolve to nothing.
            Uri redirectTable = MediaStore.Files.getContentUri("external");
            try {
                cursor = context.getContentResolver().query(redirectTable,
                        selection, whereFilter, null, null);
                // Paths come back in the provider's row order, not the order of IDs, and IDs with
                // no row are silently left out.
                if (cursor != null && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String data = cursor
                                .getString(cursor
                                        .getColumnIndex(MediaStore.Files.FileColumns.DATA));
                        paths.add(data);
                        cursor.moveToNext();
                    }
                }

            } catch (Exception ex) {
                MyLog.custException(TAG, "", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return paths;
    }

    /**
     * Maps IDs to paths through ApksProvider's path column instead of MediaStore.
     */
    private static ArrayList<String> getFilePathArrayByIDFromMediaStoreAPKs(
            Context context, List<Long> IDs) {
        ArrayList<String> paths = new ArrayList<String>();
        if (context != null && IDs != null && IDs.size() != 0) {
            String string = "";
            // Builds a quoted list: for IDs 5 and 9 it yields "'5', '9'", so the selection becomes
            // "_id In ('5', '9')".
            for (long id : IDs) {
                if (string == "") {
                    string += "'" + id + "'";
                } else {
                    string += ", '" + id + "'";
                }
            }
            String playListIds = string;
            String whereFilter = "_id"
                    + " In (" + playListIds + ")";
            String selection[] = {"path"};
            Cursor cursor = null;
            // Queries the app's own APK provider. The lookup and failure handling match the
            // MediaStore variant above.
            Uri redirectTable = ApksProvider.getContentUri();
            try {
                cursor = context.getContentResolver().query(redirectTable,
                        selection, whereFilter, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String data = cursor
                                .getString(cursor
                                        .getColumnIndex("path"));
                        paths.add(data);
                        cursor.moveToNext();
                    }
                }

            } catch (Exception ex) {
                MyLog.custException(TAG, "", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return paths;
    }

    /**
     * Chooses the ID-to-path source by fragment type: type 4 reads from ApksProvider, and every
     * other value reads from the MediaStore Files table.
     */
    public static ArrayList<String> getFilePathArrayFromID(Context context,
                                                           List<Long> IDs, int iFragmentType) {
        ArrayList<String> FilePathList;
        if (iFragmentType == 4) {
            FilePathList = getFilePathArrayByIDFromMediaStoreAPKs(context, IDs);
        } else {
            FilePathList = getFilePathArrayByIDFromMediaStore(context, IDs);
        }
        return FilePathList;
    }
}
