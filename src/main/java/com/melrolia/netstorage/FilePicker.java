/*
 * Lets the user browse mounted storage volumes and their folders, then returns a chosen path to
 * the caller through setResult under EXTRA_FILE_PATH. Browsing starts at a virtual root that lists
 * mounted volumes. Tapping a folder pushes the tapped row onto mIndexList, sets mCurrentPath and
 * restarts the loader; Back pops that stack and moves to the parent folder or to the virtual root.
 * CustFilesLoader lists the folder off the main thread and fills in media and MIME types from the
 * MediaStore files table, and onLoadFinished sorts the entries and hands them to the adapter.
 * Image, video and APK thumbnails come from the application's bitmap cache, or
 * SetImageBitmapThread builds them while the list is idle.
 */
package com.melrolia.netstorage;

import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Files.FileColumns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.util.CustFileColumns;
import com.melrolia.filemanager.util.FileUtils;
import com.melrolia.filemanager.util.MimeTypeResource;
import com.melrolia.filemanager.util.StorageVolumeUtil;
import com.melrolia.log.MyLog;

import java.io.File;
import java.io.FilenameFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FilePicker extends ListActivity implements LoaderManager.LoaderCallbacks<List<CustFile>>  {
    /**
     * Marker path that stands for the list of mounted volumes rather than a real folder. It is
     * compared with equals wherever the code must tell the virtual root from a real path.
     */
    private static final String FIH_VIRT_ROOT = "VIRT_ROOT";
    /**
     * Id of the single loader; onCreateLoader returns null for any other id.
     */
    private static final int FILES_LOADER = 0x8002;

    public static final String EXTRA_FILE_PATH = "filePath";
    /**
     * Extra key for the pick mode. DOWNLOAD selects folder picking, any other value selects file
     * picking, and a missing value also selects folder picking.
     */
    public static final String PICK_MODE = "PICK_MODE";
    public static final String PICK_MODE_UPLOAD = "UPLOAD";
    public static final String PICK_MODE_DOWNLOAD = "DOWNLOAD";
    /**
     * Extra key for the caller id. DROPBOX clears bNeedFileFilter; any other or missing caller
     * sets it.
     */
    public static final String PICK_CALLERID = "CALLERID";
    public static final String PICK_CALLER_SKYDRIVE = "SKYDRIVE";
    public static final String PICK_CALLER_DROPBOX = "DROPBOX";
    public static final String PICK_CALLER_BAIDUPAN = "BAIDUPAN";

    /**
     * Values held by mRequestMode. In folder mode FileTypeFilter drops plain files and the
     * Cancel/Save bar is used.
     */
    public static final int PICK_FILE_REQUEST  = 0x0;
    public static final int PICK_FOLDER_REQUEST = 0x1;
    private static final String TAG = "FilePicker";

    /**
     * These three are static, so they outlive the activity instance and are shared with the static
     * FileTypeFilter. Each exit path that calls finish() first resets mCurrentPath to the virtual
     * root, so the next launch starts at the top.
     */
    private static String mCurrentPath = null;
    private static boolean bNeedFileFilter = true;
    private static int mRequestMode = PICK_FILE_REQUEST;
    private FilePickerListAdapter mAdapter;
    private AbsListView mMyView;
    FileTypeFilter filter;
    /**
     * Last scroll state the list reported. getView and SetImageBitmapThread start or keep making
     * thumbnails only while it equals SCROLL_STATE_IDLE.
     */
    private int m_iMyViewState;

    private final String SAVED_CUR_PATH_KEY = "SAVED_CURPATH_KEY";
    private final String SAVED_INDEX_ARRAY_KEY = "SAVED_INDEX_KEY";
    /**
     * Row to select after the next load finishes: 0 when a folder is entered, or the popped
     * position when Back returns to the parent.
     */
    private int m_iIndex = 0;
    private LinearLayout mBtnLinearLayout;
    /**
     * Stack of tapped row positions, one entry for each folder level entered. It is saved and
     * restored with the instance state.
     */
    private ArrayList<Integer> mIndexList = new ArrayList<Integer>();
    boolean isVirtRoot = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before any StorageVolumeUtil lookup below, such as isMountPoint and
        // getDescriptionPath.
        StorageVolumeUtil.resetMountPoint(getApplication());
        filter = new FileTypeFilter();
        m_iMyViewState = SCROLL_STATE_IDLE;

        setContentView(R.layout.ns_file_picker);
        mBtnLinearLayout = null;

        //analyze the file picker mode
        Bundle bundle = getIntent().getExtras();
        // The mode flags change only when extras are present; without extras they keep their
        // static values from an earlier launch or their defaults.
        if ( null != bundle){
            String strCaller = bundle.getString(PICK_CALLERID);
            if( null != strCaller ){
                if( strCaller.equals(PICK_CALLER_DROPBOX)){
                    bNeedFileFilter = false;
                }else{
                    bNeedFileFilter = true;
                }
            }else{
                bNeedFileFilter = true;
            }

            String strPickMode = bundle.getString(PICK_MODE);
            if( null != strPickMode ){
                if( strPickMode.equals(PICK_MODE_DOWNLOAD)){
                    mRequestMode = PICK_FOLDER_REQUEST ;
                }else{
                    mRequestMode = PICK_FILE_REQUEST;
                }
            }else{
                // Extras without a pick mode fall back to folder picking.
                mRequestMode = PICK_FOLDER_REQUEST;
            }
        }

        // Saved state overrides the static path, so a recreated activity reopens the folder it was
        // showing along with its back stack.
        if (savedInstanceState != null ){
            mCurrentPath = savedInstanceState.getString(SAVED_CUR_PATH_KEY);
            mIndexList = savedInstanceState.getIntegerArrayList(SAVED_INDEX_ARRAY_KEY);
        }

        // With no saved or leftover path, browsing starts at the virtual root.
        if( null == mCurrentPath ){
            mCurrentPath = FIH_VIRT_ROOT;
        }
        mBtnLinearLayout = ((LinearLayout)this.findViewById(R.id.ns_filepick_btn_layout));
        // File mode hides the button bar for good; showChoiceButton only toggles it in folder
        // mode.
        if ( mRequestMode == PICK_FILE_REQUEST){
            mBtnLinearLayout.setVisibility(View.GONE);
        }
        else{
            Button btn = (Button) this.findViewById(R.id.ns_filepick_btn_cancel);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes without setResult, so the caller receives the default canceled
                    // result.
                    mCurrentPath = FIH_VIRT_ROOT;
                    finish();
                }
            });
            btn = (Button) this.findViewById(R.id.ns_filepick_btne_save);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Save returns the folder currently shown, not a file.
                    Intent data = new Intent();
                    data.putExtra(EXTRA_FILE_PATH, mCurrentPath);
                    setResult(RESULT_OK, data);
                    mCurrentPath = FIH_VIRT_ROOT;
                    finish();
                }
            });
        }

        final ListView lv = getListView();
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                CustFile custFile = (CustFile) parent.getItemAtPosition(position);
                if( custFile.mIsFolder ){
                    // set the current position & change the selected index array
                    m_iIndex = 0;
                    mIndexList.add(position);
                    // Set the other things
                    mCurrentPath = custFile.mCustFileColumns.mPath;
                    // Only folders reach this branch, so the title and button bar are refreshed
                    // before the reload.
                    setTitle(StorageVolumeUtil.getDescriptionPath(mCurrentPath));
                    showChoiceButton(true);

                    // load the new folder
                    FileListResetLoader();
                }else{
                    // return with the select file path
                    mCurrentPath = FIH_VIRT_ROOT;
                    // In file mode a tapped file ends the picker at once and returns its absolute
                    // path.
                    Intent data = new Intent();
                    data.putExtra(EXTRA_FILE_PATH, custFile.mCustFileColumns.mPath);
                    setResult(RESULT_OK, data);
                    finish();
                }

            }
        });

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view,int scrollState) {
                // Recorded before the switch so thumbnail work reads the current state. A fling in
                // progress stops SetImageBitmapThread's loop.
                m_iMyViewState = scrollState;
                switch(scrollState) {
                    case SCROLL_STATE_IDLE : {
                        AbsListView myView = lv;
                        int iFirst = view.getFirstVisiblePosition();
                        int iLast = view.getLastVisiblePosition();
                        // Skips the pass when the visible positions are out of range for the
                        // adapter, for example right after a reload shrank the list.
                        if(iFirst >= myView.getCount() || iLast >= myView.getCount())
                            break;

                        ArrayList<CustFile> array = new ArrayList<CustFile>();
                        // Walks the visible rows in order; for first 3 and last 7 it checks rows 3
                        // to 7.
                        int iMin = (iFirst < iLast) ? iFirst : iLast;
                        int iMax = (iFirst < iLast) ? iLast : iFirst;
                        for (int i = iMin; i <= iMax; ++i) {
                            CustFile file = (CustFile) myView.getAdapter().getItem(i);
                            // Only non-folder image, video or APK entries with no bitmap in the
                            // memory cache are queued. getFilesColumns gives every non-folder
                            // entry a non-null MIME type, so these string calls have a value to
                            // work on.
                            if( !file.mIsFolder &&
                                    (file.mCustFileColumns.mMediaType == FileColumns.MEDIA_TYPE_IMAGE
                                     || file.mCustFileColumns.mMediaType == FileColumns.MEDIA_TYPE_VIDEO
                                     || file.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("image/")
                                     || file.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("video/")
                                     || file.mCustFileColumns.mMIMEType.equalsIgnoreCase("application/vnd.android.package-archive"))){
                                FileManagerApp ap = (FileManagerApp) getApplication();
                                // The cache key includes the path, last-modified time and length,
                                // so a file changed on disk misses the cache and is rebuilt.
                                Bitmap  tmpBitmap = ap.getBitmapFromMemCache(file.mCustFileColumns.mPath,
                                        new File(file.mCustFileColumns.mPath).lastModified(), new File(file.mCustFileColumns.mPath).length());
                                if (tmpBitmap == null ){
                                    array.add(file);
                                }
                            }
                        }

                        if( array.size() > 0 ){
                            // All missing thumbnails for the visible range go to one task;
                            // SERIAL_EXECUTOR runs such tasks one after another rather than in
                            // parallel.
                            new SetImageBitmapThread(array).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,(Void[])null);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }

        });


        // SetImageBitmapThread uses this view to find rows by their path tag.
        mMyView = lv;
        mAdapter = new FilePickerListAdapter(this);
        setListAdapter(mAdapter);

        // The title and button bar are set to match the path, which may be a restored one.
        if (mCurrentPath.equals(FIH_VIRT_ROOT)) {
            setTitle(getString(R.string.tabs_title_all));
            showChoiceButton(false);
        } else {
            setTitle(StorageVolumeUtil.getDescriptionPath(mCurrentPath));
            showChoiceButton(true);
        }

        // initLoader reuses a loader that already exists under this id, as after a configuration
        // change, instead of starting a new load.
        getLoaderManager().initLoader(FILES_LOADER, buildLoaderArgsBundle(mCurrentPath), this);
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // Back climbs one level per press and returns true when it has handled the key. At the
        // virtual root, and for any other key, the default handling runs.
        if( keyCode == KeyEvent.KEYCODE_BACK &&
                (mCurrentPath != null)){
            if( mCurrentPath.equals( FIH_VIRT_ROOT)){
                return super.onKeyDown(keyCode, event);
            }else{
                //from a mount point back to the virtual root
                if (StorageVolumeUtil.isMountPoint( mCurrentPath))
                {
                    // Popping restores the row of the folder being left, so onLoadFinished selects
                    // it in the reloaded list.
                    if (!mIndexList.isEmpty()) m_iIndex = mIndexList.remove((mIndexList.size() - 1));
                    mCurrentPath = FIH_VIRT_ROOT;
                    setTitle(getString(R.string.tabs_title_all));
                    showChoiceButton(false);
                    FileListResetLoader();
                }else{
                    //just return back to folder
                    if (!mIndexList.isEmpty()) m_iIndex = mIndexList.remove((mIndexList.size() - 1));

                    // For example, /storage/sdcard0/DCIM/Camera becomes /storage/sdcard0/DCIM.
                    mCurrentPath = new File(mCurrentPath).getParent();
                    setTitle(StorageVolumeUtil.getDescriptionPath(mCurrentPath));
                    showChoiceButton(true);
                    FileListResetLoader();
                }
            }
        }else{
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onStart(){
        super.onStart();
        loadFolder(FIH_VIRT_ROOT);
    }

    /**
     * Acts only in folder mode: it shows the Save/Cancel bar inside a real folder and hides it at
     * the virtual root.
     */
    private void showChoiceButton(boolean bShow){
        if(mRequestMode == PICK_FOLDER_REQUEST ){
            if( bShow ){
                if( null != mBtnLinearLayout ){
                    mBtnLinearLayout.setVisibility(View.VISIBLE);
                }
            }else{
                if( null != mBtnLinearLayout ){
                    mBtnLinearLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    private void loadFolder( String folder_path ) {
    }

    private void loadFolder1( final File folder_f ) {
    }

    /**
     * restartLoader drops the running or finished load and starts a new one for mCurrentPath;
     * onLoadFinished then replaces the adapter contents.
     */
    private void FileListResetLoader(){
        getLoaderManager().restartLoader(FILES_LOADER, buildLoaderArgsBundle(mCurrentPath), this);
    }

    /**
     * Packs the path under "path", the key CustFilesLoader reads. Null or empty paths throw, so
     * the loader always receives a path to list.
     */
    static Bundle buildLoaderArgsBundle(String path) {
        if (path == null) {
            throw new NullPointerException("loader args cannot be null");
        }
        if (path.isEmpty()){
            throw new RuntimeException("loader args cannot be empty");
        }

        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        return bundle;
    }

    @Override
    public Loader<List<CustFile>> onCreateLoader(int id, Bundle args) {
        return (id == FILES_LOADER) ? new CustFilesLoader(this, args) : null;
    }

    /**
     * Background loader for one folder listing. mFiles keeps the last delivered list so that
     * onStartLoading can hand it out again without reloading.
     */
    private static class CustFilesLoader extends AsyncTaskLoader<List<CustFile>> {
        private Context mContext;
        private Bundle mArgs;
        private List<CustFile> mFiles;

        public CustFilesLoader(Context context, Bundle args) {
            super(context);
            mContext = context;
            mArgs = args;
        }

        @Override
        public List<CustFile> loadInBackground() {
            ArrayList<CustFile> custFiles = new ArrayList<CustFile>();
            String current = mArgs.getString("path");
            File[] files = null;
            if( current.equals( FIH_VIRT_ROOT)){
                files = StorageVolumeUtil.getMountedVolumeList();
            }else{
                File file = new File(current);
                files = file.listFiles(new FileTypeFilter());
            }

            if (files != null) {
                for (File file : files) {
                    CustFile custFile = new CustFile();
                    custFile.mIsFolder = file.isDirectory();
                    custFile.mCustFileColumns = new CustFileColumns();
                    // Entries start with only a path and a folder flag; getFilesColumns adds the
                    // media and MIME types.
                    custFile.mCustFileColumns.mPath = file.getAbsolutePath();

                    custFiles.add(custFile);
                }
                getFilesColumns(custFiles);
            }

            return custFiles;
        }

        /**
         * Runs one MediaStore query over the external files table, with the DATA column followed
         * directly by the selection getDBStringWithLike builds from the folder path. Each returned
         * row is matched by exact path to a listed entry, which costs rows times entries
         * comparisons. Errors are logged and swallowed, and the cursor is closed in finally.
         */
        private void getFilesColumns(ArrayList<CustFile> files){
            String rootPath = mArgs.getString("path");
            if( null != rootPath ){
                ContentResolver resolver = mContext.getContentResolver();
                final String  fileDBPath = com.melrolia.filemanager.util.Utils.getDBStringWithLike(rootPath);
                String selections = FileColumns.DATA + fileDBPath;
                String projection[] = new String[] {
                        FileColumns._ID,
                        FileColumns.DATA,
                        FileColumns.MEDIA_TYPE,
                        FileColumns.MIME_TYPE
                };
                Cursor cur = null;
                Uri uriFile = Files.getContentUri("external");
                try{
                    cur = resolver.query(uriFile, projection, selections, null, null);
                    if( (cur != null) && cur.moveToFirst()){
                        while(!cur.isAfterLast()){
                            int iMediaType = cur.getInt(cur.getColumnIndex(FileColumns.MEDIA_TYPE));
                            String strMIMEType = cur.getString(cur.getColumnIndex(FileColumns.MIME_TYPE));
                            String strPath = cur.getString(cur.getColumnIndex(FileColumns.DATA));
                            // Linear scan; the break stops at the first entry with the same path.
                            for(int i=0; i<files.size(); i++){
                                if( strPath.equals(files.get(i).mCustFileColumns.mPath) ){
                                    files.get(i).mCustFileColumns.mMediaType = iMediaType;
                                    files.get(i).mCustFileColumns.mMIMEType = strMIMEType;
                                    break;
                                }
                            }
                            cur.moveToNext();
                        }
                    }
                }catch(Exception e){
                    MyLog.custException(TAG, "", e);
                }finally{
                    if( null != cur ){
                        cur.close();
                    }
                }

                for (CustFile file : files) {
                    if( !file.mIsFolder && null == file.mCustFileColumns.mMIMEType ){
                        file.mCustFileColumns.mMIMEType  = Utils.getMimeTypeFromName(new File(file.mCustFileColumns.mPath).getName());
                        if (file.mCustFileColumns.mMIMEType  == null) {
                            file.mCustFileColumns.mMIMEType  = "*/*";
                        }
                    }
                }
            }
        }

        @Override
        public boolean cancelLoad() {
            return super.cancelLoad();
        }

        @Override
        public void onCanceled(List<CustFile> data) {
            super.onCanceled(data);
            onReleaseResources(mFiles);
        }

        @Override
        public void deliverResult(List<CustFile> data) {
            if (isReset()) {
                if (data != null) {
                    onReleaseResources(data);
                }
            }

            List<CustFile> oldFiles = data;
            mFiles = data;

            // The result is handed out only while the loader is started; otherwise it waits in
            // mFiles for onStartLoading.
            if (isStarted()) {
                super.deliverResult(mFiles);
            }

            if (oldFiles != null) {
                onReleaseResources(oldFiles);
            }
        }

        protected void onReleaseResources(List<CustFile> files) {
            // For a simple List<> there is nothing to do
        }

        @Override
        public void reset() {
            super.reset();
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            if (mFiles != null) {
                deliverResult(mFiles);
            }
            if (takeContentChanged() || mFiles == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Stopping cancels any load still in progress.
            super.onStopLoading();
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();

            if (mFiles != null) {
                onReleaseResources(mFiles);
                mFiles = null;
            }
        }

    }

    private void setPosition(int iPosition)
    {
        final ListView lv = getListView();
        lv.setSelection(iPosition);
    }

    /**
     * Sorts the loader's list in place, copies it into the adapter, then selects m_iIndex: the row
     * of the folder just left after Back, or 0 after entering a folder.
     */
    @Override
    public void onLoadFinished(Loader<List<CustFile>> loader, List<CustFile> data) {
        Collections.sort(data, ALPHA_COMPARATOR);
        mAdapter.setData(data);
        mAdapter.notifyDataSetChanged();

        setPosition(m_iIndex);
    }

    @Override
    public void onLoaderReset(Loader<List<CustFile>> loader) {
        mAdapter.setData(null);
        mAdapter.notifyDataSetChanged();
    }

    public static class ViewHolder {
        public TextView fileName;
        public TextView fileSize;
        public TextView folderName;
        public ImageView imgItemIcon;
    }

    /**
     * Holds its own list; setData clears it and copies the given entries in, so later changes to
     * the loader's list do not reach the adapter.
     */
    private class FilePickerListAdapter extends BaseAdapter {
        private final ArrayList<CustFile> mFiles;
        private final LayoutInflater mInflater;

        public FilePickerListAdapter(Context context) {
            mInflater = (LayoutInflater)context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mFiles = new ArrayList<CustFile>();
        }

        public ArrayList<CustFile> getFiles() {
            return mFiles;
        }

        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public CustFile getItem(int position) {
            return mFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so ids are not stable across reloads.
            return position;
        }

        public void setData(List<CustFile> files) {
            mFiles.clear();
            if (files != null) {
                mFiles.addAll(files);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;

            // Reuses a recycled row when one is given, but see below.
            if ( null != convertView ) {
                v = convertView;
            } else {
                v = mInflater.inflate(R.layout.ns_file_picker_list_item, parent, false);
            }

            CustFile custFile = getItem(position);
            if ( null != custFile ) {
                boolean mIsDir = custFile.mIsFolder;
                // a recycled row showing another path gets a fresh layout
                if ( convertView != null  ){
                    // A row built for another path may have had its folder label or file block set
                    // to GONE, and nothing here sets them visible again, so such a row is replaced
                    // by a fresh layout.
                    String  filePath = (String)convertView.getTag();
                    if( !custFile.mCustFileColumns.mPath.equals(filePath) ) {
                        v = mInflater.inflate(R.layout.ns_file_picker_list_item, parent, false);
                    }
                }
                // SetImageBitmapThread finds this row again through this path tag with
                // findViewWithTag.
                v.setTag(custFile.mCustFileColumns.mPath);

                ImageView itemIcon = (ImageView) v.findViewById(R.id.ns_list_icon);
                TextView folderName = (TextView) v.findViewById(R.id.ns_list_folder_lable);
                TextView fileName = (TextView) v.findViewById(R.id.ns_list_text);
                TextView fileSize = (TextView) v.findViewById(R.id.ns_list_size);
                LinearLayout fileView = (LinearLayout) v.findViewById(R.id.ns_list_file_lable);

                File file = new File(custFile.mCustFileColumns.mPath);
                // Folder rows hide the file block; volume roots show their description and other
                // folders show their name.
                if( mIsDir ){
                    fileView.setVisibility(View.GONE);
                    itemIcon.setImageResource(R.drawable.ic_type_folder);
                    if( StorageVolumeUtil.isMountPoint(custFile.mCustFileColumns.mPath)){
                        folderName.setText(StorageVolumeUtil.getDescriptionPath(custFile.mCustFileColumns.mPath));
                    }else{
                        folderName.setText(file.getName());
                    }
                }else{
                    folderName.setVisibility(View.GONE);
                    fileName.setText(file.getName());
                    // Size is read from the file on disk each time the row is drawn.
                    fileSize.setText(com.melrolia.filemanager.util.Utils.formatSize(file.length(),FilePicker.this));

                    String mime_type = custFile.mCustFileColumns.mMIMEType;
                    String extension = FileUtils.getExtFromFilename(custFile.mCustFileColumns.mPath);
                    // The icon is picked from the MIME type and extension and is replaced if a
                    // thumbnail turns up.
                    int resource_id = MimeTypeResource.getResourceId(mime_type, extension, 0);
                    itemIcon.setImageResource(resource_id);

                    // Shows a cached thumbnail if there is one. Otherwise a task for this single
                    // file starts only while the list is idle; during a fling the scroll listener
                    // queues the visible rows once the list stops.
                    if ( custFile.mCustFileColumns.mMediaType == FileColumns.MEDIA_TYPE_IMAGE
                            || custFile.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("image/")) {
                        FileManagerApp ap = (FileManagerApp)getApplication();
                        Bitmap  tmpBitmap = ap.getBitmapFromMemCache(custFile.mCustFileColumns.mPath, file.lastModified(), file.length());
                        if( tmpBitmap != null ){
                            itemIcon.setImageBitmap(tmpBitmap);
                        }else{
                            if(m_iMyViewState == SCROLL_STATE_IDLE){
                                ArrayList<CustFile> array = new ArrayList<CustFile>();
                                array.add(custFile);
                                //create image thumbnail  in background
                                new SetImageBitmapThread(array).executeOnExecutor( AsyncTask.SERIAL_EXECUTOR, (Void[])null);
                            }
                        }

                    }else if ( custFile.mCustFileColumns.mMediaType == FileColumns.MEDIA_TYPE_VIDEO
                            || custFile.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("video/")){
                        FileManagerApp ap = (FileManagerApp)getApplication();
                        Bitmap  tmpBitmap = ap.getBitmapFromMemCache(custFile.mCustFileColumns.mPath, file.lastModified(), file.length());
                        if( tmpBitmap != null ){
                            itemIcon.setImageBitmap(tmpBitmap);
                        }else{
                            if(m_iMyViewState == SCROLL_STATE_IDLE){
                                ArrayList<CustFile> array = new ArrayList<CustFile>();
                                array.add(custFile);
                                //create image thumbnail  in background
                                new SetImageBitmapThread(array).executeOnExecutor( AsyncTask.SERIAL_EXECUTOR, (Void[])null);
                            }
                        }

                    }else if ( custFile.mCustFileColumns.mMIMEType.equalsIgnoreCase("application/vnd.android.package-archive")){
                        FileManagerApp ap = (FileManagerApp)getApplication();
                        Bitmap  tmpBitmap = ap.getBitmapFromMemCache(custFile.mCustFileColumns.mPath, file.lastModified(), file.length());
                        if( tmpBitmap != null ){
                            itemIcon.setImageBitmap(tmpBitmap);
                        }else{
                            if(m_iMyViewState == SCROLL_STATE_IDLE){
                                ArrayList<CustFile> array = new ArrayList<CustFile>();
                                array.add(custFile);
                                //create image thumbnail  in background
                                new SetImageBitmapThread(array).executeOnExecutor( AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                            }
                        }
                    }
                }
            }

            return v;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the path and back stack that onCreate restores.
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_CUR_PATH_KEY, mCurrentPath);
        outState.putIntegerArrayList(SAVED_INDEX_ARRAY_KEY, mIndexList);
    }

    /**
     * Decides which children a folder listing shows. Names starting with a dot, hidden files and
     * missing entries are dropped; folders are always kept, and plain files are kept only in file
     * mode.
     */
    private static class FileTypeFilter implements FilenameFilter {
        private  String[] strFileType = new String[]{
            ".3g2",
            ".3gp",
            ".avi",
            ".bmp",

            ".chm",
            ".doc",
            ".docm",
            ".docx",

            ".dot",
            ".dotx",
            ".epub",
            ".gif",

            ".jpeg",
            ".jpg",
            ".mp4",
            ".one",

            ".pdf",
            ".png",
            ".pot",
            ".potm",

            ".potx",
            ".pps",
            ".ppsm",
            ".ppsx",

            ".ppt",
            ".pptm",
            ".pptx",
            ".psd",

            ".tif",
            ".tiff",
            ".txt",
            ".xls",

            ".xlsb",
            ".xlsm",
            ".xlsx",

            ".wav",
            ".webp",
            ".wmv",
        };

        private List<String> arFileType = Arrays.asList( strFileType);

        @Override
        public boolean accept(File dir, String filename) {
            boolean isAcceptableFile = false;

            if ( null == filename ||
                    filename.startsWith(".") ) {
                return false;
            }

            // The child is rebuilt from the directory path and name so its type and visibility can
            // be checked on disk.
            File f = new File(dir.getAbsolutePath() + "/" + filename);

            if( f.exists() ){
                if(f.isDirectory()) {
                    isAcceptableFile = true;
                } else {
                    boolean  bAccept = true;
                    if( f.isHidden()){
                        bAccept = false;
                    }else {
                        // Reads the static mRequestMode, so the mode chosen in onCreate also
                        // applies inside the loader thread.
                        if ( PICK_FOLDER_REQUEST == mRequestMode )
                        {
                            bAccept = false;
                        }
                        else
                        {
                            bAccept = true;
                        }
                    }
                    isAcceptableFile = bAccept;
                }
            }
            return isAcceptableFile;
        }
    }

    /**
     * Builds thumbnails for a batch of files in the background and puts each one on its row as
     * soon as it is ready. Each file is looked up with getBitmapFromCache and otherwise created by
     * type and added to the cache.
     */
    public class SetImageBitmapThread extends AsyncTask<Void, Integer, Void> {

        private long mFileID;
        private View mImageView;
        private int mPosition;
        private Bitmap[] mBitmapArray;
        private ArrayList<CustFile> mFileArray;
        FileManagerApp mAP;
        private Context mContext;

        /**
         * The bitmap array lines up with the file list by index, so a progress value identifies
         * both the file and its bitmap.
         */
        public SetImageBitmapThread(ArrayList<CustFile> fileArray){
            mFileArray = fileArray;
            mBitmapArray = new Bitmap[mFileArray.size()];
            mAP = (FileManagerApp)getApplication();
            mContext = mAP.getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The loop also stops when the list leaves the idle state. With 5 files and a fling
            // after the second, files 2 to 4 are skipped until a later idle pass queues them
            // again.
            for(int i=0; i<mFileArray.size() && m_iMyViewState==SCROLL_STATE_IDLE; i++){
               CustFile file = mFileArray.get(i);

                Bitmap  tmpBitmap = mAP.getBitmapFromCache(file.mCustFileColumns.mPath, new File(file.mCustFileColumns.mPath).lastModified(), new File(file.mCustFileColumns.mPath).length());
                if( tmpBitmap != null ){
                    mBitmapArray[i] = tmpBitmap;
                }else{
                    tmpBitmap = null;

                    if( file.mCustFileColumns.mMediaType == FileColumns.MEDIA_TYPE_IMAGE
                            || file.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("image/")){
                        tmpBitmap = com.melrolia.filemanager.util.Utils.myCreateImageThumbnal(file.mCustFileColumns.mPath);
                        if( tmpBitmap != null ){
                            mBitmapArray[i] = tmpBitmap;
                        }
                    }else if( file.mCustFileColumns.mMediaType == FileColumns.MEDIA_TYPE_VIDEO
                            || file.mCustFileColumns.mMIMEType.toLowerCase(Locale.US).startsWith("video/")){
                        tmpBitmap = com.melrolia.filemanager.util.Utils.myCreateVideoThumbnial(file.mCustFileColumns.mPath);
                        if( tmpBitmap != null ){
                            mBitmapArray[i] = tmpBitmap;
                        }
                    }else if ( file.mCustFileColumns.mMIMEType.equals("application/vnd.android.package-archive")){
                        tmpBitmap = com.melrolia.filemanager.util.Utils.getApkBitmap(mContext, file.mCustFileColumns.mPath);
                        if( tmpBitmap != null ){
                            mBitmapArray[i] = tmpBitmap;
                        }
                    }

                    // Cached with the file's current last-modified time and length, matching the
                    // key that later lookups use.
                    if( tmpBitmap != null){
                        mAP.AddBitmap2Cache(file.mCustFileColumns.mPath, tmpBitmap, new File(file.mCustFileColumns.mPath).lastModified(), new File(file.mCustFileColumns.mPath).length());
                    }
                }
                // Published even when no bitmap was made; onProgressUpdate then does nothing for
                // that index.
                publishProgress(i);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if( mBitmapArray[values[0]] != null && mMyView != null){
                View view = mMyView.findViewWithTag(  mFileArray.get(values[0]).mCustFileColumns.mPath );
                if ( view!=null ){
                    ImageView imgView = (ImageView) view.findViewById(R.id.ns_list_icon);
                    imgView.setImageBitmap(mBitmapArray[values[0]]);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            for (int i=0; i<mBitmapArray.length; i++){
                if( mBitmapArray[i] != null ){
                    mBitmapArray[i] = null;
                }
            }
            mBitmapArray = null;
            mFileArray = null;
        }
    }

    /**
     * Orders folders before files, then by file name using the default-locale Collator. A folder
     * "b" sorts before a file "a" because the first test returns -1.
     */
    private static final Comparator<CustFile> ALPHA_COMPARATOR = new Comparator<CustFile>() {
        private final Collator sCollator = Collator.getInstance();
        @Override
        public int compare(CustFile object1, CustFile object2) {
            // The XOR is true only when exactly one of the two entries is a folder.
            if ( object1.mIsFolder ^ object2.mIsFolder ){
                // folder before others
                return object1.mIsFolder ? -1 : 1;
            }else{
                return sCollator.compare(new File(object1.mCustFileColumns.mPath).getName(), new File(object2.mCustFileColumns.mPath).getName());
            }
        }
    };
}
