/*
 * Compresses files into a zip archive with zip4j, and extracts zip archives (with zip4j) or rar
 * archives (with junrar) in the background. Progress is shown in a CommonDlgFragment dialog, and
 * the outcome is reported through toasts and Handler messages. ZipTask and UnzipTask are the entry
 * points. Each constructor opens the progress dialog and sets the busy flag; doInBackground picks
 * the output paths and calls zip, unZipengine or unrar; onPostExecute maps the integer result,
 * then dismisses the dialog and clears the cancel and busy flags. Output paths and the rar
 * progress total live in static fields that the engines write and onPostExecute reads, and the
 * engine loops poll FileOperator's cancel flag.
 */
package com.melrolia.zip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.melrolia.filemanager.CommonDlgFragment;
import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.FileOperator;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.filescanner.FileDataBase;
import com.melrolia.filemanager.filescanner.UpdateItem;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.log.MyLog;

import com.github.junrar.Archive;
import com.github.junrar.UnrarCallback;
import com.github.junrar.Volume;
import com.github.junrar.exception.RarException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.exception.ZipExceptionConstants;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * All fields are static and shared by both tasks and all engines, so the paths written by one run
 * stay valid only until the next run overwrites them.
 */
public class ZipHelper {
	private static final String TAG="ZipHelper";
	private static final boolean DEBUG = true;
	/**
	 * Absolute path of the folder being extracted into, set by unZipengine and unrar before
	 * extraction starts. UnzipTask.onPostExecute reads it for the preview message, the folder scan
	 * and cleanup after a cancel; unZipengine also reads it when cleaning up after a wrong
	 * password.
	 */
	private static String mUncompressPath = "";
	/**
	 * Free .zip path chosen by ZipTask.doInBackground. zip() deletes it on cancel, and
	 * onPostExecute queues it for the file database or removes its media-store row.
	 */
	private static String mCompressedFilePath = "";
	/**
	 * Holds the source path without its extension first, then the final .zip path. The zip()
	 * parameter of the same name hides this field inside that method.
	 */
	private static String destZip = "";
	/**
	 * Name of the newest output, sent as the obj of a handler message. It is the extraction folder
	 * name when unZipengine runs a non-preview extraction, and the archive name after a successful
	 * compress.
	 */
	private static String mNewFileName = null;

	/**
	 * Total unpacked byte count used to scale rar progress. It is reset in the UnzipTask
	 * constructor, summed by calcTotalwork and scaled in volumeProgressChanged.
	 */
	private static long mRarTotalWork = 0;
	/**
	 * Holds only preview extractions; UnzipTask clears it before each preview.
	 */
	public static final String FileManager_Temp_Dir = Constants.FILEMANAGER_HIDEN_PATH+File.separator+"ziptemp";
	/**
	 * Result codes returned by the engines and switched on in both onPostExecute methods. Code 7
	 * comes only from unrar, when an archive yields no file headers.
	 */
	private static final int RESULT_SUCCESS = 0;
	private static final int RESULT_WRONG_PASSWORD = 1;
	private static final int RESULT_LOW_MEMORY = 2;
	private static final int RESULT_WRONG_PARAMETER = 3;
	private static final int RESULT_OPERATION_FAIL = 4;
	private static final int RESULT_FILE_NAME_TOO_LONG = 5;
	private static final int RESULT_CANCELLED = 6;
	private static final int RESULT_FAILED_INVALID_COMPRESS_FILE = 7;
	
	/**
	 * NORMAL extracts every entry into a new sibling folder. MULTIPLE extracts only the entries
	 * named in the file list, or entries under a named folder. PREVIEW extracts the first listed
	 * entry into the temp directory.
	 */
	public enum UnCompressType{
		NORMAL,
		MULTIPLE,
		PREVIEW,
	}
	
	/**
	 * Adds each path from index 1 of source to the archive destZip, one zip4j run per path, and
	 * waits on the progress monitor after each run before starting the next. It returns at the
	 * first result other than success. For source = [pw, "/a", "/b"], fileNum is 2, so "/a" and
	 * then "/b" are added. A list holding only the password skips the loop, so the result stays
	 * RESULT_OPERATION_FAIL.
	 */
	public static int zip(ArrayList<String> source,String pw,String destZip){
		int result = RESULT_OPERATION_FAIL;
		int fileNum;
		String currentFilePath;
		boolean isZipFileExist = false;
		if (source == null) {
			MyLog.e(TAG, "null file");
			return RESULT_WRONG_PARAMETER;
		}
		// entry 0 holds the password, the files to add start at index 1
		fileNum = source.size() - 1;
		for (int i = 1; i <= fileNum; i++) {
			currentFilePath = source.get(i);
			try {
				// The archive is reopened on each pass, so entries written by earlier passes are
				// already in destZip when the next path is added.
				ZipFile zipFile = new ZipFile(destZip);
				// In thread mode addFile and addFolder return at once while zip4j works on its own
				// thread; the polling loop below waits for that work to end.
				zipFile.setRunInThread(true);
				ZipParameters parameters = new ZipParameters();
				parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
				parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
				if (pw != null) {
					parameters.setEncryptFiles(true);
					parameters
							.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
					parameters.setPassword(pw);
				}
				File file = new File(currentFilePath);
				if (file.isDirectory()) {
					zipFile.addFolder(file, parameters);
				} else
					zipFile.addFile(file, parameters);
				ProgressMonitor proMonitor = zipFile.getProgressMonitor();
				int oldper = 0;
				long totalWork = proMonitor.getTotalWork();
				MyLog.d(TAG, "totalWork:" + totalWork);
				// With encryption the reported total is halved before it becomes the dialog's
				// maximum; for example, 2000 becomes 1000.
				if (pw != null) {
					totalWork = totalWork / 2;
				}
				CommonDlgFragment.updateProgress(0, totalWork);
				
				// Busy-waits on the monitor. The cancel flag is checked on every pass, and
				// cancelAllTasks makes the run end with RESULT_CANCELLED.
				while (proMonitor.getState() == ProgressMonitor.STATE_BUSY) {
					if (FileOperator.getOperationCancelStatus()) {
						proMonitor.cancelAllTasks();
						MyLog.e(TAG, "cancelAllTasks!!!!");
					}
					int per = proMonitor.getPercentDone();
					// The dialog is updated only when the percentage changes; for example, a total
					// of 1000 at 37 percent gives setProgress(370, 1000).
					if (oldper != per) {
						MyLog.e(TAG, "per:[" + Integer.toString(per) + "]");
						oldper = per;
						CommonDlgFragment.setProgress(totalWork * per / 100,totalWork);
					}
			
					
					// Only logs the current zip4j operation; no branch changes state.
					switch (proMonitor.getCurrentOperation()) {
					case ProgressMonitor.OPERATION_NONE:
						MyLog.e(TAG, "OPERATION_NONE");
						break;
					case ProgressMonitor.OPERATION_ADD:
						break;
					case ProgressMonitor.OPERATION_EXTRACT:
						MyLog.e(TAG, "OPERATION_EXTRACT");
						break;
					case ProgressMonitor.OPERATION_REMOVE:
						MyLog.e(TAG, "OPERATION_REMOVE");
						break;
					case ProgressMonitor.OPERATION_CALC_CRC:
						MyLog.e(TAG, "OPERATION_CALC_CRC");
						break;
					case ProgressMonitor.OPERATION_MERGE:
						MyLog.e(TAG, "OPERATION_MERGE");
						break;
					default:
						MyLog.e(TAG, "Operation Unknown:["
										+ proMonitor.getCurrentOperation() + "]");
						break;
					}
				}

				// Maps the monitor outcome to this class's codes. RESULT_WORKING and unknown
				// values leave result as it was.
				int zipresult = proMonitor.getResult();
				switch (zipresult) {
				case ProgressMonitor.RESULT_SUCCESS:
					MyLog.d(TAG, "RESULT_SUCCESS");
					result = RESULT_SUCCESS;
					break;
				case ProgressMonitor.RESULT_ERROR:
					MyLog.e(TAG, "RESULT_ERROR");
					result = RESULT_OPERATION_FAIL;
					break;
				case ProgressMonitor.RESULT_WORKING:
					MyLog.e(TAG, "RESULT_WORKING");
					break;
				case ProgressMonitor.RESULT_CANCELLED:
					MyLog.e(TAG, "RESULT_CANCELLED");
					// isZipFileExist is never set true, so a cancel always deletes the file at
					// mCompressedFilePath, including the entries that earlier passes added.
					if (!isZipFileExist
							&& !TextUtils.isEmpty(mCompressedFilePath)) {
						File tmpFile = new File(mCompressedFilePath);
						if (tmpFile.exists() && !tmpFile.isDirectory()) {
							tmpFile.delete();
							tmpFile = null;
						}
					}
					result = RESULT_CANCELLED;
					break;
				default:
					MyLog.e(TAG, "Unknown result:" + zipresult);
					break;
				}
				// Stops at the first failure or cancel, so the remaining paths are not added.
				if (result != RESULT_SUCCESS)
					break;
			} catch (ZipException e) {
				MyLog.custException(TAG, "", e);
				// The failure kind is read from the exception text; a message containing "No space
				// left" maps to RESULT_LOW_MEMORY.
				if (e.getMessage() != null && e.getMessage().indexOf("No space left") != -1) {
					result = RESULT_LOW_MEMORY;
				} else if (e.getMessage() != null && e.getMessage().indexOf("File name too long") != -1) {
					result = RESULT_FILE_NAME_TOO_LONG;
				} else {
					result = RESULT_OPERATION_FAIL;
				}
				break;
			} catch (Exception e) {
				MyLog.custException(TAG, "", e);
				MyLog.e(TAG, "Exception-zip_error: " + e.getMessage());
				result = RESULT_OPERATION_FAIL;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Shows an alert telling the user the password was wrong. Pressing OK and cancelling the
	 * dialog both send the same empty message: 11 for PREVIEW and 6 for the other types.
	 */
	private static void showWrongPasswordDlg(Context context, final Handler handler, final UnCompressType type) {
		DialogInterface.OnClickListener posBtnOnClkListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(type == UnCompressType.PREVIEW)
					handler.sendEmptyMessage(11);
				else
					handler.sendEmptyMessage(6);
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				if(type == UnCompressType.PREVIEW)
					handler.sendEmptyMessage(11);
				else 
					handler.sendEmptyMessage(6);
			}
		};
		Dialog pwConfirmDlg = new AlertDialog.Builder(context)
				.setTitle(R.string.fih_file_browser_uncompress_error_password)
				.setMessage(R.string.fih_file_browser_uncompress_again_title)
				.setPositiveButton(android.R.string.ok, posBtnOnClkListener)
				.setOnCancelListener(cancelListener).create();
		pwConfirmDlg.show();
	}
	/**
	 * A zip4j failure caused by a wrong password: a ZipException with the WRONG_PASSWORD code, or
	 * one whose message, or a cause's, says so.
	 */
	private static boolean isWrongPassword(Throwable e) {
		// Walks the cause chain until it ends in null, testing each throwable against both
		// conditions.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ZipException
					&& ((ZipException) t).getCode() == ZipExceptionConstants.WRONG_PASSWORD) {
				return true;
			}
			// The text match ignores case; for example, "Wrong Password for file" matches.
			if (t.getMessage() != null
					&& t.getMessage().toLowerCase(Locale.US).indexOf("wrong password") != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Chooses a destination folder, starts a zip4j extraction in thread mode, polls the monitor
	 * until it stops, and maps the outcome to a result code. For NORMAL and MULTIPLE the folder is
	 * the archive path without its extension, with " 1", " 2" and so on appended while that name
	 * exists. For example, /sd/a.zip with /sd/a present extracts into /sd/a 1.
	 */
	public static int unZipengine(String filename, String password,ArrayList<String> filelist,UnCompressType type) {
		MyLog.e(TAG, "unZinengine");
		int result = RESULT_SUCCESS;
		if (filename == null) {
			MyLog.e(TAG, "nul zip file");
			return RESULT_WRONG_PARAMETER;
		}
		boolean bHaveException = false;
		boolean bErrorPassword = false;
		String dest = "";
		int spos = -1, epos = -1;
		// For NORMAL and MULTIPLE, a path with no dot leaves dest empty, and the method then
		// returns RESULT_WRONG_PARAMETER.
		spos = filename.lastIndexOf('.');
		File mDestFile = null;
		if(DEBUG){
			MyLog.d(TAG, "dest: ====" + dest+"type: "+type);
		}
		switch(type){
		// PREVIEW needs both a dot and a separator in the path; otherwise dest stays empty. If the
		// temp directory cannot be created, the method returns RESULT_OPERATION_FAIL.
		case PREVIEW:
			spos = -1;
			epos = -1;
			spos = filename.lastIndexOf('.');
			epos = filename.lastIndexOf(File.separator);
			if (spos >= 0 && epos >= 0) {
				dest = FileManager_Temp_Dir;
				File f = new File(dest);
				if (!f.exists()) {
					if (!f.mkdirs()) {
						MyLog.e(TAG,"Unable to create temp directory " + dest);
						result = RESULT_OPERATION_FAIL;
						return result;
					}
				}
			}
			break;
		case NORMAL:
		case MULTIPLE:
			if (spos >= 0)
				dest = filename.substring(0, spos);
			break;
		default:
			MyLog.e(TAG, "Not support type:["+type+"]");
			break;
		}

		if (DEBUG) {
			MyLog.d(TAG, "dest: " + dest);
		}
      if(!dest.equals("")){
    	  mDestFile = new File(dest);
    	  // The suffix search starts at 1, so the candidates are dest, then "dest 1", then "dest
    	  // 2", and so on.
    	  if(type != UnCompressType.PREVIEW){
    		  int index = 1 ; 
    		  String tempDest;
    		  tempDest = dest;
    		  while(mDestFile.exists()){
    			  tempDest = dest+" "+(index++);
    			  mDestFile = new File(tempDest);
    		  }
    		  dest = tempDest;
    		  // Records the chosen folder name before mkdir, so it matches the folder that is
    		  // actually created.
    		  mNewFileName = FileUtils.getNameFromFilepath(dest);
    		  // mkdir creates only the last level of the path; its parent is the archive's own
    		  // folder.
    		  if(!mDestFile.mkdir()){
    			  result = RESULT_OPERATION_FAIL;
    			  return result;
    		  }
    	  }
    	  mUncompressPath = mDestFile.getAbsolutePath();
		
		try {
			ZipFile zipfile = new ZipFile(filename);
			// The password is applied only when the archive reports encryption; for a plain
			// archive it is ignored.
			if (zipfile.isEncrypted()) {
				MyLog.d(TAG, "zip file is encrypted!");
				zipfile.setPassword(password);
			}
			// In thread mode the extract calls below return at once, and the loop after the switch
			// waits for them.
			zipfile.setRunInThread(true);
			ProgressMonitor proMonitor = zipfile.getProgressMonitor();
			switch(type){
			case NORMAL:
				zipfile.extractAll(mUncompressPath,null);

				break;
			case MULTIPLE:
	             // A header matches a listed name when it is equal to the name or lies under the
	             // name followed by "/". For example, "docs" matches "docs" and "docs/a.txt" but
	             // not "docs2/b". A header matched by two listed names is added twice.
	             if (filelist != null && !filelist.isEmpty()) { 
	                 	List<FileHeader> headerlist = zipfile.getFileHeaders(); 
	                 	ArrayList<FileHeader> destfilelist = new ArrayList<FileHeader>(); 
	                 	for(String str:filelist){
	        				for(FileHeader header:headerlist){
	        					if(header.getFileName().equals(str)||header.getFileName().startsWith(str.endsWith("/") ? str : str + "/")) 
	        						destfilelist.add(header);           						
	        				}
	        			}
	                 	// zip4j 1.3.3 has no extractFiles: each entry starts once the one before has
	                 	// ended, and the monitor loop below waits for the last one.
	                 	for (FileHeader header : destfilelist) {
	                 		// On the first pass the monitor is idle and this loop is skipped. On
	                 		// later passes it waits for the previous entry to finish, cancelling
	                 		// when asked.
	                 		while (proMonitor.getState() == ProgressMonitor.STATE_BUSY) {
	                 			if (FileOperator.getOperationCancelStatus()) {
	                 				proMonitor.cancelAllTasks();
	                 			}
	                 		}
	                 		// Stops starting new entries after a cancel or a failed previous
	                 		// entry; the monitor loop below then reports that state.
	                 		if (FileOperator.getOperationCancelStatus()
	                 				|| proMonitor.getResult() != ProgressMonitor.RESULT_SUCCESS) {
	                 			break;
	                 		}
	                 		zipfile.extractFile(header, mUncompressPath, null);
	                 	}
					} else {
						MyLog.e(TAG, "filelist is empty");
						result = RESULT_WRONG_PARAMETER;
						return result;
					}
				break;
			case PREVIEW:
				// Extracts the first listed entry into the temp directory under its base name; for
				// example, "a/b/c.txt" is written as c.txt.
				if (filelist != null && !filelist.isEmpty()) {  
					int spos1 = -1;
					String name = filelist.get(0);
					spos1 = name.lastIndexOf(File.separator);
					if (spos1 >= 0)
						name = name.substring(spos1 + 1);
					zipfile.extractFile(filelist.get(0), mUncompressPath, null,name);
				} else {
					MyLog.e(TAG, "filelist is empty");
					result = RESULT_WRONG_PARAMETER;
					return result;
				}
				break;
			default :
				MyLog.e(TAG, "Not support type:["+type+"]");
				break;
			}			
			int oldper = 0;
			// For MULTIPLE the monitor is running the last started entry, so this total and the
			// percentages below refer to that entry.
			long totalWork = proMonitor.getTotalWork();
			CommonDlgFragment.updateProgress(0, totalWork);
			while (proMonitor.getState() == ProgressMonitor.STATE_BUSY) {
				if (FileOperator.getOperationCancelStatus()) {
					proMonitor.cancelAllTasks();
					MyLog.e(TAG, "cancelAllTasks!!!!");
				}
				int per = proMonitor.getPercentDone();
				if (oldper != per) {
					oldper = per;
					CommonDlgFragment.setProgress(totalWork * per / 100);
				}

				
				
				switch (proMonitor.getCurrentOperation()) {
				case ProgressMonitor.OPERATION_NONE:
					break;
				case ProgressMonitor.OPERATION_ADD:
					break;
				case ProgressMonitor.OPERATION_EXTRACT:
					break;
				case ProgressMonitor.OPERATION_REMOVE:
					break;
				case ProgressMonitor.OPERATION_CALC_CRC:
					break;
				case ProgressMonitor.OPERATION_MERGE:
					break;
				default:
					MyLog.e(TAG, "Operation Unknown:["
									+ proMonitor.getCurrentOperation() + "]");
					break;
				}
			}
			// Maps the final monitor state to a result code; RESULT_WORKING and unknown values
			// keep the earlier result.
			int zipresult = proMonitor.getResult();
			switch (zipresult) {
			case ProgressMonitor.RESULT_SUCCESS:
				MyLog.d(TAG, "RESULT_SUCCESS");
				result = RESULT_SUCCESS;
				break;
			case ProgressMonitor.RESULT_ERROR:
				// zip4j 1.3.3 has no wrong-password result: it ends in an error whose exception
				// tells it.
				if (isWrongPassword(proMonitor.getException())) {
					MyLog.d(TAG, "RESULT_WRONGPASSWORD");
					result = RESULT_WRONG_PASSWORD;
					bErrorPassword = true;
				} else {
					MyLog.e(TAG, "RESULT_ERROR");
					result = RESULT_OPERATION_FAIL;
				}
				break;
			case ProgressMonitor.RESULT_WORKING:
				MyLog.d(TAG, "RESULT_WORKING");
				break;
			case ProgressMonitor.RESULT_CANCELLED:
				MyLog.e(TAG, "RESULT_CANCELLED");
				result = RESULT_CANCELLED;
				break;
			default:
				MyLog.e(TAG, "Unknown result:" + zipresult);
				break;
			}
			
		} catch (ZipException e) {
			bHaveException = true;
			result = RESULT_OPERATION_FAIL;
			MyLog.custException(TAG, "", e);
			MyLog.e(TAG, "ZipException-unzip_error: " + e.getMessage());
		} catch (Exception e) {
			bHaveException = true;
			MyLog.custException(TAG, "", e);
			MyLog.e(TAG, "Exception-unzip_error: " + e.getMessage());
			if (e.getMessage() != null && e.getMessage().indexOf("No space left") != -1) {
				 result = RESULT_LOW_MEMORY;
				 }else if(e.getMessage() != null && e.getMessage().indexOf("Wrong Password") != -1){
					 bErrorPassword = true;
					 result = RESULT_WRONG_PASSWORD;
				 }else{
					 result = RESULT_OPERATION_FAIL;
				 }
		} finally {
			// After a wrong password, PREVIEW passes the temp directory to ClearDirs_Recursive and
			// the other types pass the new folder to DeleteDirs_Recursive.
			if (bErrorPassword) {
                 if(type == UnCompressType.PREVIEW)
                	 FileUtils.ClearDirs_Recursive(mUncompressPath);
			    else 
			    	FileUtils.DeleteDirs_Recursive(mUncompressPath);     
			}
			}
		}
		else{
			MyLog.e(TAG, "");
			result = RESULT_WRONG_PARAMETER;
			}
		return result;
	}

	/**
	 * Runs a compress in the background. params[0] holds the password at index 0 and the source
	 * paths from index 1; the first source path also names the archive. The constructor casts the
	 * context to Activity to show the cancellable progress dialog and sets the busy flag.
	 */
	public static class ZipTask extends
			AsyncTask<ArrayList<String>, Void, Void> {

		Context mContext;
		Handler mHandler;
		private int m_iResult;

		public ZipTask(Context context, Handler handler) {
			mContext = context;
			mHandler = handler;
			CommonDlgFragment
					.showCustPrgDlg(
							(Activity) mContext,
							R.string.fih_file_browser_compress_waiting_txt, 0,
							FileOperator.mProcessCancelHandler);
			FileOperator.setFileSystemBusyFlg(true);
		}
		
		public ZipTask(Context context, Handler handler,Uri uri) {
			mContext = context;
			mHandler = handler;
			this.uri = uri;
			CommonDlgFragment
					.showCustPrgDlg(
							(Activity) mContext,
							R.string.fih_file_browser_compress_waiting_txt, 0,
							FileOperator.mProcessCancelHandler);
			FileOperator.setFileSystemBusyFlg(true);
		}
		

		private Uri uri;
		/**
		 * Swaps the context when the activity is recreated. If it is null when the task finishes,
		 * only the dialog dismissal and flag resets run.
		 */
		public void onAttach(Context context) {
			mContext = context;

		}

		public void onDettach() {
			mContext = null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(ArrayList<String>... params) {
			ArrayList<String> zipFiles = new ArrayList<String>();
			String zippw;
			if (params != null) {
				zipFiles = params[0];
				if (zipFiles == null) {
					MyLog.e(TAG, "null zipfile");
				} else {
					// Expects at least two entries, the password and one source path; zip() later
					// skips index 0 itself.
					zippw = zipFiles.get(0);
					int spos = -1;
					String destName = zipFiles.get(1);
					File destNameFile = new File(destName);
					// A folder source names the archive after the folder, and a file source drops
					// its extension. For example, /sd/pics gives /sd/pics.zip and /sd/notes.txt
					// gives /sd/notes.zip, or /sd/notes 1.zip if that name is taken.
					if (destNameFile.isDirectory()) {
						destZip = destName;
					} else {
						spos = destName.lastIndexOf('.');
						if (spos >= 0)
							destZip = destName.substring(0, spos);
						else
							destZip = destName;

					}

					if (destZip.equals("")) {
						MyLog.e(TAG, "RESULT_WRONG_PARAMETER");
					}
					mCompressedFilePath = destZip + ".zip";
					int index = 0;
					while (new File(mCompressedFilePath).exists()) {
						mCompressedFilePath = destZip + " " + (++index)
								+ ".zip";
					}
					destZip = mCompressedFilePath;

					// The name length is counted in bytes of the default charset, so multi-byte
					// characters count more than once. A name over 255 bytes fails before any file
					// is written.
					if (FileUtils.getNameFromFilepath(destZip).getBytes().length > 255) {
						m_iResult = RESULT_FILE_NAME_TOO_LONG;
					} else {

						try {
							m_iResult = zip(zipFiles, zippw, destZip);
						} catch (Exception e) {
							MyLog.custException(TAG, "", e);
							m_iResult = RESULT_OPERATION_FAIL;
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mContext != null) {
				switch (m_iResult) {
				case RESULT_SUCCESS:
					Toast.makeText(mContext, R.string.compress_finish,
							Toast.LENGTH_SHORT).show();
					
					
					// Message 0 carries the new archive's name to the handler.
					mNewFileName = FileUtils.getNameFromFilepath(destZip);
					Message msg2 = mHandler
							.obtainMessage(0, mNewFileName);
					msg2.sendToTarget();
					if(!TextUtils.isEmpty(mCompressedFilePath))
					{
						File file=new File(mCompressedFilePath);
						if(file.exists()){
							MyLog.d(TAG, "Exist:["+mCompressedFilePath+"]");
						}
						// Queues the new archive for insertion into the file database and starts a
						// scan.
						FileDataBase.addItem2Queue(mCompressedFilePath,UpdateItem.DbOpType.INSERT,false);
						FileManagerApp.getApp().doFileScan();
					}
					break;
				case RESULT_OPERATION_FAIL:
					Toast.makeText(mContext, R.string.fih_file_browser_error_gen_operation,
							Toast.LENGTH_SHORT).show();
					break;
				case RESULT_LOW_MEMORY:
					Toast.makeText(mContext, R.string.no_memory_space,
							Toast.LENGTH_SHORT).show();
					break;
					
				case RESULT_FILE_NAME_TOO_LONG:
					Toast.makeText(mContext,
							R.string.fih_file_browser_error_name_too_long,
							Toast.LENGTH_SHORT).show();
					break;
				case RESULT_CANCELLED:
					MyLog.d(TAG, "Finished with Cancelled!!");
					// After a cancel, if the archive file is gone, its row is removed from the
					// external media-store files table by matching its path in the data column.
					if (!TextUtils.isEmpty(mCompressedFilePath)) {
						File tmpFile = new File(mCompressedFilePath);
						if (!tmpFile.exists()) {

							mContext
									.getContentResolver()
									.delete(MediaStore.Files.getContentUri("external"),
											MediaStore.Audio.Media.DATA + " = ?",
											new String[] { mCompressedFilePath });
						}
					}
					break;
				default:
					MyLog.e(TAG, "Unkown result:" + m_iResult);
					break;
				}
				// Messages 1 and 7 follow every result, whenever a context is attached.
				mHandler.sendEmptyMessage(1);
				mHandler.sendEmptyMessage(7);
			}
			
			// Runs whether or not a context is attached, so the dialog closes and both flags reset
			// in every case.
			CommonDlgFragment.dismissDlgFragment();
			FileOperator.setOperationCancelStatus(false);
			FileOperator.setFileSystemBusyFlg(false);
		}

	}

	/**
	 * Runs an extraction in the background. params[0] is the archive path and params[1] the
	 * password, and the archive extension selects the zip or the rar engine.
	 */
	public static class UnzipTask extends AsyncTask<String, Void, Void> {

		Context mContext;
		Handler mHandler;
		private int m_iResult;
		UnCompressType mType;
		ArrayList<String> mFileList;

		/**
		 * junrar callback. It answers false for every next-volume query, and it scales the volume
		 * progress onto mRarTotalWork; for example, a total of 5000 with 200 of 1000 done sets the
		 * progress to 1000.
		 */
		private UnrarCallback mUnrarCallback = new UnrarCallback() {

			@Override
			public boolean isNextVolumeReady(Volume nextVolume) {
				MyLog.e(TAG,
						"isNextVolumeReady-nextVolume:["
								+ nextVolume + "]");
				return false;
			}

			@Override
			public void volumeProgressChanged(long current, long total) {
				MyLog.e("Progress", "volumeProgressChanged-current:[" + current
						+ "] total:[" + total + "]");

				if ((mRarTotalWork > 0) && (total > 0))
					CommonDlgFragment.setProgress(mRarTotalWork * current / total);
			}

		};

		public UnzipTask(Context context, Handler handler,ArrayList<String> file,UnCompressType type) {
			mContext = context;
			mHandler = handler;
			mType = type;
			mFileList = file;
			// Reset here because calcTotalwork adds to the total rather than assigning it for
			// MULTIPLE and NORMAL.
			mRarTotalWork = 0;
			CommonDlgFragment
					.showCustPrgDlg(
							(Activity) mContext,
							R.string.fih_file_browser_uncompress_waiting_txt, 0,
							FileOperator.mProcessCancelHandler);
			FileOperator.setFileSystemBusyFlg(true);
		}

		public void onAttach(Context context) {
			mContext = context;

		}

		public void onDettach() {
			mContext = null;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... params) {
			String unzippw;
			String zipfile;

			if (params != null) {
				zipfile = params[0];
				if (zipfile == null) {
					MyLog.e(TAG, "null zipfile");
				} else {
					// Clears the temp directory first, so a preview leaves only the newly
					// extracted file there.
					if (mType == UnCompressType.PREVIEW)
						FileUtils.ClearDirs_Recursive(FileManager_Temp_Dir);
					unzippw = params[1];
					try {
						int spos = -1;
						spos = zipfile.lastIndexOf('.');

						if (spos >= 0) {
							String ext = zipfile.substring(spos,
									zipfile.length());

							// ext keeps the dot and is compared ignoring case; for example,
							// "/sd/a.RAR" gives ".RAR" and goes to unrar.
							if (".zip".equalsIgnoreCase(ext)) {
								m_iResult = unZipengine(zipfile, unzippw,mFileList,mType);
							} else if (".rar".equalsIgnoreCase(ext)) {
								m_iResult = unrar(zipfile, mUnrarCallback,mFileList,mType);
							} else {

									MyLog.e(TAG, "Unsupport file format");
							}
						}

					} catch (Exception e) {
						MyLog.custException(TAG, "", e);
						m_iResult = RESULT_OPERATION_FAIL;
					}

				}
			} else {
				MyLog.e(TAG, "null params");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mContext != null) {
				switch (m_iResult) {
				case RESULT_SUCCESS:
					Message msg ; 
					// A PREVIEW success sends message 10 with the temp path. Other types toast,
					// scan the folder, send 1 and 7, then send message 3 with the folder name.
					if(mType == UnCompressType.PREVIEW){
					    msg = mHandler.obtainMessage(10);
					    msg.obj = mUncompressPath;
					}else{
						Toast.makeText(mContext, R.string.uncompress_finish,
						     Toast.LENGTH_SHORT).show();
						FileDataBase.ScanFolder(mUncompressPath);
					    msg = mHandler
						       .obtainMessage(3, mNewFileName);
					    mHandler.sendEmptyMessage(1);
					    mHandler.sendEmptyMessage(7);
					}
					msg.sendToTarget();
					break;
					
					
				case RESULT_LOW_MEMORY:
					Toast.makeText(mContext, R.string.no_memory_space,
							Toast.LENGTH_SHORT).show();
					break;

				// Message 11 or 6 is sent only after the user answers the dialog.
				case RESULT_WRONG_PASSWORD:
					showWrongPasswordDlg(mContext,mHandler,mType);
					break;
					
				   case RESULT_OPERATION_FAIL:
					  Toast.makeText(mContext,
					   R.string.fih_file_browser_error_gen_operation,
					   Toast.LENGTH_SHORT).show();
					  break;
					  
					// The folder is deleted on a separate thread so the UI thread does not wait on
					// disk work; message 3 is then sent without a name.
					case RESULT_CANCELLED:
						Thread thread = new Thread(){
							@Override
							public void run(){
									FileUtils.DeleteDirs_Recursive(mUncompressPath);
							}
						};
						thread.start();
						mHandler.sendEmptyMessage(3);
						break;
						
					// Only unrar returns this code.
					case RESULT_FAILED_INVALID_COMPRESS_FILE:
						Toast.makeText(mContext, R.string.fih_file_browser_error_invalid_compress_file, Toast.LENGTH_SHORT).show();
						break;
				}
			}
			// Runs in every case, including results that have no branch such as
			// RESULT_WRONG_PARAMETER.
			CommonDlgFragment.dismissDlgFragment();
			FileOperator.setOperationCancelStatus(false);
			FileOperator.setFileSystemBusyFlg(false);
		}

	}

	/**
	 * Closes the output stream and then the input stream; either may be null.
	 */
	private static void closeFileHandlers(ZipInputStream zipInputStream,
			OutputStream os) throws IOException {
		if (os != null) {
			os.close();
		}
		if (zipInputStream != null)
			zipInputStream.close();
	}

	
	/**
	 * Sums the unpacked sizes of the entries that will be extracted into mRarTotalWork and sets it
	 * as the dialog's maximum. PREVIEW takes the first header whose name equals the first listed
	 * name, MULTIPLE uses the same prefix rule as unrar, and other types sum every header. A
	 * cancel returns early after setting the maximum to the total counted so far.
	 */
	private static void calcTotalwork(List<com.github.junrar.rarfile.FileHeader> fileShareHeaders,
			ArrayList<String> filelist, UnCompressType type) {
		if (type == UnCompressType.PREVIEW) {
			String name1 = "", name2 = "";
			if (filelist == null || filelist.isEmpty()) {
				MyLog.e(TAG, "RESULT_WRONG_PARAMETER");
				return;
			}
			name2 = filelist.get(0);
			for (com.github.junrar.rarfile.FileHeader fh : fileShareHeaders) {
				if (FileOperator.getOperationCancelStatus()) {
					CommonDlgFragment.updateProgress(0, mRarTotalWork);
					return;
				}
				name1 = "";
				// Prefers the Unicode name and falls back to the plain name string.
				if (!TextUtils.isEmpty(fh.getFileNameW())) {
					name1 = fh.getFileNameW();
				} else
					name1 = fh.getFileNameString();
				// The regex matches a single backslash, so "dir\a.txt" becomes "dir/a.txt" and can
				// be compared with the listed names.
				name1 = name1.replaceAll("\\\\", File.separator);
				
				if (name1.equals(name2)) {
					mRarTotalWork = fh.getFullUnpackSize();
					break;
				}
			}
		} else if (type == UnCompressType.MULTIPLE) {
			String name1 = "", name2 = "";
			if (filelist == null || filelist.isEmpty()) {
				MyLog.e(TAG, "RESULT_WRONG_PARAMETER");
				return;
			}

			for (String str : filelist) {
				name2 = str;
				for (com.github.junrar.rarfile.FileHeader fh : fileShareHeaders) {
					if (FileOperator.getOperationCancelStatus()) {
						CommonDlgFragment.updateProgress(0, mRarTotalWork);
						return;
					}
					name1 = "";
					if (!TextUtils.isEmpty(fh.getFileNameW())) {
						name1 = fh.getFileNameW();
					} else
						name1 = fh.getFileNameString();

					name1 = name1.replaceAll("\\\\", File.separator);
					
					if (name1.equals(name2)||name1.startsWith(name2.endsWith("/") ? name2 : name2 + "/")) {
						// A header matched by two listed names is counted twice.
						mRarTotalWork += fh.getFullUnpackSize();
					}
				}
			}
		} else {
			for (com.github.junrar.rarfile.FileHeader fh : fileShareHeaders) {
				if (FileOperator.getOperationCancelStatus())
					break;
				mRarTotalWork += fh.getFullUnpackSize();
			}
		}
		CommonDlgFragment.updateProgress(0, mRarTotalWork);
	}

	/**
	 * Compares canonical paths, which resolve ".." and links. The separator added to the prefix
	 * keeps /sd/a from accepting /sd/ab/x. For example, with dest /sd/a, the entry "../b.txt"
	 * resolves to /sd/b.txt and is rejected.
	 */
	private static boolean isInsideDir(String dir, File target) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Chooses the destination the same way unZipengine does, opens the archive with junrar,
	 * reverses its headers, sets the progress total, then writes each selected entry through a
	 * FileOutputStream. Unlike unZipengine, it does not set mNewFileName, and a failed
	 * temp-directory creation is only logged.
	 */
	private static int unrar(String filename, UnrarCallback callback,ArrayList<String> filelist, UnCompressType type) {
		int result = RESULT_SUCCESS;
		if (filename == null) {
			MyLog.e(TAG, "null rar file");
			return RESULT_WRONG_PARAMETER;
		}

		String dest = "";
		int spos = -1, epos = -1;
		spos = filename.lastIndexOf('.');
		File mDestFile = null;
		if (type == UnCompressType.PREVIEW) {
			spos = -1;
			epos = -1;
			spos = filename.lastIndexOf('.');
			epos = filename.lastIndexOf(File.separator);
			if (spos >= 0 && epos >= 0) {
				dest = FileManager_Temp_Dir;
				File f = new File(dest);
				if (!f.isDirectory()) {
					if (!f.mkdirs()) {
						MyLog.e(TAG,"Unable to create temp directory " + dest);
					}
				}
			}
		} else {
			if (spos >= 0)
				dest = filename.substring(0, spos);
		}

		if (DEBUG)
			MyLog.d(TAG, "dest: " + dest);
		if (!dest.equals("")) {
			mDestFile = new File(dest);
			if (type != UnCompressType.PREVIEW) {
				int index = 1;
				String tempDest;
				tempDest = dest;
				while (mDestFile.exists()) {
					tempDest = dest + " " + (index++);
					mDestFile = new File(tempDest);
				}
				dest = tempDest;
				if (!mDestFile.mkdir()){
					result = RESULT_OPERATION_FAIL;
				   return result;
				}

			}

			mUncompressPath = mDestFile.getAbsolutePath();

			boolean bHaveException = false;
			File out = null;
			OutputStream os = null;
			Archive rar = null;
			
			try {
				rar = new Archive(new File(filename), callback);

				com.github.junrar.rarfile.FileHeader fh = null;
				List<com.github.junrar.rarfile.FileHeader> fileShareHeaders = rar.getFileHeaders();
				// An archive with no headers has the new folder removed and returns
				// RESULT_FAILED_INVALID_COMPRESS_FILE.
				if (fileShareHeaders == null || fileShareHeaders.isEmpty()){
					mDestFile.delete();
					mDestFile = null;
					bHaveException = true;
					result = RESULT_FAILED_INVALID_COMPRESS_FILE;
					rar.close();
					return result;
				}

				// Entries are processed in the reverse of the header order junrar returns, and
				// calcTotalwork sees the same reversed list.
				Collections.reverse(fileShareHeaders);
				String name1 = "";
				calcTotalwork(fileShareHeaders, filelist,type);
				
				if (type == UnCompressType.PREVIEW) {
					if (filelist == null || filelist.isEmpty()) {
						MyLog.e(TAG, "RESULT_WRONG_PARAMETER");
						result = RESULT_WRONG_PARAMETER;
						rar.close();
						return result;
					}
					String name2 = filelist.get(0);
					com.github.junrar.rarfile.FileHeader fileToExtract = null;
					for (com.github.junrar.rarfile.FileHeader fh1 : fileShareHeaders) {
						if (FileOperator.getOperationCancelStatus()) {
							result = RESULT_CANCELLED;
							rar.close();
							return result;
						}
						name1 = "";
						if (!TextUtils.isEmpty(fh1.getFileNameW())) {
							name1 = fh1.getFileNameW();
						} else
							name1 = fh1.getFileNameString();

						name1 = name1.replaceAll("\\\\", File.separator);
					
						MyLog.d(TAG, "name1 = " + name1);
						if (name1.equals(name2)) {
							fileToExtract = fh1;
							break;
						}
					}
					// name1 still holds the matched entry's name, because the search loop breaks
					// right after the match; any existing file with the same base name is
					// replaced.
					if (fileToExtract != null) {
						String name = name1;
						int spos1 = name.lastIndexOf(File.separator);
						if (spos1 >= 0)
							name = name.substring(spos1 + 1);
						if (dest.endsWith(File.separator))
							out = new File(dest + name);
						else {
							out = new File(dest + File.separator + name);
						}
						if (out.exists())
							out.delete();
						out.createNewFile();
						os = new FileOutputStream(out);
						rar.extractFile(fileToExtract, os);
						os.close();
						os = null;
						out = null;
					} else {
						result = RESULT_OPERATION_FAIL;
						rar.close();
						return result;
					}
				} else if (type == UnCompressType.MULTIPLE) {
					if (filelist == null || filelist.isEmpty()) {
						MyLog.e(TAG, "RESULT_WRONG_PARAMETER");
						result = RESULT_WRONG_PARAMETER;
						rar.close();
						return result;
					}

					// Each listed name is checked against every header, and the cancel flag is
					// checked once per header.
					for (String str : filelist) {
						String name2 = str;
						for (com.github.junrar.rarfile.FileHeader fh1 : fileShareHeaders) {
							if (FileOperator.getOperationCancelStatus()) {
								result = RESULT_CANCELLED;
								rar.close();
								return result;
							}
							name1 = "";
							if (!TextUtils.isEmpty(fh1.getFileNameW())) {
								name1 = fh1.getFileNameW();
							} else
								name1 = fh1.getFileNameString();

							name1 = name1.replaceAll("\\\\", File.separator);
						
							MyLog.d(TAG, "name1 = " + name1);
							if (name1.equals(name2)||name1.startsWith(name2.endsWith("/") ? name2 : name2 + "/")) {
								// Folder entries are created only when they resolve inside dest;
								// otherwise they are logged and skipped.
								if (fh1.isDirectory()) {
									name1 = name1.substring(0, name1.length());
									File folder = new File(dest + File.separator
											+ name1);
									if (isInsideDir(dest, folder))
										folder.mkdirs();
									else
										MyLog.e(TAG, "Skip entry outside target folder: " + name1);
									continue;
								}

								out = new File(dest + File.separator + name1);
								// Entries resolving outside dest, such as "../../x", are skipped
								// without writing anything.
								if (!isInsideDir(dest, out)) {
									MyLog.e(TAG, "Skip entry outside target folder: " + name1);
									out = null;
									continue;
								}

								// Creates the entry's parent folder, which may not exist yet when
								// its own folder entry comes later or is absent.
								int slashIndex = name1.lastIndexOf(File.separator);
								File tempFolder;
								if(slashIndex != -1)
									tempFolder= new File(dest + File.separator
											+ name1.substring(0, slashIndex));
								else
									tempFolder = new File(dest);
								
								if (!tempFolder.exists()) {
									tempFolder.mkdirs();
								}

								out.createNewFile();
								os = new FileOutputStream(out);
								// Turns an out-of-memory error into an IOException, so the generic
								// catch reports RESULT_OPERATION_FAIL and the finally block
								// deletes the partial file.
								try{
									rar.extractFile(fh1, os);
								}catch(OutOfMemoryError e){
									throw new IOException("Out of memory", e);
								}
								// Nulling os and out after each success means the finally block
								// closes or deletes only a file whose extraction failed.
								os.close();
								os = null;
								out = null;
							}
						}
					}

				} else {
					// NORMAL extracts every header, with the same inside-dest checks as MULTIPLE.
					for (com.github.junrar.rarfile.FileHeader fh1 : fileShareHeaders) {
						if (FileOperator.getOperationCancelStatus()) {
							result = RESULT_CANCELLED;
							rar.close();
							return result;
						}
						fh = fh1;
						name1 = "";
						if (!TextUtils.isEmpty(fh1.getFileNameW())) {
							name1 = fh1.getFileNameW();
						} else
							name1 = fh1.getFileNameString();

						name1 = name1.replaceAll("\\\\", File.separator);
						
						MyLog.d(TAG, "name1 = " + name1);
						if (fh.isDirectory()) {
							name1 = name1.substring(0, name1.length());
							File folder = new File(dest + File.separator
									+ name1);
							if (isInsideDir(dest, folder))
								folder.mkdirs();
							else
								MyLog.e(TAG, "Skip entry outside target folder: " + name1);
							continue;
						}
						
						out = new File(dest + File.separator + name1);
						if (!isInsideDir(dest, out)) {
							MyLog.e(TAG, "Skip entry outside target folder: " + name1);
							out = null;
							continue;
						}
						int slashIndex = name1.lastIndexOf(File.separator);
						File tempFolder;
						if(slashIndex != -1)
							tempFolder= new File(dest + File.separator
									+ name1.substring(0, slashIndex));
						else
							tempFolder = new File(dest);
						
						if (!tempFolder.exists()) {
							tempFolder.mkdirs();
						}

						out.createNewFile();
						os = new FileOutputStream(out);
						try{
							rar.extractFile(fh, os);
						}catch(OutOfMemoryError e){
							throw new IOException("Out of memory", e);
						}
						os.close();
						os = null;
						out = null;
					}
				}
				rar.close();
			} catch (RarException e) {
				bHaveException = true;
				MyLog.custException(TAG, "", e);
				MyLog.e(TAG, "RarException-unrar_error: " + e.getMessage());
				// A message containing "unkownError" is reported as low memory; any other
				// RarException as a plain failure.
				int unknonwError = e.getMessage().indexOf("unkownError");
				if (unknonwError != -1)
					result = RESULT_LOW_MEMORY;
				else
					result = RESULT_OPERATION_FAIL;
			} catch (Exception e) {
				bHaveException = true;
				MyLog.custException(TAG, "", e);
				MyLog.e(TAG, "Exception-unrar_error: " + e.getMessage());
				result = RESULT_OPERATION_FAIL;
			} finally {
				// Closes any stream left open by a throw and closes the archive again. Errors from
				// these closes are logged so they cannot replace the result.
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						MyLog.custException(TAG, "", e);
					}
				}
				// remove the partly written file of a failed extraction
				if (bHaveException && out != null)
					out.delete();
				if (rar != null) {
					try {
						rar.close();
					} catch (Exception e) {
						MyLog.custException(TAG, "", e);
					}
				}
			}
		} else {
			// An empty dest, from a path with no dot, or for PREVIEW one lacking a separator,
			// returns RESULT_WRONG_PARAMETER without touching the disk.
			MyLog.e(TAG, "");
			result = RESULT_WRONG_PARAMETER;
		}
		return result;
	}

}
