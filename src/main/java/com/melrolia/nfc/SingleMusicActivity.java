/*
 * Shows every audio track on the device in a swipeable pager, one page of album art per track, and
 * plays the selected track with one MediaPlayer driven by play, previous and next buttons and a
 * seek bar. onCreate reads all MediaStore audio rows synchronously into mMusic, and the pager
 * adapter shares that list. Selecting a page releases the player and prepares a new one for that
 * track, paused at 0. While a player exists, a Handler reruns a runnable every 100 ms to move the
 * seek bar and the position/duration text. Rotation is handled in place: views are re-inflated and
 * rebound, while mMusic and the player carry over.
 */
package com.melrolia.nfc;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.filemanager.R;
import com.melrolia.filemanager.dao.BitmapLoader;
import com.melrolia.filemanager.dao.MusicLoader;
import com.melrolia.log.MyLog;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class SingleMusicActivity extends NfcSendSupportActivity {
    private static final String TAG = "SingleMusicActivity";

    public static final String POSITION = "position";

    /**
     * Resolution of the seek bar: progress runs from 0 to 1000 and maps linearly onto the track's
     * duration in both directions.
     */
    private static final int MAX = 1000;

    /**
     * Rows from the audio query in TITLE_KEY order; the pager adapter holds this same list, so a
     * page index and a list index always match and mCurrentPage indexes both.
     */
    private List<MusicInfoHolder> mMusic = new ArrayList<MusicInfoHolder>();

    private MusicFragmentAdapter mAdapter;

    private ViewPager mViewPager;
    private TextView mTimestamp;
    private ImageView mBtnPlay;
    private SeekBar mSeekBar;

    private BitmapLoader mMusicLoader;

    /**
     * Index of the selected page in both mMusic and the pager; it starts from the intent extra and
     * is updated by onPageSelected.
     */
    private int mCurrentPage;

    /**
     * True when a player exists but is not running, either paused mid-track or freshly prepared at
     * 0; onPlayClick uses it to choose between resuming and pausing.
     */
    private boolean mIsPaused = false;

    private Handler mHandler;

    private MediaPlayer mMediaPlayer;

    /**
     * Set when there was no track to load or player creation failed; play() then shows an error
     * toast instead of starting.
     */
    private boolean bMediaPrepareError;

    /**
     * Set only around the page restore in onConfigurationChanged, so that onPageSelected keeps the
     * running player instead of stopping it.
     */
    private boolean mRotateScreen;


    /**
     * Order matters. Views and listeners are bound first, and the audio list is filled before the
     * adapter is created so the adapter starts with the full count. The starting page is read from
     * the intent only after the timestamp has been set to 00:00 against page 0. A page change
     * caused by setCurrentItem goes through onPageSelected, which prepares that track.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_music);

        mViewPager = (ViewPager) findViewById(R.id.view_pager_music);
        mTimestamp = (TextView) findViewById(R.id.music_timestamp);
        mBtnPlay = (ImageView) findViewById(R.id.music_play_pause);
        mSeekBar = (SeekBar) findViewById(R.id.music_seek_bar);
        mSeekBar.setMax(MAX);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        mViewPager.setOnPageChangeListener(mPageChangeListener);

        queryAllPhotos();

        mHandler = new Handler();
        mMusicLoader = new BitmapLoader(this,  new MusicLoader(),R.drawable.albumart_mp_unknown);
        mAdapter = new MusicFragmentAdapter(mMusic, getFragmentManager());
        mViewPager.setAdapter(mAdapter);
        updateTimestamp(0);
        getInitialPositionFromIntent();
        mViewPager.setCurrentItem(mCurrentPage, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Pending progress updates are cleared and the player is released; the field is then nulled so
     * later checks see no player.
     */
    @Override
    protected void onDestroy() {
        MyLog.d(TAG, "onDestroy");
        super.onDestroy();

        mHandler.removeCallbacksAndMessages(null);

        if (mMediaPlayer!=null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * One MediaStore audio row; duration is in milliseconds and feeds the duration half of the
     * timestamp, and dataPath is what getPath returns.
     */
    class MusicInfoHolder {

        public long id;
        public long albumId;
        public String name;
        public String dataPath;
        public int size;
        public int dateCreate;
        public int duration;
    }


    /**
     * Runs on the calling thread and appends to mMusic without clearing it; a null cursor leaves
     * the list empty, which prepare() then reports as an error.
     */
    private void queryAllPhotos() {
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.DATE_ADDED,
                        MediaStore.Audio.Media.DURATION
                }, null, null, MediaStore.Audio.Media.TITLE_KEY);

        if (cursor != null) {
            // Column indices are looked up once before the loop rather than per row.
            int idIdx = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int ablbumIdx = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int nameIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            int dataIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int sizeIdx = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
            int createIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            int durationIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

            MyLog.d(TAG, "before get info from db");
            while (cursor.moveToNext()) {
                MusicInfoHolder musicInfoHolder = new MusicInfoHolder();
                musicInfoHolder.id = cursor.getLong(idIdx);
                musicInfoHolder.albumId = cursor.getLong(ablbumIdx);
                musicInfoHolder.name = cursor.getString(nameIdx);
                musicInfoHolder.dataPath = cursor.getString(dataIdx);
                musicInfoHolder.size = cursor.getInt(sizeIdx);
                musicInfoHolder.dateCreate = cursor.getInt(createIdx);
                musicInfoHolder.duration = cursor.getInt(durationIdx);
                mMusic.add(musicInfoHolder);
            }
            MyLog.d(TAG, "after get info from db photo number " + mMusic.size());
            cursor.close();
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
     * Three states: with no player yet, the current track is prepared and started; a paused or
     * freshly prepared player resumes; a playing one pauses.
     */
    public void onPlayClick(View view) {
        if (mMediaPlayer == null) {
            prepareAndPlay();
        } else if (mIsPaused) {
            play();
        } else {
            pause();
        }
    }

    /**
     * Starts the repeating progress runnable, which reschedules itself every 100 ms.
     */
    private void updateProgress() {
        mHandler.post(mIncreaseProgress);
    }

    private void setBtnPlaying(boolean isPlaying) {
        MyLog.d(TAG, "setBtnPlaying isPlaying = " + isPlaying);
        if (isPlaying) {
            mBtnPlay.setImageResource(R.drawable.btn_pause);
        } else {
            mBtnPlay.setImageResource(R.drawable.btn_play);
        }
    }

    /**
     * Only a playing player is stopped and has its ticker removed, but release() runs in every
     * case, so mMediaPlayer is null afterwards and the next play click prepares the track anew.
     */
    private void stop() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mSeekBar.setProgress(0);
            mHandler.removeCallbacks(mIncreaseProgress);
            mIsPaused = false;
        }
        release();
    }


    /**
     * Resets the seek bar to 0; the timestamp text is left as it was.
     */
    private void release(){
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mSeekBar.setProgress(0);
            mMediaPlayer=null;
        }
    }

    /**
     * Does nothing unless the player is playing; removing the ticker keeps the bar and the time
     * where playback halted.
     */
    private void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            setBtnPlaying(false);
            mHandler.removeCallbacks(mIncreaseProgress);
            mIsPaused = true;
        }
    }

    private void prepareAndPlay() {
        prepare();
        play();
    }

    /**
     * Loads the track on mCurrentPage into a new player and leaves it paused at 0 with the play
     * icon shown. MediaPlayer.create returns null when it fails, so the listener call then throws
     * and the catch sets the error flag. The paused state and the UI reset run even on failure.
     */
    private void prepare() {
        if (mMusic.isEmpty()) {
            bMediaPrepareError = true;
            return;
        }
        long musicId = mMusic.get(mCurrentPage).id;
        // The content URI is the audio collection URI with the row id appended as a path segment,
        // for example id 42 adds "/42".
        Uri currMusic = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""
                + musicId);
        // Any existing player is released before the field is replaced, so its resources are not
        // held.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        try {
            mMediaPlayer = MediaPlayer.create(this, currMusic);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            bMediaPrepareError = false;
        } catch (Exception e) {
            bMediaPrepareError = true;
        }

        mIsPaused = true;
        setBtnPlaying(false);
        mSeekBar.setProgress(0);
        updateTimestamp(0);
    }

    /**
     * Requires a player that was created without error; otherwise only an error toast is shown and
     * the paused state is left unchanged.
     */
    private void play() {
        if (mMediaPlayer!=null && !bMediaPrepareError) {
            mMediaPlayer.start();
            updateProgress();
            setBtnPlaying(true);
            mIsPaused = false;
        } else {
            Toast.makeText(this, getResources().getString(R.string.error_to_play), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds one fragment per entry of the shared list; FragmentStatePagerAdapter keeps only
     * nearby fragments alive and saves the state of the rest.
     */
    public class MusicFragmentAdapter extends FragmentStatePagerAdapter {
        private List<MusicInfoHolder> mList;

        /**
         * Leaves the list null, in which case getCount reports 0.
         */
        public MusicFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        public MusicFragmentAdapter(List<MusicInfoHolder> list, FragmentManager fm) {
            super(fm);
            mList = list;
        }

        /**
         * Worked example: albumId 3 and id 42 give 3 * 100000 + 42 = 300042.
         */
        @Override
        public Fragment getItem(int position) {
            MusicInfoHolder holder = mList.get(position);
            // Combined key so the loader can resolve the album art of this track
            long musicId = 100000*holder.albumId + holder.id;
            return new SingleMusicFragment(musicId);
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        // Outside a rotation restore, a page switch stops and releases the current player and
        // prepares the new track paused at 0, so playback never carries over to another page;
        // during a restore the flag is only cleared.
        @Override
        public void onPageSelected(int position) {
            MyLog.d(TAG, "onPageSelected position = " + position);
            mCurrentPage = position;
            if (!mRotateScreen) {
                stop();
                prepare();
            }else{
                mRotateScreen=false;
            }
            if (mMusic != null) {
                updateTimestamp(0);
            }
        }
    };

    /**
     * The multiplication is done in long so that cur * 1000 cannot overflow an int; for example,
     * 30000 ms of a 120000 ms track gives 30000000 / 120000 = 250.
     */
    private void updateSeekBar() {
        if (mMediaPlayer != null) {
            int cur = mMediaPlayer.getCurrentPosition();
            int dur = mMediaPlayer.getDuration();
            int progress = (int) ((long) cur * MAX / dur);
            mSeekBar.setProgress(progress);
        }
    }

    /**
     * Runs every 100 ms while a player exists. Pause, stop, completion, a user drag of the seek
     * bar and onDestroy remove it, and it stops rescheduling itself once the player is null.
     */
    private Runnable mIncreaseProgress = new Runnable() {

        @Override
        public void run() {
            if (mMediaPlayer!= null) {
                updateSeekBar();
                updateTimestamp();
                mHandler.postDelayed(mIncreaseProgress, 100);
            }
        }
    };

    SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        // After a drag, a player that is playing or paused seeks to the matching time and the
        // ticker is restarted; for example, progress 250 on a 120000 ms track gives 30000 ms.
        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
            if (mMediaPlayer != null && (mMediaPlayer.isPlaying() || mIsPaused)) {
                int pro = seekbar.getProgress();
                int seekPos = (int) ((long) mMediaPlayer.getDuration() * pro / MAX);
                mMediaPlayer.seekTo(seekPos);
                mHandler.post(mIncreaseProgress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {
        }

        // A user drag stops the ticker so that its updates do not pull the thumb back while the
        // finger moves.
        @Override
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            if (fromUser) {
                mHandler.removeCallbacks(mIncreaseProgress);
            }
        }
    };

    /**
     * Used by the page fragments to load album art into their image views.
     */
    public BitmapLoader getLoader() {
        return mMusicLoader;
    }

    /**
     * Called only by the ticker after it checks that a player exists; the position shows 0 unless
     * the player is playing or paused.
     */
    private void updateTimestamp() {
        int position=0;
        if (mMediaPlayer.isPlaying() || mIsPaused) {
            position = mMediaPlayer.getCurrentPosition();
        }
        updateTimestamp(position);
    }

    /**
     * The duration comes from the MediaStore row, not the player. Both values are shown as
     * mm:ss of the millisecond times, so minutes wrap after an hour.
     */
    private void updateTimestamp(int position) {
        CharSequence posiStr = toMinSec(formatTime(position));
        CharSequence duraStr = toMinSec(formatTime(getCurrentMusicDuration()));
        StringBuilder sb = new StringBuilder(posiStr);
        sb.append('/').append(duraStr);
        mTimestamp.setText(sb);
    }

    /**
     * Returns 0 when the list is empty or mCurrentPage is out of range, so the timestamp can still
     * be drawn.
     */
    private int getCurrentMusicDuration() {
        int duration = 0;
        if (mMusic != null && mCurrentPage >= 0 && mCurrentPage < mMusic.size()) {
            duration = mMusic.get(mCurrentPage).duration;
        }
        return duration;
    }

    /**
     * Integer division truncates: 125999 ms gives 125 s, shown as 02:05.
     */
    private String toMinSec(long ms) {
        long sec = ms / 1000;
        return String.format("%02d:%02d", (sec / 60) % 60, sec % 60);
    }

    // Rounds a partial second up to the next whole second
    private long formatTime(long ms){
        // For example, 1500 ms becomes 2500, which toMinSec shows as 00:02, while exactly 2000 ms
        // stays 2000 and also shows 00:02.
        long result;
        if (ms%1000==0) {
            result=ms;
        } else {
            result=ms+1000;
        }
        return result;
    }

    /**
     * When a track ends, the ticker is removed and the player is released and recreated for the
     * same page, so the track sits at 0, ready to play again.
     */
    MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            MyLog.d(TAG, "onCompletion");
            mHandler.removeCallbacks(mIncreaseProgress);
            release();
            prepare();
        }
    };

    /**
     * Stops first. On the first page nothing else happens and the player stays released; on other
     * pages the page change reaches onPageSelected, which prepares the previous track.
     */
    public void onPreviousClick(View view) {
        stop();
        if (mCurrentPage > 0) {
            mViewPager.setCurrentItem(mCurrentPage - 1);
        }
    }

    /**
     * Mirrors onPreviousClick toward the end of the list; on the last page only the stop happens.
     */
    public void onNextClick(View view) {
        stop();
        if (mCurrentPage < mMusic.size() - 1) {
            mViewPager.setCurrentItem(mCurrentPage + 1);
        }
    }

    /**
     * Handles rotation without recreating the activity. The layout is re-inflated and the view
     * fields, seek bar range and listeners are rebound, while mMusic, the player and the handler
     * carry over. The pager gets a fresh adapter and is returned to mCurrentPage with
     * mRotateScreen set around the call, so playback keeps going.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        MyLog.d(TAG, "onConfigurationChanged ");
        setContentView(R.layout.single_music);

        mViewPager = (ViewPager) findViewById(R.id.view_pager_music);
        mTimestamp = (TextView) findViewById(R.id.music_timestamp);
        mBtnPlay = (ImageView) findViewById(R.id.music_play_pause);
        mSeekBar = (SeekBar) findViewById(R.id.music_seek_bar);
        mSeekBar.setMax(MAX);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        mAdapter = new MusicFragmentAdapter(mMusic, getFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        mAdapter.notifyDataSetChanged();
        mRotateScreen=true;
        mViewPager.setCurrentItem(mCurrentPage, false);
        mRotateScreen=false;
        // A playing player gets the pause icon again; with no player, the timestamp is reset to 0.
        if (mMediaPlayer!=null && mMediaPlayer.isPlaying()) {
            setBtnPlaying(true);
        } else if (mMediaPlayer==null) {
            updateTimestamp(0);
        }
        // For a paused player the ticker is run once to fill the new seek bar and timestamp from
        // the player's position; it then keeps rescheduling while the player exists.
        if (mIsPaused) {
            mIncreaseProgress.run();
        }
    }

    /**
     * Returns the stored file path of the track on the current page.
     */
    @Override
    protected String getPath() {
        return mMusic.get(mCurrentPage).dataPath;
    }

    /**
     * Fixed type label reported to the base class.
     */
    @Override
    protected String getType() {
        return "music";
    }

}
