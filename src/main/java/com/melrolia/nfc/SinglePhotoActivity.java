/*
 * Pages through all images on the device, newest DATE_TAKEN first, in a ViewPager with one
 * fragment per image. Each onResume starts an asynchronous MediaStore query. Its result replaces
 * the contents of mPhotos, the list shared with the adapter, then refreshes the pager and returns
 * it to mCurrentPage. mCurrentPage starts from the intent extra and follows page selections.
 * onCreate finishes the activity when the device has no Bluetooth adapter and otherwise records
 * the adapter's address for getBluetoothMac.
 */
package com.melrolia.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.melrolia.filemanager.R;
import com.melrolia.filemanager.dao.BitmapLoader;
import com.melrolia.filemanager.dao.PhotosLoader;
import com.melrolia.log.MyLog;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class SinglePhotoActivity extends NfcSendSupportActivity {
    private static final String TAG = "SinglePhotoActivity";

    /**
     * Token that pairs the cancel in startQuery with its query; onQueryComplete does not check it.
     */
    private static final int QUERY_TOKEN = 31;

    public static final String POSITION = "position";

    /**
     * Request code checked in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 23;

    /**
     * Shared by reference with the adapter, so clearing and refilling it in onQueryComplete
     * changes what the pager shows after notifyDataSetChanged.
     */
    private List<PhotoInfoHolder> mPhotos;

    private PhotosFragmentAdapter mAdapter;

    private ViewPager mViewPager;

    private QueryHandler mQueryHandler;

    private BitmapLoader mPhotoLoader;

    /**
     * Page to show; it is read from the intent, kept by onPageSelected and reapplied after each
     * query and each rotation.
     */
    private int mCurrentPage;

    private BluetoothAdapter mBluetoothAdapter;

    private String mMac;

    /**
     * The list, adapter and pager are set up empty, and the images arrive later from the query
     * started in onResume. finish() on a device without Bluetooth does not return early, so the
     * setup above has already completed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_photo);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        getInitialPositionFromIntent();
        mPhotoLoader = new BitmapLoader(this,  new PhotosLoader(),R.drawable.grid_background);
        mPhotos = new ArrayList<PhotoInfoHolder>();
        mQueryHandler = new QueryHandler(this);
        mAdapter = new PhotosFragmentAdapter(mPhotos, getFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.view_pager_photo);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        if (mBluetoothAdapter == null) {
            finish();
        } else {
            mMac = mBluetoothAdapter.getAddress();
        }
    }

    /**
     * Querying again on each resume lets the pager reflect images added or removed while the
     * activity was in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startQuery();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * One MediaStore image row; id is passed to the page fragment, and dataPath is what getPath
     * returns.
     */
    class PhotoInfoHolder {
        public int id;
        public String name;
        public String dataPath;
        public int size;
        public int dateCreate;
    }

    /**
     * Its callback runs on the thread that created the handler, here the main thread, so it can
     * touch mPhotos and the pager directly.
     */
    @SuppressLint("HandlerLeak")
    private final class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        /**
         * A null cursor leaves the previous list untouched. The list is cleared before refilling
         * so repeated resumes do not duplicate rows, and the page is set only after
         * notifyDataSetChanged so the pager already knows the new count.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (cursor != null) {
                int idIdx = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int nameIdx = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                int dataIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int sizeIdx = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                int createIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                MyLog.d(TAG, "before get info from db");
                mPhotos.clear();
                while (cursor.moveToNext()) {
                    PhotoInfoHolder photoInfoHolder = new PhotoInfoHolder();
                    photoInfoHolder.id = cursor.getInt(idIdx);
                    photoInfoHolder.name = cursor.getString(nameIdx);
                    photoInfoHolder.dataPath = cursor.getString(dataIdx);
                    photoInfoHolder.size = cursor.getInt(sizeIdx);
                    photoInfoHolder.dateCreate = cursor.getInt(createIdx);
                    mPhotos.add(photoInfoHolder);
                }
                cursor.close();
                MyLog.d(TAG, "after get info from db photo number " + mPhotos.size());
                mAdapter.notifyDataSetChanged();
                mViewPager.setCurrentItem(mCurrentPage, false);
            }
        }
    }

    /**
     * One page per photo row; the int id is widened to long for the fragment.
     */
    public class PhotosFragmentAdapter extends FragmentStatePagerAdapter {
        private List<PhotoInfoHolder> mList;

        public PhotosFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        public PhotosFragmentAdapter(List<PhotoInfoHolder> list, FragmentManager fm) {
            super(fm);
            mList = list;
        }

        @Override
        public Fragment getItem(int position) {
            return new SinglePhotoFragment(mList.get(position).id);
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }
    }

    /**
     * A query with the same token that has not yet started is cancelled first, so back-to-back
     * resumes do not deliver two results.
     */
    private void startQuery() {
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        mQueryHandler.startQuery(QUERY_TOKEN,
                null,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.DATE_ADDED
                }, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
    }

    /**
     * Any other request code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode != Activity.RESULT_OK) {
                    // Bluetooth was not enabled, so leave
                    finish();
                }
                break;
        }
    }

    /**
     * Defaults to page 0 when the extra is absent.
     */
    private void getInitialPositionFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            mCurrentPage = intent.getIntExtra(POSITION, 0);
        }
    }

    /**
     * Keeps the existing layout and list but gives the pager a fresh adapter and restores
     * mCurrentPage.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mAdapter = new PhotosFragmentAdapter(mPhotos, getFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        mAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(mCurrentPage, false);
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        // Only records the index; no loading happens here.
        @Override
        public void onPageSelected(int position) {
            mCurrentPage = position;
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Uses the pager's current item rather than mCurrentPage.
     */
    @Override
    protected String getPath() {
        PhotoInfoHolder info = mPhotos.get(mViewPager.getCurrentItem());
        return info.dataPath;
    }

    @Override
    protected String getType() {
        return "photo";
    }

    /**
     * Address captured from the Bluetooth adapter in onCreate.
     */
    protected String getBluetoothMac() {
        return mMac;
    }

    /**
     * Used by the page fragments to load each photo into their image views.
     */
    public BitmapLoader getLoader() {
        return mPhotoLoader;
    }

}
