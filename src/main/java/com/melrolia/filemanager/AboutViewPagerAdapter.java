/*
 * Pager adapter for the About page's other apps. Page i shows other_app[i] as its icon and
 * text_other_app[i] as its label, and getCount follows other_app, so the label array must be at
 * least as long. Each page is inflated on demand, added to the ViewPager and returned as its own
 * key, which isViewFromObject matches by identity and destroyItem removes. Only pages 0 and 1 get
 * a click listener, each opening a store page chosen by getGMSProp at click time, and the store
 * label under every page uses the same test.
 */
package com.melrolia.filemanager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

public class AboutViewPagerAdapter extends PagerAdapter {
    /**
     * Reassigned in every instantiateItem call rather than once in the constructor.
     */
    LayoutInflater inflater;
    Context context;
    String[] text_other_app;
    int[] other_app;

    public AboutViewPagerAdapter(Context context, int[] other_app, String[] text_other_app) {
        this.context = context;
        this.other_app = other_app;
        this.text_other_app = text_other_app;
    }

    @Override
    public int getCount() {
        return other_app.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The cast assumes the item layout's root is a RelativeLayout. Any other root would throw
        // ClassCastException here and in destroyItem.
        return view == (RelativeLayout) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.about_viewpager_item, container, false);
        ImageView img_other_app = (ImageView) itemView.findViewById(R.id.other_app);
        img_other_app.setImageResource(other_app[position]);

        if (position == 0) {
            img_other_app.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url;
                    // An empty property, whether unset or unreadable, selects the web page; any
                    // other value selects the Play Store listing for the first app.
                    if ("".equals(getGMSProp())) {
                        url = "http://shouji.baidu.com/soft/item?docid=6635897";
                    } else {
                        url = "https://play.google.com/store/apps/details?id=com.melrolia.safebox";
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);
                }
            });
        } else if (position == 1) {
        	// Same choice for the second app. Positions past 1 get no click listener at all.
        	img_other_app.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url;
                    if ("".equals(getGMSProp())) {
                        url = "http://shouji.baidu.com/software/item?docid=6890615";
                    } else {
                        url = "https://play.google.com/store/apps/details?id=com.melrolia.note";
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);
                }
            });        	
        }

        TextView txt_other_app = (TextView) itemView.findViewById(R.id.other_app_name);
        txt_other_app.setText(text_other_app[position]);
        TextView txt_other_app_goto = (TextView) itemView.findViewById(R.id.text_about_page_goto);
        // The label names the store that the click would open, since both apply the same property
        // test.
        if ("".equals(getGMSProp())) {
        	txt_other_app_goto.setText(R.string.baidu);
        } else {
        	txt_other_app_goto.setText(R.string.google_play);
        }
        
        ((ViewPager) container).addView(itemView);

        return itemView;
    }
    
    @Override
    public float getPageWidth(int position) {
    	// Each page takes half the pager width, so two pages fit on screen at once.
    	return 0.5f;
    }
    
    /**
     * Removes the view that instantiateItem added, using the object it returned as the key.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }
    
    // reads the GMS version system property; empty when Google services are absent
    private static String getGMSProp(){
		// Same reflective lookup as in AboutForNonFocusPhone: any exception leaves this empty
		// default in place.
		String GMSProp = "";
		try {
			Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
			Method method = SystemPropertiesClass.getDeclaredMethod("get", new Class[]{String.class});
			GMSProp = (String) (method.invoke(SystemPropertiesClass, new Object[]{"ro.com.google.gmsversion".trim()}));
		} catch (Exception ex) {
		}
		return GMSProp;
	}
}
