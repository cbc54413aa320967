package com.mireno;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mireno.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The README's start: launches a launcher activity of the manifest under Robolectric, with the stand-in
 * server running, prints the texts that its screen shows and writes a PNG of the screen.
 *   mvn -B -q test -Dtest=AppStart [-Dstart.activity=com.mireno.MainActivity] [-Dstart.png=target/screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, PackageManager.MATCH_ALL);
		String name = System.getProperty("start.activity", "com.mireno.MainActivity");
		ActivityInfo chosen = null;
		for (ResolveInfo entry : entries) {
			System.out.println("launcher entry: " + entry.activityInfo.name);
			if (chosen == null && (name == null || name.isEmpty() || entry.activityInfo.name.equals(name))) {
				chosen = entry.activityInfo;
			}
		}
		if (chosen == null) throw new IllegalArgumentException("no launcher entry " + name);
		Intent intent = new Intent(launcher).setClassName(chosen.packageName, chosen.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(chosen.targetActivity != null ? chosen.targetActivity : chosen.name);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		Activity shown = activity;
		for (int i = 0; i < 50; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(100);
			Intent next = shadowOf(shown).peekNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				shadowOf(shown).getNextStartedActivity();
				System.out.println("started: " + next.getComponent().getClassName());
				@SuppressWarnings("unchecked")
				Class<? extends Activity> nextType = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				shown = Robolectric.buildActivity(nextType, next).setup().get();
			}
		}
		System.out.println("screen of " + shown.getClass().getName() + ":");
		View root = shown.getWindow().getDecorView();
		printTexts(root, "  ");
		String png = System.getProperty("start.png", "target/screen.png");
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (shown instanceof TabActivity) drawCurrentTab((TabActivity) shown, canvas);
		File out = new File(png);
		out.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("screen written to " + out.getAbsolutePath());
	}

	/** Robolectric's TabHost keeps a tab's intent instead of embedding its activity: the host's part is played here. */
	private static void drawCurrentTab(TabActivity tabs, Canvas canvas) throws Exception {
		Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity child = Robolectric.buildActivity(type, intent).setup().get();
		for (int i = 0; i < 20; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(100);
		}
		View area = tabs.findViewById(android.R.id.tabcontent);
		View content = child.findViewById(android.R.id.content);
		content.measure(View.MeasureSpec.makeMeasureSpec(area.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(area.getHeight(), View.MeasureSpec.EXACTLY));
		content.layout(0, 0, area.getWidth(), area.getHeight());
		System.out.println("tab " + tabs.getTabHost().getCurrentTabTag() + ": " + type.getName() + " " + intent.getExtras());
		printTexts(content, "    ");
		int[] at = new int[2];
		area.getLocationInWindow(at);
		canvas.save();
		canvas.translate(at[0], at[1]);
		content.draw(canvas);
		canvas.restore();
	}

	private static void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
		}
	}
}
