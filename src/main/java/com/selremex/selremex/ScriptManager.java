/*
 * Runs the game's screen flow and turn loop as a table of step scripts, each tied to a mode number
 * and called again and again. Each script's run reads the shared ip counter, does one step, moves
 * ip to the next step and returns 0, or returns -1 when done, usually after putting the next mode
 * into script_mode. The modes chain main menu, level select, walk-in, choosing the first mover,
 * scene setup, the turn loop and the end-of-round scene. The end-of-round scene leads to a new
 * round or to a stop mode that gives MainActivity a reset target. The tmp_ fields carry values
 * between steps of one script, and getRandomScript picks a script for a mode by per-round weights
 * and an optional check.
 */
package com.selremex.selremex;

import com.selremex.selremex.Game.GameAPI;
import com.selremex.selremex.Game.GameTable;
import com.selremex.selremex.Game.SaveState;

import java.util.Random;

public class ScriptManager {

    /**
     * Mode ids match Script.vid in scs. Their numbers do not follow play order, and SCM_INIT has
     * no script in the table.
     */
    public static final int SCM_INIT = 0;
    public static final int SCM_MAIN_MENU = 11;
    public static final int SCM_LEVEL_SELECT = 1;
    public static final int SCM_STOP_LEVEL_SELECT = 12;

    public static final int SCM_START_GAME_0 = 2;
    public static final int SCM_START_GAME_1 = 3;
    public static final int SCM_START_GAME_2 = 4;
    public static final int SCM_START_GAME_3 = 6;

    public static final int SCM_GAME_LOOP = 7;
    public static final int SCM_END_GAME = 8;
    public static final int SCM_STOP_GAME = 10;

    /**
     * Holds the current mode; the last step of a script writes the mode of the script that should
     * follow.
     */
    public static int script_mode = SCM_INIT;

    /**
     * Holds the candidate count from the latest getRandomScript call; it drops each time a
     * candidate fails its check.
     */
    public static int col_rr;
    /**
     * Step counter shared by all scripts. Most steps go 0, 10, 20, but GAME_LOOP also uses 1 and
     * 100 to 150, and some steps set ip so that a later if in the same call runs at once.
     */
    public static int ip;
    public static Script tek_script;

    private static Random rnd = new Random();

    /**
     * Scratch kept across calls. tmp_gp[0] holds the mover during GAME_LOOP. During END_GAME,
     * tmp_int[0] holds the side that walks off, tmp_float[0] its off-screen x and tmp_float[1] its
     * home x, and tmp_task holds the draw speech.
     */
    private static final Game.GamePerson[] tmp_gp = new Game.GamePerson[10];
    private static final float[] tmp_float = new float[10];
    private static final int[] tmp_int = new int[10];
    private static MainActivity.Task tmp_task;

    /**
     * Chance out of 100, per level index from save slot 0, that the CPU uses MiniMax instead of
     * cpu_hod. rnd.nextInt(100) <= 45 passes for 46 of the 100 values, so level 0 searches about
     * 46% of its moves and level 2 about 93%. The level index must be 0 to 2.
     */
    private static int[] bot_iq = {45, 75, 92};

    /**
     * These strings load when the class is initialised, so GameAPI's resource lookup must already
     * work the first time ScriptManager is touched.
     */
    private static final String str_dead_heat = GameAPI.getResStr(R.string.dead_heat);

    private static final String[] str_bot_pos = GameAPI.getMassResStr(R.string.bot_pos);
    private static final String[] str_bot_neg = GameAPI.getMassResStr(R.string.bot_neg);
    private static final String[] str_bot_misc = GameAPI.getMassResStr(R.string.bot_misc);

    /**
     * Any value other than POS_USER maps to the CPU person.
     */
    public static Game.GamePerson get_game_person(int pers) {
        return pers == Game.POS_USER ? GameAPI.man : GameAPI.cpu;
    }

    /**
     * Serves as the frame-7 hook of the row-0 jump animation, so the sound and the figure in the
     * cell appear mid-jump rather than through draw_figure_animation. It reads tmp_gp[0], which
     * GAME_LOOP sets before starting the animation.
     */
    private static final Runnable run_jump_hook = new Runnable() {
        @Override
        public void run() {
            Game.playSound(1, 0, 1.0f);
            GameTable.draw_in_cell(GameAPI.get_nom_figure(GameAPI.pers), GameAPI.tek_x, GameAPI.tek_y, -1);
            GameAPI.SetKadr(tmp_gp[0], false, 3, 5);
        }
    };

    /**
     * Every entry has cpu -1, weight 99 for all three rounds and no check, and no two entries
     * share a vid, so getRandomScript finds exactly one candidate per mode.
     */
    public static final Script[] scs = new Script[]{
        new Script(SCM_MAIN_MENU, -1, 99, 99, 99, null, new intRunnable() {
            @Override
            public int run() {
                // Step 0 shows the menu form in wait mode; the next call turns on sound and moves
                // to level select.
                if (ip == 0) {
                    UI.menu_form.setWait(true);
                    if (!UI.menu_form.runing) UI.menu_form.Start();
                    UI.showBmp(UI.menu_form, true);
                    ip += 10;
                } else {
                    Game.InitSound(false);
                    script_mode = SCM_LEVEL_SELECT;
                    return -1;
                }
                return 0;
            }
        }),

        new Script(SCM_LEVEL_SELECT, -1, 99, 99, 99, null, new intRunnable() {
            @Override
            public int run() {
                if (ip == 0) {
                    SaveState.relod_persons();
                    Game.miscActionTask.setWait(false);
                    if (!Game.miscActionTask.runing) Game.miscActionTask.Start();
                    // Splits the screen width into three zones, one per level, and centres the CPU
                    // in the zone of the saved level. For example, width 1200 and a scaled figure
                    // width of 100 give zona_w 400 and tek_x 150, so level 1 puts the CPU at 550.
                    float zona_w = MainActivity.width/3;
                    float tek_x = (zona_w-Game.picman_scal*GameAPI.cpu.width)/2;
                    float tek_y = MainActivity.height-1.5f*UI.level_form.height+0.3f*(Game.picman_scal*180);

                    GameAPI.cpu.picman.ResetKadrsToDefs(true);
                    GameAPI.cpu.set_position(tek_x+zona_w*SaveState.get_save_mass(0), tek_y);

                    // Parks the player just past the right edge, off screen, while the level form
                    // is shown.
                    GameAPI.man.set_position(MainActivity.width+1, 0);

                    ip += 10;
                } else if (ip == 10) {
                    UI.prepare_level_form();
                    UI.level_form.setWait(true);
                    if (!UI.level_form.runing) UI.level_form.Start();
                    UI.showBmp(UI.level_form, true);
                    ip += 10;
                } else {
                    script_mode = SCM_START_GAME_0;
                    return -1;
                }
                return 0;
            }
        }),

        new Script(SCM_START_GAME_0, -1, 99, 99, 99, null, new intRunnable() {
            @Override
            public int run() {
                GameAPI.man.picman.ResetKadrsToDefs(true);
                GameAPI.cpu.picman.ResetKadrsToDefs(true);
                // Save slot 3 equal to 1 means a round in progress was stored; get_state restores
                // it, and the walk-in and first-mover steps are skipped.
                if (SaveState.get_save_mass(3) == 1) {
                    SaveState.get_state();
                    script_mode = SCM_START_GAME_3;
                } else {
                    script_mode = SCM_START_GAME_1;
                }
                return -1;
            }
        }),

        new Script(SCM_START_GAME_1, -1, 99, 99, 99, null, new intRunnable() {
            @Override
            public int run() {
                // Both figures start off screen on the left and right, and they walk in one per
                // step, player first.
                if (ip == 0) {
                    GameTable.reset();

                    GameAPI.man.set_position(-GameAPI.man.width*Game.picman_scal, GameAPI.pos_scene_y);
                    GameAPI.cpu.set_position(MainActivity.width*1.1f, GameAPI.pos_scene_y);
                    GameAPI.walk_to(GameAPI.man, GameAPI.pos_scene_x1, GameAPI.pos_scene_y, true);

                    ip += 10;
                } else if (ip == 10) {
                    GameAPI.walk_to(GameAPI.cpu, GameAPI.pos_scene_x2, GameAPI.pos_scene_y, true);
                    ip += 10;
                } else {
                    script_mode = SCM_START_GAME_2;
                    return -1;
                }
                return 0;
            }
        }),

        new Script(SCM_START_GAME_2, -1, 99, 99, 99, null, new intRunnable() {
            @Override
            public int run() {
                if (ip == 0) {
                    GameTable.reset();
                    // Sets who moves first this round; GAME_LOOP reads GameAPI.pers as the side to
                    // move.
                    GameAPI.pers = SaveState.get_and_change_first_hod();
                    ip += 10;
                } else if (ip == 10) {
                    // The CPU announces the order with a random line from the list that matches
                    // the first mover.
                    String[] lst = GameAPI.pers == Game.POS_CPU ? GameAPI.getMassResStr(R.string.i_first) : GameAPI.getMassResStr(R.string.you_first);
                    GameAPI.SayW(GameAPI.cpu, RndStr(lst));
                    ip += 10;
                } else {
                    script_mode = SCM_START_GAME_3;
                    return -1;
                }
                return 0;
            }
        }),

        new Script(SCM_START_GAME_3, -1, 99, 99, 99, null, new intRunnable() {
            @Override
            public int run() {
                // Positions are set directly because the resume path from START_GAME_0 skips the
                // walk-in; the mirror flags turn the figures toward each other.
                if (ip == 0) {
                    MainActivity.bmd.loadFullScreen();
                    MainActivity.bmd.showBanner();

                    GameAPI.man.set_position(GameAPI.pos_scene_x1, GameAPI.pos_scene_y);
                    GameAPI.cpu.set_position(GameAPI.pos_scene_x2, GameAPI.pos_scene_y);
                    GameAPI.man.mirror = false;
                    GameAPI.cpu.mirror = true;
                    Game.miscActionTask.setWait(false);
                    if (!Game.miscActionTask.runing) Game.miscActionTask.Start();

                    ip += 10;
                } else {
                    script_mode = SCM_GAME_LOOP;
                    return -1;
                }
                return 0;
            }
        }),

        new Script(SCM_GAME_LOOP, -1, 99, 99, 99, null, new intRunnable() {
            @Override
            public int run() {
                // начинаем с задержки
                if (ip == 0) {
                    GameAPI.sleep(100);
                    ip = 1;
                } else if (ip == 1) {
                    ip = 100;
                // проверяем конец игры
                } else if (ip == 100) {
                    // A result of 1 means play goes on, and any other value ends the round. A
                    // player win moves the level position by +1, a CPU win by -1, and any other
                    // value leaves it alone; the state is saved before END_GAME.
                    SaveState.flag_pred_result = GameTable.test_end_game();
                    if (SaveState.flag_pred_result!=1) {
                        int dop_poz = 0;
                        if (SaveState.flag_pred_result==Game.POS_USER) dop_poz = 1;
                        if (SaveState.flag_pred_result==Game.POS_CPU) dop_poz = -1;
                        if (dop_poz != 0) SaveState.add_level_pos(dop_poz);
                        SaveState.put_state();
                        SaveState.save_state();
                        script_mode = SCM_END_GAME;
                        return -1;
                    }

                    // tek_x and tek_y at -1 mean no move has been chosen yet; step 102 waits until
                    // both hold a cell.
                    tmp_gp[0] = get_game_person(GameAPI.pers);
                    GameAPI.tek_x = -1;
                    GameAPI.tek_y = -1;

                    // ход компьютера
                    if (GameAPI.pers==Game.POS_CPU) {
                        // The first move of a round always uses cpu_hod. Later moves use MiniMax
                        // with depth limit 20 only when the random roll passes the level's bot_iq
                        // chance.
                        if (GameTable.col_hodov < 1) {
                            GameTable.cpu_hod();
                        } else {
                            if (rnd.nextInt(100) <= bot_iq[SaveState.get_save_mass(0)]) {
                                int minimax_max_level = 20;
                                MiniMax.minimax(GameAPI.pers, minimax_max_level, false);
                            } else {
                                GameTable.cpu_hod();
                            }
                        }
                    }

                    ip = 102;

                // дожидаемся хода
                } else if (ip == 102) {
                    // Checks once per 1000 sleep until a cell has been chosen.
                    if (GameAPI.tek_x >= 0 && GameAPI.tek_y >= 0) {
                        ip = 103;
                    } else {
                        // дожидаемся хода

                        GameAPI.sleep(1000);
                    }

                } else {
                    // The ifs from here run in order within one call, so when step 103 sets ip to
                    // 104 or 105, that branch runs in the same call. Step 103 counts the move,
                    // writes it into pole and saves.
                    if (ip == 103) {
                        GameTable.col_hodov++;
                        GameTable.pole[GameAPI.tek_x][GameAPI.tek_y] = GameAPI.pers;
                        SaveState.put_state();

                        // проверяем, может ли еще кто-то выиграть
                        if (GameTable.col_hodov > 6) {
                            // After more than six moves, a simulated MiniMax for the opponent
                            // (last argument true) tests whether either side can still win; step
                            // 104 waits for it to finish.
                            int minimax_max_level = 20;
                            MiniMax.minimax(GameAPI.pers==Game.POS_CPU?Game.POS_USER:Game.POS_CPU, minimax_max_level, true);

                            ip = 104;
                        } else {
                            ip = 105;
                        }
                    }

                    if (ip == 104) {
                        if (MiniMax.minimax_running) {
                            GameAPI.sleep(500);
                        } else {
                            // If the simulation found no possible win, the round ends as a draw.
                            // The figure is drawn straight into the cell with -2, with no walk or
                            // animation, and flag_pred_result 0 marks the draw for END_GAME.
                            if (!MiniMax.simul_have_win) {
                                GameAPI.SetKadr(tmp_gp[0], false, 3, 5-GameAPI.tek_y);
                                GameTable.draw_in_cell(GameAPI.get_nom_figure(GameAPI.pers), GameAPI.tek_x, GameAPI.tek_y, -2);
                                Game.playSound(1, 0, 1.0f);

                                SaveState.flag_pred_result = 0;
                                SaveState.put_state();
                                SaveState.save_state();

                                script_mode = SCM_END_GAME;
                                return -1;
                            }
                            ip = 105;
                        }
                    } else if (ip == 105) {
                        // берем реплику во время анимации
                        if (rnd.nextInt(3) < 2) {
                            // Two calls in three try a remark. test_end_game on the board with the
                            // new move picks a positive line if the CPU has won and a negative one
                            // if the player has. Otherwise, on the CPU's turn after more than two
                            // moves, there is a half chance of a misc line.
                            String say = null;
                            int res_test = GameTable.test_end_game();
                            if (res_test==Game.POS_CPU) say = RndStr(str_bot_pos);
                            if (res_test==Game.POS_USER) say = RndStr(str_bot_neg);

                            if (GameAPI.pers == Game.POS_CPU && say == null && GameTable.col_hodov > 2) {
                                if (rnd.nextInt(2) == 0) say = RndStr(str_bot_misc);
                            }

                            if (say != null) GameAPI.SayW(GameAPI.cpu, say);
                        }

                        // идем к месту
                        float new_x = GameTable.get_coord_x(tmp_gp[0], GameAPI.tek_x, GameAPI.tek_y);
                        // The mover walks to the x of the chosen cell; ip += 5 then turns 105 into
                        // 110.
                        tmp_gp[0].picman.setPupilKadr(false, 3);
                        GameAPI.walk_to(tmp_gp[0], new_x, GameAPI.man.y1, true);

                        ip += 5;

                    } else if (ip == 110) {
                        // анимация

                        tmp_gp[0].mirror = tmp_gp[0] == GameAPI.cpu;
                        // Row 2 also raises its pupils here, its hand at step 120 and lowers the
                        // hand at step 130. Rows 1 and 2 play game_anims[3] and [4]; row 0 skips
                        // this step and uses the jump at step 120.
                        if (GameAPI.tek_y == 2) {
                            tmp_gp[0].picman.setPupilKadr(false, 1);
                        }

                        // готовим анимацию
                        if (GameAPI.tek_y != 0)
                            GameAPI.SetAnimation(tmp_gp[0], GameAPI.game_anims[GameAPI.tek_y + 2], 1, true, false);

                        ip += 10;

                    } else if (ip == 120) {
                        // поднимаем руку
                        if (GameAPI.tek_y == 2)
                            GameAPI.SetKadr(tmp_gp[0], false, 3, 3);

                        // For rows 1 and 2, draw_figure_animation draws the figure. Row 0 plays
                        // game_anims[2] and leaves the drawing to run_jump_hook at frame 7.
                        if (GameAPI.tek_y != 0) {
                            GameAPI.draw_figure_animation(GameAPI.pers);
                        } else {
                            PicMan.ActiveAnimation a = (PicMan.ActiveAnimation) GameAPI.SetAnimation(tmp_gp[0], GameAPI.game_anims[2], 1, true);
                            a.setHook(7, run_jump_hook);
                        }

                        ip += 10;

                    } else if (ip == 130) {
                        // анимация
                        // вернем руку
                        if (GameAPI.tek_y == 2)
                            GameAPI.SetAnimation(tmp_gp[0], GameAPI.game_anims[5], 1, true);

                        ip += 10;

                    } else if (ip == 140) {
                        // анимацию быстро заканчиваем
                        tmp_gp[0].picman.ResetKadrsToDefs(true);

                        // возвращаем
                        float scene_x = GameAPI.pers==Game.POS_USER?GameAPI.pos_scene_x1:GameAPI.pos_scene_x2;
                        GameAPI.walk_to(tmp_gp[0], scene_x, GameAPI.pos_scene_y, true);

                        ip += 10;
                    } else if (ip == 150) {
                        // Facing is restored, with the CPU mirrored, before the turn passes to the
                        // other side.
                        tmp_gp[0].mirror = GameAPI.pers==Game.POS_CPU;
                        GameAPI.pers = GameAPI.pers==Game.POS_USER?Game.POS_CPU:Game.POS_USER;
                        // 150 + 100 = 250 matches no step, so the next call returns -1 with
                        // script_mode still SCM_GAME_LOOP.
                        ip += 100;

                    } else {
                        return -1;
                    }
                }
                return 0;
            }
        }),

        new Script(SCM_END_GAME, -1, 99, 99, 99, null, new intRunnable() {
            @Override
            public int run() {
                if (ip == 0) {
                    // Steps run 0, then 2, then 3 for a draw or 4 for a win.
                    MainActivity.setWaitFor(4, true);
                    ip += 2;
                } else if (ip == 2) {
                    // flag_pred_result 0 is a draw: the CPU says the draw line for 7000, and tek_x
                    // is set to -1 so step 3 can wait for it to change.
                    if (SaveState.flag_pred_result == 0) {
                        tmp_task = GameAPI.Say(GameAPI.cpu, str_dead_heat, 7000);
                        GameAPI.tek_x = -1;
                        ip++;
                    } else {
                        ip += 2;
                    }
                } else if (ip == 3) {
                    if (GameAPI.tek_x==-1) {
                        GameAPI.sleep(1000);
                    } else {
                        // ip 900 matches no step, so the next call falls to the final else and
                        // starts a new round at START_GAME_2. The speech is stopped if it is still
                        // running.
                        ip = 900;
                        if (tmp_task.runing) tmp_task.Stop(false);

                        GameAPI.man.picman.ResetKadrsToDefs(true);
                        GameAPI.cpu.picman.ResetKadrsToDefs(true);
                    }
                } else if (ip == 4) {
                    GameTable.redraw_win_line();
                    // The winner gets +2 mood and the loser -2, with opposite random direction
                    // flags; sound 16 or 22 is picked at even odds.
                    boolean dir = rnd.nextBoolean();
                    GameAPI.addMood(GameAPI.get_person(SaveState.flag_pred_result), 2, dir);
                    GameAPI.addMood(GameAPI.get_opp_person(SaveState.flag_pred_result), -2, !dir);

                    int svid = rnd.nextInt(2) == 0? 16 : 22;
                    Game.playSound(svid, 0, 1.0f);

                    ip = 10;
                } else if (ip == 10) {
                    // flag_new_level sends the flow to the closing lines at 800 and then to
                    // SCM_STOP_GAME instead of another round.
                    if (SaveState.flag_new_level) {
                        ip = 800;
                    } else {
                        // Picks who leaves and comes back: save slot 1 above 0 means the CPU,
                        // below 0 the player, and 0 the winner.
                        tmp_int[0] = 0;
                        int dop_poz = SaveState.get_save_mass(1);
                        if (dop_poz > 0) tmp_int[0] = Game.POS_CPU;
                        if (dop_poz < 0) tmp_int[0] = Game.POS_USER;
                        if (dop_poz == 0) tmp_int[0] = SaveState.flag_pred_result;

                        if (tmp_int[0] == Game.POS_CPU) {
                            tmp_float[0] = MainActivity.width*1.1f;
                            tmp_float[1] = GameAPI.pos_scene_x2;
                        }
                        if (tmp_int[0] == Game.POS_USER) {
                            // The player exits left by 1.5 scaled widths, so the whole figure
                            // clears the screen.
                            tmp_float[0] = -Game.picman_scal*1.5f*GameAPI.get_person(tmp_int[0]).width;
                            tmp_float[1] = GameAPI.pos_scene_x1;
                        }

                        String[] end_descr_open = GameAPI.getMassResStr(R.string.end_game_0);
                        String say0 = SaveState.flag_pred_result == Game.POS_USER ? end_descr_open[0] : end_descr_open[1];

                        String say1;
                        if (tmp_int[0] == Game.POS_USER) {
                            say1 = SaveState.flag_pred_result == Game.POS_USER ?
                                            end_descr_open[2]: end_descr_open[3];
                        } else {
                            // With a clothing change, the closing text comes from cpu_garb_descr
                            // by level and save slot 1, one column lower when the player won. For
                            // example, slot 1 at 2 reads column 1 after a player win and column 2
                            // after a CPU win. Without a change, end_game_0[4] is used.
                            String end_descr_close = SaveState.flag_change_cloth ?
                                    (GameAPI.cpu_garb_descr[SaveState.get_save_mass(0)][
                                            SaveState.get_save_mass(1) + (SaveState.flag_pred_result == Game.POS_USER ? -1 : 0)]) :
                                            end_descr_open[4];
                            say1 = SaveState.flag_pred_result==Game.POS_USER? end_descr_open[5]+end_descr_close : end_descr_open[6]+end_descr_close;
                        }

                        // Both parts go into one speech, joined by the "#c" marker.
                        GameAPI.SayW(GameAPI.cpu, say0 + "#c" +say1);

                        ip += 2;
                    }
                } else if (ip == 12) {
                    // Step 12 walks the chosen side off screen. Step 20 reloads the persons while
                    // it is away and shows the full-screen ad.
                    GameAPI.walk_to(GameAPI.get_person(tmp_int[0]), tmp_float[0], GameAPI.pos_scene_y, false);
                    ip = 20;
                } else if (ip == 20) {
                    SaveState.relod_persons();
                    GameAPI.sleep(500);
                    MainActivity.bmd.showFullScreen();

                    ip += 10;
                } else if (ip == 30) {
                    Game.GamePerson pers = GameAPI.get_person(tmp_int[0]);
                    // The reloaded figure is placed off screen and walks back home; a returning
                    // CPU gets a random mood of 1 to 4 one time in three.
                    pers.set_position(tmp_float[0], GameAPI.pos_scene_y);

                    if (tmp_int[0] == Game.POS_CPU && rnd.nextInt(3) == 1)
                        GameAPI.addMood(pers, rnd.nextInt(4)+1, false);

                    GameAPI.walk_to(pers, tmp_float[1], GameAPI.pos_scene_y, false);

                    ip += 10;
                } else if (ip == 40) {
                    // Without a clothing change, the returning side says the no_undress line. ip
                    // then reaches 50, which matches no step, so the next call starts a new round
                    // at START_GAME_2.
                    if (!SaveState.flag_change_cloth)
                        GameAPI.SayW(GameAPI.get_person(tmp_int[0]), GameAPI.getResStr(R.string.no_undress));

                    ip += 10;

                } else if(ip == 800) {
                    // A player win joins parts 0 and 3 of the list; any other result uses part 4
                    // alone.
                    String[] no_undress_end = GameAPI.getMassResStr(R.string.no_undress_dop);
                    String say0 = SaveState.flag_pred_result == Game.POS_USER ?
                            no_undress_end[0] + no_undress_end[3] : no_undress_end[4];
                    GameAPI.SayW(GameAPI.cpu, say0);
                    ip += 10;
                } else if(ip == 810) {
                    script_mode = SCM_STOP_GAME;
                    return -1;
                } else {
                    script_mode = SCM_START_GAME_2;
                    return -1;
                }
                return 0;
            }
        }),

        new Script(SCM_STOP_GAME, -1, 99, 99, 99, null, new intRunnable() {
            @Override
            public int run() {
                MainActivity.bmd.hideBanner();
                MainActivity.bmd.showFullScreen();
                UI.reset();
                // reset_all_tasks gets the mode to restart at, here level select; the stop scripts
                // leave script_mode unchanged.
                MainActivity.reset_all_tasks = SCM_LEVEL_SELECT;
                return -1;
            }
        }),

        new Script(SCM_STOP_LEVEL_SELECT, -1, 99, 99, 99, null, new intRunnable() {
            @Override
            public int run() {
                // Works like SCM_STOP_GAME, but returns to the main menu and makes no ad calls.
                UI.reset();
                MainActivity.reset_all_tasks = SCM_MAIN_MENU;
                return -1;
            }
        }),

    };

    /**
     * Optional gate on a Script; getRandomScript drops a candidate whose check returns false.
     */
    public interface boolRunnable {
        public boolean run();
    }

    /**
     * A script step returns 0 to be called again and -1 when the script is done.
     */
    public interface intRunnable {
        public int run();
    }

    /**
     * A table row. vid is the mode it serves, cpu limits it to one CPU id or -1 for any, rnd holds
     * the weights for rounds 1 to 3, check gates it and run is the step function.
     */
    static class Script {
        int vid;
        int cpu;
        int[] rnd = new int[3];
        intRunnable run;
        boolRunnable check;

        public Script(int avid, int acpu, int arnd0, int arnd1, int arnd2, boolRunnable acheck, intRunnable arun) {
            vid = avid; cpu = acpu; rnd[0] = arnd0; rnd[1] = arnd1; rnd[2] = arnd2; run = arun; check = acheck;
        }
    }

    /**
     * Both arrays have one slot per script, so every script can be a candidate; each
     * getRandomScript call overwrites them.
     */
    private static final int col_scs = scs.length;
    public static final int[] rr_rnd = new int[col_scs];
    public static final int[] rr_ndx = new int[col_scs];

    /**
     * Gathers scripts whose vid matches and whose cpu is -1 or equal to cpu. The weight comes from
     * rnd for rounds 1 to 3, any other round gives every script weight 1, and a weight of 0 or
     * less leaves a script out.
     */
    public static Script getRandomScript(int vid, int cpu, int round) {
        col_rr = 0;
        for (int i=0; i < col_scs; i++) {
            int r = (round>0 && round<4) ? scs[i].rnd[round-1] : 1;
            if (scs[i].vid == vid && r>0 && (scs[i].cpu == -1 || scs[i].cpu == cpu)) {
                rr_ndx[col_rr] = i;
                rr_rnd[col_rr] = r;
                col_rr++;
            }
        }

        while(true) {
            // PicMan.rnd2 gets the weights and the candidate count, and its result indexes rr_ndx
            // to give a table index.
            int idx = rr_ndx[PicMan.rnd2(rr_rnd, col_rr)];
            boolean ret = true;
            if (scs[idx].check != null) ret = scs[idx].check.run();
            // A failed check shifts the lists down from position idx and lowers col_rr, and the
            // loop draws again. The loop exits only by returning a script whose check passed or
            // that has no check.
            if (!ret) {
                for (int i=idx; i<col_rr-1; i++) {
                    rr_ndx[i] = rr_ndx[i+1];
                    rr_rnd[i] = rr_rnd[i+1];
                }
                col_rr--;
            }
            else {
                return scs[idx];
            }
        }
    }

    /**
     * Picks uniformly from lst; an empty array makes Random.nextInt throw
     * IllegalArgumentException.
     */
    public static String RndStr(String[] lst) {
        return lst[rnd.nextInt(lst.length)];
    }
}
