package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.Utils;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"HandlerLeak", "NewApi"})
public class VideoFragment extends CustomFragment{
	private String strQuery;
	private CopyState mCopyState = CopyState.NORMAL;
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
		    if (resultCode == Activity.RESULT_OK) {  // paste
			    String appid = data.getStringExtra("FETCH_FOLDER_APPID_KEY");
			    SpinnerListItem fromSpinnerItem = SpinnerList.getCurrentSpinnerItem();
			    SpinnerListItem toSpinnerItem = fromSpinnerItem;
			    List<Long> selectedFileList = new ArrayList<Long>();
			    if (mDataSourceType == StorageType.TYPE_FAVORITE) {
			        selectedFileList.addAll(getFavoriteIDList());
			    } else if (mDataSourceType == StorageType.TYPE_RECENT){
			        selectedFileList.addAll(getRecentIDList());
			    } else {
			        selectedFileList.addAll(getSelectedList());
			    }
			    mPasteIntent = data;
                mPasteFromSpinner = fromSpinnerItem;
                mPasteToSpinner = toSpinnerItem;
                mSelectedFileList.clear();
                mSelectedFileList.addAll(selectedFileList);
	            FileManagerMain filemanager = (FileManagerMain)getActivity(); 
			    if (TextUtils.isEmpty(appid)) {
	                if (mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE) {
	                    int pos = data.getIntExtra("FETCH_FOLDER_SPINNER_POSITION", 2);
	                    filemanager.setCurrentSpinner(pos);
	                }
	                toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
	                doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
			    } else {
			        if (mCopyState == CopyState.COPY) {
			            filemanager.openPasteDirectory(fromSpinnerItem, data, mCopyState, appid);
			        } else if (mCopyState == CopyState.MOVE) {
			            filemanager.openPasteDirectory(fromSpinnerItem, data, mCopyState, appid);
			            showWaitDialog();
			        }
			        List<SpinnerListItem> spinnerListItems = SpinnerList.getSpinnerListItems();
	                for (int i = 0; i< spinnerListItems.size(); i++) {
	                    if (spinnerListItems.get(i).appid == null) {
	                        ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
	                        return;
	                    }
	                    if (spinnerListItems.get(i).appid.equals(appid)) {
	                        toSpinnerItem = spinnerListItems.get(i);
	                        break;
	                    }
	                }
	                doNewPaste(data, fromSpinnerItem, toSpinnerItem, selectedFileList);
			    }
		    } else {  
		        doCancel();
		        if (mDataSourceType == StorageType.TYPE_FAVORITE) {
		            Utils.setSpinnerFavoriteItem();
		        } else if (mDataSourceType == StorageType.TYPE_RECENT){
		            Utils.setSpinnerRecentItem();
		        }
    		}
			break;
			
		case 8711:
            if (resultCode == Activity.RESULT_OK) {
                if (Intent.ACTION_SEARCH.equals(data.getAction())) {
                    strQuery = data.getStringExtra("keywords");
                    DoSearch(strQuery, data.getExtras());		
 		            View v=  getActivity().findViewById(R.id.select_text_layout);
		                v.setVisibility(View.VISIBLE);
		                View s= getActivity().findViewById(R.id.select_text);
		                s.setVisibility(View.VISIBLE);
		                View ss= getActivity().findViewById(R.id.topbar_back_button);
		                ss.setVisibility(View.VISIBLE);
		                getActivity().findViewById(R.id.topbar_title_layout).setVisibility(View.GONE);
			     changeMenuState();
	           }
		    }
			break;
			
		case 8712:
			if (resultCode == Activity.RESULT_OK) {
				Uri treeUri = data.getData();
				String path = treeUri.getPath();
				// accept only a volume root that is not the primary storage
				if (":".equals(path.substring(path.length() - 1)) && !treeUri.getPath().contains("primary")) {
				    Utils.setSdCardUriPreferences(mActivity, treeUri.toString());
				} else {
	                DeleteDialog delete = new DeleteDialog();
	                delete.getSdCardUriDialog(mActivity, VideoFragment.this);
	            }
			}
			break;
			
		case 8713:
            if (resultCode == Activity.RESULT_OK) {
				Uri treeUri = data.getData();
				String path = treeUri.getPath();
				if (":".equals(path.substring(path.length() - 1)) && !treeUri.getPath().contains("primary")) {
				    Utils.setSdCardUriPreferences(mActivity, treeUri.toString());
		            ArrayList<Long> IDList = new ArrayList<Long>(getSelectedList());
		            doDelete(IDList);
				} else {
                    DeleteDialog delete = new DeleteDialog();
                    delete.getSdCardUriDialog(mActivity, VideoFragment.this, 8713);
                }
			}
			break;
		case 8724:
            ScoringMech.finishTask(0,1);
            doCancel();
	        break;
		case 8725:
		    ScoringMech.finishTask(0,1);
		    break;
		default:
			break;
		}
    }

    private void showCloudDeleteDlg(ArrayList<Long> IDs) {
        DeleteDialog deleteDialog = new DeleteDialog();
        SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
        deleteDialog.addCloudDeleteDialog(item, mActivity, null, IDs, mUpdateContentHandler, item.type);
    }
}
