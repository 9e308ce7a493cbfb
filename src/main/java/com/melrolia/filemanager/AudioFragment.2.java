/*
 * Shows the audio items of the current storage source in a list or a grid, and lets the user
 * select them for file operations. onAttach reads the fragment index and type and registers with
 * the host activity. onCreate restores the saved query, menu state and checked IDs, builds the
 * query handler and adapter, and registers a media broadcast receiver and a local spinner-change
 * receiver. onCreateView picks the list or grid from mViewMode and wires the listeners. A long
 * press toggles an item's ID and holder in the selection state shared with the superclass, and
 * select-all hands off from a Runnable to a handler by message. The receivers registered in
 * onCreate are removed in onDestroy, so those calls must stay paired.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.melrolia.filemanager.contentobserver.MediaContentObserver;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class AudioFragment extends CustomFragment {
    // Set only when a long press happens while no items are checked; the rename replies in
    // mSkyDriveCommonHandler read their IDs from this holder.
    private ViewHolder mCurHolder = null;
    private CustomAdapter mAdapter;
    private QueryHandler mQueryHandler;

    private ProgressBar myPrgBar;

    private String mAppID = "";

    // Any mount, unmount, eject, removal or scanner broadcast re-runs startQuery so the list
    // follows the storage state; it is registered in onCreate and unregistered in onDestroy.
    private BroadcastReceiver mSDcardMonitor = new BroadcastReceiver() {
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            startQuery();
        }
    };

    // Toggles the pressed item in multi-select mode and returns true, which consumes the long
    // press so no normal item click follows.
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            bMultiSelectMode = true;
            mOptionMenuState = 1;
            ViewHolder holder = (ViewHolder) view.getTag();
            // Only the first selection is remembered, so later long presses leave mCurHolder
            // pointing at the item that started the selection.
            if (mCheckedItems != null && mCheckedItems.size() == 0) {
                mCurHolder = holder;
            }

            if (bMultiSelectMode) {
                // Pressing an already-checked item unchecks it; if that empties the selection,
                // menu state returns to 0 and multi-select mode ends.
                if (isContainInSelectedList(holder.fileID)) {
                    removeSelectedItem(holder.fileID);
                    if (isSelectedListEmpty()) {
                        mOptionMenuState = 0;
                        bMultiSelectMode = false;
                    }
                } else {
                    add2SelectedList(holder.fileID);
                    mOptionMenuState = 1;
                    bMultiSelectMode = true;
                }

                // The stored holder is rebuilt from the content URI made by appending the file ID
                // to m_uriQuery_URI, so for ID 42 the URI ends in /42, and getHolderFromUri fills
                // it for the current fragment type and spinner item.
                ViewHolder currectHolder = new ViewHolder();
                currectHolder.type = mDataSourceType;
                Uri currentUri = Uri
                        .withAppendedPath(m_uriQuery_URI,
                                Long.toString(holder.fileID));
                currectHolder = getHolderFromUri(currectHolder, currentUri,
                        m_iFragmentType, SpinnerList.getCurrentSpinnerItem());
                if (isContainInSelectedViewHolderList(holder)) {
                    removeSelectedViewHolderItem(currectHolder);
                } else {
                    add2SelectedViewHolderList(currectHolder);
                    // When the number of selected holders equals the adapter's item count, every
                    // row is checked and the select-all flag is raised; this branch never clears
                    // it.
                    if (mCustView.getAdapter().getCount() == mCheckItemViewHolderList
                            .size()) {
                        mIsSelectAll = true;
                    }
                }
                // The options menu, adapter state and selection callbacks are all refreshed after
                // each toggle so the action bar matches the new selection.
                mActivity.invalidateOptionsMenu();
                mAdapter.setOptionMenuState(mOptionMenuState);
                onItemSelectedChange();
                changeMenuState();
            }

            return true;
        }
    };

    /** 接收云服务相应消息的Handler */
    @SuppressLint("HandlerLeak")
    private Handler mSkyDriveCommonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Branches on the message's what code and only acts when the current spinner source is
            // cloud, favourite or recent.
            switch (msg.what) {

            case 257:
                // Cloud renames take the app ID from the spinner item and the holder's fileID;
                // favourite and recent renames take both the app ID and fID from the holder
                // itself.
                if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
                    doRenameAsync(SpinnerList.getCurrentSpinnerItem().appid, mCurHolder.fileID,
                            (String) msg.obj);
                } else if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_FAVORITE) {
                    doRenameAsync(mCurHolder.mAppID, mCurHolder.fID,
                            (String) msg.obj);
                } else if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_RECENT) {
                    doRenameAsync(mCurHolder.mAppID, mCurHolder.fID,
                            (String) msg.obj);
                }
                // Defaults to true when the message has no such key; the flag later chooses
                // between the folder and file toast for code 8706.
                isRenameFolder = msg.getData().getBoolean(IS_RENAME_FOLDER_KEY,
                        true);
                break;

            case 261: {
                startQuery();
                break;
            }
            case 8706: {
                if (isRenameFolder) {
                    showToast(R.string.folder_renamed,
                            Toast.LENGTH_SHORT);
                } else {
                    showToast(R.string.file_renamed,
                            Toast.LENGTH_SHORT);
                }
                doCancel();
                break;
            }

            default:
                break;
            }
        }
    };

    // Marks every adapter ID as checked, builds the matching holder list from mCheckedItems, then
    // posts code 8738 so the view work runs on QueryViewHolderListHandler.
    Runnable QueryViewHolderListRunnable = new Runnable() {
        @Override
        public void run() {
            ArrayList<Long> tmpList = mAdapter.getAllItemId();
            addList2SelectedList(tmpList);
            SelectAllViewHolderList(mCheckedItems);
            Message msg = new Message();
            msg.what = 8738;
            QueryViewHolderListHandler.sendMessage(msg);
        }
    };
    protected Handler QueryViewHolderListHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 8738: {
                Fragment fragment = ((FileManagerMain) getActivity())
                        .getCurrentFragment();
                // If another fragment is current when the message arrives, nothing is refreshed
                // and QueryViewHolderListThread keeps its value.
                if ((fragment == null) || !(fragment instanceof AudioFragment)) {
                    break;
                }
                if (getSelectedSize() > 0) {
                    mAdapter.notifyDataSetChanged();
                }
                // The thread reference is cleared before doSelectAll, marking the select-all work
                // as finished.
                QueryViewHolderListThread = null;
                doSelectAll();
                break;
            }
            default:
                break;
            }
        }
    };

    // Asks how to resolve a name clash during paste; the title names the file at
    // Constants.PausePosition among the selected paths.
    private void showPasteModeDialog() {
        String selectItems[] = { getString(R.string.copy_this_item),
                getString(R.string.copy_all_items),
                getString(R.string.replace_this_item),
                getString(R.string.replace_all_items) };
        // Selected IDs are mapped to paths; Constants.PausePosition must be a valid index into
        // this list, or get throws.
        ArrayList<String> list = DeleteDialog.getFilePathArrayFromID(
                getActivity(), mSelectedFileList, m_iFragmentType);

        File fromfile = new File(list.get(Constants.PausePosition));
        String name = fromfile.getName();

        Dialog choiceDialog = new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.have_same_items) + "\n" + name)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // 取消
                                Constants.PASTE_MODE = -1;
                                Constants.PausePosition = 0;
                                mSelectedFileList.clear();
                            }
                        })
                .setSingleChoiceItems(selectItems, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The chosen index, 0 to 3 in the order of selectItems (copy this,
                                // copy all, replace this, replace all), becomes the paste mode
                                // before the paste is restarted.
                                Constants.PASTE_MODE = which;
                                // paste
                                doNewPaste(mPasteIntent, mPasteFromSpinner,
                                        mPasteToSpinner, mSelectedFileList);
                                dialog.dismiss();
                            }
                        }).create();
        choiceDialog.show();
    }

    private void registerSdcardReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: data URI, so without this scheme the filter would match
        // none of these actions.
        filter.addDataScheme("file");
        getActivity().registerReceiver(mSDcardMonitor, filter);
    }

    private void unregisterSdcardReceiver() {
        getActivity().unregisterReceiver(mSDcardMonitor);
    }

    protected void clearCursorAdapter() {
        super.clearCursorAdapter();
        // mAdapter is null until onCreate creates it, so this may run before there is anything to
        // notify.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void regDataSourceChangedReceiver() {
        IntentFilter filter = new IntentFilter(
                "SPINNER_ITEM_SELECTED_CHANGE");
        // Registered through LocalBroadcastManager, so only in-process broadcasts of the spinner
        // change action reach mDataSourceMonitor.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mDataSourceMonitor, filter);
    }

    private void unregDataSourceChangedReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mDataSourceMonitor);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        MyLog.d("AudioFragment", "onCreateView");
        View view = inflater.inflate(R.layout.gridview, null, false);
        View emptyView = view.findViewById(R.id.media_empty_content);

        mGridView = (GridView) view.findViewById(R.id.grid_view);
        mGridView.setEmptyView(emptyView);

        mListView = (ListView) view.findViewById(R.id.list_view);
        mListView.setEmptyView(emptyView);

        // mViewMode 0 means list and any other value grid; mCustView then points at the visible
        // one, and only that view gets the adapter and listeners below.
        if (mViewMode == 0) {
            mGridView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mCustView = mListView;
        } else {

            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                // In portrait each grid column is half the screen width plus 2 px, so a 1080 px
                // screen gives 542 px columns.
                mGridView
                        .setColumnWidth(Utils.getScreenPxWidth(getActivity()) / 2 + 2);
            }

            mGridView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mCustView = mGridView;
        }

        myPrgBar = (ProgressBar) view.findViewById(R.id.prgbar);

        ImageView emptyImage = (ImageView) view
                .findViewById(R.id.media_empty_image);
        TextView emptyText = (TextView) view.findViewById(R.id.media_empty_text);
        emptyImage.setImageResource(R.drawable.no_songs);
        emptyText.setText(R.string.no_audios);

        mCustView.setAdapter(mAdapter);
        mCustView.setOnItemClickListener(mOnItemClickListener);
        mCustView.setOnItemLongClickListener(onItemLongClickListener);
        mCustView.setOnScrollListener(onScrollListener);

        registerForContextMenu(mCustView);

        mFileOperator = new FileOperator(getActivity());
        return view;
    }

    public void onCreate(Bundle savedInstanceState) {
        MyLog.d("AudioFragment", "onCreate");
        // An IllegalStateException from reading the spinner selection is only logged, and creation
        // continues with the fields as they are.
        try {
            int icurPos = SpinnerList
                    .getCurrentSelection();
            initCustValues(icurPos);
        } catch (IllegalStateException e) {
            MyLog.custException("AudioFragment", "", e);
        }

        if (savedInstanceState != null) {
            strWhere = savedInstanceState.getString("SAVED_QUERY");
            mOptionMenuState = savedInstanceState
                    .getInt("SAVED_OPTION_STATE");
            m_iMyItemsCount = savedInstanceState
                    .getInt("SAVED_ITEM_COUNT");
            // Checked IDs are restored only when the saved storage root equals the current spinner
            // root; otherwise the menu state is reset to 0 and no IDs are restored.
            if (mOptionMenuState == 1) {
                String savedRoot = savedInstanceState
                        .getString("SAVED_CUR_ROOT");
                String root = SpinnerList.getCurrentSpinnerItem().root;
                if (!TextUtils.isEmpty(savedRoot) && savedRoot.equals(root)) {
                    bMultiSelectMode = true;
                    long tempArray[] = savedInstanceState
                            .getLongArray("SAVED_CHECK_LIST");
                    ArrayList<Long> tmpList = new ArrayList<Long>();
                    for (int i = 0; i < tempArray.length; i++) {
                        tmpList.add(tempArray[i]);
                    }
                    addList2SelectedList(tmpList);
                } else {
                    mOptionMenuState = 0;
                }
            }
        }

        // The adapter must exist before onCreateView, which sets it on the list or grid.
        mQueryHandler = new QueryHandler(mActivity);
        mAdapter = new CustomAdapter(mActivity);

        registerSdcardReceiver();
        regDataSourceChangedReceiver();
        super.onCreate(savedInstanceState);

    }

    public void onPause() {
        super.onPause();
        MyLog.d("AudioFragment", "onPause");
    }

    public void onStart() {
        MyLog.d("AudioFragment", "onStart");
        super.onStart();
    }

    public void onStop() {
        MyLog.d("AudioFragment", "onStop");
        super.onStop();
    }

    public void onResume() {
        super.onResume();
        MyLog.d("AudioFragment", "onResume");
    }

    public void onDestroy() {
        // Unregistering here matches the registration in onCreate; getActivity must still return
        // the activity at this point.
        unregisterSdcardReceiver();
        unregDataSourceChangedReceiver();
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

        // The host activity must implement FragmentListener, or the cast below throws
        // ClassCastException.
        mAP = (FileManagerApp) activity.getApplication();
        Bundle bundle = getArguments();// 从activity传过来的Bundle
        // Without arguments, mFragmentIndex and m_iFragmentType keep their current values.
        if (bundle != null) {
            mFragmentIndex = bundle.getInt("FRAGMENT_INDEX_KEY");
            m_iFragmentType = bundle.getInt("FRAGMENT_TYPE_KEY");
        }
        MyLog.d("AudioFragment", "FragmentType: [" + m_iFragmentType + "]");
        mCustomContentObserver = new MediaContentObserver(mCustomObserverHandler);
        mSharedPFS = PreferenceManager
                .getDefaultSharedPreferences(mActivity);
        ((FragmentListener) activity).onFragmentAttach(this,
                mFragmentIndex);
        countListener = (FragmentListener) activity;

        MyLog.d("AudioFragment", "onAttach");

    }

    @Override
    public void onDetach() {
        MyLog.d("AudioFragment", "onDetach");
        // Pending checkItemRunnable callbacks are dropped so they don't run after the fragment
        // leaves its activity.
        mUpdateContentHandler
                .removeCallbacks(checkItemRunnable);
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyLog.d("AudioFragment", "onDestroyView");
    }

}
