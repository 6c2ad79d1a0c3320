package com.selremex.selremex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

import ads.AdService;

public class MainActivity extends Activity {

	public static int width;
	public static int height;
	public static AssetManager assets;
	public static SharedPreferences settings;
	public static AdService bmd;

	/**
	 * One pending touch: act 0 is a press on the view, 3 comes from MiniMax's thread, -1 is none.
	 */
	public static int touch_x, touch_y;
	public static int touch_act=-1;
	/**
	 * 1 or 11: the loop stops every task and goes back to that script mode.
	 */
	public static int reset_all_tasks=0;

	private static final int TICK_MS=20;
	private static final ArrayList<Task> tasks=new ArrayList<Task>();

	private final Handler handler=new Handler(Looper.getMainLooper());
	private View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		DisplayMetrics dm=getResources().getDisplayMetrics();
		width=dm.widthPixels;
		height=dm.heightPixels;
		assets=getAssets();
		settings=getSharedPreferences("settings", MODE_PRIVATE);
		bmd=new AdService();

		// A new start in a living process begins at the main menu, with nothing left running.
		stopAll();
		reset_all_tasks=0;
		touch_act=-1;
		Game.scr_res=-1;

		Game.Init(this);

		view=new GameView(this);
		setContentView(view);
		handler.post(loop);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(loop);
		Game.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK && Game.OnKey(keyCode)) return true;
		return super.onKeyDown(keyCode, event);
	}

	private final Runnable loop=new Runnable() {
		public void run() {
			if (touch_act>=0) {
				int act=touch_act;
				touch_act=-1;
				Game.OnTouch(touch_x, touch_y, act);
			}

			long now=SystemClock.uptimeMillis();
			for (Task t : tasks.toArray(new Task[0])) {
				if (!t.runing || now<t.next) continue;
				t.next=now+t.delay;
				t.ip++;
				if (t.run!=null) t.run.run();
			}
			tasks.removeIf(t -> !t.runing);

			if (reset_all_tasks!=0) {
				stopAll();
				ScriptManager.script_mode=reset_all_tasks;
				Game.scr_res=-1;
				reset_all_tasks=0;
			}

			// A script that has just ended hands over to the next one's first step in the same
			// tick, so that the scene drawn below already has what that step sets up.
			if (!isWaiting()) {
				Game.nextScriptIteration();
				if (Game.scr_res==-1 && reset_all_tasks==0 && !isWaiting()) Game.nextScriptIteration();
			}

			view.invalidate();
			handler.postDelayed(this, TICK_MS);
		}
	};

	private static boolean isWaiting() {
		for (Task t : tasks) if (t.runing && t.wait) return true;
		return false;
	}

	private static void stopAll() {
		for (Task t : tasks.toArray(new Task[0])) if (t.runing) t.Stop(true);
		tasks.clear();
	}

	public static void setWaitFor(int vid, boolean wait) {
		for (Task t : tasks) if (t.runing && t.vid==vid) t.setWait(wait);
	}

	public static void avar_next_scm() {
		stopAll();
	}

	/**
	 * The running tasks of that vid that belong to obj, with a null after the last one; null if
	 * there are none.
	 */
	public static Task[] getTasks(Object obj, int vid) {
		ArrayList<Task> res=new ArrayList<Task>();
		for (Task t : tasks) if (t.runing && t.vid==vid && t.obj==obj) res.add(t);
		if (res.isEmpty()) return null;
		return res.toArray(new Task[res.size()+1]);
	}

	public static Task getFirstTasks(int vid) {
		for (Task t : tasks) if (t.runing && t.vid==vid) return t;
		return null;
	}

	/**
	 * A timer: once started it runs run every delay ms until stopped, counting ip up by one
	 * before each run. A running task with wait set holds the scripts back.
	 */
	public static class Task {
		public Runnable run;
		public int vid, prioritet, ip, user;
		public boolean wait, runing;
		public Game.GamePerson obj;
		private int delay;
		private long next;

		public Task() {}

		public Task(Runnable run) {
			this.run=run;
		}

		public void Start(int delay) {
			this.delay=delay;
			Start();
		}

		public void Start() {
			runing=true;
			ip=0;
			next=SystemClock.uptimeMillis()+delay;
			if (!tasks.contains(this)) tasks.add(this);
		}

		public void TaskDelay(int delay) {
			this.delay=delay;
			next=SystemClock.uptimeMillis()+delay;
		}

		public void Stop(boolean avar) {
			runing=false;
			wait=false;
		}

		public void setWait(boolean wait) {
			this.wait=wait;
		}
	}

	private static class GameView extends View {
		GameView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Game.DrawScene(canvas);
			Clouds.DrawClouds(canvas);
			if (UI.bmp_state!=0) canvas.drawBitmap(UI.bmp_ui, 0, UI.bmp_y, null);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction()==MotionEvent.ACTION_DOWN) {
				touch_x=(int)event.getX();
				touch_y=(int)event.getY();
				touch_act=0;
			}
			return true;
		}
	}
}
