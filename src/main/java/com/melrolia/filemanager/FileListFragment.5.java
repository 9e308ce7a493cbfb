package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.cloudagent2v.CloudAgentUtils;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.CopyState;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileSortHelper;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileListFragment extends ListGridSwitchFragment {
	private enum OptionMenuState {NORMAL,SELECTION,PASTE_COPY,PASTE_CUT,PASTE_UPLOAD,PASTE_DOWNLOAD,DISK};
    private Locale mLocale;
    private Activity mActivity;
    private String mFileName;
    private static FileSortHelper  mFileSortHelper;
    private static String mCurrentPath = null;
    private static String mCurrentPath_ID = null;
    private static String mSdCardPath = null;
    private static boolean m_bShowHiden = false;
    /**record path index in history list*/
    private int m_iIndex;
    /**checked list for multi-choice mode*/
    private ArrayList<String> mCheckItemPathList;
    /**history list index */
	private ArrayList<Integer> mIndexList;
    /**files loading flag*/
    private boolean m_bFilesLoading;
    private String mCurFilePath;
    private StorageType mDataSourceType;
    private long mOldTime;
    private FihFile mOldFile;
    @SuppressLint("HandlerLeak")
	private Handler mUpdateFileListHandler;
    private OptionMenuState mOptionMenuState;
    private FileOperator mFileOperator;
    private CopyState mCopyState;
    private void addShortcut(File contextFile,String mimetype){
    	if(contextFile.isDirectory()){
    		Intent shortcut_content = new Intent();
    		shortcut_content.setAction("com.melrolia.action.SHORTCUT_VIEW");
    		shortcut_content.setClass(mActivity, FileManager.class);
    		shortcut_content.setData(Uri.fromFile(contextFile));
    		shortcut_content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		// Opening the shortcut always starts a fresh FileManager task at that folder rather
    		// than stacking onto an existing one.
    		shortcut_content.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);        
     		shortcut_content.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
    		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut_content);
    		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,contextFile.getName());
    		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
    				Intent.ShortcutIconResource.fromContext(getActivity(),R.drawable.ic_type_folder_shortcut));
    		getActivity().sendBroadcast(shortcut);
    	}
    	else{
			String extension = FileUtils.getExtFromFilename(contextFile.getAbsolutePath());
			int resource_id ;
			// A ".3gp" file may hold audio only, so the container's own MIME type replaces the
			// generic "video/3gpp" when it can be read. If the read fails, the original type and
			// icon are kept.
			if(mimetype!=null&&mimetype.equals("video/3gpp")){
			try{
				MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();  
				metaRetriever.setDataSource(contextFile.getAbsolutePath());  
				String actualMimeType = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);  
				 if(actualMimeType!=null){
					mimetype =  actualMimeType;
				 }
			}
			catch (Exception e) {
				MyLog.custException("FileListFragment", "", e);
			}
			}
			resource_id = MimeTypeResource.getResourceId(mimetype,extension, 2);
			Intent shortcut_content = new Intent();
			shortcut_content.setAction(Intent.ACTION_VIEW);
			shortcut_content.setDataAndType(Uri.fromFile(contextFile), mimetype);
			shortcut_content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut_content);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,contextFile.getName());
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(getActivity(),resource_id));
			getActivity().sendBroadcast(shortcut);
    	}
    }
    
    private static boolean isAudioItem(Context context, String path ){

	String selection = "";
	// A folder matches any audio row whose data path starts with it, and a file must match
	// exactly.
	if(new File(path).isDirectory()){
		selection = MediaStore.Audio.Media.DATA + Utils.getDBStringWithLike(path);
	} else {
		selection = MediaStore.Audio.Media.DATA + " = " + Utils.getDBString(path);
	}

	Cursor c = null;
	boolean isAudioItem = false;
	try {
		c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				new String[] {MediaStore.Audio.Media.DATA}, selection, null, null);  
		if (c == null) {
			return false;

		} else {
			if(c.getCount() > 0){
				isAudioItem = true;        		
			}
		}
	} catch (Exception e) {
		MyLog.custException("FileListFragment", "", e);
	} finally {
		if(c != null){
			if(c.getCount() > 0){
				isAudioItem = true;        		
			}
			c.close();
		}
	}
	return isAudioItem;
    }
    public void DoSearch(String strQuery,Bundle bundle)
    {
    	searchFiles(strQuery, bundle);
    }
    protected void searchFiles(String query,Bundle bundle) {
        MyLog.d("FileListFragment", "searchFiles: mEntryPath = " + mSdCardPath);
        MyLog.d("FileListFragment", "searchFiles: query = " + query);
        Intent intent;
        intent = new Intent(getActivity().getApplicationContext(), FileSearchActivity.class);
        intent.putExtra("keyword", query);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("searchPath", mCurrentPath);
        intent.putExtra("isshowhiden",m_bShowHiden);
        // Cloud searches are started for result 8710 so the picked cloud folder can be opened on
        // return. Local searches need no result.
        if(mDataSourceType.equals(StorageType.TYPE_CLOUD)){
        	startActivityForResult(intent, 8710);
        }else{
			startActivity(intent);
        }
    }
    public void notifyAdapterChange() {
		FilesAdapter adapter = (FilesAdapter) getAdapter();
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
	public void sortCurrentList(FileSortHelper fileSortHelper) {
		FilesAdapter adapter = (FilesAdapter) getAdapter();
		if(adapter != null){
			if(mLocale != null){
				fileSortHelper.setCurLocale(mLocale);
			}
			adapter.sort(fileSortHelper.getComparator());		
		}
	}

	/**
	 * Returns files count of current directory
	 */
	public int getItemCount() {
		// Throws if no adapter has been set yet.
		FilesAdapter adapter = (FilesAdapter) getAdapter();
		return adapter.getCount();
	}
	
	public ArrayList<String> getAllFiles(){
		FilesAdapter adapter = (FilesAdapter) getAdapter();
		ArrayList<String> files = new ArrayList<String>();
		SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
		if(item.type == StorageType.TYPE_CLOUD){
			for(int i = 0; i < adapter.getCount(); i++) {
				files.add(String.valueOf(adapter.getItem(i).mID));			
			}
		}else{
			for(int i = 0; i < adapter.getCount(); i++) {
				files.add(adapter.getItem(i).mPath);			
			}
		}
		return files;
	}
	
	private boolean containIDinCheckIDList(String path){
		synchronized (mCheckItemPathList) {
			return mCheckItemPathList.contains(path);
		}	
	}
	
	private void addItemToCheckItemIDList(String path){
		synchronized (mCheckItemPathList) {
			mCheckItemPathList.add(path);
		}	
	}
	
	private void removeItemFromCheckList(String path){
		synchronized (mCheckItemPathList) {
			mCheckItemPathList.remove(path);
		}	
	}
	
	private void clearCheckedList(){
		synchronized (mCheckItemPathList) {
			mCheckItemPathList.clear();
		}	
	}
	
	private int getCheckItemIDListSize(){
		synchronized (mCheckItemPathList) {
			return mCheckItemPathList.size();	
		}
	}
	
	/**
	 * Returns the live list rather than a copy. Callers that keep it past a clear must clone it,
	 * as onActivityResult does.
	 */
	private ArrayList<String> getCheckedList(){
		synchronized (mCheckItemPathList) {
			return mCheckItemPathList;
		}
	}
	
	/**
	 * Replaces the whole selection. A null list just leaves the selection empty.
	 */
	private void addList2CheckedList(ArrayList<String> list){
		synchronized(mCheckItemPathList){
			mCheckItemPathList.clear();
			if(list == null)
				return;
			mCheckItemPathList.addAll(list);
		}
	}
	
	private boolean isSelectedFileListEmpty(){
		synchronized (mCheckItemPathList) {
			return mCheckItemPathList.isEmpty();
		}
	}
	public ArrayList<String> getSelectedFileList(){
		return getCheckedList();
	}
	
	public boolean isSelectedAll(){
		// An empty folder is never counted as fully selected.
		return (getItemCount() != 0 && getCheckItemIDListSize() == getItemCount());
	}

	public void selectAll(){
		if(((FileManagerApp)mActivity.getApplicationContext()).DEBUG){
			Log.d("fmdebug", "selectAll()");
		}
		ArrayList<String> strFiles=getAllFiles();
		addList2CheckedList(strFiles);
	}
	public void clearSelection(){
		clearCheckedList();
	}
	public boolean onCheckItem(FihFile item, View v) {
		boolean checked = false;		
		// Same key rule as onListItemClick: the cloud id or the local path. Returns the new
		// checked state of the item.
		String path = SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD?String.valueOf(item.mID):item.mCustFileColumns.mPath;
		if(containIDinCheckIDList(path)){
			removeItemFromCheckList(path);
			checked = false;
		}else{
			addItemToCheckItemIDList(path);
			checked = true;
		}	
		return checked;
	}
	
	private int getPathLevel(String path) {
		int iLevel = 0;
		if (!TextUtils.isEmpty(path)) {
			SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
			if (item != null) {
				String root = item.root;//get root path
				if (root != null) {
					String ends = path.substring(root.length());
					if (ends != null && !ends.isEmpty()) {
						String tmpStr[] = ends.split(File.separator);
						if (tmpStr != null)
							iLevel = tmpStr.length - 1;
					}
				}
			}
		}
		// Returns 0 for an empty path, no current spinner item or a null root. Otherwise the level
		// is the number of segments after the root, minus one. For example, root "/sdcard" and
		// path "/sdcard/a/b" leave "/a/b", which splits into ["", "a", "b"] and gives level 2. The
		// path must start with the root, or substring fails or measures the wrong text.
		return iLevel;
	}

	@Override
	public void onPathChanged(String path) {
		MyLog.e("FileListFragment", "path = " + path);
		// Drops one trailing separator so "/sdcard/a/" and "/sdcard/a" give the same level. The
		// length check keeps a bare "/" intact.
		if(path.endsWith(File.separator) && path.length()>1){
			path = path.substring(0,path.length()-1);
		}
		int iLevel = getPathLevel(path);
		if (iLevel >= 0) {			
			if (mIndexList != null && mIndexList.size() > 0) {
				// Trims the history list back to the new depth, then restores the scroll index
				// saved for that level. If the list is shorter than the target level, the history
				// is no longer usable and is reset.
				for (int i = mIndexList.size() - 1; i > iLevel; i--) {
					mIndexList.remove(i);
				}
				
				if (iLevel < mIndexList.size()) {
					m_iIndex = mIndexList.remove(iLevel);
				} else {
					mIndexList.clear();
					m_iIndex = 0;
				}
			}
		} else {
			mIndexList.clear();
			m_iIndex = 0;
		}
		String mapIdPath = null;
		if(SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
			mapIdPath = CloudAgentUtils.mappingIdPath(path,mCurrentPath_ID);
		}
		openDirectory(path,mapIdPath);
	}

	@Override
	public boolean onBackPressed() {
		if(((FileManagerApp)mActivity.getApplicationContext()).DEBUG){
			Log.d("fmdebug", "onBackPressed()");
		}
		boolean back2Parent=true;
		// Back is consumed while files are loading. In selection mode it only cancels the
		// selection. At the root, or on the SD card path, it is passed on to the caller.
		// Everywhere else it opens the parent folder.
		if(m_bFilesLoading){
			back2Parent=false;
		}else if(mOptionMenuState==OptionMenuState.SELECTION){
			doCancel();
			Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
			Statistics.pageStatistics(getActivity(), "file_list_all_view", (short) 131);
			back2Parent=false;
		} else if (isRoot(mCurrentPath)) {
			back2Parent=true;
		} else {
			if (mCurrentPath != null && !mCurrentPath.equals(mSdCardPath)) {
				if(!mIndexList.isEmpty()){
					// Restores the scroll index saved when this folder was entered. An empty
					// history falls back to the top of the list.
					m_iIndex = mIndexList.remove(mIndexList.size()-1);
				} else {
					m_iIndex = 0;
				}
				String parentPath=null;
				// When no id path is known, the root id path is seeded and the parent id passed on
				// is null. Otherwise the parent is derived from the id path the same way the file
				// path's parent is.
				if(mCurrentPath_ID==null){
					mCurrentPath_ID = "/0"+File.separator;
				}
				else{
					parentPath = new File(mCurrentPath_ID).getParent();
				}
				openDirectory(new File(mCurrentPath).getParent(),parentPath);
				back2Parent=false;
			} else {
				back2Parent=true;
			}
		}
		return back2Parent;
	}
	
	@Override
	public void onListItemClick(View view, int position, long id) {
		FihFile file = (FihFile) getAdapter().getItem(position);
		long currenttime = System.currentTimeMillis();
		// A second tap on the same item within 500 ms only refreshes the timestamp and is
		// otherwise ignored. This keeps a double tap from opening a folder twice or from toggling
		// a selection on and off.
		if(mOldFile!=null&&file.toString().equals(mOldFile.toString())&&(currenttime - mOldTime)<500){
			mOldFile = file;
			mOldTime = currenttime;
		}
		else{
			mOldFile = file;
			mOldTime = currenttime;
			if(mOptionMenuState == OptionMenuState.SELECTION ){
				// Cloud items are keyed by their numeric id and local items by their path. The
				// checked list therefore holds ids or paths depending on the current storage type,
				// and every add, remove and lookup must use the same key.
				String path =  SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD?String.valueOf(file.mID):file.mPath;
				if(containIDinCheckIDList(path)){
					removeItemFromCheckList(path);
				}else{
					addItemToCheckItemIDList(path);
				}				
				// Deselecting the last item leaves selection mode automatically.
				if(isSelectedFileListEmpty()){
					setOptionMenuState(OptionMenuState.NORMAL);
				}
				notifyAdapterChange();
				onItemSelectedChange();
			}
			else if(!file.mIsFolder && !file.mIsDisk){// it is a file
				if(((FileManagerApp)mActivity.getApplicationContext()).DEBUG){
					Log.d("fmdebug", "onListItemClick->open file");
				}
				SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
				if (item.type == StorageType.TYPE_LOCAL) {
					mFileOperator.openFile(new File(file.mPath), mFileSortHelper.getSortMethodType(), file.mCustFileColumns.mMIMEType);
				}
				else{
					((FileManager)getActivity()).openCloudFile2(file);
				}
				
			}
			else{
				if(((FileManagerApp)mActivity.getApplicationContext()).DEBUG){
					Log.d("fmdebug", "onListItemClick->open folder");
				}
				// Pushes the clicked position so that going back can restore the scroll position
				// of this level. onBackPressed pops it again.
				m_iIndex = 0;
				mIndexList.add(Integer.valueOf(position));
				
				// Cloud navigation needs an id path even at the top. When none is known yet, the
				// root id path is seeded before the folder id is appended.
				if(mCurrentPath_ID==null){
					mCurrentPath_ID = "/0"+File.separator;
				}
				
				openDirectory(file.mPath,CloudAgentUtils.appendPathId(mCurrentPath_ID,String.valueOf(file.mID)));
			}
		}

	}
	/**
	 * The "path" key is left out entirely when path is null, rather than stored as null.
	 */
	static Bundle buildLoaderArgsBundle(String path){
	            final Bundle args = new Bundle();
	            if(path != null){
	           	 args.putString("path", path);
	            }
	            return args;
	        }
	
    private void pickContanct(int resultCode,Intent result){
		
		if(result != null){
			byte[] bis = null;
			InputStream inputStream;
			try {
				inputStream = new FileInputStream(result.getStringExtra("item"));
				File file = new File(result.getStringExtra("item"));
				// The buffer is sized to the whole file. Integer.parseInt throws
				// NumberFormatException for files of 2 GB or more, and that exception is not
				// caught here.
				bis = new byte[Integer.parseInt(String.valueOf(file.length()))];
				while(inputStream.read(bis)>0);
				inputStream.close();
			} catch (FileNotFoundException e) {
				MyLog.custException("FileListFragment", "", e);
			} catch (IOException e) {
				MyLog.custException("FileListFragment", "", e);
			}
			ContentResolver resolver= getActivity().getApplicationContext().getContentResolver() ;	
			// If the file could not be read, bis is still null when the photo is set.
			Contacts.People.setPhotoData(resolver, result.getData(), bis);
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.fih_file_browser_icon_changed_txt, Toast.LENGTH_SHORT).show();
		}
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		switch(requestCode){
			case 0:
				pickContanct(resultCode,result);
				break;
		case 1:
				if (result != null) {
					try {
						FileOperator.setContactRingtone(getActivity(), result, true);
						ScoringMech.finishTask(0, 1);
					} catch (NullPointerException e) {
						//do nothing
					}
				}
				break;
			case 2:
				if(Activity.RESULT_OK == resultCode) {
					String appid = result.getStringExtra("FETCH_FOLDER_APPID_KEY");
					SpinnerListItem fromSpinnerItem = SpinnerList.getCurrentSpinnerItem();
					SpinnerListItem toSpinnerItem = fromSpinnerItem;
					// Copies the selection before clearing it, so the paste still gets the files
					// that were chosen.
					ArrayList<String> selectedFileList = (ArrayList<String>)getSelectedFileList().clone();
					clearSelection();
					if(mCopyState == CopyState.COPY || mCopyState == CopyState.MOVE){
						openPasteDirectory(fromSpinnerItem, result, mCopyState, appid);
					}
					// An empty app id means the target is the spinner item current after
					// openPasteDirectory has run. Otherwise the spinner item with a matching app
					// id is used. The loop stops with an error toast at the first item that has no
					// app id. If no item matches, the paste goes back to the source item.
					if(TextUtils.isEmpty(appid)){
						toSpinnerItem = SpinnerList.getCurrentSpinnerItem();
                    	doNewPaste(result,fromSpinnerItem,toSpinnerItem,selectedFileList);
					}else{
						List<SpinnerListItem> spinnerListItems = SpinnerList.getSpinnerListItems();
						for(int i = 0;i < spinnerListItems.size();i++){
							if(spinnerListItems.get(i).appid == null) {
							    ToastUtil.showToast(getActivity(), R.string.fih_file_browser_error_illegal_operation);
							    return;
							} else if(spinnerListItems.get(i).appid.equals(appid)) {
							    toSpinnerItem = spinnerListItems.get(i);
								break;
				            }
						}
						doNewPaste(result,fromSpinnerItem,toSpinnerItem,selectedFileList);
					}
				} else {
					doCancel();
				}
				break;
			case 8710:
				if(Activity.RESULT_OK == resultCode) {
					String pathid = result.getStringExtra("CloudDirId");
					String path = result.getStringExtra("CloudDir");
					// Takes both the display path and the id path from the cloud search result,
					// then reloads the list.
					setPath(path);
					mCurrentPath_ID = pathid;
					mCurrentPath = path;
					beginRefreshTask();
				}
				break;
			case 8711:
				if(Activity.RESULT_OK == resultCode) {
					String action = result.getAction();
					if(Intent.ACTION_SEARCH.equals(action)) {
						String strQuery = result.getStringExtra("keywords");
						DoSearch(strQuery,result.getExtras());
					}
				}
				break;
			case 8712:
				if (Activity.RESULT_OK == resultCode) {
				    Uri uri = result.getData();
				    String path=uri.getPath();
                    // The returned tree URI is accepted only when its path ends in ":" (the root
                    // of a volume) and is not the primary storage. Any other choice reopens the SD
                    // card access dialog without saving the URI. The same check guards each
                    // operation below before it is retried.
                    if(!(":".equals((path.substring(path.length()-1)))) || (path.contains("primary"))){
				        DeleteDialog mDeleteFolderDialog = new DeleteDialog();
						mDeleteFolderDialog.getSdCardUriDialog(mActivity, this);
                        break;
				    }
				    Utils.setSdCardUriPreferences(mActivity, uri.toString());
		            mUpdateFileListHandler.sendEmptyMessage(4096);
				}
                break;
            case 8713:
                if (Activity.RESULT_OK == resultCode) {
                    Uri uri = result.getData();
                    String path=uri.getPath();
                    if(!(":".equals((path.substring(path.length()-1)))) || (path.contains("primary"))){
                        DeleteDialog mDeleteFolderDialog = new DeleteDialog();
                        mDeleteFolderDialog.getSdCardUriDialog(mActivity, this,8713);
                        break;
                    }
                    Utils.setSdCardUriPreferences(mActivity, uri.toString());
                    // Clones the selection before the delete so that clearing the checked list
                    // afterwards cannot change what is being deleted.
                    ArrayList<String> selectedFileList = (ArrayList<String>)getSelectedFileList().clone();
                    doDelete(selectedFileList);
                    clearCheckedList();
                    
                }
                break;
            case 8720:
                if (Activity.RESULT_OK == resultCode) {
                    Uri uri = result.getData();
                    String path=uri.getPath();
                    if(!(":".equals((path.substring(path.length()-1)))) || (path.contains("primary"))){
                        DeleteDialog mDeleteFolderDialog = new DeleteDialog();
                        mDeleteFolderDialog.getSdCardUriDialog(mActivity, this,8720);
                        break;
                    }
                    Utils.setSdCardUriPreferences(mActivity, uri.toString());
                    doNewFolder();
                }
                break;
            case 8721:
                if(Activity.RESULT_OK == resultCode) {
                    Uri uri = result.getData();
                    String path=uri.getPath();
                    if(!(":".equals((path.substring(path.length()-1)))) || (path.contains("primary"))){
                        DeleteDialog mDeleteFolderDialog = new DeleteDialog();
                        mDeleteFolderDialog.getSdCardUriDialog(mActivity, this,8721);
                        break;
                    }
                    Utils.setSdCardUriPreferences(mActivity, uri.toString());
                    doRename(mFileName);
                }
                break;
            case 8722:
                if(Activity.RESULT_OK == resultCode) {
		            Uri uri = result.getData();
                    String path=uri.getPath();
                    if(!(":".equals((path.substring(path.length()-1)))) || (path.contains("primary"))){
		                DeleteDialog mDeleteFolderDialog = new DeleteDialog();
		                mDeleteFolderDialog.getSdCardUriDialog(mActivity, this);
                        break;
                    }
                    Utils.setSdCardUriPreferences(mActivity, uri.toString());
                    ArrayList<String> selectedfile = new ArrayList<String>();
                    selectedfile.add(mCurFilePath);
                    doZip(selectedfile);
		        }
		        break;
            case 8723:
                if (Activity.RESULT_OK == resultCode) {
                    Uri uri = result.getData();
                    String path=uri.getPath();
                    if(!(":".equals((path.substring(path.length()-1)))) || (path.contains("primary"))){
                        DeleteDialog mDeleteFolderDialog = new DeleteDialog();
                        mDeleteFolderDialog.getSdCardUriDialog(mActivity, this);
                        break;
                    }
                    Utils.setSdCardUriPreferences(mActivity, uri.toString());  
                    File file=new File(mCurFilePath);
                    doUnzip(file);
                }
			    break;
			case 8724: {
				mUpdateFileListHandler.sendEmptyMessage(7);
				break;
            }
            case 8725: {
                // Deliberately falls through to default. The only effect is the break there.
                ScoringMech.finishTask(0, 1);
            }
			default:
				break;
		}
		
		
	}

}
