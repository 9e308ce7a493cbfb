package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FileSortHelper;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;

public class FileListFragment extends ListGridSwitchFragment {
    private FragmentListener countListener;

    private static FileSortHelper mFileSortHelper;
    private static String mCurrentPath = null;
    private static String mCurrentPath_ID = null;
    private static String mSdCardPath = null;
    private Activity mActivity;
    private FileOperator mFileOperator;
    private ArrayList<Integer> mIndexList;
    private ArrayList<String> mCheckItemPathList;
    @SuppressLint("HandlerLeak")
    private Handler mUpdateFileListHandler;
    private String mCurFilePath;
    private String mPreAppid;
    private SharedPreferences mSharedPFS;
    private StorageType mDataSourceType;
    private static boolean m_bShowHiden = false;
    private int mFragmentIndex;
    private OptionMenuState mOptionMenuState;

    private enum OptionMenuState {
        NORMAL,
        SELECTION,
        PASTE_COPY,
        PASTE_CUT,
        PASTE_UPLOAD,
        PASTE_DOWNLOAD,
        DISK
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mIndexList = savedInstanceState.getIntegerArrayList("SAVED_INDEX");
            mCurrentPath = savedInstanceState.getString("SAVED_CUR_PATH");
            mCurrentPath_ID = savedInstanceState.getString("SAVED_CUR_PATH_ID");
            ArrayList<String> savedFilesList = savedInstanceState.getStringArrayList("SAVED_CHECKID_LIST");
            addList2CheckedList(savedFilesList);
            int optindex = savedInstanceState.getInt("SAVED_OPTION_STATE");
            if (optindex == OptionMenuState.NORMAL.ordinal()) {
                mOptionMenuState = OptionMenuState.NORMAL;
            } else if (optindex == OptionMenuState.SELECTION.ordinal()) {
                mOptionMenuState = OptionMenuState.SELECTION;
                // Selection mode with nothing checked has no meaning, so it falls back to NORMAL.
                if (isSelectedFileListEmpty()) {
                    mOptionMenuState = OptionMenuState.NORMAL;
                } else {
                    // drop the restored selection if the storage root has changed meanwhile
                    try {
                        String root = SpinnerList.getCurrentSpinnerItem().root;
                        String savedRoot = savedInstanceState.getString("SAVED_CUR_ROOT");
                        // An empty saved root keeps the selection; only a known, different root
                        // clears it.
                        if (!TextUtils.isEmpty(savedRoot) && !root.equals(savedRoot)) {
                            mOptionMenuState = OptionMenuState.NORMAL;
                            clearCheckedList();
                        }
                    } catch (java.lang.Exception e) {
                        MyLog.custException("FileListFragment", "", e);
                    }
                }

            } else if (optindex == OptionMenuState.PASTE_COPY.ordinal()) {
                mOptionMenuState = OptionMenuState.PASTE_COPY;
            } else {
                // Any stored ordinal other than NORMAL, SELECTION or PASTE_COPY restores as
                // PASTE_CUT, including PASTE_UPLOAD, PASTE_DOWNLOAD and DISK.
                mOptionMenuState = OptionMenuState.PASTE_CUT;
            }
            int viewMode = savedInstanceState.getInt("SAVED_VIEW_MODE");
            if (viewMode == ListGridSwitchFragment.ListGridEnum.GRID.ordinal()) {
                setViewMode(ListGridSwitchFragment.ListGridEnum.GRID);
            } else {
                setViewMode(ListGridSwitchFragment.ListGridEnum.LIST);
            }
            mCurFilePath = savedInstanceState.getString("SAVED_CUR_FILE");
            mPreAppid = savedInstanceState.getString("SAVED_PRE_APPID");
        }
        mFileOperator = new FileOperator(getActivity());
        // The handler is passed as it stands when the operator is built; if it is null here the
        // operator receives null.
        mFileOperator.setUpdateHandler(mUpdateFileListHandler);
        //init file sort helper
        mFileSortHelper = new FileSortHelper();
        mSharedPFS = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // The sort method comes from preferences and defaults to 0 when never stored.
        int iSort = (mSharedPFS.getInt("FRAGMENT_FILES_SORT_PREFS_KEY", 0));
        mFileSortHelper.setSortMethod(iSort);
        
        try {
            SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
            mDataSourceType = item.type;
            mSdCardPath = item.root;
            if (mCurrentPath == null) {
                mCurrentPath = item.root;
            }
            // A separator is appended to both sides so a sibling sharing a prefix is not taken as
            // inside the root, e.g. "/sdcard1/a" does not start with "/sdcard/".
            if (!(mCurrentPath + File.separator).startsWith(mSdCardPath + File.separator)
                    && item.type != StorageType.TYPE_CLOUD) {
                mCurrentPath = mSdCardPath;
            }
            String lastAppid = savedInstanceState != null ? savedInstanceState.getString("SAVED_CUR_APPID") : null;
            // A cloud account that differs from the one saved, or a first start with no saved
            // state, always reopens at the cloud root with the root id.
            if (item.type == StorageType.TYPE_CLOUD && (lastAppid == null || !lastAppid.equals(item.appid))) {
                mCurrentPath = SpinnerListItem.DEFAULT_CLOUD_ROOT;
                mCurrentPath_ID = "/0".concat(File.separator);
            }
            // Runs after both root checks so only the corrected path is applied.
            setPath(mCurrentPath);
            // The path id stays null on a fresh start or when not saved, so it defaults to the
            // root id "/0/".
            if (mCurrentPath_ID == null) {
                mCurrentPath_ID = "/0".concat(File.separator);
            }
        } catch (java.lang.Exception e) {
            MyLog.custException("FileListFragment", "", e);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Stored in a static field, so the hidden-file setting is shared by every instance of this
        // fragment.
        m_bShowHiden = sp.getBoolean("pref_show_hide", false);
        ListAdapter adapter = new FilesAdapter(getActivity());
        setAdapter(adapter);
        initLoaderProgressDialog();

        // With only one storage item no choice is needed, so it is opened at once.
        if (SpinnerList.getCount() == 1) {
            initAndOpenCurrentPath(SpinnerList.getCurrentSpinnerItem());
        }
        ScoringMech.setConfig(getActivity(), R.id.main_prompt_linearlayout, "FileManager", "sinaweibo://userinfo?uid=0000000000",
                "http://weibo.com/examplecompany", "fb://page/000000000000000", "https://www.facebook.com/examplecompany");
        // Only a start from the search result view counts as a finished task for scoring.
        if ("com.melrolia.action.SEARCH_RESULT_VIEW".equals(getActivity().getIntent().getAction())) {
            ScoringMech.finishTask(0, 1);
        }
    }

    @Override
    public void onResume() {
        MyLog.e("1234", "-------> onResume");
        super.onResume();
        ScoringMech.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        unregDataSourceChangedReceiver();
        unregNetWorkChangeBroadcastReceiver();
        setAdapter(null);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregContentObserver();
        // The hosting activity must implement FragmentListener, or this cast throws.
        FragmentListener listener = (FragmentListener) getActivity();
        listener.onFragmentDetach(this, mFragmentIndex);
        dismissLoaderProgressDialog();
        // Dropped on detach so the listener does not outlive the activity.
        countListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here must match the keys read in onActivityCreated.
        outState.putIntegerArrayList("SAVED_INDEX", mIndexList);
        outState.putString("SAVED_CUR_PATH", mCurrentPath);
        outState.putStringArrayList("SAVED_CHECKID_LIST", mCheckItemPathList);
        // The state is saved as an ordinal, so reordering the enum changes how saved states are
        // restored.
        outState.putInt("SAVED_OPTION_STATE", mOptionMenuState.ordinal());
        outState.putInt("SAVED_VIEW_MODE", getListGridMode().ordinal());
        outState.putString("SAVED_CUR_FILE", mCurFilePath);
        // The root and appid saved here are compared on restore to decide whether the selection
        // and cloud path are still valid.
        outState.putString("SAVED_CUR_ROOT", SpinnerList.getCurrentSpinnerItem().root);
        outState.putString("SAVED_CUR_APPID", SpinnerList.getCurrentSpinnerItem().appid);
        outState.putString("SAVED_CUR_PATH_ID", mCurrentPath_ID);
        outState.putString("SAVED_PRE_APPID", mPreAppid);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ScoringMech.onConfigurationChanged();
    }

    public FileOperator getMyFileOperator() {
        return mFileOperator;
    }

    private void setOptionMenuState(OptionMenuState state) {
        // The menu is rebuilt only on a real state change, and only while attached to an activity.
        if (mOptionMenuState != state) {
            mOptionMenuState = state;
            if (getActivity() != null)
                getActivity().invalidateOptionsMenu();
        }
    }

    public void myCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The paste states inflate no menu and are logged as invalid.
        switch (mOptionMenuState) {
        case NORMAL:
            inflater.inflate(R.menu.normal_option_menu, menu);
            break;
        case SELECTION:
            inflater.inflate(R.menu.selection_option_menu, menu);
            break;
        case DISK:
            inflater.inflate(R.menu.filelist_disk_meun, menu);
            break;
        default:
            MyLog.e("FileListFragment", "invalid option menu state");
        }
    }

    public boolean myPrepareOptionsMenu(Menu menu) {

        final MenuItem cloudaccount_menu = menu.findItem(R.id.cloudbtn);
        if (cloudaccount_menu == null) {
            Log.d("test", "menu is null");
        } else {
            // From SDK 21 the cloud account item follows only the storage type; below it, the item
            // is also limited to landscape.
            if (CDAUtils.getAndroidSDKVerdion() >= 21) {
                cloudaccount_menu.setVisible(SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD);
            } else {
                cloudaccount_menu.setVisible(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        && SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_CLOUD);
            }

            if (OptionMenuState.NORMAL == mOptionMenuState) {
                MenuItem item = menu.findItem(R.id.list_grid_switcher);
                if (item != null) {
                    // The icon shows the mode a tap switches to, not the current one.
                    final ListGridEnum mode = getListGridMode();
                    if (mode == ListGridEnum.LIST) {
                        item.setIcon(R.drawable.ic_menu_mode_grid);
                    } else {
                        item.setIcon(R.drawable.ic_menu_mode_list);
                    }
                }

                // Read from preferences each time so the title follows the latest setting instead
                // of the static field.
                boolean showHide = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_show_hide", false);
                final MenuItem show_hide = menu.findItem(R.id.show_hide);
                if (show_hide != null) {
                    if (showHide) {
                        show_hide.setTitle(R.string.hide_hidden_files);
                    } else {
                        show_hide.setTitle(R.string.show_hidden_files);
                    }
                }
            }
            if (OptionMenuState.NORMAL == mOptionMenuState) {
                final MenuItem menu_hide = menu.findItem(R.id.show_hide);
                if (menu_hide != null) {
                    // Hidden-file toggling is offered only for local storage, and sign out only
                    // for non-local storage.
                    menu_hide.setVisible(SpinnerList.getCurrentSpinnerItemType() == StorageType.TYPE_LOCAL);
                }
                final MenuItem menu_signout = menu.findItem(R.id.sign_out);
                if (menu_signout != null) {
                    menu_signout.setVisible(SpinnerList.getCurrentSpinnerItemType() != StorageType.TYPE_LOCAL);
                }
            }
            if (OptionMenuState.SELECTION == mOptionMenuState) {

                // The select all and cancel swap is applied only from SDK 21.
                if (CDAUtils.getAndroidSDKVerdion() >= 21) {
                    if (isSelectedAll()) {
                        final MenuItem menu_selectall = menu.findItem(R.id.select_all);
                        if (menu_selectall != null) {
                            menu_selectall.setVisible(false);
                        }
                        final MenuItem menu_cancel = menu.findItem(R.id.menu_cancel);
                        if (menu_cancel != null) {
                            menu_cancel.setVisible(true);
                        }
                    } else {
                        final MenuItem menu_selectall = menu.findItem(R.id.select_all);
                        if (menu_selectall != null) {
                            menu_selectall.setVisible(true);
                        }
                        final MenuItem menu_cancel = menu.findItem(R.id.menu_cancel);
                        if (menu_cancel != null) {
                            menu_cancel.setVisible(false);
                        }
                    }
                }

                // Local storage offers upload, compress and share; any other source hides
                // compress, uncompress and copy and shows download.
                if (mDataSourceType == StorageType.TYPE_LOCAL) {
                    FileManagerApp fm = (FileManagerApp) getActivity().getApplication();
                    // Upload is made visible only when a cloud server exists; it is never hidden
                    // here.
                    if (fm.isCloudServerExist()) {
                        final MenuItem menu_upload = menu.findItem(R.id.upload);
                        if (menu_upload != null) {
                            menu_upload.setVisible(true);
                        }
                    }
                    final MenuItem menu_compress = menu.findItem(R.id.compress);
                    if (menu_compress != null) {
                        menu_compress.setVisible(true);
                    }
                    final MenuItem menu_uncompress = menu.findItem(R.id.uncompress);
                    if (menu_uncompress != null) {
                        menu_uncompress.setVisible(false);
                    }
                    // a single selected archive offers uncompress instead of compress
                    if (mCheckItemPathList != null && mCheckItemPathList.size() == 1) {
                        // The extension includes the dot and runs to the end, e.g. "a/b.ZIP" gives
                        // ".ZIP", matched without case.
                        int dotIndex = mCheckItemPathList.get(0).lastIndexOf('.');
                        if (dotIndex != -1) {
                            String extension = mCheckItemPathList.get(0).substring(dotIndex, (mCheckItemPathList.get(0)).length());

                            if (".zip".equalsIgnoreCase(extension) || ".rar".equalsIgnoreCase(extension)) {
                                if (menu_compress != null && menu_uncompress != null) {
                                    menu_compress.setVisible(false);
                                    menu_uncompress.setVisible(true);
                                }
                            }
                        }
                    }
                    // sharing is offered only when no directory is selected
                    if (mCheckItemPathList != null && mCheckItemPathList.size() > 0) {
                        final MenuItem menu_share = menu.findItem(R.id.share);
                        boolean isNeedShowShareMenu = true;
                        for (int i = 0; i < mCheckItemPathList.size(); i++) {
                            File f = new File(mCheckItemPathList.get(i));
                            // The loop runs over every path; any one directory hides sharing.
                            if (f.isDirectory()) {
                                isNeedShowShareMenu = false;
                            }
                        }

                        if (!isNeedShowShareMenu) {
                            if (menu_share != null) {
                                menu_share.setVisible(false);
                            }
                        } else {
                            if (menu_share != null) {
                                menu_share.setVisible(true);
                            }
                        }
                    } else {
                        final MenuItem menu_share = menu.findItem(R.id.share);
                        if (menu_share != null) {
                            menu_share.setVisible(false);
                        }
                    }

                } else {

                    final MenuItem menu_compress = menu.findItem(R.id.compress);
                    if (menu_compress != null) {
                        menu_compress.setVisible(false);
                    }

                    final MenuItem menu_uncompress = menu.findItem(R.id.uncompress);
                    if (menu_uncompress != null) {
                        menu_uncompress.setVisible(false);
                    }

                    final MenuItem menu_copy = menu.findItem(R.id.copy);
                    if (menu_copy != null) {
                        menu_copy.setVisible(false);
                    }
                    // Only the LAN agent source also hides move.
                    if (mDataSourceType == StorageType.TYPE_CLOUDAGENT_LAN) {
                        final MenuItem menu_cut = menu.findItem(R.id.move);
                        if (menu_cut != null) {
                            menu_cut.setVisible(false);
                        }
                    }
                    final MenuItem menu_download = menu.findItem(R.id.download);
                    if (menu_download != null) {
                        menu_download.setVisible(true);
                    }
                }

            }

        }

        return true;
    }

}
