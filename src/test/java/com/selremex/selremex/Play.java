package com.selremex.selremex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the real MainActivity under Robolectric on an 800x480 landscape screen and plays
 * what -Dplay says, for example "wait 3000; shot menu; tap 100 400; wait 2000; back; shot back":
 * wait MS, tap X Y, back, shot NAME (target/play/NAME.png). Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers="w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	@Test
	public void play() throws Exception {
		MainActivity a=Robolectric.buildActivity(MainActivity.class).setup().get();
		for (String cmd : System.getProperty("play", "wait 3000; shot menu").split(";")) {
			String[] w=cmd.trim().split("\\s+");
			if (w[0].equals("wait")) idle(Integer.parseInt(w[1]));
			if (w[0].equals("tap")) tap(a, Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			if (w[0].equals("back")) back(a);
			if (w[0].equals("shot")) shot(a, w[1]);
		}
	}

	/** Advances the main looper by ms; MiniMax's thread gets real time to finish. */
	static void idle(int ms) throws InterruptedException {
		for (int t=0;t<ms;t+=20) {
			while (MiniMax.minimax_running) Thread.sleep(2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static void tap(MainActivity a, int x, int y) throws InterruptedException {
		View v=((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0);
		long t=SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t+50, MotionEvent.ACTION_UP, x, y, 0));
		idle(40);
	}

	static void back(MainActivity a) throws InterruptedException {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(40);
	}

	static void shot(MainActivity a, String name) throws Exception {
		View v=a.getWindow().getDecorView();
		Bitmap b=Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		new File("target/play").mkdirs();
		try (FileOutputStream out=new FileOutputStream("target/play/"+name+".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
