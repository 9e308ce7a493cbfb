/*
 * Shows a Dropbox account as a browsable file list inside a tabbed activity, with login, folder
 * listing, create, rename, delete, upload, download, share links and opening files. Login goes
 * through the Dropbox Android auth flow: the login button starts authentication and sets a flag,
 * and onResume finishes it and stores the token pair in SharedPreferences so later launches
 * rebuild the session without asking again. The remote directory being shown lives in mStrCurDir,
 * which loadFolder normalizes to end with a separator. The folder loader, the create/rename/delete
 * task, uploads, thumbnail fetches and back navigation all read or change it. Listing, transfers
 * and thumbnail fetches run on AsyncTasks that fill one shared adapter list or report back through
 * toasts and progress dialogs. Thumbnails are fetched for visible rows when scrolling stops and
 * placed into rows found by their path tag.
 */
package com.melrolia.netstorage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.TokenPair;
import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.FragmentListener;
import com.melrolia.filemanager.R;
import com.melrolia.log.MyLog;
import com.melrolia.netstorage.dropbox.DPConstants;
import com.melrolia.netstorage.dropbox.DropboxAPISession;
import com.melrolia.netstorage.dropbox.DropboxObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class DropboxFragment extends Fragment {
    private static final String TAG = "DropboxFragment";
    private static final boolean DEBUG = true;

    /**
     * Options-menu items use IDs 0, 3 and 10, and context-menu items use 1, 2, 4 and 5;
     * onContextItemSelected also handles 0, 3 and 10. The values 0, 1 and 2 happen to equal the
     * operation codes DropboxOperationTask tests, but the callers pass literal numbers to it, not
     * these constants.
     */
    private static final int DROPBOX_MENUID_CREATE_FOLDER = 0;
    private static final int DROPBOX_MENUID_DELETE        = 1;
    private static final int DROPBOX_MENUID_RENAME        = 2;
    private static final int DROPBOX_MENUID_UPLOAD        = 3;
    private static final int DROPBOX_MENUID_DOWNLOAD      = 4;
    private static final int DROPBOX_MENUID_SENDLINK      = 5;
    private static final int DROPBOX_MENUID_LOGOUT        = 10;
    /**
     * The only message mDropboxHandler acts on; sendRefreshMsg posts it after a successful upload
     * so the current folder is reloaded on the main thread.
     */
    private static final int MSG_DROPBOX_REFRESH          = 0;
    /**
     * Prefix for bitmap cache keys, so Dropbox paths do not collide with other entries in the
     * application-wide cache. The scroll listener writes the literal "Dropbox", which is the same
     * string, so its lookups hit the same keys as getView and setThumbnailTask.
     */
    private static final String DropboxCacheHeader        = "Dropbox";

    private Activity mActivity;
    /**
     * Decides whether onCreateOptionsMenu adds any items; setLoggedIn(true) invalidates the menu
     * so it is rebuilt with them.
     */
    private boolean mLoggedIn;
    private boolean m_bRestore;
    /**
     * Set when the auth activity is launched, so the next onResume knows it is returning from that
     * flow and must call finishAuthentication exactly once; it is cleared before the result is
     * checked.
     */
    private boolean m_bStartAuthentication = false;

    /**
     * The Dropbox root is written as the platform separator, "/" on Android. onBackPressed
     * compares the current directory with it to decide whether there is a parent left to go to.
     */
    private final String ROOT_DIR = File.separator;
    /**
     * Null until the first load or after logout. loadFolder treats null as the root, and after
     * loadFolder it ends with a separator, for example "/Photos/". It is saved and restored under
     * "CURDIR" across recreation.
     */
    private String mStrCurDir = null;       
    private final String mStrRootDir = ROOT_DIR;
    /**
     * Holds list positions picked for an operation; only the download case adds one, and it is
     * cleared on every context action and every folder load.
     */
    private ArrayList<Integer> mSelectList = new ArrayList<Integer>();
    /**
     * The entry last long-pressed. Rename, delete, download and share read it after a dialog,
     * picker or thread returns, so it must still describe that entry when the result arrives.
     */
    private DropboxObject mCurObject;

    /**
     * Last scroll state seen by the scroll listener. getView only starts single-row thumbnail
     * fetches while it is idle, leaving flings to the batch started when scrolling stops.
     */
    private int m_iMyViewState = 0;
    private Button mLoginButton;
    private LinearLayout mLinearLayout;
    private ListView mListView;
    private TextView mTextView;
    private TextView mTextViewDir;

    /**
     * Static, so one API object is shared by every instance of this fragment and outlives any
     * single one. It is set by the login button, updateLoggedInStatus and nulled by logout and by
     * back at the root.
     */
    private static DropboxAPI<AndroidAuthSession> mApi;
    private DropboxListAdapter mDropboxListAdapter;
    private ProgressDialog mLoaderPrgDlg = null;
    /**
     * True from loadFolder until DropboxLoader.onPostExecute, so onPageSelected can reshow the
     * loader dialog that showLoaderDlg skipped while another tab was current.
     */
    private boolean mLoadingFolder = false;
    private FileManagerApp mAP;
    /**
     * Tab index taken from the arguments, reported to the activity on attach and detach so it can
     * map this fragment to its page.
     */
    private int mMyPosition = 0;

    /**
     * Local cache for files opened from Dropbox. ViewItemTask mirrors the remote path under it, so
     * "/Photos/a.jpg" is stored at the external storage root plus
     * "/.com.melrolia.filemanager/Dropbox/Photos/a.jpg".
     */
    private static final String myTmpDir = ".com.melrolia.filemanager" + File.separator + "Dropbox";
    private static final String Dropbox_TmpDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + myTmpDir;

    /**
     * Runs before onCreate, so mActivity and mAP are ready for initLoaderDlg and the list
     * callbacks. The activity must implement FragmentListener and its application must be a
     * FileManagerApp, or the casts throw. With no arguments the tab position stays 0.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle inBundle = getArguments();
        if(inBundle != null){
            mMyPosition = inBundle.getInt("TAB_POSITION");
        }
        ((FragmentListener)activity).onFragmentAttach(this, mMyPosition);
        MyLog.d(TAG, "onAttach()");
        mActivity = activity;
        mAP = (FileManagerApp) activity.getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.d(TAG, "onCreate()");

        // Restores the folder that was open, so the first loadFolder after recreation returns to
        // it instead of the root.
        if (savedInstanceState != null) {
            mStrCurDir = savedInstanceState.getString("CURDIR");
        }
        // The loader dialog is built once per onCreate from mActivity, which onAttach has already
        // set.
        initLoaderDlg();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("CURDIR", mStrCurDir);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        MyLog.d(TAG, "onCreateView()");

        View rootView = inflater.inflate(R.layout.netstorage_fragment, null, false);

        // A folder tap loads that folder. A video gets a streaming link through ViewMediaItemTask,
        // so nothing is downloaded. Any other file is first checked for a viewer app and, if there
        // is one, downloaded into the local cache by ViewItemTask and opened.
        final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DropboxObject obj = (DropboxObject)parent.getItemAtPosition(position);
                if (obj.isDir()) {
                    loadFolder(obj.getPath());
                } else {
                    String mimeType = obj.getMimeTypeFromJson();
                    if (mimeType.startsWith("video/")) {
                        ViewMediaItemTask t = new ViewMediaItemTask(obj);
                        t.execute();
                    } else if (!Utils.canViewFile(mActivity, mimeType)) {
                        showToast(mActivity.getString(R.string.fih_file_browser_application_not_available_txt));
                    } else {
                        ViewItemTask t = new ViewItemTask(obj);
                        t.execute();
                    }
                }
            }
        };

        mLoginButton = (Button)rootView.findViewById(R.id.btn_skydrive_login);
        mLinearLayout = (LinearLayout)rootView.findViewById(R.id.ll_skydrive_listview);
        mListView = (ListView)rootView.findViewById(R.id.listview_skydrive);
        mTextView = (TextView)rootView.findViewById(R.id.textview_skydirve);
        mTextViewDir = (TextView)rootView.findViewById(R.id.tv_dir);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login needs a network; without one only a toast is shown. The API object is
                // built on first use from any stored keys and also cached in the DropboxAPISession
                // singleton so other code can reach the same session.
                if (!Utils.isHaveNetworkConnected(mActivity)) {
                    showToast(getString(R.string.no_network_connection));
                } else {
                    // Start the remote authentication
                    if (mApi == null) {
                        AndroidAuthSession session = buildSession();
                        mApi = new DropboxAPI<AndroidAuthSession>(session);
                        // Cache mApi in the DropboxAPISession singleton
                        DropboxAPISession MyDAS = DropboxAPISession.getInstance();
                        MyDAS.setAPISession(mApi);

                        setLoggedIn(mApi.getSession().isLinked());
                    }
                    // Opens the Dropbox auth activity; control returns through onResume, which
                    // sees the flag set next and completes the login.
                    mApi.getSession().startAuthentication(mActivity);
                    m_bStartAuthentication = true;
                }
            }
        });

        mListView.setOnItemClickListener(itemClickListener);
        // When scrolling stops, gathers the visible entries that have a server thumbnail but no
        // bitmap in the memory cache and fetches them in one task.
        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // don't do anything here
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                m_iMyViewState = scrollState;

                switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    AbsListView myView = getMyView();
                    int iFirst, iLast, iStart, iEnd;
                    iFirst = view.getFirstVisiblePosition();
                    iLast = view.getLastVisiblePosition();

                    // Guards against negative positions, such as the last position of a list with
                    // no child views, before they index into the adapter.
                    if (iFirst >= 0 && iLast >= 0) {
                        ArrayList<DropboxObject> array = new ArrayList<DropboxObject>();

                        if (iFirst < myView.getCount() && iLast < myView.getCount()) {
                            // The range is taken from the smaller to the larger position,
                            // inclusive; first 3 and last 9 give entries 3 through 9, seven items.
                            if (iFirst < iLast) {
                                iStart = iFirst;
                            } else {
                                iStart = iLast;
                            }

                            if (iFirst < iLast) {
                                iEnd = iLast;
                            } else {
                                iEnd = iFirst;
                            }

                            for (int i = iStart; i <= iEnd; i++) {
                                DropboxObject obj;
                                obj = (DropboxObject)myView.getAdapter().getItem(i);
                                // Only fetch thumbnails that are not in the memory cache yet
                                if (obj.isThumbExist()) {
                                    // The cache lookup passes the path key with the parsed modify
                                    // time and byte size, the same triple getView and
                                    // setThumbnailTask use, so all three agree on what is cached.
                                    Bitmap cacheBMP = mAP.getBitmapFromMemCache(
                                            "Dropbox" + obj.getPath(),
                                            Utils.getDateLongFromRFC822(obj.getModifyTime()),
                                            obj.getBytes());
                                    if (cacheBMP == null) {
                                        MyLog.d(TAG, "found thumb: [" + obj.getPath() + "]");
                                        array.add(obj);
                                    }
                                }
                            }
                        }

                        if (array.size() > 0) {
                            // The serial executor runs thumbnail tasks one after another instead
                            // of in parallel. The current directory is passed in so the task stops
                            // once the user has moved to another folder.
                            new setThumbnailTask(array, mStrCurDir).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void)null);
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        };

        mDropboxListAdapter = new DropboxListAdapter(mActivity);
        mListView.setAdapter(mDropboxListAdapter);
        mListView.setOnScrollListener(onScrollListener);

        // Long-presses on rows open the context menu built in onCreateContextMenu.
        registerForContextMenu(mListView);
        setHasOptionsMenu(true);

        // Chooses between the login button and the list, and starts the first folder load when
        // stored keys exist.
        updateLoggedInStatus();

        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MyLog.d(TAG, "onActivityCreated()");
    }
    
    /**
     * Reports detach with the same tab position used on attach, then drops the activity; showToast
     * and tasks that check getMyActivity then do nothing.
     */
    public void onDetach(){
        super.onDetach();

        ((FragmentListener)getActivity()).onFragmentDetach(this, mMyPosition);
        mActivity =null;

        MyLog.d(TAG, "onDetach()");
    }
    
    public void onStart() {
        super.onStart();
        MyLog.d(TAG, "onStart()");
    }

    @Override
    public void onPause() {
        super.onPause();
        MyLog.d(TAG, "onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
        MyLog.d(TAG, "onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.d(TAG, "onDestroy()");
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.d(TAG, "onResume()");

        // Only a resume that follows startAuthentication is handled; other resumes leave the
        // session alone. If authentication did not succeed, nothing changes and the login button
        // stays visible.
        if(m_bStartAuthentication) {
            m_bStartAuthentication = false;
            AndroidAuthSession session = mApi.getSession();

            if (session.authenticationSuccessful()) {
                try {
                    // Mandatory call to complete the auth
                    session.finishAuthentication();

                    // Store it locally in our app for later use
                    TokenPair tokens = session.getAccessTokenPair();
                    // The token pair is written to preferences so getSavedSession can rebuild a
                    // linked session on later launches without another login.
                    storeKeys(tokens.key, tokens.secret);
                    setLoggedIn(true);

                    // Start to load Folder to Listview
                    if (mStrCurDir == null)
                        mStrCurDir = ROOT_DIR;

                    mLoginButton.setVisibility(View.GONE);
                    mLinearLayout.setVisibility(View.VISIBLE);
                    setHasOptionsMenu(true);

                    // Loads the restored folder, or the root when none was saved.
                    loadFolder(mStrCurDir);

                } catch (IllegalStateException e) {
                    showToast("Couldn't authenticate with Dropbox:" + e.getLocalizedMessage());
                    MyLog.i(TAG, "Error authenticating", e);
                }
            }
        }
    }

    /**
     * With no login the menu stays empty; the menu is rebuilt after setLoggedIn(true) invalidates
     * it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mLoggedIn) {
            super.onCreateOptionsMenu(menu, inflater);

            menu.add(Menu.NONE, DROPBOX_MENUID_CREATE_FOLDER,
                    Menu.NONE, getString(R.string.skydrive_menu_create_folder));
            menu.add(Menu.NONE, DROPBOX_MENUID_UPLOAD,
                    Menu.NONE, getString(R.string.skydrive_menu_upload));
            menu.add(Menu.NONE, DROPBOX_MENUID_LOGOUT,
                    Menu.NONE, getString(R.string.skydrive_logout));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case DROPBOX_MENUID_CREATE_FOLDER:
            // The dialog reports the typed name through mDropboxCommonHandler, which calls
            // doNewFolder.
            new CreateFolderDialog(mActivity, mDropboxCommonHandler,
                    Constants.NEWFOLDER_CREATE, null, true);
            break;
        case DROPBOX_MENUID_UPLOAD:
            // Request code 0 marks an upload; onActivityResult uploads the picked file into the
            // current folder.
            Intent intent = new Intent(mActivity
                    .getApplicationContext(), FilePicker.class);
            intent.putExtra("CALLERID", "DROPBOX");
            intent.putExtra("PICK_MODE", "UPLOAD");
            startActivityForResult(intent, 0);
            break;
        case DROPBOX_MENUID_LOGOUT:
            Dropbox_logout();
            break;
        }
        return true;
    }

    /**
     * Records the long-pressed entry in mCurObject. Download is offered only for files; folders
     * get rename, delete and send link.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MyLog.d(TAG, "onCreateContextMenu()");
        super.onCreateContextMenu(menu, v, menuInfo);
        
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo)menuInfo;
        mCurObject = mDropboxListAdapter.getItem(info.position);

        menu.add(Menu.NONE, DROPBOX_MENUID_RENAME,
                Menu.NONE, getString(R.string.skydrive_rename));
        menu.add(Menu.NONE, DROPBOX_MENUID_DELETE, Menu.NONE,
                getString(R.string.skydrive_menu_delete));
        if (!mCurObject.isDir()) {
            menu.add(Menu.NONE, DROPBOX_MENUID_DOWNLOAD, Menu.NONE,
                    getString(R.string.skydrive_download));
        }
        menu.add(Menu.NONE, DROPBOX_MENUID_SENDLINK, Menu.NONE,
                getString(R.string.skydrive_menu_send_link));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        MyLog.d(TAG, "onContextItemSelected()");

        super.onContextItemSelected(item);

        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The entry is read again from the selected item's own menu info, so mCurObject matches
        // the row the menu was opened on.
        mCurObject = mDropboxListAdapter.getItem(info.position);
        mSelectList.clear();

        switch(item.getItemId()) {
        case DROPBOX_MENUID_CREATE_FOLDER:
            new CreateFolderDialog(mActivity, mDropboxCommonHandler,
                    Constants.NEWFOLDER_CREATE, null, true);
            break;
        case DROPBOX_MENUID_DELETE:
            new DeleteDialog(mActivity, mDropboxCommonHandler);
            break;
        case DROPBOX_MENUID_RENAME:
            new CreateFolderDialog(mActivity, mDropboxCommonHandler,
                    Constants.NEWFOLDER_RENAME, mCurObject.getFileName(), mCurObject.isDir());
            break;
        case DROPBOX_MENUID_UPLOAD:
            Intent intent = new Intent(mActivity
                    .getApplicationContext(), FilePicker.class);
            intent.putExtra("CALLERID", "DROPBOX");
            intent.putExtra("PICK_MODE", "UPLOAD");
            startActivityForResult(intent, 0);
            break;
        case DROPBOX_MENUID_DOWNLOAD:
            mSelectList.add(Integer.valueOf(info.position));
            // Request code 1 marks a download; the picker returns a local folder and
            // onActivityResult saves mCurObject there under its own file name.
            Intent folderIntent = new Intent(mActivity
                    .getApplicationContext(), FilePicker.class);
            folderIntent.putExtra("CALLERID", "DROPBOX");
            folderIntent.putExtra("PICK_MODE", "DOWNLOAD");
            startActivityForResult(folderIntent, 1);
            break;
        case DROPBOX_MENUID_SENDLINK:
            // The share call goes over the network, so it runs on its own thread; the error toast
            // is posted back with runOnUiThread because toasts must be shown from the UI thread.
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Get a link that directs to a preview page of the file.
                        DropboxAPI.DropboxLink shareLink = mApi.share(mCurObject.getPath());
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        String shareString = shareLink.url;
                        
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareString); // this is the URL
                        startActivity(intent);
                    } catch (DropboxUnlinkedException e) {
                        // User has unlinked; nothing is done here
                    } catch (DropboxException e) {
                        MyLog.custException(TAG, "", e);
                        Activity act = getMyActivity();
                        // The fragment may have been detached while the request was running; with
                        // no activity the error is only logged.
                        if (act != null) {
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast("Unknown error.  Try again.");
                                }
                            });
                        }
                    }
                }
            });
            t.start();
            break;

        case DROPBOX_MENUID_LOGOUT:
            Dropbox_logout();
            break;
        }
        return true;
    }

    /**
     * Without stored keys, builds a fresh unlinked session and shows the login button. With keys,
     * reuses an existing API object or wraps the saved session, then shows the list and loads
     * mStrCurDir, which loadFolder turns into the root when it is null.
     */
    private void updateLoggedInStatus() {
        AndroidAuthSession session = getSavedSession();

        if (session == null) {
            // We are not logged in

            // Rebuild the session
            AndroidAuthSession newSession = buildSession();
            mApi = new DropboxAPI<AndroidAuthSession>(newSession);

            // Cache mApi in the DropboxAPISession singleton
            DropboxAPISession MyDAS = DropboxAPISession.getInstance();
            MyDAS.setAPISession(mApi);

            setLoggedIn(mApi.getSession().isLinked());
            mLoginButton.setVisibility(View.VISIBLE);
            mLinearLayout.setVisibility(View.GONE);
        } else {

            // You are logged in
            if (mApi == null)
                mApi = new DropboxAPI<AndroidAuthSession>(session);

            // Cache mApi in the DropboxAPISession singleton
            DropboxAPISession MyDAS = DropboxAPISession.getInstance();
            MyDAS.setAPISession(mApi);

            setLoggedIn(mApi.getSession().isLinked());

            // Start to load Folder to Listview
            mLoginButton.setVisibility(View.GONE);
            mLinearLayout.setVisibility(View.VISIBLE);

            // UI modification
            loadFolder(mStrCurDir);
        }
    }

    /**
     * Returns the stored key and secret as a two-element array, or null unless both are present; a
     * half-written pair counts as logged out.
     */
    private String[] getKeys() {
        SharedPreferences prefs = mActivity.getSharedPreferences("prefs", 0);
        String key = prefs.getString("ACCESS_KEY", null);
        String secret = prefs.getString("ACCESS_SECRET", null);
        if (key != null && secret != null) {
            String[] ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Returns a session only when stored keys exist, otherwise null, which updateLoggedInStatus
     * takes as the logged-out case.
     */
    private AndroidAuthSession getSavedSession() {
        AppKeyPair appKeyPair = new AppKeyPair("YOUR_APP_KEY", "YOUR_APP_SECRET");
        AndroidAuthSession session = null;  
        String[] savedAccessKeypair = getKeys();
        if (savedAccessKeypair != null) {
            AccessTokenPair accessToken = new AccessTokenPair(savedAccessKeypair[0],
                    savedAccessKeypair[1]);
            session = new AndroidAuthSession(appKeyPair, DPConstants.ACCESS_TYPE, accessToken);
        }

        return session;     
    }

    /**
     * Unlike getSavedSession this never returns null: without stored keys it returns a session
     * with no tokens, ready for startAuthentication.
     */
    private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair("YOUR_APP_KEY", "YOUR_APP_SECRET");
        AndroidAuthSession session;
        String[] savedAccessKeypair = getKeys();
        if (savedAccessKeypair != null) {
            // Create a new AndroidAuthSession with the token pair stored
            // in the shared preferences
            AccessTokenPair accessToken = new AccessTokenPair(savedAccessKeypair[0],
                    savedAccessKeypair[1]);
            session = new AndroidAuthSession(appKeyPair, DPConstants.ACCESS_TYPE, accessToken);
        } else {
            // Create a new AndroidAuthSession which maintain a token pair received
            // from Dropbox. (Return by startAuthentication())
            session = new AndroidAuthSession(appKeyPair, DPConstants.ACCESS_TYPE);
        }

        return session;
    }

    /**
     * Keeps the access keys returned by the authentication in a local store.
     */
    private void storeKeys(String key, String secret) {
        // Mode 0 is the private mode. commit writes synchronously, so the keys are saved before
        // setLoggedIn and the first folder load.
        SharedPreferences prefs = mActivity.getSharedPreferences("prefs", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("ACCESS_KEY", key);
        edit.putString("ACCESS_SECRET", secret);
        edit.commit();
    }

    /**
     * Builds the db-scheme URI the auth flow returns to and asks the package manager whether any
     * activity handles it; a count of zero means the manifest lacks the auth activity, and the
     * user is told so.
     */
    private void checkAppKeySetup() {
        // Check if the app has set up its manifest properly.
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        String scheme = "db-YOUR_APP_KEY";
        String uri = scheme + "://1/test";
        testIntent.setData(Uri.parse(uri));
        if (0 == mActivity.getPackageManager().queryIntentActivities(testIntent, 0).size()) {
            showToast("URL scheme in your app's " +
                    "manifest is not set up correctly. You should have a " +
                    "com.dropbox.client2.android.AuthActivity with the " +
                    "scheme: " + scheme);
        }
    }

    /**
     * After onDetach mActivity is null and toasts are silently dropped, which lets background
     * tasks call this without checking attachment.
     */
    private void showToast(String msg) {
        if (mActivity != null) {
            Toast error = Toast.makeText(mActivity, msg, Toast.LENGTH_LONG);
            error.show();
        }
    }

    /**
     * Convenience function to change UI state based on being logged in
     */
    private void setLoggedIn(boolean loggedIn) {
        mLoggedIn = loggedIn;
        if (mLoggedIn) {
            mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps; only DropboxLoader.onPostExecute
     * closes it.
     */
    private void initLoaderDlg() {
        mLoaderPrgDlg = new ProgressDialog(mActivity);
        mLoaderPrgDlg.setMessage(mActivity.getString(R.string.skydrvie_process_loading));
        mLoaderPrgDlg.setCancelable(false);
        mLoaderPrgDlg.setCanceledOnTouchOutside(false);
    }

    /**
     * The dialog is shown only when this fragment is the page currently shown in
     * NetStorageActivity, so a background tab loading does not block the visible one;
     * onPageSelected shows it later if the load is still running.
     */
    private void showLoaderDlg() {
        Fragment curFragment = NetStorageActivity.getCurFragment();
        if (curFragment != null && curFragment.equals(this) && mLoaderPrgDlg != null) {
            mLoaderPrgDlg.show();
        }
    }

    private void dismissLoaderDlg() {
        Utils.MyDismissMPrgDlg(mLoaderPrgDlg);
    }

    /**
     * Replaces the leading root separator with the Dropbox label followed by a separator, so
     * "/Photos/" is shown as the label followed by "/Photos/". replaceFirst takes a regular
     * expression, and "/" matches itself.
     */
    private void setTitle(String title) {
        if (title != null) {
            title = title.replaceFirst(ROOT_DIR,
                    mActivity.getString(R.string.dropbox_lable) + File.separator);
            if (title != null) {
                mTextViewDir.setText(title);
            }
        }
    }

    /**
     * Clears the list at once so stale rows are not tapped while the new listing streams in.
     */
    private void loadFolder(String folderToLoad) {
        MyLog.d(TAG, "loadFolder()");
        mLoadingFolder = true;
        showLoaderDlg();

        if (folderToLoad == null) {
            mStrCurDir = ROOT_DIR;
            folderToLoad = mStrCurDir;
        }

        mSelectList.clear();
        mDropboxListAdapter.getObjects().clear();
        mDropboxListAdapter.notifyDataSetChanged();

        // Only mStrCurDir gets the trailing separator; the loader is given folderToLoad as passed.
        // loadFolder("/Photos") sets mStrCurDir to "/Photos/" and lists "/Photos", so later paths
        // built by appending a name, such as "/Photos/" plus "a.jpg", stay well formed.
        if (!folderToLoad.endsWith(File.separator)) {
            mStrCurDir = folderToLoad + File.separator;
        } else {
            mStrCurDir = folderToLoad;
        }

        // Set current folder view title
        setTitle(mStrCurDir);

        DropboxLoader loader = new DropboxLoader(mActivity, folderToLoad, mApi);
        loader.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyLog.d(TAG, "onActivityResult()");
        // Uploads go into the folder shown when the result arrives. Cancelled pickers and empty
        // paths do nothing.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                String filePath =
                        data.getStringExtra("filePath");
                if (!TextUtils.isEmpty(filePath)) {
                    if (getMyActivity() != null) {
                        DropboxUploadFileTask uploadFile = new DropboxUploadFileTask(getMyActivity(),
                                mApi, mStrCurDir, new File(filePath));
                        uploadFile.execute();
                    }
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String filePath =
                        data.getStringExtra("filePath");
                if (!TextUtils.isEmpty(filePath)) {
                    // The target is the picked local folder plus the remote file name; mCurObject
                    // still refers to the entry long-pressed before the picker opened.
                    File file = new File(filePath, mCurObject.getFileName());
                    DropboxDownloadFileTask dlTask = new DropboxDownloadFileTask(mActivity, mApi,
                            mCurObject.getPath(), mCurObject.getBytes(), file);
                    dlTask.execute();
                }
            }
        }
    }

    /**
     * Receives the results of CreateFolderDialog and DeleteDialog on the main thread: the new name
     * for create and rename, and a bare confirmation for delete, which acts on mCurObject.
     */
    private Handler mDropboxCommonHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // These message codes come from CreateFolderDialog and DeleteDialog.
            case CommonMsg.MSG_COMMON_CREATE_FOLDER:
                doNewFolder((String)msg.obj);
                break;
            case CommonMsg.MSG_COMMON_RENAME_FOLDER:
                doRename((String)msg.obj);
                break;
            case CommonMsg.MSG_COMMON_DELETE_CONFIRM:
                doDelete();
                break;
            }

        }
    };

    /**
     * Runs one Dropbox change off the UI thread: code 0 creates mStrDir, 1 deletes mStrDir, 2
     * moves mStrFilePath to mStrDir. The outcome travels in haveError and errorMsg, not in the
     * returned value. The constructor shows its dialog, so it must be built on the UI thread.
     */
    private class DropboxOperationTask extends AsyncTask<Void, Integer, Boolean> {

        private DropboxAPI<?> mApi;
        private Context mContext;
        private final ProgressDialog mDialog;
        private String mStrDir;
        private String mStrFilePath;
        private int mID;

        boolean mCanceled;
        private String errorMsg;
        private String mErrorMsg;
        private boolean haveError;

        public DropboxOperationTask(Context context, String strDir, String strFilePath, DropboxAPI<?> api, int id) {
            mApi = api;
            mContext = context;
            mStrDir = strDir;
            mStrFilePath = strFilePath;
            mID = id;
            haveError = false;

            mDialog = new ProgressDialog(mContext);
            // Create and rename show a saving message; delete shows a general waiting message.
            if (mID == 0 || mID == 2)      // CREATE_FOLDER or RENAME
                mDialog.setMessage(getString(R.string.skydrive_process_saving));
            else
                mDialog.setMessage(getString(R.string.str_netstorage_text_waiting));
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (mID == 0) {         // CREATE_FOLDER
                    // Create folder
                    mApi.createFolder(mStrDir);
                } else if (mID == 1) {  // DELELE
                    // Delete file or folder
                    mApi.delete(mStrDir);
                } else if (mID == 2) {  // RENAME
                    // A rename is a move inside the current folder: the old full path goes to a
                    // new path made from the current directory and the typed name.
                    mApi.move(mStrFilePath, mStrDir);
                }
            } catch (DropboxServerException e) {
                MyLog.custException(TAG, "", e);
                // Server error
                haveError = true;
                // A server error shows the raw error text from the response body.
                errorMsg = e.body.error;
            } catch (DropboxException e) {
                // Unknown error
                MyLog.custException(TAG, "", e);
                haveError = true;
                errorMsg = "Unknown error.";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Utils.MyDismissMPrgDlg(mDialog);
            // Reload data
            loadFolder(mStrCurDir);
            if (haveError) {
                showToast(errorMsg);
            } else {
                // Only a successful delete gets a confirmation toast; create and rename show the
                // reloaded list instead.
                if (mID == 1 && mActivity != null) {
                    showToast(mActivity.getString(R.string.fih_file_browser_file_delete_txt));
                }
            }
        }
    }

    /**
     * Builds the full path from the current folder; "/Photos/" and "New" give "/Photos/New". A
     * null or empty name is ignored.
     */
    private void doNewFolder(String foldername) {
        if (foldername != null && foldername.length() > 0) {
            // Create folder
            DropboxOperationTask CreateFolder = new DropboxOperationTask(mActivity,
                    mStrCurDir + foldername, null, mApi, 0);
            CreateFolder.execute();
        }
    }

    /**
     * The renamed entry stays in the current folder; renaming "/Photos/a.jpg" to "b.jpg" moves it
     * to "/Photos/b.jpg".
     */
    private void doRename(String newFileName) {
        if (newFileName != null && newFileName.length() > 0) {
            // Rename file or folder
            DropboxOperationTask Rename = new DropboxOperationTask(mActivity,
                    mStrCurDir + newFileName, mCurObject.getPath(), mApi, 2);
            Rename.execute();
        }
    }

    private void doDelete() {
        // Delete file or folder
        DropboxOperationTask Delete = new DropboxOperationTask(mActivity, mCurObject.getPath(), null, mApi, 1);
        Delete.execute();
    }

    /**
     * Goes up one level and returns true, or at the root returns false so the caller can handle
     * back itself. "/A/B/" loses its trailing separator and then its last name, giving "/A", which
     * loadFolder shows as "/A/". "/A/" becomes "", which loadFolder turns back into "/" for
     * mStrCurDir.
     */
    public boolean onBackPressed(){
        boolean bRet = false;

        if (mStrCurDir != null && !mStrCurDir.equals(mStrRootDir)) {
            int iSlash;

            // Remove last "/"
            if (mStrCurDir.endsWith(File.separator)) {
                iSlash = mStrCurDir.lastIndexOf((int)File.separatorChar);
                mStrCurDir = mStrCurDir.substring(0, iSlash);

                // Remove the last folder name
                iSlash = mStrCurDir.lastIndexOf((int)File.separatorChar);
                mStrCurDir = mStrCurDir.substring(0, iSlash);
            } else {
                iSlash = mStrCurDir.lastIndexOf((int)File.separatorChar);
                mStrCurDir = mStrCurDir.substring(0, iSlash);
            }
            // Reload current data
            loadFolder(mStrCurDir);
            bRet = true;
        } else {
            // Change mApi to null for return to the login page
            mApi = null;
        }

        return bRet;
    }

    /**
     * Unlinks the session, removes the stored tokens and returns to the login screen. mStrCurDir
     * is nulled so the next login starts at the root instead of the last folder.
     */
    private void Dropbox_logout() {
        // Remove credentials from the session
        mApi.getSession().unlink();

        // Change mApi to null for return to the login page
        mApi = null;
        // Clear details from our SharedPreference
        clearKeys();

        // Cleanup the list view
        mSelectList.clear();
        mDropboxListAdapter.getObjects().clear();
        mDropboxListAdapter.notifyDataSetChanged();

        // UI modification
        mLoggedIn = false;
        mLinearLayout.setVisibility(View.GONE);
        mLoginButton.setVisibility(View.VISIBLE);
        setHasOptionsMenu(false);

        mStrCurDir = null;
    }

    /**
     * Clears every entry in the "prefs" file, not only the two token keys.
     */
    private void clearKeys() {
        SharedPreferences prefs = mActivity.getSharedPreferences("prefs", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Downloads one file to a local path picked by the user, with a byte-count progress bar and a
     * cancel button. A target that already exists is never overwritten. On any later failure the
     * partial file is removed and a message may be shown.
     */
    private class DropboxDownloadFileTask extends AsyncTask<Void, Long, Boolean> {

        private DropboxAPI<?> mApi;
        private String mStrPath;
        private File mFile;
        private Context mContext;
        private final ProgressDialog mPrgDialog;
        private String mErrorMsg;
        private boolean m_bCanceled;
        private boolean m_bLargeFile;
        private long mFileLength;

        public DropboxDownloadFileTask(Context context, DropboxAPI<?> api, String dropboxPath, long fileLength,
                File file) {
            mContext = context;
            mApi = api;
            mStrPath = dropboxPath;
            mFile = file;
            mFileLength = fileLength;
            m_bCanceled = false;

            mPrgDialog = new ProgressDialog(mContext);
            // An int progress max cannot hold more than 0x7fffffff bytes, so such files switch the
            // bar to a 0..100 percent scale and onProgressUpdate shows the percent, not bytes.
            if (mFileLength > 0x7fffffff) {
                m_bLargeFile = true;
                mPrgDialog.setMax(100);
            } else {
                m_bLargeFile = false;
                mPrgDialog.setMax((int)mFileLength);
            }
            mPrgDialog.setTitle(getString(R.string.skydrvie_process_downloading));
            mPrgDialog.setMessage(file.getName());
            mPrgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mPrgDialog.setProgress(0);
            mPrgDialog.setCancelable(false);
            mPrgDialog.setCanceledOnTouchOutside(false);
            // The number format shows progress and maximum, each followed by the localized byte
            // unit.
            mPrgDialog.setProgressNumberFormat("%1d" +getString(R.string.fih_file_browser_size_byte_txt)+"/%2d"+getString(R.string.fih_file_browser_size_byte_txt));

            // Associate listener to detect user cancel
            DialogInterface.OnClickListener BtnListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    m_bCanceled = true;
                }
            };

            // The cancel button only sets a flag; the progress callback sees it and closes the
            // output stream, which makes the transfer fail on its next write.
            mPrgDialog.setButton(mActivity.getString(android.R.string.cancel),BtnListener);

            mPrgDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            FileOutputStream fos = null;
            try {
                if(DEBUG)
                    MyLog.d(TAG, "doInBackground");
                // Returning here skips the cleanup at the end of the method, so an existing file
                // at the target is left untouched.
                if (mFile.exists()) {
                    // Give a warn msg if target file already exists
                    mErrorMsg = mContext.getString(R.string.fih_file_browser_already_exist_txt);
                    return false;
                }

                fos = new FileOutputStream(mFile);

                final FileOutputStream fos2 = fos;
                // A null revision requests the latest version. Progress callbacks arrive on the
                // transfer thread, so they forward byte counts through publishProgress to update
                // the dialog.
                mApi.getFile(mStrPath, null, fos, new ProgressListener() {
                    @Override
                    public void onProgress(long bytes, long total) {
                        if (!m_bCanceled) {
                            // Must call this to onProgressUpdate() to update UI
                            publishProgress(Long.valueOf(bytes));
                        } else {
                            // Closing the stream aborts the transfer
                            try {
                                fos2.close();
                                MyLog.e(TAG, "Close OutputStream-->");
                            } catch (IOException e) {
                                MyLog.custException(TAG, "", e);
                                MyLog.e(TAG, e.getMessage());
                            }
                        }
                    }
                });

                // Reached only when getFile returned normally; the file is complete and stays.
                fos.close();

                return true;
            } catch (DropboxUnlinkedException e) {
                // This session wasn't authenticated properly or user unlinked
                mErrorMsg = "This app wasn't authenticated properly.";
                MyLog.d(TAG, "This app wasn't authenticated properly.");
            } catch (DropboxPartialFileException e) {
                // We canceled the operation
                mErrorMsg = "Download canceled";
                MyLog.d(TAG, "Upload canceled");
            } catch (DropboxServerException e) {
                // Server-side exception.  These are examples of what could happen,
                // but we don't do anything special with them here.
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    // Unauthorized
                    MyLog.d(TAG, "_401_UNAUTHORIZED");
                } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                    // Not allowed to access this
                    MyLog.d(TAG, "_403_FORBIDDEN");
                } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                    // path not found (or if it was the thumbnail, can't be
                    // thumbnailed)
                    MyLog.d(TAG, "_404_NOT_FOUND");
                } else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
                    // user is over quota
                    MyLog.d(TAG, "_507_INSUFFICIENT_STORAGE");
                } else {
                    // Something else
                    MyLog.d(TAG, "Something else");
                }
                // This gets the Dropbox error, translated into the user's language
                mErrorMsg = e.body.userError;
                // Prefers the localized user-facing message and falls back to the raw server error
                // when there is none.
                if (mErrorMsg == null) {
                    mErrorMsg = e.body.error;
                }
            } catch (DropboxIOException e) {
                // Network error
                mErrorMsg = "Network error.  Try again.";
                MyLog.d(TAG, "Network error.  Try again.");
            } catch (DropboxException e) {
                // Unknown error
                mErrorMsg = "Unknown error.  Try again.";
                MyLog.d(TAG, "Unknown error.  Try again.");
            } catch (FileNotFoundException e) {
                MyLog.d(TAG, "FileNotFoundException");
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
            }

            // Every failure path reaches this point: the stream is closed and the incomplete file
            // deleted, so no half-written file is left in the target folder.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    MyLog.custException(TAG, "", e);
                }
            }
            if (mFile != null && mFile.exists())
                mFile.delete();

            return false;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Utils.MyDismissMPrgDlg(mPrgDialog);

            // Errors handling
            if (getMyActivity() != null) {
                // On success the new file is sent to the media scanner so gallery and media apps
                // see it. Failures without a message, such as I/O errors, end without a toast.
                if (result) {
                    showToast(getMyActivity().getString(R.string.skydrvie_download_file_downloaded));
                    Utils.sendScanSingleFileIntent(getMyActivity(), mFile.getAbsolutePath());
                } else {
                    if (mErrorMsg != null) {
                        showToast(mErrorMsg);
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            // Files that fit in an int show bytes of max file length; large files, whose max is
            // 100, show the percent.
            int percent = (int)(100.0*(double)values[0]/mFileLength + 0.5);
            mPrgDialog.setProgress(m_bLargeFile ? percent : (int)(long)values[0]);
        }

    }

    /**
     * Uploads one local file into the Dropbox folder shown when the upload was picked, keeping the
     * local file name. Cancel aborts the request, and success triggers a reload of the folder.
     */
    private class DropboxUploadFileTask extends AsyncTask<Void, Long, Boolean> {
        private DropboxAPI<?> mApi;
        private String mPath;
        private File mFile;
        private Context mContext;
        private DropboxAPI.UploadRequest mRequest;
        private String mErrorMsg;
        private final ProgressDialog mDialog;
        private boolean m_bLargeFile;
        private long mFileLen;

        private DropboxAPI.Entry entry;

        public DropboxUploadFileTask(Context context, DropboxAPI<?> api, String dropboxPath,
                File file) {
            MyLog.d(TAG, "DropboxUploadFileTask");
            mContext = context;
            mApi = api;
            mPath = dropboxPath;
            mFile = file;
            // The length is read once here; it sizes the bar and is sent as the content length.
            mFileLen = file.length();

            mDialog = new ProgressDialog(mContext);
            if (mFileLen > 0x7fffffff) {
                m_bLargeFile = true;
                mDialog.setMax(100);
            } else {
                m_bLargeFile = false;
                mDialog.setMax((int)mFileLen);
            }
            mDialog.setTitle(getString(R.string.skydrive_uploading));
            mDialog.setMessage(file.getName());
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setProgressNumberFormat("%1d" +getString(R.string.fih_file_browser_size_byte_txt)+"/%2d"+getString(R.string.fih_file_browser_size_byte_txt));
            mDialog.setProgress(0);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(false);

            mDialog.setButton(mActivity.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The abort is run on its own thread, off the UI thread. mRequest is
                            // null until putFileRequest returns in the background, so a cancel
                            // before that does nothing.
                            Thread t = new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    if (mRequest != null) {
                                        mRequest.abort();
                                    }
                                }
                            });
                            t.start();
                        }
                    });

            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            FileInputStream fis = null;
            try {
                // By creating a request, we get a handle to the putFile operation,
                // so we can cancel it later if we want to.
                if(DEBUG)
                    MyLog.d(TAG, "doInBackground");
                fis = new FileInputStream(mFile);

                // mPath is mStrCurDir, which ends with a separator, so "/Photos/" and "a.jpg" give
                // "/Photos/a.jpg". A null parent revision is passed.
                String path = mPath + mFile.getName();
                mRequest = mApi.putFileRequest(path, fis, mFile.length(),
                        null, new ProgressListener() {

                            @Override
                            public long progressInterval() {
                                MyLog.d(TAG, "progressInterval");
                                // Update the progress bar every half-second
                                return 500;
                            }

                            @Override
                            public void onProgress(long bytes, long total) {
                                MyLog.d(TAG, "onProgress: " + Long.valueOf(bytes));
                                publishProgress(Long.valueOf(bytes));
                            }
                        });

                // If no request was created, control falls through to return false with no message
                // and no toast.
                if (mRequest != null) {
                    MyLog.d(TAG, "start upload()...");
                    //upload file and get result
                    mRequest.upload();
                    fis.close();
                    return true;
                }

            } catch (DropboxUnlinkedException e) {
                // This session wasn't authenticated properly or user unlinked
                mErrorMsg = "This app wasn't authenticated properly.";
                MyLog.d(TAG, "This app wasn't authenticated properly.");
            } catch (DropboxFileSizeException e) {
                // File size too big to upload via the API
                mErrorMsg = "This file is too big to upload";
                MyLog.d(TAG, "This file is too big to upload");
            } catch (DropboxPartialFileException e) {
                // We canceled the operation
                MyLog.d(TAG, "Upload canceled");
            } catch (DropboxServerException e) {
                // Server-side exception.  These are examples of what could happen,
                // but we don't do anything special with them here.
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    // Unauthorized
                    MyLog.d(TAG, "_401_UNAUTHORIZED");
                } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                    // Not allowed to access this
                    MyLog.d(TAG, "_403_FORBIDDEN");
                } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                    // path not found (or if it was the thumbnail, can't be
                    // thumbnailed)
                    MyLog.d(TAG, "_404_NOT_FOUND");
                } else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
                    // user is over quota
                    MyLog.d(TAG, "_507_INSUFFICIENT_STORAGE");
                } else {
                    // Something else
                    MyLog.d(TAG, "Something else");
                }
                // This gets the Dropbox error, translated into the user's language
                mErrorMsg = e.body.userError;
                if (mErrorMsg == null) {
                    mErrorMsg = e.body.error;
                }
            } catch (DropboxIOException e) {
                // Network error
                mErrorMsg = "Network error.  Try again.";
                MyLog.d(TAG, "Network error.  Try again.");
            } catch (DropboxParseException e) {
                // Response could not be parsed
                mErrorMsg = "Dropbox error.  Try again.";
                MyLog.d(TAG, "Dropbox error.  Try again.");
            } catch (DropboxException e) {
                // Unknown error
                mErrorMsg = "Unknown error.  Try again.";
                MyLog.d(TAG, "Unknown error.  Try again.");
            } catch (FileNotFoundException e) {
                MyLog.d(TAG, "FileNotFoundException");
            } catch (IOException e) {
                MyLog.custException(TAG, "", e);
                MyLog.d(TAG, "Catch IO Exception.");
            }

            // Closes the input stream on every failure path; the success path closed it before
            // returning.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    MyLog.custException(TAG, "", e);
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            MyLog.d(TAG, "onPostExecute()");
            Utils.MyDismissMPrgDlg(mDialog);

            // Success posts a refresh message instead of reloading directly, and only while the
            // fragment is attached.
            if (result) {
                sendRefreshMsg();
                if (getMyActivity() != null)
                    showToast(getMyActivity().getString(R.string.skydrvie_file_upload_success));
            } else {
                // Errors handling
                if (getMyActivity() != null && mErrorMsg != null) {
                    showToast(mErrorMsg);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            MyLog.d(TAG, "onProgressUpdate() values[0] = "+ Long.toString(values[0]));
            // Same progress rule as the download task: bytes of max file length, or for a file
            // over 0x7fffffff bytes the percent of max 100, e.g. 3 GB of 6 GB gives 50.
            int percent = (int)(100.0*(double)values[0]/mFileLen + 0.5);
            mDialog.setProgress(m_bLargeFile ? percent : (int)(long)values[0]);
        }

    }

    /**
     * Only posts when attached; the handler checks the activity again before reloading.
     */
    private void sendRefreshMsg() {
        if (getActivity() != null) {
            mDropboxHandler.sendEmptyMessage(MSG_DROPBOX_REFRESH);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mDropboxHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Reloads the folder current when the message is handled, which is the upload target
            // unless the user has navigated since.
            case MSG_DROPBOX_REFRESH:
                if (getMyActivity() != null)
                    loadFolder(mStrCurDir);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Lists one Dropbox folder in the background and streams its entries into the adapter. Each
     * child's metadata is copied into a JSONObject and published one at a time, so rows appear as
     * they arrive. onPostExecute sorts, shows errors and switches between list and empty text.
     */
    private class DropboxLoader extends AsyncTask<Void, JSONObject, Boolean> {

        private DropboxAPI<?> mApi;
        private String mPath;
        private Context mContext;
        private String mErrorMsg;

        boolean mCanceled;

        public DropboxLoader(Context context, String path, DropboxAPI<?> api) {
            mApi = api;
            mContext = context;
            mPath = path;

            // Runs on the thread that creates the task, the UI thread in loadFolder, so clearing
            // the adapter list here does not race the adapter.
            ArrayList<DropboxObject> objs = mDropboxListAdapter.getObjects();
            objs.clear();
            mSelectList.clear();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (mCanceled) {
                    return false;
                }

                // Asks for at most 1000 children, with no hash and no revision, and includes the
                // folder's contents; more children than that is the not-acceptable case handled
                // below.
                DropboxAPI.Entry existingEntry = mApi.metadata(mPath, 1000, null, true, null);
                for (DropboxAPI.Entry ent : existingEntry.contents) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.putOpt("size", ent.size);
                    jsonObj.putOpt("rev", ent.rev);
                    jsonObj.putOpt("thumb_exists", ent.thumbExists);
                    jsonObj.putOpt("bytes", Long.valueOf(ent.bytes));
                    jsonObj.putOpt("modified", ent.modified);
                    jsonObj.putOpt("client_mtime", ent.clientMtime);
                    jsonObj.putOpt("path", ent.path);
                    jsonObj.putOpt("is_dir", ent.isDir);
                    jsonObj.putOpt("icon", ent.icon);
                    jsonObj.putOpt("root", ent.root);
                    jsonObj.putOpt("mime_type", ent.mimeType);
                    // The file name and parent path are derived from the entry path and stored so
                    // DropboxObject.create reads everything from one object.
                    jsonObj.putOpt("filename", ent.fileName());
                    jsonObj.putOpt("parent_path", ent.parentPath());

                    publishProgress(jsonObj);
                }
                return true;

            } catch (DropboxUnlinkedException e) {
                // The authenticated app's token has been revoked; nothing is done here
            } catch (DropboxPartialFileException e) {
                //Download cancellation
                mErrorMsg = "Download canceled";
            } catch (DropboxServerException e) {
                // Server-side exception.  These are examples of what could happen,
                // but we don't do anything special with them here.
                if (e.error == DropboxServerException._304_NOT_MODIFIED) {
                    //won't happen since we don't pass in revision with metadata
                } else if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    //Unauthorized
                } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                    //Not allowed to access this
                } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                    //path not found (or if it was the thumbnail, can't be
                    //thumbnailed)
                } else if (e.error == DropboxServerException._406_NOT_ACCEPTABLE) {
                    //too many entries to return
                } else if (e.error == DropboxServerException._415_UNSUPPORTED_MEDIA) {
                    //can't be thumbnailed
                } else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
                    //user is over quota
                } else {
                    // Something else
                }
                // This gets the Dropbox error, translated into the user's language
                mErrorMsg = e.body.userError;
                if (mErrorMsg == null) {
                    mErrorMsg = e.body.error;
                }
            } catch (DropboxIOException e) {
                //Network error
                mErrorMsg = "Network error.  Try again.";
            } catch (DropboxParseException e) {
                //Response could not be parsed
                mErrorMsg = "Dropbox error.  Try again.";
            } catch (DropboxException e) {
                //Unknown error
                mErrorMsg = "Unknown error.  Try again.";
            } catch (JSONException e) {
                MyLog.custException(TAG, "", e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            MyLog.d(TAG, "onPostExecute()");
            // Clears the loading flag and the dialog whether the load succeeded or failed, so
            // onPageSelected stops reshowing it.
            mLoadingFolder = false;
            dismissLoaderDlg();
            if (mErrorMsg != null) {
                showToast(mErrorMsg);
            }
            // Sorting waits until all rows have arrived; during loading they appear in server
            // order. An empty result shows the text view in place of the list.
            Collections.sort(mDropboxListAdapter.getObjects(), ALPHA_COMPARATOR);
            if (mDropboxListAdapter.getObjects().isEmpty()) {
                mListView.setVisibility(View.GONE);
                mTextView.setVisibility(View.VISIBLE);
            } else {
                mListView.setVisibility(View.VISIBLE);
                mTextView.setVisibility(View.GONE);
            }
            mDropboxListAdapter.notifyDataSetChanged();
       }

        @Override
        protected void onProgressUpdate(JSONObject... values) {
            super.onProgressUpdate(values);
            MyLog.d(TAG, "onProgressUpdate()");
            ArrayList<DropboxObject> objs = mDropboxListAdapter.getObjects();
            // Each published entry becomes one row appended to the adapter's backing list.
            DropboxObject obj = DropboxObject.create(values[0]);
            objs.add(obj);
            mDropboxListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Folders sort before files, then names follow the default locale's collation. A folder "b"
     * against a file "a" gives -1, so the folder comes first whatever the names.
     */
    private static final Comparator<DropboxObject> ALPHA_COMPARATOR = new Comparator<DropboxObject>() {
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(DropboxObject object1, DropboxObject object2) {
            // XOR is true only when exactly one side is a folder; two folders or two files fall
            // through to the name comparison.
            if (object1.isDir() ^ object2.isDir()) {
                return object1.isDir() ? -1 : 1;
            }

            return sCollator.compare(object1.getFileName(), object2.getFileName());
        }
    };

    /**
     * Backs the list view with a list that other code changes directly through getObjects; every
     * such change must be followed by notifyDataSetChanged on the UI thread.
     */
    private class DropboxListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        private final ArrayList<DropboxObject> mDropboxObjs;
        private View mView;

        public DropboxListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mDropboxObjs = new ArrayList<DropboxObject>();
        }

        /**
         * Returns the backing list itself, not a copy, which is how loadFolder, DropboxLoader and
         * logout clear and fill it.
         */
        public ArrayList<DropboxObject> getObjects() {
            return mDropboxObjs;
        }

        @Override
        public int getCount() {
            return mDropboxObjs.size();
        }

        @Override
        public DropboxObject getItem(int position) {
            return mDropboxObjs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; ids are not kept across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyLog.d(TAG, "getView() -----posiont["+position+"]");
            DropboxObject dropboxObj = getItem(position);
            mView = convertView == null ? null : convertView;
            // A new row is inflated on every call, so each row starts from the layout's default
            // icon and empty text.
            mView = mInflater.inflate(R.layout.netstorage_list_item, parent, false);

            ImageView img = (ImageView)mView.findViewById(R.id.ns_list_icon);
            TextView tvName = (TextView)mView.findViewById(R.id.ns_list_text);
            TextView tvSize = (TextView)mView.findViewById(R.id.ns_list_size);
            TextView tvTime = (TextView)mView.findViewById(R.id.ns_list_time);

            if (true == dropboxObj.isDir()) {
                img.setImageResource(R.drawable.folder);
            } else {
                // Lowercasing with Locale.US gives the same result whatever the device language,
                // so "IMAGE/PNG" still matches "image/".
                if (dropboxObj.getMimeTypeFromJson().toLowerCase(Locale.US).startsWith("image/")) {
                    img.setImageResource(R.drawable.image_x_generic);
                } else if (dropboxObj.getMimeTypeFromJson().toLowerCase(Locale.US).startsWith("video/")) {
                    img.setImageResource(R.drawable.video_x_generic);
                } else if (dropboxObj.getMimeTypeFromJson().toLowerCase(Locale.US).startsWith("audio/")) {
                    img.setImageResource(R.drawable.audio_x_generic);
                } else {
                    img.setImageResource(R.drawable.text_x_preview);
                }
                // Only files show a size; folder rows leave that field empty.
                tvSize.setText(dropboxObj.getSize());
            }
            tvName.setText(dropboxObj.getFileName());
            tvTime.setText(Utils.getDateFromRFC822(dropboxObj.getModifyTime()));

            // The path tag lets setThumbnailTask find this row later
            mView.setTag(dropboxObj.getPath());

            if (dropboxObj.isThumbExist()) {
                Bitmap cacheBMP = mAP.getBitmapFromMemCache(
                        DropboxCacheHeader + dropboxObj.getPath(),
                        Utils.getDateLongFromRFC822(dropboxObj.getModifyTime()),
                        dropboxObj.getBytes());

                if (cacheBMP != null) {
                    img.setImageBitmap(cacheBMP);
                } else {
                    // Starts a one-row fetch only while the list is idle; during a fling the
                    // scroll listener fetches the visible batch when it stops.
                    if (m_iMyViewState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        ArrayList<DropboxObject> tmpList = new ArrayList<DropboxObject>();
                        tmpList.add(dropboxObj);

                        new setThumbnailTask(tmpList, mStrCurDir).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void)null);
                    }
                }
            }
            return mView;
        }
    }

    /**
     * Fetches 64x64 PNG thumbnails for a list of entries, one at a time: from the application
     * cache if present, otherwise from Dropbox, storing new ones in the cache. Each bitmap is
     * handed to the UI thread by index and drawn into the row whose tag equals the entry path.
     */
    class setThumbnailTask extends AsyncTask<Void, Integer, Void> {
        private Bitmap[] mBitmapArray;
        private ArrayList<DropboxObject> mObjs;
        private String mStrOrgPath;

        public setThumbnailTask(ArrayList<DropboxObject> objs, String curPath){
            // One slot per entry, filled in doInBackground and read by onProgressUpdate at the
            // published index.
            mBitmapArray = new Bitmap[objs.size()];
            mObjs = objs;
            mStrOrgPath = curPath;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            for (int i = 0; i<mObjs.size(); i++) {
                // Checked before every entry, so the task stops once the user leaves the folder it
                // was started for, or once the API object has been dropped by logout.
                if (mAP != null && mApi != null &&
                        mStrOrgPath != null && mStrCurDir != null && mStrOrgPath.equals(mStrCurDir)) {
                    DropboxObject obj = mObjs.get(i);
                    // This lookup, unlike getBitmapFromMemCache used by the list, may find bitmaps
                    // that are no longer in memory, so a download is made only when neither has
                    // one.
                    Bitmap cacheBMP = mAP.getBitmapFromCache(
                            DropboxCacheHeader + obj.getPath(),
                            Utils.getDateLongFromRFC822(obj.getModifyTime()),
                            obj.getBytes());

                    if (cacheBMP == null) {
                        try {
                            DropboxAPI.DropboxInputStream is = mApi.getThumbnailStream(obj.getPath(),
                                    DropboxAPI.ThumbSize.ICON_64x64, DropboxAPI.ThumbFormat.PNG);
                            if (is != null) {
                                cacheBMP = BitmapFactory.decodeStream(is);
                                is.close();
                            }
                        } catch (DropboxException e) {
                            MyLog.custException(TAG, "", e);
                            // Any error ends the whole task, leaving the remaining entries without
                            // thumbnails until the next fetch.
                            return null;
                        } catch (IOException e) {
                            MyLog.custException(TAG, "", e);
                            return null;
                        }
                        if (cacheBMP != null) {
                            /* add bitmap here.... */
                            mAP.AddBitmap2Cache(DropboxCacheHeader + obj.getPath(),
                                    cacheBMP,
                                    Utils.getDateLongFromRFC822(obj.getModifyTime()),
                                    obj.getBytes());
                        }
                    }

                    if (cacheBMP != null) {
                        mBitmapArray[i] = cacheBMP;
                        // Indexes with no bitmap are never published, so onProgressUpdate only
                        // sees filled slots.
                        publishProgress(Integer.valueOf(i));
                    }
                } else {
                    /* do not continue run... */
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int i = values[0].intValue();

            if (mBitmapArray[i] != null) {
                MyLog.e("TEST_TAG", "GetListView: [" +i+ "]");
                AbsListView lv = getMyView();
                if (lv != null) {
                    View v = lv.findViewWithTag(mObjs.get(i).getPath());
                    if (v != null) {
                        ImageView imgView = (ImageView)v.findViewById(R.id.ns_list_icon);
                        if (imgView != null) {
                            imgView.setImageBitmap(mBitmapArray[i]);
                        }
                    }
                }
            }
        }

        /**
         * Drops the bitmaps and entry list so the finished task holds no references to them.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            for (int i = 0; i< mBitmapArray.length; i ++) {
                if (mBitmapArray[i] != null)
                    mBitmapArray[i] = null;
            }
            mBitmapArray = null;
            mObjs = null;
        }
    }

    /**
     * Opens a Dropbox file by copying it into the local cache under its remote path and handing
     * the local copy to a viewer. A cached copy whose length matches the remote size is reused
     * without downloading, and no dialog is shown then.
     */
    private class ViewItemTask extends AsyncTask<Void, Long, Boolean> {
        private DropboxObject mObj;
        private String mLocalPath;
        private String mimeType;

        private Context mContext;
        private boolean bCanceled;

        private FileOutputStream mFos;

        private long mFileSize;
        private ProgressDialog mDialog;
        private boolean mLargeFile;
        private boolean mFileExist;
        private String errorMsg;

        /**
         * Builds the download dialog with a cancel button; both the button and a cancel event set
         * bCanceled, which the progress callback acts on.
         */
        private ProgressDialog createOpeningDilaog(){
            if (mContext == null){
                return null;
            } else {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            MyLog.e(TAG, "Click Cancele Button");
                            bCanceled = true;
                            break;
                        default:
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelLisener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        bCanceled = true;
                    }
                };

                //use progress bar to display download
                ProgressDialog dialog = new ProgressDialog(mContext);
                dialog.setTitle(mContext.getString(R.string.str_netstorage_text_wait_open));
                dialog.setMessage(mObj.getFileName());
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setProgress(0);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.setProgress(0);

                dialog.setProgressNumberFormat("%1d" +getString(R.string.fih_file_browser_size_byte_txt)+"/%2d"+getString(R.string.fih_file_browser_size_byte_txt));

                //set cancel
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(android.R.string.cancel), listener);

                return dialog;
            }
        }

        /**
         * @param obj the Dropbox entry to open.
         */
        public ViewItemTask(DropboxObject obj) {
            mObj = obj;
            mLocalPath = null;
            // When the fragment is detached, the task gets no context, creates no dialog and
            // checks nothing here.
            mContext = getMyActivity();

            bCanceled = false;

            if (mContext == null) {
            } else {
                mFileSize = mObj.getBytes();

                mDialog = createOpeningDilaog();

                // Files above 0x7fffffff bytes cannot be shown in bytes on an int bar, so the bar
                // uses a 0..100 scale; mLargeFile tells onProgressUpdate to show the percent, not
                // bytes.
                if (mFileSize > 0x7fffffff) {
                    mLargeFile = true;
                    mDialog.setMax(100);
                } else {
                    mLargeFile = false;
                    mDialog.setMax((int)mFileSize);
                }

                mimeType = obj.getMimeTypeFromJson();
                String filePath = mObj.getPath();
                String localPath = Dropbox_TmpDir + filePath;
                File localFile = new File(localPath);

                // A copy whose length equals the remote size counts as current. For a remote size
                // of 1000 bytes, a 1000-byte local file is opened as is; an 800-byte one is
                // deleted and fetched again.
                if (localFile.exists() && localFile.length() == mObj.getBytes()) {
                    mFileExist = true;
                    mLocalPath = localPath;
                } else {
                    if (localFile.exists())
                        localFile.delete();
                    mFileExist = false;
                }

                if (mFileExist == false) {
                    mDialog.show();
                }
            }

        }

        /**
         * Defines the actual download process.
         */
        protected Boolean doInBackground(Void... args) {

            Boolean status = false;

            //file already exists, do not download
            if (mFileExist) {
                // A reused copy needs no download; onPostExecute opens mLocalPath, set in the
                // constructor.
                return true;
            } else if (!new File(Dropbox_TmpDir).exists() &&
                    !new File(Dropbox_TmpDir).mkdirs()) {
                // If the cache folder cannot be created, the task fails without a message.
                return false;
            } else {
                // check the memory
                boolean bMemEnough = Utils.checkFolderMemStatus(
                        Dropbox_TmpDir, mObj.getBytes());
                if (!bMemEnough) {
                    errorMsg = mActivity.getString(R.string.str_netstorage_insufficient_storage);

                    status = false;
                } else {

                    String filePath = mObj.getPath();
                    String localPath = Dropbox_TmpDir + filePath;
                    File localFile = new File(localPath);
                    File parentFile = localFile.getParentFile();

                    // Remote subfolders are recreated under the cache folder before the file is
                    // written.
                    if (!parentFile.exists() && !parentFile.mkdirs()) {
                        status = false;
                    } else {
                        mFos = null;
                        try {
                            mFos = new FileOutputStream(new File(localPath));

                            mApi.getFile(filePath, null, mFos, new ProgressListener() {
                                @Override
                                public void onProgress(long bytes, long total) {

                                    // Cancel works by closing mFos from inside the callback, so
                                    // getFile fails on its next write; mFos is set to null, and
                                    // the later null check then leaves status
                                    // false and removes the partial file.
                                    if (!bCanceled) {
                                        publishProgress(Long.valueOf(bytes));
                                    } else {
                                        MyLog.e(TAG, "TRY to Close Stream");
                                        try {
                                            mFos.close();
                                        } catch (IOException e) {
                                            MyLog.custException(TAG, "", e);
                                        }
                                        mFos = null;
                                    }
                                }
                            });

                            // mFos is still set only when no cancel closed it, so this marks a
                            // completed download.
                            if (mFos != null) {
                                mFos.close();
                                mFos = null;
                                mLocalPath = localPath;
                                status = true;
                            }
                        } catch (FileNotFoundException e) {
                            MyLog.custException(TAG, "", e);
                        } catch (DropboxException e) {
                            MyLog.custException(TAG, "", e);
                        } catch (IOException e) {
                            MyLog.custException(TAG, "", e);
                        }

                        // Closes a stream left open when an exception cut the download short.
                        if (mFos != null) {
                            try {
                                mFos.close();
                            } catch (IOException e) {
                                MyLog.custException(TAG, "", e);
                            }
                            mFos = null;
                        }
                        // Any failed or cancelled download deletes the partial file, so the next
                        // open does not mistake it for a cached copy unless its length happens to
                        // match.
                        if (status == false) {
                            if (localFile != null && localFile.exists())
                                localFile.delete();
                        }
                    }
                }
            }

            return status;
        }

        @Override
        protected void onProgressUpdate(Long... uploaded) {
            super.onProgressUpdate(uploaded);
            // Progress rule shared by all three transfer dialogs: bytes, or for large files a
            // percent rounded half up, e.g.
            // 250 of 1000 bytes gives (int)(25.0 + 0.5) = 25. A zero-byte entry divides by zero in
            // double arithmetic, and the cast turns the NaN into 0.
            int percent = (int)(100.0*(double)uploaded[0]/mFileSize + 0.5);
            // Files up to 0x7fffffff bytes show the byte count; larger ones show the percent on
            // the 0..100 bar set in the constructor.
            mDialog.setProgress(mLargeFile ? percent : (int)(long)uploaded[0]);
        }

        /**
         * Called when the download has ended.
         */
        @Override
        protected void onPostExecute(Boolean downloaded) {
            super.onPostExecute(downloaded);
            Utils.MyDismissDialog(mDialog);
            if (getMyActivity() != null) {
                if (downloaded) {

                    // The file is opened only when the local copy exists, with the MIME type
                    // Dropbox reported.
                    if (mLocalPath != null && new File(mLocalPath).exists()) {
                        Utils.viewLocalFile(getMyActivity(), mLocalPath, mimeType);
                    }
                } else if (!downloaded) {
                    if (errorMsg != null)
                        showToast(errorMsg);
                }
            }
        }
    }

    /**
     * Gets a direct media link for a video and hands it to a viewer app with an ACTION_VIEW
     * intent, so the video streams instead of downloading first.
     */
    private class ViewMediaItemTask extends AsyncTask<Void, Long, Boolean> {
        private DropboxObject mObj;
        private String mediaUrl;

        public ViewMediaItemTask(DropboxObject obj) {
            mObj = obj;
            mediaUrl = null;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // The second argument asks for a secure link; a missing link or URL counts as
                // failure.
                DropboxAPI.DropboxLink link = mApi.media(mObj.getPath(), true);
                if (link != null && link.url != null) {
                    mediaUrl = link.url;
                    return true;
                }
            } catch (DropboxException e) {
                MyLog.custException(TAG, "", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Any failure, or a detached fragment, ends with a generic error toast.
            if (result && mActivity != null && mediaUrl != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse(mediaUrl);

                intent.setDataAndType(data, mObj.getMimeTypeFromJson());
                mActivity.startActivity(intent);
            } else {
                showToast("Unknown error.  Try again.");
            }
        }


    }

    private AbsListView getMyView() {
        return mListView;
    }

    /**
     * Called when this tab becomes current. showLoaderDlg skipped the dialog while another tab was
     * shown, so a load still running gets its dialog now.
     */
    public void onPageSelected(){
        if(mLoadingFolder){
            showLoaderDlg();
        }
    }
    /**
     * Null after onDetach; background tasks check it before touching the UI or starting
     * activities.
     */
    private Activity getMyActivity(){
            return mActivity;
    }
}
