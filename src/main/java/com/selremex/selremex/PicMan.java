package com.selremex.selremex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A drawn person: nine tracks of images from IMG.bin (0 legs, 1 body, 2 back hand, 3 front hand
 * = hand 0, 4 head, 7 eyes, 8 mouth; 5 and 6 stay empty), the clothes of its Garb over them and
 * the things held in its hands, built into main_bmp at the tracks' current frames.
 */
public class PicMan {

	public static PackIMG pimg;
	public static Person[] pers;
	public static Garb[] garbs;
	public static Thing[] things;
	/**
	 * The sound slot of each animation sound, -1 none.
	 */
	public static final int[] animations_sounds=new int[6];
	/**
	 * The last one moves the hands too.
	 */
	public static Animation[] walk_anim;
	private static Animation[] anims;
	private static final ArrayList<ActiveAnimation> active_anims=new ArrayList<ActiveAnimation>();

	/**
	 * Top-left of each track, x from the body's left edge and y from the hips; the feet are at 70.
	 */
	private static final int[] TAILS_DX={-5, 0, -45, -45, 0, 0, 0, 18, 18};
	private static final int[] TAILS_DY={0, -60, -112, -112, -94, 0, 0, -86, -73};
	/**
	 * The palm at each hand frame, from the hand track's top-left (the shoulder is at 60,60).
	 * Frames 3..5 raise the hand to the table's rows 2..0.
	 */
	private static final int[][] PALMS={{45, 113}, {88, 107}, {70, 114}, {83, 110}, {114, 67}, {99, 21}};
	private static final int[] DRAW_ORDER={2, 0, 1, 4, 5, 6, 7, 8, 3};

	public static void Init(MainActivity app) {
		pers=new Person[73];
		pers[1]=new Person("head1");
		for (int i=68;i<=72;i++) pers[i]=new Person("head"+i);

		garbs=new Garb[49];
		garbs[1]=new Garb("g1");
		for (int i=38;i<=48;i++) garbs[i]=new Garb("g"+i);

		things=new Thing[182];
		things[181]=new Thing("pencil");

		// Per step, a frame (-1 keeps it) and a vertical offset for each of the tracks.
		anims=new Animation[]{
			new Animation("WALK", 100, 3, new int[]{0}, 1,0, 0,0, 2,0, 0,0),
			new Animation("WALK+HANDS", 100, 3, new int[]{0, 2, 3}, 1,0,0,0,1,0, 0,0,2,0,2,0, 2,0,1,0,0,0, 0,0,2,0,2,0),
			new Animation("LEFT_HAND_TO_BOTTOM", 100, 0, new int[]{3}, 3,0, 2,0),
			new Animation("LEFT_HAND_KROSS", 120, 0, new int[]{3}, -1,0, -1,-3, -1,3, -1,0, -1,-3, -1,3, -1,0),
			new Animation("LEFT_HAND_CIRCLE", 100, 0, new int[]{3}, -1,0, -1,-3, -1,-4, -1,-3, -1,0, -1,3, -1,4, -1,3, -1,0),
			new Animation("JUMP", 80, 3, new int[]{0}, 0,4, 0,0, 0,-10, 0,-16, 0,-10, 0,0),
			new Animation("JUMP2", 70, 3, new int[]{0}, 0,4, 0,0, 0,-8, 0,-14, 0,-18, 0,-20, 0,-20, 0,-20, 0,-16, 0,-8, 0,3, 0,0),
			new Animation("JUMP+HANDS", 80, 3, new int[]{0, 2, 3}, 0,4,2,0,2,0, 0,0,5,0,5,0, 0,-10,5,0,5,0, 0,-16,5,0,5,0, 0,-10,5,0,5,0, 0,0,2,0,2,0),
			new Animation("LEFT_HAND_TO_FRONT-2", 100, 0, new int[]{3}, 3,0, 4,0),
			new Animation("SIT_DOWN", 100, 0, new int[]{0}, 0,8, 0,16, 0,23),
			new Animation("STAND_UP", 100, 0, new int[]{0}, 0,16, 0,8, 0,0),
			new Animation("DESPAIR", 150, 4, new int[]{4, 7, 8}, -1,2,0,2,-1,2, -1,4,0,4,-1,4, -1,4,0,4,-1,4, -1,4,0,4,-1,4, -1,0,-1,0,-1,0),
			new Animation("DESPAIR+HANDS", 150, 4, new int[]{2, 3, 4, 7, 8}, 4,0,4,0,-1,2,0,2,-1,2, 5,0,5,0,-1,4,0,4,-1,4,
					5,0,5,0,-1,4,0,4,-1,4, 5,0,5,0,-1,4,0,4,-1,4, 2,0,2,0,-1,0,-1,0,-1,0),
			new Animation("DONT-KNOW", 120, 0, new int[]{2, 3}, 1,0,1,0, 1,-4,1,-4, 1,0,1,0, 1,-4,1,-4, 2,0,2,0),
			new Animation("ПЛЕЧИ", 120, 0, new int[]{2, 3}, -1,-5,-1,-5, -1,0,-1,0, -1,-5,-1,-5, -1,0,-1,0),
			new Animation("HAND_WIN", 120, 5, new int[]{3}, 5,0, 5,-4, 5,0, 5,-4, 5,0, 2,0),
		};
		walk_anim=new Animation[]{anims[0], anims[1]};
		active_anims.clear();
	}

	public static Animation findAnimation(String name) {
		for (Animation a : anims) if (a.name.equals(name)) return a;
		return null;
	}

	public static ActiveAnimation getFreeActiveAnimation() {
		for (ActiveAnimation aa : active_anims) if (!aa.runing) return aa;
		ActiveAnimation aa=new ActiveAnimation();
		active_anims.add(aa);
		return aa;
	}

	/**
	 * An index below count, drawn with probability weights[i]/sum.
	 */
	public static int rnd2(int[] weights, int count) {
		int sum=0;
		for (int i=0;i<count;i++) sum+=weights[i];
		int r=Game.rnd.nextInt(sum);
		int i=0;
		while (r>=weights[i]) r-=weights[i++];
		return i;
	}

	//--------------------------------------------------------------------------------------------

	public Person person;
	public Garb garb;
	public final Bitmap[][] bt9=new Bitmap[9][];
	private final Bitmap[][] garb9=new Bitmap[9][];
	public final int[] kadrs=new int[9];
	private final int[] def_kadrs=new int[9];
	public final int[][] imgs_w=new int[9][];
	public final int[][] imgs_h=new int[9][];
	public final int[] tails_dx=TAILS_DX;
	public final int[] tails_dy=TAILS_DY;
	/**
	 * Vertical offset per track set by the animations; [0] moves the whole person.
	 */
	public final int[] anim_dy=new int[9];

	public Bitmap main_bmp;
	public int main_bmp_h;
	/**
	 * Where x 0 of the tracks' coordinates falls in main_bmp.
	 */
	public int main_bmp_offset;
	public int center_x;
	private int main_top, main_w;
	public boolean need_rebuild=true;
	public boolean need_recalc_canvas=true;

	private final ObjThing[] hands=new ObjThing[2];
	private final Canvas canvas=new Canvas();

	public PicMan(Person p, Garb g, ObjThing hand0, ObjThing hand1) {
		person=p;
		garb=g;
		hands[0]=hand0;
		hands[1]=hand1;
		for (int t=0;t<9;t++) {
			if (p.parts[t]==null) continue;
			bt9[t]=pimg.getImages(p.parts[t], false);
			if (g.clothes[t]!=null) garb9[t]=pimg.getImages(g.clothes[t], false);
			imgs_w[t]=new int[bt9[t].length];
			imgs_h[t]=new int[bt9[t].length];
			for (int k=0;k<bt9[t].length;k++) {
				imgs_w[t][k]=bt9[t][k].getWidth();
				imgs_h[t][k]=bt9[t][k].getHeight();
			}
		}
		def_kadrs[2]=2;
		def_kadrs[3]=2;
		def_kadrs[7]=8;
		ResetKadrsToDefs(false);
		calcCanvas();
	}

	/**
	 * main_bmp holds every track at every frame, and room for what the hands hold.
	 */
	private void calcCanvas() {
		int x0=0, y0=0, x1=0, y1=0;
		for (int t=0;t<9;t++) {
			if (bt9[t]==null) continue;
			x0=Math.min(x0, tails_dx[t]);
			y0=Math.min(y0, tails_dy[t]);
			x1=Math.max(x1, tails_dx[t]+imgs_w[t][0]);
			y1=Math.max(y1, tails_dy[t]+imgs_h[t][0]);
		}
		int pad=0;
		for (ObjThing th : hands)
			if (th!=null) pad=Math.max(pad, Math.max(th.bmp.getWidth(), th.bmp.getHeight())/2);
		main_bmp_offset=pad-x0;
		main_top=pad-y0;
		main_bmp_h=main_top+y1;
		main_w=main_bmp_offset+x1+pad;
		center_x=main_bmp_offset+tails_dx[1]+imgs_w[1][0]/2;
	}

	/**
	 * Makes main_bmp at the size that the constructor and SetThing worked out.
	 */
	public void RecalcCanvasSize_ONE_CALL_FROM_DRAW() {
		if (main_bmp!=null) main_bmp.recycle();
		main_bmp=Bitmap.createBitmap(main_w, main_bmp_h, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(main_bmp);
		need_recalc_canvas=false;
		need_rebuild=true;
	}

	public void Rebuild_ONE_CALL() {
		main_bmp.eraseColor(Color.TRANSPARENT);
		for (int t : DRAW_ORDER) {
			if (bt9[t]==null) continue;
			float left=main_bmp_offset+tails_dx[t];
			float top=main_top+tails_dy[t]+(t>0 ? anim_dy[t] : 0);
			canvas.drawBitmap(bt9[t][kadrs[t]], left, top, null);
			if (garb9[t]!=null) canvas.drawBitmap(garb9[t][Math.min(kadrs[t], garb9[t].length-1)], left, top, null);
		}
		for (int h=0;h<2;h++) {
			if (hands[h]==null) continue;
			int[] palm=GetCoordsPalm(h, kadrs[3-h], anim_dy[3-h]);
			Bitmap b=hands[h].bmp;
			canvas.drawBitmap(b, main_bmp_offset+palm[0]-b.getWidth()/2f, main_top+palm[1]-b.getHeight()/2f, hands[h].paint);
		}
		need_rebuild=false;
	}

	/**
	 * The palm of hand 0 (track 3) or hand 1 (track 2) at that hand frame, dy lower, in the
	 * tracks' coordinates: its x in main_bmp is x + main_bmp_offset.
	 */
	public int[] GetCoordsPalm(int hand, int kadr, int dy) {
		int t=hand==0 ? 3 : 2;
		return new int[]{tails_dx[t]+PALMS[kadr][0], tails_dy[t]+PALMS[kadr][1]+dy};
	}

	public void SetThing(int hand, ObjThing th) {
		hands[hand]=th;
		calcCanvas();
		need_recalc_canvas=true;
	}

	public void clearHand(int hand) {
		SetThing(hand, null);
	}

	public void setDefKadr(int track, int kadr) {
		def_kadrs[track]=kadr;
	}

	/**
	 * Every track back to its default frame; with offsets, the animations' offsets too.
	 */
	public void ResetKadrsToDefs(boolean offsets) {
		System.arraycopy(def_kadrs, 0, kadrs, 0, 9);
		if (offsets) Arrays.fill(anim_dy, 0);
		need_rebuild=true;
	}

	// The eye track's frame is eye*4+pupil: eye 0 is shut, pupils 0..3 look ahead, down, up, forward.
	public void setEyeKadr(boolean def, int eye) {
		kadrs[7]=eye*4+kadrs[7]%4;
		if (def) def_kadrs[7]=eye*4+def_kadrs[7]%4;
	}

	public int getEyeKadr(boolean def) {
		return (def ? def_kadrs : kadrs)[7]/4;
	}

	public void setPupilKadr(boolean def, int pupil) {
		kadrs[7]=kadrs[7]/4*4+pupil;
		if (def) def_kadrs[7]=def_kadrs[7]/4*4+pupil;
	}

	public int getPupilKadr(boolean def) {
		return (def ? def_kadrs : kadrs)[7]%4;
	}

	/**
	 * 0 when none of the animation's tracks is busy for this person, else how many animations
	 * hold them.
	 */
	public int testAnimation(Animation anim) {
		int busy=0;
		for (ActiveAnimation aa : active_anims)
			if (aa.obj!=null && aa.obj.picman==this && aa.is_busy_tracks(anim.tracks)) busy++;
		return busy;
	}

	public void free() {
		for (int t=0;t<9;t++) {
			if (bt9[t]!=null) for (Bitmap b : bt9[t]) b.recycle();
			if (garb9[t]!=null) for (Bitmap b : garb9[t]) b.recycle();
		}
		if (main_bmp!=null) main_bmp.recycle();
	}

	//--------------------------------------------------------------------------------------------

	/**
	 * A person's body parts: image names per track, one per frame (null: no such part).
	 */
	public static class Person {
		private static final String[] LEGS={"legs0", "legs1", "legs2"};
		private static final String[] ARM={"arm0", "arm1", "arm2", "arm3", "arm4", "arm5"};
		private static final String[] BACK_ARM={"barm0", "barm1", "barm2", "barm3", "barm4", "barm5"};
		private static final String[] MOUTH={"mouth0", "mouth1", "mouth2", "mouth3", "mouth4"};
		private static final String[] EYES=new String[20];
		static {
			for (int i=0;i<20;i++) EYES[i]="eye"+i;
		}
		final String[][] parts=new String[9][];

		Person(String head) {
			parts[0]=LEGS;
			parts[1]=new String[]{"body"};
			parts[2]=BACK_ARM;
			parts[3]=ARM;
			parts[4]=new String[]{head};
			parts[7]=EYES;
			parts[8]=MOUTH;
		}
	}

	/**
	 * Clothes: image names per track, drawn over the body parts; one frame serves all of them.
	 */
	public static class Garb {
		final String[][] clothes=new String[9][];

		Garb(String name) {
			clothes[0]=new String[]{name+"_legs"};
			clothes[1]=new String[]{name+"_body"};
		}
	}

	public static class Thing {
		final String[] names;

		Thing(String name) {
			names=new String[]{name};
		}
	}

	/**
	 * A thing held in a hand, at frame kadr, tinted in color.
	 */
	public static class ObjThing {
		final Bitmap bmp;
		final Paint paint=new Paint();

		public ObjThing(Thing t, int kadr, int color) {
			bmp=pimg.getImages(t.names, false)[kadr];
			paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		}
	}

	public static class Animation {
		final String name;
		final int delay;
		/**
		 * Index into animations_sounds, played at the first step; 0 none.
		 */
		final int sound;
		final int[] tracks;
		final int[] steps;

		Animation(String name, int delay, int sound, int[] tracks, int... steps) {
			this.name=name;
			this.delay=delay;
			this.sound=sound;
			this.tracks=tracks;
			this.steps=steps;
		}

		int count() {
			return steps.length/(2*tracks.length);
		}
	}

	/**
	 * An animation played on one person (obj), vid 3: a step every anim.delay ms, repeat times
	 * (-1 until stopped). A finite one holds the script until it ends.
	 */
	public static class ActiveAnimation extends MainActivity.Task {
		public Animation anim;
		public int tek_kadr;
		public boolean need_reset_kadrs;
		private int repeat;
		private int hook_kadr;
		private Runnable hook;

		ActiveAnimation() {
			vid=3;
			run=new Runnable() {
				public void run() {
					step();
				}
			};
		}

		public void Set(Game.GamePerson gp, Animation a, int repeat_) {
			obj=gp;
			anim=a;
			repeat=repeat_;
			tek_kadr=0;
			hook=null;
			wait=repeat>0;
			TaskDelay(a.delay);
		}

		/**
		 * One hook: runs when tek_kadr reaches kadr.
		 */
		public void setHook(int kadr, Runnable r) {
			hook_kadr=kadr;
			hook=r;
		}

		public boolean is_busy_tracks(int[] tracks) {
			if (runing)
				for (int t : tracks) for (int u : anim.tracks) if (t==u) return true;
			return false;
		}

		private void step() {
			PicMan pm=obj.picman;
			int n=anim.tracks.length;
			for (int i=0;i<n;i++) {
				int t=anim.tracks[i];
				int k=anim.steps[(tek_kadr*n+i)*2];
				if (k>=0) pm.kadrs[t]=k;
				pm.anim_dy[t]=anim.steps[(tek_kadr*n+i)*2+1];
			}
			pm.need_rebuild=true;
			if (tek_kadr==0 && anim.sound>0 && animations_sounds[anim.sound]>=0)
				Game.playSound(animations_sounds[anim.sound], 0, 1.0f);

			if (hook!=null && hook_kadr==tek_kadr) {
				Runnable r=hook;
				hook=null;
				r.run();
			}
			if (++tek_kadr==anim.count()) {
				tek_kadr=0;
				if (repeat>0 && --repeat==0) Stop(false);
			}
		}

		@Override
		public void Stop(boolean avar) {
			super.Stop(avar);
			if (need_reset_kadrs) obj.picman.ResetKadrsToDefs(false);
		}
	}
}
