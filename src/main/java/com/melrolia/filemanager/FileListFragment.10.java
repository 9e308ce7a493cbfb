package com.melrolia.filemanager;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.statistics.Statistics;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileListFragment extends ListGridSwitchFragment {
    private static final boolean DEBUG = true;
    private Activity mActivity;
	private FileManagerApp mMyAP;
	private WeakReference<Activity> mRefActivity;
	private StorageType mDataSourceType;

	private enum OptionMenuState {
		NORMAL, SELECTION, PASTE_COPY, PASTE_CUT, PASTE_UPLOAD, PASTE_DOWNLOAD, DISK
	};

    private OptionMenuState mOptionMenuState;

	private class FilesAdapter extends ArrayAdapter<FihFile> {
		private long mAdapterDataId = 0L;
		private final LayoutInflater mInflater;

		public FilesAdapter(Context context) {
			super(context, R.layout.list_item_icon_text);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(List<FihFile> data) {
			// A new timestamp marks each data set, and the adapter clears before adding. A null
			// list leaves the adapter empty.
			mAdapterDataId = System.currentTimeMillis();
			clear();
			if (data != null) {
				addAll(data);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The list and grid modes use different layouts, so a recycled view is expected to
			// come from the same mode.
			return getListGridMode() == ListGridEnum.LIST ? getListView(position, convertView, parent)
					: getGridView(position, convertView, parent);
		}

		private View getListView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(R.layout.list_item_icon_text, parent, false);
			}

			final FihFile f = (FihFile) getItem(position);

			String file_path = "";
			// Cloud items are identified by their numeric ID and all others by path. The same key
			// is used as the row tag and for checked-state lookups, so both must follow the same
			// rule.
			if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
				file_path = String.valueOf(f.mID);
			} else {
				file_path = f.mCustFileColumns.mPath;
			}

			if (f != null) {
				v.setTag(file_path);
			}
			final CheckBox cb = (CheckBox) v.findViewById(R.id.check_icon);
			final ImageView image = (ImageView) v.findViewById(R.id.icon);
			final TextView text = (TextView) v.findViewById(R.id.name);
			final ImageView menu_key = (ImageView) v.findViewById(R.id.menu_key);

			Paint.FontMetrics fm = text.getPaint().getFontMetrics();
			// This is the height of one text line with 2 pixels of padding. For example, top -30
			// and descent 8 give 38 + 2 = 40, so the enlarged row below is 80 pixels high.
			int h = (int) Math.ceil(fm.descent - fm.top) + 2;
			// With an enlarged font on older releases the row gets room for two lines
			if (getActivity() != null && Utils.getFontScale(getActivity()) > 1.0f && CDAUtils.getAndroidSDKVerdion() < 21) {
				LinearLayout linear_item = (LinearLayout) v.findViewById(R.id.linear);
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, h * 2);

				linear_item.setLayoutParams(layoutParams);
			}
			// Checked state is always reassigned because convertView may carry a previous item's
			// state.
			if (getCheckItemIDListSize() > 0 && containIDinCheckIDList(file_path)) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
			// The checkbox carries the FihFile itself, while the row tag carries only the key
			// string. The click handler reads the file from the checkbox tag.
			cb.setTag(f);
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Checks are frozen while a copy or cut paste is pending, so the set being
					// pasted cannot change.
					if (mOptionMenuState == OptionMenuState.PASTE_COPY || mOptionMenuState == OptionMenuState.PASTE_CUT) {
						return;
					}
					CheckBox cb_ = (CheckBox) view;
					assert null != cb_ && null != cb_.getTag();
					FihFile file = (FihFile) cb_.getTag();
					// onCheckItem returns true when the item is now checked. The first check of a
					// selection switches the page statistics and enters SELECTION. Clearing the
					// last check switches them back and returns to NORMAL.
					if (onCheckItem(file, view)) {
						cb_.setChecked(true);
						if (mOptionMenuState != OptionMenuState.SELECTION) {
							Statistics.pageEnd(getActivity(), "file_list_all_view", (short) 131);
							Statistics.pageStatistics(getActivity(), "file_select_view", (short) 138);
						}

						setOptionMenuState(OptionMenuState.SELECTION);
						// A full redraw is needed because entering or leaving selection changes
						// the visibility of every row's menu key.
						notifyDataSetChanged();
					} else {
						cb_.setChecked(false);
						if (getCheckItemIDListSize() == 0) {
							Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
							Statistics.pageStatistics(getActivity(), "file_list_all_view", (short) 131);
							setOptionMenuState(OptionMenuState.NORMAL);
							notifyDataSetChanged();
						}
					}
					onItemSelectedChange();
				}
			});
			if (f.mIsDisk) {
				image.setImageResource(R.drawable.ic_type_disc);
			} else if (f.mIsFolder) {
				image.setImageResource(R.drawable.ic_type_folder_l);
			} else {
				String mime = f.mCustFileColumns.mMIMEType;
				String extension = FileUtils.getExtFromFilename(f.mPath);
				// The third argument is 0 for list rows. The grid passes 1 for the same lookup.
				int resource_id = MimeTypeResource.getResourceId(mime, extension, 0);
				// The type icon is set first so a recycled row never shows the previous item's
				// thumbnail while a load is pending or when no thumbnail applies.
				image.setImageResource(resource_id);
                   
				Bitmap cacheBMP = null;
                if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG)
				Log.d("jdoe", "!!!!!!!!!SetImageBitmapThread->type= " + f.mCustFileColumns.mMediaType);
				if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG)
				Log.d("jdoe", "#########SetImageBitmapThread->path= " + f.mCustFileColumns.mPath);
				switch (f.mCustFileColumns.mMediaType) {
                      case 1:
                    	  // The cache lookup takes path, modified time and size, so a changed file
                    	  // does not match an older thumbnail.
                    	  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                          if(cacheBMP != null){
                        	  Log.d("jdoe","cacheBMP != null");
                              image.setImageBitmap(cacheBMP);
                          }else{
                        	  Log.d("jdoe","cacheBMP == null");
                        	  if (getMyViewState() == 0) {
   								ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
   								fileArray.add(f);
   								// Thumbnails are requested only while getMyViewState() is 0.
   								// Otherwise the row keeps the type icon, and the next bind after
   								// the state returns to 0 requests the thumbnail again. The serial
   								// executor runs one load at a time, in request order.
   								new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
   							}
                          }
                          break;
                      case 3:
                    	  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                          if(cacheBMP != null){
                        	  image.setImageBitmap(cacheBMP);
                          }else{   
                        	  if (getMyViewState() == 0) {
  								ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
  								fileArray.add(f);
  								new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);} 
                          }
                          break;
                      default:                    	  
                    	  if (mime != null){
                        	  if(mime.toLowerCase(Locale.US).startsWith("image/")){
                        		  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                                  if(cacheBMP != null){
                                	  image.setImageBitmap(cacheBMP);
                                  }else{
                                 	  if (getMyViewState() == 0) {
              								ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
              								fileArray.add(f);
              								new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
              							}
                                  }                            
                        	  }
                        	  else if (mime.toLowerCase(Locale.US).startsWith("video/")){                        		  
                                  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                                  if(cacheBMP != null){
                                	  image.setImageBitmap(cacheBMP);
                                  }else{
                                	  // Video thumbnails are loaded in the list only for local and
                                	  // LAN agent sources. Any other source keeps the generic type
                                	  // icon.
                                	  if (getMyViewState() == 0 && (mDataSourceType == StorageType.TYPE_LOCAL || mDataSourceType == StorageType.TYPE_CLOUDAGENT_LAN)) {
                  						ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
                  						fileArray.add(f);
                  						new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                  					}
                                  }
 
                        	  } 
                        	  else if (mime.equalsIgnoreCase("application/vnd.android.package-archive") 	
                        			  ||extension.equalsIgnoreCase("apk")){                        		  
                        		  // Rewriting the MIME type on the shared FihFile means a file
                        		  // matched only by its "apk" extension is treated as a package
                        		  // from here on, including by later binds and by the thumbnail
                        		  // task.
                        		  f.mCustFileColumns.mMIMEType = "application/vnd.android.package-archive";

                                  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                                  if(cacheBMP != null){
                                	  image.setImageBitmap(cacheBMP);
                                  }else{
                                	  // Package icons are extracted only for local sources. Other
                                	  // sources keep the MIME icon set just above.
                                	  if (getMyViewState() == 0 && mDataSourceType == StorageType.TYPE_LOCAL) {
                  						ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
                  						fileArray.add(f);
                  						new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                  					}
                                  }   
                        	  }
                    	  }
                    	  break;
				}
			}
			text.setText(f.mName);
			menu_key.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewParent menu_kay_parent = view.getParent();
					// The context menu opens for the row's menu key through its parent view.
					menu_kay_parent.showContextMenuForChild(view);
				}
			});
			// Root entries cannot be checked and have no menu, so they are always excluded from
			// selection.
			if (isRoot(f.mPath)) {
				cb.setVisibility(View.GONE);
				menu_key.setVisibility(View.GONE);

				// Storage roots show the volume name instead of the folder name
				String folder_name = text.getText().toString();
				// A mount point shows its volume description, and the fixed names "sdcard" and
				// "sdcard2" map to string resources. This relies on text already holding f.mName
				// from the line above.
				if (StorageVolumeUtil.isMountPoint(f.mPath)) {
					text.setText(StorageVolumeUtil.getVolumeDescription(f.mPath));
				} else if (folder_name.equals("sdcard")) {
					text.setText(R.string.phone_memory);
				} else if (folder_name.equals("sdcard2")) {
					text.setText(R.string.internal_memory);
				} else {
					MyLog.e("FileListFragment", "...");
				}
			} else {
				cb.setVisibility(View.VISIBLE);
				// While any item is checked, the per-row menu key is hidden on every non-root row.
				if (getCheckItemIDListSize() > 0) {
					menu_key.setVisibility(View.GONE);
				} else {
					menu_key.setVisibility(View.VISIBLE);
				}
			}
			// Disk entries come last so they override the visibility set above. INVISIBLE rather
			// than GONE keeps the row layout aligned.
			if (f.mIsDisk) {
				cb.setVisibility(View.INVISIBLE);
				cb.setEnabled(false);
				menu_key.setVisibility(View.GONE);
			}
			return v;
		}

		private View getGridView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(R.layout.grid_item_icon_text, parent, false);
			}

			final FihFile f = (FihFile) getItem(position);

			String file_path = "";
			// Same key rule as the list row: cloud uses the ID and everything else uses the path.
			if (SpinnerList.getCurrentSpinnerItem().type == StorageType.TYPE_CLOUD) {
				file_path = String.valueOf(f.mID);
			} else {
				file_path = f.mCustFileColumns.mPath;
			}

			if (f != null) {
				v.setTag(file_path);
			}

			final CheckBox cb = (CheckBox) v.findViewById(R.id.check_icon);
			final ImageView image = (ImageView) v.findViewById(R.id.icon);
			final TextView text = (TextView) v.findViewById(R.id.name);
			final ImageView menu_key = (ImageView) v.findViewById(R.id.menu_key);
			
			if (getCheckItemIDListSize() > 0 && containIDinCheckIDList(file_path)) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
			cb.setTag(f);
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Same rule as the list row: checks are ignored while a copy or cut paste is
					// pending.
					if (mOptionMenuState == OptionMenuState.PASTE_COPY || mOptionMenuState == OptionMenuState.PASTE_CUT) {
						return;
					}
					CheckBox cb_ = (CheckBox) view;
					assert null != cb_ && null != cb_.getTag();
					FihFile file = (FihFile) cb_.getTag();
					if (onCheckItem(file, view)) {
						cb_.setChecked(true);
						if (mOptionMenuState != OptionMenuState.SELECTION) {
							Statistics.pageEnd(getActivity(), "file_list_all_view", (short) 131);
							Statistics.pageStatistics(getActivity(), "file_select_view", (short) 138);
						}

						setOptionMenuState(OptionMenuState.SELECTION);
						notifyDataSetChanged();
					} else {
						cb_.setChecked(false);
						if (getCheckItemIDListSize() == 0) {
							Statistics.pageEnd(getActivity(), "file_select_view", (short) 138);
							Statistics.pageStatistics(getActivity(), "file_list_all_view", (short) 131);
							setOptionMenuState(OptionMenuState.NORMAL);
							notifyDataSetChanged();
						}
					}
					onItemSelectedChange();
				}
			});
			if (f.mIsDisk) {
				image.setImageResource(R.drawable.ic_type_disc);
			} else if (f.mIsFolder) {
				image.setImageResource(R.drawable.ic_type_folder);
			} else {
				String mime = f.mCustFileColumns.mMIMEType;
				String extension = FileUtils.getExtFromFilename(f.mPath);
				int resource_id = MimeTypeResource.getResourceId(mime, extension, 1);
				image.setImageResource(resource_id);
				Bitmap cacheBMP = null;
				switch (f.mCustFileColumns.mMediaType) {
                      case 1:
                    	  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                          if(cacheBMP != null){
                        	  image.setImageBitmap(cacheBMP);
                          }else{
                        	  if (getMyViewState() == 0) {
  								ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
  								fileArray.add(f);
  								new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
  							}
                          }
                          break;
                      case 3:
                    	  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                          if(cacheBMP != null){
                        	  image.setImageBitmap(cacheBMP);
                          }else{   
                        	  if (getMyViewState() == 0) {
  								ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
  								fileArray.add(f);
  								new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);} 
                          }
                          break;
                      default:                    	  
                    	  if (f.mCustFileColumns.mMIMEType != null){
                        	  if(f.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("image/")){
                        		  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                                  if(cacheBMP != null){
                                	  image.setImageBitmap(cacheBMP);
                                  }else{
                                 	  if (getMyViewState() == 0) {
              								ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
              								fileArray.add(f);
              								new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
              							}
                                  }                             
                        	  }
                        	  else if (f.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("video/")){                        		  
                                  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                                  if(cacheBMP != null){
                                	  image.setImageBitmap(cacheBMP);
                                  }else{
                                	  // Unlike the list row, the grid loads video thumbnails only
                                	  // for local sources, so LAN agent videos keep the type icon
                                	  // in grid mode.
                                	  if (getMyViewState() == 0 && mDataSourceType == StorageType.TYPE_LOCAL) {
                  						ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
                  						fileArray.add(f);
                  						new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                  					}
                                  }
 
                        	  } 
                        	  else if (f.mCustFileColumns.mMIMEType.equalsIgnoreCase("application/vnd.android.package-archive")){                        		  
                        		  cacheBMP = mMyAP.getBitmapFromMemCache(f.mCustFileColumns.mPath,f.mModified,f.mSize);
                                  if(cacheBMP != null){
                                	  image.setImageBitmap(cacheBMP);
                                  }else{
                                	  if (getMyViewState() == 0 && mDataSourceType == StorageType.TYPE_LOCAL) {
                  						ArrayList<FihFile> fileArray = new ArrayList<FihFile>();
                  						fileArray.add(f);
                  						new SetImageBitmapThread(getActivity(), fileArray,false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                  					}
                                  }   
                        	  }
                    	  }                    	                   	
                    	   break;
				}
			}
			text.setText(f.mName);
			menu_key.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewParent menu_kay_parent = view.getParent();
					menu_kay_parent.showContextMenuForChild(view);
				}
			});
			if (getCheckItemIDListSize() > 0) {
				menu_key.setVisibility(View.GONE);
			} else {
				menu_key.setVisibility(View.VISIBLE);
			}
			if (f.mIsDisk) {
				cb.setVisibility(View.INVISIBLE);
				cb.setEnabled(false);
				menu_key.setVisibility(View.GONE);
			}
			return v;
		}
	}

	/**
	 * Loads the listing off the UI thread. Local items are read from params[0], cloud items from
	 * the cloud database, and any other type yields an empty list. The activity is held weakly so
	 * the task does not keep it alive.
	 */
	class LocalRefreshTask extends AsyncTask<String, Void, List<FihFile>> {
		private static final String TAG = "LocalRefreshTask";
		private SpinnerListItem mItem = null;
		private WeakReference<Activity> mRefActivity = null;

		public LocalRefreshTask(SpinnerListItem item, Activity activity) {
			mItem = item;
			mRefActivity = new WeakReference<Activity>(activity);
		}

		@Override
		protected void onPreExecute() {
			MyLog.d(TAG, "onPreExecute");
		}

		@Override
		protected List<FihFile> doInBackground(String... params) {
            if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG)
			Log.i("jdoe", "LocalRefreshTask->doInBackground");
			List<FihFile> fileList;
			MyLog.d(TAG, "Open:" + params[0]);
			// A missing item gives an empty list instead of failing, and the result is still
			// passed to endRefreshTask.
			if (null == mItem) {
				MyLog.e(TAG, "SpinnerListItem is NULL!");
				fileList = new ArrayList<FihFile>();
			} else {
				switch (mItem.type) {
					case TYPE_LOCAL:
						fileList = (null == params) ? new ArrayList<FihFile>() : getFilesFromLocal(params[0]);
						break;
					case TYPE_CLOUD:
						fileList = getFileListFromCloudDB2(mRefActivity, mItem, params[0]);
						break;
					default:
						fileList = new ArrayList<FihFile>();
						break;
				}
			}
			return fileList;
		}

		@Override
		protected void onPostExecute(List<FihFile> result) {
            if (((FileManagerApp) mActivity.getApplicationContext()).DEBUG)
			Log.i("asmith", "LocalRefreshTask->onPostExecute");
			MyLog.d(TAG, "onPostExecute");
			// Runs on the UI thread and passes the result, never null, together with the item it
			// was loaded for.
			endRefreshTask(result, mItem);
		}

	}

}
