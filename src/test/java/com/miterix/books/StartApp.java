/*
 * Launches the app's launcher activity under Robolectric with the Backend rule running, prints its
 * visible view tree and writes a PNG of the window. The launcher is found by resolving a
 * MAIN/LAUNCHER intent limited to the app's own package, so it follows whatever the manifest
 * declares. The screenshot is drawn from the same decor view that print walks, after setup() has
 * laid it out.
 */
package com.miterix.books;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the manifest's launcher against the backend stand-in, prints what is on the
 * screen and saves a screenshot. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Rule
	public Backend backend = new Backend();

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first match and throws IndexOutOfBoundsException when the manifest
		// declares no launcher activity.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		System.out.println("backend stand-in at " + backend.server.baseUrl());
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// decor view has a size before it is printed and drawn.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, main).setup();
		Backend.idleUntil(() -> true);
		Activity shown = controller.get();
		System.out.println("on screen: " + shown.getClass().getName());
		View root = shown.getWindow().getDecorView();
		print(root, "");
		// createBitmap rejects a zero width or height, so this needs the window that setup() laid
		// out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path comes from the screenshot system property (-Dscreenshot=...), else
		// target/screenshot.png; mkdirs creates any missing folders first.
		File file = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
		controller.pause().stop().destroy();
	}

	private static void print(View view, String indent) {
		// Returning before the recursion also skips every child, so a hidden group leaves out its
		// whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = "";
		try {
			// Ids of zero or below (View.NO_ID is -1) print no id; an id with no resource entry
			// makes getResourceEntryName throw and is printed as its number instead.
			id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		} catch (RuntimeException e) {
			id = String.valueOf(view.getId());
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// Two spaces per level of depth; a TextView with id title showing Hi two levels down
		// prints as: four spaces, TextView #title "Hi".
		System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
