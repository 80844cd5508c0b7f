/*
 * Builds each activity through its full setup lifecycle from the intent that started it. The walk
 * moves on only while the current activity finishes itself after starting another activity with an
 * explicit component. The screen left standing is then dumped as text and drawn into a bitmap.
 */
package se.lanvevik.OntechControl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does: the launcher activity, then each activity it starts, until one
 * stays up. Prints that screen's visible texts and saves it as target/screen.png. Not part of the
 * test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity;
		while (true) {
			// Needs an explicit component: the launcher intent from the package manager carries
			// one, and each followed intent is checked for one before it is used.
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(screen, intent).setup().get();
			Intent next = shadowOf(activity).getNextStartedActivity();
			// Stops at the first activity that stays up, or at one that finishes without starting
			// anything resolvable, so the loop cannot spin on a screen that only closes.
			if (!activity.isFinishing() || next == null || next.getComponent() == null)
				break;
			intent = next;
		}
		System.out.println("Screen up: " + activity.getClass().getName());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// Native graphics mode makes draw put real pixels into the bitmap, sized to the decor view
		// as it was laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	private static void printTexts(View view) {
		// isShown is false when the view or any ancestor is not visible, so hidden subtrees are
		// skipped whole; TextViews with empty text print nothing.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
