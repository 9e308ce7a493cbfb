/*
 * Builds and shows a properties dialog, either for a local file or folder or for a FihFile entry
 * whose metadata is already known. It fills a shared layout with name, path, type, date, size and
 * read/write state, and adds duration, resolution, a thumbnail or an APK icon depending on the
 * MIME type. For a local folder, a background thread walks the tree and updates volatile counters,
 * and it posts SHOW_FOLDER_SIZE to a main-thread Handler that copies those counters into the text
 * views. Cancelling or dismissing the dialog clears isRunning and interrupts that thread, which
 * the walk checks between entries.
 */
package com.melrolia.filemanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.util.FihFile;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.filemanager.util.Utils;
import com.melrolia.lanclient.LanDeviceUtil;
import com.melrolia.log.MyLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;

public class DetailsDialog {
	/**
	 * Message codes read by handler; calculateFolderSize posts only SHOW_FOLDER_SIZE, while the
	 * others expect a count in arg1, a Bitmap in obj or a Long size in obj.
	 */
	protected final int INCREASE_FILE = 0;
	protected final int INCREASE_FOLDER = 1;
	protected final int DRAW_THUMBNAILS = 2;
	protected final int SHOW_FOLDER_SIZE = 3;
	protected final int SHOW_TEMP_SIZE = 4;
    private static final String TAG = "DialogHelper";
    private static final int MINI_THUMB_TARGET_SIZE = 96;
    /**
     * Number of characters getMutilinesPath puts on each line before it inserts a line break.
     */
    private final int MAX_WORDS_A_LINE = 30;
	private AlertDialog details_dialog;
	private Context mContext;
	ProgressBar mProgressBar;
	ImageView mThumbnail;
	RelativeLayout mThumbnailLayout;
	TextView size_result;
	TextView length_result;
	TextView file_result;
	TextView folder_result;
	private Uri mUri;
	/**
	 * Cleared by the cancel and dismiss listeners; fullSizeBitmap checks it before its second,
	 * costly decode and returns null once it is false.
	 */
	private boolean isRunning = true;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object, so
	 * view updates run there even when the folder walk posts from another thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The count arrives as arg1 and is shown as plain decimal text.
			case INCREASE_FOLDER:
				folder_result.setText(msg.arg1 + "");
				break;
			case INCREASE_FILE:
				file_result.setText(msg.arg1 + "");
				break;
			// The progress bar is hidden and the thumbnail area shown even when obj is null, so a
			// failed decode still ends the loading state.
			case DRAW_THUMBNAILS: {
				mThumbnailLayout.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				Bitmap image = (Bitmap) msg.obj;
				if (image != null) {
					mThumbnail.setImageBitmap(image);
				}
				break;
			}
			// Reads the shared counters rather than the message, so several queued messages all
			// show the newest totals; the null checks cover views that were not bound because
			// addDetailsDialog has not run yet.
			case SHOW_FOLDER_SIZE:
				if (file_result != null) {
					file_result.setText(Integer.toString(mFileCount));
				}
				if (folder_result != null) {
					folder_result.setText(Integer.toString(mFolderCount));
				}
				if (size_result != null) {
					size_result.setText(Utils.formatSize(mFolderSize, mContext));
				}
				break;
			case SHOW_TEMP_SIZE:
				// obj must be a Long; any other type throws ClassCastException, and a null obj
				// fails on unboxing.
				size_result.setText(Utils.formatSize((Long)msg.obj, mContext));
				break;
			default:
				break;
			}
		}
	};
	private static AlertDialog waiting_dialog;

	DetailsDialog() {
	}

	/**
	 * Picks a BitmapFactory sample size so the decoded image stays close to target pixels on its
	 * larger side. Example: 1000x500 with target 96 gives candidates 10 and 5, so 10; 1000/10=100
	 * is not below 96, but 500/10=50 is, so it returns 9. If both sides are smaller than target,
	 * the result is 1.
	 */
	private static int computeSampleSize(BitmapFactory.Options options,
	        int target) {
	    int w = options.outWidth;
	    int h = options.outHeight;
	    int candidateW = w / target;
	    int candidateH = h / target;
	    int candidate = Math.max(candidateW, candidateH);
	    if (candidate == 0) {
	        return 1;
	    }
	    // Each side can lower the candidate by at most one, and only while it stays above 1, so
	    // the result is never 0.
	    if (candidate > 1) {
	        if ((w > target) && (w / candidate) < target) {
	            candidate -= 1;
	        }
	    }
	    if (candidate > 1) {
	        if ((h > target) && (h / candidate) < target) {
	            candidate -= 1;
	        }
	    }
	    return candidate;
	}

	/**
	 * Opens mUri read-only. A file-scheme Uri is opened straight from its encoded path, and any
	 * other scheme goes through the content resolver. A missing file gives null rather than an
	 * exception, so callers must handle null.
	 */
	ParcelFileDescriptor getPFD() {
	    ParcelFileDescriptor pfd = null;
	    try {
	        if (mUri.getScheme().equals("file")) {
	            String path = mUri.getEncodedPath();
	            pfd = ParcelFileDescriptor.open(new File(path),
	                                            ParcelFileDescriptor.MODE_READ_ONLY);
	        } else {
	            pfd = mContext.getContentResolver()
	                    .openFileDescriptor(mUri, "r");
	        }
	    } catch (FileNotFoundException ex) {
	        // a missing file simply yields a null descriptor
	    }
	    return pfd;
	}

    /**
     * Decodes in two passes. The first pass reads only the bounds into options, the second decodes
     * pixels at the computed sample size as ARGB_8888. Passing -1 skips sampling and decodes at
     * full size. Any exception, including a null descriptor from getPFD, is logged and turned into
     * a null result.
     */
    public Bitmap fullSizeBitmap(int targetWidthHeight) {
    	try {
	    	ParcelFileDescriptor pfdInput = getPFD();
	    	
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFileDescriptor returns no bitmap and only fills
            // outWidth and outHeight for computeSampleSize.
            options.inJustDecodeBounds = true;
            MyLog.e("fullSizeBitmap1","start");
            Bitmap unscaledBitmap = BitmapFactory.decodeFileDescriptor(pfdInput.getFileDescriptor(), null, options);

            
	        if (targetWidthHeight != -1) {
	            options.inSampleSize = computeSampleSize(options, targetWidthHeight);
	        }
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            MyLog.e("fullSizeBitmap2","start");
            // If the dialog has already closed, the pixel decode is skipped and the descriptor is
            // still closed.
            if (isRunning){
            	unscaledBitmap = BitmapFactory.decodeFileDescriptor(pfdInput.getFileDescriptor(), null, options);
            	pfdInput.close();
            	return unscaledBitmap;
            }else{
            	pfdInput.close();
            	return null;
            }
    	} catch (Exception ex) {
    		MyLog.e(TAG, "got exception decoding bitmap " + ex.toString());
    		return null;
    	}
    }

    
    /**
     * Samples down near 96 pixels and then scales so the width is at most 96, with the height
     * scaled by the same factor. Example: a decoded width of 111 gives scale 96/111, about 0.865.
     * Math.min with 1 keeps narrower images from being enlarged.
     */
    public Bitmap thumbBitmap() {
    	Bitmap b = fullSizeBitmap(96);
    	if (b != null) {
    		Matrix m = new Matrix();

    		float scale = Math.min(1f, 96f / b.getWidth());
    		m.setScale(scale, scale);

    		b = Bitmap.createBitmap(b,
    				0, 0,
    				b.getWidth(), b.getHeight(),
    				m, true);
    	}
    	return b;
    }

	/**
	 * Fills the properties layout only from the FihFile fields, without touching the file system.
	 * It hides the duration, count and permission rows, and also the size row for folders. No
	 * background walk starts here, but the listeners still interrupt thread if an earlier
	 * addDetailsDialog set it.
	 */
	public void addCloudDetailDialg(final Context context,final FihFile fihFile){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View details = View.inflate(context, R.layout.property, null);
		mProgressBar = (ProgressBar)details.findViewById(R.id.details_progress);
		mThumbnail = (ImageView) details.findViewById(R.id.details_thumbnail);
		ImageView icon = (ImageView) details.findViewById(R.id.details_icon);
		mThumbnailLayout = (RelativeLayout) details.findViewById(R.id.details_thumbnails_layout);
        TextView name = (TextView) details.findViewById(R.id.name);
        TableRow file_row = (TableRow) details.findViewById(R.id.contain_file_row);
        TableRow folder_row = (TableRow) details.findViewById(R.id.contain_folder_row);
        TableRow length_row = (TableRow) details.findViewById(R.id.file_length_row);
        TableRow size_row =(TableRow) details.findViewById((R.id.size_row));
        TableRow readable_row = (TableRow) details.findViewById(R.id.detail_readable);
        TableRow writabel_row = (TableRow) details.findViewById(R.id.detail_writable);
        TextView path_result = (TextView) details.findViewById(R.id.path_result);
        size_result = (TextView) details.findViewById(R.id.size_result);
        length_result = (TextView) details.findViewById(R.id.length_result);
        TextView type_result = (TextView) details.findViewById(R.id.type_result);
        TextView lastmodify_result = (TextView) details.findViewById(R.id.lastmodify_result);
        length_row.setVisibility(View.GONE);
        file_row.setVisibility(View.GONE);
        folder_row.setVisibility(View.GONE);
        readable_row.setVisibility(View.GONE);
        writabel_row.setVisibility(View.GONE);
        
        if(!fihFile.mIsFolder){
        	//the selected file is a file
        	file_row.setVisibility(View.GONE);
        	folder_row.setVisibility(View.GONE);
        	long temp = fihFile.mSize;
        	size_result.setText(Utils.formatSize(temp, context));
           
            String mimeType = fihFile.mCustFileColumns.mMIMEType;
            String extension = FileUtils.getExtFromFilename(fihFile.mPath);
            int resource_id = MimeTypeResource.getResourceId(mimeType, extension,0);
            
        	icon.setImageResource(resource_id);
        	if (mimeType.equals("*/*")) {
        		type_result.setText(context.getResources().getString(R.string.fih_file_browser_unknown_type_txt));
        	}else{
        		type_result.setText(mimeType);
        	}
        	
        }else{
        	//the selected file is a directory
        	icon.setImageResource(R.drawable.ic_type_folder);
        	type_result.setText(context.getResources().getString(R.string.fih_file_browser_folder_type_txt));
        	size_row.setVisibility(View.GONE);
        }
        
        long modified = fihFile.mModified;
        Date d = new Date(modified);
        // Date and time use the user's locale formats and are joined with a space.
        String strDateTime = DateFormat.getDateFormat(context).format(d)
                + " " + DateFormat.getTimeFormat(context).format(d);
        lastmodify_result.setText(strDateTime);
        
	    name.setText(fihFile.mName);

	    
	    // On the LAN disk root, the description is put in front of the raw path. Otherwise
	    // replaceFirst treats item.root as a regular expression and replaces its first match with
	    // the description.
	    SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
	    if (item.root.equals(LanDeviceUtil.LAN_DISK_ROOT_PATH)) {
	    	path_result.setText(item.description + fihFile.mPath);
	    } else {
	    	path_result.setText(fihFile.mPath.replaceFirst(item.root, item.description));
	    }
	    // The OK listener does nothing itself; the dialog's own dismissal then fires the dismiss
	    // listener below.
	    details_dialog = builder
        .setTitle(R.string.fih_file_browser_property_menu_txt)
        .setView(details)
        .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            }).
            create();
        
        // Returning false leaves every key to the default handling, so Back still cancels the
        // dialog.
        details_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        
            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
            	// leave key handling to the dialog
                return false;
            }
        });


        // Cancel is followed by dismiss, so both listeners run on Back; interrupting twice does no
        // harm.
        details_dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface arg0) {
            	isRunning = false;
            	if (thread != null) {
            		thread.interrupt();	
            	}
            	MyLog.w("details_dialog", "setOnCancelListener");
            }
        });
        
        details_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {

                // clear isRunning and interrupt the thread to stop background work.
            	isRunning = false;
            	if (thread != null) {
            		thread.interrupt();	
            	}
            	MyLog.w("details_dialog", "setOnDismissListener");
            }
        });
        

        details_dialog.show();            
	}
	
	/**
	 * Shows details for a local File. It resets the counters and binds the view fields that
	 * handler writes to, then branches on file or directory. Duration lookups, thumbnails and APK
	 * icons are all produced on the calling thread; only the folder walk runs in the background.
	 */
	public void addDetailsDialog(final Context context,
			String mimeType, File file) {
		final File mCurrentFile = file;
       mContext = context;
       // Reset because the instance can be reused; otherwise totals from an earlier folder would
       // keep growing.
       mFileCount = 0;
       mFolderCount = 0;
       mFolderSize = 0;
       AlertDialog.Builder builder = new AlertDialog.Builder(context);

       View details = View.inflate(context, R.layout.property, null);
       mProgressBar = (ProgressBar)details.findViewById(R.id.details_progress);
       mThumbnail = (ImageView) details.findViewById(R.id.details_thumbnail);
       ImageView icon = (ImageView) details.findViewById(R.id.details_icon);
       mThumbnailLayout = (RelativeLayout) details.findViewById(R.id.details_thumbnails_layout);
       TextView name = (TextView) details.findViewById(R.id.name);
       TableRow file_row = (TableRow) details.findViewById(R.id.contain_file_row);
       TableRow folder_row = (TableRow) details.findViewById(R.id.contain_folder_row);
       TableRow length_row = (TableRow) details.findViewById(R.id.file_length_row);
       TextView path_result = (TextView) details.findViewById(R.id.path_result);
       size_result = (TextView) details.findViewById(R.id.size_result);
       length_result = (TextView) details.findViewById(R.id.length_result);
       TextView type_result = (TextView) details.findViewById(R.id.type_result);
       TableRow resolution_row = (TableRow) details.findViewById(R.id.resolution_row);
       TextView resolution_result = (TextView) details.findViewById(R.id.resolution_result);
       file_result = (TextView) details.findViewById(R.id.contain_file_result);
       folder_result = (TextView) details.findViewById(R.id.contain_folder_result);
       TextView lastmodify_result = (TextView) details.findViewById(R.id.lastmodify_result);
       TextView can_read = (TextView) details.findViewById(R.id.can_read);
       TextView can_write = (TextView) details.findViewById(R.id.can_write);

       length_row.setVisibility(View.GONE);
       // A path that is neither a file nor a directory, such as one that no longer exists, skips
       // both branches, and lastModified then gives 0.
       if(mCurrentFile.isFile()) {	       	   
       	   file_row.setVisibility(View.GONE);
           folder_row.setVisibility(View.GONE);    
           
           long temp = mCurrentFile.length();
           size_result.setText(Utils.formatSize(temp, context));
       
           String mime_type = mimeType;
           String extension = FileUtils.getExtFromFilename(mCurrentFile.getName());

           int resource_id = MimeTypeResource.getResourceId(mime_type, extension,0);
           icon.setImageResource(resource_id);        	    
           // Substring tests are made in order and the first match wins. The codes 2 and 3 passed
           // to getMediaDuration choose audio or video columns, and 1 and 3 passed to
           // getThumbnailBitmap choose image or video.
           if(mimeType.contains("audio")) {
               length_row.setVisibility(View.VISIBLE);
               length_result.setText(getMediaDuration(mCurrentFile.getAbsolutePath(),2));        	     
           } else if(mimeType.contains("video")) {
           	   length_row.setVisibility(View.VISIBLE);
           	   length_result.setText(getMediaDuration(mCurrentFile.getAbsolutePath(),3));
               // A NullPointerException while building the video thumbnail falls back to the
               // generic icon. mimeType is replaced with the unknown-type text, which type_result
               // shows later.
               try{
                   icon.setVisibility(View.GONE);
                   mThumbnailLayout.setVisibility(View.VISIBLE);
           	   mThumbnail.setImageBitmap(getThumbnailBitmap(mCurrentFile.getAbsolutePath(),3));
           	   mThumbnail.setBackgroundColor(Color.BLACK);
               }catch(NullPointerException e ){
                   icon.setVisibility(View.VISIBLE);
                   mThumbnailLayout.setVisibility(View.GONE);
           	   icon.setImageResource(R.drawable.ic_type_others);
           	   mimeType = context.getResources().getString(R.string.fih_file_browser_unknown_type_txt);
               }           
               
           } else if(mimeType.contains("image")){
            	   icon.setVisibility(View.GONE);
                   resolution_result.setText(Utils.getFilesResolution(context, mCurrentFile.getAbsolutePath()));
                   resolution_row.setVisibility(View.VISIBLE);
            	   mThumbnailLayout.setVisibility(View.VISIBLE);
                   Bitmap bitmap = getThumbnailBitmap(mCurrentFile.getAbsolutePath(),1);
                   // With no bitmap, the thumbnail area still shows, as a black box.
                   if(bitmap != null){
                	   mThumbnail.setImageBitmap(bitmap);
                   }else{
                	   mThumbnail.setBackgroundColor(Color.BLACK);
                   }
           } else if (mimeType.equals("application/vnd.android.package-archive")) {
        	   // getApkBitmapFromCache already tries Utils.getApkBitmap on a cache miss, so the
        	   // else branch is a second attempt at the same load.
        	   Bitmap cacheBitmap = getApkBitmapFromCache(mCurrentFile.getAbsolutePath());
        	   if (cacheBitmap != null){
        		   icon.setImageBitmap(cacheBitmap);  		   
        	   }
        	   else{
        		   Bitmap apkBitmap = Utils.getApkBitmap(mContext, mCurrentFile.getAbsolutePath());
        		   if (apkBitmap != null){
        			   icon.setImageBitmap(apkBitmap);
        		   }	   
        	   }       	   
           }    	
       }else if(mCurrentFile.isDirectory()) {
	    	// Counts start at "0" and are raised by SHOW_FOLDER_SIZE messages. thread is kept in
	    	// the field so the listeners and the walk's interrupt checks can reach it; any
	    	// exception from the walk is swallowed and the last posted totals stay.
	    	icon.setImageResource(R.drawable.ic_type_folder);
	    	file_result.setText("0");
	    	folder_result.setText("0");
	    	thread = new Thread(new Runnable(){
	
				@Override
				public void run() {
					try{
						calculateFolderSize(mCurrentFile.getAbsolutePath());			
					}catch(Exception e){
		            }

				}
	    		
	    	});
	    	thread.start();		   
	    	MyLog.w("state",thread.getState()+"");
       }
       
       Date d = new Date(mCurrentFile.lastModified());
       long modified = mCurrentFile.lastModified();
       String strDateTime = DateFormat.getDateFormat(mContext).format(d)
               + " " + DateFormat.getTimeFormat(mContext).format(d);
       lastmodify_result.setText(strDateTime);
       name.setText(mCurrentFile.getName());
       
       // Uses mimeType after any replacement above; for folders the caller's value is shown
       // unchanged.
       if (mimeType.equals("*/*")) {
    	   type_result.setText(mContext.getResources().getString(R.string.fih_file_browser_unknown_type_txt));	   
       }else{
    	   type_result.setText(mimeType);	   
       }
       
		String newPath = StorageVolumeUtil.getDescriptionPath(mCurrentFile.getAbsolutePath());
		path_result.setText(newPath);
       
		// Permissions are read once, when the dialog is built, and are not refreshed later.
		if (file.canRead()) {
			can_read.setText(R.string.yes);
		} else {
			can_read.setText(R.string.no);
		}
		
		if (file.canWrite()) {
			can_write.setText(R.string.yes);
		} else {
			can_write.setText(R.string.no);
		}

       details_dialog = builder
               .setTitle(R.string.fih_file_browser_property_menu_txt)
               .setView(details)
               .setPositiveButton(android.R.string.ok,
                       new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface arg0, int arg1) {
                           }
                       }).
                       create();
       
       details_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
       
           @Override
           public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
           	// leave key handling to the dialog
               return false;
           }
       });


       details_dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

           @Override
           public void onCancel(DialogInterface arg0) {
           	isRunning = false;
           	if (thread != null) {
           		thread.interrupt();	
           	}
           	MyLog.w("details_dialog", "setOnCancelListener");
           }
       });
       
       details_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

           @Override
           public void onDismiss(DialogInterface arg0) {

               // clear isRunning and interrupt the thread to stop background work.
           	isRunning = false;
           	if (thread != null) {
           		thread.interrupt();	
           	}
           	MyLog.w("details_dialog", "setOnDismissListener");
           }
       });
       

       details_dialog.show();
	}
	
	/**
	 * Breaks a string into lines of MAX_WORDS_A_LINE characters. Each insert lengthens the buffer,
	 * so currentLength is raised to keep the loop covering it. Example: 65 characters get breaks
	 * after the 30th and 60th, giving lines of 30, 30 and 5; exactly 30 characters get no break.
	 */
	private StringBuffer getMutilinesPath(String newPath) {
		StringBuffer path = new StringBuffer(newPath);
		int n = 1;
		int index = -1;
		
		int currentLength = newPath.length();
		for (int i = 0; i < currentLength; i++) {
			if (i == n*(MAX_WORDS_A_LINE + 1) - 1) {
				index += MAX_WORDS_A_LINE + 1;
				path.insert(index, "\n");
				currentLength++;
				n++;
			}
		}
		return path;
	}
    
    protected void onDialogDestory() {
		
	}
	
	/**
	 * waiting_dialog may never have been assigned; the NullPointerException that follows is
	 * swallowed, so the call then does nothing.
	 */
	public static void dismissDialog() {
        try {
			if (waiting_dialog.isShowing()) {
				waiting_dialog.dismiss();
			}
		} catch (NullPointerException e) {
		}
    }

	Bitmap[] bit = null;
	/**
	 * Assigned only by the folder branch of addDetailsDialog; it is read by the walk's interrupt
	 * checks and by both close listeners.
	 */
	Thread thread = null;
	
    /**
     * Looks up the application-wide bitmap cache keyed by path, modification time and length, so a
     * changed file misses and is reloaded. On a miss it loads the APK icon and caches it only if
     * loading succeeded.
     */
    private Bitmap getApkBitmapFromCache (String path){
    	
    	Bitmap tmpBitmap = null;
    	
    	if (path == null) {
    		return tmpBitmap;
    	}
    	
    	tmpBitmap = ((FileManagerApp)mContext.getApplicationContext()).getBitmapFromCache(path, new File(path).lastModified(), new File(path).length());
    	if (tmpBitmap == null) {
    		tmpBitmap = Utils.getApkBitmap(mContext, path);
    		if (tmpBitmap != null) {
    			((FileManagerApp)mContext.getApplicationContext()).AddBitmap2Cache(path, tmpBitmap, new File(path).lastModified(), new File(path).length());
    		}
    	}
    	
    	return tmpBitmap;
    	
    }
    /**
     * Uses the same cache key as getApkBitmapFromCache. On a miss, code 1 builds an image
     * thumbnail and 3 a video thumbnail; any other code returns null without caching.
     */
    private Bitmap getThumbnailBitmap(String path,int mimeType){
    	Bitmap tmpBitmap = null;
    	
    	if (path == null) {
    		return tmpBitmap;
    	}
    	
    	tmpBitmap = ((FileManagerApp)mContext.getApplicationContext()).getBitmapFromCache(path, new File(path).lastModified(), new File(path).length());
    	if (tmpBitmap == null) {
    		if(mimeType == 1){
    		tmpBitmap = Utils.myCreateImageThumbnal(path);
    		}else if(mimeType == 3){
    		tmpBitmap = Utils.myCreateVideoThumbnial(path);
    		}
    		if (tmpBitmap != null) {
    			((FileManagerApp)mContext.getApplicationContext()).AddBitmap2Cache(path, tmpBitmap, new File(path).lastModified(), new File(path).length());
    		}
    	}
 
    	return tmpBitmap;
    }
    
    /**
     * Tries MediaStore first, matching the DATA column against the path as formatted by
     * Utils.getDBString, then falls back to reading the file with MediaMetadataRetriever.
     * Milliseconds are cut to whole seconds, so 185400 ms becomes 185 s before formatting. It
     * returns "" when both fail and null only for a null path.
     */
    private String getMediaDuration(String path, int mimeType) {
    	String duration = null;
    	if (path == null) {
    		return duration;
    	}

    	ContentResolver cr = mContext.getContentResolver();
        if (cr != null) {
        	String where = MediaStore.MediaColumns.DATA + " = " + Utils.getDBString(path);
        	String[] selAudio = {MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.MIME_TYPE, MediaStore.Audio.AudioColumns.DURATION};
        	String[] selVideo = {MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.MIME_TYPE, MediaStore.Video.VideoColumns.DURATION};
        	String duration_ = null;
        	Uri uri = MediaStore.Files.getContentUri("external");       	
        	Cursor cursor;
        	// Code 2 selects audio columns; every other code, not just 3, selects video.
        	if (mimeType == 2) {
        		duration_ = MediaStore.Audio.Media.DURATION;
        		cursor = cr.query(uri, selAudio, where, null, null);
        	} else {
        		duration_ = MediaStore.Video.Media.DURATION;
        		cursor = cr.query(uri, selVideo, where, null, null);
        	}
        	try {
	        	if (cursor != null) {
		            if (cursor.moveToFirst()) {
		            	
	            		// duration_ names the same column that the chosen projection contains, so
	            		// getColumnIndexOrThrow finds it.
	            		long ld = cursor.getLong(cursor.getColumnIndexOrThrow(duration_))/1000; 
	            		duration = Utils.makeTimeString(mContext, ld);
		                
		            }
	        	}
        	} catch(Exception e) {
        		MyLog.e(TAG, e.toString());
        		MyLog.custException(TAG, "", e);
        	} finally {
        		if (cursor != null) {
        			cursor.close();
        			cursor = null;
        		}
        	}
        } else {
        	MyLog.d(TAG, "Can't get content resolver.");
        }
        
        // Also reached when the row exists but reading it threw, since duration is then still
        // null.
        if (duration == null) {
        	MediaMetadataRetriever metaRetriever = null;
        	try{
        		metaRetriever = new MediaMetadataRetriever();
        		metaRetriever.setDataSource(path);
        		String tmpDuration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        		if (tmpDuration != null) {	
        			// A non-numeric value throws NumberFormatException, which is caught, and the
        			// result becomes "".
        			long lDuraton = Long.valueOf(tmpDuration) / 1000;
        			duration = Utils.makeTimeString(mContext, lDuraton);
        		}
           	} catch(Exception e) {
        		MyLog.custException(TAG, "", e);
        	} finally {
        		if (metaRetriever != null) {
        			try {
        				metaRetriever.release();
        			} catch (Exception e) {
        				MyLog.custException(TAG, "", e);
        			}
        		}
        	}
        }
        if (duration == null) {
        	duration = "";
        }
        return duration;
    }
    
    /**
     * Written by the walk thread and reset by addDetailsDialog; volatile so the handler on the
     * main thread reads current values.
     */
    volatile int mFileCount = 0;
    volatile int mFolderCount = 0;
    volatile long mFolderSize = 0; 
    
    /**
     * Walks breadth-first, using an ArrayList as a queue. The starting folder counts itself and
     * adds its own File.length, as every subfolder does. Example: a folder with two files and one
     * subfolder holding one file ends with 2 folders and 3 files. A plain file path counts one
     * file and posts once.
     */
    private void calculateFolderSize(String path) {
    	if (TextUtils.isEmpty(path)){
    		return;
    	} else {
    		File curFile = new File(path);
    		if (curFile.isFile()) {
    			mFileCount++;
    			mFolderSize += curFile.length();
    			handler.sendEmptyMessage(SHOW_FOLDER_SIZE);
    			return;
    		} else if (curFile.isDirectory()) {
    			ArrayList<String> folderArray = new ArrayList<String>();
    			folderArray.add(curFile.getAbsolutePath());
    			mFolderCount++;
    			mFolderSize += curFile.length();
		        while (!folderArray.isEmpty()) {
		                // If interrupted, stop query
		        	
		        	if (thread.isInterrupted()){
		        		return;
		            }
					
		        	String curPath = folderArray.remove(0);
					// listFiles gives null for an unreadable folder; the folder is still counted,
					// and its contents are skipped.
					File[] files = new File(curPath).listFiles();
					if (files != null) {
						int iLoopCount = 0;
						for (File file : files) {
								iLoopCount++;
								if (thread.isInterrupted()){
									return;
								}
								// The exists checks skip entries that vanished after the listing
								// was taken.
								if (file.exists() && file.isFile()) {
		                            mFileCount++;
		                            mFolderSize += file.length();
		                        } else if (file.exists() && file.isDirectory()) {
		                                    folderArray.add(file.getAbsolutePath());
		                                    mFolderCount++;
		                                    mFolderSize += file.length();
		                        } 
								// Posts every 100 entries inside a large folder, plus once per
								// folder, so the display moves without flooding the message queue.
								if (iLoopCount % 100 == 0) {
									handler.sendEmptyMessage(SHOW_FOLDER_SIZE);
								}
						}
					}           
					handler.sendEmptyMessage(SHOW_FOLDER_SIZE);
		        }
				// A final update once the queue is empty, so the last totals are shown even for a
				// tree with no subfolders.
				handler.sendEmptyMessage(SHOW_FOLDER_SIZE);
    		}
    		

    	}
    }
}
