/*
 * Loads the device's videos from the media store without blocking the UI, newest taken first, on
 * every resume, and shows them one per page in a ViewPager of thumbnail fragments. The selected
 * page's file plays in a VideoView layered over the pager. The play button, seek bar,
 * previous/next buttons and page swipes all share mCurrentPage and mIsPaused. A Handler loop
 * refreshes the seek bar and timestamp while auto update is on. Any page change stops playback and
 * hides the video view, and getPath/getType return the current page's file path and "video" to the
 * parent class.
 */
package com.melrolia.nfc;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.melrolia.filemanager.R;
import com.melrolia.filemanager.dao.BitmapLoader;
import com.melrolia.filemanager.dao.VideosLoader;
import com.melrolia.log.MyLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("Registered")
public class SingleVideoActivity extends NfcSendSupportActivity {
	private static final String TAG = "SingleVideoActivity";
	/**
	 * Tags this activity's single query so a new one can cancel one still pending.
	 */
	private static final int QUERY_TOKEN = 0x23;
	/**
	 * Seek bar range; progress p maps to duration * p / MAX, e.g. 500 on a 120000 ms video seeks
	 * to 60000 ms.
	 */
	public static final int MAX = 1000;
	/**
	 * Intent extra naming the page to open first; when absent the page is 0.
	 */
	public static final String POSITION = "position";

	private ViewPager mViewPager;
	private VideoView mVideoView;
	private SeekBar mSeekBar;
	private ImageButton mBtnPlay;
	private TextView mTimestamp;
	/**
	 * True only from pause() until the next play, stop or completion; together with isPlaying it
	 * decides whether the VideoView position means anything.
	 */
	private boolean mIsPaused = false;
	/**
	 * Index into mVideos of the shown page; it is set from the intent before any rows arrive, so
	 * it can be past the end until the query completes.
	 */
	private int mCurrentPage;
	private QueryHandler mQueryHandler;
	/**
	 * The adapter holds this same list, which onQueryComplete refills in place, so
	 * notifyDataSetChanged is enough to show new rows.
	 */
	private List<VideoInfoHolder> mVideos;
	private BitmapLoader mVideoLoader;
	private Handler mHandler;
	private VideosFragmentAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_video);

		mVideoView = (VideoView) findViewById(R.id.video_view);
		mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
		mSeekBar.setMax(MAX);
		mViewPager = (ViewPager) findViewById(R.id.view_pager_video);
		mTimestamp = (TextView) findViewById(R.id.playback_timestamp);
		mBtnPlay = (ImageButton) findViewById(R.id.btn_play);
		mBtnPlay.setOnClickListener(new OnPlayClickListener());
		// add listeners
		mSeekBar.setOnSeekBarChangeListener(mOnVideoProgressChange);
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
		// Playback is finished and mIsPaused is cleared, so setSeekBarPro resets the bar to 0.
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mIsPaused = false;
				seekBarAutoUpdate(false);
				setSeekBarPro();
				updateTimestamp(0);
				mVideoView.setVisibility(View.GONE);
				setBtnPlaying(false);
			}
		});
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		// Read before the first query so onQueryComplete can jump straight to this page.
		getInitialPositionFromIntent();
		mVideoLoader = new BitmapLoader(this, new VideosLoader(),
				R.drawable.grid_background);
		mHandler = new Handler();
		mVideos = new ArrayList<VideoInfoHolder>();
		mQueryHandler = new QueryHandler(this);
		mAdapter = new VideosFragmentAdapter(mVideos, getFragmentManager());
		mViewPager.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Querying on each resume picks up videos added or removed while the activity was away.
		startQuery();
	}

	// start async query the database
	private void startQuery() {
		// Cancels a query still running from an earlier resume, so two results never both clear
		// and refill mVideos.
		mQueryHandler.cancelOperation(QUERY_TOKEN);
		mQueryHandler.startQuery(QUERY_TOKEN, null,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media._ID,
						MediaStore.Video.Media.DISPLAY_NAME,
						MediaStore.Video.Media.DATA,
						MediaStore.Video.Media.SIZE,
						MediaStore.Video.Media.DATE_ADDED,
						MediaStore.Video.Media.DURATION }, null, null,
				MediaStore.Video.Media.DATE_TAKEN + " DESC");
	}

	private void getInitialPositionFromIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			mCurrentPage = intent.getIntExtra(POSITION, 0);
		}
	}

	// play button listener: shows the video view and toggles play/pause
	private class OnPlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			if (mVideoView != null) {
				if (mVideoView.getVisibility() != View.VISIBLE) {
					mVideoView.setVisibility(View.VISIBLE);
				}
				if (!mVideoView.isPlaying()) {
					prepareAndPlay();
				} else {
					pause();
				}
			}
		}
	}

	/**
	 * Because prepare only sets the path when not paused, pressing play after a pause resumes from
	 * the paused spot.
	 */
	private void prepareAndPlay() {
		prepare();
		play();
	}

	private void setBtnPlaying(boolean isplaying) {
		MyLog.d(TAG, "setBtnPlaying isPlaying = " + isplaying);
		if (isplaying) {
			mBtnPlay.setImageResource(R.drawable.btn_pause);
		} else {
			mBtnPlay.setImageResource(R.drawable.btn_play);
		}
	}

	private void play() {
		mVideoView.start();
		seekBarAutoUpdate(true);
		mIsPaused = false;
		setBtnPlaying(true);
	}

	private void pause() {
		if (!mIsPaused) {
			mVideoView.pause();
			seekBarAutoUpdate(false);
			mIsPaused = true;
			setBtnPlaying(false);
		}
	}

	private void prepare() {
		// Setting a path opens the file anew, so it is skipped while paused to keep the current
		// position.
		if (!mIsPaused) {
			// Nothing to load if the query has not finished or returned no rows, since mVideos
			// is then empty.
			if (mCurrentPage < 0 || mCurrentPage >= mVideos.size()) {
				return;
			}
			VideoInfoHolder currVideoInfo = mVideos.get(mCurrentPage);
			mVideoView.setVideoPath(currVideoInfo.dataPath);
			MyLog.d(TAG, "set data path dataPath = " + currVideoInfo.dataPath);
		}
	}

	public void onPreviousClick(View v) {
		stopAndHideVideoView();
		// Stays on the first page when already there; the video is still stopped.
		if (mCurrentPage > 0) {
			mViewPager.setCurrentItem(mCurrentPage - 1);
		}
	}

	public void onNextClick(View v) {
		stopAndHideVideoView();
		if (mCurrentPage < mVideos.size() - 1) {
			mViewPager.setCurrentItem(mCurrentPage + 1);
		}
	}

	private void stopAndHideVideoView() {
		// Clearing mIsPaused before setSeekBarPro matters: with playback stopped and the flag
		// false, the bar goes to 0.
		mVideoView.stopPlayback();
		setBtnPlaying(false);
		mIsPaused = false;
		setSeekBarPro();
		updateTimestamp(0);
		mVideoView.setVisibility(View.GONE);
	}

	/**
	 * Progress is position * MAX / duration in long arithmetic, since a long video's millis times
	 * 1000 overflows int; e.g. 30000 of 120000 ms gives 250.
	 */
	private void setSeekBarPro() {
		int iProgress = 0;
		if (mVideoView.isPlaying() || mIsPaused) {
			int position = mVideoView.getCurrentPosition();
			int len = mVideoView.getDuration();
			iProgress = (int) ((long) position * MAX / len);
			mSeekBar.setProgress(iProgress);
		} else {
			mSeekBar.setProgress(0);
		}
	}

	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int whichPage) {
			// Scrolling already stopped the video, so the timestamp shows 00:00 over the new
			// page's duration.
			mCurrentPage = whichPage;
			if (mVideos != null) {
				updateTimestamp();
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Any drag or settle stops playback, so a video never keeps playing under a different
			// page.
			if (state == ViewPager.SCROLL_STATE_DRAGGING
					|| state == ViewPager.SCROLL_STATE_SETTLING) {
				stopAndHideVideoView();
			}
		}

		@Override
		public void onPageScrolled(int which, float percent, int pages) {
		}
	};

	private void seekBarAutoUpdate(boolean autoUpdate) {
		// Removing first means repeated calls never leave two update chains running.
		mHandler.removeCallbacks(mUpdateSeekBarWhenPlaying);
		if (autoUpdate) {
			mHandler.post(mUpdateSeekBarWhenPlaying);
		}
	}

	/**
	 * Re-posts itself every 50 ms until removed, refreshing only while a video is playing or
	 * paused.
	 */
	Runnable mUpdateSeekBarWhenPlaying = new Runnable() {
		@Override
		public void run() {
			if (mVideoView.isPlaying() || mIsPaused) {
				setSeekBarPro();
				updateTimestamp();
			}
			mHandler.postDelayed(this, 50);
		}
	};

	private void updateTimestamp() {
		int position = 0;
		if (mVideoView.isPlaying() || mIsPaused) {
			position = mVideoView.getCurrentPosition();
		}
		updateTimestamp(position);
	}

	private void updateTimestamp(int position) {
		// The milliseconds are shown as minutes and seconds, and the minutes wrap each hour, e.g.
		// 3725000 ms shows 02:05.
		CharSequence posiStr = formatMinSec(position);
		CharSequence duraStr = formatMinSec(
				getCurrentVideoDuration());
		StringBuilder sb = new StringBuilder(posiStr);
		sb.append('/').append(duraStr);
		mTimestamp.setText(sb);
	}

	/**
	 * Integer division drops the leftover milliseconds, e.g. 59999 ms shows 00:59.
	 */
	private static CharSequence formatMinSec(int millis) {
		int totalSeconds = millis / 1000;
		return String.format(Locale.US, "%02d:%02d", (totalSeconds / 60) % 60,
				totalSeconds % 60);
	}

	private SeekBar.OnSeekBarChangeListener mOnVideoProgressChange = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags act here; setProgress calls from setSeekBarPro report fromUser
			// false, so they cause no seek loop.
			if (fromUser) {
				if (!mVideoView.isPlaying() || !mIsPaused) {
					MyLog.d(TAG, "seekbar start play");
					mVideoView.setVisibility(View.VISIBLE);
					prepare();
				}
				// Holds the video still while the thumb moves; onStopTrackingTouch starts it again
				// with play().
				pause();
				// Uses the duration stored in the media store row rather than asking the
				// VideoView.
				int seekToPosition = (int) ((long) getCurrentVideoDuration() * progress / MAX);
				MyLog.d(TAG, "seekbar seekTo position = " + seekToPosition);
				mVideoView.seekTo(seekToPosition);
				updateTimestamp(seekToPosition);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			play();
		}
	};

	/**
	 * Returns 0 while the list is empty or the index is out of range, which formats as 00:00.
	 */
	private int getCurrentVideoDuration() {
		int videoDuration = 0;
		if (mVideos != null && mCurrentPage >= 0 && mCurrentPage < mVideos.size()) {
			videoDuration = mVideos.get(mCurrentPage).duration;
		}
		return videoDuration;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mUpdateSeekBarWhenPlaying);
		super.onDestroy();
	}

	/**
	 * One row of the media store query; dateCreate holds DATE_ADDED, which is in seconds.
	 */
	class VideoInfoHolder {
		public int id;
		public String name;
		public String dataPath;
		public int size;
		public int dateCreate;
		public int duration;
	}

	/**
	 * Pager adapter that creates one thumbnail fragment per video.
	 */
	public class VideosFragmentAdapter extends FragmentStatePagerAdapter {
		private List<VideoInfoHolder> mList;

		public VideosFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		public VideosFragmentAdapter(List<VideoInfoHolder> list,
				FragmentManager fm) {
			super(fm);
			mList = list;
		}

		@Override
		public Fragment getItem(int i) {
			// Each page gets only the media id; the fragment uses the activity's loader to draw
			// that video's thumbnail.
			return new SingleVideoFragment(mList.get(i).id);
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

	}

	@SuppressLint("HandlerLeak")
	private final class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor c) {
			// Cleared even when the cursor is null, so a failed query leaves no pages.
			mVideos.clear();
			if (c != null) {
				final int idIdx = c.getColumnIndex(MediaStore.Video.Media._ID);
				final int nameIdx = c
						.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
				final int dataIdx = c.getColumnIndex(MediaStore.Video.Media.DATA);
				final int sizeIdx = c.getColumnIndex(MediaStore.Video.Media.SIZE);
				final int createIdx = c
						.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
				final int durationIdx = c
						.getColumnIndex(MediaStore.Video.Media.DURATION);
				VideoInfoHolder videoInfoHolder;
				MyLog.d(TAG, "before get info from db");
				while (c.moveToNext()) {
					videoInfoHolder = new VideoInfoHolder();
					videoInfoHolder.id = c.getInt(idIdx);
					videoInfoHolder.name = c.getString(nameIdx);
					videoInfoHolder.dataPath = c.getString(dataIdx);
					videoInfoHolder.size = c.getInt(sizeIdx);
					videoInfoHolder.dateCreate = c.getInt(createIdx);
					videoInfoHolder.duration = c.getInt(durationIdx);
					mVideos.add(videoInfoHolder);
				}
				// Columns are read by index once before the loop, and the cursor is closed once
				// all rows are copied.
				c.close();
				MyLog.d(TAG, "after get info from db photo number " + mVideos.size());
				mAdapter.notifyDataSetChanged();
				// Jumps without animation to the page from the intent now that the pages exist.
				mViewPager.setCurrentItem(mCurrentPage, false);
				// Page 0 may already be current, in which case no page-selected callback sets the
				// timestamp, so it is set here.
				if (mCurrentPage == 0) {
					updateTimestamp(0);
				}
			}
		}
	}

	@Override
	protected String getPath() {
		// Uses the pager's current item.
		VideoInfoHolder info = mVideos.get(mViewPager.getCurrentItem());
		return info.dataPath;
	}

	@Override
	protected String getType() {
		return "video";
	}

	/**
	 * One loader serves every page fragment.
	 */
	public BitmapLoader getLoader() {
		return mVideoLoader;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
