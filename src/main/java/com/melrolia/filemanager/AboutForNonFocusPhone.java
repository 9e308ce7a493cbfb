/*
 * Shows an About page as a plain activity: a banner scaled to the screen width, the app version, a
 * pager of other apps with a dot indicator, and rows that open the privacy page, rating, feedback
 * mail, or close the page. Each of those rows has an icon and a text label wired to identical
 * handlers. The rating target depends on getGMSProp: an empty result picks a web page, and any
 * other value picks the Play Store listing. mPoints is built in onCreate and read by
 * GuidePageChangeListener whenever the pager settles on a page.
 */
package com.melrolia.filemanager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.statistics.Statistics;

import java.lang.reflect.Method;

public class AboutForNonFocusPhone extends Activity {
	/**
	 * The activity itself, used by the feedback click handlers to show their toast after onCreate
	 * has returned.
	 */
	private Context mContext;
	/**
	 * One indicator per page except the last. With two app pages only one dot exists, and
	 * onPageSelected skips the index that has no dot.
	 */
	private ImageView mPoints[];
	private static final String TAG = "FileManager-AboutForNonFocusPhone";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      mContext = this;
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.about_for_non_focus_phone_page);
      
      String appver = "";
      // The icon ids and label strings are parallel arrays handed to AboutViewPagerAdapter, so
      // they must keep the same length and order.
      int other_app[] = {R.drawable.about_page_otherappicon_safebox, R.drawable.about_page_otherappicon_note};	
      String text_other_app[] = {getString(R.string.safe_box), getString(R.string.note)};
      LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.points);
      mPoints = new ImageView[other_app.length - 1];
      // Each dot is 20 by 20 pixels with 7 pixels on each side. The first dot starts focused
      // because the pager opens on page 0.
      LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(20, 20);
      mParams.setMargins(7, 0, 7, 0);

      for(int i = 0; i < mPoints.length; i++){
          ImageView mImageView = new ImageView(this);
          mImageView.setLayoutParams(mParams);
          if (i == 0) {
              mImageView.setBackgroundResource(R.drawable.page_indicator_focused);
          } else {
              mImageView.setBackgroundResource(R.drawable.page_indicator);
          }
          mPoints[i] = mImageView;

          mLinearLayout.addView(mPoints[i]);
      }
      
      ImageView banner = (ImageView) findViewById(R.id.banner);
      Drawable banner_filemanager_en = getResources().getDrawable(R.drawable.about_banner_filemanager_en);

      DisplayMetrics dm = new DisplayMetrics();
      dm = getResources().getDisplayMetrics();

      // scale the banner to the screen width, keeping its aspect ratio
      float screenX = dm.widthPixels;
      // Example: a 1080-pixel-wide screen and a banner 720 wide give a rate of 1.5, so a banner
      // 400 high gets a minimum height of 600.
      float rate = screenX / banner_filemanager_en.getIntrinsicWidth();
      int bannerHeight = (int)(banner_filemanager_en.getIntrinsicHeight() * rate);

      banner.setMinimumHeight(bannerHeight);
      banner.setMinimumWidth((int)screenX);
      banner.setImageDrawable(banner_filemanager_en);
      
      ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
      PagerAdapter adapter = new AboutViewPagerAdapter(this, other_app, text_other_app);
      viewPager.setAdapter(adapter);
      viewPager.setOnPageChangeListener(new GuidePageChangeListener());
      
      try {
            // If the lookup fails, appver stays empty and the version field shows blank text.
            appver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
      }

      TextView version = (TextView) findViewById(R.id.version_number);
      version.setText(appver);
      
      ImageView showPrivacy = (ImageView) findViewById(R.id.imageView_privacy);
      // The privacy icon and its text label both open PrivacyPageActivity.
      showPrivacy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          Intent toPrivacyPage = new Intent(AboutForNonFocusPhone.this, PrivacyPageActivity.class);
          startActivity(toPrivacyPage);

      }
  });

  TextView showPrivacybyText = (TextView) findViewById(R.id.textView_privacy);
  showPrivacybyText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          Intent toPrivacyPage = new Intent(AboutForNonFocusPhone.this, PrivacyPageActivity.class);
          startActivity(toPrivacyPage);

      }
  });
  
  ImageView showRate = (ImageView) findViewById(R.id.imageView_rate);
  showRate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          // getGMSProp is read on every click. An empty string opens the web page instead of the
          // Play listing, and getGMSProp also returns one when its reflective lookup throws.
          if ("".equals(getGMSProp())) {
  			String url = "http://shouji.baidu.com/soft/item?docid=6897391";
  			Intent i = new Intent(Intent.ACTION_VIEW);
  			i.setData(Uri.parse(url));
  			startActivity(i);
  		} else {
  			String url = "https://play.google.com/store/apps/details?id=com.melrolia.filemanager";
  			Intent i = new Intent(Intent.ACTION_VIEW);
  			i.setData(Uri.parse(url));
  			startActivity(i);
  		}
      }
  });
  
  TextView showRatebyText = (TextView) findViewById(R.id.textView_rate);
  // Same logic as the rate icon above, so any change must be made in both listeners.
  showRatebyText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
  		if ("".equals(getGMSProp())) {
  			String url = "http://shouji.baidu.com/soft/item?docid=6897391";
  			Intent i = new Intent(Intent.ACTION_VIEW);
  			i.setData(Uri.parse(url));
  			startActivity(i);
  		} else {
  			String url = "https://play.google.com/store/apps/details?id=com.melrolia.filemanager";
  			Intent i = new Intent(Intent.ACTION_VIEW);
  			i.setData(Uri.parse(url));
  			startActivity(i);
  		}
      }
  });  

  ImageView showFeedback = (ImageView) findViewById(R.id.imageView_feedback);
  showFeedback.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          // ACTION_SENDTO with a mailto URI reaches only email apps. If none is installed, the
          // error is logged and a long toast tells the user.
          Intent intent = new Intent();
          intent.setAction(Intent.ACTION_SENDTO);
          intent.setData(Uri.parse("mailto:info@feedback.example"));
          try {
              startActivity(intent);
          } catch (ActivityNotFoundException ex) {
              Log.e(TAG, ex.toString());
              Toast.makeText(mContext, R.string.send_not_available_txt, Toast.LENGTH_LONG).show();
          }
      }
  });
  
  TextView showFeedbackText = (TextView) findViewById(R.id.textView_feedback);
  // Duplicate of the feedback icon's handler.
  showFeedbackText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          Intent intent = new Intent();
          intent.setAction(Intent.ACTION_SENDTO);
          intent.setData(Uri.parse("mailto:info@feedback.example"));
          try {
              startActivity(intent);
          } catch (ActivityNotFoundException ex) {
              Log.e(TAG, ex.toString());
              Toast.makeText(mContext, R.string.send_not_available_txt, Toast.LENGTH_LONG).show();
          }
      }
  });
  
  ImageView backToSetting = (ImageView) findViewById(R.id.back_icon);
  // Both back controls only finish this activity, which returns to whatever launched it.
  backToSetting.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          finish();
                  }
  });

  TextView backToSettingText = (TextView) findViewById(R.id.back_text);
  backToSettingText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          finish();
      }
            });

  }
  
  class App {
	    public String mAppName;
	    public String mAppID;
	}
  
  class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

      @Override
      public void onPageScrollStateChanged(int arg0) {

      }

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {

      }

      @Override
      public void onPageSelected(int arg0) {
         // Guard for the page that has no dot: with two pages and one dot, selecting page 1 gives
         // arg0 == 1 == mPoints.length, so the method returns and the dot stays as it was.
         if(arg0 == mPoints.length) {
                 return;
             }

             // After the loop only mPoints[arg0] shows the focused drawable, and every other dot
             // is reset to the plain one.
             for(int i = 0; i < mPoints.length; i++){
                 mPoints[arg0].setBackgroundResource(R.drawable.page_indicator_focused);

                 if(arg0 != i){
                     mPoints[i].setBackgroundResource(R.drawable.page_indicator);
                 }
             }
      }
  }
  
  @Override
  protected void onPause() {
      super.onPause();
      // Ends the page timing begun in onResume, so the page name and code must match those passed
      // there.
      Statistics.pageEnd(this, "about_evenwell_view", (short) 1311);
  }
  
  @Override
  protected void onResume() {
      super.onResume();
      Statistics.pageStatistics(this, "about_evenwell_view", (short) 1311);
  }
  
  // reads the GMS version system property; empty when Google services are absent
  private static String getGMSProp(){
		String GMSProp = "";
		try {
			// Reflection reaches android.os.SystemProperties.get(String), which is not public API.
			// The class object is passed as the receiver, which invoke ignores for a static
			// method.
			Class<?> SystemPropertiesClass = Class
					.forName("android.os.SystemProperties");
			Method method = SystemPropertiesClass.getDeclaredMethod("get",
					new Class[] { String.class });
			GMSProp = (String) method.invoke(SystemPropertiesClass,
					new Object[] { "ro.com.google.gmsversion".trim() });
		} catch (Exception ex) {
		}
		// Any failure while finding or calling the method is swallowed, so the caller gets the
		// empty string set above.
		return GMSProp;
	}
}
