package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2.shared.feature.ShareLinkInfo;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileSortHelper;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.netstorage.Constants;
import com.melrolia.netstorage.CreateFolderDialog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListFragment extends ListGridSwitchFragment {
    private static FileSortHelper mFileSortHelper;
    private static String mCurrentPath = null;
    private Activity mActivity;
    private FileOperator mFileOperator;
    private File mContextFile;
    private FihFile mFihFile;
    private long mFileID;
    private String mFileName;
    private String mCurFilePath;
    private ProgressDialog mFileLoaderPrgDialog;
    private boolean isOpeningCloudFile;
    private Toast mNoPermissionToast;
    private CopyState mCopyState;

    private String EventID;
    private short fihpageid;
    private short fiheventid;

    Dialog chooser_cloud;

    @SuppressLint("HandlerLeak")
    private Handler mUpdateFileListHandler;

    @SuppressLint("HandlerLeak")
    private Handler mSkyDriveCommonHandler;

    private Handler shareLinkHandler;

    /*****************************Item Long-Pressed Display Menu*******************************/
    // This is the context menu operation for the file items.
    public boolean myOnContextItemSelected(MenuItem item) {

        // Only group 0 belongs to this fragment's long-press menu; items from any other group are
        // left to other handlers by returning false.
        if (item.getGroupId() != 0) {
            return false;
        }
        String path = null;

        // mFihFile must already hold the long-pressed item; every case below reads these cached
        // fields instead of the menu item itself.
        mFileName = mFihFile.mName;
        mFileID = mFihFile.mID;
        // mCurrentPath is static, so the file is resolved against the folder last shown by any
        // instance of this fragment.
        mContextFile = FileUtils.getFile(mCurrentPath, mFileName);
        mCurFilePath = mContextFile.getAbsolutePath();

        switch (item.getItemId()) {

            // copy menu
            case 0: {
                EventID = "file_copy_button";
                fiheventid = 1027;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                addItemToCheckItemIDList(mFihFile.mCustFileColumns.mPath);
                mCopyState = CopyState.COPY;
                selectPath(1, 1);
                return true;
            }

            // move menu
            case 1: {
                EventID = "file_move_button";
                fiheventid = 1028;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                addItemToCheckItemIDList(mFihFile.mCustFileColumns.mPath);
                mCopyState = CopyState.MOVE;

                switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_LOCAL: {
                        selectPath(1, 2);
                        break;
                    }
                    // Cloud moves also register the item's numeric id, because cloud entries are
                    // addressed by id and not by path.
                    case TYPE_CLOUD: {
                        ArrayList<String> idlist = new ArrayList<String>();
                        idlist.add(String.valueOf(mFihFile.mID));

                        addList2CheckedList(idlist);

                        selectPath(32, 2);

                        break;
                    }
                    default:
                        break;
                }
                return true;
            }

            // rename menu
            case 2: {
                EventID = "file_rename_button";
                fiheventid = 1030;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);

                SpinnerListItem spitem = SpinnerList.getCurrentSpinnerItem();
                if (spitem.type == StorageType.TYPE_LOCAL) {
                    // On these devices removable storage cannot be written, so rename shows a
                    // toast and goes no further.
                    if (FileOperator.getIsFihPhoneAndCarryKitKat()
                            && SpinnerList.getCurrentSpinnerItem().isRemovable) {
                        if (mNoPermissionToast == null) {
                            mNoPermissionToast = Toast
                                    .makeText(
                                            getActivity(),
                                            R.string.fih_file_browser_error_operation_sdcard,
                                            Toast.LENGTH_LONG);

                        }
                        mNoPermissionToast.show();
                    } else if (FileOperator
                            .getIsNeedSdCardUri(SpinnerList.getCurrentSpinnerItem())) {
                        Utils.getSdCardUriPreferences(mActivity);
                        if (TextUtils.isEmpty(Utils.SDCARD_URI)) {
                            DeleteDialog deleteDialog = new DeleteDialog();
                            deleteDialog
                                    .getSdCardUriDialog(mActivity, this, 8721);
                        } else {
                            doRename(mFileName);
                        }
                    } else {
                        doRename(mFileName);
                    }

                } else {
                    // Renames outside local storage go through the cloud folder dialog, which
                    // reports back through mSkyDriveCommonHandler.
                    new CreateFolderDialog(mActivity, mSkyDriveCommonHandler,
                            Constants.NEWFOLDER_RENAME, mFileName, mFihFile.mIsFolder);
                }
                return true;
            }

            // delete menu
            case 3: {
                EventID = "file_delete_button";
                fiheventid = 1029;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                // Cloud items are deleted by id and local items by path; the same key goes into
                // the checked-item list.
                if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
                    path = String.valueOf(mFihFile.mID);
                } else {
                    path = mFihFile.mPath;
                }

                ArrayList<String> selectedFiles = new ArrayList<String>();
                selectedFiles.add(path);
                addItemToCheckItemIDList(path);
                if (FileOperator.getIsFihPhoneAndCarryKitKat()
                        && SpinnerList.getCurrentSpinnerItem().isRemovable) {
                    if (mNoPermissionToast == null) {
                        mNoPermissionToast = Toast
                                .makeText(
                                        getActivity(),
                                        R.string.fih_file_browser_error_operation_sdcard,
                                        Toast.LENGTH_LONG);

                    }
                    mNoPermissionToast.show();
                } else if (FileOperator.getIsNeedSdCardUri(SpinnerList
                        .getCurrentSpinnerItem())) {
                    Utils.getSdCardUriPreferences(mActivity);
                    if (!TextUtils.isEmpty(Utils.SDCARD_URI)) {
                        doDelete(selectedFiles);
                    } else {
                        DeleteDialog deleteDialog = new DeleteDialog();
                        deleteDialog
                                .getSdCardUriDialog(mActivity, this, 8713);
                    }
                } else {
                    doDelete(selectedFiles);
                }
                return true;
            }

            // upload menu
            case 9: {
                EventID = "file_upload_button";
                fiheventid = 1032;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                // Without a network the upload never marks the item and never changes mCopyState.
                if (!Utils.isNetworkConnected(getActivity())) {
                    ToastUtil.showToast(getActivity(), R.string.no_network_connection);
                } else {
                    addItemToCheckItemIDList(mFihFile.mCustFileColumns.mPath);
                    mCopyState = CopyState.UPLOAD;
                    ((FileManager) getActivity())
                            .selectDataSourceUpload(mUpdateFileListHandler);
                }
                return true;
            }

            // download menu
            case 10: {
                EventID = "file_download_button";
                fiheventid = 1033;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
                    path = String.valueOf(mFihFile.mID);
                    addItemToCheckItemIDList(path);
                } else {
                    path = mFihFile.mCustFileColumns.mPath;
                    addItemToCheckItemIDList(path);
                }

                mCopyState = CopyState.DOWNLOAD;

                selectPath(1, 4);

                return true;
            }

            // Intent MENU
            case 15: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("application/com.melrolia.filemanager");
                intent.putExtra("filemanager", true);
                if (mContextFile.isDirectory()) {
                    intent.putExtra("folder", true);
                } else {
                    intent.putExtra("folder", false);
                }
                intent.putExtra("filepath", mContextFile.getAbsolutePath());
                intent.putExtra("filesort", mFileSortHelper.getSortMethodType());
                // The leading space in " ASC" is part of the value sent to the receiving activity.
                intent.putExtra("fileorder", " ASC");

                // With no activity for this custom type the failure is only logged and the item is
                // still reported as handled.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                return true;
            }
            // details menu
            case 4: {
                EventID = "file_details_button";
                fiheventid = 1034;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                if (SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL) {
                    mFileOperator.getDetails(mContextFile,
                            mFihFile.mCustFileColumns.mMIMEType);
                } else {
                    mFileOperator.getCloudFileDetail(mFihFile);
                }
                ScoringMech.finishTask(0, 1);
                return true;
            }

            // compress menu
            case 16: {
                EventID = "file_compress_button";
                fiheventid = 1025;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                ArrayList<String> selectedfile = new ArrayList<String>();
                selectedfile.add(mCurFilePath);
                doZip(selectedfile);
                return true;
            }

            // unzip menu
            case 17: {
                File file = new File(mCurFilePath);
                doUnzip(file);
                return true;
            }

            // open menu
            case 5: {
                SpinnerListItem spinnerItem = SpinnerList.getCurrentSpinnerItem();
                if (spinnerItem.type == StorageType.TYPE_LOCAL) {
                    mFileOperator.openFile(mContextFile,
                            mFileSortHelper.getSortMethodType(),
                            mFihFile.mCustFileColumns.mMIMEType);
                } else {//cloud files
                    // Cloud files open only when the activity reports mCloudAgentStatus 1;
                    // otherwise the menu item does nothing and is still reported as handled.
                    if (((FileManager) getActivity()).mCloudAgentStatus == 1) {
                        try {
                            // cloudagent
                            if (spinnerItem.type == StorageType.TYPE_CLOUD) {
                                // The flag is set before the request so that later handling can
                                // tell a cloud open is in progress.
                                isOpeningCloudFile = true;
                                new CloudServiceProxy(getActivity()
                                        .getApplicationContext()).reqOpenFile(
                                        spinnerItem.appid, mFileID);
                            }
                        } catch (RemoteException e) {
                            MyLog.custException("FileListFragment", "", e);
                        }
                    }
                }

                return true;
            }

            // playlist menu
            case 18: {
                EventID = "file_playlist_button";
                fiheventid = 1042;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                Intent itemintent = new Intent();
                itemintent.setClass(getActivity(), PlayListChooserActivity.class);
                itemintent.putExtra("PLAYLIST_SOURCE_PATH", mCurFilePath);
                startActivity(itemintent);
                return true;
            }

            // add shortcut menu
            case 19: {
                EventID = "file_shortcut_button";
                fiheventid = 1026;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                ToastUtil.showToast(mActivity, R.string.fih_file_Add_shortcut_success);
                addShortcut(mContextFile, mFihFile.mCustFileColumns.mMIMEType);
                ScoringMech.finishTask(0, 1);
                return true;

            }

            // share link menu: the link is fetched off the UI thread and handed to shareLinkHandler
            case 21: {
                // The progress dialog is shown on the UI thread before the worker starts;
                // shareLinkHandler gets 8726 when a link comes back and 8727 when it is null.
                mFileLoaderPrgDialog.show();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Both remote calls are blocking binder calls, which is why they run
                            // on a separate thread.
                            int flag = new CloudServiceProxy(getActivity())
                                    .getShareLinkSupportFlag(SpinnerList.getCurrentSpinnerItem().cloudAccountInfo.id);
                            ShareLinkInfo shareLink = new CloudServiceProxy(getActivity())
                                    .getShareLinkInfo(SpinnerList.getCurrentSpinnerItem().cloudAccountInfo.id,
                                            mFileID);
                            if (shareLink != null) {
                                Message msg = new Message();
                                msg.what = 8726;
                                msg.arg1 = flag;
                                msg.obj = shareLink;
                                shareLinkHandler.sendMessage(msg);
                            } else {
                                Message msg = new Message();
                                msg.what = 8727;
                                msg.arg1 = flag;
                                msg.obj = shareLink;
                                shareLinkHandler.sendMessage(msg);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                return true;
            }

            // set as wallpaper menu
            case 7: {
                EventID = "file_set_as_button";
                fiheventid = 1046;
                Statistics.eventStatistics(getActivity(), EventID,
                        fihpageid, fiheventid);
                switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_LOCAL: {
                        ContentResolver cr = getActivity().getContentResolver();
                        String where = (MediaStore.Images.Media.DATA + " = " + Utils
                                .getDBString(mContextFile.getAbsolutePath()));
                        String[] projection = new String[]{MediaStore.Images.Media.
                                _ID, MediaStore.Images.Media.DATA, MediaStore
                                .Images.Media.BUCKET_ID};
                        // The query is matched on the exact absolute path, so only a file already
                        // indexed by the media store gets a content uri.
                        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection, where, null, null);
                        Uri dataUri = null;
                        cursor.moveToFirst();
                        if (cursor.getCount() != 0) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore
                                    .Images.Media._ID));
                            dataUri = ContentUris.withAppendedId(MediaStore.Images
                                    .Media.EXTERNAL_CONTENT_URI, id);
                        } else {
                            // An image not known to the media store is passed as a raw file uri;
                            // receivers that refuse file uris will not see it.
                            dataUri = Uri.parse("file://" + mContextFile.getAbsolutePath());
                        }
                        cursor.close();
                        Intent wallpaperintent = new Intent(Intent.ACTION_ATTACH_DATA);
                        wallpaperintent.setDataAndType(dataUri, "image/*");
                        wallpaperintent.putExtra("mimeType", "image/*");
                        // The chooser is started for result with request code 8725, the same code
                        // the local alarm ringtone case uses.
                        startActivityForResult(Intent.createChooser(wallpaperintent, getText(
                                R.string.fih_file_browser_set_image_txt)), 8725);
                        return true;
                    }
                    case TYPE_CLOUDAGENT_BAIDU:
                    case TYPE_CLOUDAGENT_SUGARSYNC:
                    case TYPE_CLOUDAGENT_LAN:
                    case TYPE_CLOUD:
                    {
                        // Cloud wallpapers have to be downloaded first, so without a network the
                        // chooser is never built.
                        if (!Utils.isNetworkConnected(getActivity())) {
                            Toast.makeText(getActivity().getApplicationContext(),
                                    R.string.no_network_connection,
                                    Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        FihFile wallpaperf = mFihFile;
                        final Intent mainIntent = new Intent();
                        mainIntent.setType(wallpaperf.mCustFileColumns.mMIMEType);
                        mainIntent.setAction(Intent.ACTION_ATTACH_DATA);
                        mainIntent.putExtra("mimeType", "image/*");
                        // The dialog is kept in chooser_cloud so it stays reachable after this
                        // method returns.
                        chooser_cloud = createMyChooser(
                                mainIntent,
                                R.string.fih_file_browser_set_image_txt);
                        chooser_cloud.show();
                        return true;
                    }
                    default:
                        break;
                }
                return false;
            }

            // set as phone ringtone menu
            case 100: {
                // The generic set-as event is recorded first, followed by the event for the
                // specific ringtone kind.
                EventID = "file_set_as_button";
                fiheventid = 1046;
                Statistics.eventStatistics(getActivity(), EventID,
                        fihpageid, fiheventid);
                EventID = "file_phone_ringtone_button";
                fiheventid = 1043;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_CLOUDAGENT_BAIDU:
                    case TYPE_CLOUDAGENT_SUGARSYNC:
                    case TYPE_CLOUDAGENT_LAN:
                    case TYPE_CLOUD: {
                        ((FileManager) getActivity()).downloadCloudFileForUse(
                                mFihFile,
                                com.melrolia.filemanager.FileManager.Set_As.Set_ringtone,
                                SpinnerList.getCurrentSpinnerItem().appid);
                        return true;
                    }
                    case TYPE_LOCAL: {
                        try {
                            FileOperator.setRingtone(mActivity, mContextFile.getAbsolutePath(),
                                    100);
                        } catch (NullPointerException e) {
                            Toast.makeText(
                                    getActivity().getApplicationContext(),
                                    R.string.fih_file_browser_file_cannot_be_used_txt,
                                    Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                    default:
                        break;
                }
                return false;
            }
            // set as alarm ringtone menu
            case 101: {
                EventID = "file_set_as_button";
                fiheventid = 1046;
                Statistics.eventStatistics(getActivity(), EventID,
                        fihpageid, fiheventid);
                EventID = "file_alarm_ringtone_button";
                fiheventid = 1044;
                Statistics.eventStatistics(getActivity(), EventID,
                        fihpageid, fiheventid);
                switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_CLOUDAGENT_BAIDU:
                    case TYPE_CLOUDAGENT_SUGARSYNC:
                    case TYPE_CLOUDAGENT_LAN:
                    case TYPE_CLOUD: {
                        ((FileManager) getActivity()).downloadCloudFileForUse(
                                mFihFile,
                                com.melrolia.filemanager.FileManager.Set_As.Set_alarm,
                                SpinnerList.getCurrentSpinnerItem().appid);
                        return true;
                    }
                    case TYPE_LOCAL: {
                        try {
                            Intent alarm_intent = new Intent();
                            alarm_intent.setClass(getActivity().getApplicationContext(),
                                    AlarmClockListActivity.class);
                            alarm_intent.setData(Uri.parse(mContextFile.getAbsolutePath()));
                            startActivityForResult(alarm_intent, 8725);
                        } catch (NullPointerException e) {
                            Toast.makeText(
                                    getActivity().getApplicationContext(),
                                    R.string.fih_file_browser_file_cannot_be_used_txt,
                                    Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    }
                    default:
                        break;
                }
                return false;
            }
            // set as contact ringtone menu
            case 102: {
                EventID = "file_set_as_button";
                fiheventid = 1046;
                Statistics.eventStatistics(getActivity(), EventID,
                        fihpageid, fiheventid);
                EventID = "file_contacts_ringtone_button";
                fiheventid = 1045;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                switch (SpinnerList.getCurrentSpinnerItemType()) {
                    case TYPE_CLOUDAGENT_BAIDU:
                    case TYPE_CLOUDAGENT_SUGARSYNC:
                    case TYPE_CLOUDAGENT_LAN:
                    case TYPE_CLOUD: {
                        ((FileManager) getActivity()).downloadCloudFileForUse(
                                mFihFile, FileManager.Set_As.Set_contact,
                                SpinnerList.getCurrentSpinnerItem().appid);
                        return true;
                    }
                    case TYPE_LOCAL: {
                        Intent ringIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        ringIntent.putExtra("item", mContextFile.getAbsolutePath());
                        ringIntent.setType("audio/*");
                        try {
                            startActivityForResult(
                                    ringIntent,
                                    1);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(
                                    getActivity().getApplicationContext(),
                                    R.string.share_not_available_txt,
                                    Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                    default:
                        break;
                }
                // any other storage type goes on to share the file
            }

            // share menu
            case 8: {
                EventID = "file_share_button";
                fiheventid = 1031;
                Statistics.eventStatistics(getActivity(), EventID, fihpageid, fiheventid);
                mFileOperator.sendFile(mContextFile, mFihFile.mCustFileColumns.mMIMEType, this);
                return true;
            }
            default:
                break;
        }
        // Reached only when the item id matches no case, or when a nested storage switch falls to
        // its default and breaks out, so callers can let other handlers try the item.
        return false;
    }

    /**
     * Builds a custom chooser for cloud wallpapers: one row per activity that resolves the intent,
     * with 1 px grey dividers between rows.
     */
    private Dialog createMyChooser(Intent intent, int title) {
        final PackageManager manager = mActivity.getPackageManager();
        // An empty list gives a dialog with a title and no rows.
        final List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);

        LinearLayout menulinearlayout = new LinearLayout(mActivity);
        menulinearlayout.setOrientation(LinearLayout.VERTICAL);
        menulinearlayout.setPadding(0, Utils.dip2px(mActivity, 24.0F), 0,
                Utils.dip2px(mActivity, 8.0F));

        final Dialog chooser = new AlertDialog.Builder(getActivity())
                .setView(menulinearlayout).setTitle(title).create();

        for (int i = 0; i < apps.size(); i++) {
            // k captures the loop index as a final value so the click listener can read it.
            final int k = i;
            View view = View.inflate(getActivity(), R.layout.set_as_dialog,
                    null);
            view.setBackgroundResource(R.drawable.list_grid_item_selector);

            ImageView choosericon = (ImageView) view
                    .findViewById(R.id.set_as_icon);

            choosericon.setImageDrawable(apps.get(i).loadIcon(manager));

            final CharSequence appname = apps.get(i).loadLabel(manager);

            TextView choosertitle = (TextView) view
                    .findViewById(R.id.set_as_title);
            choosertitle.setText(appname);

            menulinearlayout.addView(view);

            // divider between entries
            if (i != (apps.size() - 1)) {
                TextView line = new TextView(mActivity);
                line.setHeight(1);
                line.setBackgroundColor(Color.LTGRAY);
                menulinearlayout.addView(line);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The network is checked again on click, since the connection may drop while
                    // the dialog is open.
                    if (!Utils.isNetworkConnected(getActivity())) {
                        ToastUtil.showToast(getActivity(),
                                R.string.no_network_connection);
                    } else {
                        final ComponentName component = new ComponentName(
                                apps.get(k).activityInfo.packageName, apps
                                .get(k).activityInfo.name);
                        ((FileManager) getActivity())
                                .setChooserComponent(component);
                        ((FileManager) getActivity()).downloadCloudFileForUse(
                                mFihFile,
                                com.melrolia.filemanager.FileManager.Set_As.Set_wallpaper,
                                SpinnerList.getCurrentSpinnerItem().appid);

                        ScoringMech.finishTask(0, 1);
                    }

                    // The dialog is dismissed whether or not a download was started.
                    chooser.dismiss();
                }
            });
        }

        return chooser;
    }
}
