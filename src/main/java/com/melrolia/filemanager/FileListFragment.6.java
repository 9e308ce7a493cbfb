package com.melrolia.filemanager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.cloudagent2v.CloudAgentUtils;
import com.melrolia.cloudclient.CloudStoreInfo;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SelectPathSpinnerList;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.filescanner.FileDataBase;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.lanclient.LanDeviceUtil;
import com.melrolia.log.MyLog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileListFragment extends ListGridSwitchFragment {

    private static String mCurrentPath = null;
    private static String mCurrentPath_ID = null;

    private Activity mActivity;

    private StorageType mDataSourceType;

    private String mNewFileName;

    private int mFileListCloudCount;
    private int mFileListLocalCount;
    public static class FileShowFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            File tmp = new File(dir.getAbsolutePath() + File.separator + filename);
            if (m_bShowHiden) {
                return tmp != null && !filename.equals(".nomedia");
            }else {
                return tmp != null && !tmp.isHidden();
            }
        }
    }

    public void openPasteDirectory(SpinnerListItem fromspinneritem, Intent data, CopyState mCurCopyState, String appid) {
        String path = null;
        String pathID = null;
        switch (mCurCopyState) {
        case COPY:
            Uri selectUrt = data.getParcelableExtra("DOWNLOAD_PATH");
	        if (FileOperator.getIsNeedSdCardUri(SelectPathSpinnerList.getCurrentSpinnerItem())) {
                path = data.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
            } else if (!TextUtils.isEmpty(appid)) {
                SpinnerListItem item = null;
                List<SpinnerListItem> items = SpinnerList.getSpinnerListItems();
                int pos = 0;
                for (pos = 0; pos < items.size(); pos++) {
                    // The scan stops at the first item with a null appid and aborts the whole
                    // paste with an error toast, even if a matching item would come later in the
                    // list.
                    if (items.get(pos).appid == null) {
                        ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
                        return;
                    }
                    if (items.get(pos).appid.equals(appid)) {
                        item = items.get(pos);
                        SpinnerList.setCurrentSelection(pos);
                        break;
                    }
                }
                if (item != null) {
                    initAndOpenCurrentPath(item);
                }
                path = data.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                // The folder key arrives as a long extra, defaults to 0 when absent, and is turned
                // into a string before the ID path lookup.
                String key = Long.toString(data.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0));
                pathID = getIDListPath(key);
            } else {
                path = selectUrt.getPath();
            }
            break;
        case MOVE:
            switch (fromspinneritem.type) {
            case TYPE_CLOUD:
                path = data.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                String pathKey = Long.toString(data.getLongExtra("FETCH_FOLDER_FETCH_PATH_KEY2", 0));
                pathID = getIDListPath(pathKey);
                break;
            case TYPE_LOCAL:
                Uri selectUri = data.getParcelableExtra("DOWNLOAD_PATH");
    			// The sd-card extra path is used either when the target item needs a document tree
    			// URI, or for the source and target removable, non-USB combination checked here;
    			// otherwise the path comes from the returned URI.
    			if ((FileOperator.getIsNeedSdCardUri(SelectPathSpinnerList.getCurrentSpinnerItem()) || FileOperator.getIsNeedSdCardUri(
    					(SpinnerList.getCurrentSpinnerItem().isRemovable && !SpinnerList.getCurrentSpinnerItem().root.toLowerCase().contains("usb")),
    					(!SelectPathSpinnerList.getCurrentSpinnerItem().isRemovable || SelectPathSpinnerList.getCurrentSpinnerItem().root.toLowerCase().contains("usb"))))) {
                    path = data.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                } else {
                    path = selectUri.getPath();
                }
                break;
            default:
                break;
            }
            break;
        // Download and upload leave the browser where it is, so nothing is opened for them.
        case DOWNLOAD:
            return;
        case UPLOAD:
            return;
        default:
            break;
        }

        if (!TextUtils.isEmpty(path)) {
            SpinnerListItem item = null;
            // Only a path outside the source spinner item's root, and only when no cloud app id
            // was given, moves the spinner selection; the separator is appended so a path equal to
            // the root without its trailing separator still counts as inside it.
            if (TextUtils.isEmpty(appid) && !(path + File.separator).startsWith(fromspinneritem.root)) {
                item = setSpinnerItem(path);
                if (item != null) {
                    initAndOpenCurrentPath(item);
                }
            }
            openDirectory(path, pathID);
        }
    }

    public void openCloudDirectory(SpinnerListItem tospinneritem, Intent data, CopyState mCurCopyState) {
        String path = null;
        switch (mCurCopyState) {
        case COPY:
            Uri selectUrt = data.getParcelableExtra("DOWNLOAD_PATH");
            path = selectUrt.getPath();
            break;
        case MOVE:
            switch (tospinneritem.type) {
            case TYPE_CLOUDAGENT_BAIDU:
            case TYPE_CLOUDAGENT_SUGARSYNC:
                path = data.getStringExtra("FETCH_FOLDER_FETCH_PATH_KEY");
                break;
            case TYPE_LOCAL:
                Uri selectUri = data.getParcelableExtra("DOWNLOAD_PATH");
                path = selectUri.getPath();
                break;
            default:
                break;
            }
            break;
        case DOWNLOAD:
            return;
        case UPLOAD:
            return;
        default:
            break;
        }
        if (!TextUtils.isEmpty(path)) {
            SpinnerListItem item = null;
            // The spinner selection is only changed when the destination lies outside the target
            // item's root.
            if (!(path + File.separator).startsWith(tospinneritem.root)) {
                item = setSpinnerItem(path);
                if (item != null) {
                    initAndOpenCurrentPath(item);
                }
            }
            openDirectory(path, null);
        }
    }

    /**
     * Picks the first spinner item whose root is a prefix of the path, so list order decides
     * between nested roots; returns null and leaves the selection unchanged when none match.
     */
    private SpinnerListItem setSpinnerItem(String path) {
        SpinnerListItem item = null;
        List<SpinnerListItem> items = SpinnerList.getSpinnerListItems();
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (path.startsWith(item.root)) {
                SpinnerList.setCurrentSelection(i);
                Log.d("florence", "setCurrentSelection 8" + i);
                return item;
            }
        }
        return null;
    }

    private List<FihFile> getFilesFromLocal(String path) {

        List<FihFile> files = new ArrayList<FihFile>();
        if (TextUtils.isEmpty(path)) {
            MyLog.e("FileListFragment", "path == null");
        } else {
            MyLog.d("FileListFragment", "open path = " + path);
            // listFiles returns null for a missing or unreadable directory; in that case an empty
            // list is returned and the local count keeps its previous value.
            File[] tmpFiles = new File(path).listFiles(new FileShowFilter());
            if (tmpFiles == null) {
                MyLog.e("FileListFragment", "files == null");
            } else {
                for (int i = 0; i < tmpFiles.length; i++) {
                    FihFile tmp = new FihFile(tmpFiles[i]);
                    files.add(tmp);
                }
                getMyFileOperator().setFileArrayFileColumns(path, files);
                // The local count is updated only after a successful listing, so getFileListCount
                // can report a stale value after a failed open.
                mFileListLocalCount = files.size();
            }
        }
        return files;
    }

    public int getFileListCount(SpinnerListItem item) {
        if (item.type == StorageType.TYPE_LOCAL) {
            return mFileListLocalCount;
        } else if (item.type == StorageType.TYPE_CLOUD) {
            return mFileListCloudCount;
        } else {
            return 0;
        }
    }

    public static String getCurrentPath() {
        return mCurrentPath;
    }

    private static boolean isRoot(String path) {
        return StorageVolumeUtil.isMountPoint(path);
    }

    /**
     * Matches ignore case, so "Photos" is treated as taken when "photos" exists. A directory that
     * cannot be listed reports no clash.
     */
    private static boolean checkFilenameExist(String path, String name) {
        File dir = new File(path);
        String[] files = dir.list();
        if (files != null) {
            for (String file : files) {
                if (file.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Only cloud agent and local types get a unique name; any other type gets the default name
	 * unchanged.
	 */
	private String getNewFolderName(String path, String defaultName, StorageType type, String appid) {
	    String newName = defaultName;
	    int i = 1;
	    String folderPath = path;
	    if (!path.endsWith(File.separator)) {
	        folderPath = path + File.separator;
	    }
	    switch (type) {
	    case TYPE_CLOUDAGENT_BAIDU:
	        newName = getUniqueNameOnCloudStorage(getActivity()
	                .getContentResolver(), path, defaultName,
	                CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI, "Parents_id", "_id",
	                "fullPath",
	                "DisplayName");
	        break;
	    case TYPE_CLOUDAGENT_SUGARSYNC:
	        newName = getUniqueNameOnCloudStorage(getActivity()
	                .getContentResolver(), path, defaultName,
	                CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI, "Parents_id", "_id",
	                "fullPath",
	                "DisplayName");
	        break;
	    case TYPE_CLOUDAGENT_LAN:
	        newName = getUniqueNameOnCloudStorage(getActivity()
	                .getContentResolver(), path, defaultName,
	                LanDeviceUtil.getFilesUriFromAppID(appid), "parent", "_id",
	                "_data",
	                "_display_name");
	        break;
	    case TYPE_LOCAL:
	        // Local names count up from 1 with a space: "New folder", then "New folder 1", "New
	        // folder 2", until no file of that name exists.
	        while (new File(folderPath + newName).exists()) {
	            newName = defaultName + " " + i++;
	        }
	        break;
	    default:
	        break;
	    }
	    return newName;
	}

	/**
	 * Returns a name that no entry under the given parent path uses yet.
	 */
	private String getUniqueNameOnCloudStorage(final ContentResolver resolver,
	        String parentPath, String defaultName, final Uri uri,
	        final String parentColumn, final String idColumn,
	        final String pathColumn, final String nameColumn) {
	    Cursor c = null;
	    // If the parent path is not found, parent_id stays 0 and siblings are searched under
	    // parent id 0.
	    int parent_id = 0;
	    String newName = defaultName;
	    try {
	        // (1). find the given path id;
	        c = resolver.query(uri, new String[] { idColumn }, "(" + pathColumn + " =?)",
	                new String[] { parentPath }, null);
	        if (c != null) {
	            if (c.moveToFirst()) {
	                parent_id = c.getInt(c.getColumnIndex(idColumn));
	            }
	            c.close();
	            c = null;
	        }
	        // (2). search the given path and try to find out the same file name;
	        c = resolver.query(uri, new String[] { nameColumn }, "(" + parentColumn
	                + " =?) AND " + nameColumn + " LIKE ?", new String[] {
	                Long.toString(parent_id), defaultName + "%" }, null);
	        ArrayList<String> nameStrs = new ArrayList<String>();
	        if (c != null && c.moveToFirst()) {
	            do {
	                if (c.isAfterLast()) {
	                    break;
	                } else {
	                    nameStrs.add(c.getString(c.getColumnIndex(nameColumn)));
	                }
	            } while (c.moveToNext());
	        }
	        // (3). find a unique name;
	        if (nameStrs.isEmpty()) {
	            // An empty result means the default name itself is free.
	            return newName;
	        }
	        // Cloud names get the counter with no space: "New folder", then "New folder1", "New
	        // folder2". On any exception the name found so far is returned.
	        for (int i = 1; nameStrs.contains(newName); newName = defaultName + i++)
	            ;
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        if (c != null) {
	            c.close();
	        }
	    }
	    return newName;
	}

	private void doNewFolder() {
        Context ctx = null;
        // On API 21 and later the dialog uses the app theme; earlier versions reuse the action
        // bar's themed context with the light device theme.
        if (CDAUtils.getAndroidSDKVerdion() >= 21) {
            ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
        } else {
            ctx = getActivity().getActionBar().getThemedContext();
            ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
        }

        View view = View.inflate(ctx, R.layout.newfolderview, null);
        final EditText name = (EditText) view.findViewById(R.id.folder_name);
        TextView path = (TextView) view.findViewById(R.id.path);
        final TextView error = (TextView) view.findViewById(R.id.error_log);
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();


        if (mDataSourceType == StorageType.TYPE_LOCAL) {
            path.setText("(" + StorageVolumeUtil.getDescriptionPath(getCurrentPath()) + ")");
        } else {
            // LAN disk paths are shown prefixed by the item description; other remote paths have
            // their root replaced by the description.
            if (item.root.equals(LanDeviceUtil.LAN_DISK_ROOT_PATH)) {
                path.setText("(" + item.description + getCurrentPath() + ")");
            } else {
                path.setText("(" + getCurrentPath().replaceFirst(item.root, item.description) + ")");
            }
        }

        name.setText(getNewFolderName(getCurrentPath(), getString(R.string.fih_filebrowser_new_folder_name), item.type, item.appid));
		// The whole suggested name is selected so typing replaces it.
		name.setSelection(0, name.getText().length());

        android.content.DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	MyLog.d("FileListFragment", "which = " + which);
                if(which == DialogInterface.BUTTON_POSITIVE){
                	// The name is trimmed, so a name of only spaces is rejected as empty.
                	final String folder_name = name.getText().toString().trim();

                    if(folder_name.equals("")) {
                        Toast.makeText(getActivity(), R.string.fih_file_browser_error_empty_folder_txt, Toast.LENGTH_SHORT).show();
                    } else if (!Utils.checkFilenameValid(folder_name)) {
                        Toast.makeText(getActivity(), R.string.fih_file_browser_error_invalid_folder_txt, Toast.LENGTH_SHORT)
                                .show();
                    } else if (checkFilenameExist(getCurrentPath(), folder_name)) {
                        Toast.makeText(getActivity(), R.string.fih_file_browser_file_folder_exsit, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                    	if (mActivity != null) {
                            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                			imm.hideSoftInputFromWindow(name.getWindowToken(), 0);

    					}
                        final StorageType type = SpinnerList.getCurrentSpinnerItemType();
                        if (type == StorageType.TYPE_LOCAL) {
                        	// Checked before the folder is created, so a debug switch keyword
                        	// still gets a folder of that name.
                        	switchFileManagerDebugStatus(folder_name);
                            final File folder = new File(getCurrentPath(), folder_name);
                            boolean success = true;
                            boolean isNotFindFile = false;
                            // Volumes that need an sd-card tree URI are written through
                            // DocumentFile, since direct File calls are not used for them; a
                            // parent that cannot be resolved is reported as not found rather than
                            // as a create failure.
                            if (FileOperator.getIsNeedSdCardUri(SpinnerList.getCurrentSpinnerItem())) {
                                Utils.getSdCardUriPreferences(getActivity());
                                Uri treeUri = Uri.parse(Utils.SDCARD_URI);
                                DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), treeUri);
                                if (FileOperator.getDocumentFilePath(getActivity(), getCurrentPath(), pickedDir) == null) {
                                    success = false;
                                    isNotFindFile = true;
                                } else {
                                    DocumentFile documentFile = FileOperator.getDocumentFilePath( getActivity(), getCurrentPath(), pickedDir).createDirectory(folder_name);
                                    success = documentFile.exists();
                                }
                            } else {
                                success = folder.mkdir();
                            }
                            // The new name is stored before the result is known, on both the local
                            // and the cloud path.
                            mNewFileName = folder_name;
                            if (success) {
                                // The new folder is scanned into the file database before the list
                                // loader is reset, so the reload can include it.
                                FileDataBase.ScanFolder(folder.getAbsolutePath());
                                FileListResetLoader();
                                ScoringMech.finishTask(0, 1);
                            } else if (isNotFindFile){
                                Toast.makeText(
                                        getActivity(),
                                        R.string.fih_file_browser_error_not_find_file,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(
                                        getActivity(),
                                        R.string.fih_file_browser_error_create_folder_txt,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else if (type == StorageType.TYPE_CLOUD) {
                        	forceShowLoaderProgressDialog();
                        	final SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
                            final String folderName = folder_name;
                            mNewFileName = folder_name;
                            // The parent ID is parsed as an int and widened, so IDs beyond int
                            // range throw here. The create request runs on a worker thread, and a
                            // RemoteException is only logged.
                            final long parentFolderId = Integer.parseInt(CloudAgentUtils.getIdFromPath(mCurrentPath_ID));
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        new CloudServiceProxy(getActivity().getApplicationContext())
                                        .reqCreateFolder(item.appid, parentFolderId, folderName);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                    }
                }
            }
        };

        final Dialog new_folder = new AlertDialog.Builder(ctx).setTitle(R.string.add_new_folder_menu)
                .setView(view)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();

        // Soft input mode is passed as a raw flag value.
        new_folder.getWindow().setSoftInputMode(52);
	    Handler h = new Handler();
	    Runnable mRunnable= new Runnable() {
            public void run(){
            	InputMethodManager imm = (InputMethodManager)mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            	imm.showSoftInput(name, 0);
            }
        };
        // The keyboard is requested 300 ms after the dialog is shown, once the dialog's EditText
        // can take focus.
        h.postDelayed(mRunnable, 300);
        new_folder.show();

        // The watcher is attached after the suggested name has been set, so the prefilled text
        // never triggers the checks.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                //Enable/disable "create" button
            	if (name.getText().toString().trim().length() == 0) {
                    ((AlertDialog)new_folder).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    error.setText(R.string.fih_file_browser_error_empty_folder_txt);
                } else {
                    if (!Utils.checkFilenameValid(name.getText().toString().trim())) {
                	    // Illegal characters are stripped from the editable in place, which fires
                	    // this watcher again with the corrected text.
                	    Utils.correctFileName(s, false);
                	    Toast.makeText(getActivity(), getString(R.string.fih_file_browser_cannot_contain_characters, getIllegalString()),
                                 Toast.LENGTH_LONG).show();
                	    Vibrator mVibrator = (Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
     		            mVibrator.vibrate(50L);
                    } else {
                        error.setText(null);
                        ((AlertDialog)new_folder).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    }
                    int state = Utils.isMaxFileName(name.getText().toString().trim());
                    boolean isOver = false;
                    // A positive state means the name is over the length limit, so it is trimmed
                    // back. It is then measured again: the limit warning shows when the name lands
                    // exactly on the limit, or when trimming left it below the limit.
                    if (state > 0) {
                	    Utils.correctFileName(s, true);
        			    isOver = true;
                    }
                    state = Utils.isMaxFileName(name.getText().toString().trim());
                    if (state == 0 && !isOver || state < 0 && isOver) {
                        error.setText(R.string.fih_file_browser_reach_max_characters);
                    }
                }
            }
        });
    }


}
