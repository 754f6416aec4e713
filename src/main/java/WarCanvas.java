/*
 * Runs the game's frame loop on its own thread, turns device key codes into engine key indices,
 * and draws every screen the GameEngine asks for through the GameListener callbacks. The
 * constructor builds the engine, copies its screen size and starts the thread. Each pass of run()
 * advances the engine twice, then repaints. paint() stores the Graphics, font and DirectGraphics
 * that all drawing helpers share, then calls engine.tick. Images are loaded lazily into the
 * sprites cache by onWait from packed /data/N.png resources and released again by onStart, onPause
 * and onAttack. The counters array, shared with the engine through onDataLoad, times blinking and
 * animation.
 */
import app.game.core.GameData;
import app.game.GameEngine;
import app.game.GameListener;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WarCanvas extends FullCanvas implements GameListener, Runnable {

	GameEngine engine;
	GameMIDlet midlet;
	
	/**
	 * Milliseconds each frame should take. run() sets it to 60 or 150 at the start of every pass,
	 * so 160 only holds before the first pass.
	 */
	public int frameDelay=160;
	
	public int screenWidth;
	public int screenHeight;
	/**
	 * Copied from engine.halfWidth; menus and prompts centre horizontally on it.
	 */
	public int centerX;
	/**
	 * Copied from engine.halfHeight; drawDialog mode 1 measures rows up and down from it.
	 */
	public int rowHeight;
	/**
	 * Negative key codes for soft keys and arrows. mapKey folds them into the same indices as the
	 * numeric keypad keys.
	 */
	final int KEY_SOFTKEY1 = -6;
    final int KEY_SOFTKEY2 = -7;
    final int KEY_SEND = -10;
    final int KEY_SOFTKEY3 = -5;
    final int KEY_LEFT_ARROW = -3;
    final int KEY_RIGHT_ARROW = -4;
    final int KEY_DOWN_ARROW = -2;
    final int KEY_UP_ARROW = -1;
	
	public final byte modeIdle=0;
	public final byte modeRun=1;
	public final byte modePause=2;
	public final byte modeOver=3;
	public final byte modeWin=4;
	/**
	 * g, dg and f are replaced on every paint; the callbacks draw through whichever Graphics paint
	 * stored last.
	 */
	Graphics g;
	
	DirectGraphics dg;
	Font f;
	
	/**
	 * Replaced by reference in onDataLoad, so the engine's later changes to the array show up
	 * here. counters[slot] is read as the frame counter behind every blink and slide.
	 */
	int[] counters=new int[2];

	String loadingText="载入中……";
	/**
	 * Eight entries, matching the wrap total of 8 that onMove passes to wrapIndex. Entry 1 is
	 * greyed out while engine.levelStats[0][6] is 0.
	 */
	String[] menuItems={"战  役", "死  斗", "排  行", "设  置", "帮  助",
			"关  于", "退  出", "新的开始"};
	String[] pauseMenu={"返回游戏", "游戏设置", "游戏帮助", "返回菜单"};
	/**
	 * Eleven entries, matching the wrap total of 11 in onStageChange. Only indices below 8 are
	 * drawn there, so the dashed entries leave empty carousel slots. The ranking and results
	 * screens also index it.
	 */
	String[] stageNames={"黄巾讨伐", "虎牢击破", "淮阴之争", "火烧新野", "长坂救主",
			"赤壁之战", "死守街亭", "征战许昌","--------","--------","--------"};
	
	int slot=0;
	int stage=1;

	/**
	 * One slot per packed resource index, 19 in all (created in the constructor). A null slot
	 * means that resource is not loaded.
	 */
	Image[][] sprites=null;

	final byte typeFoot=0;
	final byte typeCavalry=1;
	final byte typeArcher=2;
	final byte typeSpear=3;
	final byte typeShield=4;
	final byte typeBow=5;
	final byte typeHorse=6;
	final byte typeCart=7;
	final byte typeRam=8;
	final byte typeCatapult=9;
	final byte typeWall=10;
	final byte typeGate=11;
	final byte typeBanner=12;
	final byte typeDrum=13;
	final byte typeCamp=14;
	final byte typeTower=15;
	final byte typeRock=16;
	final byte typeFire=17;
	final byte typeWater=18;
	final byte typeBoss=19;
	
  /**
   * Indexed by resource number. sliceByTable switches on the entry to choose a
   * GameData.spriteRects table. Negated entries match none of its cases and fall back to table 0.
   */
  public byte[] unitTypes={   typeFoot,//0
							  typeCavalry,//1
							  typeArcher,//2
							  typeSpear,//3
							  typeShield,//4
							  typeBow,//5
							  typeHorse,//6
							  -typeCart,		//7
							  -typeRam,		//8
							  -typeCatapult,//9
							  typeWall,		//10
							  -typeGate,		//11
							  typeBanner,//12
							  typeDrum,
							  typeCamp,
							  typeTower,		//15
							  typeRock,
							  -typeFire,
							  typeWater
	};
   /**
    * Number of frames cut from each resource by sliceRow, sliceFrames and sliceByTable. A 0 entry
    * gives an empty image array.
    */
   private short[] unitFrames={
		   42,      0,         0,    0,      0,
		   19,
		   15,
		   1,
		   1,
		   1,
		   9,
		   1,
		   1,
		   0,
		   0,
		   13,
		   0,
		   3,
		   0
   };
   
   /**
    * One row per facing direction. Column 0 is a transform XORed with each part's flipTable entry;
    * 8192 equals DirectGraphics.FLIP_HORIZONTAL. Column 2 multiplies a part's x offset. drawUnit
    * subtracts that product, so direction 0 adds the offset and direction 1 mirrors it.
    */
   private short[][] offsets={{0,
	   20,
	           -1},
	           {8192,
	          24,
	                1
	          }  ,
   };
 
  /**
   * Set by onFinish. run() leaves its loop at the top of the next pass and exits the game.
   */
  public boolean quit=false;
  /**
   * Six carousel slots; slot 3 is the selected one. Columns 2 and 3 are the per-step x and y shift
   * used while sliding in direction 1. Column 4 is the x shift for direction -1, where y moves by
   * minus column 3.
   */
  short[][] formation={ //x,y,xx,yy,d
		  {42,0,3,4,-3},
	  	{60,24,3,4,-3},
	  	 {78,48,3,4,-3},
	  	{96,72,-3,4,-3},
	  	{78,96,-3,4,3},
	  	{60,120,-3,4,3},
  };
 
  private int textColor=0xfdc800;
  
  // {colour,x,y,length,width}
  private int[][] healthBars={
		 {0xf7fc6f,40,6,60,1},
		 {0xffca00,40,7,60,1},
		 {0xc39a03,40,8,60,1},
		 {0xc36603,40,9,60,1},
	};
  
  /**
   * Four one-pixel lines stacked over a 60×4 red backing rectangle. Together they show player
   * health, shaded from light to dark.
   */
  private int[][] energyBars={
		  {0xf7fc6f,30,110,60,1},
		  {0xffca00,30,111,60,1},
		  {0xc39a03,30,112,60,1},
		  {0xc36603,30,113,60,1},
	  };
  /**
   * Same layout as energyBars but 50 wide, drawn over a grey backing rectangle. It shows the rage
   * meter.
   */
  private int[][] moraleBars={
	  {0x56e2fb,30,119,50,1},
	  {0x0096ff,30,120,50,1},
	  {0x0340a5,30,121,50,1},
	  {0x18325e,30,122,50,1},
  };
  
  // byte lengths of the images packed into each /data/N.png
  private int[][] imageCounts={
			{4555},
			{0},
			{0},
			{0},
			{0},
			{2049},
			{1420},
			{619},
			{678},
			{743},
			{675},
			{3275},
			{377},
			{0},
			{0},
			{641},
			{0},
		   {1560,570,229},
		   {0}
  };
  
  /**
   * Background decoration rows in the {image, transform, x, y} form that drawSprites reads. The
   * image indices point into sprites[10].
   */
  short[][][] mapCells={
		  {
				 {  0,  0,  0,  0}, 
				{0,  2, 128, 0},
				{  2,  0,  0,  16},
				{  2,  2,128,  16},
				{  0,  1,    0,  128}, 
				{0,   3, 128,  128},
				{2,   3,128,  112},
				{  2,    1,   0,  112},
				 //road
				{  1,   0, 41,  0},
				{  1,    2,   87,  0}
		  },
  };
  public String[] skillNames={
		  "生命+100",
		  "生命+200",
		  "生命+300",
		  "生命+400|外功+20",
		  "生命+500|外功+40|内功+10",
  };
  /**
   * Six deathmatch ranks, paired with the six numerals in onPosition mode 1 and indexed by
   * high-score entries.
   */
  public String[] rankNames={
		  "兵卒",
		  "强者",
		  "偏将",
		  "猛将",
		  "大将军",
		  "无敌龙虎将"
  };
  /**
   * Ten campaign titles, paired one-to-one with the ten numerals in onPosition mode 0.
   */
  public String[] titleNames={
	  	  "兵卒",//0
		  "强者",
		  "偏将",
		  "猛将",
		  "虎翼将军",//4
		  "鹰扬将军",
		  "龙骧将军",
		  "骠骑龙虎将",//7
		  "辅国大将军",
		  "外星人"       
  };
  /**
   * Vertical jitter added to the battlefield for exitTimer 1..8. The first four steps shake by ±2
   * pixels and the last four settle at 0.
   */
  byte[] shakeOffsets={-2,-2, 2, 2, 0,0,0,0 };
  short[][][] spriteTable=
		  {
			  {
				  {0,0,0,35}, 
				 {16,0,0,  165}   
			  },
			  {
				 {17,0,0,  60} ,
		  		 {15,0,18,  34} ,
				 {6,0,58,  15} , 
				  {4,0, 93,155} ,
			  },
			  {
				  {15,0,18,34},
				  {14,0,56,109},
				  {12,0,57,72},
				  {13,0,39,34},
				  {11,0,47,177}, 
				  {8,0,14,175}, 
				  {5,0,93,154},
				  {10,0,0,60} 
			  },
			  {
				  {3,0, 87,  54},
				  {7,0,   35,  54},
				  {1,0,   35,163} ,
				  {2,0,   89,169},				  
				  {9,0,   80,  109}
			  }
  };
 
  /**
   * Frame width and row height for sliceRow's grid cutting.
   */
  int tileSize=16;
  int tileStep=16;
    /**
     * Portrait slices indexed [direction][type], each {image, transform, dx, dy} relative to the
     * cursor point. drawCursor draws the battle HUD portrait from them.
     */
    short[][][][] skillFrames={
		    { 
		    	{	 
		            {  11,  0,  -7,  -15},	 	    
		 		    {   0,  0, -12,  -15},
		 		   },
		    new short[][]{   },	    
		    	new short[][]{   },	    
		    	new short[][]{   },	
		    	new short[][]{   },	
		    	new short[][]{   },	
		    	new short[][]{   },	
		      {{0,0,-12,-15},
		    		   },
		    	new short[][]{   },	    
		    	new short[][]{   },	    
		    	new short[][]{   },
		     {{7,0,-10,-15}, 
			   }
		    },
		   {	  {
			   		 {  11,  2,  7,  -15},	 
			 		   {   0,  2, 12, -15},
			 		                       },
		    new short[][]{   },	    
		    new short[][]{   },	    
		    new short[][]{   },	
		    new short[][]{   },	
		    new short[][]{   },	
		    new short[][]{   },	
		      {{0, 2, 12,-15},  	    		   },
		    new short[][]{   },	    
		    new short[][]{   },	    
		    new short[][]{   },
		     {{7,2,10,-15},  }
		    },
           };
           
  /**
   * Eight rotate and flip combinations. onStageChange uses entry 4, a plain horizontal flip, to
   * mirror the header plate.
   */
  int[] angleTable={   0, 
    	DirectGraphics.ROTATE_90,
   		DirectGraphics.ROTATE_180,
   		DirectGraphics.ROTATE_270,
    		DirectGraphics.FLIP_HORIZONTAL, 
    		DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_90,
    		DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_180,
    		DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_270,
   };
  /**
   * Transform for each side index; drawSprites and drawUnit pick an entry by the same index they
   * use for posTable.
   */
  int[] flipTable={
		  0,
		  DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_180,
	   	  DirectGraphics.FLIP_HORIZONTAL,
	   	  DirectGraphics.ROTATE_180,
	   	  DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_270,
	   	  DirectGraphics.ROTATE_90,
	   	  DirectGraphics.ROTATE_270,
	   	  DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_90,
  };
  /**
   * Anchor per [direction][side]. Row 1 swaps LEFT and RIGHT so that mirrored parts keep hugging
   * the same edge.
   */
  int[][] posTable={
		  {
		    Graphics.TOP|Graphics.LEFT,
		    Graphics.BOTTOM|Graphics.LEFT,
		    Graphics.TOP|Graphics.RIGHT,
		    Graphics.BOTTOM|Graphics.RIGHT,
		    Graphics.TOP|Graphics.LEFT,
		    Graphics.BOTTOM|Graphics.LEFT,
		    Graphics.TOP|Graphics.RIGHT,
		    Graphics.BOTTOM|Graphics.RIGHT,
		  },
		  {		  
		    Graphics.TOP|Graphics.RIGHT,
		    Graphics.BOTTOM|Graphics.RIGHT,
		    Graphics.TOP|Graphics.LEFT,
		    Graphics.BOTTOM|Graphics.LEFT,
		    Graphics.TOP|Graphics.RIGHT,
		    Graphics.BOTTOM|Graphics.RIGHT,
		    Graphics.TOP|Graphics.LEFT,
		    Graphics.BOTTOM|Graphics.LEFT,
		  }
  };
  
  int[] sideFlags={
		  Graphics.BOTTOM|Graphics.LEFT,
		  Graphics.BOTTOM|Graphics.HCENTER,
		  Graphics.BOTTOM|Graphics.RIGHT
  };
	long startTime=0;
	
	int tick=0;
	
	/**
	 * Frame numbers in sprites[15], cycled by counters[slot]/2%4, so each frame holds for two
	 * counter steps in the order 10, 11, 10, 12.
	 */
	byte[] soundFrames={10,11,10,12};
	
  public void run()  {
	  
	  try {
	  
		  long t=0;
		  while(!quit){	
			 
			  // Reset every pass: 60 ms normally, 150 ms while engine.bossTimer is at least 1,
			  // which slows the game during that effect.
			  frameDelay=60;
			  long now=now();
			  if(engine.bossTimer>=1){
				  frameDelay=150;
			  }
				// Game logic advances two steps for each drawn frame.
				engine.update();	
				engine.update();	
				
			  repaint();
			  // Blocks until paint has finished, so the elapsed time measured below includes
			  // drawing.
			  serviceRepaints();
		
			 // Sleeps only for the rest of the budget. Example: 20 ms of work against a 60 ms
			 // delay sleeps 40 ms, while a pass over budget doesn't sleep at all.
			 long sleepTime=now()-now;			
			 if(sleepTime<frameDelay){
				 Thread.sleep(frameDelay-sleepTime);	
			 }
		  }
	  }
	  catch(Exception e){
		  // Any exception ends the loop, and the game then exits just as it does on quit.
		  e.printStackTrace();
	  }
	  
	  GameMIDlet.exitGame();
  }
  public void paint(Graphics grap) {
	
	     this.g=grap;
	     dg=DirectUtils.getDirectGraphics(g);	         
	     // Callbacks narrow the clip for portraits and carousels, so it is widened to the full
	     // screen before each frame.
	     g.setClip(0,0, screenWidth,screenHeight);  
	     f = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);    
	     g.setFont(f);
	     // The graphics, font and DirectGraphics are ready before the engine's tick runs, so the
	     // callbacks below can draw with them.
	     engine.tick();
	}
  public WarCanvas(GameMIDlet midl) {
	    
	   	// Must exist before the thread starts, because callbacks index sprites from the first
	   	// frame.
	   	sprites=new Image[19][];
		this.midlet=midl;
		this.engine=new GameEngine(this);
		screenWidth=engine.screenWidth;
		screenHeight=engine.screenHeight; 
		centerX=engine.halfWidth;
		rowHeight=engine.halfHeight;
		// Started last, so engine and screen sizes are set before run() touches them.
		startThread();
  }
  public void keyPressed(int key){
	  
	  // Keys that mapKey doesn't know reach the engine as -1.
	  engine.onAttack(mapKey(key));
	  
  }
  public void keyReleased(int key){
	  
	  // The release goes through the same mapping, so a command is cancelled under the index that
	  // started it.
	  engine.cancelCommand(mapKey(key));
	  
  }
  // translates device key codes into the engine's key indices
  private int mapKey(int key) {

		int k = -1;
		switch (key) {
		
		case KEY_UP_ARROW:
		case 50:
		k =0;
		break;
		case KEY_DOWN_ARROW:
		case 56:
		k =1;
		break;	
		case KEY_RIGHT_ARROW:
		case 54:
		k =3;
		break;			
		case KEY_SOFTKEY3:
		case 53:
		k =4;
		break;
		case KEY_LEFT_ARROW:
		case 52:
		k =2;
		break;
		case  42:				
		k =15;
		break;
		case   35:
			k =16;
		break;
		case KEY_SOFTKEY1:
		k =5;
		break;
		case KEY_SOFTKEY2:
		k =6;
		break;
	    case 49: 
	    	k=10;
		    break;
	    case 51:
	    	k=11;
	    break;
	    case 55:
	    	k=12;
	    break;
	    case 57:
	    	k=13;
	    break;
	    case 48:
	    	k=14;
	    break;

		}	
		return k;
		}

  /**
   * Splash screen. It loads resource 17 synchronously the first time, shows its first image on
   * white for counter values below 35, then runs the curtain for counters 35 to 79. Later counters
   * leave only the black clear.
   */
  public void onTick(int frame) {
	   if(g==null ){return ;} 
	   
	   clearScreen();
	   if(sprites[17]==null){
		   onWait(17);
	   }
	  if( counters[slot]<35){
		 g.setColor(0xffffff);
		   g.fillRect(0,0, screenWidth, screenHeight);		  
		   g.drawImage(sprites[17][0], screenWidth>>1,screenHeight>>1,Graphics.HCENTER|Graphics.VCENTER);
	   }
	   else if(counters[slot]<80&&counters[slot]>=35){
	   drawCurtain(sprites,counters[slot]-35);
	   }
  }
  /**
   * The curtain drops 8 pixels per step from y=16 and stops at 108. Counter 0 puts it at 16,
   * counter 11 at 104, and counter 12 would reach 112 but is clamped to 108.
   */
  public void drawCurtain(Image[][] sphs,int counter) {
	  int offset=0;
	  offset=16+counter*8;    
	  if(offset>108){
		  offset=108;
	  }
	
	g.setColor(0xfc0c11);
	g.fillRect(38,5, 52, 97);
	// The sliding image is drawn before image 1 so that the fixed image at y=0 stays on top of it.
	g.drawImage(sphs[17][2], 37, offset,Graphics.TOP|Graphics.LEFT);	 
	g.drawImage(sphs[17][1], 37, 0,Graphics.TOP|Graphics.LEFT);
	g.setColor( 0x0);
	// A black strip from y=122 hides whatever the curtain covers past that line.
	g.fillRect(0,122, screenWidth, 20);
  } 
    
  public void onStateChange(int total) {    	
	  
	  if(g==null ){return ;}
	  // Frames counted past total are not drawn, which keeps the percentage at or below 100.
	  if(counters[slot]-1>total){
		return;  
	  }  	
	  clearScreen();
	  g.setColor(0xffffff);
	  // Progress is (counter-1)/total. Example: counter 11 and total 20 show 50% and a filled
	  // width of 10*86/20 = 43 of 86 pixels.
	  g.drawString("数据载入中"+(((counters[slot]-1)*100)/total)+"%",centerX,screenHeight-45,Graphics.HCENTER|Graphics.BOTTOM);
	  
	  g.setColor(0xdbb163);
	  g.fillRect(centerX-(43-0),screenHeight-38, ((counters[slot]-1)*86/total), 4);		  
	  g.setColor(0xdbb163);
	  
	  // The outline starts 2 pixels left of the fill and is 89×7, so it frames the 86×4 bar.
	  g.drawRect(centerX-(43+2), screenHeight-40, 89, 7);
  }
  /**
   * page selects the screen: 0 main menu, 1 sound, 2 help, 3 about and 4 ranking, as the case
   * labels note.
   */
  public void onMove(int page,int selected) { 
	   
	  if(g==null ){return ;}  
	  
	  if(page==0){
		  clearBackground(1);	    
	  }  else {
		  clearBackground(2);	 
	  }
	 
	  g.setColor(textColor);  
	  switch(page){
	   	 case 0://main
	   	   g.setClip(20,18, 128, 100);
	   	   // m counts how far a slide has gone. While the engine's moveTimer counts down, each
	   	   // slot is offset by m steps from its resting place.
	   	   int m=6-engine.moveTimer;
	   	   for(int i=0;i<6;i++){
	   	
	   	 // The menu item sitting in slot i, with selected in slot 3.
	   	 int index=wrapIndex(selected,i,8);
	   	 int c=15;
	   	 int mode=3;
	   	 int x=formation[i][0];
	   	 int y=formation[i][1];   	 
	   	 switch(engine.moveDirection){
	   	 case 0:
	   		  // At rest, the centre slot switches to the highlighted plate (mode 4, drawn as
	   		  // button mode 3) for six counter steps out of every twelve.
	   		  if(i==3&&counters[slot]/6%2==0){
	   			   mode=4;
		   		  }
	   		 break;
	   	 case 1:
	   		// During a slide the item is shifted one place, so each slot shows its neighbour's
	   		// item offset by m steps back toward where that item came from.
	   		index=index+1;
	   		index=index%8;
	   	   x=formation[i][0]+m*(formation[i] [2]);
		   y=formation[i][1]+m*(formation[i] [3]);
	   	 break;
	   	 case -1:
	   	   index=index-1;
	   	   if(index<0){
	   	   index=index+8;
	   	   }
	   	   x=formation[i][0]+m*(formation[i] [4]);
		      y=formation[i][1]-m*(formation[i] [3]);   	 
	   	 break;    	 
	   	 }
	     	// mode-1 is 2 or 3, and those button modes never draw text, so the null label is never
	     	// read.
	     	drawButton(null,x,y,mode-1);
	     	     g.setColor(textColor);
	     	    if(index==1&&engine.levelStats[0][6]==0){
		     		 g.setColor(128,128,128);
	     		}	     	    
	
	     	 g.drawString(menuItems[index],x,y+c+2-4,Graphics.HCENTER|Graphics.BOTTOM);
	   	  }
	   	   g.setClip(0,0, screenWidth, screenHeight);	
	   	   
	   	drawSoftKeys("ok","");
	  break;  
	   case 1:	//sound
	   drawButton(null, 40, 50, 2);
	   g.drawString("声音",40,52,Graphics.HCENTER|Graphics.TOP);
	   g.setColor(this.textColor);
	   g.drawString(engine.soundEnabled?"开":"关",90,52,Graphics.LEFT|Graphics.TOP);
	   g.setColor(0xffffff);
	   g.drawString("左右方向键开关声音",centerX,95,Graphics.HCENTER|Graphics.BOTTOM);
	   g.drawString("按右键返回",centerX,115,Graphics.HCENTER|Graphics.BOTTOM);
	   drawSoftKeys("","cancel");
	   break;
	   case 2://help
	   drawButton("",centerX,10,2);
	   g.drawString(GameData.helpTexts[engine.helpIndex][0],centerX,12,Graphics.HCENTER|Graphics.TOP);				     		   
		// Two copies of the same animation frame flank the title: the left one is mirrored and
		// anchored right, the right one is anchored left.
		drawImage2(sprites[15][soundFrames[counters[slot]/2%4]],centerX-34,14,Graphics.TOP|Graphics.RIGHT,DirectGraphics.FLIP_HORIZONTAL);    
		g.drawImage(sprites[15][soundFrames[counters[slot]/2%4]],centerX+34,14,Graphics.TOP|Graphics.LEFT);  
		g.setColor(textColor);	   
	   drawWrappedText(g,GameData.helpTexts[engine.helpIndex][1],4,30,screenWidth-8,screenHeight*4,this.textColor);
	   drawSoftKeys("","cancel");
	  break;
	   case 3://about
		String[] credits={
				"示例公司代理发行",
				"客服电话:",
				"000-00000000",
				"客服email:",
				"service@publisher.example",
				"内容提供:",			
				" 示例工作室"
				  };
		   g.setColor(textColor);
	   for(int i=0;i<credits.length;i++){
	     g.drawString(credits[i],5,15+(i*15),Graphics.LEFT|Graphics.TOP);}
		
	   drawSoftKeys("","return");
	   
	  break;
	   case 4://ranking
	   drawButton("",centerX,10,2);
	   g.drawString((engine.selectedItem==0?"战役":"死斗")+"排行",centerX,12,Graphics.HCENTER|Graphics.TOP);
	   drawImage2(sprites[15][soundFrames[counters[slot]/2%4]],centerX-34,14,Graphics.TOP|Graphics.RIGHT,DirectGraphics.FLIP_HORIZONTAL);    
	   g.drawImage(sprites[15][soundFrames[counters[slot]/2%4]],centerX+34,14,Graphics.TOP|Graphics.LEFT);   
	   for(int i=1;i<4;i++){	
		   g.drawString(""+i,10,45+(i*20),Graphics.HCENTER|Graphics.BOTTOM);
		   }	   
	 
	   // highScores holds three campaign pairs {stage index, percent} in entries 0..5, then three
	   // deathmatch pairs {rank index, score} in entries 6..11.
	   if(engine.selectedItem==0){
		   for(int i=0;i<3;i++){	
				   g.drawString(stageNames[engine.highScores[i*2]],20,65+(i*20),Graphics.LEFT|Graphics.BOTTOM);
				   g.drawString(engine.highScores[i*2+1]+"%",85,65+(i*20),Graphics.LEFT|Graphics.BOTTOM);}
		}
	   if(engine.selectedItem==1){
		   for(int i=0;i<3;i++){	
			     g.drawString(rankNames[engine.highScores[6+i*2]],20,65+(i*20),Graphics.LEFT|Graphics.BOTTOM);
		         g.drawString(engine.highScores[6+i*2+1]+"",85,65+(i*20),Graphics.LEFT|Graphics.BOTTOM);}
	   }		
	   drawSoftKeys("","return");
	   break;
	  
	  }
   }
  /**
   * Maps carousel slot real (0..5) to an item index so that slot 3 shows center. Example: center
   * 0, slot 0 gives -3, plus 8 is 5. Center 7, slot 5 gives 9, and 9%8 is 1. A single addition of
   * total is enough because center-3 is never below -total for these callers.
   */
  private int wrapIndex(int center,int real,int total) {
	  
	  int result = center;
	  if(real<3){
		  result=result-(3-real);
	  }
	  else{
          result=result+(real-3);
	   }
	  if(result<0){
	  result = total+result;
	  }
	  return result%total;
	  
  }

  public void onGameOver(int choice) {
	  if(g==null ){return ;}
	  clearScreen();
	  g.setColor(0xff0000);
	  g.drawString("游戏失败！",centerX,30,Graphics.HCENTER|Graphics.BOTTOM);
	  // The retry dialog only appears once the counter passes 30. choice 0 puts the white,
	  // bracketed style (mode 1) on "yes".
	  if(counters[slot]>30){
		  drawDialog(4,40,screenWidth-4,120,2,"");
		  g.setColor(textColor);
		  g.drawString("是否继续挑战?",centerX,60,Graphics.HCENTER|Graphics.BOTTOM);
		  drawButton("是",centerX-30,110, (choice==0?1:0));
		  drawButton("否",centerX+30,110, (choice==0?0:1));
		  drawSoftKeys("ok","cancel");
	  }
  }

  public void onResume() { 
	
	      if(g==null ){return ;}
	      clearScreen();
		 
		  drawDialog(4,8,screenWidth-4,60, 0,"魏国已灭，|赵云辅佐玄德，|最终一统天下。");
		
		  // The continue prompt blinks: six counter steps shown, six hidden.
		  if(counters[slot]/6%2==0){
		  g.setColor(0xffffff);	  
			g.drawString("按5键继续",centerX,screenHeight-2,Graphics.BOTTOM|Graphics.HCENTER);
		  }
  }
  
  public void onPurchase() {
	  // Draws only in engine state 24. purchaseState 0 shows the offer, 2 a failure and 3 a
	  // success; any other value leaves the screen black.
	  if(engine.state==24){
		  g.setColor(0x0);
		  g.fillRect(0, 0, screenWidth, screenHeight);
		  g.setColor(0xffffff);
		  if(engine.purchaseState==0){
			  g.drawString("恭喜过关!开",screenWidth>>1,20,Graphics.HCENTER|Graphics.BOTTOM);
			  g.drawString("启新战役收",screenWidth>>1,39,Graphics.HCENTER|Graphics.BOTTOM);
			  g.drawString("费2元。",screenWidth>>1,58,Graphics.HCENTER|Graphics.BOTTOM);
			  g.drawString("(不含通信费)",screenWidth>>1,77,Graphics.HCENTER|Graphics.BOTTOM);
			  g.drawString("购买",2,screenHeight-1,Graphics.LEFT|Graphics.BOTTOM);
			  g.drawString("退出",screenWidth,screenHeight-1,Graphics.RIGHT|Graphics.BOTTOM);
		  }
		  else if(engine.purchaseState==2){
			  g.drawString("购买失败",screenWidth>>1,screenHeight>>1,Graphics.HCENTER|Graphics.BOTTOM);
			  g.drawString("购买",2,screenHeight-1,Graphics.LEFT|Graphics.BOTTOM);
			  g.drawString("退出",screenWidth,screenHeight-1,Graphics.RIGHT|Graphics.BOTTOM);
		  }
		  else if(engine.purchaseState==3){
			  g.drawString("购买成功",screenWidth>>1,screenHeight>>1,Graphics.HCENTER|Graphics.BOTTOM);
			  g.drawString("继续游戏",2,screenHeight-1,Graphics.LEFT|Graphics.BOTTOM);
			  g.drawString("退出",screenWidth,screenHeight-1,Graphics.RIGHT|Graphics.BOTTOM);
		  }
	  }
  }
  
  public void onStart() {	   
	  // Drops resource slots 0..9 and asks for collection so they can be reloaded for the next
	  // battle.
	  for(int i=0;i<10;i++){
		  sprites[i]=null;
	  }
	  onReset();
	  
  } 
  
  public void onScore(int c) {	    
	  
	  clearScreen();	    
	  // The splash images are released the first time this prompt is drawn.
	  if(sprites[17]!=null){
		  sprites[17]=null;
		   onReset();
	  }
	  g.setColor(0xff0000);
	  g.drawString("是否开启声音?",centerX,45,Graphics.HCENTER|Graphics.BOTTOM);		      
	  g.drawString("是",0,screenHeight-3, Graphics.LEFT|Graphics.BOTTOM);	    
	  g.drawString("否",screenWidth,screenHeight-3, Graphics.RIGHT|Graphics.BOTTOM);
	  
  } 
  
  public void onDamage(int frame) {	  
	  
	  clearScreen();
	  g.setColor(0xffffff);
	  g.drawString("按5键返回",centerX,90,Graphics.HCENTER|Graphics.BOTTOM);
	  
  }
  
  /**
   * Reads the bytes listed in imageCounts[index] from /data/index.png, decoding with key 7.
   * Resources 17, 7..9 and 11 are kept as whole images. Resources 0..6 are cut using
   * engine.tileSprites, and the rest are cut using GameData.spriteRects.
   */
  public void onWait(int index) {
	   // Collection runs before and after loading to leave room for decoding the images.
	   onReset();	
	  
	   Image[] images=createImages(readResource(imageCounts[index],"/data/"+index+".png",7),
			   imageCounts[index]);
	  
	   if(index==17){
		   sprites[index]=images;
		   return;
	   }
	   if(index<=6){
		   sliceFrames(index,images[0]);
	   }  
	   else if(index>6&&index<=9){
		   sprites[index]=null;
		   sprites[index]=images;   
	   } 
	   else if(index!=17&&index!=11){
		   sliceByTable(index,images[0]);
	   }
	   else{
		   sprites[index]=images;   
	   }
	   Image imgData=null;
	   onReset();
  } 
   /**
    * Cuts frames of tileSize×tileStep from left to right, wrapping to the next row at the image
    * edge. Example: a 48-pixel-wide strip with 4 frames gives origins (0,0), (16,0), (32,0) and
    * (0,16).
    */
   void sliceRow(int index,Image img) {   
	   
	   sprites[index]=null;
	   sprites[index]=new Image[unitFrames[index]];	   
	   int x=0;
	   int y=0;   
	   for(int i=0;i<sprites[index].length;i++){
		   if (x >= img.getWidth()){
			   x = 0;
			   y += tileStep;
		   }
		   sprites[index][i] =copyImage(img,x, y, tileSize, tileStep, g);	         	
		   x += tileSize;
	   }
   }
   void sliceFrames(int index,Image img) {   
	   
	  int count=unitFrames[index];
	  sprites[index]=new Image[count]; 
	  for(int i=0;i<count;i++){
		   // Columns 1..4 of engine.tileSprites are x, y, width and height. drawUnit reads column
		   // 0 as a sprite slot and column 5 as the frame within it.
		   sprites[index][i] =copyImage(img,engine.tileSprites[index][i][1], engine.tileSprites[index][i][2], 
				   engine.tileSprites[index][i][3], engine.tileSprites[index][i][4], g);	       	
		   
	   }
   }
   void sliceByTable(int index,Image img) {   
	   
	  int table=0;
	  // wall selects table 0, banner table 1 and tower table 2. Any other type keeps table 0.
	  switch(unitTypes[index]){
	  
	  case typeWall:
		  table=0;
		  break;
	  case typeBanner:
		  table=1;
		  break;
	  case typeTower:
		  table=2;
		  break;
	      
	  }
	  int count=unitFrames[index];
	  
	  sprites[index]=new Image[count]; 
	  for(int i=0;i<count;i++){
		   // spriteRects rows are {x, y, width, height} in the source image.
		   sprites[index][i] =copyImage(img
				   ,GameData.spriteRects[table][i][0],GameData.spriteRects[table][i][1], 
				   GameData.spriteRects[table][i][2], GameData.spriteRects[table][i][3],
				   g);	       	
		   
	   }
   }

/**
 * The stage carousel works like the main menu but wraps over 11 entries. Stages above
 * engine.levelStats[0][11] are greyed out.
 */
public void onStageChange(int stage) {    
	  
	clearBackground(1); 
    // The header plate is drawn twice from one point: once anchored right, once mirrored and
    // anchored left, so the two halves join at x=20..30.
    g.drawImage(sprites[10][3],30,88,Graphics.RIGHT|Graphics.BOTTOM);
    dg.drawImage(sprites[10][3],20,88,Graphics.LEFT|Graphics.BOTTOM,angleTable[4]);
    g.setColor(textColor);
    g.drawString("选  关",25,85, Graphics.HCENTER|Graphics.BOTTOM);             
   g.setClip(20,18, 128, 100);
	   	   int m=6-engine.moveTimer;
	   	   for(int i=0;i<6;i++){	   
	   	 int index=wrapIndex(stage,i,11);
	   	 int c=15;
	   	 int mode=3;
	   	 int x=formation[i][0];
	   	 int y=formation[i][1];   	 
	   	 switch(engine.moveDirection){
	   	 case 0:
	   		  if(i==3&&counters[slot]/6%2==0){
	   			   mode=4;
		   		  }
	   		 break;
	   	 case 1:
	   		index=index+1;
	   		index=index%11;
	   	   x=formation[i][0]+m*(formation[i] [2]);
		   y=formation[i][1]+m*(formation[i] [3]);
	   	 break;
	   	 case -1:
	   	   index=index-1;
	   	   if(index<0){
	   	   index=index+11;
	   	   }
	   	   x=formation[i][0]+m*(formation[i] [4]);
		      y=formation[i][1]-m*(formation[i] [3]);   	 
	   	 break;    	 
	   	 }
	     if(index<8){
	     	drawButton(null,x,y,mode-1);
	     	 g.setColor(textColor);
	     	    if(index>engine.levelStats[0][11]){
		     		 g.setColor(128,128,128);
	     		}
	     g.drawString(stageNames[index ],x,y+c-2,Graphics.HCENTER|Graphics.BOTTOM);
	  }
	   }
	   g.setClip(0,0, screenWidth, screenHeight);	
	   drawSoftKeys("ok","cancel");  
  } 
public void onNewGame(int content) {
	clearBackground(2); 
	 g.setColor(textColor);
    g.drawString("清除存档开始新游戏？",centerX,60,Graphics.HCENTER|Graphics.BOTTOM);   
	drawButton("是",centerX-30,110, (content==0?1:0));
	drawButton("否",centerX+30,110, (content==0?0:1));     
	drawSoftKeys("ok","cancel");  
  } 
public void onCost(int content) {
	clearBackground(2); 
	 g.setColor(textColor);
    g.drawString("您确定要离开?",centerX,60,Graphics.HCENTER|Graphics.BOTTOM);   
	drawButton("是",centerX-30,110, (content==0?1:0));
	drawButton("否",centerX+30,110, (content==0?0:1));     
	drawSoftKeys("ok","cancel");  
  } 

public void onPause() {
	 // Frees the splash and title images, which are not drawn again after those screens.
	 sprites[17]=null;
	 sprites[11]=null;
	 onReset();
	  } 

 /**
  * Hints a collection and lets other threads run; called around image loads and releases.
  */
 public void onReset() {
	    System.gc();
	    Thread.yield();
   }

public void onTarget(int content) {
	clearBackground(2); 
	 g.setColor(textColor);
	  drawButton(null,64,20,2);
	  g.drawString("死  斗",64,21,Graphics.HCENTER|Graphics.TOP);
    
    drawWrappedText(g,"源源不断的敌人！|考验你的生存能力！|获得称号会有属性奖励！",4,50,120,70,textColor);
 
    drawSoftKeys("ok","cancel");  
  } 

public void onEnd() {
	
	if(g==null ){return ;}
	 clearScreen();
  // Unlike onTick, the raw counter is passed, so the curtain starts falling at once.
  drawCurtain(sprites,counters[slot]);
  }

public void clearScreen() {
	
	g.setColor(0x0);
	g.fillRect(0, 0, screenWidth, screenHeight);
	
}

@Override
public void onMapLoad(int[][] content) {
	 if(g==null ){return ;}
	  
	int add=0;
	// During the first eight exitTimer steps, the battlefield is shaken vertically by
	// shakeOffsets.
	if(engine.exitTimer>=1&&engine.exitTimer<=8){
	   add=shakeOffsets[engine.exitTimer-1];	
	}
	// The battlefield starts below the HUD: 24 pixels plus hudHeight, viewOffsetY and the shake.
	drawStage(engine.viewOffsetX,add+engine.hudHeight+engine.viewOffsetY+24,content);
	
	 g.setColor(0x0);
	 // The HUD strip flashes while invincible for exitTimer 1..12: red when exitTimer%4 is 0 or 1
	 // and white when it is 2 or 3.
	 if(engine.exitTimer>=1&&engine.exitTimer<=12 &&engine.invincible){
		 g.setColor((engine.exitTimer%4<2?0xff0000:0xffffff));
	}
	 
    g.fillRect(0, 0, screenWidth, engine.playAreaHeight);
  
   drawCursor(0, 16, 124, 0);
   
   g.setColor(0xff0000);
   g.fillRect(30,110, 60, 4);
   // Health as a percent of max. Example: 150 of 600 gives 25%, a width of 15 of 60. The bar
   // flickers white on alternate half-steps once health falls below a fifth of max.
   drawBars(energyBars,engine.player.health*100/engine.player.maxHealth,0,
		   (engine.player.health<(engine.player.maxHealth/5)&&counters[slot]/2%2==0));
   
   g.setColor(0x888888);
   g.fillRect(30,119, 50, 4);
   // The rage bar flickers when the meter is full, on the opposite phase to the health flicker.
   drawBars(moraleBars,engine.rageMeter*100/engine.rageMax,0,
		   (engine.rageMeter==engine.rageMax&&counters[slot]/2%2==1));

   // opponent's status in the upper right corner
	if (engine.targetActor !=-1) {		
		
		drawButton(engine.actors[engine.targetActor].label, screenWidth-16, 20, 1);
		g.setColor(0xff0000);
		g.fillRect(40, 6, 60, 4);
		// Type 2 drains from the left, so the remaining health stays right-aligned.
		drawBars(healthBars,engine.actors[engine.targetActor].health
				*100/engine.actors[engine.targetActor].maxHealth,2,false
				);

		 g.setColor(0xffffff);
		 g.drawString(GameData.generalNames[engine.actors[engine.targetActor].nameIndex],100,24,Graphics.RIGHT|Graphics.BOTTOM);
	}		
	
	// Moves comboCount from 1 to 2 once a battle frame has been drawn with it; onGridUpdate leaves
	// it alone.
	if(engine.comboCount==1){
		engine.comboCount=2;		
	}
	g.setClip(0,0, screenWidth, screenHeight);	
}

/**
 * factor is a percent. Type 0 grows from the left and draws nothing at 0 or below. Type 1 fills
 * upward from the bottom. Any other type keeps the right part: with a length of 60 and factor 25,
 * it starts 45 pixels in and is 15 wide.
 */
private void drawBars(int[][] bars,int factor,int type,boolean flicker) {
	
	 for(int i=0;i<bars.length;i++){		 
		
		 if(flicker){
			 g.setColor(0xffffff);
		 }
		 else{
			 g.setColor(bars[i][0]);
		 }
		 if(type==0){
			 if(factor>0){
				 g.fillRect(bars[i][1],bars[i][2], bars[i][3]*(factor)/100, bars[i][4]);
			 }
		 }
		 else if(type==1) { 
		 g.fillRect(bars[i][1],bars[i][2]+(bars[i][4] -bars[i][4]*(factor)/100), 
				 bars[i][3], bars[i][4]*(factor)/100);
		 }
		 else{ 
		 g.fillRect(bars[i][1]+bars[i][3]*(100-factor)/100, bars[i][2], 
				 bars[i][3]-(bars[i][3]*(100-factor)/100), bars[i][4]);
		 }		
	 }
}


public void onGridUpdate(int[][] content) {
	 if(g==null ){return ;}
	  
		int add=0;
		if(engine.exitTimer>=1&&engine.exitTimer<=8){
		   add=shakeOffsets[engine.exitTimer-1];	
		}
		drawStage(engine.viewOffsetX,add+engine.hudHeight+engine.viewOffsetY+24,content);
		
		 g.setColor(0x0);
		 // Same battle screen as onMapLoad, except that the HUD flashes when player.camp is 10
		 // instead of when invincible.
		 if(engine.exitTimer>=1&&engine.exitTimer<=12 &&engine.player.camp==10){
			 g.setColor((engine.exitTimer%4<2?0xff0000:0xffffff));
		}
		 
	    g.fillRect(0, 0, screenWidth, engine.playAreaHeight);
	  
	   drawCursor(0, 16, 124, 0);
	   
	   g.setColor(0xff0000);
	   g.fillRect(30,110, 60, 4);
	   drawBars(energyBars,engine.player.health*100/engine.player.maxHealth,0,
			   (engine.player.health<(engine.player.maxHealth/5)&&counters[slot]/2%2==0));
	   
	   g.setColor(0x888888);
	   g.fillRect(30,119, 50, 4);
	   drawBars(moraleBars,engine.rageMeter*100/engine.rageMax,0,
			   (engine.rageMeter==engine.rageMax&&counters[slot]/2%2==1));

	   // opponent's status in the upper right corner
		if (engine.targetActor !=-1) {		
			
			drawButton(engine.actors[engine.targetActor].label, screenWidth-16, 20, 1);
			g.setColor(0xff0000);
			g.fillRect(40, 6, 60, 4);
			drawBars(healthBars,engine.actors[engine.targetActor].health
					*100/engine.actors[engine.targetActor].maxHealth,2,false
					);

			 g.setColor(0xffffff);
			 g.drawString(GameData.generalNames[engine.actors[engine.targetActor].nameIndex],100,24,Graphics.RIGHT|Graphics.BOTTOM);
		}		
		g.setClip(0,0, screenWidth, screenHeight);	
}

public void onAttack(int index) {		 
		
		sprites[index] =null;
		onReset();
	
}

public void onFinish() {
	   // The loop finishes its current pass before it sees the flag.
	   quit=true;
}

public void drawStage(int xoffset,int yoffset,int[][] map) {		 
	
	// The ground tile comes from resources 7 onward, chosen per map. In state 9 the arena table
	// chooses it instead.
	int main=7+engine.groundTypes[engine.mapIndex];
	if(engine.state==9){
		main=7+engine.arenaGroundTypes[engine.selectedWeapon];
	}
	
	for(int i=0;i<12;i++){
		
		// Twelve 16-pixel tiles scroll with xoffset%16; anchor 4|16 is LEFT|TOP. Example: xoffset
		// -20 gives -4, so tiles start at -4, 12, 28 and so on.
		g.drawImage(sprites[main][0],(xoffset%16)+i*16,yoffset,4|16);
		
	}	
	
	// While bossTimer is past 8, the screen flashes over the ground, and entries with a negative
	// kind are skipped.
	if(engine.bossTimer>8){		 
	    g.setColor((engine.bossTimer%4<2?0xffffff:0xff0000));
	    g.fillRect(0, 0, screenWidth, screenHeight);
	}
	  if(map!=null){	 
		  
	     for(int i=0;i<map.length;i++){	
	    	 if(engine.bossTimer>8 && map[i][0]<0){	    		 
	    		continue;	  
	    	 }	
	    	 
		    // Map rows hold: kind at 0, side at 1, animation at 2, action at 3, position at 4 and
		    // 5, direction at 7, frame at 8, and a second position at 9 and 10.
		    if(map[i][0]>=0&&map[i][0]<=11){
		    
		    	 drawUnit(map[i][0],map[i][3],map[i][7],map[i][4]+xoffset,map[i][5]+yoffset,map[i][1],map[i][2]);	
		      	 // Sides 3, 4 and 5 draw a second figure at the second position, using side 13
		      	 // when the player is mounted and 12 when not. It appears only for animations
		      	 // below 3 (mounted) or below 2.
		      	 if(map[i][1]==5||map[i][1]==4||map[i][1]==3){		    			
	     			int color=13;
		    			if(!engine.player.mounted){
		    				color=12;
		    			}
		    			if((color==13&&map[i][2]<3)||(color==12&&map[i][2]<2)){  
		    				
		      	   			drawUnit(map[i][0],map[i][3],map[i][7],map[i][9]+xoffset,map[i][10]+yoffset,color,map[i][2]);
		    			}
		      	   }		      	
		       }
		     else if(map[i][0]==-12){
		      // Kind -12 is a single image: slot from column 3, frame from column 8, anchored at
		      // bottom centre.
		      g.drawImage(sprites[map[i][3]][map[i][8]],map[i][4]+xoffset,map[i][5]+yoffset,Graphics.BOTTOM|Graphics.HCENTER);
		      }
	      }
	   }
}

private void drawUnit(int unitType,int action,int dir,int xx,int yy,int side,int anim) {
	int type=unitType;
	// A non-negative anim is looked up in GameData.frames; a negative one is used directly as the
	// frame id, negated.
	int animID=anim >= 0
	?GameData.frames[type][side][anim][0]:-anim;
	
	for(int k=0;k<engine.frameSprites[type][animID].length;k++){
      // Each frame part gives a sprite id, a side index, and an x and y offset. The id is turned
      // into a sprite slot and image through the unit class's tileSprites row.
      int id=engine.frameSprites[type][animID][k][0];	
      int row=engine.tileSprites[GameData.unitClass[type]][id][0];
	  int col=engine.tileSprites[GameData.unitClass[type]][id][5];
	  
	  int side3=engine.frameSprites[type][animID][k][1];
	   // In direction 1, the x offset is mirrored and the part's transform gains a horizontal flip
	   // through the XOR with offsets[1][0].
	   drawImage2(sprites[row][col],xx-(engine.frameSprites[type][animID][k][2]*offsets[dir][2]),yy+engine.frameSprites[type][animID][k][3],posTable[dir][side3],offsets[dir][0]^flipTable[side3]);
	}
}
protected void drawImage2(Image img, int x, int y, int anchor,int transform) {
	dg.drawImage(img,x,y,anchor,transform);
}

public void startThread() {
	new Thread(this).start();
} 
protected long now() {
	return System.currentTimeMillis();

	} 
protected void hideNotify() {
	// Hiding the canvas outside states 0, 1 and 7 moves the engine to state 7 and keeps the
	// previous state in bonusLevel. A second hide while in state 7 does not overwrite it.
	if(engine.state!=0&&
			engine.state!=1&&
			engine.state!=7){
		
		engine.bonusLevel=engine.state;
		engine.state=7;
	}
}
protected void showNotify() {
	}	


public void onSelect(int cnt) {
	clearBackground(2); 
	// The engine passes the selection offset by 10, so 10 highlights the first pause item.
	cnt=cnt-10;
	
	 g.setColor(textColor);
	 
    for(int i=0;i<pauseMenu.length;i++){
    drawButton(null,this.centerX,15+i*20,(i==cnt?3:2));  	 
    g.drawString(pauseMenu[i],centerX,17+i*20,Graphics.HCENTER|Graphics.TOP); 
	   }
    String[] hints={"濒死时怒气自动增加",
    		"多走动,别被围",
    		"不要吝啬无双攻击",
    		"重击不会被打断"         	
    };
    g.setColor(0xffffff);	 
  // Hints rotate with engine.focusIndex, wrapped to the four entries.
  g.drawString(hints[engine.focusIndex%(hints.length)],centerX,100,Graphics.HCENTER|Graphics.TOP); 
    
    drawSoftKeys("ok",""); 
  } 
  public void onPosition(int mode, int pos) {
	  
	clearBackground(3);
	
	g.setColor(textColor);
	if(mode==0){//campaign
	
	 // pos picks a numeral and a title together. pos 0 pairs the first numeral with the lowest
	 // title.
	 String[] mm={"九","八","七","六","五","四","三","二","一","极"};
    drawButton("",centerX,10,2);
    g.drawString(stageNames[engine.worldIndex],centerX,11,Graphics.HCENTER|Graphics.TOP);
    g.drawString("武将击破："+engine.recordStats[1]+"%",20,45,Graphics.LEFT|Graphics.BOTTOM);  
	g.drawString("杂兵击破："+engine.recordStats[2]+"%",20,65,Graphics.LEFT|Graphics.BOTTOM);  
	g.drawString("残余体力："+engine.recordStats[3]+"%",20,85,Graphics.LEFT|Graphics.BOTTOM);  
	String level=mm[pos]+"品"+titleNames[pos];
	drawOutlinedText(level,centerX-1,110,Graphics.HCENTER|Graphics.BOTTOM,0x880000,0xfeff01);
	
	}else if(mode==1){ //deathmatch
	 
	String[] mm={"六","五","四","三","二","一"};
    drawButton("",centerX,10,2);
  g.drawString("死斗模式",centerX,11,Graphics.HCENTER|Graphics.TOP);
    g.drawString("敌人击破："+engine.recordStats[1],20,45,Graphics.LEFT|Graphics.BOTTOM);  
	g.drawString("获得分数："+engine.recordStats[2],20,65,Graphics.LEFT|Graphics.BOTTOM);  
	String level=mm[pos]+"阶"+rankNames[pos];
	drawOutlinedText(level,centerX-1,110,Graphics.HCENTER|Graphics.BOTTOM,0x880000,0xfeff01);
	}
	
	// The continue prompt appears after ten counter steps, then blinks six on, six off.
	if(counters[slot]>10){
		if((counters[slot]/6)%2==0){
		g.setColor(0xffffff);	  
			g.drawString("按5键继续",centerX,screenHeight-2,Graphics.BOTTOM|Graphics.HCENTER);
		}
	}
  }
public void onDataLoad(int[] frameCounters) {
	  
	   // Stores the engine's own array, not a copy, so later counter changes are seen without
	   // another call.
	   counters=frameCounters;	
}

public void onBriefing(int content) {
	byte missionFlag=engine.missionFlag;
	clearScreen();
	clearBackground(3);
	g.setColor(0xff0000);
	String[] missions={"击败张宝、张梁、张角三兄弟。",
			"击败华雄、董卓。",
			"击败袁术！",
			"击败所有敌将。",
			"冲出敌军包围！（击败曹操）",
			"击败曹操！",
			"守住街亭，击败所有敌将！",
			"击败曹操！"};
	// The mission line is chosen by engine.worldIndex, from eight entries. drawDialog always spans
	// the screen width, whatever x and right values are passed.
	drawDialog(4,30,90,110,0,"任务："+missions[engine.worldIndex]);
	g.setColor(0xffffff);
	g.drawString("按5键继续",centerX,screenHeight-4,Graphics.HCENTER|Graphics.BOTTOM);
}

/**
 * Style 3 draws a 3-pixel border. Style 1 draws a 1-pixel border inset by one pixel. Other styles
 * only set the colour.
 */
void drawFrame(int x,int y,int width,int height,int color,int style) {
	g.setColor(color);
	if(style==3){
		g.fillRect(x,y,3,height);
		g.fillRect(x,y,width,3);
		g.fillRect(x,y+height-3,width,3);
		g.fillRect(x+width-3,y,3,height);
	}
	else if(style==1){
		g.fillRect(x+1,y+1,1,height-2);
		g.fillRect(x+1,y+1,width-2,1);
		g.fillRect(x+1,y+height-2,width-2,1);
		g.fillRect(x+width-2,y+1,1,height-2);
	}
}

public void onTitle() {
	if(g==null ){return ;}
	clearScreen();
	g.drawImage(sprites[11][0],0,0,Graphics.LEFT|Graphics.TOP);
	g.setColor(0xf5ad02);
	// The title prompt shows for five counter steps out of every twenty.
	if(counters[slot]/5%4==0){
		g.drawString("[user01分享]按5进入",centerX,60,Graphics.BOTTOM|Graphics.HCENTER);
	}
}

// draws text one character at a time; '|' starts a new line
void drawWrappedText(Graphics graphics,String text,int x,int y,int width,int height,int color) {
	// The width of a wide ideograph sets the cell size, with 12 used if the font reports 0.
	int charWidth=f.charWidth('国');
	if(charWidth==0){
		charWidth=12;
	}
	int lineHeight=f.getHeight();
	int perLine=width/charWidth;
	// Half the leftover width centres the grid of cells.
	int margin=width%charWidth/2;
	graphics.setColor(color);
	int skip=0;
	for(int i=0;i<text.length();i++){
		String ch=text.substring(i,i+1);
		if(!ch.equals("|")&&ch!=null){
			// Character i sits in cell i+skip: column (i+skip)%perLine, row (i+skip)/perLine.
			graphics.drawString(ch,x+margin+(skip+i)%perLine*charWidth,y+(lineHeight+1)*((skip+i)/perLine),Graphics.TOP|Graphics.LEFT);
		}
		else if((i+skip)%perLine!=0){
			// A '|' moves skip so the next character starts a new row. Example: with 10 cells per
			// line, "ab|c" puts '|' in cell 2, skip becomes 7, and 'c' lands in cell 10, which is
			// row 1, column 0.
			skip+=perLine-(i+skip)%perLine-1;
		}
		else{
			// A '|' already at the start of a row takes no cell.
			skip--;
		}
	}
}

/**
 * Decodes consecutive byte slices, one image per size. If any image fails, the whole result is
 * null.
 */
private Image[] createImages(byte[] data,int[] sizes) {
	Image[] images=new Image[sizes.length];
	int offset=0;
	try{
		for(int i=0;i<sizes.length;i++){
			images[i]=Image.createImage(data,offset,sizes[i]);
			offset+=sizes[i];
		}
		return images;
	}
	catch(Exception e){
		e.printStackTrace();
		return null;
	}
}

// resource bytes are stored shifted up by key
private byte[] readResource(int[] sizes,String path,int key) {
	// The bytes read are the sum of the packed image sizes.
	int total=0;
	for(int i=0;i<sizes.length;i++){
		total+=sizes[i];
	}
	byte[] data=new byte[total];
	try{
		InputStream in=getClass().getResourceAsStream(path);
		for(int i=0;i<total;i++){
			// Each stored byte is read and the key subtracted from it.
			data[i]=(byte)(in.read()-key);
		}
		in.close();
		return data;
	}
	catch(Exception e){
		e.printStackTrace();
		return null;
	}
}

private void drawDialog(int x,int top,int right,int bottom,int mode,String text) {
	int left=4;
	int rightEdge=screenWidth-4;
	if(mode==1){
		// In mode 1, top and bottom count 16-pixel rows above and below rowHeight. Example:
		// rowHeight 72, top 2 and bottom 1 give y values from 40 to 104.
		top=rowHeight-top*16;
		bottom=rowHeight+bottom*16+16;
	}
	int width=rightEdge-left;
	int height=bottom-top;
	// Three nested fills make a two-pixel border. Corner pieces from sprites[10] then cap the
	// edges, mirrored on the right.
	g.setColor(0xf3c06a);
	g.fillRect(left,top,width,height);
	g.setColor(0xbf7f01);
	g.fillRect(left+1,top+1,width-2,height-2);
	g.setColor(0x0);
	g.fillRect(left+2,top+2,width-4,height-4);
	g.drawImage(sprites[10][8],left-1,bottom+1,Graphics.LEFT|Graphics.BOTTOM);
	drawImage2(sprites[10][8],rightEdge+1,bottom+1,Graphics.RIGHT|Graphics.BOTTOM,DirectGraphics.FLIP_HORIZONTAL);
	g.drawImage(sprites[10][7],left-1,top-1,Graphics.LEFT|Graphics.TOP);
	drawImage2(sprites[10][7],rightEdge+1,top-1,Graphics.RIGHT|Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL);
	drawWrappedText(g,text,left+4,top+4,width-8,height-8,textColor);
}

/**
 * Mode 0 draws a plate with the label in textColor. Mode 1 draws the label in white with corner
 * brackets 9 pixels to each side. Mode 2 joins a plate and its mirror at xx. Mode 3 adds wider
 * brackets. Modes 2 and 3 don't draw content, and other modes draw nothing.
 */
public void drawButton(String content,int xx,int yy,int mode) {
	switch(mode){
	
	case 0:
	g.setColor(textColor);                                                                                                  
	g.drawImage(sprites[10][4], xx,yy, Graphics.HCENTER|Graphics.BOTTOM);	
    g.drawString(content, xx,yy-1, Graphics.HCENTER|Graphics.BOTTOM);
	break;
	case 1:
	g.setColor(0xffffff);
	g.drawImage(sprites[10][4], xx,yy, Graphics.HCENTER|Graphics.BOTTOM);	
    g.drawString(content, xx,yy-1, Graphics.HCENTER|Graphics.BOTTOM);
    g.drawImage(sprites[10][8], xx-9,yy+1, Graphics.LEFT|Graphics.BOTTOM);
    dg.drawImage(sprites[10][8], xx+9,yy+1, Graphics.RIGHT|Graphics.BOTTOM,DirectGraphics.FLIP_HORIZONTAL);
    
	g.drawImage(sprites[10][7], xx-9,yy-17, Graphics.LEFT|Graphics.TOP);
    dg.drawImage(sprites[10][7], xx+9,yy-17, Graphics.RIGHT|Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL);
	break;
	case 2:
	g.drawImage(sprites[10][3], xx,yy, Graphics.RIGHT|Graphics.TOP);	
	dg.drawImage(sprites[10][3], xx,yy, Graphics.LEFT|Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL);
	break;
	case 3:
	g.drawImage(sprites[10][3], xx, yy, Graphics.RIGHT|Graphics.TOP);	
	dg.drawImage(sprites[10][3], xx,yy,Graphics.LEFT|Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL);
    g.drawImage(sprites[10][8], xx-28,yy+17, Graphics.LEFT|Graphics.BOTTOM);
     dg.drawImage(sprites[10][8], xx+27,yy+17, Graphics.RIGHT|Graphics.BOTTOM,DirectGraphics.FLIP_HORIZONTAL);
	g.drawImage(sprites[10][7], xx-28,yy-1, Graphics.LEFT|Graphics.TOP);
     dg.drawImage(sprites[10][7], xx+27,yy-1, Graphics.RIGHT|Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL);
	break;
	
	}
}


public void drawOutlinedText(String text, int xx, int yy, int mode,
		int color, int color2) {
	// Drawing at four one-pixel offsets first leaves an outline behind the main text.
	g.setColor(color);
	g.drawString(text, xx-1, yy, mode);
	g.drawString(text, xx+1, yy, mode);
	g.drawString(text, xx, yy-1, mode);
	g.drawString(text, xx, yy+1, mode);
	g.setColor(color2);
	g.drawString(text, xx, yy, mode);
}
public void drawSoftKeys(String leftKey, String rightKey) {
     // Callers pass the literal "" to leave that corner's icon out.
     if(leftKey!=""){
     g.drawImage(sprites[10][5],0,screenHeight, Graphics.LEFT|Graphics.BOTTOM);
	 }
    if(rightKey!=""){
      g.drawImage(sprites[10][6],screenWidth,screenHeight, Graphics.RIGHT|Graphics.BOTTOM);
     }
}
public static Image copyImage(Image source, int targetOffsetx,int targetOffsety,int width, int height, Graphics g){
	 Image img=null;
	 try{
		  // A blank image of the target size; the source is drawn shifted by minus the region's
		  // origin, so the region lands at (0,0). It returns null if creation fails.
		  img=DirectUtils.createImage(width, height, 0x0);
		 Graphics gs=img.getGraphics();
		 gs.drawImage(source, -targetOffsetx, -targetOffsety, Graphics.LEFT|Graphics.TOP);
		 gs=null;
	 }
	  catch(Exception e){		  
		 e.printStackTrace();
	 }
	 
	  System.gc();
	  Thread.yield();
	  return img;
  }

public void drawSprites(int stage, short[][] slice, int xSpr, int ySpr) {
	
	for (int i = 0; i <slice.length; i++) {
		 // Each slice's transform column picks both the anchor (posTable row 0) and the flip
		 // (flipTable).
		 drawImage2(sprites[stage][slice[i][0]],xSpr+slice[i][2], ySpr+slice[i][3], posTable[0][slice[i][1]], flipTable[slice[i][1]]);	   
	}
}
public void drawCursor(int type,int xSpr,int ySpr,int dir) {
	
	 // A 16×16 box whose bottom centre is (xSpr, ySpr). Example: (16, 124) covers x 8..24 and y
	 // 108..124. The clip keeps the portrait inside the box.
	 g.setClip(xSpr-8,ySpr-16,16,16);
	 g.setColor(0x725e45);
	 g.fillRect(0, 0, screenWidth, screenHeight);
	drawSprites(GameData.unitClass[type], skillFrames[dir][type],xSpr,ySpr);
	g.setClip(0,0, screenWidth, screenHeight);
	g.setColor(0xffffff);
	g.drawRect(xSpr-8,ySpr-16,16,16);
}

public void clearBackground(int mode) {
	 if(g==null ){return ;}   	
     g.setColor(0x53402e);
	 g.fillRect(0, 0, screenWidth, screenHeight);
	 // Before resource 10 is loaded only the plain fill is drawn, which lets loading screens use
	 // this early.
	 if(sprites[10]==null){
	  return;
	 }

	 g.setColor(0x814f23);
	drawSprites(10,mapCells[0],0, 0);
}

public void onCreate(int total) {
	if(g==null ){return ;}
	// Same cut-off as onStateChange, so the percentage never goes past 100.
	if(counters[slot]-1>total){
		 return;  
		  }	
	clearScreen();
	g.setColor(0xffffff);
	g.drawString("数据载入中"+(((counters[slot]-1)*100)/total)+"%",centerX,screenHeight-45,Graphics.HCENTER|Graphics.BOTTOM);
}
  
}
