/*
 * Builds the level and main menu forms, which both draw onto one shared overlay bitmap, and
 * animates that bitmap sliding up from below the screen and back down. showBmp and hideBmp set a
 * target y and a state, and misc_ui_task calls iterMoveForm on each tick until the target is
 * reached. bmp_state is 0 when off screen, 1 while sliding in, 2 when shown and 3 while sliding
 * out. init_ui must run first, since the other methods use the forms and the minimum step it sets
 * up.
 */
package com.selremex.selremex;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selremex.selremex.MainActivity.Task;
import com.selremex.selremex.UIForm.EventRunnable;
import com.selremex.selremex.UIForm.UIButton;
import com.selremex.selremex.UIForm.UILabel;
import com.selremex.selremex.UIForm.UIView;

public class UI {

	public static Bitmap bmp_ui;
	public static int bmp_y;
	public static int bmp_end_y;
	public static int bmp_user_height;
	public static int bmp_state;
    /**
     * The smallest step per animation tick is one eightieth of the screen height, at least 1
     * pixel, so easing never stalls short of the target.
     */
    public static int bmp_min_dy;

	public static void reset() {
		// One pixel below the screen, which is fully hidden.
		bmp_y=MainActivity.height+1;
	    bmp_state=0;
	}

	public static UIForm level_form;
	public static UIForm menu_form;
	public static final UILabel[] lab_names=new UILabel[3];
	/**
	 * Read once when the class initializes, not on each init_ui call.
	 */
	private static final String[] str_names=Game.GameAPI.getMassResStr(R.string.bot_names);
	public static UIButton level_btn;

	public static void init_ui() {
		bmp_min_dy=MainActivity.height/80;
		if (bmp_min_dy<1) bmp_min_dy=1;
		
		// Both forms share this bitmap, which covers 85% of the screen height.
		bmp_ui=Bitmap.createBitmap(MainActivity.width, (int)(0.85f*MainActivity.height), Bitmap.Config.ARGB_8888);
		
		level_form=new UIForm(0,0,MainActivity.width,(int)(0.3f*MainActivity.height));
		level_form.setBmp(bmp_ui);
		level_form.draw_style=1;
		level_form.color=Color.rgb(0, 100, 0);
		
		int h_names=(int)(0.4f*level_form.height);
		int w3=level_form.width/3;
		float fs_names=0.055f*level_form.width;
		for (int i=0;i<3;i++)
		{
			lab_names[i]=new UILabel(str_names[i],w3*i,0,w3,h_names );
			lab_names[i].setTextSize(fs_names);
			lab_names[i].text_shodow=true;
			level_form.addView(lab_names[i]);
		}

		
		String[][] strs_=new String[4][];
		strs_[0]=new String[]{Game.GameAPI.getResStr(R.string.main_menu_btn0)};
		strs_[1]=Game.GameAPI.getMassResStr(R.string.main_menu_btn1);
		strs_[2]=Game.GameAPI.getMassResStr(R.string.main_menu_btn2);
		strs_[3]=Game.GameAPI.getMassResStr(R.string.main_menu_btn3);
		
		// Starts in the first column, a quarter of a label height above the form bottom;
		// prepare_level_form later moves it under the chosen column.
		level_btn=new UIButton(strs_[0][0],0,level_form.height-h_names-h_names/4,w3*2/3,h_names);
		level_btn.onClick1=new EventRunnable() {
	        public void run(UIView ui_btn)
	        { 
	        	Game.playSound(0, 0, 1);
	        	level_form.hide(false);
	        }
		};
		level_btn.setTextSize(0.06f*MainActivity.height);
		level_form.addView(level_btn );

						
		menu_form=new UIForm(0,0,MainActivity.width,(int)(0.85f*MainActivity.height));
		menu_form.setBmp(bmp_ui);
		menu_form.draw_style=0;
		menu_form.touch_task.user=0;
		
		
		//main_menu_title
		int menu_lbl_height_0=(int)(0.5f*MainActivity.height);
		UILabel main_menu_label_0=new UILabel(0,0,menu_form.width,menu_lbl_height_0 );
		main_menu_label_0.text_shodow=true;
		main_menu_label_0.disabl_text_color=Color.rgb(200, 0, 0);
		main_menu_label_0.setText(Game.GameAPI.getMassResStr(R.string.menu_title));
		main_menu_label_0.setTextSize(menu_lbl_height_0*0.4f);
		menu_form.addView(main_menu_label_0 );
		
	
		int menu_lbl_height=(int)(0.07f*MainActivity.height);
		int menu_btn_width=(int)(0.22f*menu_form.width);
		// Gaps are computed for four button slots: a width of 1000 gives 220-pixel buttons and
		// gaps of (1000-880)/5 = 24, and only the first three slots get buttons.
		int menu_btn_dx=(menu_form.width-menu_btn_width*4)/5;
		int menu_btn_height=menu_form.height-menu_lbl_height_0-menu_lbl_height-menu_btn_dx*2;

		EventRunnable btn_ev=new EventRunnable() {            
			public void run(UIView ui_btn)
			{ 
				// tag picks the setting that this button flips between 0 and 1; setting 0 also
				// decides in showBmp whether the slide sound plays.
				int set=Game.SaveState.game_settings[ui_btn.tag];
				if (set==0) set=1;
				else set=0;
				Game.SaveState.game_settings[ui_btn.tag]=set;
				Game.SaveState.save_game_settings();
				
				int i=0;
				if (set==1) i=Color.BLACK; else i=Color.LTGRAY;
				ui_btn.enabl_text_color=i;
				Game.playSound(1, 0, 1);
			}
		};
		
		float ts;
		for (int i=0;i<3;i++)
		{
			UIButton btn=new UIButton(
									menu_btn_dx+(menu_btn_width+menu_btn_dx)*i, 
									menu_lbl_height_0+menu_lbl_height+menu_btn_dx, 
									menu_btn_width, 
									menu_btn_height);
			btn.setText(strs_[i]);
			if (i==0) {
				btn.onClick1=new EventRunnable() {
			        public void run(UIView ui_btn)
			        { 
			        	Game.playSound(0, 0, 1);
			        	menu_form.hide(false);
			        }
				};
				ts=0.25f*menu_btn_width;
				btn.color=Color.YELLOW;
			} else {
				btn.onClick1=btn_ev;
				btn.click_anim_delay=50;
				ts=0.2f*menu_btn_width;
				// Buttons 1 and 2 toggle settings 0 and 1, with black text for on and light gray
				// for off.
				btn.tag=i-1;
				btn.enabl_text_color=Game.SaveState.game_settings[i-1]==1?Color.BLACK:Color.LTGRAY;
			}
			
			btn.setTextSize(ts);
			menu_form.addView(btn );
		}
		
	}
	public static void prepare_level_form() {
		int w3=level_form.width/3;
		int dx=(w3-level_btn.width)/2;
		
		// get_save_mass(0) is used as a column index from 0 to 2, and dx centres the button in
		// that column.
		level_btn.setPosition(w3*Game.SaveState.get_save_mass(0)+dx, level_btn.y1);

		for (int i=0;i<3;i++) {
			if (i==Game.SaveState.get_save_mass(0)) 
			{
				lab_names[i].disabl_text_color=Color.RED;
				lab_names[i].text_shodow=true;
			} else {
				lab_names[i].disabl_text_color=Color.rgb(0, 50, 0);
				lab_names[i].text_shodow=false;
			}
			
		}
}
	
	public static void showBmp(UIForm form,boolean snd)
	{
		bmp_y=MainActivity.height+1;
		int dy;
		// The target puts the form's bottom edge at the screen bottom: a screen height of 800 with
		// a form at y 0 that is 240 high gives bmp_end_y 560.
		if (form!=null) dy=(form.y+form.height);
		else dy=bmp_user_height;
		bmp_end_y=MainActivity.height-dy;
		bmp_state=1;
		misc_ui_task.wait=true;
		misc_ui_task.Start(10);
		
		if (Game.SaveState.game_settings[0]==1&&snd)
			Game.playSound(6, 0, 1);
	}

	public static void hideBmp(UIForm form,boolean snd)
	{
		int dy;
		if (form!=null) dy=form.height;
		else dy=bmp_user_height;
		
		// The target is half a form height below the screen; the state drops to 0 as soon as bmp_y
		// passes the screen bottom, before the target is reached.
		bmp_end_y=MainActivity.height+dy/2;
		bmp_state=3;
		misc_ui_task.wait=true;
		
		// Starts the task only if it is idle; otherwise calls TaskDelay on the one already
		// running.
		if (!misc_ui_task.runing) misc_ui_task.Start(10);
		else misc_ui_task.TaskDelay(10);

	}
	
	// true - движение завершено
	public static boolean iterMoveForm() {
		// Moves a tenth of the remaining distance, raised to bmp_min_dy in the state's direction
		// when smaller; from 801 toward 560 the first step is -24.
		int dy=bmp_end_y-bmp_y;
		if (dy==0||bmp_state==0) return true;
		
		dy/=10;
		if (Math.abs(dy)<bmp_min_dy) 
		{
			if (bmp_state==1) dy=-bmp_min_dy; else
				if (bmp_state==3) dy=bmp_min_dy;
		}
		bmp_y+=dy;
		// Sliding in counts as done once bmp_y passes the target, and the caller then snaps bmp_y
		// to bmp_end_y.
		if (bmp_state==1&&bmp_y<bmp_end_y) return true;
		if (bmp_state==3&&bmp_y>MainActivity.height) {
			bmp_state=0; 
		}
		return false;
	}
  	protected static Task misc_ui_task=new Task(new Runnable() {
		public void run() {
			// When a slide ends, state 1 becomes 2 and the task stops on its next tick; after a
			// slide-out, state 0 stops it at once, with bmp_y snapped to the off-screen target.
			if (bmp_state!=2) {
				if (iterMoveForm()) {
					bmp_y=bmp_end_y;
					if (bmp_state==1) bmp_state=2;
					if (bmp_state==0) misc_ui_task.Stop(false);
				} 
			} else misc_ui_task.Stop(false);
		}
	}	);
}
