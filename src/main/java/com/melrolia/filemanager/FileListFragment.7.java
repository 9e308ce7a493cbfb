package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.ScoringMech.ScoringMech;
import com.melrolia.cloudagent2.shared.CloudServiceProxy;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.CDAUtils;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.log.MyLog;
import com.melrolia.zip.ZipHelper;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class FileListFragment extends ListGridSwitchFragment {
    private Activity mActivity;
	private FileOperator mFileOperator;
    private File mContextFile;
    @SuppressLint("HandlerLeak")
    private Handler mUpdateFileListHandler;
    
    private enum OptionMenuState{
		NORMAL,SELECTION,PASTE_COPY,PASTE_CUT,PASTE_UPLOAD,PASTE_DOWNLOAD,DISK;
	}
    
    /**
     * Opens a dialog to rename the file under the current path. Nothing is opened while
     * FileOperator reports the file system as busy. The rename targets mContextFile, so that must
     * already point at the same entry as oldFileName.
     */
    private void doRename(final String oldFileName) {
        if (FileOperator.getFileSystemBusyFlg()) {
            Toast.makeText(getActivity(), R.string.fih_file_browser_error_filesystem_busy, Toast.LENGTH_SHORT).show();
        } else {
            Context ctx;
            // From API 21 a ContextThemeWrapper gives the dialog its app theme. Older releases
            // borrow the action bar's themed context and force the device-default light theme on
            // it.
            if(CDAUtils.getAndroidSDKVerdion()>=21){
                ctx = new ContextThemeWrapper(getActivity(), R.style.InLifeTheme);
            }else{
                ctx = getActivity().getActionBar().getThemedContext();
                ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
            }
            final View renameView = View.inflate(ctx, R.layout.newfolderview, null);
            final EditText editName = (EditText) renameView.findViewById(R.id.folder_name);
            TextView tvPath = (TextView)renameView.findViewById(R.id.path);
            final TextView tvError = (TextView)renameView.findViewById(R.id.error_log);
           
            editName.setText(oldFileName);
            tvPath.setText("(" + StorageVolumeUtil.getDescriptionPath(getCurrentPath())+")");
            final boolean isFile = new File(getCurrentPath(), oldFileName).isFile();
            if (isFile) {
                // For files only the base name is preselected, so typing keeps the extension. For
                // example, "report.pdf" selects 0..6. A name with no dot is selected whole.
                int stop = oldFileName.lastIndexOf(".");
                if (stop < 0)  {
                    stop = oldFileName.length();
                }
                editName.setSelection(0, stop);
            } else {
               editName.setSelection(0, oldFileName.length());
            }
            
           final android.app.AlertDialog alertDialog = new AlertDialog.Builder(ctx)
            .setTitle(R.string.fih_file_browser_rename_menu_txt)
            .setView(renameView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        String newName = editName.getText().toString().trim().replaceAll("\n", " ");
                        // The file can disappear while the dialog is open, so existence is checked
                        // again at click time rather than when the dialog was built.
                        if(!mContextFile.exists()) {
                        	Toast.makeText(FileListFragment.this.getActivity(), R.string.fih_file_browser_error_file_not_exists_txt, Toast.LENGTH_SHORT).show();
                        } else {
                            if(!Utils.checkFilenameValid(newName)) {
                                Toast.makeText(FileListFragment.this.getActivity(), R.string.fih_file_browser_error_rename_txt,
                                               Toast.LENGTH_SHORT).show();
                            } else if(!oldFileName.equals(editName.getText().toString())) {
                                boolean result = mFileOperator.doRename(FileListFragment.this.getActivity(),mContextFile.getAbsolutePath(),newName);
                                if(result) {
                                    ScoringMech.finishTask(0, 1);
                                    MyLog.e("FileListFragment","rename success");
                                    if (isFile) {
                                        Toast.makeText(
                                                FileListFragment.this.getActivity(),
                                                R.string.file_renamed,Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(
                                                FileListFragment.this.getActivity(),
                                                R.string.folder_renamed,Toast.LENGTH_SHORT).show();
                                    }
                                    FileListResetLoader();
                                }
                            }
                        }
                    }             
                }
                )
            .setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                }
                )
            .create();
            
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING|WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            // The keyboard is requested 300 ms later because the dialog window is not shown and
            // focused yet at this point; calling showSoftInput immediately could do nothing.
            new Handler().postDelayed(new Runnable() {
            	public void run() {
            		InputMethodManager inputmanager = (InputMethodManager)mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            		inputmanager.showSoftInput(editName, 0);
            	}
            }, 300);
            
            alertDialog.show();
            
            // The watcher is attached after show() so getButton(BUTTON_POSITIVE) returns a real
            // button; before show() an AlertDialog has not created its buttons.
            editName.addTextChangedListener(new TextWatcher() {
                

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // An all-blank name disables OK and shows the empty-name error, because the
                    // click handler trims before validating and would act on an empty name.
                    if(editName.getText().toString().trim().length() == 0){
                        ((android.app.AlertDialog) alertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);;
                        editName.setHint(null);
                        tvError.setText(R.string.fih_file_browser_error_empty_name_txt);
                    }else{
                        boolean bValidName = Utils.checkFilenameValid(editName.getText().toString().trim());
                        if(!bValidName){
                            // correctFileName edits the Editable in place, which fires
                            // afterTextChanged again on the corrected text; the toast and 50 ms
                            // vibration only run for the pass that found the bad characters.
                            Utils.correctFileName(s, isFile);
                            Toast.makeText(FileListFragment.this.getActivity(), FileListFragment.this.getString(R.string.fih_file_browser_cannot_contain_characters,getIllegalString()), Toast.LENGTH_LONG).show();                           
                            Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(50);
                        }else{
                            tvError.setText(null);
                            ((android.app.AlertDialog) alertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);;
                        }
                        // The length check runs even after an invalid-character correction, so the
                        // limit is tested against the already corrected text.
                        int iMax = Utils.isMaxFileName(editName.getText().toString().trim());
                        boolean bCorrect = false;
                        if(iMax > 0){
                        	Utils.correctFileName(s,isFile);
                        	bCorrect = true;
                        }
                        iMax = Utils.isMaxFileName(editName.getText().toString().trim());
                        // After trimming, isMaxFileName returning 0 with no correction made, or
                        // below 0 after a correction, shows the max-length message; a positive
                        // value means the name is still over the limit and is trimmed again.
                        if(iMax == 0 && !bCorrect || iMax < 0 && bCorrect){
                        	tvError.setText(R.string.fih_file_browser_reach_max_characters);
                        }
                        
                    }
                }
            });
        }
    }

    /**
     * Asks whether to protect the archive with a password, then starts zipping the given paths. A
     * null password means an unencrypted archive.
     */
    private void doZip(final ArrayList<String> files){
    	Context ctx;
    	if(CDAUtils.getAndroidSDKVerdion()>=21){
            ctx = new ContextThemeWrapper(getActivity(), R.style.ZipTheme);
        }else{
            ctx = getActivity().getActionBar().getThemedContext();
            ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
        }
    	final View view = View.inflate(ctx, R.layout.zip_dialog, null);
        final EditText pw = (EditText)view.findViewById(R.id.compass_pw);
        final CheckBox check_btn = (CheckBox)view.findViewById(R.id.compass_btn);
        final ArrayList<String> zipfiles = files;
        // The password field stays hidden until the checkbox is ticked, and only a ticked box
        // passes the password on.
        pw.setVisibility(View.GONE);
    	
		final android.app.AlertDialog zip_pw = new AlertDialog.Builder(ctx)
				.setTitle(R.string.fih_file_browser_compress_title)
				.setView(view)
				.setPositiveButton(R.string.fih_file_browser_compressbtn_txt,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								InputMethodManager inputMethodManager =(InputMethodManager) mActivity.getApplicationContext()
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);

								String password = null;
								if (check_btn.isChecked()) {
									password = pw.getText().toString();
								}
								mFileOperator.zip(zipfiles,password, mUpdateFileListHandler);
							}
						})

				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
		
		zip_pw.setCanceledOnTouchOutside(false);
		zip_pw.show();
		check_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getApplicationContext()
	                   .getSystemService(Context.INPUT_METHOD_SERVICE);

				// Ticking the box with an empty field disables Compress, so an encrypted archive
				// cannot be created with an empty password. Unticking always re-enables it.
				if (check_btn.isChecked()) {
					MyLog.d("FileListFragment", "Password dialog is visible.");
					pw.setVisibility(View.VISIBLE);
					pw.requestFocus();
					inputMethodManager.showSoftInput(pw,0);
					if (pw.getText().length() == 0) {
						((android.app.AlertDialog) zip_pw).getButton(
								android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					} 
					else {
						((android.app.AlertDialog) zip_pw).getButton(
								android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					}
				} 
				else {
					pw.setVisibility(View.GONE);
					MyLog.d("FileListFragment", "Password dialog is gone.");
					inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
					((android.app.AlertDialog) zip_pw).getButton(
							android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});
		
		pw.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					((android.app.AlertDialog) zip_pw).getButton(
							android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					pw.setHint(null);
				} else if (s.toString().trim().length() == 0) {
					s.delete(0, 1);
					((android.app.AlertDialog) zip_pw).getButton(
							android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					pw.setHint(null);
				} else {
					((android.app.AlertDialog) zip_pw).getButton(
							android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					// Trailing whitespace is stripped one character per edit. Each delete
					// re-enters this watcher, which removes the next one until the text and its
					// trim match.
					if (s.toString().trim().length() != s.length()) {
						int pos = s.length() - 1;
						s.delete(pos, pos + 1);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
		});    	
    }
    
    /**
     * Extracts a .rar or .zip archive. Other extensions are only logged. Only .zip is checked for
     * encryption, and only for an encrypted zip is a password asked for first.
     */
    private void doUnzip(final File file){
    	if (file.isFile()) {
			String path = file.getAbsolutePath();
			int dotIndex = path.lastIndexOf('.');
			if (dotIndex >= 0) {
				// The extension is taken from the last dot of the full path, so a dot in a
				// directory name with none in the file name gives a long, non-matching
				// "extension".
				String extension = path.substring(dotIndex,path.length());
				if (".rar".equalsIgnoreCase(extension)) {
					mFileOperator.unzip(file, null, mUpdateFileListHandler,null,ZipHelper.UnCompressType.NORMAL);
				} else if (".zip".equalsIgnoreCase(extension)) {
					try {
						ZipFile zipFile = new ZipFile(path);
						if (zipFile.isEncrypted()) {
							Context ctx;
							if (CDAUtils.getAndroidSDKVerdion()>=21) {
								ctx = new ContextThemeWrapper(getActivity(),R.style.InLifeTheme);
							}else {
								ctx = getActivity().getActionBar().getThemedContext();
								ctx.setTheme(android.R.style.Theme_DeviceDefault_Light);
							}
							final View view = View.inflate(ctx,com.melrolia.filemanager.R.layout.unzip_dialog,null);
							final EditText pw = (EditText) view.findViewById(R.id.uncompass_pw);
							final File Unzipfile = file;
							final android.app.AlertDialog unzip_pw = new AlertDialog.Builder(ctx)
													.setTitle(R.string.fih_file_browser_uncompress_title).setView(view)
													.setPositiveButton(R.string.fih_file_browser_uncompressbtn_txt,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog,int which) {
															InputMethodManager inputMethodManager =(InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
															inputMethodManager.hideSoftInputFromWindow(pw.getWindowToken(), 0);
															String password = pw.getText().toString();
															mFileOperator.unzip(Unzipfile,password,mUpdateFileListHandler,null,ZipHelper.UnCompressType.NORMAL);
														}
													}).setNegativeButton(android.R.string.cancel,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog,int which) {}
													}).create();
							
							unzip_pw.setCanceledOnTouchOutside(false);
							unzip_pw.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING|WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
							unzip_pw.show();
							((android.app.AlertDialog) unzip_pw).getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
							pw.addTextChangedListener(new TextWatcher() {
								@Override
								public void afterTextChanged(Editable s) {
									if (s.length() == 0) {
										((android.app.AlertDialog) unzip_pw).getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
										pw.setHint(null);
									} else if (s.toString().trim().length() == 0) {
										s.delete(0, 1);
										((android.app.AlertDialog) unzip_pw).getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
										pw.setHint(null);
									} else {
										((android.app.AlertDialog) unzip_pw).getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
										if (s.toString().trim().length() != s.length()) {
											int pos = s.length() - 1;
											s.delete(pos, pos + 1);
										}
									}
								}

								@Override
								public void beforeTextChanged(CharSequence s,int start, int count, int after) {}

								@Override
								public void onTextChanged(CharSequence s,int start, int before, int count) {}
							});
						} else {
							mFileOperator.unzip(file, null, mUpdateFileListHandler,null,ZipHelper.UnCompressType.NORMAL);
						}
					} catch (ZipException eZipException) {
						MyLog.custException("FileListFragment", "", eZipException);
						MyLog.e("FileListFragment", "ZipException-unzip_error: "+ eZipException.getMessage());
						// Only the "zip headers not found" message is shown to the user as an
						// invalid archive. Other ZipExceptions are just logged, with no toast.
						if (eZipException.getMessage().indexOf("zip headers not found") != -1) {
							MyLog.e("FileListFragment","invalid compressed file");
							Toast.makeText(getActivity(),R.string.fih_file_browser_error_invalid_compress_file,Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						MyLog.custException("FileListFragment", "", e);
						MyLog.e("FileListFragment", "Exception-unzip_error: "+ e.getMessage());
						Toast.makeText(getActivity(),R.string.fih_file_browser_error_gen_operation,Toast.LENGTH_SHORT).show();
					}
				} else {
					MyLog.e("FileListFragment", "Unsupport file format");
				}
			}
    	}
    }
         
    public void doSelectAll() {	    	
		selectAll();
		
		if(((FileManagerApp)mActivity.getApplicationContext()).DEBUG)
			Log.d("gengqiang", "doSelectAll()->checked_item_size= " + getCheckItemIDListSize());
		
		// The selection menu state is only entered when something was actually selected.
		// onItemSelectedChange still runs either way so listeners see the result.
		if(getCheckItemIDListSize() > 0){
			setOptionMenuState(OptionMenuState.SELECTION);
			notifyAdapterChange();
		}

        onItemSelectedChange();
	}
    
    /**
     * Moves cloud entries whose ids are given as decimal strings into the folder id in toPath. A
     * non-numeric id throws NumberFormatException on the worker thread, which is not caught here.
     */
    private void doMoveAsync2(final String toPath,final SpinnerListItem fromSpinnerItem,final ArrayList<String> selectedFileList) {
        forceShowLoaderProgressDialog();
        new Thread() {
            public void run() {
                 boolean isNeedDismiss = false;
                // Moving a folder into itself is refused with message 8 instead of calling the
                // service.
                if(FileOperator.isPathsInSelf(selectedFileList,toPath)){
                    mUpdateFileListHandler.sendEmptyMessage(8);
                    isNeedDismiss = true;
                }else{
                    long[] fileListsId = new long[selectedFileList.size()];
                    for (int i = 0; i < selectedFileList.size(); i++) {
                        String file = selectedFileList.get(i);
                        Log.d("florence","doMoveAsync2 file="+file);
                        fileListsId[i] = Long.parseLong(file);
                    }
                    try {
                        new CloudServiceProxy(FileListFragment.this.getActivity().getApplicationContext()).reqMoveFile(
                                fromSpinnerItem.appid, fileListsId, Long.parseLong(toPath));
                    } catch (RemoteException e) {
                        isNeedDismiss = true;
                    }
                }
                // Message 7 is always sent. The progress dialog is dismissed here only on the
                // refused or failed paths; after a request is sent it stays up, for later handling
                // to close.
                mUpdateFileListHandler.sendEmptyMessage(7);
                if(isNeedDismiss){
                    dismissLoaderProgressDialog();
                }
            }
        }.start();

	}
    
    /**
     * Runs the cloud rename off the main thread because the service call is a remote binder call.
     * Failures are only printed.
     */
    private void doRenameAsync(final String appid,final long fileID,final String newName) {
        final String fAppid = appid;
	        final long fFileID = fileID;
	        final String fNewName = newName;
	        new Thread(){
	            public void run() {  
	                try {
	                    new CloudServiceProxy(FileListFragment.this.getActivity().getApplicationContext()).reqRenameFile(
	                            fAppid, fFileID, fNewName);
	                } catch (RemoteException e) {
	                    e.printStackTrace();
	                }
	            };
	        }.start();
	}

    /**
     * Downloads cloud files by id into the local toPath. Message 7 is sent and the progress dialog
     * dismissed whether or not the request succeeded.
     */
    private void doDownloadAsync(final String toPath,final SpinnerListItem fromSpinnerItem,final ArrayList<String> selectedFileList) {
        forceShowLoaderProgressDialog();
        new Thread(){
            public void run() {
                long[] transformedList = new long[selectedFileList.size()];
                for (int i = 0; i < selectedFileList.size(); i++) {
                    transformedList[i] = Long.parseLong(selectedFileList.get(i));
                }
                try {
                    new CloudServiceProxy(FileListFragment.this.getActivity().getApplicationContext()).reqDownloadMultiFiles(
                            fromSpinnerItem.appid, transformedList, toPath,true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mUpdateFileListHandler.sendEmptyMessage(7);
                dismissLoaderProgressDialog();
            };
        }.start();
	}

    /**
     * Uploads local paths into the cloud folder whose numeric id is toPath. Parse or remote errors
     * are printed, and the list refresh and dismissal still happen.
     */
    private void doUploadAsync(final String appid,final String toPath,final ArrayList<String> selectedFileList) {
        forceShowLoaderProgressDialog();
        new Thread() {
            public void run() {
                try {
                    String[] fileLists = new String[selectedFileList.size()];
                    for (int i = 0; i < selectedFileList.size(); i++) {
                        fileLists[i] = selectedFileList.get(i);
                    }
                    new CloudServiceProxy(FileListFragment.this.getActivity().getApplicationContext()).reqUploadMultiFiles(appid,
                            fileLists, Long.parseLong(toPath),true);
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                mUpdateFileListHandler.sendEmptyMessage(7);
                dismissLoaderProgressDialog();
            };
    	}.start();
	}
    
    /**
     * The move flag must be set before the list is copied and the paste thread started, because
     * PasteThread reads it back through isMoveState().
     */
    private void doLocalPaste(String path, boolean isMove, ArrayList<String> selectedfilelist) {
        mFileOperator.SetMove(isMove);
        mFileOperator.copyFileList(selectedfilelist);
        mFileOperator.PasteThread(path, mFileOperator.isMoveState(), mUpdateFileListHandler);
        notifyAdapterChange();
        setOptionMenuState(OptionMenuState.NORMAL);
   	}
	
    /**
     * Variant for a target reached through a DocumentFile tree, such as a removable SD card.
     * isNeedDelSdCardFile is passed through to the paste thread.
     */
    private void doLocalPaste(String path, DocumentFile pickedDir,boolean isNeedDelSdCardFile, boolean isMove, ArrayList<String> selectedfilelist) {
        mFileOperator.SetMove(isMove);
        mFileOperator.copyFileList(selectedfilelist);
        mFileOperator.PasteThread(path, pickedDir,isNeedDelSdCardFile, mFileOperator.isMoveState(),mUpdateFileListHandler);
        notifyAdapterChange();
        setOptionMenuState(OptionMenuState.NORMAL);
	}
 
    /**
     * Like doUploadAsync but without showing a progress dialog first. Message 8709 is sent only
     * when the request went out without an exception, while 7 and the dismissal always follow.
     */
    private void doCloudPaste(final String appid, final ArrayList<String> selectedfilelist, final String toPath){
        new Thread() {
        	public void run() {
            	try {
            		String[] fileLists = new String[selectedfilelist.size()];
            		for (int i = 0; i < selectedfilelist.size(); i++) {
            			fileLists[i] = selectedfilelist.get(i);
            		}
            		new CloudServiceProxy(FileListFragment.this.getActivity().getApplicationContext()).reqUploadMultiFiles(appid,
            			fileLists, Long.parseLong(toPath),true);
            		mUpdateFileListHandler.sendEmptyMessage(8709);
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
            	mUpdateFileListHandler.sendEmptyMessage(7);
            	dismissLoaderProgressDialog();
            };
    	}.start();
    }
    
    /**
     * Local storage uses the file-list delete dialog. Every other storage type goes to the cloud
     * delete dialog with the current spinner item and its type.
     */
    private void doDelete(ArrayList<String> filesList){
    	StorageType type = SpinnerList.getCurrentSpinnerItemType();
    	if (type == StorageType.TYPE_LOCAL){
    		DeleteDialog delete = new DeleteDialog();
    		delete.addFileListDeleteDialog(mActivity, FileListFragment.this, filesList, getMyFileOperator(),mUpdateFileListHandler);
    	}else{
    		DeleteDialog delete = new DeleteDialog();
    		if (type == StorageType.TYPE_CLOUDAGENT_BAIDU){
    			delete.addCloudDeleteDialog(SpinnerList.getCurrentSpinnerItem(), mActivity, filesList, null,mUpdateFileListHandler, type);
    		}else{
    			delete.addCloudDeleteDialog(SpinnerList.getCurrentSpinnerItem(), mActivity, filesList, null,mUpdateFileListHandler, type);
    		}
    	}
    }
    
}
