/*
 * Runs a tic-tac-toe match between the user and a computer opponent, both drawn as animated
 * characters on a table scene. Init loads images, the table, UI, clouds, sounds and saved state in
 * a fixed order. OnTouch turns a tap into a board cell and clears sleep_task's wait flag, and
 * nextScriptIteration runs the current script step. DrawScene paints the background, the table
 * bitmap and both characters each frame. GameAPI holds the script helpers (speech clouds, walking,
 * mood, stroke-by-stroke figure drawing), SaveState persists progress and the board to
 * SharedPreferences, GameTable owns the 3x3 board and its offscreen bitmap, and GamePerson wraps
 * one character.
 */
package com.selremex.selremex;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.util.Random;

public class Game {
    /**
     * Set first in Init; the resource helpers and load_state read it. GameAPI's static
     * initializers call getMassResStr, so GameAPI must not be touched before this is set.
     */
    private static MainActivity app;
    /**
     * Stream limit passed to SoundPool. stop_all_sounds separately walks back five stream ids from
     * the last one.
     */
    public static final int SOUND_POOL_MAX_STREAMS = 4;

    public static PicMan.Animation anim_hand_to_bottom;

    /**
     * Shared by cell picks, animation choice, mood tweaks and idle chatter.
     */
    public static final Random rnd = new Random();
    /**
     * Task instance built with no Runnable. Creating it here initializes GameTable's static board
     * fields as soon as Game is loaded.
     */
    public static final GameTable tbl = new GameTable(null);

    /**
     * Scale applied to every character, shadow and table dimension. It is the screen height over
     * 280, snapped to exactly 1.0 when within 10%.
     */
    public static float picman_scal;
    public static Typeface main_font;

    /**
     * Scratch objects reused by every draw call. Each use calls setScale first, which resets the
     * matrix.
     */
    private static Matrix tmp_matrix = new Matrix();
    /**
     * draw_in_cell lowers this paint's alpha; DrawScene's setColor(DKGRAY) sets all four channels
     * again, so the shadows stay opaque.
     */
    private static Paint tmp_paint = new Paint();

    public static PackIMG pics;

    /**
     * Side markers are negative so a board cell can hold 0 for empty. get_state counts any
     * negative cell as a move made.
     */
    public static final int POS_CPU = -2;
    public static final int POS_USER = -1;

    /**
     * Screen centre of the last cell the user tapped, or -1 until a valid tap.
     */
    public static int circle_x = -1;
    public static int circle_y = -1;

    /**
     * Return value of the last script step. -1 makes nextScriptIteration choose a new script
     * first.
     */
    public static int scr_res = -1;


    //--------------------------------------------------------------------------------------------------------

    public static void Init(MainActivity app_) {
        app = app_;

        // Example: a height of 720 gives 2.571, and a height of 300 gives 1.071, which is snapped
        // to 1.0.
        picman_scal = MainActivity.height * 1.0f / 280;
        // запомнили коэффициет умножения персонажей, если возле 1.0 то убрали отклонение
        if (picman_scal >= 0.9f && picman_scal <= 1.1f)
            picman_scal = 1.0f;

        // PicMan must be set up before findAnimation and before GameAPI's static arrays read
        // PicMan.pers and PicMan.garbs.
        PicMan.Init(app);

        anim_hand_to_bottom = PicMan.findAnimation("LEFT_HAND_TO_BOTTOM");

        // This first access to GameAPI runs its static initializers, so app (set above) and PicMan
        // must already be ready.
        GameAPI.game_anims[0] = PicMan.findAnimation("LEFT_HAND_KROSS");
        GameAPI.game_anims[1] = PicMan.findAnimation("LEFT_HAND_CIRCLE");
        GameAPI.game_anims[2] = PicMan.findAnimation("JUMP2");
        GameAPI.game_anims[3] = PicMan.findAnimation("LEFT_HAND_TO_FRONT-2");
        GameAPI.game_anims[4] = PicMan.findAnimation("SIT_DOWN");
        GameAPI.game_anims[5] = PicMan.findAnimation("STAND_UP");

        PicMan.pimg = new PackIMG(MainActivity.assets, "IMG.bin", true);

        pics = new PackIMG(MainActivity.assets, "PICS.bin", false);

        // Index meaning: 0 is the table background, 1–4 and 6–10 are the figure variants, 11 is
        // the shadow and 12 is the menu background. "k3.png" appears twice so indices stay
        // aligned; GameTable.Init skips index 5 and copies variant 3 into slot 4.
        String pics_names[] = {"fon_tbl.jpg","k0.png","k1.png","k2.png","k3.png","k3.png",
                "r0.png","r1.png","r2.png","r3.png","r4.png", "man_shadow.png","mainmenu.jpg"};

        Bitmap bmps[] = pics.getImages(pics_names,false);
        // Taken before GameTable.Init, which recycles the table and figure entries of this array.
        bmp_man_shadow = bmps[11];

        // Ground line the characters stand on. Example: height 720, scale 2.571 and a banner of
        // 100 give 720 − 38.6 − 70 = 611.4.
        GameAPI.pos_scene_y = MainActivity.height - picman_scal*15 - MainActivity.bmd.banner_height * 0.7f;

        // The pencil index equals the figure number from get_nom_figure. relod_persons puts
        // pencils[fig] in each character's hand 0.
        GameAPI.pencils[0] = new PicMan.ObjThing(PicMan.things[181],0,Color.rgb(0,0x94,0xff));

        GameAPI.pencils[1] = new PicMan.ObjThing(PicMan.things[181],0,Color.rgb(0xff,0x6a,0));

        // playSound reads game_settings[0], so the settings must be loaded before any sound can
        // play.
        SaveState.load_game_settings();

        UI.init_ui();
        // Needs pos_scene_y from above to place the table vertically. Afterwards bmps entries 0–4
        // and 6–10 are recycled, so only 11 and 12 are read later here.
        GameTable.Init(bmps);

        UIForm.Init();

        Clouds.InitClouds();

        // The first call loads only the two click sounds. The rest come from InitSound(false) once
        // the sound setting is on.
        InitSound(true);

        // Loads save_mass and first_hod. It needs app for the locale check when nothing has been
        // saved yet.
        SaveState.load_state();

        fon_menu_spr = new Sprite();
        fon_menu_spr.bmp = bmps[12];
        // Stretched to the full screen. DrawScene draws it with the sprite's scale factors in
        // main-menu mode.
        fon_menu_spr.setSize(MainActivity.width, MainActivity.height);

        ScriptManager.script_mode = ScriptManager.SCM_MAIN_MENU;
    }

    //--------------------------------------------------------------------------------------------------------
    public static boolean is_freeAnimTracks(GamePerson obj, int tracks[]){
        // Scans the animation tasks (kind 3) attached to obj. The loop stops at the first null
        // entry and casts each entry to ActiveAnimation. It returns true when no running animation
        // holds any of the given tracks; MiscActionTask uses this with the eye track.
        MainActivity.Task tsk[] = MainActivity.getTasks(obj, 3);
        if (tsk==null) return true;
        int n=0; while(tsk[n]!=null) {

            PicMan.ActiveAnimation aa= (PicMan.ActiveAnimation) tsk[n];
            if (aa.is_busy_tracks(tracks)) return false;

            n++;
        }
        return true;
    }

    //--------------------------------------------------------------------------------------------------------
    public static void onDestroy()
    {
        SaveState.save_state();

    }

    /**
     * Returns true when the touch was used. Only action 0 and the special (-2, -2, 3) triple are
     * handled; every other action returns false.
     */
    public static boolean OnTouch(int tx, int ty, int ta)
    {
        boolean real = false;

        if (tx==-2&&ty==-2&&ta==3) {
            real = true;
        } else if (ta==0) {

            // проверяем не нажал ли на окно
            MainActivity.Task tsk = MainActivity.getFirstTasks(5);
            // An open form (task kind 5) gets the tap only while UI.bmp_state is 2. The tap y is
            // shifted by UI.bmp_y, and the form receives coordinates relative to its top-left; its
            // result is returned without any table handling.
            if (tsk!=null && UI.bmp_state==2) {
                // в данном случае всегда форма
                UIForm frm = (UIForm)tsk;
                int tmp_y = ty - UI.bmp_y;
                if (frm.contains(tx,tmp_y)) {
                    return frm.onTouch(tx-frm.x,tmp_y-frm.y);
                }
            }

            // At step 3 of the end-game script, any tap plays a click, sets tek_x to 0 and clears
            // sleep_task's wait flag.
            if (ScriptManager.script_mode==ScriptManager.SCM_END_GAME && ScriptManager.ip==3) {
                playSound(2,0,1.0f);
                GameAPI.tek_x = 0; // значит пытаемся посидеть
                GameAPI.sleep_task.setWait(false);
                real = true;
            } else if (GameAPI.pers==POS_USER && ScriptManager.ip==102) {

                // Taps are handled only on the user's turn at script step 102, and only strictly
                // inside the table rectangle.
                if (tx>GameTable.x && tx<GameTable.x+GameTable.width &&
                        ty>GameTable.y && ty<GameTable.y+GameTable.height) {
                    // клетки начинаются после отступа margin
                    GameAPI.tek_x = (int)((tx-GameTable.x-GameTable.margin)/GameTable.cell_w);
                    // Example: table x 100, margin 10, cell_w 60, tap x 215 gives (215 − 110)/60 =
                    // 1.75, so column 1. A tap in the left or top margin gives a value between −1
                    // and 0, which truncates to 0. The right margin gives 3 and is rejected below.
                    GameAPI.tek_y = (int)((ty-GameTable.y-GameTable.margin)/GameTable.cell_h);
                    // Both indices must be 0..2 and the cell must still be 0; otherwise the tap is
                    // dropped and both indices are reset to −1.
                    if (GameAPI.tek_x >= 0 && GameAPI.tek_x <= 2 && GameAPI.tek_y >= 0 && GameAPI.tek_y <= 2 && // правильное значение
                            GameTable.pole[GameAPI.tek_x][GameAPI.tek_y] == 0) { // и позиция не занята

                        playSound(2,0,1.0f);

                        // Centre of the chosen cell. Example: x 100, margin 10, cell_w 60, tek_x 1
                        // gives 100 + 10 + 1.5·60 = 200.
                        circle_x = (int)(GameTable.x + GameTable.margin + (GameAPI.tek_x + 0.5f) * GameTable.cell_w);
                        circle_y = (int)(GameTable.y + GameTable.margin + (GameAPI.tek_y + 0.5f) * GameTable.cell_h);

                        // Clears the wait flag that sleep() sets, letting whatever waits on
                        // sleep_task go on with tek_x and tek_y set.
                        GameAPI.sleep_task.setWait(false);
                        real = true;

                    } else {
                        GameAPI.tek_x = -1;
                        GameAPI.tek_y = -1;
                    }

                }

            } else
                real = false;

        }



        return real;
    }

    /**
     * Ignores the key code. In init and main-menu modes it returns false so the key is not
     * consumed; in level select it switches to the stop-level-select mode, and anywhere else to
     * stop-game.
     */
    public static boolean OnKey(int key) {
        if (ScriptManager.script_mode==ScriptManager.SCM_INIT || ScriptManager.script_mode==ScriptManager.SCM_MAIN_MENU)
            return false;
        if (ScriptManager.script_mode==ScriptManager.SCM_LEVEL_SELECT) ScriptManager.script_mode = ScriptManager.SCM_STOP_LEVEL_SELECT;
        else
            ScriptManager.script_mode = ScriptManager.SCM_STOP_GAME;
        // Forces the next nextScriptIteration call to pick a fresh script for the new mode.
        scr_res = -1;
        MainActivity.avar_next_scm();

        return true;
    }
    //--------------------------------------------------------------------------------------------------------

    public static Bitmap fon_game_bmp;
    /**
     * Menu background sprite, drawn only in main-menu mode.
     */
    public static Sprite fon_menu_spr;
    public static Bitmap bmp_man_shadow;

    //--------------------------------------------------------------------------------------------------------
    public static SoundPool sound_pool;
    /**
     * Id returned by the most recent play call; stop_all_sounds counts back from it.
     */
    public static int last_stream_id;

    /**
     * Indexed by sound slot number, as used in playSound(nom, ...). Slots that are never loaded
     * stay 0.
     */
    public static final int sounds_id[] = new int[100];
    /**
     * Per-slot volume set before edit_volume scales it by 4.
     */
    public static float sounds_vols[] = new float[100];
    /**
     * Either 0 (optional sounds not loaded) or 24, the end bound for the load and unload loops.
     */
    private static int sounds_loaded = 0;

    /**
     * Scales the slots from..to-1 by 4, once per load of their sounds. playSound clamps the
     * result, so 0.5 becomes 2.0 and plays at 1.0.
     */
    private static void edit_volume(int from, int to){
        for (int i=from;i<to;i++)
            sounds_vols[i] *= 4.0f;
    }

    /**
     * SoundPool keeps its own copy of the descriptor, so the asset's one is closed after the load.
     */
    private static int load_sound(String name) throws IOException {
        AssetFileDescriptor afd = MainActivity.assets.openFd(name);
        try {
            return sound_pool.load(afd, 1);
        } finally {
            afd.close();
        }
    }

    /**
     * With first true, sets the animation sound table, creates the pool and loads clicks 0–1. With
     * first false, loads or unloads the optional slots to match game_settings[0]. A second call
     * with the same setting changes nothing because of the sounds_loaded check.
     */
    public static void InitSound(boolean first)
    {
        try {
            if (first) {

                PicMan.animations_sounds[1] = -1;
                PicMan.animations_sounds[2] = -1;
                PicMan.animations_sounds[3] = 10;
                PicMan.animations_sounds[4] = 17;
                PicMan.animations_sounds[5] = 6;

                // Four simultaneous streams on the music stream; the last argument is SoundPool's
                // source-quality value.
                sound_pool = new SoundPool(SOUND_POOL_MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);

                sounds_id[0] = load_sound("mfx/click0.mp3");
                sounds_vols[0] = 0.1f;
                sounds_id[1] = load_sound("mfx/click1.mp3");
                sounds_vols[1] = 0.5f;

                // The clicks end at 0.4 and 2.0; the 2.0 is clamped to 1.0 when played.
                edit_volume(0, 2);

            } else {

                // Loads only when sound is on and the group is not loaded yet. Example: slot 2
                // starts at 0.05 and plays at 0.2 after scaling.
                if (SaveState.game_settings[0] == 1 && sounds_loaded == 0) {

                    sounds_id[2] = load_sound("mfx/click2.ogg");
                    sounds_vols[2] = 0.05f;

                    sounds_id[6] = load_sound("mfx/show_wind.mp3");
                    sounds_vols[6] = 0.1f;
                    sounds_id[7] = load_sound("mfx/wind1.mp3");
                    sounds_vols[7] = 0.1f;

                    sounds_id[8] = load_sound("mfx/wave.mp3");
                    sounds_vols[8] = 0.05f;

                    sounds_id[10] = load_sound("mfx/stuk.mp3");
                    sounds_vols[10] = 0.03f;

                    sounds_id[16] = load_sound("mfx/gong.mp3");
                    sounds_vols[16] = 0.025f;

                    sounds_id[20] = load_sound("mfx/say.mp3");
                    sounds_vols[20] = 0.2f;

                    sounds_id[22] = load_sound("mfx/aplod.mp3");
                    sounds_vols[22] = 0.1f;

                    // 24 is the upper bound of the used slots (the highest is 22), not a count.
                    // edit_volume and the unload loop both walk from 2 up to it.
                    sounds_loaded = 24;
                    edit_volume(2, sounds_loaded);

                }

                // On switching sound off, stops recent streams and unloads slots 2..23 only. Slots
                // 0 and 1 stay loaded, so clicks are ready again at once when sound returns.
                if (SaveState.game_settings[0] == 0 && sounds_loaded > 0)
                {
                    Game.stop_all_sounds();
                    for (int i = 2; i < sounds_loaded; i++)
                        sound_pool.unload(sounds_id[i]);
                    sounds_loaded = 0;
                }

            }

        } catch (IOException e) {
            // A failed open skips the rest of its branch. sounds_loaded is set only after all
            // loads, so a later InitSound(false) retries the whole group.
            e.printStackTrace();
        }

    }

    /**
     * Returns the stream id, or 0 when sound is off. loop and rate go straight to SoundPool, whose
     * playback rate range is 0.5 to 2.0, at priority 0.
     */
    public static int playSound(int nom, int loop, float rate)
    {
        // 1 = on
        if (SaveState.game_settings[0] !=0) {


            float vol = sounds_vols[nom];
            // The ×4 scaling can push volumes above SoundPool's 0..1 range, so they are clamped
            // here.
            if (vol > 1.0f)
                vol = 1.0f;

            last_stream_id = sound_pool.play(sounds_id[nom], vol, vol, 0, loop, rate);
            return last_stream_id;
        } else
            return 0;
    }

    public static void stop_all_sounds()
    {
        // Stops ids last_stream_id down to last_stream_id−4 and skips non-positive ones. Example:
        // last id 7 stops 7, 6, 5, 4 and 3; last id 2 stops 2 and 1.
        for (int i = 0; i<5; i++) {
            int tmp = last_stream_id - i;
            if (tmp>0)
                sound_pool.stop(tmp);
        }
    }

    //--------------------------------------------------------------------------------------------------------

    public static void DrawScene(Canvas canv) {

        // Level select: background, then shadows under the three level slots except the current
        // level, each centred in a third of the screen.
        if (ScriptManager.script_mode==ScriptManager.SCM_LEVEL_SELECT) {

            if (SaveState.game_settings[1]==1 && fon_game_bmp!=null)
                canv.drawBitmap(fon_game_bmp, 0, 0, null);
            else
                canv.drawColor(Color.WHITE);

            float shadow_w = picman_scal*bmp_man_shadow.getWidth();
            float parts_screen = 1.0f*MainActivity.width/3;
            // Example: width 1080 gives thirds of 360; a shadow 128.6 wide is offset 115.7 into
            // each third. The y position uses GameAPI.cpu, so it must already exist.
            float shd2_x=(parts_screen - shadow_w)/2;
            float shd2_y=GameAPI.cpu.y1 - picman_scal*bmp_man_shadow.getHeight() + GameAPI.cpu.scal_height/2;
            for (int i = 0; i<3; i++)
                if (i!=SaveState.save_mass[0]) {
                    tmp_matrix.setScale(picman_scal, picman_scal);
                    tmp_matrix.postTranslate(i * parts_screen + shd2_x, shd2_y);
                    canv.drawBitmap(bmp_man_shadow, tmp_matrix, null);
                }


        } else if (ScriptManager.script_mode == ScriptManager.SCM_MAIN_MENU) {

            // The filtering table paint is used unless UI.misc_ui_task is running. The early
            // return means no characters are drawn on the menu.
            tmp_matrix.setScale(fon_menu_spr.scal_x, fon_menu_spr.scal_y);
            canv.drawBitmap(fon_menu_spr.bmp, tmp_matrix, UI.misc_ui_task.runing ? null : GameTable.paint);

            return;
        } else {

            // Game screen: background image when game_settings[1] is 1 and it exists, otherwise
            // gray, then the prebuilt table bitmap.
            if (SaveState.game_settings[1]==1 && fon_game_bmp!=null)
                canv.drawBitmap(fon_game_bmp, 0, 0, null);
            else
                canv.drawColor(Color.GRAY);

            canv.drawBitmap(GameTable.bmp, GameTable.x, GameTable.y, null);

        }

        // Index 0 is the user and 1 is the opponent. Characters parked right of the screen
        // (relod_persons sets x1 to width+1) are skipped until they walk in.
        for (int person = 0; person<2 ;person++) {

            // рисуем тени персонажей
            GamePerson gp = person==0 ? GameAPI.man : GameAPI.cpu;
            if (gp.x1>MainActivity.width) continue;

            gp.shadow_rect.set(gp.x1,gp.y1,gp.x1+gp.scal_width, gp.y1+gp.scal_height);

            tmp_paint.setColor(Color.DKGRAY);
            canv.drawOval(gp.shadow_rect, tmp_paint);

            // Deferred PicMan work flagged elsewhere is done here, once, just before drawing.
            // setBmp then recomputes this person's sizes from the new canvas.
            if (gp.picman.need_recalc_canvas) {
                gp.picman.RecalcCanvasSize_ONE_CALL_FROM_DRAW();
                gp.setBmp(gp.picman.main_bmp);
            }
            if (gp.picman.need_rebuild) gp.picman.Rebuild_ONE_CALL();

            float dx;
            float sc;
            // A negative x scale draws the bitmap leftward from the translation point. Example:
            // width 100, center_x 30 gives dx1 20 and dx2 80. Either way the bitmap's center_x
            // column lands at x1 + 50·scale, the middle of the footprint.
            if (gp.mirror) {
                sc = -1;
                dx = picman_scal*(gp.draw_dx2);
            } else {
                sc = 1;
                dx = picman_scal*gp.draw_dx1;
            }

            tmp_matrix.setScale(picman_scal*sc, picman_scal);
            // Vertical offset is the fixed draw_dy plus the animation's current lift, both scaled.
            tmp_matrix.postTranslate(gp.x1 + dx, gp.y1 + (gp.draw_dy + gp.picman.anim_dy[0])*picman_scal);
            canv.drawBitmap(gp.picman.main_bmp, tmp_matrix, null);
        }

    }

    //--------------------------------------------------------------------------------------------------------

    private static void setNextScript(){
        // Chooses a random script for the current mode and restarts it at instruction 0.
        ScriptManager.tek_script = ScriptManager.getRandomScript(ScriptManager.script_mode,0,0);
        ScriptManager.ip = 0;
    }

    /**
     * Runs one step of the current script and stores its result. A result of −1 makes the next
     * call start a different script, as OnKey forces by setting −1.
     */
    public static void nextScriptIteration(){

        if (scr_res==-1) {
            setNextScript();
        }

        scr_res = ScriptManager.tek_script.run.run();

    }

    //--------------------------------------------------------------------------------------------------------

    static class GameAPI {
        /**
         * Both are created by SaveState.relod_persons and are null before its first call.
         */
        public static GamePerson man;
        public static GamePerson cpu;

        // pers - чей сейчас ход
        public static int pers = POS_CPU;
        public static int tek_x, tek_y; // текущие координаты удара

        //---------------------------------------------------------------------------
        public static int get_nom_figure(int pers_){
            // At level 1 the user draws figure 1 and the opponent figure 0; at any other level it
            // is the reverse. Example: level 0 gives user 0 and opponent 1.
            return (pers_==POS_USER && SaveState.save_mass[0] == 1) || (pers_==POS_CPU && SaveState.save_mass[0] != 1) ? 1 : 0;
        }

        //---------------------------------------------------------------------------
        public static final PicMan.ObjThing pencils[] = new PicMan.ObjThing[2];

        //---------------------------------------------------------------------------
        public static final PicMan.Animation[] game_anims = new PicMan.Animation[6];

        /**
         * Frames of each figure's animation at which one quarter of the figure is revealed.
         */
        private static final int draw_figure_kdrs[][]= {{1,2,4,5}, {2,4,6,8}};
        /**
         * Quarter drawn at each of those frames for the user. The mirror table swaps left and
         * right quarters (0↔1, 2↔3) for the mirrored opponent, so {1,3,0,2} becomes {0,2,1,3}.
         */
        private static final int draw_figure_sgmn[][]= {{1,3,0,2}, {1,2,3,0}};

        private static final int draw_figure_sgmn_mirror[][]= {{0,2,1,3}, {0,3,2,1}};
        /**
         * Only one figure animation is tracked at a time; the hook reads this field.
         */
        private static PicMan.ActiveAnimation draw_figure_aa;
        /**
         * The animation index equals the figure number. It runs once with a hook at frame 0, and
         * each hook call sets up the next, so the figure appears quarter by quarter in cell tek_x,
         * tek_y.
         */
        public static void draw_figure_animation(final int pers_) {

            int nom = get_nom_figure(pers_);

            PicMan.Animation anim = game_anims[nom];

            draw_figure_aa  = (PicMan.ActiveAnimation)SetAnimation(ScriptManager.get_game_person(pers_),anim,1, true);
            draw_figure_aa.setHook(0, run_draw_figure);
        }

        private static final Runnable run_draw_figure = new Runnable() {
            @Override
            public void run() {

                // Recovers the figure from which animation is running, so the hook needs no
                // arguments.
                int nom = draw_figure_aa.anim==game_anims[0] ? 0 : 1;

                if (draw_figure_aa.tek_kadr==0) {
                    if (nom == 0) playSound(8, 0, 1.1f);
                    else playSound(7, 0, 1.0f);
                }

                // Frame 0 is not in the list, so pos is −1 there and the next hook goes on the
                // first listed frame. Example for figure 0: frame 0 sets a hook at 1, frame 1
                // draws quarter 1 and hooks 2, and so on; frame 5 draws quarter 2 and sets no
                // further hook.
                int pos = -1;
                for (int i = 0; i<draw_figure_kdrs[nom].length; i++)
                    if (draw_figure_kdrs[nom][i]==draw_figure_aa.tek_kadr) {
                        pos = i;
                        break;
                    }

                if (pos+1 < draw_figure_kdrs[nom].length)
                    draw_figure_aa.setHook(draw_figure_kdrs[nom][pos+1],run_draw_figure);

                if (pos!=-1) {
                    int region;
                    // Side is taken from the current turn in pers, not from the argument given to
                    // draw_figure_animation.
                    if (pers == POS_USER)
                        region = draw_figure_sgmn[nom][pos];
                    else
                        region = draw_figure_sgmn_mirror[nom][pos];
                    if (nom==0 && pos==2) playSound(8, 0, 1.0f);
                    // Draws into tek_x, tek_y as they are now, so they must stay unchanged until
                    // the last stroke.
                    GameTable.draw_in_cell(nom,tek_x,tek_y,region);
                }

            }
        };
        //---------------------------------------------------------------------------
        public static String getResStr(int res_id) {
            return app.getResources().getText(res_id).toString();
        }
        //---------------------------------------------------------------------------
        public static String[] getMassResStr(int res_id) {
            String str = app.getResources().getText(res_id).toString();
            // Resource strings hold several entries separated by '@'.
            return str.split("@");
        }

        /**
         * The first character is a flag: '+' resets frames to defaults after the gesture and '-'
         * does not. addMood strips it before the lookup.
         */
        private static final String [] neg_anims = new String[]{"-SIT_DOWN","-DESPAIR","-DESPAIR+HANDS",
                "+DONT-KNOW","+ПЛЕЧИ","+HAND_WIN"};
        private static final String [] pos_anims = new String[]{"+JUMP","+JUMP2","+JUMP+HANDS",
                "+ПЛЕЧИ","+HAND_WIN"};

        //---------------------------------------------------------------------------
        public static final String dialog_idle_text[] = getMassResStr(R.string.idle_text);


        //---------------------------------------------------------------------------
        public static final PicMan.Person man_pers[] = new PicMan.Person[] {
                PicMan.pers[1],PicMan.pers[1],PicMan.pers[1]
        };
        /**
         * Indexed by −save_mass[1] when the user's level position is negative; its length of 3
         * bounds how far the user can fall behind.
         */
        public static final PicMan.Garb man_garb[] = new PicMan.Garb[] {
                PicMan.garbs[1],PicMan.garbs[38],PicMan.garbs[39]
        };

        /**
         * One row per level (0..2), indexed by a positive save_mass[1]. Row lengths 3, 4 and 5
         * match cpu_garbs, and add_level_pos uses them as the number of wins needed to move up.
         */
        public static final PicMan.Person cpu_pers[][] = {
                {PicMan.pers[68],PicMan.pers[68],PicMan.pers[68]},
                {PicMan.pers[69],PicMan.pers[70],PicMan.pers[70],PicMan.pers[70]},
                {PicMan.pers[71],PicMan.pers[72],PicMan.pers[72],PicMan.pers[72],PicMan.pers[72]}
        };
        public static final PicMan.Garb cpu_garbs[][] = {

                {PicMan.garbs[40],PicMan.garbs[43],PicMan.garbs[44]},
                {PicMan.garbs[41],PicMan.garbs[41],PicMan.garbs[45],PicMan.garbs[46]},
                {PicMan.garbs[42],PicMan.garbs[42],PicMan.garbs[47],PicMan.garbs[48],PicMan.garbs[46]}

        };

        /**
         * One description list per level, built at class init through getMassResStr.
         */
        public static final String cpu_garb_descr[][] = {
            getMassResStr(R.string.bot0_cloths),
            getMassResStr(R.string.bot1_cloths),
            getMassResStr(R.string.bot2_cloths),
        };

        //---------------------------------------------------------------------------
        public static float pos_scene_x1, pos_scene_x2;
        /**
         * Baseline y of the scene, set in Init.
         */
        public static float pos_scene_y;


        /**
         * Mouth and eye frames indexed by mood 0..4, which GamePerson.addMood keeps in range.
         */
        private static byte [] mood_mouth = {4,3,0,2,2};
        private static byte [] mood_eyes = {3,4,1,2,2};

        //---------------------------------------------------------------------------
        public static void SetKadr(GamePerson man, boolean def, int bt9, int kadr){
            // Sets the frame of body slot bt9 and, when def is true, also its default. DrawScene
            // rebuilds the image on its next pass.
            man.picman.kadrs[bt9] = kadr;
            if (def)
                man.picman.setDefKadr(bt9,kadr);
            man.picman.need_rebuild = true;
        }

        //---------------------------------------------------------------------------
        public static MainActivity.Task SetAnimation(GamePerson man, PicMan.Animation anim, int repeat, boolean start, boolean reset_to_def) {
            // Takes a pooled ActiveAnimation instead of allocating one. The five-argument form
            // lets callers skip the frame reset that the shorter overload always asks for.
            PicMan.ActiveAnimation aa = PicMan.getFreeActiveAnimation();
            aa.Set(man, anim, repeat);
            aa.need_reset_kadrs = reset_to_def;
            if (start) aa.Start();
            return aa;
        }

        public static MainActivity.Task SetAnimation(GamePerson man, PicMan.Animation anim, int repeat, boolean start) {
            return SetAnimation(man, anim, repeat, start, true);
        }

        //---------------------------------------------------------------------------
        public static MainActivity.Task sleep_task = new MainActivity.Task(new Runnable() {
            @Override
            public void run() {
                // Stops itself on the tick where its step counter is 1.
                if (sleep_task.ip == 1) sleep_task.Stop(false);
            }
        });

        /**
         * Sets the wait flag, then either extends a running delay or starts the task fresh.
         * OnTouch clears the flag when the user acts.
         */
        public static void sleep(int delay){
            sleep_task.wait = true;
            if (sleep_task.runing) sleep_task.TaskDelay(delay);
            else sleep_task.Start(delay);
        }

        //---------------------------------------------------------------------------
        public static GamePerson get_person(int pers) {
            // Any value other than POS_USER maps to the opponent.
            return pers == POS_USER ? GameAPI.man : GameAPI.cpu;
        }

        public static GamePerson get_opp_person(int pers) {
            // Any value other than POS_CPU maps to the user.
            return pers == POS_CPU ? GameAPI.man : GameAPI.cpu;
        }

        //---------------------------------------------------------------------------

        private static GamePerson walk_man;
        /**
         * Target top-left that walk_tsk moves toward.
         */
        private static float walk_need_x,walk_need_y;
        private static float walk_speed;
        /**
         * Each tick moves x and y on their own by walk_speed. An axis already within one step
         * stops moving while the other goes on. When both are within a step, the person snaps to
         * the target and the walk animation and this task stop. Example: speed 7, x 100 to 120
         * goes 107, 114, then snaps to 120.
         */
        private static final MainActivity.Task walk_tsk = new MainActivity.Task(new Runnable() {
            @Override
            public void run() {
                float tx = walk_man.x1;
                float ty = walk_man.y1;

                float dx = tx - walk_need_x;
                float dy = ty - walk_need_y;

                float mdx=Math.abs(dx);
                float mdy=Math.abs(dy);

                if (mdx>=walk_speed) {
                    if (dx<0.0f) tx += walk_speed;
                    else tx -= walk_speed;
                }
                if (mdy>=walk_speed) {
                    if (dy<0.0f) ty += walk_speed;
                    else ty -= walk_speed;
                }

                if (mdx<walk_speed && mdy<walk_speed) {
                    tx = walk_need_x;
                    ty = walk_need_y;
                    walk_aa.Stop(false);
                    walk_tsk.Stop(false);
                }

                walk_man.x1 = tx;
                // Keeps the right and bottom edges consistent with the new top-left.
                walk_man.x2 = walk_man.width + tx;
                walk_man.y1 = ty;
                walk_man.y2 = walk_man.height + ty;

            }
        });

        private static MainActivity.Task walk_aa;
        /**
         * Sets the target, faces the person the way it will walk, starts a looping walk animation
         * and ticks the mover after a delay of 50.
         */
        public static void walk_to(GamePerson man, float x, float y, boolean hand_anim){

            walk_man = man;

            walk_need_x = x;
            walk_need_y = y;

            // The integer division happens before conversion. Example: width 1080 gives a step of
            // 7, not 7.2.
            walk_speed = MainActivity.width/150;

            // надо развернуть лицом куда идет
            walk_man.mirror = x < walk_man.x1;

            // Without hand_anim the last walk animation in the list is left out of the random
            // pick.
            int tmp = PicMan.walk_anim.length - (hand_anim ? 0 : 1); // в руках ничего не несет
            PicMan.Animation anim = PicMan.walk_anim[rnd.nextInt(tmp)];
            walk_aa = SetAnimation(walk_man, anim, -1, true, true);
            walk_tsk.setWait(true);
            walk_tsk.Start(50);
        }


        /**
         * Defaults: a delay of 500 after the text, waiting on, starting at once, wait flag off.
         * SayW differs only in setting the wait flag.
         */
        public static MainActivity.Task Say(GamePerson obj, String txt) {
            return Say_(obj, txt, 500, true,true,false);
        }

        public static MainActivity.Task SayW(GamePerson obj, String txt) {
            return Say_(obj, txt, 500, true,true,true);
        }

        public static MainActivity.Task Say(GamePerson obj, String txt, int after_delay) {
            return Say_(obj, txt, after_delay, true,true,false);
        }

        public static MainActivity.Task Say(GamePerson obj, String txt, int after_delay, boolean after_wait) {
            return Say_(obj, txt, after_delay, after_wait,true,false);
        }

        /**
         * Lets the caller build the cloud now and start it later, with a delay of 1000.
         */
        public static MainActivity.Task Say(GamePerson obj, String txt, boolean start) {
            return Say_(obj, txt, 1000, true, start,false);
        }

        /**
         * A person shows at most one cloud: any previous one is stopped first. obj may be null for
         * a cloud with no owner. The cloud is returned so callers can change its wait flag.
         */
        public static MainActivity.Task Say_(GamePerson obj, String txt, int after_delay, boolean after_wait, boolean start, boolean wt) {

            if (obj!=null && obj.cloud!=null) obj.cloud.Stop(false);

            Clouds.Cloud cld = Clouds.getFreeCloud();
            cld.SetPars(obj, txt.trim(), after_delay, after_wait);
            cld.wait = wt; // обычно ждем когда сами поставим в false

            // можно задержать старт
            if (start) cld.Start();

            if (obj!=null) obj.cloud = cld;
            return cld;
        }

        //---------------------------------------------------------------------------

        public static void before_new_game(){
            // Resets the UI, then clears the board and repaints the table bitmap.
            UI.reset();

            GameTable.reset();
        }

        /**
         * A zero change does nothing. Otherwise mood moves within 0..4, the face is updated and,
         * for changes of 2 or more, a gesture may play. Example: mood 2 with val −2 gives mood 0,
         * mouth frame 4, turned into 3 eight times in ten.
         */
        public static void addMood(GamePerson obj, int val, boolean hands_too) {
            if (val==0) return;

            obj.addMood(val);

            // Slot 8 is the mouth and slot 7 the eyes; a person may lack either.
            boolean mouth = obj.picman.bt9[8] != null;
            boolean eyes = obj.picman.bt9[7] != null;

            // если есть рот, то настраиваем рот (и возможно глаза)
            if (mouth) {
                int mk = Game.GameAPI.mood_mouth[obj.mood];
                // nextInt(10) > 1 holds for 2..9, so frame 4 is replaced by 3 with probability
                // 8/10.
                if (mk==4 && rnd.nextInt(10)>1) mk=3;
                SetKadr(obj,true,8,mk);
                if (eyes)
                    obj.picman.setEyeKadr(true, rnd.nextInt(4)+1);
            } else if (eyes)
                obj.picman.setEyeKadr(true, Game.GameAPI.mood_eyes[obj.mood]);

            if (eyes){
                // Sets eye slot 7 to frame 0 with a chance of 1 in 100.
                if (rnd.nextInt(100) == 1)
                    SetKadr(obj,true,7,0);
                if (obj.mood < -1 && rnd.nextInt(3) == 1) obj.picman.setPupilKadr(true,1);
            }

            if (hands_too && Math.abs(val) > 1){
                String str_anims[] = val>0 ? pos_anims : neg_anims;
                int r = rnd.nextInt(str_anims.length);
                String str = str_anims[r];
                boolean is_need_reset = str.charAt(0)=='+';
                PicMan.Animation anim = PicMan.findAnimation(str.substring(1));
                // The gesture plays only when the person's PicMan reports 0 for it, and it holds
                // its wait flag.
                if (obj.picman.testAnimation(anim)==0 ) {
                    PicMan.ActiveAnimation aa = (PicMan.ActiveAnimation)SetAnimation(obj,anim,1,true);
                    aa.setWait(true);
                    aa.need_reset_kadrs = is_need_reset;
                }
            }

        }



    }
    //---------------------------------------------------------------------------

    public static final MiscActionTask miscActionTask = new MiscActionTask();

    // мелкие действия персонажей: моргание, взгляд в сторону, реплики при долгом ожидании хода
    static class MiscActionTask extends MainActivity.Task {
        /**
         * Eye body slot; a blink or glance is skipped while an animation holds it.
         */
        private static final int eye_tracks[] = {7};
        /**
         * Passed to PicMan.rnd2 to choose a mode; only modes 0 (blink) and 1 (glance) have
         * handlers below.
         */
        static final int misc_rnds[] = {200, 40};

        public long delta;
        /**
         * −1 means choose a new action on the next tick. phase 0 starts an action and phase 1
         * undoes it.
         */
        private int mode = -1;
        private int phase = 0;
        /**
         * Start time of the user's current think, or 0 when not timing.
         */
        public long user_wait_time = 0;
        private int idle_delay;

        /**
         * Starts with a plain idle delay. Each tick then runs the idle-chatter check and one step
         * of a blink or glance.
         */
        public MiscActionTask() {
            vid = 2;
            prioritet = 1;
            idle_delay = 1000;
            TaskDelay(idle_delay);
            run = new Runnable() {
                @Override
                public void run() {

                    // если игрок долго не ходит - соперник иногда что то говорит
                    if (GameAPI.pers==POS_USER && ScriptManager.ip==102 && ScriptManager.script_mode==ScriptManager.SCM_GAME_LOOP) {
                        if (user_wait_time==0)
                            user_wait_time = System.currentTimeMillis();
                        else {
                            delta = System.currentTimeMillis() - user_wait_time;
                            if (delta>10000) {
                                if (rnd.nextInt(100)>=50)
                                    GameAPI.Say(GameAPI.cpu, ScriptManager.RndStr(GameAPI.dialog_idle_text)).setWait(false);
                                user_wait_time = 0;
                            }
                        }
                    } else
                        user_wait_time = 0;

                    // Drops the action in progress if its person was freed or never set.
                    if (obj==null || obj.picman==null) mode = -1;

                    if (mode==-1) {
                        mode = PicMan.rnd2(misc_rnds, misc_rnds.length);
                        phase = 0;
                    }

                    // моргание
                    if (mode==0) {
                        // Blink: closes the eyes (frame 0) for 200, 400 or 600, then on the next
                        // tick restores the default eye frame.
                        if (phase==0) {
                            obj = getRandomPerson();
                            if (obj==null) {
                                mode = -1;
                                return;
                            }
                            obj.picman.setEyeKadr(false, 0);
                            obj.picman.need_rebuild = true;
                            int tim = (rnd.nextInt(3)+1)*200;
                            TaskDelay(tim);
                            phase++;
                            return;
                        }
                        if (phase==1) {
                            obj.picman.setEyeKadr(false, obj.picman.getEyeKadr(true));
                            obj.picman.need_rebuild = true;
                        }
                    }

                    // взгляд в сторону
                    if (mode==1) {
                        if (phase==0) {
                            obj = getRandomPerson();
                            if (obj==null) {
                                mode = -1;
                                return;
                            }
                            int tmp = obj.picman.getPupilKadr(false);
                            int k;
                            // Picks a pupil frame 0..3 different from the current one. This needs
                            // at least two choices, and four exist.
                            do {
                                k = rnd.nextInt(4);
                            } while (k==tmp);
                            obj.picman.setPupilKadr(false, k);
                            obj.picman.need_rebuild = true;
                            // Holds the glance for 600, 1200 or 1800 before looking back.
                            int tim = (rnd.nextInt(3)+1)*600;
                            TaskDelay(tim);
                            phase++;
                            return;
                        }
                        // Looks back only while the eyes are present, open and not held by an
                        // animation; otherwise the glance just ends.
                        if (phase==1 && test(2, obj)) {
                            obj.picman.setPupilKadr(false, obj.picman.getPupilKadr(true));
                            obj.picman.need_rebuild = true;
                        }
                    }

                    // Reached after phase 1 or when the chosen mode has no handler: wait, then
                    // pick a fresh action.
                    TaskDelay(idle_delay);
                    mode = -1;
                }
            };
        }

        @Override
        public void Stop(boolean avar) {
            // Clears the action state so a restart begins with a new pick and no stale person.
            mode = -1;
            phase = 0;
            obj = null;
            super.Stop(avar);
        }

        private static boolean test(int usl, GamePerson gp) {
            if (usl==1) {
                // True when the person has an eye slot, the eyes are not closed (frame 0) and no
                // animation holds the eye track.
                return gp.picman.bt9[7]!=null && gp.picman.getEyeKadr(false)!=0 && Game.is_freeAnimTracks(gp, eye_tracks);
            } else if (usl==2) {
                return gp.picman.bt9[7]!=null && gp.picman.getEyeKadr(false)!=0 && Game.is_freeAnimTracks(gp, eye_tracks);
            }
            return false;
        }

        private GamePerson getRandomPerson() {
            // Either person with equal chance; the result may be null before relod_persons has
            // run.
            return rnd.nextInt(2)==0 ? GameAPI.man : GameAPI.cpu;
        }
    }

    // сохранение состояния игры - настроек на телефоне
    public static class SaveState {

        // save_mass:
        // [0] - текущий уровень сложности
        // [1] - позиция на уровне (больше нуля - соперник, меньше нуля - игрок)
        // [2] - first_hod, [3] - flag_pred_result, [4] - чей ход
        // [5]..[13] - само поле, POS_CPU= -2, POS_USER = -1
        // [14] - language flag
        private static final int COL_TEH_PAR = 5;
        /**
         * Slot 14, right after the nine board slots 5..13.
         */
        private static final int LANG_FLAG = COL_TEH_PAR+9;

        /**
         * 5 header slots, the 9 cells and the language flag. Cell slot i maps to x = (i-5)/3 and
         * y = (i-5)%3, so slot 12 is x = 2, y = 1.
         */
        public static int [] save_mass = new int[LANG_FLAG+1];
        public static int get_save_mass(int nom) {
            return save_mass[nom];
        }


        /**
         * POS_CPU or POS_USER once play starts; 0 before the first game.
         */
        public static int first_hod = 0;
        public static int flag_pred_result = 0;

        // флаги что уровень или одежда поменялись
        public static boolean flag_new_level = false;
        /**
         * Set by add_level_pos for callers to react to a level change or new outfits.
         */
        public static boolean flag_change_cloth = false;

        //--------------------------------------------------------------------------------------------------------------------
        public static void put_state(){
            // Slot 4 stores the other side's marker: POS_USER now gives POS_CPU, and any other
            // value gives POS_USER. get_state copies slot 4 back into pers unchanged.
            save_mass[2] = first_hod;
            save_mass[3] = flag_pred_result;
            save_mass[4] = GameAPI.pers==POS_USER ? POS_CPU : POS_USER;
            for (int i = COL_TEH_PAR; i<LANG_FLAG; i++){
                // Example: slot 9 gives x = 4/3 = 1 and y = 4%3 = 1, the centre cell.
                int x = (i - COL_TEH_PAR)/3;
                int y = (i - COL_TEH_PAR)%3;
                save_mass[i] = GameTable.pole[x][y];
            }
        }

        public static void get_state() {
            // Clears the board and table bitmap first, so only saved marks remain.
            GameAPI.before_new_game();

            first_hod = save_mass[2];
            flag_pred_result = save_mass[3];
            GameAPI.pers = save_mass[4];
            for (int i = COL_TEH_PAR; i<LANG_FLAG; i++){
                int x = (i - COL_TEH_PAR)/3;
                int y = (i - COL_TEH_PAR)%3;
                GameTable.pole[x][y] = save_mass[i];
                if (save_mass[i]<0) {
                    GameTable.col_hodov ++; // если что то не ноль значит сделан ход
                    // Restored marks are drawn whole (region −1) in their owner's figure; variants
                    // are chosen again because the reset set them to −1.
                    GameTable.draw_in_cell(GameAPI.get_nom_figure(save_mass[i]),x,y,-1);
                }
            }
        }

        public static int get_and_change_first_hod() {
            // Alternates who opens. Example: 0 becomes POS_USER, POS_USER becomes POS_CPU, and
            // POS_CPU becomes POS_USER.
            first_hod = first_hod==POS_CPU ? POS_USER : POS_CPU;
            return first_hod;
        }

        //--------------------------------------------------------------------------------------------------------------------
        public static int game_settings[] = new int[3];

        private static final String KEY_GAME_SETTINGS = "GAME_SETTINGS";

        /**
         * Saved as comma-separated values, for example "1,0,1". commit writes synchronously.
         */
        public static void save_game_settings() {
            String save_gm_str = "";
            for (int i = 0; i < game_settings.length; i++) {
                if (i != 0) save_gm_str += ",";
                save_gm_str += String.valueOf(game_settings[i]);
            }
            SharedPreferences.Editor ed = MainActivity.settings.edit();
            ed.putString(KEY_GAME_SETTINGS, save_gm_str);
            ed.commit();
        }

        public static void load_game_settings() {
            String save_gm_str = MainActivity.settings.getString(KEY_GAME_SETTINGS, null);
            // On the first launch every setting is 1. Otherwise values are parsed in order: fewer
            // items keep the rest, a non-numeric item throws NumberFormatException and more than 3
            // items overrun the array.
            if (save_gm_str==null) {
                // значит впервые запустили игру
                for (int i = 0; i<game_settings.length; i++)
                    game_settings[i] = 1;
            }  else {

                String[] save_gm_str_arr = save_gm_str.split(",");
                for (int i = 0; i < save_gm_str_arr.length; i++)
                    game_settings[i] = Integer.valueOf(save_gm_str_arr[i]);

            }
        }
        //--------------------------------------------------------------------------------------------------------------------
        private static final String KEY_SAVE_STATE = "SAVE_STATE";
        /**
         * Writes save_mass as it stands, 15 comma-separated ints. The board slots hold whatever
         * put_state last copied in.
         */
        public static void save_state(){
            String save_state_str = "";
            for (int i = 0; i<save_mass.length; i++) {
                if (i!=0) save_state_str += ",";
                save_state_str += String.valueOf(save_mass[i]);
            }
            SharedPreferences.Editor ed = MainActivity.settings.edit();
            ed.putString(KEY_SAVE_STATE, save_state_str);
            ed.commit();
        }


        //--------------------------------------------------------------------------------------------------------------------
        public static void add_level_pos(int adding) {
            // Moves the position on the level ladder. Example: level 0, position 2, +1 gives 3,
            // which reaches the row length 3, so level 1, position 0. At level 0, position −2, −1
            // would drop below level 0, so the level stays 0 and the position returns to −2.
            int old_level = save_mass[0];
            int old_level_pos = save_mass[1];

            save_mass[1]+=adding;
            int msm1 = Math.abs(save_mass[1]);
            PicMan.Garb [] grbs;
            // Positive positions count the opponent's outfits for the current level, and other
            // positions count the user's three.
            if (save_mass[1]>0)
                grbs = GameAPI.cpu_garbs[save_mass[0]];
            else
                grbs = GameAPI.man_garb;

            if (msm1>=grbs.length){
                if (save_mass[1]>0) save_mass[0]++; // переходим к более сильным соперникам
                else save_mass[0]--; // терпим поражения
                int old = save_mass[1] - adding;
                save_mass[1]= 0;
                if (save_mass[0]<0) {
                    save_mass[0] = 0;
                    save_mass[1] = old;
                }
                // Winning past level 2 flips the language flag and restarts at level 0, position
                // 0.
                if (save_mass[0]>2) {
                    save_mass[LANG_FLAG] = save_mass[LANG_FLAG] == 0 ? 1 : 0;
                    save_mass[0] = 0;
                    save_mass[1] = 0;
                }
            }
            flag_new_level = old_level != save_mass[0];
            flag_change_cloth = old_level != save_mass[0] || old_level_pos != save_mass[1];

        }

        /**
         * Level whose background is drawn into fon_game_bmp; −1 means none.
         */
        private static int tek_fon_sprite = -1;

        /**
         * Makes both characters match the level and position, rebuilding one only when its person
         * or outfit differs. It then sets the scene x positions, puts each side's pencil in hand 0
         * and refreshes the background.
         */
        public static void relod_persons() {

            int man_nom = 0;
            int cpu_nom = 0;

            // Example: position −2 gives user outfit 2 and opponent 0; position 3 gives user 0 and
            // opponent 3.
            if (SaveState.save_mass[1]>0) cpu_nom = SaveState.save_mass[1];
            if (SaveState.save_mass[1]<0) man_nom = - SaveState.save_mass[1];

            PicMan.Person need_prs [] = {

                    GameAPI.man_pers[man_nom],
                    GameAPI.cpu_pers[save_mass[0]][cpu_nom]

            };

            PicMan.Garb need_grb [] = {

                    GameAPI.man_garb[man_nom],
                    GameAPI.cpu_garbs[save_mass[0]][cpu_nom]

            };

            for (int obj_ind = 0; obj_ind<2; obj_ind++) {

                GamePerson gp = obj_ind == 0 ?  GameAPI.man : GameAPI.cpu;
                if (gp==null || gp.picman==null || !(gp.picman.person==need_prs[obj_ind] && gp.picman.garb ==need_grb[obj_ind])) {
                    // перегружаем новых игроков
                    if (gp!=null && gp.picman!=null)  {
                        gp.picman.clearHand(0);
                        gp.picman.clearHand(1);
                        gp.free();
                    }

                    gp = new GamePerson(0,need_prs[obj_ind], need_grb[obj_ind]);

                    gp.picman.setDefKadr(3,2);
                    gp.picman.setDefKadr(5,2);
                    gp.picman.ResetKadrsToDefs(false);

                    // New characters start just off the right edge, where DrawScene skips them
                    // until they walk in.
                    gp.x1 = MainActivity.width+1;

                    if (obj_ind==0)
                        GameAPI.man = gp;
                    else {
                        // The opponent is always mirrored to face the user.
                        gp.mirror = true;
                        GameAPI.cpu = gp;
                    }

                }

            }

            // Standing x for the user left of the table and for the opponent right of it. Example:
            // table x 250, user width 100, scale 2 gives 250 − 260 = −10.
            GameAPI.pos_scene_x1 = GameTable.x - (GameAPI.man.width + 30)*picman_scal;
            GameAPI.pos_scene_x2 = GameTable.x + GameTable.width + 30*picman_scal;

            int hand1=0;
            GameAPI.man.picman.clearHand(hand1);
            GameAPI.cpu.picman.clearHand(hand1);

            GameAPI.man.picman.SetThing(hand1,GameAPI.pencils[GameAPI.get_nom_figure(POS_USER)]);
            GameAPI.cpu.picman.SetThing(hand1,GameAPI.pencils[GameAPI.get_nom_figure(POS_CPU)]);

            // With game_settings[1] off, the background bitmap is recycled and the level mark
            // cleared so it is rebuilt when turned on again.
            if (game_settings[1]==0) {
                if (fon_game_bmp!=null && !fon_game_bmp.isRecycled()) {
                    fon_game_bmp.recycle();
                    fon_game_bmp = null;
                    tek_fon_sprite = -1;
                }
            }
            else {
                // Rebuilds only when the level changed. It draws fon<level>.jpg (for example
                // fon1.jpg) stretched to the screen into a reused full-screen bitmap, then frees
                // the source sprite.
                if (tek_fon_sprite != SaveState.save_mass[0]) {
                    if (fon_game_bmp == null)
                        fon_game_bmp = Bitmap.createBitmap(MainActivity.width, MainActivity.height, Bitmap.Config.ARGB_8888);
                    Sprite fon_spr = new Sprite();
                    String str = "fon"+String.valueOf(SaveState.save_mass[0])+".jpg";
                    fon_spr.bmp = pics.getImages(new String[]{str}, false)[0];
                    fon_spr.setSize(MainActivity.width, MainActivity.height);
                    tmp_matrix.setScale(fon_spr.scal_x,fon_spr.scal_y);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(fon_game_bmp);
                    canvas.drawBitmap(fon_spr.bmp,tmp_matrix,GameTable.paint);

                    fon_spr.free();
                    tek_fon_sprite = SaveState.save_mass[0];
                }
            }


        }

        public static void load_state() {

            String save_gm_str = MainActivity.settings.getString(KEY_SAVE_STATE, null);
            if (save_gm_str==null) {
                // First launch: everything 0, and the language flag is 1 when the device language
                // code is BE, KK, RU, UK or UZ.
                int i;
                for (i =0; i<save_mass.length; i++)
                    save_mass[i]=0;

                // тут определяем язык и настраиваем
                String lang = app.getResources().getConfiguration().locale.getLanguage().toUpperCase();
                String rus[] = {"BE","KK","RU","UK","UZ"};
                boolean find=false;
                for (i=0; i<rus.length; i++) {
                    if (lang.equals(rus[i])) {
                        find = true;
                        break;
                    }
                }
                if (find)
                    save_mass[LANG_FLAG]=1;
                else
                    save_mass[LANG_FLAG]=0;
            }  else {
                // Values are parsed in slot order; a shorter save leaves the later slots as they
                // were.
                String[] save_gm_str_arr = save_gm_str.split(",");
                for (int i = 0; i < save_gm_str_arr.length; i++)
                    save_mass[i] = Integer.valueOf(save_gm_str_arr[i]);
            }

            // Only first_hod is copied here; the rest of the board state comes back through
            // get_state.
            first_hod = save_mass[2];

        }

    }

    //--------------------------------------------------------------------------------------------------------
    // GameTable
    //--------------------------------------------------------------------------------------------------------
    static class GameTable extends MainActivity.Task {
        /**
         * 6% of the table width on every side; the cells fill the square inside it.
         */
        public static float margin;

        static float cell_w, cell_h;
        static float width,height;
        /**
         * Screen position of the table bitmap's top-left.
         */
        static float x,y;

        //--------------------------------------------------------------------------------------------------------------------
        static Bitmap bmp;
        private static Bitmap fon_tbl_bmp;


        /**
         * Returns POS_USER or POS_CPU when either side fills a combination in MiniMax.wins_cmbs,
         * which hold flat x,y pairs. It returns 0 when every combination holds marks of both
         * sides, and 1 otherwise. The draw can be found before the board is full.
         */
        public static int test_end_game() {
            int res = 1; // есть свободные

            int col_block = 0;

            for (int i = 0; i<MiniMax.wins_cmbs.length; i++) {
                int wc[] = MiniMax.wins_cmbs[i];
                int col_1 = 0;
                int col_2 = 0;
                for (int f = 0; f<wc.length; f+=2) {
                    int x = wc[f];
                    int y = wc[f+1];
                    if (pole[x][y]==POS_USER) col_1++;
                    if (pole[x][y]==POS_CPU) col_2++;

                }

                // Records the finished combination for redraw_win_line before returning.
                if (col_1>2 || col_2>2)
                    win_line = i;

                if (col_1 == 3)
                    return POS_USER;
                if (col_2 == 3)
                    return POS_CPU;

                if (col_1>0 && col_2>0)
                    col_block++; // заблокировано

            }

            if (col_block>=MiniMax.wins_cmbs.length)
                res = 0; // ничья

            return res;
        }

        /**
         * Chooses a random empty cell into tek_x and tek_y. Cells are encoded x*3+y; example: 7
         * gives x 2, y 1. At least one cell must be empty, since nextInt(0) throws
         * IllegalArgumentException.
         */
        public static void cpu_hod(){
            int col_vars = 0;
            int vars [] = new int[9];
            for (int x = 0; x < pole.length; x++)
                for (int y = 0; y < pole[x].length; y++)
                    if (pole[x][y]==0) {
                        vars[col_vars] = x*3+y;
                        col_vars++;
                    }

            int r = rnd.nextInt(col_vars);
            GameAPI.tek_x = vars[r]/3;
            GameAPI.tek_y = vars[r]%3;
        }

        /**
         * Number of marks on the board; get_state rebuilds it from the saved cells.
         */
        public static int col_hodov;

        /**
         * Indexed [x][y] with values 0, POS_USER or POS_CPU.
         */
        public static final int [][] pole = new int[3][3];
        /**
         * Figure variant 0..9 drawn in each cell, or −1 before the cell is first drawn.
         */
        public static final int [][] pole_figs = new int[3][3];

        /**
         * Variants 0..4 belong to figure 0 and 5..9 to figure 1; slot 4 shares slot 3's bitmap.
         */
        public static final Bitmap figure_bmps[] = new Bitmap[10];
        //------------------------------------------------------------------------------------------------------
        public GameTable(Runnable run_) {
            // Only the run field is set; the board state is static.
            run = run_;
        }

        /**
         * Bound to bmp in Init. Every figure and background paint goes into the table bitmap, not
         * the screen.
         */
        static final Canvas canvas = new Canvas();


        /**
         * Anti-aliased and filtered; also used for scaled background draws.
         */
        static final Paint paint = new Paint();
        private static int table_color = Color.rgb(0,0x96,0);

        // -1, -2 - на полный прямоугольник
        // 0 - левая верхняя четверть
        // 1 - правая верхняя четверть
        // 2 - правая нижняя четверть
        // 3 - левая нижняя четверть
        public static void draw_in_cell(int fig, int x_, int y_, int region){

            // если позиция не заполнена
            if (pole_figs[x_][y_]<0) {

                // On a cell's first draw, picks a random variant of the figure that is not yet
                // used on the board. Example: figure 1 with 5 and 7 used gives choices {6, 8, 9}.
                // Later strokes in the same cell reuse it.
                int st;
                int en;
                int col_vars =0;
                int vars [] = new int[pole_figs.length*pole_figs[0].length];

                st = fig==0?0:5;
                en = fig==0?5:10;

                for (int v=st; v<en; v++) {

                    boolean find = false;
                    for (int x = 0; x < pole_figs.length; x++)
                         for (int y = 0; y < pole_figs[0].length; y++) {
                             if (pole_figs[x][y]==v) {
                                 find = true;
                                 break;
                             }
                         }

                    if (!find) {
                        vars[col_vars] = v;
                        col_vars++;
                    }

                }

                int r = rnd.nextInt(col_vars);

                pole_figs[x_][y_] = vars[r];

            }

            // Coordinates inside the table bitmap, so there is no table x, y offset. Example:
            // margin 35, cell 170, column 1 gives 205.
            float x = margin + x_*cell_w;
            float y = margin + y_*cell_h;

            float half_w = cell_w/2;
            float half_h = cell_h/2;

            // Region −3 sets no clip here and keeps the last one.
            if (region==-1 || region==-2) canvas.clipRect(0,0,width,height, Region.Op.REPLACE);
            if (region==0) canvas.clipRect(x,y,x+half_w, y+half_h, Region.Op.REPLACE);
            if (region==1) canvas.clipRect(x+half_w,y,x+cell_w, y+half_h, Region.Op.REPLACE);
            if (region==2) canvas.clipRect(x+half_w,y+half_h,x+cell_w, y+cell_h, Region.Op.REPLACE);
            if (region==3) canvas.clipRect(x,y+half_h,x+half_w, y+cell_h, Region.Op.REPLACE);

            Bitmap bmp_fig = figure_bmps[pole_figs[x_][y_]];

            // −2 and −3 draw translucent with tmp_paint at alpha 128 and 90. −1 and the quarters
            // use the opaque table paint.
            if (region<-1) {

                if (region==-2)
                    tmp_paint.setAlpha(128);
                else
                    tmp_paint.setAlpha(90);

                canvas.drawBitmap(bmp_fig, x, y, tmp_paint);
            } else
                canvas.drawBitmap(bmp_fig, x, y, paint);

        }

        /**
         * Screen x where a person should stand so that its palm, at hand frame 5 − tekn, lies over
         * the centre of column tekx. For the mirrored opponent the palm offset is taken from the
         * right edge and added instead of subtracted.
         */
        public static float get_coord_x(GamePerson gp, int tekx, int tekn)
        {
            float x_coord = x + margin + tekx*cell_w + cell_w/2;

            int hand_kadr = (5 - tekn);
            int palm_x = gp.picman.GetCoordsPalm(0,hand_kadr,0)[0];
            int dx1 = (gp.width/2-gp.picman.center_x + gp.picman.main_bmp_offset);
            palm_x += dx1;

            int dir=gp==GameAPI.man ? 1 : -1;

            // если собеседник повернут в другую сторону
            if (dir==-1) {
                palm_x -= gp.width;
            }

            x_coord-=dir*palm_x*picman_scal;

            return x_coord;
        }

        //------------------------------------------------------------------------------------------------------
        public static void reset(){
            // Variants are reset to −1 so new ones are chosen next game. The table bitmap is
            // repainted and there is no win line.
            col_hodov = 0;
            for (int x = 0; x < pole.length; x++)
                    for (int y = 0; y < pole[x].length; y++) {
                        pole[x][y] = 0;
                        pole_figs[x][y] = -1;
                    }

            _Redraw_fon();
            win_line=-1;
        }


        private static void _Redraw_fon() {
            // Removes any quarter clip left by draw_in_cell so the whole table is repainted.
            canvas.clipRect(0,0,width,height, Region.Op.REPLACE);

            // Uses the table image when game_settings[2] is 1 and it exists, otherwise plain
            // green.
            if (SaveState.game_settings[2]==1 && fon_tbl_bmp!=null)
                canvas.drawBitmap(fon_tbl_bmp, 0, 0, null);
            else
                canvas.drawColor(table_color);


        }

        /**
         * Index into MiniMax.wins_cmbs of the finished combination, or −1.
         */
        public static int win_line;

    //------------------------------------------------------------------------------------------------------

        //------------------------------------------------------------------------------------------------------
        public static void Init(final Bitmap bitmaps[]) {

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);//- для трансформации

            // Example: scale 2.571 gives a width of 578.6, a margin of 34.7 and cells of 169.7.
            width = 225*picman_scal;
            margin = width*0.06f;

            height = width;

            cell_w = (width - margin*2)*1/3;
            cell_h = (height - margin*2)*1/3;

            x = (MainActivity.width-width)/2;
            // Puts the table's bottom edge 5·scale below pos_scene_y.
            y = GameAPI.pos_scene_y - height + 5*picman_scal;

            // Offscreen image of the table that DrawScene copies to the screen each frame.
            bmp = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bmp);

            // Scaled copy kept; the decoded original is recycled at once.
            fon_tbl_bmp = Bitmap.createScaledBitmap(bitmaps[0], (int) width, (int) height, true);
            bitmaps[0].recycle();

            // Image indices 1–4 become variants 0–3 and 6–10 become 5–9; index 5 is skipped
            // because slot 4 reuses variant 3 below.
            for (int i = 1; i<11; i++)
                if (i!=5) {
                    figure_bmps[i-1] = Bitmap.createScaledBitmap(bitmaps[i],(int)cell_w, (int)cell_h, true);
                    bitmaps[i].recycle();
                }

            figure_bmps[4] = figure_bmps[3];

        }

        /**
         * Needs win_line ≥ 0. It repaints the table, draws cells on the winning combination opaque
         * and every other mark faintly at alpha 90. The owner marker passed as fig matters only
         * for cells with no variant yet.
         */
        public static void redraw_win_line(){
            _Redraw_fon();

            for (int x=0; x<pole_figs.length; x++)
                for (int y=0; y<pole_figs[0].length; y++) {
                    if (pole[x][y]!=0) {
                        boolean find = false;
                        int wc[] = MiniMax.wins_cmbs[win_line];
                        for (int i = 0; i<wc.length; i+=2)
                            if (x==wc[i] && y==wc[i+1]) {
                                find = true;
                                break;
                            }
                        draw_in_cell(pole[x][y], x, y, find?-1:-3);
                        if (find) draw_in_cell(pole[x][y], x, y, -1);
                    }

                }

        }

    }

    //--------------------------------------------------------------------------------------------------------
    // хранит данные об одном игроке
    //--------------------------------------------------------------------------------------------------------

    static class GamePerson {
        /**
         * Shared counter giving each new person a slightly higher speech speed, stepping by 0.05
         * from 1.0 and wrapping back to 1.0 past 1.3.
         */
        private static float var_say_sound_speed = 1.0f;
        public float say_sound_speed;

        /**
         * Unscaled footprint: width from body image 1 and height half of it. It sets the shadow
         * oval and the drawing offsets.
         */
        public int width, height;
        int scal_width,scal_height;

        /**
         * Screen-space footprint corners; x2 and y2 are kept equal to x1 + width and y1 + height.
         */
        public float x1,y1,x2,y2;

        /**
         * Unscaled offsets from the footprint to the body bitmap, used by DrawScene.
         */
        public int draw_dy, draw_dx1, draw_dx2;
        PicMan picman;
        private final RectF shadow_rect = new RectF();

        int front;
        /**
         * When true, free() keeps the PicMan alive.
         */
        boolean dont_free = false;
        boolean mirror = false;

        Clouds.Cloud cloud = null;

        /**
         * Kept within 0..4 by addMood; each person starts at 2.
         */
        private int mood;
        int say_speed = 50;



        /**
         * −1 marks no sound for that entry.
         */
        int[] leg_sounds = {-1, -1, -1};

        public GamePerson(int image_size, PicMan.Person pers, PicMan.Garb gar) {
            picman  = new PicMan(pers, gar, null,null);
            init_();
        }


        /**
         * Clamps to 0..4, so repeated large changes stop at the ends.
         */
        private void addMood(int val) {
            mood += val;
            if (mood<0) mood = 0;
            if (mood>4) mood = 4;
        }

        private void init_() {

            mood = 2;
            recalc_wh();

            say_sound_speed = var_say_sound_speed;
            var_say_sound_speed+=0.05f;
            if (var_say_sound_speed>1.3f) var_say_sound_speed = 1.0f;

        }

        /**
         * Leaves picman null, which relod_persons and MiscActionTask test before use.
         */
        public void free() {
            if (!dont_free) {
                picman.free();
                picman = null;
                cloud = null;
            }
        }

        /**
         * Example: body width 100 gives height 50, draw_dx1 = 50 − center_x and draw_dx2 = 50 +
         * center_x. The right and bottom edges follow the current x1, y1.
         */
        private void recalc_wh(){
            width = picman.imgs_w[1][0];
            height = width/2;


            draw_dy = height/2 - picman.main_bmp_h;

            draw_dx1 = width/2 - picman.center_x;
            draw_dx2 = width/2 + picman.center_x;

            x2 = x1+width;
            y2 = y1+height;

            scal_width = (int)(picman_scal*width);
            scal_height = (int)(picman_scal*height);

        }

        /**
         * The bitmap argument is not used; sizes are always recomputed from picman.
         */
        public void setBmp(Bitmap b){
            recalc_wh();
        }

        public void clearHand(int hnd) {
            picman.clearHand(hnd);
        }

        /**
         * Returns four unscaled values relative to the footprint: centre x, the text anchor's y,
         * the body's right extent and the anchor's x. The mouth (slot 8) is used when present,
         * else body slot 2 or 1.
         */
        public int [] getCordsForTextCloud(){

            int [] res = new int[4];

            int have_hand_back = picman.bt9[2]==null ? 1:2;

            int dx_text, dy_text, mo_w=0;

            if (picman.bt9[8]!=null) {
                dx_text = picman.tails_dx[8];
                dy_text = picman.tails_dy[8]+picman.imgs_h[8][0]*2;
                mo_w = picman.imgs_w[8][0];
            } else {
                dx_text = (int) (0.5f * picman.imgs_w[have_hand_back][0]);
                dy_text = (int) (0.25f * picman.imgs_h[have_hand_back][0]);
            }

            res[0] = width/2;
            res[1] = height/2 - picman.imgs_h[0][0] + picman.tails_dy[have_hand_back]+dy_text;
            int start_x_body = width/2 - picman.tails_dx[1] - picman.imgs_w[1][0]/2;
            start_x_body += picman.tails_dx[have_hand_back];
            res[2] = (int) (1.1f*picman.imgs_w[have_hand_back][0]) + start_x_body;

            res[3] = start_x_body + dx_text - mo_w/2;

            return res;

        }

        /**
         * Moves the footprint and keeps the right and bottom edges in step.
         */
        public void set_position(float x, float y) {
            x1 = x;  x2 = x1 + width;
            y1 = y;  y2 = y1 + height;
        }

    }


}
