package com.melrolia.zip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.CommonDlgFragment;
import com.melrolia.filemanager.FileOperator;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.filescanner.FileDataBase;
import com.melrolia.filemanager.filescanner.UpdateItem;
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.filemanager.mimetype.MimeUtils;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.log.MyLog;
import com.melrolia.netstorage.Utils;
import com.melrolia.zip.ZipHelper.UnCompressType;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Implements OnClickListener so every breadcrumb TextView built by TabManager.addTab can send its
 * click to onClick. onClick then passes the tab's view id, which is its index, to
 * TabManager.updateNavigationBar.
 */
@SuppressLint("Registered")
public class ZipActivity extends Activity implements OnClickListener{
    private static final String TAG = "ZipActivity";
    private static final boolean DEBUG = true;
    /**
     * Non-cancelable wait dialog, created once in initView. It is shown while the archive is first
     * listed, while the delete list is being built, and after a delete is cancelled.
     */
    private ProgressDialog mZipLoaderPrgDialog;
    /**
     * Last path segment of the archive file, for example "a.zip" for "/x/y/a.zip". It is always
     * the first breadcrumb segment.
     */
    private String mZipTitle = "";
    private ListView mListView;
    ZipAdpater mZipAdapter;
    private FileOperator mFileOperator;
    private static final int BUFF_SIZE = 16 * 1024;
    protected HorizontalScrollView mNavigationBar = null;
    protected TabManager mTabManager = null;
    /**
     * Directory inside the archive that is currently listed, with "" meaning the archive root.
     * Entry paths use File.separator, and it survives recreation through onSaveInstanceState.
     */
    private String mCurrentPath = "";
    /**
     * Built only by listZip and reGetFileList, so it stays null for rar archives. getZipList,
     * getAllSubItems and IsEmptyTask all read it.
     */
    ZipVfs mZipVfs;
    /**
     * Directories sort before files, and ties are broken by a case-insensitive name compare. The
     * XOR is true only when exactly one side is a directory. For example, file "b.txt", directory
     * "A" and file "a.txt" sort as A, a.txt, b.txt.
     */
    private static final Comparator<ZipTag> sortZipFileByName = new Comparator<ZipTag>() {
        @Override
        public int compare(ZipTag object1, ZipTag object2) {
            boolean dir1 = object1.isDir();
            boolean dir2 = object2.isDir();
            if (dir1 ^ dir2) {
                return dir1 ? -1 : 1;
            }
            return object1.getName().compareToIgnoreCase(object2.getName());
        }
    };
    /**
     * The archive on disk. Delete operations open it with zip4j, and deleteEmptyZipFile removes it
     * when no entries remain.
     */
    File mZipFile;
    /**
     * mAbsRootPath is the full file path of the archive, and it is what checkCompressDest
     * receives. mTabPath is only its last segment.
     */
    private String mTabPath, mAbsRootPath;
    /**
     * MIME type guessed from the extension of the last previewed entry. It is handed to
     * FileOperator.openFile once the preview extraction reports that it has finished.
     */
    private String mPreviewType;
    /**
     * Time and path of the last file click. onListItemClick uses them to drop repeated clicks on
     * the same entry.
     */
    private long mOldTime = 0;
    private String mOldFile = null;
    /**
     * In-archive path of the last file clicked. Both preview messages reuse it: the retry message
     * opens it again, and the finish message uses its file name.
     */
    private String mCurrentFilePath;
    /**
     * Set by listZip from ZipVfs.isEncrypted and kept in saved state. doMultiUnzip reads it to
     * decide whether to prompt for a password.
     */
    private boolean mIsEncrypted = false;
    /**
     * File-system path taken from the intent URI. reGetFileList reopens the archive from it after
     * entries are deleted.
     */
    private String mPath = null;
    /**
     * Written by IsEmptyTask.onPostExecute before doMultiUnzip reads it. It is true when no
     * non-directory entry lies under any chosen path.
     */
    private Boolean mIsFolderEmpty = false;
    private boolean isResume = false;
    /**
     * Chooses which menu resource onCreateOptionsMenu inflates, and whether a list click toggles a
     * check or opens the row.
     */
    private enum OptionMenuState {
        NORMAL,
        SELECTION;
    }
    private OptionMenuState mOptionMenuState = OptionMenuState.NORMAL;
    /**
     * Holds adapter positions of checked rows, not paths. Positions only mean something for the
     * listing on screen, and navigation happens only in NORMAL state or after doCancel clears the
     * list, so they stay valid. Every accessor below locks on the list itself.
     */
    private ArrayList<Integer> mCheckItemPathList = new ArrayList<Integer>();
    public static final int DATABASE_HEAD_QUERY_LEVEL = 1;
    /**
     * Message codes that FileOperator sends to mUpdateZipFileListHandler while handling a PREVIEW
     * extraction.
     */
    public static final int FILELIST_MSG_PREVIEW_UNCOMPRESS_AGAIN = 11;
    public static final int FILELIST_MSG_PREVIEW_ZIP_FINISH = 10;
    private final String SAVED_CHECKID_KEY = "SAVED_CHECKID_LIST";
    private final String SAVED_CUR_PATH_KEY = "SAVED_CUR_PATH";
    private final String SAVED_ENCRYPTED_KEY = "SAVED_ENCRYPTED";
    /**
     * Delay in milliseconds before the breadcrumb bar scrolls to its right end, so newly added
     * tabs are laid out first.
     */
    private static final long NAV_BAR_AUTO_SCROLL_DELAY = 100;
    private enum ZIP_VIEW_TYPE {
        ZIP_VIEW_TYPE_ZIP,
        ZIP_VIEW_TYPE_RAR;
    }
    /**
     * Static, so it is shared by every instance. InitFileListTsk sets it from the archive's
     * extension or MIME type. LocalRefreshTask and onPrepareOptionsMenu pick zip or rar behaviour
     * from it.
     */
    private static ZIP_VIEW_TYPE mCompressType = ZIP_VIEW_TYPE.ZIP_VIEW_TYPE_ZIP;
    /**
     * Raw list. For rar it holds the unrar FileHeaders that getRarList filters. After a delete it
     * holds zip4j headers, which are only checked for emptiness.
     */
    List mFileHeaderList = null;
    /**
     * Paths of every file entry to remove, with directories already expanded. It is filled by the
     * worker thread in startCalDeleteList and read by DeleteTask.
     */
    private List<String> mDeleteList = new ArrayList<String>();
    /**
     * Set on the main thread when the delete progress dialog is cancelled. DeleteTask polls it
     * between removals, and its onPostExecute resets it.
     */
    private boolean mIsCancelDelete = false;
    private final int MSG_DELETE_START = 1;
    private final int MSG_DELETE_EMPTY_ZIP_FILE = 2;
    private final int MSG_DELETE_CANCEL = 3;
    /**
     * Runs the delete flow on the main thread. MSG_DELETE_START starts DeleteTask,
     * MSG_DELETE_EMPTY_ZIP_FILE removes an archive left with no entries, and cancellation shows
     * the wait dialog until DeleteTask finishes.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0x1100:// Cancel the delete file progress dialog
                // Setting the flag alone stops the loop in DeleteTask.doInBackground at its next
                // entry. The follow-up message only shows the wait dialog in the meantime.
                mIsCancelDelete = true;
                sendEmptyMessage(MSG_DELETE_CANCEL);
                break;
            case MSG_DELETE_CANCEL:
                showLoaderProgressDialog();
                break;
            case MSG_DELETE_EMPTY_ZIP_FILE:
                deleteEmptyZipFile();
                break;
            case MSG_DELETE_START:
                startDetele();
                break;
            default:
                break;
            }
        }
    };
    @SuppressLint("HandlerLeak")
    private Handler mUpdateZipFileListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    // Message 3 only leaves selection mode, and does so only if the activity is in
                    // it.
                    if (mOptionMenuState == OptionMenuState.SELECTION) {
                        doCancel();
                    }
                break;
                case FILELIST_MSG_PREVIEW_UNCOMPRESS_AGAIN:
                    // Runs the same preview again for the entry stored in mCurrentFilePath.
                    openPreivewZipFile(mCurrentFilePath);
                break;
                case FILELIST_MSG_PREVIEW_ZIP_FINISH:
                    // msg.obj is the directory the entry was extracted to, and the file name is
                    // the last segment of the in-archive path. For example, mCurrentFilePath
                    // "docs/a.pdf" with obj "/dir" opens "/dir/a.pdf".
                    if (msg.obj != null) {
                        String fileName = mCurrentFilePath;
                        if (fileName.lastIndexOf(File.separator) >= 0) {
                            fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
                        }
                        File file = new File((String) msg.obj, fileName);
                        mFileOperator.openFile(file, 0, mPreviewType);
                    }
                break;
                case 6:
                    // Message 6 runs the multiple-entry extraction again over the current
                    // selection.
                    checkCompressDest(new File(mAbsRootPath),null,
                            UnCompressType.MULTIPLE);
                break;
                default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout, adapter and wait dialog must exist before saved state is restored and
        // parseIntent starts listing.
        initView();
        mCurrentPath = "";
        mIsEncrypted = false;
        if (savedInstanceState != null) {
            ArrayList<Integer> savedFilesList = savedInstanceState.getIntegerArrayList(SAVED_CHECKID_KEY);
            addList2CheckedList(savedFilesList);
            mCurrentPath = savedInstanceState.getString(SAVED_CUR_PATH_KEY);
            mIsEncrypted = savedInstanceState.getBoolean(SAVED_ENCRYPTED_KEY);
            // The menu state is saved as an enum ordinal. A restored SELECTION state with no
            // checked rows falls back to NORMAL, so the selection menu never appears with nothing
            // selected.
            int optindex = savedInstanceState.getInt("SAVED_OPTION_STATE");
            if (optindex == OptionMenuState.NORMAL.ordinal()) {
                mOptionMenuState = OptionMenuState.NORMAL;
            } else if (optindex == OptionMenuState.SELECTION.ordinal()) {
                mOptionMenuState = OptionMenuState.SELECTION;
                if (isSelectedFileListEmpty()) {
                    mOptionMenuState = OptionMenuState.NORMAL;
                }
            }
        }
        // parseIntent may call finish() and return, but onCreate still goes on to build the
        // FileOperator. The listing task finishes later, so mFileOperator is set before any row
        // can be clicked.
        parseIntent();
        mFileOperator = new FileOperator(this);
        mFileOperator.setUpdateHandler(mUpdateZipFileListHandler);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResume = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves positions, not paths. They are only meaningful once the same directory has been
        // listed again.
        outState.putIntegerArrayList(SAVED_CHECKID_KEY, mCheckItemPathList);
        outState.putInt("SAVED_OPTION_STATE",mOptionMenuState.ordinal());
        outState.putString(SAVED_CUR_PATH_KEY, mCurrentPath);
        outState.putBoolean(SAVED_ENCRYPTED_KEY, mIsEncrypted);
    }

    private void initView() {
        setContentView(R.layout.zip_viewer);
        mNavigationBar = (HorizontalScrollView) findViewById(R.id.unzip_file_navigation_bar);
        // The breadcrumb bar is optional in the layout. Without it mTabManager stays null.
        if (mNavigationBar != null) {
            mNavigationBar.setVerticalScrollBarEnabled(false);
            mNavigationBar.setHorizontalScrollBarEnabled(false);
            mTabManager = new TabManager(mNavigationBar);
        }
        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                onListItemClick(view, position, id);
            }
        });
        mZipAdapter = new ZipAdpater();
        mListView.setAdapter(mZipAdapter);
        // One dialog instance is reused by every wait phase, through showLoaderProgressDialog and
        // dismissLoaderProgressDialog.
        initLoaderProgressDialog();
    }

    /**
     * In SELECTION state a click toggles the row's check. Otherwise it enters a directory, or
     * previews a file through openPreivewZipFile.
     */
    protected void onListItemClick(View view, int position, long id) {
        ZipTag tag = mZipAdapter.getItem(position);
        if (null != tag) {
            if (mOptionMenuState == OptionMenuState.SELECTION) {
                if (containIDinCheckIDList(position)) {
                    removeItemFromCheckList(position);
                } else {
                    addItemToCheckItemIDList(position);
                }
                // Unchecking the last checked row leaves selection mode, so the menu switches
                // back.
                if (isSelectedFileListEmpty()) {
                    setOptionMenuState(OptionMenuState.NORMAL);
                }
                mZipAdapter.notifyDataSetChanged();
            } else {
                if (tag.isDir()) {
                    // A directory's tag path becomes the current directory, and the refresh task
                    // lists its children.
                    mCurrentPath = tag.getPath();
                    beginRefreshTask();
                } else {
                    mCurrentFilePath = tag.getPath();
                    long currenttime = System.currentTimeMillis();
                    // A repeated click on the same file within 500 ms is ignored
                    if (mOldFile == null
                            || !mOldFile.equals(mCurrentFilePath)
                            || (currenttime - mOldTime >= 500)) {
                        mOldFile = mCurrentFilePath;
                        mOldTime = currenttime;
                        openPreivewZipFile(mCurrentFilePath);
                    } else {
                        // An ignored click still moves the timestamp, so steady clicking keeps
                        // being ignored. For example, clicks on one file at 0, 300 and 700 ms open
                        // it only at 0, because 700 − 300 = 400 < 500.
                        mOldFile = mCurrentFilePath;
                        mOldTime = currenttime;
                    }
                }
            }
        }
    }
    /**
     * Three outcomes are possible. A toast appears if no installed app can view the MIME type. A
     * toast appears if the entry is itself a zip or rar. Otherwise a PREVIEW extraction of that
     * single entry starts.
     */
    private void openPreivewZipFile(String path) {
        String extension = FileUtils.getExtFromFilename(path);
        // mPreviewType comes from MimeUtils and is kept for FileOperator.openFile. The MimeTypeMap
        // type below is used only for the viewer check.
        mPreviewType = MimeUtils.guessMimeTypeFromExtension(extension);
        String mimeTypeFromExtension = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension);

        if (!Utils.canViewFile(ZipActivity.this, mimeTypeFromExtension)) {
            showToast(this,
                    R.string.fih_file_browser_application_not_available_txt);
        } else if (extension.equals("zip") || extension.equals("rar")) {
            showToast(this, R.string.fih_file_browser_error_open_nested_zip);
        } else {
            // mAbsRootPath is the archive itself, and the entry path limits the extraction to that
            // one entry.
            checkCompressDest(new File(mAbsRootPath), path,
                    UnCompressType.PREVIEW);
        }
    }
    /**
     * Zip-only: "" lists the archive root, and any other path asks mZipVfs for that directory's
     * children. Both results are sorted in place with directories first.
     */
    private List<ZipTag> getZipList(String path) {
        List<ZipTag> list = null;
        if ("".equals(path)) {
            list = mZipVfs.listRoot();
        } else {
            list = mZipVfs.list(path);
        }
        Collections.sort(list, sortZipFileByName);
        return list;
    }

    /**
     * Lists the direct children of path from the stored rar headers. For example, path "docs"
     * becomes "docs/" and then the parent array ["docs"]. Header "docs\a.txt" becomes
     * "docs/a.txt", splits into two segments matching the parent, and is kept with name "a.txt".
     * "docs/sub/b.txt" has three segments and is skipped.
     */
    private List<ZipTag> getRarList(String path) {
        List<ZipTag> list = new ArrayList<ZipTag>();
        // A trailing separator is added so that "docs" and "docs/" give the same parent array. An
        // empty or null path is treated as the root.
        if (!TextUtils.isEmpty(path)) {
            if (path.endsWith(File.separator)) {}
            else {
                path = path + File.separator;
            }
        } else {
            path = "";
        }
        String[] parentArray = getParentArray(path);
        for (int i = 0; i < mFileHeaderList.size(); i++) {
            FileHeader fileHeader = (FileHeader)mFileHeaderList.get(i);
            // The Unicode file name is preferred, and the plain name string is used when it is
            // empty.
            String filePath = fileHeader.getFileNameW();
            if (TextUtils.isEmpty(filePath)) {
                filePath = fileHeader.getFileNameString();
            }
            // Rar headers separate folders with backslashes. They are turned into File.separator
            // so split and the parent-array match work.
            filePath = filePath.replaceAll("\\\\", File.separator);
            if (isSubFiles(parentArray, filePath)) {
                String name = parseRarName(filePath);
                boolean isDir = fileHeader.isDirectory();
                String zipPath = filePath;
                String tagPath = zipPath;
                ZipTag tag = new ZipTag(name, tagPath, isDir);
                list.add(tag);
            }
        }
        Collections.sort(list, sortZipFileByName);
        return list;
    }

    /**
     * Back first leaves selection mode, then moves up one directory, and only at the archive root
     * leaves the activity. For example, "a/b/" becomes "a/b" and then "a"; "a" becomes "", which
     * lists the root.
     */
    @Override
    public void onBackPressed() {
        if (mOptionMenuState == OptionMenuState.SELECTION) {
            doCancel();
            return;
        }
        if (TextUtils.isEmpty(mCurrentPath)) {
            super.onBackPressed();
            return;
        }
        // A trailing separator is stripped first, so lastIndexOf finds the parent boundary and not
        // the last character.
        if (mCurrentPath.endsWith(File.separator)) {
            mCurrentPath = mCurrentPath.substring(0,
                    mCurrentPath.length() - 1);
        }
        if (TextUtils.isEmpty(mCurrentPath)) {
            super.onBackPressed();
        } else {
            int lastSeperator = mCurrentPath.lastIndexOf(File.separator);
            if (lastSeperator != -1) {
                mCurrentPath = mCurrentPath.substring(0, lastSeperator);
            } else {
                mCurrentPath = "";
            }
            beginRefreshTask();
        }
    }

    private void parseIntent() {
        Uri uri = this.getIntent().getData();
        String type = this.getIntent().getType();
        if (uri == null) {
            MyLog.e(TAG, "No zip file entity");
            showToast(this, R.string.app_name);
            this.finish();
            return;
        }
        MyLog.d(TAG, "Uri: " + uri.toString());

        String scheme = uri.getScheme();
        if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
            String path = uri.getPath();
            String extension = null;
            mPath = path;
            // The extension keeps its leading dot, for example ".zip". A path with no dot leaves
            // it null, and that fails the support check.
            int dotind = path.lastIndexOf('.');
            if (dotind >= 0) {
                extension = path.substring(dotind, path.length());
            }

            if(!(new File(path).exists())) {
                showToast(this, R.string.fih_file_browser_error_file_not_exists_txt);
                this.finish();
                return;
            }
            if (!(".zip".equalsIgnoreCase(extension) || ".rar".equalsIgnoreCase(extension))) {
                Toast.makeText(this, R.string.fih_file_browser_filetype_not_support,
                        Toast.LENGTH_SHORT).show();
                this.finish();
                return;
            }

            if (path == null) {
                MyLog.e(TAG, "invalid zip file path");
                showToast(this, R.string.app_name);
                this.finish();
                return;
            }
            mAbsRootPath = path;
            mTabPath = getRootPath(path);
            if (mCurrentPath == null) mCurrentPath = mTabPath;
            mZipFile = new File(path);
            // The breadcrumb shows only the archive name until the listing task adds mCurrentPath.
            setPath(mZipFile.getName());
            MyLog.d(TAG, "Tabpath: " + getRootPath(path));

            // The serial executor runs this listing in order with IsEmptyTask, which also uses
            // SERIAL_EXECUTOR.
            new InitFileListTsk(this, path, type).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            MyLog.e(TAG, "unknown scheme");
            showToast(this, R.string.app_name);
            this.finish();
        }
    }

    private static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
    /**
     * The constructor runs on the main thread: it clears old headers, takes the archive name and
     * shows the wait dialog. doInBackground only reads and lists the archive, and onPostExecute
     * fills the list and the breadcrumb.
     */
    private class InitFileListTsk extends AsyncTask<Void, Void, List<ZipTag>> {
        Context mContext;
        String mPath;
        String mType;
        public InitFileListTsk(Context context, String path, String mimetype) {
            mContext = context;
            mPath = path;
            mType = mimetype;
            if (mFileHeaderList != null) {
                mFileHeaderList.clear();
            }
            // Takes the last segment of the path. For example, "/x/y/a.zip" gives "a.zip".
            String[] result = mPath.split(File.separator);
            mZipTitle = result[result.length - 1];
            showLoaderProgressDialog();
        }
        @Override
        protected List<ZipTag> doInBackground(Void... params) {
            List<ZipTag> zipFiles = new ArrayList<ZipTag>();
            int dotind = mPath.lastIndexOf('.');
            if (dotind >= 0) {
                String extension = mPath.substring(dotind, mPath.length());
                Log.d("ZipDebug", "extension=" + extension);
                if (".zip".equalsIgnoreCase(extension)) {
                    mCompressType = ZIP_VIEW_TYPE.ZIP_VIEW_TYPE_ZIP;
                    zipFiles = listZip();
                } else if (".rar".equalsIgnoreCase(extension)) {
                    mCompressType = ZIP_VIEW_TYPE.ZIP_VIEW_TYPE_RAR;
                    zipFiles = listRar();
                } else if ("application/zip".equalsIgnoreCase(mType)) {
                    mCompressType = ZIP_VIEW_TYPE.ZIP_VIEW_TYPE_ZIP;
                    zipFiles = listZip();
                } else {
                    MyLog.e(TAG, "Unsupport file format");
                }
            }
            return zipFiles;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<ZipTag> result) {
            mListView.setVisibility(View.VISIBLE);
            mListView.setEmptyView(findViewById(R.id.zip_file_empty));
            setPath(mZipTitle + File.separator + mCurrentPath);
            updateAdapter(result);
            dismissLoaderProgressDialog();
        }

        /**
         * Runs on the background thread and publishes mIsEncrypted and mZipVfs for later use. Any
         * exception is logged and null is returned, and updateAdapter then shows an empty list.
         */
        private List<ZipTag> listZip() {
            List<ZipTag> list = null;
            try {
                ZipVfs zipVfs = new ZipVfs(new File(mPath));
                mIsEncrypted = zipVfs.isEncrypted();
                mZipVfs = zipVfs;
                list = getZipList(mCurrentPath);
            } catch (Exception e) {
                MyLog.custException(TAG, "", e);
                MyLog.e(TAG, "Exception-listzip_error: " + e.getMessage());
            }
            return list;
        }

        /**
         * Only the headers are read before the archive is closed. The listing is then filtered
         * from them for mCurrentPath, so a restored subdirectory is shown directly. Any failure
         * returns null.
         */
        private List<ZipTag> listRar() {
            List<ZipTag> list = null;
            try {
                Archive rar = new Archive(new File(mPath));
                List<FileHeader> filehead = rar.getFileHeaders();
                mFileHeaderList = filehead;
                rar.close();
                list = getRarList(mCurrentPath);
            } catch (RarException e) {
                MyLog.custException(TAG, "", e);
                MyLog.e(TAG, "RarException-listRarError: " + e.getMessage());
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
                MyLog.e(TAG, "IOException-listRarError: " + e.getMessage());
            } catch (Exception e) {
                MyLog.custException(TAG, "", e);
                MyLog.e(TAG, "Exception-listRarError: " + e.getMessage());
            }
            return list;
        }
    }

    /**
     * Opens the archive again from mPath and replaces mZipVfs, so listings after a delete reflect
     * the rewritten file. On error it returns null and leaves mZipVfs as it was.
     */
    private List<ZipTag> reGetFileList(String path) {
        List<ZipTag> list = null;
        try {
            ZipVfs zipVfs = new ZipVfs(new File(mPath));
            mZipVfs = zipVfs;
            list = zipVfs.list(path);
        } catch (Exception e) {
            MyLog.custException(TAG, "", e);
            MyLog.e(TAG, "Exception-listzip_error: " + e.getMessage());
        }
        return list;
    }

    /**
     * Called again after every invalidateOptionsMenu from setOptionMenuState, so the inflated menu
     * always matches mOptionMenuState.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        switch (mOptionMenuState) {
            case NORMAL:
                getMenuInflater().inflate(R.menu.zip_normal_option_menu, menu);
                break;
            case SELECTION:
                getMenuInflater().inflate(R.menu.zip_select_option_menu, menu);
                break;
            default:
                MyLog.e(TAG, "invalid option menu state");
                break;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * In SELECTION state the extract item is hidden when the intent carries a true
     * FILEMANAGER_TO_ZIP_FLAG extra. The delete item is made visible only for zip archives.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        switch (mOptionMenuState) {
            case SELECTION:
                if (getIntent().hasExtra("FILEMANAGER_TO_ZIP_FLAG")
                        && getIntent().getBooleanExtra("FILEMANAGER_TO_ZIP_FLAG", false)) {
                    MenuItem selectMenuItem = menu.findItem(R.id.unzip_select);
                    if (selectMenuItem != null) {
                        selectMenuItem.setVisible(false);
                    }
                }
                switch (mCompressType) {
                    case ZIP_VIEW_TYPE_ZIP:
                        MenuItem deleteMenuItem = menu.findItem(R.id.unzip_delete);
                        if (deleteMenuItem != null) {
                            deleteMenuItem.setVisible(true);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The menu is rebuilt only when the state actually changes, so repeated calls with the same
     * state cost nothing.
     */
    private void setOptionMenuState(OptionMenuState state) {
        if (mOptionMenuState != state) {
            mOptionMenuState = state;
            invalidateOptionsMenu(); // system automatically invoke "onPrepareOptionsMenu" function
        }
    }

    /**
     * Always returns false, whichever item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.select_all_zip: // 全选
                doSelectAll();
                break;
            case R.id.exit_zip://Exit
                finish();
                break;
            case R.id.unzip_select://Uncompress selected
                showMultiUnzipDlg();
                break;
            case R.id.unzip_delete://Delete
                showDeleteConfirmDialog();
                break;
            case R.id.zip_cancel:
                doCancel();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Confirms extraction of every checked entry. OK hands the archive and the current selection
     * to checkCompressDest, and Cancel drops the selection.
     */
    private void showMultiUnzipDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.uncompress_menu)
               .setMessage(R.string.fih_file_browser_multi_uncompress_txt)
               .setPositiveButton(getString(android.R.string.ok),
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               if (DEBUG) {
                                   MyLog.d(TAG, "mAbsRootPath: "+ mAbsRootPath);
                                }
                                checkCompressDest(new File(mAbsRootPath),null,
                                       UnCompressType.MULTIPLE);
                           }
                       })
               .setNegativeButton(getString(android.R.string.cancel),
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               doCancel();
                           }
                       });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Checks that a destination path can be derived by removing the extension, for example
     * "/x/a.zip" gives "/x/a", but the path itself is only logged. A null file or an empty result
     * stops without starting IsEmptyTask.
     */
    private void checkCompressDest(File file,String previewpath,UnCompressType type) {
        if (file == null) {
            MyLog.e(TAG, "null file to compress");
            return;
        }
        String source = file.getAbsolutePath();
        int dotIndex = source.lastIndexOf('.');
        String destPath = null;
        if (dotIndex >= 0) {
            destPath = source.substring(0, dotIndex);
        } else {
            destPath = source;
        }
        if (destPath.equals("")) {
            MyLog.e(TAG, "error dest path");
            return;
        } else if (DEBUG) {
            MyLog.d(TAG, "dest: " + destPath);
        }
        new IsEmptyTask(previewpath,type,file).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Decides off the main thread whether the chosen entries include any files, then starts
     * extraction on the main thread. The chosen paths are fixed in the constructor, because that
     * is where the adapter and selection are read.
     */
    class IsEmptyTask extends AsyncTask<Void, Void, Boolean>{
      final File targetFile;
      final ArrayList<String> selectFiles;
      final UnCompressType unCompressType;

      public IsEmptyTask (String previewpath,UnCompressType type, File file) {
          targetFile = file;
          unCompressType = type;
          // A preview uses just its one entry path. Every other call, or a preview without a path,
          // uses the paths of the checked rows.
          if(type.equals(UnCompressType.PREVIEW) && previewpath != null){
              ArrayList<String> preview = new ArrayList<String>();
              preview.add(previewpath);
              selectFiles = preview;
          }
          else{
              final ArrayList<String> choosens = getSelectedFilePathList();
              selectFiles = choosens;
          }
      }

        @Override
        protected Boolean doInBackground(Void... param) {
            //Get all files and folders
            List<ZipTag> zipTagList = new LinkedList<ZipTag>();
            ZipFile zipFile = null;
            String zipPath = getIntent().getData().getPath();
            try {
                zipFile = new ZipFile(new File(zipPath));
                zipTagList = mZipVfs.parse(zipFile);
            } catch (ZipException e1) {
                e1.printStackTrace();
            }catch (NullPointerException e1) {
                Log.e(TAG, e1.toString());
            }
            // Returns false as soon as any non-directory entry's path is or lies under a chosen path.
            // For example, choosing "docs" with entry "docs/a.txt" gives false, while a folder
            // holding only subfolders gives true.
            for(ZipTag i : zipTagList){
                for(int j = 0;j<= selectFiles.size()-1;j++){
                    if(i.getPath().equals(selectFiles.get(j))||i.getPath().startsWith(selectFiles.get(j).endsWith("/") ? selectFiles.get(j) : selectFiles.get(j) + "/"))
                        if(!i.isDir())
                            return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mIsFolderEmpty = result;
            doMultiUnzip(targetFile,selectFiles,unCompressType);
            super.onPostExecute(result);
        }

    }

    /**
     * Checks every row of the current listing. Selection mode is entered only if the listing has
     * at least one row.
     */
    private void doSelectAll() {
        selectAll();
        if (getCheckItemIDListSize() > 0) {
            setOptionMenuState(OptionMenuState.SELECTION);
            mZipAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Acts only when the target is an existing regular file, and chooses the path by extension. A
     * rar is always extracted without a password. An encrypted zip that holds files asks for a
     * password first. An unencrypted zip is extracted straight away.
     */
    private void doMultiUnzip(File file,ArrayList<String> selectfiles,UnCompressType type) {
        ArrayList<String> selectFiles = selectfiles;
        if (file.isFile()) {
            String path = file.getAbsolutePath();
            int dotInd = path.lastIndexOf('.');
            if (dotInd >= 0) {
                String extension = path.substring(dotInd, path.length());
                if (".rar".equalsIgnoreCase(extension)) {
                    mFileOperator.unzip(file, null,mUpdateZipFileListHandler, selectFiles,type);
                } else if (".zip".equalsIgnoreCase(extension)) {
                    try {
                        if(mIsEncrypted && !mIsFolderEmpty){
                            // The dialog is inflated with the action bar's themed context, which
                            // is given the light DeviceDefault theme first.
                            Context ctx = getActionBar().getThemedContext();
                            ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
                            View view = View.inflate(ctx, R.layout.unzip_dialog, null);
                            final EditText pw = (EditText) view.findViewById(R.id.uncompass_pw);
                            final File Unzipfile = file;
                            final Dialog unzip_pw = new AlertDialog.Builder(ctx)
                                    .setTitle(R.string.fih_file_browser_uncompress_title)
                                    .setView(view)
                                    .setPositiveButton(R.string.fih_file_browser_uncompressbtn_txt, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            InputMethodManager inputMethodManager =
                                                    (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
                                            String password = pw.getText().toString();
                                            // The keyboard is hidden before extraction starts with
                                            // the typed password.
                                            mFileOperator.unzip(Unzipfile, password,mUpdateZipFileListHandler,selectFiles,type);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doCancel();
                                        }
                                    }).create();
                            // Tapping outside does not dismiss the dialog, and the keyboard opens
                            // with it without resizing the window.
                            unzip_pw.setCanceledOnTouchOutside(false);
                            unzip_pw.getWindow().setSoftInputMode (
                                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING |
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            unzip_pw.show();
                            ((AlertDialog)unzip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            pw.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                                @Override
                                public void afterTextChanged(Editable s) {
                                    if(s.length() == 0){
                                        ((AlertDialog)unzip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                        pw.setHint(null);
                                    }
                                    else if(s.toString().trim().length() == 0){
                                        // For example, a single typed space becomes empty, and the
                                        // call this edit triggers disables OK again.
                                        s.delete(0,1);
                                        ((AlertDialog)unzip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                        pw.setHint(null);
                                    }
                                    else{
                                        ((AlertDialog)unzip_pw).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    }
                                }
                            });
                        }
                        else if(mIsEncrypted && mIsFolderEmpty){
                            mFileOperator.unzip(file, "placeholder",mUpdateZipFileListHandler, selectFiles,type);
                        }
                        else if(!mIsEncrypted){
                            // An unencrypted zip is extracted with a null password.
                            mFileOperator.unzip(file, null,mUpdateZipFileListHandler, selectFiles,type);
                        }
                    } catch (Exception e) {
                        // Any failure while building the dialog or starting extraction is logged
                        // and reported with a short toast.
                        MyLog.custException(TAG, "", e);
                        MyLog.e(TAG, "Exception-unzip_error: " + e.getMessage());
                        Toast.makeText(this,R.string.fih_file_browser_error_gen_operation, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MyLog.e(TAG, "Unsupport file format");
                }
            }
        }
    }

    /**
     * Clears the checks, goes back to the normal menu, and redraws the rows so no checkbox stays
     * checked.
     */
    private void doCancel() {
        clearSelection();
        setOptionMenuState(OptionMenuState.NORMAL);
        mZipAdapter.notifyDataSetChanged();
    }

    /**
     * Toggles one position and returns the new state: true when the row is now checked, false when
     * it was unchecked.
     */
    public boolean onCheckItem(int position) {
        boolean selected = false;
        if (containIDinCheckIDList(position)) {
            removeItemFromCheckList(position);
        } else {
            addItemToCheckItemIDList(position);
            selected = true;
        }
        return selected;
    }

    @Override
    public void onClick(View v) {
        MyLog.e(TAG, "onClick");
        int id = v.getId();
        mTabManager.updateNavigationBar(id);
    }

    /**
     * Rebuilds every breadcrumb tab from a separator-joined string whose first segment is the
     * archive name.
     */
    public void setPath(String path) {
        MyLog.e(TAG, "tabmanager setPath >>>" + path);
        mTabManager.refreshTab(path);
    }

    public static int countLevel(String path) {
        String[] array = path.split(File.separator);
        int size = 1;
        if (array != null) {
            size = array.length;
        }
        return size;
    }

    /**
     * Returns the last path segment. For example, "docs/a.txt" gives "a.txt". A directory path
     * such as "docs/" gives "docs", because split drops trailing empty strings.
     */
    private static String parseRarName(String name) {
        String filename = "";
        String[] array = name.split(File.separator);
        if (array != null) {
            filename = array[array.length - 1];
        }
        return filename;
    }

    /**
     * Returns null for an empty path. isSubFiles reads null as "direct children of the root".
     */
    private String[] getParentArray(String path) {
        String[] array = null;
        if (!TextUtils.isEmpty(path)) {
            array = path.split(File.separator);
        }
        return array;
    }

    /**
     * True when subPath is exactly one level below the parent segments. With a null parent that
     * means a single segment. Otherwise it needs one more segment than the parent, with every
     * parent segment matching in order.
     */
    private boolean isSubFiles(String[] parentArray, String subPath) {
        boolean result = true;
        String[] array = subPath.split(File.separator);
        if (array != null) {
            if (parentArray == null) {
                if (array.length != 1) {
                    result = false;
                }
            } else {
                if (array.length == parentArray.length + 1) {
                    for (int i = 0; i < parentArray.length; i++) {
                        if (!array[i].equals(parentArray[i])) {
                            result = false;
                            break;
                        }
                    }
                } else {
                    result = false;
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    private String parseZipName(String name) {
        String filename = "";
        String[] array = name.split(File.separator);
        if (array != null) {
            filename = array[array.length - 1];
        }
        return filename;
    }

    /**
     * Returns the text after the last separator, or "" when there is none. For example,
     * "/x/y/a.zip" gives "a.zip".
     */
    private static String getRootPath(String path) {
        String tabPath = "";
        int index = path.lastIndexOf(File.separator);
        if (index != -1) {
            tabPath = path.substring(index + 1, path.length());
        }
        return tabPath;
    }

    private boolean containIDinCheckIDList(int position) {
        boolean exist = false;
        synchronized (mCheckItemPathList) {
            exist = mCheckItemPathList.contains(position);
        }
        return exist;
    }

    private void addItemToCheckItemIDList(int position) {
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.add(position);
        }
    }

    private void removeItemFromCheckList(int position) {
        synchronized (mCheckItemPathList) {
            // The cast calls remove(Object), which removes by value, not remove(int), which
            // removes by index. For example, with [5, 2], removing position 2 takes out the value
            // 2 and does not try index 2.
            mCheckItemPathList.remove((Object)position);
        }
    }

    private void clearCheckedList() {
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.clear();
        }
    }

    private int getCheckItemIDListSize() {
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList.size();
        }
    }

    /**
     * Returns the live list, not a copy, so the lock covers only the read of the reference.
     */
    private ArrayList<Integer> getCheckedList() {
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList;
        }
    }

    /**
     * Replaces the whole selection. A null list leaves it empty, which onCreate relies on when no
     * checks were saved.
     */
    private void addList2CheckedList(ArrayList<Integer> list) {
        synchronized (mCheckItemPathList) {
            mCheckItemPathList.clear();
            if (list != null) {
                mCheckItemPathList.addAll(list);
            }
        }
    }

    private boolean isSelectedFileListEmpty() {
        synchronized (mCheckItemPathList) {
            return mCheckItemPathList.isEmpty();
        }
    }

    private ArrayList<Integer> getSelectedFileList() {
        return getCheckedList();
    }

    /**
     * Maps each checked position to its entry path through the adapter, in the order the rows were
     * checked.
     */
    private ArrayList<String> getSelectedFilePathList() {
        ArrayList<String> fileList = new ArrayList<String>();
        synchronized (mCheckItemPathList) {
            Iterator iter = mCheckItemPathList.iterator();
            while (iter.hasNext()) {
                int i = (Integer) iter.next();
                fileList.add(mZipAdapter.getItem(i).getPath());
            }
        }
        return fileList;
    }

    /**
     * An empty listing never counts as all selected. Otherwise every row must be checked.
     */
    public boolean isSelectedAll() {
        if (mZipAdapter.getCount() == 0) {
            return false;
        }
        return getCheckItemIDListSize() == mZipAdapter.getCount();
    }

    /**
     * Selects positions 0 through count − 1 of the current listing, replacing any earlier checks.
     */
    public void selectAll() {
        ArrayList<Integer> strFiles = getAllFiles();
        addList2CheckedList(strFiles);
    }

    public ArrayList<Integer> getAllFiles() {
        ArrayList<Integer> files = new ArrayList<Integer>();
        for (int i = 0; i < mZipAdapter.getCount(); i++) {
            files.add(i);
        }
        return files;
    }

    public void clearSelection() {
        clearCheckedList();
    }

    /**
     * Does nothing until initLoaderProgressDialog has created the dialog.
     */
    private void showLoaderProgressDialog() {
        if (mZipLoaderPrgDialog != null) {
            mZipLoaderPrgDialog.show();
        }
    }

    private void dismissLoaderProgressDialog() {
        com.melrolia.filemanager.util.Utils.DismissMyDialog(mZipLoaderPrgDialog);
    }

    private void initLoaderProgressDialog() {
        mZipLoaderPrgDialog = new ProgressDialog(this);
        mZipLoaderPrgDialog.setMessage(getString(R.string.fih_file_browser_waiting_txt));
        mZipLoaderPrgDialog.setCancelable(false);
        mZipLoaderPrgDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Clears the list the adapter holds, then adopts the new one. A null or empty result leaves an
     * empty list that shows the empty view.
     */
    private void updateAdapter(List<ZipTag> list) {
        mZipAdapter.clear();
        if (list != null && !list.isEmpty()) {
            mZipAdapter.setList(list);
        }
        mZipAdapter.notifyDataSetChanged();
    }

    /**
     * Passes the value mCurrentPath has at call time. The task runs on the serial executor, also
     * used by InitFileListTsk, so listings finish in the order they were requested.
     */
    private void beginRefreshTask() {
        new LocalRefreshTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mCurrentPath);
    }
    /*************Delete**********************/
    private void doDelete() {
        showDeleteConfirmDialog();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(mZipFile);
        } catch (ZipException e) {
            e.printStackTrace();
        }
        ArrayList<Integer> list = new ArrayList<Integer>(mCheckItemPathList);
        ArrayList<String> files = new ArrayList<String>();
        for (int pos : list) {
            ZipTag tag = mZipAdapter.getItem(pos);
            if (tag.isDir()) {
                files.addAll(getAllSubItems(tag.getPath()));
            } else {
                files.add(tag.getPath());
            }
        }
        for (String file : files) {
            try {
                zipFile.removeFile(file);
            } catch (ZipException e) {
                e.printStackTrace();
            }
        }
        clearSelection();
        setOptionMenuState(OptionMenuState.NORMAL);
        try {
            mFileHeaderList = zipFile.getFileHeaders();
            if (mFileHeaderList == null || mFileHeaderList.isEmpty()) {
                mZipFile.delete();
                finish();
                return;
            }
        } catch (ZipException e) {
            e.printStackTrace();
        }
        beginRefreshTask();
    }

    /**
     * Walks the whole subtree with an explicit stack and collects the file paths, and each
     * directory's own entry name ("docs/") where the archive holds one; directories are expanded.
     * It lists through getZipList, so it needs mZipVfs and applies only to zip archives.
     */
    private List<String> getAllSubItems(String path) {
        List<String> items = new ArrayList<String>();
        // The archive's entry names, read once for the whole walk.
        Set<String> entries = new HashSet<String>();
        try {
            for (Object header : new ZipFile(mZipFile).getFileHeaders()) {
                entries.add(((net.lingala.zip4j.model.FileHeader) header).getFileName());
            }
        } catch (ZipException e) {
            e.printStackTrace();
        }
        Stack<String> folders = new Stack<String>();
        folders.push(path);
        while (!folders.isEmpty()) {
            String folder = folders.pop();
            if (entries.contains(folder + "/")) {
                items.add(folder + "/");
            }
            List<ZipTag> zips = getZipList(folder);
            for (ZipTag zip : zips) {
                if (zip.isDir()) {
                    folders.push(zip.getPath());
                } else {
                    items.add(zip.getPath());
                }
            }
        }
        return items;
    }

    /**
     * Builds the full delete list off the main thread from a copy of the checked positions,
     * expanding directories into their files. It then posts MSG_DELETE_START so DeleteTask is
     * created and started on the main thread.
     */
    private void startCalDeleteList() {
        showLoaderProgressDialog();
        mDeleteList.clear();
        new Thread() {
            @Override
            public void run() {
                ArrayList<Integer> list = new ArrayList<Integer>(mCheckItemPathList);
                for (int pos : list) {
                    ZipTag tag = mZipAdapter.getItem(pos);
                    if (tag.isDir()) {
                        mDeleteList.addAll(getAllSubItems(tag.getPath()));
                    } else {
                        mDeleteList.add(tag.getPath());
                    }
                }
                dismissLoaderProgressDialog();
                mHandler.sendEmptyMessage(MSG_DELETE_START);
            }
        }.start();
    }

    /**
     * OK starts building the delete list, and Cancel drops the selection and returns to the normal
     * menu.
     */
    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.fih_file_browser_delete_txt);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                    startCalDeleteList();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                doCancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void startDetele() {
        AsyncTask<Void, Void, Void> asyncTask = new DeleteTask(this);
        asyncTask.execute(null, null, null);
    }

    /**
     * The constructor runs on the main thread and shows a progress dialog sized to the number of
     * entries, with mHandler receiving its cancel message. The background step removes entries
     * with zip4j and reads back the remaining headers.
     */
    private class DeleteTask extends AsyncTask<Void, Void, Void> {
        private boolean mFailed = false;
        DeleteTask(Activity activity) {
            CommonDlgFragment.showCustPrgDlg(activity, R.string.file_deleting,
                    mDeleteList.size(), mHandler);
            CommonDlgFragment.setPrgType(1);
        }
        @Override
        protected Void doInBackground(Void... params) {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(mZipFile);
                // Removes entries from the end of the list back to the start, adding 1 to the
                // progress count after each success. The loop stops at the first failed removal or
                // when a cancel has been requested.
                for (int i = mDeleteList.size() - 1; i >= 0; i--) {
                    String file = mDeleteList.get(i);
                    if (mIsCancelDelete) {
                        break;
                    }
                    try {
                        MyLog.e(TAG, "Remove:" + file);
                        zipFile.removeFile(file);
                    } catch (ZipException e) {
                        e.printStackTrace();
                        mFailed = true;
                        break;
                    }
                    CommonDlgFragment.updateProgress(1);
                }
            } catch (ZipException e1) {
                e1.printStackTrace();
            }
            try {
                // Reads back what the archive still contains. onPostExecute uses an empty result
                // to delete the archive itself.
                mFileHeaderList = zipFile.getFileHeaders();
            } catch (ZipException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mIsCancelDelete) {
                mIsCancelDelete = false;
                dismissLoaderProgressDialog();
            }
            CommonDlgFragment.dismissDlgFragment();
            if (mFailed) {
                showToast(ZipActivity.this, R.string.fih_file_browser_error_gen_operation);
            }
            if (mFileHeaderList == null || mFileHeaderList.isEmpty()) {
                mHandler.sendEmptyMessage(MSG_DELETE_EMPTY_ZIP_FILE);
            } else {
                clearSelection();
                setOptionMenuState(OptionMenuState.NORMAL);
                // reGetFileList rebuilds mZipVfs from the rewritten archive before the refresh
                // task reads it through getZipList. Without it, the listing would come from the
                // ZipVfs built before the delete.
                updateAdapter(reGetFileList(mCurrentPath));
                beginRefreshTask();
            }
        }
    }

    /**
     * The database is told about the removal, and a rescan is started, only when the file was
     * actually deleted. The activity finishes either way.
     */
    private void deleteEmptyZipFile() {
        if (mZipFile != null) {
            if (mZipFile.delete()) {
                FileDataBase.addItem2Queue(mZipFile.getAbsolutePath(), UpdateItem.DbOpType.DELETE, false);
                FileDataBase.startFileScan();
            }
        }
        finish();
    }

    /**
     * Backs the list with ZipTag rows. Row positions double as selection keys and as item ids.
     */
    class ZipAdpater extends BaseAdapter {

        private List<ZipTag> list = new ArrayList<ZipTag>();
        /**
         * One holder field shared by every bind. getView assigns it fresh on each call before
         * using it.
         */
        private ViewHolder holder;

        /**
         * Keeps the caller's list itself, so the next clear() empties that same list.
         */
        public void setList(List<ZipTag> input) {
            this.list = input;
        }

        public void clear() {
            list.clear();
        }

        public ZipAdpater() {}

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public ZipTag getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int itemPosition, View view, ViewGroup viewgroup) {
            if (view == null) {
                view = LayoutInflater.from(ZipActivity.this).inflate(R.layout.zip_viewer_listitem,
                        viewgroup, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.check = (CheckBox) view.findViewById(R.id.unzip_file_check_icon);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            ZipTag tag = list.get(itemPosition);
            if (getCheckItemIDListSize() > 0 && containIDinCheckIDList(itemPosition)) {
                holder.check.setChecked(true);
            } else {
                holder.check.setChecked(false);
            }
            holder.check.setTag(tag);
            holder.check.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox check = (CheckBox) v;
                    assert(check != null && check.getTag() != null);
                    // Checking a box enters selection mode. Unchecking the last checked box
                    // returns to normal; unchecking any other box leaves the menu as it is.
                    if (onCheckItem(itemPosition)) {
                        check.setChecked(true);
                        setOptionMenuState(OptionMenuState.SELECTION);
                        notifyDataSetChanged();
                    } else {
                        check.setChecked(false);
                        if (getCheckItemIDListSize() == 0) {
                            setOptionMenuState(OptionMenuState.NORMAL);
                            notifyDataSetChanged();
                        }
                    }
                }
            });
            // Directories get the folder icon. Files get an icon chosen by the MIME type of their
            // extension.
            if (tag.isDir()) {
                holder.icon.setImageResource(R.drawable.ic_type_folder_l);
            } else {
                String extension = FileUtils.getExtFromFilename(tag.getPath());
                String mime_type = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(extension);
                int resource_id = MimeTypeResource.getResourceId(mime_type,
                        extension, 0);
                holder.icon.setImageResource(resource_id);
            }
            holder.name.setText(tag.getName());
            return view;
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
            CheckBox check;
        }
     }

    /**
     * Lists the directory passed as its parameter, using zip or rar rules according to
     * mCompressType. A missing or null path produces an empty list.
     */
    class LocalRefreshTask extends AsyncTask<String, Void, List<ZipTag>> {
        private static final String TAG = "LocalRefreshTask";
        @Override
        protected void onPreExecute() {
            MyLog.d(TAG, "onPreExecute");
        }

        @Override
        protected List<ZipTag> doInBackground(String... params) {
            List<ZipTag> zipFiles = new ArrayList<ZipTag>();
            if (params == null) {
                MyLog.e(TAG, "params == null");
                return zipFiles;
            }
            String currentPath = params[0];
            if (currentPath == null) {
                MyLog.e(TAG, "currentPath == null");
                return zipFiles;
            } else {
                MyLog.d(TAG, "currentPath = " + currentPath);
            }
            if (mCompressType == ZIP_VIEW_TYPE.ZIP_VIEW_TYPE_ZIP) {
                zipFiles = getZipList(currentPath);
            } else if (mCompressType == ZIP_VIEW_TYPE.ZIP_VIEW_TYPE_RAR) {
                zipFiles = getRarList(currentPath);
            }
            return zipFiles;
        }

        @Override
        protected void onPostExecute(List<ZipTag> result) {
            MyLog.d(TAG, "onPreExecute");
            setPath(mZipTitle + File.separator + mCurrentPath);
            updateAdapter(result);
        }
    }

    /**
     * Draws the breadcrumb: one clickable TextView per path segment, with the segment's index as
     * its view id. mCurFilePath holds the string the tabs were built from, and updateNavigationBar
     * cuts it down when an earlier tab is clicked.
     */
    protected class TabManager {
        private final List<String> mTabNameList = new ArrayList<String>();
        protected LinearLayout mTabsHolder = null;
        private String mCurFilePath = null;
        public TabManager(ViewGroup parent) {
            mTabsHolder = (LinearLayout) parent
                    .findViewById(R.id.unzip_file_tabs_holder);
        }

        /**
         * Removes every tab and builds them again from the given string. For example,
         * "a.zip/docs/sub" gives tabs "a.zip", "docs" and "sub" with ids 0, 1 and 2.
         */
        public void refreshTab(final String initFileInfo) {
            int count = mTabsHolder.getChildCount();
            mTabsHolder.removeViews(0, count);
            mTabNameList.clear();
            mCurFilePath = initFileInfo;
            if (mCurFilePath != null) {
                String path = mCurFilePath;
                String[] result = path.split(File.separator);
                for(String string : result) {
                    addTab(string);
                }
            }
        }

        protected void addTab(String text) {
            Context context = ZipActivity.this;
            final TextView pathtext = new TextView (ZipActivity.this);
            pathtext.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_tab));
            int textSize = (int) getResources().getDimension(R.dimen.addressbar_text_size);
            pathtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            pathtext.setTransformationMethod(null);
            pathtext.setText(text);
            pathtext.setGravity(Gravity.CENTER);
            pathtext.setPadding(0, 0, com.melrolia.filemanager.util.Utils.dip2px(context, 10),0);
            pathtext.setTextColor(getResources().getColor(R.color.fih_select_path_btn_color));
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                    new ViewGroup.MarginLayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
            pathtext.setLayoutParams(mlp);
            pathtext.setOnClickListener(ZipActivity.this);
            // The id equals the tab's index at the time it is added. onClick relies on this to
            // know which segment was clicked.
            pathtext.setId(mTabNameList.size());
            mTabsHolder.addView(pathtext);
            mTabNameList.add(text);
            // The scroll is posted with a delay so the new tab is laid out before the bar jumps to
            // its right end.
            mNavigationBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mNavigationBar.fullScroll(ScrollView.FOCUS_RIGHT);
                }
            } , NAV_BAR_AUTO_SCROLL_DELAY);
        }

        /**
         * Acts only on tabs left of the last one, since the last tab is the current directory. The
         * new path is rebuilt from segments 1 through id, skipping the archive-name segment 0. For
         * example, with "a.zip/docs/sub/x", tab 2 gives "docs/sub" and tab 0 gives "", the root.
         */
        protected void updateNavigationBar(int id) {
            if (id < mTabNameList.size() - 1) {
                if(mOptionMenuState == OptionMenuState.SELECTION) {
                     doCancel();
                }
                 if (!TextUtils.isEmpty(mCurrentPath)) {
                    String[] result = mCurFilePath.split(File.separator);
                    final StringBuilder sb = new StringBuilder();
                    for (int i = 0; i <= id; i++) {
                        if (i != 0) {
                            sb.append(result[i]);
                            if (i != id ) {
                                sb.append(File.separator);
                            }
                        }
                    }
                    mCurFilePath = sb.toString();
                    mCurrentPath = mCurFilePath;
                    beginRefreshTask();
                }
            }
        }
    }
}
