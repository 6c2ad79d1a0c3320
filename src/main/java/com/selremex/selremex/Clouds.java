package com.selremex.selremex;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Speech clouds: the text shows a letter at a time above its speaker. "#c" in the text starts a
 * new page of the same cloud.
 */
public class Clouds {
	private static final ArrayList<Cloud> clouds=new ArrayList<Cloud>();
	private static final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);

	public static void InitClouds() {
		clouds.clear();
		paint.setTextSize(0.05f*MainActivity.height);
	}

	public static Cloud getFreeCloud() {
		for (Cloud c : clouds) if (!c.runing) return c;
		Cloud c=new Cloud();
		clouds.add(c);
		return c;
	}

	static void DrawClouds(Canvas canv) {
		for (Cloud c : clouds) if (c.runing) c.draw(canv);
	}

	static class Cloud extends MainActivity.Task {
		String txt;
		int page, pos;
		private int after_delay;
		private boolean after_wait;

		Cloud() {
			vid=4;
			run=new Runnable() {
				public void run() {
					nextLetter();
				}
			};
		}

		public void SetPars(Game.GamePerson obj, String txt, int after_delay, boolean after_wait) {
			this.obj=obj;
			this.txt=txt;
			this.after_delay=after_delay;
			this.after_wait=after_wait;
			page=0;
			pos=0;
			TaskDelay(obj.say_speed);
		}

		/**
		 * A page that is all out stays after_delay ms; after the last one the cloud stops. With
		 * after_wait false the cloud stops holding the script once its text is out.
		 */
		private void nextLetter() {
			if (pos>=txt.length()) {
				Stop(false);
				return;
			}
			if (txt.startsWith("#c", pos)) {
				pos+=2;
				page=pos;
			}
			pos++;
			Game.playSound(20, 0, obj.say_sound_speed);
			boolean end=pos>=txt.length();
			if (end && !after_wait) wait=false;
			TaskDelay(end || txt.startsWith("#c", pos) ? after_delay : obj.say_speed);
		}

		private void draw(Canvas canv) {
			String shown=txt.substring(page, pos);
			if (shown.length()==0) return;

			// Words wrapped into lines of at most 40% of the screen width.
			float max_w=0.4f*MainActivity.width;
			ArrayList<String> lines=new ArrayList<String>();
			String line="";
			for (String word : shown.split(" ")) {
				String s=line.length()==0 ? word : line+" "+word;
				if (line.length()>0 && paint.measureText(s)>max_w) {
					lines.add(line);
					s=word;
				}
				line=s;
			}
			lines.add(line);
			float w=0;
			for (String s : lines) w=Math.max(w, paint.measureText(s));

			float pad=paint.getTextSize()/2;
			float lh=paint.getFontSpacing();
			w+=2*pad;
			float h=lh*lines.size()+2*pad;

			// Above the speaker, from its anchor (mirrored for a mirrored speaker), kept on screen.
			int[] cords=obj.getCordsForTextCloud();
			float ax=obj.x1+Game.picman_scal*(obj.mirror ? obj.width-cords[3] : cords[3]);
			float ay=obj.y1+Game.picman_scal*cords[1];
			float left=Math.max(0, Math.min(ax-w/2, MainActivity.width-w));
			float top=Math.max(0, Math.min(ay-h, MainActivity.height-h));

			paint.setColor(Color.WHITE);
			canv.drawRoundRect(left, top, left+w, top+h, pad, pad, paint);
			paint.setColor(Color.rgb(30, 30, 30));
			float by=top+pad-paint.ascent();
			for (String s : lines) {
				canv.drawText(s, left+pad, by, paint);
				by+=lh;
			}
		}
	}
}
