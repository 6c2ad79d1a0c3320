package com.selremex.selremex;

public class MiniMax {

	public static int max_level;
	public static boolean test_win=false;
	
	public static int res_pos9;
	public static boolean simul_have_win;
	private static int th_pers; 
	
	/**
	 * Runs on the thread started by minimax(). It hands the chosen cell to the game, then releases
	 * the waiting sleep task. minimax_running is cleared last, so callers see the result fields
	 * already set.
	 */
	public static final Runnable minimax_runnable=new Runnable() {
        public void run()
        {
    	  _minimax(th_pers,0,Integer.MIN_VALUE,Integer.MAX_VALUE);
          //не показываем, но ходим
          if (!test_win)
          {
              // res_pos9 packs a cell as x*size+y, so on a 3x3 board 7 decodes to x=2, y=1.
              Game.GameAPI.tek_x=(res_pos9/simul_pole.length);
              Game.GameAPI.tek_y=(res_pos9%simul_pole.length);
          }
          MainActivity.touch_x=-2;
          MainActivity.touch_y=-2;
          MainActivity.touch_act=3;
          Game.GameAPI.sleep_task.setWait(false);
          minimax_running=false;
        } 
	};
	
	public static boolean minimax_running=false;
	/**
	 * The live board is copied into simul_pole before the thread starts, so the search never
	 * writes to Game.GameTable.pole.
	 */
	public static void minimax(int pers,int _max_level,boolean test_win_) {
		th_pers=pers;
		max_level=_max_level;
		test_win=test_win_;
		for (int x=0;x<Game.GameTable.pole.length;x++)
			for (int y=0;y<Game.GameTable.pole[x].length;y++)
				simul_pole[x][y]=Game.GameTable.pole[x][y];
		minimax_running=true;
		res_pos9=-1;
		simul_have_win=false;
	    Thread minimax_thread = new Thread(minimax_runnable);
	    minimax_thread.start(); 
	}

	// pole  для теста на обработчике
	private static final int[][] simul_pole=new int[Game.GameTable.pole.length][Game.GameTable.pole[0].length];

	

	
	public static final int[][] wins_cmbs={
		{//горизонталь верх
		 0,0,  1,0,  2,0
		},
		{//горизонталь центр
		 0,1,  1,1,  2,1
		},
		{//горизонталь низ
		 0,2,  1,2,  2,2
		},
		{//вертикаль лево
		 0,0,  0,1,  0,2
		},
		{//вертикаль центр
		 1,0,  1,1,  1,2
		},
		{//вертикаль право
		 2,0,  2,1,  2,2
		},
		{//диагональ слева
		 0,0,  1,1,  2,2
		},
		{//диагональ справа
		 2,0,  1,1,  0,2
		}
	};
	
	
	//с -1 на -2 по завершению и обратно
	// -1 хуман, -2 бот 255 - бот выигрывает  -255 - хуман выигрывает 0 -   ничья
	//alpha beta для сокращения
	
	private static int _minimax(int pers, int tek_level,int alpha,int beta) {
		
		//если нужно проверить может ля пользователь выиграть
		//просто ищем его победный ход или ничью и все
		if (test_win&&simul_have_win)
			return  255;
		
		int next_pers;
		if (pers==Game.POS_USER) next_pers=Game.POS_CPU;
		else next_pers=Game.POS_USER;
		
		for (int i=0;i<wins_cmbs.length;i++) {
			boolean win=true;
			//проверяем победный комбинации
			int[] wc=wins_cmbs[i];
			int zn0=simul_pole[wc[0]][wc[1]];
			if (zn0==0) continue;
			for (int j=2;j<wc.length;j+=2) {
				int x=wc[j];
				int y=wc[j+1];
				if (simul_pole[x][y]!=zn0) {
					win=false;break;
				}
			}
			if (win) {
				//кто то выйграл, мы не ищем лучший ход
				simul_have_win=true;
				int res;
					if (zn0==Game.POS_USER) res=-255;
					else res=255;
				//чем раньше поражение, тем хуже оценка
				if (res==-255) res*=100-tek_level;
				return  res;
			}
		}
		
		// пустых ячеек чтоб походить нет - ничья
		int col_hods=0;
		
		int[] hods=new int[simul_pole.length*simul_pole[0].length];
		//собираем пустые клетки
		for (int x=0;x<simul_pole.length;x++)
			for (int y=0;y<simul_pole[x].length;y++)
				if (simul_pole[x][y]==0) {
					hods[col_hods]=simul_pole.length*x+y;
					col_hods++;
				}
		
		if (col_hods==0) {
			return 0;
		}
		//ходим на первую попавшуюся.
		//для быстроты и чтоб так не получалось что все одно и тоже (кроме проверки на победу)
		if (tek_level==0) {
			// A single free cell at the root is taken without searching.
			if (col_hods==1&&!test_win) {		
				res_pos9=hods[0];
				return 0;
			}
			//тасуем массив
			if (col_hods>1) {
				// Swaps the first cell with a random other one col_hods..2*col_hods-1 times, so
				// equal-scoring moves are not always picked in board order. nextInt needs
				// col_hods>1.
				int col=col_hods+Game.rnd.nextInt(col_hods);
				for (int i=0;i<col;i++) {
					int r=Game.rnd.nextInt(col_hods-1)+1;
					int tmp=hods[0];
					hods[0]=hods[r];
					hods[r]=tmp;
				}
			}
		}
		
		//выбираем ход самый лучший из возможных
		// -255 - хуман выигрывает 0 - ничья  255 - бот выигрывает
		int minimax;
		if (pers==Game.POS_CPU) minimax=Integer.MIN_VALUE;
		else minimax=Integer.MAX_VALUE;
		
		int res=-999;
		for (int i=0;i<col_hods;i++) {
			int pos9=hods[i];
			int x=pos9/simul_pole.length;
			int y=pos9%simul_pole.length;
			//ходим и смотрим что будет дальше
				simul_pole[x][y]=pers;
					int test=_minimax(next_pers,tek_level+1,alpha,beta);
				simul_pole[x][y]=0;
			if ((pers==Game.POS_CPU&&minimax<test)||(pers==Game.POS_USER&&minimax>test)) {
				minimax=test;
				res=test;
				if (tek_level==0) {
					res_pos9=(hods[i]);
					//найден выигрыш, дальше не ищем
					if (minimax==255) break;	
				}
				
				//отсечение альфа-бета
				if (!test_win) {
					
					if (pers==Game.POS_CPU) alpha=minimax;
					if (pers==Game.POS_USER) beta=minimax;
					if (alpha>=beta) break;
				}
			}
		}
		
		return res;
	}
}
