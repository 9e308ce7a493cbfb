package com.melrolia.filemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.ActivityCompat;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.melrolia.cloudagent2v.CloudAgentCallbackListener2;
import com.melrolia.common.ui.ToastUtil;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main activity of the file manager: the top bar, the menu buttons and their
 * long-press hints, the permission prompts, the search title, the drag list
 * and the tab adapter.
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class FileManagerMain extends Activity implements FragmentListener, CloudAgentCallbackListener2, View.OnClickListener {
	private static String TAB[];

    @SuppressLint("UseSparseArrays")
    public Map<Integer, Fragment> mFragmentMap = new HashMap<Integer, Fragment>();

	private Activity mMyActivty;

	public MyViewPager mViewPager;
    // menu buttons in top bar
    private ImageView mMenu_copy_file;
    private ImageView mMenu_download_file;
    private ImageView mMenu_delete_file;
    private ImageView mMenu_cloud_account;
    private ImageView mMenu_viewmode_switch;
    
    private TextView mTopbar_name_textview;
    private TextView mTopbar_type_textview;
    private TextView mSelectionText;
    public Object formatSearchTitle;
    
	private SelectDragListViewAdapter mDragListViewAdapter;
	private DragLayout mDragLayout;
	private ListView mDragListView;
	
	private static int m_iPrePos = 0;

	public void setViewmodeMenuResource(int resId)
	{
		mMenu_viewmode_switch.setImageResource(resId);
	}
	
    public void updateSelectionText(int checksize) {
		if ((topbar_title_layout.getVisibility()) != View.GONE) {
			topbar_title_layout.setVisibility(View.GONE);
		}

		if ((select_text_layout.getVisibility()) != View.VISIBLE) {
			select_text_layout.setVisibility(View.VISIBLE);
		}

    	mSelectionText.setText(getString(R.string.fih_file_browser_selectmode_count, checksize));
        mSelectionText.setTextSize(20);
	}
    public void formatSearchTitle(int count,String keyword) {
		if ((topbar_title_layout.getVisibility()) != View.GONE) {
			topbar_title_layout.setVisibility(View.GONE);
		}

		if ((select_text_layout.getVisibility()) != View.VISIBLE) {
			select_text_layout.setVisibility(View.VISIBLE);
		}

	    String formatString;
      if (count == 1) {
          formatString = getString(R.string.search_result_text_format);
      } else {
          formatString = getString(R.string.search_results_text_format);
      }
      String title = String.format(formatString, count, keyword);
      if (mSelectionText != null) {
    	  mSelectionText.setText(title);
      }
    	mSelectionText.setTextSize(20);
   }
	public void initSearchTitle()
	{
		if ((topbar_title_layout.getVisibility()) != View.VISIBLE) {
			topbar_title_layout.setVisibility(View.VISIBLE);
		}
		if ((select_text_layout.getVisibility()) != View.GONE) {
			select_text_layout.setVisibility(View.GONE);
		}
	}
	public void initTopbarTitle(SpinnerListItem item) {
		if (item.type == StorageType.TYPE_LOCAL) {
			if (item.isRemovable) {
				mTopbar_name_textview.setVisibility(View.GONE);
				mTopbar_type_textview.setVisibility(View.VISIBLE);
				mTopbar_type_textview.setText(item.description);
			} else {
				mTopbar_name_textview.setVisibility(View.GONE);
				mTopbar_type_textview.setVisibility(View.VISIBLE);
				mTopbar_type_textview.setText(getResources().getString(R.string.drag_type_my_phone));
			}
		} else if (item.type == StorageType.TYPE_CLOUD) {
			mTopbar_type_textview.setVisibility(View.VISIBLE);
			mTopbar_type_textview.setText(item.cloudAccountInfo.cloudNodeInfo.cloudName);
			mTopbar_name_textview.setVisibility(View.GONE);
		}else if(item.type == StorageType.TYPE_FAVORITE){
			mTopbar_name_textview.setVisibility(View.GONE);
			mTopbar_type_textview.setVisibility(View.VISIBLE);
			mTopbar_type_textview.setText(R.string.drag_type_my_favorite);
		}else if(item.type == StorageType.TYPE_RECENT){
			mTopbar_name_textview.setVisibility(View.GONE);
			mTopbar_type_textview.setVisibility(View.VISIBLE);
			mTopbar_type_textview.setText(R.string.drag_type_recent);
		}
	}

	private class FileEntry {
        String filePath;
        Uri uri;
        FileEntry(String Path, Uri tUri) {
            filePath = Path;
            uri = tUri;
        }
    }

    @SuppressLint("HandlerLeak")
	class CloudThumbObj
    {
    	String filePath;
    	String appid;
    	long fileid;
    	Bitmap bitmap;
    }

    static class ViewPagerAdapter extends FragmentStatePagerAdapter {
        final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        final Context mContext;

        public ViewPagerAdapter(Activity activity) {
            super(activity.getFragmentManager());
            mContext = activity.getApplicationContext();
        }

        public void addTabs(List<TabInfo> tabs) {
            if (tabs == null) { throw new NullPointerException("TabInfo"); }

            for (TabInfo tab : tabs) {
                TabInfo info = new TabInfo(tab.clss, tab.args);
                mTabs.add(info);
            }

            notifyDataSetChanged();
        }
        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TAB[position % TAB.length];
        }
    }

    static class TabInfo {
        final Class<?> clss;

        final Bundle args;

        TabInfo(Class<?> _class, Bundle _args) {
            clss = _class;
            args = _args;
        }
    }

    public enum Set_Add_to_playlist {
        Set_none, Set_Add_to_playlist
    }

    public enum Set_As {
        Set_none, Set_wallpaper, Set_alarm, Set_ringtone, Set_contact
    }
    class PageIndex
    {
        public PageIndex(String curpageID,short fihcurpageid){
            this.curpageID = curpageID;
            this.fihcurpageid = fihcurpageid;
        }
        String curpageID;
        short fihcurpageid;
    }

    android.widget.PopupMenu popup;

	private LinearLayout select_text_layout;
	private LinearLayout topbar_title_layout;
	
    public class URLSpanNoUnderline extends ClickableSpan {
        public String mURL;
        public URLSpanNoUnderline(String url){
            mURL = url;
        }
        public String getURL(){
            return mURL;
        }
        @Override
        public void onClick(View widget){
            Intent intent = new Intent(FileManagerMain.this, PrivacyPageActivity.class);
            startActivity(intent);
        }
    }

    @Override
	public void onClick(View v) {
    	Fragment fragment = mFragmentMap.get(mViewPager.getCurrentItem());
		switch (v.getId()) {
		case R.id.topbar_left_button:
			mDragLayout.open();
			break;
		case R.id.topbar_back_button:
			if (fragment instanceof FileListFragment) {
				((FileListFragment) fragment).doCancel();
			
			} else if (fragment instanceof PhotoFragment) {
				((PhotoFragment) fragment).doCancel2();
			} else if (fragment instanceof VideoFragment) {
				((VideoFragment) fragment).doCancel2();
			} else if (fragment instanceof AudioFragment) {
				((AudioFragment) fragment).doCancel2();
			} else if (fragment instanceof ApkFragment) {
				((ApkFragment) fragment).doCancel2();
			} else if (fragment instanceof DocumentFragment) {
				((DocumentFragment) fragment).doCancel2();
			}
			break;
		case R.id.menu_copy_file:
			if (fragment instanceof FileListFragment) {
				((FileListFragment) fragment).copyFile();
			} else if (fragment instanceof PhotoFragment) {
				((PhotoFragment) fragment).copyFile();
			} else if (fragment instanceof VideoFragment) {
				((VideoFragment) fragment).copyFile();
			} else if (fragment instanceof AudioFragment) {
				((AudioFragment) fragment).copyFile();
			} else if (fragment instanceof ApkFragment) {
				((ApkFragment) fragment).copyFile();
			} else if (fragment instanceof DocumentFragment) {
				((DocumentFragment) fragment).copyFile();
			}
			break;
		case R.id.menu_download_file:
			if (fragment instanceof FileListFragment) {
				((FileListFragment) fragment).downloadFile();
			} else if (fragment instanceof PhotoFragment) {
				((PhotoFragment) fragment).downloadFile();
			} else if (fragment instanceof VideoFragment) {
				((VideoFragment) fragment).downloadFile();
			} else if (fragment instanceof AudioFragment) {
				((AudioFragment) fragment).downloadFile();
			} else if (fragment instanceof ApkFragment) {
				((ApkFragment) fragment).downloadFile();
			} else if (fragment instanceof DocumentFragment) {
				((DocumentFragment) fragment).downloadFile();
			}
			break;
		case R.id.menu_delete_file:
			if (fragment instanceof FileListFragment) {
				((FileListFragment) fragment).deleteFile();
			} else if (fragment instanceof PhotoFragment) {
				((PhotoFragment) fragment).deleteFile();
			} else if (fragment instanceof VideoFragment) {
				((VideoFragment) fragment).deleteFile();
			} else if (fragment instanceof AudioFragment) {
				((AudioFragment) fragment).deleteFile();
			} else if (fragment instanceof ApkFragment) {
				((ApkFragment) fragment).deleteFile();
			} else if (fragment instanceof DocumentFragment) {
				((DocumentFragment) fragment).deleteFile();
			}
			break;
		case R.id.menu_cloud_account:
			if (fragment instanceof FileListFragment) {
				((FileListFragment) fragment).cloudAccountMenuOnClick();
			} else if (fragment instanceof PhotoFragment) {
				((PhotoFragment) fragment).cloudAccountMenuOnClick();
			} else if (fragment instanceof VideoFragment) {
				((VideoFragment) fragment).cloudAccountMenuOnClick();
			} else if (fragment instanceof AudioFragment) {
				((AudioFragment) fragment).cloudAccountMenuOnClick();
			} else if (fragment instanceof ApkFragment) {
				((ApkFragment) fragment).cloudAccountMenuOnClick();
			} else if (fragment instanceof DocumentFragment) {
				((DocumentFragment) fragment).cloudAccountMenuOnClick();
			}
			break;
		case R.id.menu_viewmode_switch:
			if (fragment instanceof FileListFragment) {
				((FileListFragment) fragment).switchViewModeForMenu(mMenu_viewmode_switch);
			} else if (fragment instanceof PhotoFragment) {
				((PhotoFragment) fragment).switchViewModeForMenu(mMenu_viewmode_switch);
			} else if (fragment instanceof VideoFragment) {
				((VideoFragment) fragment).switchViewModeForMenu(mMenu_viewmode_switch);
			} else if (fragment instanceof AudioFragment) {
				((AudioFragment) fragment).switchViewModeForMenu(mMenu_viewmode_switch);
			} else if (fragment instanceof ApkFragment) {
				((ApkFragment) fragment).switchViewModeForMenu(mMenu_viewmode_switch);
			} else if (fragment instanceof DocumentFragment) {
				((DocumentFragment) fragment).switchViewModeForMenu(mMenu_viewmode_switch);
			}
			break;
        case R.id.menu_back_for_search:
            if (fragment instanceof PhotoFragment) {
                ((PhotoFragment) fragment).searchBack();
            } else if (fragment instanceof VideoFragment) {
                ((VideoFragment) fragment).searchBack();
            } else if (fragment instanceof AudioFragment) {
                ((AudioFragment) fragment).searchBack();
            } else if (fragment instanceof ApkFragment) {
                ((ApkFragment) fragment).searchBack();
            } else if (fragment instanceof DocumentFragment) {
                ((DocumentFragment) fragment).searchBack();
            }
            break;
		case R.id.menu_more_imageview:
            if (fragment instanceof FileListFragment) {
                ((FileListFragment) fragment).initPopupMenu(popup, null);
        		
            } else if (fragment instanceof PhotoFragment) {
                ((PhotoFragment) fragment).initPopupMenu(popup);
            } else if (fragment instanceof VideoFragment) {
                ((VideoFragment) fragment).initPopupMenu(popup);
            } else if (fragment instanceof AudioFragment) {
                ((AudioFragment) fragment).initPopupMenu(popup);
            } else if (fragment instanceof ApkFragment) {
                ((ApkFragment) fragment).initPopupMenu(popup);
            } else if (fragment instanceof DocumentFragment) {
                ((DocumentFragment) fragment).initPopupMenu(popup);
            }
	        popup.show();
			break;
		default:
			break;
		}
	}

	private void addToastTipforMenu(){
        mMenu_copy_file.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
        		ToastUtil.showToast(mMyActivty, R.string.fih_file_browser_copy_menu_txt,Gravity.END|Gravity.TOP,60, 50);
                return true;
            }
        });
        mMenu_delete_file.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
        		ToastUtil.showToast(mMyActivty, R.string.fih_file_browser_delete_menu_txt,Gravity.END|Gravity.TOP,30, 50);
                return true;
            }
        });
        mMenu_cloud_account.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
        		ToastUtil.showToast(mMyActivty, R.string.cloud_account_manager,Gravity.END|Gravity.TOP,30, 50);
                return true;
            }
        });
        mMenu_download_file.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
        		ToastUtil.showToast(mMyActivty, R.string.skydrive_download,Gravity.END|Gravity.TOP,60, 50);
                return true;
            }
        });
        mMenu_viewmode_switch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
        		ToastUtil.showToast(mMyActivty, R.string.list_grid_menu,Gravity.END|Gravity.TOP,30, 50);

                return true;
            }
        });
	}

	@Override
	@SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
        case 25345: // account permission request
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                break;
            }
            boolean rst = ActivityCompat.shouldShowRequestPermissionRationale(mMyActivty, Manifest.permission.GET_ACCOUNTS);
            if (!rst) {
                showGoSettingsDialog(mMyActivty, Manifest.permission.GET_ACCOUNTS);
            }
            break;
		default:
			break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	

    private String getPermissionName(String permission) {
        String permissiontext = null;
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            permissiontext = getString(R.string.m_permission_granting_storage);
        } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            permissiontext = getString(R.string.m_permission_granting_phone);
        } else if (Manifest.permission.GET_ACCOUNTS.equals(permission)) {
            permissiontext = getString(R.string.m_permission_granting_contacts);
        }
        return permissiontext;
    }

	public Fragment getCurrentFragment(){
		return mFragmentMap.get(mViewPager.getCurrentItem());
	}

	public void refreshCurrentTabMenu(){
        Fragment fragment = mFragmentMap.get(mViewPager.getCurrentItem());
        if(fragment != null){
            if(fragment instanceof FileListFragment){
                ((FileListFragment) fragment).setDataSourceType(SpinnerList.getCurrentSpinnerItem());
                ((FileListFragment) fragment).changeMenuState();
            }else if (fragment instanceof PhotoFragment){
                PhotoFragment.clearSearchStatus();
                ((PhotoFragment) fragment).setDataSourceType(SpinnerList.getCurrentSpinnerItem());
                ((CustomFragment)fragment).initOptionMenuState();
                ((PhotoFragment) fragment).changeMenuState();
            }else if (fragment instanceof AudioFragment){
                AudioFragment.clearSearchStatus();
                ((AudioFragment) fragment).setDataSourceType(SpinnerList.getCurrentSpinnerItem());
                ((CustomFragment)fragment).initOptionMenuState();
                ((AudioFragment) fragment).changeMenuState();
            }else if (fragment instanceof VideoFragment){
                VideoFragment.clearSearchStatus();
                ((VideoFragment) fragment).setDataSourceType(SpinnerList.getCurrentSpinnerItem());
                ((CustomFragment)fragment).initOptionMenuState();
                ((VideoFragment) fragment).changeMenuState();
            }else if (fragment instanceof ApkFragment){
                ApkFragment.clearSearchStatus();
                ((ApkFragment) fragment).setDataSourceType(SpinnerList.getCurrentSpinnerItem());
                ((CustomFragment)fragment).initOptionMenuState();
                ((ApkFragment) fragment).changeMenuState();
            }else if (fragment instanceof DocumentFragment){
                DocumentFragment.clearSearchStatus();
                ((DocumentFragment) fragment).setDataSourceType(SpinnerList.getCurrentSpinnerItem());
                ((CustomFragment)fragment).initOptionMenuState();
                ((DocumentFragment) fragment).changeMenuState();
            }
		}

	}
	
	public void setCurrentSpinner(int cur) {

		SpinnerList.setCurrentSelection(cur);
	}

	public void setDragListItemTo(int cur) {
		mDragListViewAdapter.setCurrentPosition(cur);
		m_iPrePos = SpinnerList.getCurrentSelection();
		SpinnerList.setCurrentSelection(cur);

		refreshCurrentTabMenu();
		SpinnerListItem item = SpinnerList.getCurrentSpinnerItem();
		initTopbarTitle(item);
		getCloudReadOnlyThread(item);
	}

	@Override
	public void onOpenTargetPath(int pos, String path) {
        if(mDragListView!=null){
			setDragListItemTo(pos);
		}
    }

	// the drag list may be wrapped in a HeaderViewListAdapter when it has headers
	private void getDragAdapter() {
		if (mDragListView.getAdapter() instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter listAdapter = (HeaderViewListAdapter) mDragListView.getAdapter();
			mDragListViewAdapter = (SelectDragListViewAdapter) listAdapter.getWrappedAdapter();
		} else {
			mDragListViewAdapter = (SelectDragListViewAdapter) mDragListView.getAdapter();
		}
	}
	
	private  void showPermissionNotification() {
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, PermissionNotification.class), 0);
		String title = getString(R.string.app_name) + " "+ getString(R.string.require_permission_notification);
		android.app.Notification notify =
		new android.app.Notification.Builder(this)
		        .setSmallIcon(R.drawable.ic_notification_remind)
				.setWhen(System.currentTimeMillis())
		        .setContentTitle(title)
				.setContentText(getText(R.string.tap_to_allow_notification))
		        .setContentIntent(contentIntent)
				.build(); // 获取构建好的Notification
		NotificationManager notificationManager =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(8737, notify);
   }

	private void showGoSettingsDialog( final Context context, String permission) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_name)
				.setMessage(getString(R.string.m_permission_additional_tip2, getPermissionName(permission)))
				.setCancelable(false)
                .setPositiveButton(R.string.m_permission_granting_dialog_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri packageURI = Uri.parse("package:" + context.getPackageName());
                        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                        startActivity(settingsIntent);
                    }
                })
                .setNegativeButton(R.string.m_permission_granting_dialog_cancel, null);
		builder.show();
	}

}
