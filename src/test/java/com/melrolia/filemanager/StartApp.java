/*
 * Drives one manual run from system properties and asserts nothing. It makes a Host on the storage
 * folder, then builds either the launcher intent or one assembled from start.action, start.class,
 * start.data, start.type and start.extras, and starts it. It then replays start.do, a
 * semicolon-separated list of verb:argument steps, and prints the texts after each step. Last it
 * reports a finished activity's result and any intents sent to other apps, and it writes the PNG
 * only if an activity is still on top.
 */
package com.melrolia.filemanager;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/**
 * The start command (README): runs the app under Robolectric as a launcher would, or with another
 * app's intent, on a folder standing as external storage; can tap through a few steps; prints the
 * screen's texts and draws it to a PNG. Not part of the test run: started with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		String dir = System.getProperty("start.storage");
		// A missing or empty start.storage gives a fresh temporary folder, so such a run starts on
		// empty storage.
		File storage = dir != null && !dir.isEmpty() ? new File(dir).getAbsoluteFile()
				: Files.createTempDirectory("storage").toFile();
		Host host = new Host(storage);
		host.deny = Boolean.getBoolean("start.deny");
		host.scanMedia();
		Intent intent;
		String action = System.getProperty("start.action", ""), cls = System.getProperty("start.class", "");
		if (action.isEmpty() && cls.isEmpty()) {
			// With neither start.action nor start.class set, start.data, start.type and
			// start.extras are never read.
			intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		} else {
			intent = new Intent(action.isEmpty() ? null : action);
			if (!cls.isEmpty()) {
				intent.setClassName(host.app.getPackageName(), cls);
			}
			String data = System.getProperty("start.data", "");
			String type = System.getProperty("start.type", "");
			// A value containing a colon is parsed as a full URI; anything else is a file path,
			// made absolute against the working directory.
			Uri uri = data.isEmpty() ? null
					: data.contains(":") ? Uri.parse(data) : Uri.fromFile(new File(data).getAbsoluteFile());
			intent.setDataAndType(uri, type.isEmpty() ? null : type);
			// Entries look like position=int:2;ok=bool:true;name=x, which gives an int 2, a
			// boolean true and the string x. An entry with no '=', or with '=' first, is skipped,
			// and a bad int: value throws NumberFormatException.
			for (String extra : System.getProperty("start.extras", "").split(";")) {
				int eq = extra.indexOf('=');
				if (eq > 0) {
					String key = extra.substring(0, eq), value = extra.substring(eq + 1);
					if (value.startsWith("int:")) {
						intent.putExtra(key, Integer.parseInt(value.substring(4)));
					} else if (value.startsWith("bool:")) {
						intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
					} else {
						intent.putExtra(key, value);
					}
				}
			}
		}
		System.out.println("storage: " + storage);
		host.start(intent);
		System.out.print(host.texts());
		for (String step : System.getProperty("start.do", "").split(";")) {
			if (step.isEmpty()) {
				continue;
			}
			// Only the first colon splits, so click:a:b clicks a:b; a step with no colon gets an
			// empty argument.
			int colon = step.indexOf(':');
			String verb = colon < 0 ? step : step.substring(0, colon);
			String arg = colon < 0 ? "" : step.substring(colon + 1);
			System.out.println(">> " + step);
			switch (verb) {
			case "click": host.click(arg); break;
			case "longclick": host.longClick(arg); break;
			case "check": host.check(arg); break;
			case "menu": host.menu(arg); break;
			case "option": host.option(arg); break;
			case "type": host.type(arg); break;
			case "enter": host.enter(); break;
			case "tab": host.tab(Integer.parseInt(arg)); break;
			case "back": host.back(); break;
			case "resume": host.resume(); break;
			default: throw new IllegalArgumentException("unknown step " + step);
			}
			System.out.print(host.texts());
		}
		// No activity on top means the started one finished; -1 is Activity.RESULT_OK, and any
		// other code prints as its number.
		if (host.top() == null) {
			Intent r = host.resultData;
			System.out.println("== result: " + (host.resultCode == -1 ? "RESULT_OK" : host.resultCode)
					+ (r == null ? "" : " action=" + r.getAction() + " data=" + r.getData() + " clip=" + r.getClipData() + " extras=" + r.getExtras()));
		}
		for (Intent out : host.outside) {
			System.out.println("== sent to another app: " + out);
		}
		File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
		if (host.top() != null) {
			host.shot(png);
			System.out.println("screen: " + png);
		}
	}
}
