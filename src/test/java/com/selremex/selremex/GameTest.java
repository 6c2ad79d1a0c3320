/*
 * Runs the game under Robolectric on an 800x480 landscape screen. Most tests start MainActivity,
 * sometimes after putting a SAVE_STATE string into the "settings" preferences. They wait for
 * UI.bmp_state 2, then tap or press back through Play and poll the statics of ScriptManager, Game
 * and UI until the expected script mode or board appears. Tests that restart the activity first
 * reset those statics by hand, as a new process would find them. The rest call the board logic,
 * the task timer, speech clouds, animations, rnd2 and the image pack directly after a single
 * start.
 */
package com.selremex.selremex;

import static com.selremex.selremex.Play.idle;
import static com.selremex.selremex.Play.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Native graphics mode gives bitmaps real pixels, which the pixel check in
 * packImgReadsInMemoryAndFromFile reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers="w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	// The main menu's buttons on an 800x480 screen once the menu has slid in.
	private static final int MENU_Y=412, PLAY_X=107, SOUND_X=302;
	/**
	 * The values that board cells and GameAPI.pers hold for the user and the cpu.
	 */
	private static final int U=Game.POS_USER, C=Game.POS_CPU;

	/**
	 * Kept so that a test can pause, stop and destroy the activity before starting another.
	 */
	private ActivityController<MainActivity> ctl;

	/**
	 * The save string is committed before the activity is built, so it is already stored when
	 * onCreate runs Game.Init. With null, whatever an earlier start in the same test wrote stays.
	 */
	private MainActivity start(String save_state) throws InterruptedException {
		if (save_state!=null)
			RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
					.edit().putString("SAVE_STATE", save_state).commit();
		ctl=Robolectric.buildActivity(MainActivity.class).setup();
		until(() -> UI.bmp_state==2, 3000);
		return ctl.get();
	}

	private static void until(BooleanSupplier cond, int ms) throws InterruptedException {
		// Advances in 20 ms idle steps, so ms is simulated time: 3000 allows at most 150 steps
		// before the assertion fails.
		for (int t=0;t<ms && !cond.getAsBoolean();t+=20) idle(20);
		assertTrue("timed out", cond.getAsBoolean());
	}

	private static boolean userToMove() {
		// Script mode 7 at step 102 with the user to move: the state the tests wait for before
		// tapping a cell.
		return ScriptManager.script_mode==7 && ScriptManager.ip==102 && Game.GameAPI.pers==U;
	}

	/** Main menu Play, then the opponent select's Play. */
	private static void toRound(MainActivity a) throws InterruptedException {
		tap(a, PLAY_X, MENU_Y);
		// Mode 1 with bitmap state 2 is the opponent select once its panel is in place.
		until(() -> ScriptManager.script_mode==1 && UI.bmp_state==2, 5000);
		toRoundFromSelect(a);
	}

	private static void toRoundFromSelect(MainActivity a) throws InterruptedException {
		// The UI bitmap is drawn at x 0 and y UI.bmp_y, so only y needs that offset to aim at the
		// button's centre.
		tap(a, UI.level_btn.x1+UI.level_btn.width/2, UI.bmp_y+UI.level_btn.y1+UI.level_btn.height/2);
	}

	private static int[] cellCentre(int x, int y) {
		Game.GameTable t=Game.tbl;
		// Cell (1, y), for example, lands at t.x+margin+1.5*cell_w.
		return new int[]{(int)(t.x+t.margin+(x+0.5f)*t.cell_w), (int)(t.y+t.margin+(y+0.5f)*t.cell_h)};
	}

	// an empty board resumed with the user to move
	private static final String USER_TO_MOVE="0,0,-2,1,-1,0,0,0,0,0,0,0,0,0";

	@Test
	public void startShowsMainMenu() throws Exception {
		start(null);
		assertEquals(11, ScriptManager.script_mode);
		assertTrue(UI.menu_form.runing);
	}

	@Test
	public void menuToggleIsSavedAndComesBack() throws Exception {
		MainActivity a=start(null);
		// With sound on, playSound returns nonzero. After the toggle it returns 0, and
		// GAME_SETTINGS is stored with the sound value first.
		assertNotEquals(0, Game.playSound(2, 0, 1));
		tap(a, SOUND_X, MENU_Y);
		idle(200);
		assertEquals(0, Game.SaveState.game_settings[0]);
		assertEquals("0,1,1", MainActivity.settings.getString("GAME_SETTINGS", null));
		assertEquals(0, Game.playSound(2, 0, 1));

		ctl.pause().stop().destroy();
		// Setting the in-memory value back to 1 proves that the 0 read after the restart comes
		// from the preferences.
		Game.SaveState.game_settings[0]=1;
		start(null);
		assertEquals(0, Game.SaveState.game_settings[0]);
	}

	@Test
	public void tapBesideTheButtonsDoesNothing() throws Exception {
		MainActivity a=start(null);
		// A point away from the menu buttons: half a second later neither the mode nor the sound
		// setting has changed.
		tap(a, 400, 150);
		idle(500);
		assertEquals(11, ScriptManager.script_mode);
		assertEquals(1, Game.SaveState.game_settings[0]);
	}

	@Test
	public void opponentSelectThenPlayStartsRound() throws Exception {
		MainActivity a=start("1,0,0,0,0,0,0,0,0,0,0,0,0,0");
		tap(a, PLAY_X, MENU_Y);
		until(() -> ScriptManager.script_mode==1 && UI.bmp_state==2, 5000);
		// level 1: the opponent stands in the middle third
		float cx=Game.GameAPI.cpu.x1+Game.picman_scal*Game.GameAPI.cpu.width/2;
		assertTrue(cx>800/3f && cx<2*800/3f);
		assertEquals(266+44, UI.level_btn.x1);

		toRoundFromSelect(a);
		until(() -> ScriptManager.script_mode>=2 && ScriptManager.script_mode<=7, 5000);
	}

	@Test
	public void userTapMarksFreeCellOnly() throws Exception {
		MainActivity a=start("0,0,-2,1,-1,0,0,0,0,0,0,0,-2,0");
		toRound(a);
		until(GameTest::userToMove, 8000);

		int[] beside={20, 20}, taken=cellCentre(2, 1);
		// Neither the tap off the board nor the tap on cell (2,1) counts as a move, so the script
		// stays at step 102 and no cell is chosen (tek_x -1).
		tap(a, beside[0], beside[1]);
		tap(a, taken[0], taken[1]);
		idle(300);
		assertEquals(102, ScriptManager.ip);
		assertEquals(-1, Game.GameAPI.tek_x);

		int[] c=cellCentre(0, 2);
		tap(a, c[0], c[1]);
		// The cell is owned at once, but its figure index is set only later; that index divided by
		// 5 gives the user's figure number.
		until(() -> Game.GameTable.pole[0][2]==U, 2000);
		// drawn once the user has walked there: one of the user's five figure variants
		until(() -> Game.GameTable.pole_figs[0][2]>=0, 20000);
		assertEquals(Game.GameAPI.get_nom_figure(U), Game.GameTable.pole_figs[0][2]/5);
	}

	@Test
	public void roundIsSavedAndResumedAtNextStart() throws Exception {
		MainActivity a=start(USER_TO_MOVE);
		toRound(a);
		until(GameTest::userToMove, 8000);
		int[] c=cellCentre(1, 1);
		tap(a, c[0], c[1]);
		until(() -> Game.GameTable.pole[1][1]==U, 2000);
		ctl.pause().stop().destroy();

		// as after the process ended
		Arrays.fill(Game.SaveState.save_mass, 0);
		Game.GameTable.pole[1][1]=0;
		a=start(null);
		toRound(a);
		until(() -> ScriptManager.script_mode==7, 5000);
		assertEquals(U, Game.GameTable.pole[1][1]);
		assertEquals(C, Game.GameAPI.pers);
	}

	@Test
	@Config(qualifiers="+ru")
	public void languageFlagKeepsItsSlotThroughMovesAndRestart() throws Exception {
		MainActivity a=start(null);
		int[] m=Game.SaveState.save_mass;
		assertEquals(1, m[14]);
		// a first round: the cpu moves first and its move is put into save_mass
		toRound(a);
		until(GameTest::userToMove, 20000);
		assertEquals(1, m[14]);
		ctl.pause().stop().destroy();

		Arrays.fill(m, 0);
		a=start(null);
		assertEquals(1, m[14]);
		toRound(a);
		until(() -> ScriptManager.script_mode==7, 5000);
		assertEquals(1, Game.GameTable.col_hodov);
	}

	@Test
	public void backKeyGoesRoundToSelectToMenuToFinish() throws Exception {
		MainActivity a=start(USER_TO_MOVE);
		toRound(a);
		until(GameTest::userToMove, 8000);
		// Each back press leaves one level: round, then opponent select, then menu. Only the press
		// at the menu finishes the activity.
		Play.back(a);
		until(() -> ScriptManager.script_mode==1 && UI.bmp_state==2, 5000);
		Play.back(a);
		until(() -> ScriptManager.script_mode==11 && UI.bmp_state==2, 5000);
		assertFalse(a.isFinishing());
		Play.back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void waitingPersonsBlinkLookAsideAndSpeak() throws Exception {
		MainActivity a=start(USER_TO_MOVE);
		toRound(a);
		until(GameTest::userToMove, 8000);
		boolean blink=false, look=false, said=false;
		// Runs for up to 120 s of simulated time until each behaviour has been seen. Blink means
		// the eye frame is 0 while its default isn't, and look means the pupil differs from its
		// default. Said means the cpu's cloud is running without holding the script and shows an
		// idle line. The user must stay to move throughout.
		for (int t=0;t<120000 && !(blink && look && said);t+=20) {
			// the idle remark counts 10 s on the wall clock, which the looper does not move
			if (Game.miscActionTask.user_wait_time!=0) Game.miscActionTask.user_wait_time=System.currentTimeMillis()-10001;
			idle(20);
			for (Game.GamePerson gp : new Game.GamePerson[]{Game.GameAPI.man, Game.GameAPI.cpu}) {
				blink|=gp.picman.getEyeKadr(false)==0 && gp.picman.getEyeKadr(true)!=0;
				look|=gp.picman.getPupilKadr(false)!=gp.picman.getPupilKadr(true);
			}
			Clouds.Cloud c=Game.GameAPI.cpu.cloud;
			said|=c!=null && c.runing && !c.wait && Arrays.asList(Game.GameAPI.dialog_idle_text).contains(c.txt);
			assertTrue(userToMove());
		}
		assertTrue(blink);
		assertTrue(look);
		assertTrue(said);
	}

	@Test
	public void drawWaitsForTapThenOtherSideStarts() throws Exception {
		// every line holds both marks, one cell still free; the cpu began this round
		MainActivity a=start("0,0,-2,1,-1,-1,-1,-2,-2,-2,-1,-1,-2,0");
		toRound(a);
		// Mode 8 at step 3 with flag_pred_result 0 is the drawn round waiting; after three seconds
		// it still waits. A tap then starts a round with the user to move and a move count of 0.
		until(() -> ScriptManager.script_mode==8 && ScriptManager.ip==3, 8000);
		assertEquals(0, Game.SaveState.flag_pred_result);
		idle(3000);
		assertEquals(8, ScriptManager.script_mode);

		tap(a, 400, 240);
		until(() -> ScriptManager.script_mode==7, 5000);
		assertEquals(U, Game.GameAPI.pers);
		assertEquals(0, Game.GameTable.col_hodov);
	}

	@Test
	public void newLevelClosesGameToOpponentSelect() throws Exception {
		// the user's column 0 is full and the opponent is at its last position of level 0
		MainActivity a=start("0,2,-2,1,-2,-1,-1,-1,-2,-2,0,0,0,0");
		toRound(a);
		// A user win that completes the level sets flag_new_level. The round then returns to
		// opponent select with save_mass at level 1, position 0.
		until(() -> ScriptManager.script_mode==8, 8000);
		assertEquals(U, Game.SaveState.flag_pred_result);
		assertTrue(Game.SaveState.flag_new_level);
		until(() -> ScriptManager.script_mode==1 && UI.bmp_state==2, 30000);
		assertEquals(1, Game.SaveState.save_mass[0]);
		assertEquals(0, Game.SaveState.save_mass[1]);
	}

	@Test
	public void addLevelPosMovesClampsAndWraps() throws Exception {
		start(null);
		int[] m=Game.SaveState.save_mass;
		// Traced cases: level 0, position 0 plus 1 gives position 1 and a clothes change. Position
		// 2 plus 1 moves to level 1, position 0, as a new level. Level 0, position -2 minus 1
		// stays put with no clothes change. Level 2, position 4 plus 1 wraps to 0, 0 and sets
		// save_mass[14] to 1.
		m[0]=0; m[1]=0;
		Game.SaveState.add_level_pos(1);
		assertEquals(1, m[1]);
		assertTrue(Game.SaveState.flag_change_cloth);
		assertFalse(Game.SaveState.flag_new_level);

		m[1]=2;
		Game.SaveState.add_level_pos(1);
		assertEquals(1, m[0]);
		assertEquals(0, m[1]);
		assertTrue(Game.SaveState.flag_new_level);

		m[0]=0; m[1]=-2;
		Game.SaveState.add_level_pos(-1);
		assertEquals(0, m[0]);
		assertEquals(-2, m[1]);
		assertFalse(Game.SaveState.flag_change_cloth);

		m[0]=2; m[1]=4; m[14]=0;
		Game.SaveState.add_level_pos(1);
		assertEquals(0, m[0]);
		assertEquals(0, m[1]);
		assertEquals(1, m[14]);
	}

	@Test
	public void testEndGameFindsWinDrawAndPlayOn() throws Exception {
		start(null);
		int[][] p=Game.GameTable.pole;
		// Cells are in x*3+y order, so this board puts C at x 0, 1 and 2 with y 0, a win for the
		// cpu. The second board, with one empty cell, gives 0, and the third gives 1 while play
		// goes on.
		setBoard(p, new int[]{C, U, 0, C, U, 0, C, 0, 0});
		assertEquals(C, Game.GameTable.test_end_game());
		setBoard(p, new int[]{U, U, C, C, C, U, U, C, 0});
		assertEquals(0, Game.GameTable.test_end_game());
		setBoard(p, new int[]{U, 0, 0, 0, C, 0, 0, 0, 0});
		assertEquals(1, Game.GameTable.test_end_game());
	}

	/** cells in x*3+y order */
	private static void setBoard(int[][] p, int[] cells) {
		// i/3 is x and i%3 is y, so index 5 is cell (1,2).
		for (int i=0;i<9;i++) p[i/3][i%3]=cells[i];
	}

	@Test
	public void cpuMovesTakeFreeCellsWinAndBlock() throws Exception {
		start(null);
		int[][] p=Game.GameTable.pole;
		// Only (2,2) is free, so cpu_hod must choose it.
		setBoard(p, new int[]{U, C, U, C, U, C, C, U, 0});
		Game.GameTable.cpu_hod();
		assertEquals(2, Game.GameAPI.tek_x);
		assertEquals(2, Game.GameAPI.tek_y);

		// the cpu wins at (0,1) rather than block the user at (0,2)
		setBoard(p, new int[]{0, 0, 0, 0, C, U, U, C, U});
		assertArrayEquals(new int[]{0, 1}, minimax());
		// the user would win at (1,1): blocked
		setBoard(p, new int[]{0, 0, 0, U, 0, U, C, U, C});
		assertArrayEquals(new int[]{1, 1}, minimax());
	}

	private static int[] minimax() throws InterruptedException {
		// The search is polled every 2 ms until minimax_running clears; the chosen cell is then
		// read from tek_x and tek_y.
		MiniMax.minimax(C, 20, false);
		while (MiniMax.minimax_running) Thread.sleep(2);
		return new int[]{Game.GameAPI.tek_x, Game.GameAPI.tek_y};
	}

	@Test
	public void taskRunsAfterDelayWithIpOneAndReschedules() throws Exception {
		start(null);
		final int[] runs={0, 0};
		final MainActivity.Task t=new MainActivity.Task();
		t.run=new Runnable() {
			public void run() {
				runs[0]++;
				runs[1]=t.ip;
			}
		};
		t.vid=9;
		t.setWait(false);
		// Nothing runs at 150 ms. By 250 ms it has run once with ip 1, because the loop raises ip
		// before each run. TaskDelay(500) then counts from its own call, so there is no run at 400
		// ms and one by 550. getTasks ends its array with null, and Stop clears wait as well.
		t.Start(200);
		idle(150);
		assertEquals(0, runs[0]);
		idle(100);
		assertEquals(1, runs[0]);
		assertEquals(1, runs[1]);

		t.TaskDelay(500);
		idle(400);
		assertEquals(1, runs[0]);
		idle(150);
		assertEquals(2, runs[0]);

		MainActivity.Task[] found=MainActivity.getTasks(null, 9);
		assertSame(t, found[0]);
		assertNull(found[1]);
		t.setWait(true);
		t.Stop(false);
		assertFalse(t.wait);
		assertNull(MainActivity.getTasks(null, 9));
	}

	@Test
	public void sayWHoldsScriptAndPagesOnHashC() throws Exception {
		start(null);
		Game.GamePerson gp=new Game.GamePerson(0, PicMan.pers[68], PicMan.garbs[40]);
		// Tracing nextLetter on "ab#ccd": two ticks show "ab", and the page then holds for
		// after_delay. The next tick skips "#c", starts the page at index 4 and shows "c" while
		// the script is still held. After "d" the text is out, and the hold that follows ends with
		// Stop, which clears wait.
		Clouds.Cloud c=(Clouds.Cloud)Game.GameAPI.SayW(gp, "ab#ccd");
		idle(gp.say_speed*2+30);
		assertEquals("ab", c.txt.substring(c.page, c.pos));
		idle(510);
		assertEquals("c", c.txt.substring(c.page, c.pos));
		assertTrue(c.wait);
		idle(gp.say_speed+500+60);
		assertFalse(c.runing);
		assertFalse(c.wait);
	}

	@Test
	public void palmLandsOnCellCentreForBothPersons() throws Exception {
		MainActivity a=start(USER_TO_MOVE);
		toRound(a);
		until(GameTest::userToMove, 8000);
		Game.DrawScene(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
		for (Game.GamePerson gp : new Game.GamePerson[]{Game.GameAPI.man, Game.GameAPI.cpu})
			for (int y=0;y<3;y++) {
				gp.x1=Game.GameTable.get_coord_x(gp, 1, y);
				// The hand frames 3..5 reach table rows 2..0, so row y uses frame 5-y. The palm's
				// x in main_bmp is scaled from x1, counted from draw_dx2 for a mirrored person,
				// and must land within 1.5 px of the cell centre.
				int bx=gp.picman.GetCoordsPalm(0, 5-y, 0)[0]+gp.picman.main_bmp_offset;
				float sx=gp.x1+Game.picman_scal*(gp.mirror ? gp.draw_dx2-bx : gp.draw_dx1+bx);
				assertEquals(cellCentre(1, y)[0], sx, 1.5f);
			}
	}

	@Test
	public void animationHookTracksAndRepeat() throws Exception {
		start(null);
		Game.GamePerson gp=new Game.GamePerson(0, PicMan.pers[1], PicMan.garbs[1]);
		// JUMP2 has 12 steps of 70 ms on track 0. With repeat 1 it holds the script and the step 7
		// hook fires once, and it stops well within 2 s. SIT_DOWN shares track 0 and is reported
		// busy; HAND_WIN uses only track 3 and is not.
		final PicMan.ActiveAnimation aa=(PicMan.ActiveAnimation)Game.GameAPI.SetAnimation(gp, PicMan.findAnimation("JUMP2"), 1, true);
		final int[] hooked={-1, 0};
		aa.setHook(7, new Runnable() {
			public void run() {
				hooked[0]=aa.tek_kadr;
				hooked[1]++;
			}
		});
		assertTrue(aa.wait);
		assertNotEquals(0, gp.picman.testAnimation(PicMan.findAnimation("SIT_DOWN")));
		assertEquals(0, gp.picman.testAnimation(PicMan.findAnimation("HAND_WIN")));
		idle(2000);
		assertEquals(7, hooked[0]);
		assertEquals(1, hooked[1]);
		assertFalse(aa.runing);
		assertEquals(0, gp.picman.testAnimation(PicMan.findAnimation("SIT_DOWN")));
	}

	@Test
	public void rnd2FollowsWeights() throws Exception {
		int[] w={0, 3, 1, 100};
		int[] n=new int[4];
		// A count of 3 ignores weights[3], and index 0 has weight 0, so neither is drawn. Index 1
		// should come about three times as often as index 2.
		for (int i=0;i<4000;i++) n[PicMan.rnd2(w, 3)]++;
		assertEquals(0, n[0]);
		assertEquals(0, n[3]);
		assertTrue(n[1]>2*n[2] && n[1]<4*n[2]);
	}

	@Test
	public void packImgReadsInMemoryAndFromFile() throws Exception {
		Context ctx=RuntimeEnvironment.getApplication();
		String[] names={"k0.png", "r1.png", "k0.png", "missing.png"};
		for (boolean in_memory : new boolean[]{true, false}) {
			// Both reading modes must return the same bitmap for a repeated name and null for a
			// name not in the pack. The OR makes the pixel opaque before comparing colours.
			Bitmap[] b=new PackIMG(ctx.getAssets(), "PICS.bin", in_memory).getImages(names, false);
			assertEquals(64, b[0].getWidth());
			assertEquals(Color.rgb(0xff, 0x6a, 0), b[1].getPixel(32, 12) | 0xff000000);
			assertSame(b[0], b[2]);
			assertNull(b[3]);
		}
	}

	@Test
	public void resourceIdsMatchAapt() throws Exception {
		String r=new String(Files.readAllBytes(Paths.get("target/aapt-gen/com/selremex/selremex/R.java")));
		// Each "class" match sets the inner class for the int fields after it. Every field's value
		// must equal the compiled R field's, and 21 fields are expected.
		Matcher m=Pattern.compile("class (\\w+) \\{|int (\\w+)=(0x[0-9a-f]+);").matcher(r);
		String cls=null;
		int n=0;
		while (m.find()) {
			if (m.group(1)!=null) cls=m.group(1);
			else {
				assertEquals(Integer.decode(m.group(3)).intValue(), Class.forName("com.selremex.selremex.R$"+cls).getField(m.group(2)).getInt(null));
				n++;
			}
		}
		assertEquals(21, n);
	}
}
