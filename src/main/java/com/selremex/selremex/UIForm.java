package com.selremex.selremex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * A panel of labels and buttons drawn into a shared bitmap (UI.bmp_ui). While its task (vid 5)
 * runs, Game.OnTouch hands it the presses; hide() ends the task, which frees the waiting script.
 */
public class UIForm extends MainActivity.Task {

	public interface EventRunnable {
		void run(UIView v);
	}

	public int x, y, width, height;
	/**
	 * 1: the panel is filled in color; 0: no fill, over the menu background.
	 */
	public int draw_style;
	public int color;
	/**
	 * Shows a pressed button (its index in user) for its click_anim_delay, then runs its click.
	 */
	public MainActivity.Task touch_task;

	private Bitmap bmp;
	private final Canvas canvas=new Canvas();
	private final ArrayList<UIView> views=new ArrayList<UIView>();
	private static Paint paint;

	public UIForm(int x, int y, int w, int h) {
		vid=5;
		this.x=x;
		this.y=y;
		width=w;
		height=h;
		touch_task=new MainActivity.Task(new Runnable() {
			public void run() {
				touch_task.Stop(false);
				UIButton btn=(UIButton)views.get(touch_task.user);
				btn.onClick1.run(btn);
				draw();
			}
		});
	}

	public static void Init() {
		paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setBmp(Bitmap b) {
		bmp=b;
		canvas.setBitmap(b);
	}

	public void addView(UIView v) {
		views.add(v);
	}

	public boolean contains(int px, int py) {
		return px>=x && px<x+width && py>=y && py<y+height;
	}

	/**
	 * px, py in form coordinates. true when a button took the press.
	 */
	public boolean onTouch(int px, int py) {
		if (touch_task.runing) return true;
		for (int i=0;i<views.size();i++) {
			UIView v=views.get(i);
			if (v instanceof UIButton && px>=v.x1 && px<v.x1+v.width && py>=v.y1 && py<v.y1+v.height) {
				touch_task.user=i;
				touch_task.Start(((UIButton)v).click_anim_delay);
				draw();
				return true;
			}
		}
		return false;
	}

	@Override
	public void Start() {
		draw();
		super.Start();
	}

	public void hide(boolean snd) {
		UI.hideBmp(this, snd);
		Stop(false);
	}

	private void draw() {
		bmp.eraseColor(Color.TRANSPARENT);
		if (draw_style==1) {
			paint.setColor(color);
			canvas.drawRect(x, y, x+width, y+height, paint);
		}
		for (int i=0;i<views.size();i++)
			views.get(i).draw(canvas, x, y, touch_task.runing && touch_task.user==i);
	}

	public static class UIView {
		public int x1, y1, width, height;
		public int tag;
		public boolean text_shodow;
		public int enabl_text_color=Color.BLACK;
		public int disabl_text_color=Color.DKGRAY;
		private String[] text=new String[0];
		private float text_size=20;

		public UIView(String text, int x, int y, int w, int h) {
			this(x, y, w, h);
			this.text=new String[]{text};
		}

		public UIView(int x, int y, int w, int h) {
			x1=x;
			y1=y;
			width=w;
			height=h;
		}

		public void setPosition(int x, int y) {
			x1=x;
			y1=y;
		}

		public void setTextSize(float size) {
			text_size=size;
		}

		public void setText(String[] lines) {
			text=lines;
		}

		void draw(Canvas c, int ox, int oy, boolean pressed) {
			drawText(c, ox, oy, disabl_text_color);
		}

		/**
		 * The lines stacked and centred in the view, each over a dark shadow when text_shodow is set.
		 */
		void drawText(Canvas c, int ox, int oy, int col) {
			paint.setTextSize(text_size);
			float lh=paint.getFontSpacing();
			float cx=ox+x1+width/2f;
			float by=oy+y1+(height-lh*text.length)/2f-paint.ascent();
			float sh=text_size/15;
			for (String s : text) {
				if (text_shodow) {
					paint.setColor(Color.argb(160, 0, 0, 0));
					c.drawText(s, cx+sh, by+sh, paint);
				}
				paint.setColor(col);
				c.drawText(s, cx, by, paint);
				by+=lh;
			}
		}
	}

	public static class UILabel extends UIView {
		public UILabel(String text, int x, int y, int w, int h) {
			super(text, x, y, w, h);
		}

		public UILabel(int x, int y, int w, int h) {
			super(x, y, w, h);
		}
	}

	public static class UIButton extends UIView {
		public int color=Color.rgb(90, 140, 200);
		public EventRunnable onClick1;
		public int click_anim_delay=150;

		public UIButton(String text, int x, int y, int w, int h) {
			super(text, x, y, w, h);
		}

		public UIButton(int x, int y, int w, int h) {
			super(x, y, w, h);
		}

		@Override
		void draw(Canvas c, int ox, int oy, boolean pressed) {
			// A pressed button is drawn darker.
			paint.setColor(pressed ? Color.rgb(Color.red(color)*2/3, Color.green(color)*2/3, Color.blue(color)*2/3) : color);
			float r=0.15f*Math.min(width, height);
			c.drawRoundRect(ox+x1, oy+y1, ox+x1+width, oy+y1+height, r, r, paint);
			drawText(c, ox, oy, enabl_text_color);
		}
	}
}
