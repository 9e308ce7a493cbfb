package com.melrolia.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.melrolia.cloudagent2.shared.LocalCloudProvider;
import com.melrolia.common.cloud.CloudHelper;
import com.melrolia.filemanager.util.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric, for the start command and the tests: external storage on a folder,
 * the outside apps' stand-ins (the cloud agent's package and providers, the media provider), and a launcher-like driver that starts the activities the app
 * starts itself, grants the permissions it asks for, hands results back, and reads and taps the screen.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<int[]> requests = new ArrayList<>();
	/** The result the app's last activity set when it finished, as the other app that started it gets it. */
	public int resultCode;
	public Intent resultData;
	/** Each started activity's intent as the app sent it, left as it was (building sets a copy's component). */
	private final List<Intent> asked = new ArrayList<>();
	/** Whether the user answers each permission request with Deny (else Allow). */
	public boolean deny;
	/** Intents the app sent that no activity of its own takes (other apps, choosers). */
	public final List<Intent> outside = new ArrayList<>();

	public Host(File storage) {
		// A new process: the support library's broadcast manager would still hand an earlier run's
		// broadcasts to that run's screens, which were never destroyed.
		try {
			java.lang.reflect.Field local = LocalBroadcastManager.class.getDeclaredField("mInstance");
			local.setAccessible(true);
			local.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// A spinner tells its listener of a selection after its layout, as on a device, not at once.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		storage.mkdirs();
		ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / 4096),
				(int) (storage.getFreeSpace() / 4096), (int) (storage.getUsableSpace() / 4096));
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The app fixed its hidden folder's path (Constants) on the storage of its first start, before
		// any host set one: that old storage path leads to this one.
		Path old = new File(Constants.FILEMANAGER_HIDEN_PATH).getParentFile().toPath();
		if (!old.equals(storage.getAbsoluteFile().toPath())) {
			try {
				Files.deleteIfExists(old);
				Files.createDirectories(old.getParent());
				Files.createSymbolicLink(old, storage.getAbsoluteFile().toPath());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		StorageManager sm = app.getSystemService(StorageManager.class);
		shadowOf(sm).resetStorageVolumeList();
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", storage, "Internal storage",
				UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
				.setIsPrimary(true).setIsEmulated(true).build());
		// always on since Android 4.0; Robolectric starts it off
		shadowOf(app.getSystemService(ConnectivityManager.class)).setBackgroundDataSetting(true);
		PackageInfo agent = new PackageInfo();
		agent.packageName = CloudHelper.CLOUDAGENT_PACKAGE_NAME;
		agent.applicationInfo = new ApplicationInfo();
		agent.applicationInfo.packageName = agent.packageName;
		shadowOf(app.getPackageManager()).installPackage(agent);
		for (String authority : new String[] { LocalCloudProvider.AUTHORITY,
				LocalCloudProvider.CLOUDAGENT_AUTHORITY, LocalCloudProvider.LAN_AUTHORITY }) {
			Robolectric.setupContentProvider(LocalCloudProvider.class, authority);
		}
		Robolectric.setupContentProvider(LegacyMediaProvider.class, "media");
		// A stand-in viewer: a device has apps that view files of any type.
		ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter view = IntentFilter.create(Intent.ACTION_VIEW, "*/*");
		view.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, view);
		// A device's process has the native graphics' JNI constants from its start; here they are set
		// up at the first use of an NIO buffer, and two decoding threads at once abort the JVM.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
	}

	/** Does the media scanner's part for the files now on the storage. */
	public void scanMedia() {
		LegacyMediaProvider.scan(app, Environment.getExternalStorageDirectory(), 0);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Starts an activity of the app as a launcher or another app would, then follows what it starts. */
	public Activity start(Intent intent) {
		open(intent, -1);
		return settle();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean open(Intent intent, int requestCode) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			// where other apps take it too, the user picks the app's own activity
			for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(intent, 0)) {
				if (app.getPackageName().equals(ri.activityInfo.packageName)) {
					cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
				}
			}
		}
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
				outside.add(intent);
			}
			return false;
		}
		if (DEBUG) System.err.println("[host] start " + cn.getShortClassName() + " " + intent);
		Class cls;
		try {
			cls = Class.forName(cn.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (!stack.isEmpty() && !top().isFinishing()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			for (ActivityController<? extends Activity> below : stack) {
				below.get().finish();
			}
		}
		asked.add(intent);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent(intent));
		stack.add(c);
		requests.add(new int[] { requestCode });
		last = c.get();
		c.setup();
		return true;
	}

	/** Runs the app's queues until nothing moves, following started activities, permission asks and finishes. */
	public Activity settle() {
		long until = System.currentTimeMillis() + 15000;
		for (int round = 0; round < 400; round++) {
			boolean moved = false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Activity top = top();
			if (top != null) {
				ShadowActivity sa = shadowOf(top);
				ShadowActivity.PermissionsRequest pr = sa.getLastRequestedPermission();
				if (pr != null && pr != answered) {
					answered = pr;
					int[] results = new int[pr.requestedPermissions.length];
					if (deny) {
						Arrays.fill(results, PackageManager.PERMISSION_DENIED);
					} else {
						shadowOf(app).grantPermissions(pr.requestedPermissions);
					}
					top.onRequestPermissionsResult(pr.requestCode, pr.requestedPermissions, results);
					moved = true;
				}
			}
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				startService(service);
				moved = true;
			}
			ShadowActivity.IntentForResult next = last == null ? null
					: shadowOf(last).getNextStartedActivityForResult();
			if (next != null) {
				open(next.intent, next.requestCode);
				moved = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity a = stack.get(i).get();
				if (a.isFinishing() || a.isDestroyed()) {
					if (DEBUG) System.err.println("[host] finished " + a.getClass().getSimpleName());
					int code = requests.get(i)[0];
					ActivityController<? extends Activity> c = stack.remove(i);
					requests.remove(i);
					Intent sent = asked.remove(i);
					boolean wasTop = i == stack.size();
					if (!a.isDestroyed()) {
						c.close();
					}
					if (wasTop && !stack.isEmpty()) {
						Activity below = top();
						if (code >= 0) {
							shadowOf(below).receiveResult(sent, shadowOf(a).getResultCode(),
									shadowOf(a).getResultIntent());
						}
						stack.get(stack.size() - 1).restart().start().resume();
					} else if (stack.isEmpty()) {
						resultCode = shadowOf(a).getResultCode();
						resultData = shadowOf(a).getResultIntent();
					}
					moved = true;
				}
			}
			if (!moved) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				if (round > 20 && shadowOf(Looper.getMainLooper()).isIdle()
						&& (!working() || System.currentTimeMillis() > until) && idleRounds++ > 6) {
					break;
				}
			} else {
				idleRounds = 0;
			}
		}
		idleRounds = 0;
		return top();
	}

	/** Runs a service of the app that it started, as the system would: created, then handed the start. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void startService(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			outside.add(intent);
			return;
		}
		if (DEBUG) System.err.println("[host] service " + cn.getShortClassName());
		try {
			Robolectric.buildService((Class) Class.forName(cn.getClassName()), intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether a thread is still at the app's work (its code or an AsyncTask), running or waiting for a lock. */
	private static boolean working() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			Thread.State state = t.getKey().getState();
			if (t.getKey() != Thread.currentThread()
					&& (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
				for (StackTraceElement frame : t.getValue()) {
					if (frame.getClassName().startsWith("com.melrolia.")
							|| frame.getClassName().startsWith("android.os.AsyncTask")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private int idleRounds;
	static final boolean DEBUG = Boolean.getBoolean("host.debug");
	private Object answered;
	private Activity last;

	/** The window on top: the latest showing dialog, else the top activity's. */
	public View window() {
		Dialog d = dialog();
		if (d != null) {
			return d.getWindow().getDecorView();
		}
		return top() == null ? null : top().getWindow().getDecorView();
	}

	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** The texts a user sees: the top activity, the showing dialog, the latest toast. */
	public String texts() {
		StringBuilder sb = new StringBuilder();
		if (top() != null) {
			sb.append("== ").append(top().getClass().getSimpleName()).append('\n');
			collect(top().getWindow().getDecorView(), sb, "");
		}
		Dialog d = dialog();
		if (d != null) {
			sb.append("== dialog\n");
			collect(d.getWindow().getDecorView(), sb, "");
		}
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		if (pm != null && shadowOf(pm).isShowing()) {
			sb.append("== popup menu\n");
			Menu m = pm.getMenu();
			for (int i = 0; i < m.size(); i++) {
				if (m.getItem(i).isVisible()) {
					sb.append("  ").append(m.getItem(i).getTitle()).append('\n');
				}
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			sb.append("== toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return sb.toString();
	}

	/** Shown: visible, and not laid out off the screen (such as a pager's other pages). */
	private static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE
				&& (v.getWidth() == 0 || v.getGlobalVisibleRect(new android.graphics.Rect()));
	}

	private void collect(View v, StringBuilder sb, String indent) {
		if (!shown(v)) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				sb.append(indent).append(t);
				if (v instanceof Checkable) {
					sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
				}
				sb.append('\n');
			}
		}
		// a list's rows, scrolled to or not
		if (v instanceof AbsListView && ((AdapterView<?>) v).getAdapter() != null) {
			ListAdapter a = (ListAdapter) ((AdapterView<?>) v).getAdapter();
			for (int i = 0; i < a.getCount() && i < 50; i++) {
				collect(a.getView(i, null, (ViewGroup) v), sb, indent);
			}
			return;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb, indent);
			}
		}
	}

	/**
	 * The shown view with this text (a list row's first), or with this id name when the key
	 * starts with '#'; the top window first.
	 */
	public View find(String key) {
		List<View> found = new ArrayList<>();
		View w = window();
		if (w != null) {
			find(w, key, found);
		}
		if (found.isEmpty() && dialog() != null && top() != null) {
			find(top().getWindow().getDecorView(), key, found);
		}
		if (found.isEmpty() && w != null && scrollTo(w, key)) {
			find(w, key, found);
		}
		if (found.isEmpty()) {
			throw new AssertionError("nothing shows \"" + key + "\":\n" + texts());
		}
		for (View v : found) {
			for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
				if (p.getParent() instanceof AdapterView) {
					return v;
				}
			}
		}
		return found.get(0);
	}

	/** Scrolls a shown list to its row showing this text when that row is out of sight, as a user would. */
	private boolean scrollTo(View v, String key) {
		if (!shown(v)) {
			return false;
		}
		if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) {
			AbsListView list = (AbsListView) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				List<View> in = new ArrayList<>();
				find(list.getAdapter().getView(i, null, list), key, in);
				if (!in.isEmpty()) {
					list.setSelection(i);
					shadowOf(Looper.getMainLooper()).idle();
					return true;
				}
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (scrollTo(((ViewGroup) v).getChildAt(i), key)) {
					return true;
				}
			}
		}
		return false;
	}

	private void find(View v, String key, List<View> found) {
		if (!shown(v)) {
			return;
		}
		if (key.startsWith("#") ? v.getId() > 0 && key.substring(1).equals(idName(v.getId()))
				: v instanceof TextView && key.contentEquals(((TextView) v).getText())) {
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				find(g.getChildAt(i), key, found);
			}
		}
	}

	private String idName(int id) {
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** Taps the view showing this text (in a list, its row, unless a view of the row takes the tap). */
	public Activity click(String key) {
		View v = find(key);
		View row = v;
		while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)
				&& !row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		if (!row.hasOnClickListeners() && row.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		} else {
			while (!v.isClickable() && v.getParent() instanceof View) {
				v = (View) v.getParent();
			}
			if (!v.isEnabled()) {
				throw new AssertionError("\"" + key + "\" is disabled:\n" + texts());
			}
			v.performClick();
		}
		return settle();
	}

	/** Ticks the check box of the list row showing this text, which starts or extends the selection. */
	public Activity check(String key) {
		View row = find(key);
		while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		List<View> boxes = new ArrayList<>();
		boxes(row, boxes);
		if (boxes.isEmpty()) {
			throw new AssertionError("no check box by \"" + key + "\":\n" + texts());
		}
		boxes.get(0).performClick();
		return settle();
	}

	private static void boxes(View v, List<View> found) {
		if (v instanceof android.widget.CheckBox && v.getVisibility() == View.VISIBLE) {
			found.add(v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				boxes(((ViewGroup) v).getChildAt(i), found);
			}
		}
	}

	/** Long-presses the view showing this text (a list row opens its context menu). */
	public Activity longClick(String key) {
		View v = find(key);
		while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		v.performLongClick();
		return settle();
	}

	/**
	 * Sends a broadcast as the system does, to each receiver of the manifest whose filter matches it with
	 * its data (Robolectric's own delivery to manifest receivers drops their filters' data).
	 */
	public void broadcast(Intent intent) throws Exception {
		for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(ri.activityInfo.name).getDeclaredConstructor().newInstance())
					.onReceive(app, intent);
		}
		settle();
	}

	/** Chooses an item of the showing popup menu by its title. */
	public Activity menu(String title) {
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		Menu m = pm.getMenu();
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (item.isVisible() && title.contentEquals(item.getTitle())) {
				pm.dismiss();
				shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(item);
				return settle();
			}
		}
		throw new AssertionError("no menu item \"" + title + "\":\n" + texts());
	}

	/** Chooses an item of the top activity's options menu (action bar or overflow) by its title. */
	public Activity option(String title) {
		Activity a = top();
		a.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Menu m = shadowOf(a).getOptionsMenu();
		for (int i = 0; m != null && i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (item.isVisible() && item.isEnabled() && title.contentEquals(item.getTitle())) {
				a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
				return settle();
			}
		}
		throw new AssertionError("no option \"" + title + "\":\n" + texts());
	}

	/** Types into the first visible text field of the top window. */
	public void type(String text) {
		EditText e = firstEdit(window());
		if (e == null) {
			throw new AssertionError("no text field:\n" + texts());
		}
		e.setText(text);
	}

	/** Presses the keyboard's action key (search, done) in the first visible text field of the top window. */
	public Activity enter() {
		EditText e = firstEdit(window());
		if (e == null) {
			throw new AssertionError("no text field:\n" + texts());
		}
		e.onEditorAction(e.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		return settle();
	}

	private EditText firstEdit(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}

	public Activity tab(int index) {
		// without the slide: the pager scrolls only as it is drawn
		((ViewPager) top().findViewById(R.id.viewpager)).setCurrentItem(index, false);
		return settle();
	}

	/** Presses the device's Back key: down and up, to the top window (the showing dialog, else the top activity). */
	public Activity back() {
		Dialog d = dialog();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
			if (d != null) {
				d.dispatchKeyEvent(key);
			} else {
				top().dispatchKeyEvent(key);
			}
		}
		return settle();
	}

	/** The user leaves the top screen for another app's page and comes back to it. */
	public Activity resume() {
		stack.get(stack.size() - 1).pause().resume();
		return settle();
	}

	/** Draws the top activity, with its showing dialog over it, to a PNG (NATIVE graphics mode). */
	public void shot(File png) throws Exception {
		View root = top().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		root.draw(c);
		Dialog d = dialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			c.drawARGB(0x66, 0, 0, 0);
			c.save();
			c.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
			dv.draw(c);
			c.restore();
		}
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
