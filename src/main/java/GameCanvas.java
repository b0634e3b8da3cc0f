/*
 * Runs a maze game on a full-screen Nokia canvas. A thread in run() advances a state machine,
 * chosen by screen and by state, once per frame. It then requests a repaint and sleeps until
 * paint() clears repaintPending, and sleeps again to keep frames about 70 ms apart. keyPressed
 * turns device keys into internal codes in keyCode and sets inputPending; the loop reads both.
 * Nearly all state is static and shared with ResourceLoader, SoundManager and Actor. openList and
 * handleKey set the list geometry that paint() uses to draw menus, help, scores and dialogs, and
 * paint() draws only the parts whose redrawFlags entry is set.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas implements Runnable itself, so the same object is both the drawing surface and the
 * body of the game loop thread that showNotify starts.
 */
public class GameCanvas extends FullCanvas implements Runnable{
	
	//===================VARIABLES===================
    public Main midlet;

	//SCREEN VARIABLES
    public static short screenWidth;
	public static short screenHeight;
	public static short centerX;
	public static short centerY;
	public static Image splashImage;
	/**
	 * Offsets added to world pixel positions when drawing. They are 0 or negative and lie between
	 * screen size minus 156 and 0, so the 156 px maze area never scrolls past its edges.
	 */
	public static short scrollX;
    public static short scrollY;
  
    //camera position while panning or in free camera mode
    public static short cameraX;
    public static short cameraY;
    //camera limits
    public static short minX;
    public static short minY;
    public static short maxX;
    public static short maxY;
    
    //free camera mode
    public static boolean freeCamera;
    //intro pan around the maze is running
    public static boolean panning;
    
  	//intro pan speed
  	public static byte velocityX;
  	public static byte velocityY;

  	/**
  	 * Counts down from the level's pellet count as pellets are eaten. Reaching 0 sets levelCleared
  	 * and switches the other actors to mode 1.
  	 */
  	public static byte remainingPellets;
  	public static byte bonus;
  	
  	/**
  	 * 0 or 1. It is added to tile 55 to choose the exit cell image, and the level only finishes on
  	 * the exit cell once it is 1.
  	 */
  	public static byte levelCleared;
  	
  	/**
  	 * Shown on the results page as hitCount * 250. This class only resets it to 0 when a level
  	 * starts.
  	 */
  	public static byte hitCount;
  	/**
  	 * 0 while playing, 1 level finished on the exit tile, 2 life lost, 3 restart question from the
  	 * in-game menu, 4 game over, 5 game completed at level 100.
  	 */
  	public static byte endState;
  	
  	/**
  	 * Score of the current level only. ResourceLoader.score holds the running total, and the HUD
  	 * shows their sum.
  	 */
  	public static int score;
    /**
     * Decimal digits, most significant first, passed to ResourceLoader.drawDigits. Setting
     * livesDigits or totalDigits to null makes the gameplay frame rebuild them.
     */
    public static byte[] livesDigits;
    public static byte[] bonusDigits =  new byte[2];
    public static byte[] totalDigits;
    /**
     * One flag per theme (0..4). Once all five are set they are cleared together, so each theme is
     * used once per round.
     */
    public static byte[] usedThemes = new byte[5];
    /**
     * Four flags that default to 0, 1, 1, 1. Index 0 and index 1 are kept from both being 1 when
     * toggled. Index 2 picks between the score list and a text page. Index 3 adds the saved games
     * row to the play menu when it is 0.
     */
    public static byte[] settings;
  	
  	/**
  	 * Selects the branch of run(): 0 splash and loading, 1 main menu, 2 help, 3 exit question, 4
  	 * and 5 credits, 6 unloading before exit, 7 settings, 8 scores, 9 play menu, 10 in-game menu,
  	 * 11 gameplay, 12 end of life or level.
  	 */
  	public static short screen;
  	/**
  	 * Screen to go to when loading finishes, and the screen that sub menus return to: 1 main menu,
  	 * 10 in-game menu, 11 gameplay.
  	 */
  	public static short menuMode;
  	/**
  	 * Step counter inside the current screen. -1 builds the screen's list. Values 0 to 9 animate
  	 * its frame while keys are ignored, 10 waits for input, and 50 and above run follow-up
  	 * sequences such as saving or restarting.
  	 */
  	public static short state;
  	
  	/**
  	 * Main menu row. When it differs from lastSelected, paint redraws only those two rows, and
  	 * then copies selected into lastSelected.
  	 */
  	public static byte selected;
  	public static byte lastSelected;

	/**
	 * Rows of encoded text for the current list. Index 0 is never shown, so row n sits at index n.
	 * Byte 0 of a row is its x position, as the centring code writes (screenWidth - width) >> 1
	 * there.
	 */
	public static byte[][] menuItems;

	/**
	 * Encoded title and soft key labels drawn around the list. A null label hides its button, and
	 * handleKey then ignores that soft key.
	 */
	public static byte[] titleImage;
	public static byte[] leftLabel;
	public static byte[] rightLabel;
	
	//three colours per theme: fill, outer border, inner border
	public static final int[] palette = {
		0x14347C,
		0x64ACE0,
		0x40,
		0x7B0718,
		0xF36D8E,
		
		0x400000,
		0x0B5C00,
		0x74B646,
		0x2600
	};
	
	/**
	 * Colour set of the current list, 0 to 2 as passed to openList. It selects entries theme * 3
	 * to theme * 3 + 2 of palette.
	 */
	public static byte theme;
	
	//list layout
	public static byte layout;
	/**
	 * Height in pixels of the list area between the title and the buttons, and the y of the title
	 * bar. openList derives both from the row count and the screen height.
	 */
	public static short boardTop;
	public static short boardHeight;
	/**
	 * Whole 9 px rows that fit in boardHeight, which is also the page size for paging up and down.
	 */
	public static short rowsVisible;
	/**
	 * Selected row, counted from 1. When cursor equals lastCursor, paint redraws the whole page;
	 * otherwise it redraws only the old and new highlight.
	 */
	public static short cursor;
	public static short lastCursor;
	/**
	 * First row shown on the current page, counted from 1.
	 */
	public static short firstVisible;
	public static short listY;
	/**
	 * Remembers which row or sub screen led to the current screen. It is passed back to openList
	 * as the initial row, and in the play menu 2 means the name came from name entry and 3 from
	 * the saved list.
	 */
	public static short lastAction;
	//scroll bar step per page, 8 bit fixed point
	public static short rowStep;
	/**
	 * Top of the scroll bar thumb in the same 8 bit fixed point as rowStep, so the pixel offset is
	 * scrollOffset >> 8.
	 */
	public static short scrollOffset;
	/**
	 * 6 when a scroll bar is shown and 0 otherwise. It is subtracted from row widths so highlights
	 * stop before the bar.
	 */
	public static short narrow;
	/**
	 * Sub page within screens 2, 7 and 9: topic number in help, 10 + row in settings, 0 to 4 in
	 * the play menu.
	 */
	public static short subScreen; 
	
	//edit name
	public static byte[] nameBuffer;
	public static byte cursorPos;
	/**
	 * Current character code cycling through 32..57 in upper case, 58..83 in lower case, or 255
	 * for blank.
	 */
	public static int charValue;
	public static boolean upperCase;
	
	//save
	int savedScore;
	byte savedLives;
	byte savedLevel;
	byte savedTheme;
	byte savedSlot;
   	byte[] savedName;

	int tick = 0;
	String label = "";
	
	//metrics
	public static int fps;
	public static int frameCount;
	public static int fpsAccumulator;
	public static long lastFrameTime;
	public static long startTime;

	/**
	 * True while the level intro text is shown over the map; gameplay input and movement are
	 * skipped until it is closed.
	 */
	public static boolean cutscene;

	//thread
	Thread loopThread;
	
	//timing
	public static long timer;

	//boolean flags for paint
	public static boolean[] redrawFlags;

	//blinking / animation timing
	public static short blinkTick;
	public static short animTick;
	/**
	 * Set by run before repaint() and cleared at the end of paint, so the loop does not start the
	 * next frame before the current one is drawn.
	 */
	public static boolean repaintPending;
	/**
	 * While set, paint leaves the first visible list row to the name field instead of overwriting
	 * it with list text.
	 */
	public static boolean nameEntry;

	//input handling
	public static boolean inputPending = false;
	/**
	 * Only name entry sets keyHeld. After 125 ms the loop sets inputPending on every frame until
	 * keyReleased clears keyHeld.
	 */
	public static boolean keyHeld = false;
	public static long keyHeldSince;
	public static int keyCode;

	//settings check box icons: colour|count bytes followed by x|y, w|h rectangles
	public static final byte checkBoxIcons[] = {
		(byte)0x05,(byte)0x21,(byte)0x66,(byte)0x40,(byte)0x21,(byte)0x47,(byte)0x21,(byte)0x13,
		(byte)0x12,(byte)0x83,(byte)0x12,(byte)0x13,(byte)0x46,(byte)0x21,(byte)0x65,(byte)0x11,
		(byte)0x73,(byte)0x12,(byte)0x25,(byte)0x35,(byte)0x11,(byte)0x23,(byte)0x12,(byte)0x32,
		(byte)0x11,(byte)0x41,(byte)0x21,(byte)0x62,(byte)0x11,(byte)0x10,(byte)0x31,(byte)0x43,(byte)0x22};
	
	/**
	 * Run compares the selected label text, not its index, to choose the action, and the order
	 * here is the order on screen.
	 */
	public static final String[] menuLabels = {
		"START",
		"SCORES",
		"SETTINGS",
		"HELP",
		"EXIT",
	};
	
	//=============CONSTRUCTOR=========================
        
	public GameCanvas (Main midlet){  
		this.midlet = midlet;
		
		//SCREEN VARIABLES 
		screenWidth = 96;
		screenHeight = 65;
		// With the fixed size, centerX is 48 and centerY is 32.
		centerX = (short)(screenWidth >> 1);
		centerY = (short)(screenHeight >> 1);
	 
		// settings[0] starts at 0 and the other three at 1.
		settings = new byte[4];
		settings[1] = settings[2] = settings[3] = 1;

		// Twelve flags, one per drawable part; paint tests and clears them individually.
		redrawFlags = new boolean[12];

		// A failed image load or light call is ignored. splashImage then stays null, and paint
		// skips drawing it.
		try {
			splashImage = Image.createImage("/mobgames.png");
			DeviceControl.setLights(0, 100);
		} catch (Exception e) {}
			
		//first splash screen
		redrawFlags[0] = redrawFlags[1] = true;
		
		// menuMode 1 sends the loading sequence to the main menu, and state -3 makes the first
		// frame arm the splash timer.
		menuMode = 1;
		state = -3;
		
	}
	
	//==============MIDLET INTERFACE CONTROLS==============
	
	public void showNotify() {
		
		// Nothing happens if the loop thread is still running, so repeated show events do not
		// start a second loop.
		if (loopThread == null) {

			// A screen other than 0 that is not already rebuilding gets a redraw, or a rebuild,
			// for the returning display.
			if (screen != 0 && state != -1) {

				inputPending = false;
				
				// Resuming gameplay injects the free camera key with freeCamera false. The next
				// frame therefore switches to the free camera at the player's position, and the
				// game stays frozen until the key is pressed again. If the intro pan is still
				// running, the injected key only ends the pan.
				if (screen == 11) {
					freeCamera = false;
					keyCode = 65291;
					inputPending = true;
					SoundManager.playSound((byte)10);
				}

				else if (screen != 0){

					// Other screens repaint the map. The main menu redraws its labels; any other
					// screen goes back to state -1 and rebuilds its list from scratch.
					redrawFlags[3] = true;
					SoundManager.playSound((byte)9);
					
					//refresh menu labels
					if (screen == 1) {
						redrawFlags[5] = true;
					}
					else {
				
						state = -1;
						
					}
				}

				else {
					redrawFlags[0] = redrawFlags[2] = true;
				}
			}

			// Resetting the frame clock keeps the time spent hidden out of the first frame's delay
			// and fps count.
			lastFrameTime = System.currentTimeMillis();
			
			loopThread = new Thread(this);
			loopThread.start();
		}	

	}
	
	/**
	 * Stops sound and nulls loopThread; run ends once it sees at the next loop test that the field
	 * no longer matches its thread.
	 */
	public void hideNotify() {
		
		SoundManager.stopSound();
		
		//STOP MY THREAD
		loopThread = null;
	
	}
	
	/**
	 * Main loop: each pass runs one frame of screen logic under the canvas lock, frees list
	 * buffers if asked, waits for paint, sleeps for frame pacing and handles exit.
	 */
	public void run() {
		
		// The loop runs only while loopThread still refers to this thread; hideNotify replacing it
		// with null ends the loop.
		Thread thisThread = Thread.currentThread();
		// List buffers are freed after the switch, so logic later in the same frame can still read
		// menuItems and the labels.
		boolean freeListBuffers = false;
		boolean exitRequested = false;
		long currentTime;
		
		lastFrameTime = System.currentTimeMillis(); 
		
		while (thisThread == loopThread) {
			
			try{
		
				synchronized(this){

					//repeat a held key after 125 ms
					if (keyHeld == true){

						// For a held name entry key this turns one press into one character step
						// per frame once 125 ms have passed.
						if ((System.currentTimeMillis() - keyHeldSince) > 125){
							inputPending = true;
						}
					}

					switch (screen) {
					
					//splash screens and loading
					case 0:
						
						switch (state) {
					
						// Three splash images, each shown for 2 seconds: -3 arms the timer, -2
						// loads the second image and -1 loads the game splash.
						case -3:
							timer = System.currentTimeMillis() + 2 * 1000;
							state++;
							break;
				
						case -2:
							if (timer < System.currentTimeMillis()) {
							
								//second splash screen
								try{splashImage = Image.createImage("/nmc.png");}catch (Exception e) {}
						
								timer = System.currentTimeMillis() + 2 * 1000;
								redrawFlags[0] = redrawFlags[1] = true;
								state++;
					
							}
							break;
						
						case -1:
                               				
							if (timer < System.currentTimeMillis()) {
					
								//game splash screen
								try{splashImage = Image.createImage("/splash.png");}catch (Exception e) {}
						
								timer = 0;
								redrawFlags[0] = redrawFlags[1] = true;
								state++;
							}
							break;
						
						case 0:
							// Loading tasks run in a chain: 5, 0, 1, 2, then 3 for gameplay or 4
							// for other targets. Each one starts only after taskDone shows the
							// previous one finished.
							ResourceLoader.startTask((byte)5);
							state++;
							break;
				
						case 1:
							if (ResourceLoader.taskDone[5]) {	
								ResourceLoader.startTask((byte)0);
								state++;
							}
							break;
							
						case 2:
							if (ResourceLoader.taskDone[0]) {
								ResourceLoader.startTask((byte)1);
								state++;
							}
							break;
				
						case 3:
							if (ResourceLoader.taskDone[1]) {
								ResourceLoader.startTask((byte) 2);	
								state++;
							}
							break;
							
						case 4:
							if (ResourceLoader.taskDone[2]) {	

								if (menuMode == 11) ResourceLoader.startTask((byte)3);
								
								else ResourceLoader.startTask((byte)4);
								
								state++;
								
							}
							break;
							
						case 5:
							if ((menuMode == 11 && ResourceLoader.taskDone[3]) || (menuMode != 11 && ResourceLoader.taskDone[4])) {	
									
								// 90 px is the full loading bar width.
								animTick = 90;
								redrawFlags[2] = true;
								state++;

							}
							break;
							
						case 6:
							
							//clear image
							splashImage = null;
							
							//entering a level: prepare the intro text
							if (menuMode == 11) {
								
								levelCleared = 0;
		
								SoundManager.playSound((byte)10);
	
								if (ResourceLoader.currentLevel < 7) {
								
									// Levels 1 to 6 map to intro text rows 23 to 26: level 1 uses
									// 23, levels 2, 4 and 5 use 24, level 3 uses 25 and level 6
									// uses 26.
									int index = ResourceLoader.currentLevel - 1;
									if (ResourceLoader.currentLevel == 4 || ResourceLoader.currentLevel == 5) index = 1;
									else if (ResourceLoader.currentLevel == 6) index = 3;
									
									// Row 0 of each source is its title and is skipped, so with 5
									// level rows and 4 common rows the array has 8 entries.
									// Entries 1 to 4 hold level text and 5 to 7 hold common rows 1
									// to 3.
									menuItems = new byte[ResourceLoader.tileRows[23 + index].length + ResourceLoader.tileRows[27].length - 1][]; 

									for (int i = 1; i <  ResourceLoader.tileRows[23 + index].length; i++) {

										menuItems[i] = ResourceLoader.tileRows[23 + index][i]; 
										
									}

									//common text after the level text
									int pos = ResourceLoader.tileRows[23 + index].length;
									
									// pos is the level text length, so common row 1 lands right
									// after the last level row.
									for (int i = pos; i < ResourceLoader.tileRows[23 + index].length + ResourceLoader.tileRows[27].length - 1; i++) {

										menuItems[i] = ResourceLoader.tileRows[27][i-pos+1]; 
										
									}
									
									// The title always comes from row 23, whichever level text was
									// chosen.
									openList(null, ResourceLoader.tileRows[23][0], ResourceLoader.tileRows[17][9], null, (byte)4, (byte)2, (short)0);

									cutscene = true;
									
								}
								
							}
							
							//camera limits: the camera follows the player only between these
							minX = (short)((screenWidth - 12) >> 1);
							minY = (short)((screenHeight - 12) >> 1); 

							maxX = (short)(156 - minX - 12);
							maxY = (short)(156 - minY - 12);

							// Example: pixelX 60 gives scrollX = 42 - 60 = -18; pixelX 110 is past
							// maxX 102 and gives 96 - 156 = -60, the rightmost scroll.
							if (ResourceLoader.player.pixelX <= minX)  {
							
								scrollX = 0; 
						
							} 
							
							else if (ResourceLoader.player.pixelX > maxX) {

								scrollX = (short)(screenWidth - 156);

							} 
							
							else {

								scrollX = (short)(minX - ResourceLoader.player.pixelX);

							}
							
							//the same for y
							if (ResourceLoader.player.pixelY <= minY)  {
							
								scrollY = 0;
						
							} else if (ResourceLoader.player.pixelY > maxY) {

								scrollY = (short)(screenHeight - 156);

							} 
							
							else {

								scrollY = (short)(minY - ResourceLoader.player.pixelY);

							}

							// The pan starts from the player's position.
							cameraX =  ResourceLoader.player.pixelX;
							cameraY =  ResourceLoader.player.pixelY;
							
							// Both flags set make gameplay skip player movement and show the HUD
							// while the camera circles the maze.
							panning = true;
							freeCamera = true;
							
							//start the pan to the right
							velocityX = 8;
							velocityY = 0;
							
							animTick = 0x00;
							
							//init gameplay vars
							remainingPellets = (byte)ResourceLoader.pelletIndices.length;
							hitCount = 0x00;
							endState = 0x00;
							
							levelCleared = 0x00;
							bonus = 0x00;
							
							score = 0;

							ResourceLoader.floatingActor = null;

							//redraw everything
							redrawFlags[3] = true;

							// The loading screen hands over to menuMode with state 0, so menus
							// that need no rebuild can draw at once.
							state = 0;		
							screen = menuMode;

							// The second credits screen (5) starts one step earlier, at state -1,
							// so it builds its list.
							if (menuMode == 5) {
								
								state--;
								lastAction = 0x01;
								break;

							}

							//SHOW MAIN MENU
							if (menuMode == 1) {
													
								redrawFlags[5] = true;
								SoundManager.playSound((byte)9);
								break;
									
							}

							// Gameplay starts at state -1 so that the intro list, if prepared
							// above, runs its frame animation.
							if (menuMode == 11) {
								
								state = -1;
									
							}
								
							break;
							
						default:
							break;
							
						}
						
						break;
					
					//main menu
					case 1:
						
						if (inputPending) {
						
							switch (keyCode) {
							
							//ENTER
							case 65280:
							// The left soft key or star and the fire key both act as select here.
							case 65286:

								menuMode = 1;
									
								//START
								if (menuLabels[selected].equals("START")) {

									state = -1;
									screen = 9;
									subScreen = 0;
									lastAction = 0x01;

								} 
								
								//SCORES
								else if (menuLabels[selected].equals("SCORES")) {
									
									state = -1;
									screen = 8;
									
								} 
								
								//CONFIG
								else if (menuLabels[selected].equals("SETTINGS")) {

									subScreen = 10;
									state = -1;
									screen = 7;
									lastAction = 0x01;
										
								} 
								
								//HELP
								else if (menuLabels[selected].equals("HELP")) {

									subScreen = 0;
									state = -1;
									screen = 2;
									lastAction = 0x01;

								} 
								
								//END
								else if (menuLabels[selected].equals("EXIT")) {

									// State -2 reaches -1 one frame later through the state < 10
									// branch of screen 3, and the dialog then builds.
									state = -2;
									screen = 3;

								}

								break;
							
							//DOWN
							case 65288:
			
								// Moving past the last row wraps to the first, and moving up from
								// the first wraps to the last.
								if (++selected == menuLabels.length) {

									selected = 0x00;

								}
								
								//REDRAW TEXT
								redrawFlags[5] = true;
								SoundManager.playSound((byte)0);
								break;
							
							//UP
							case 65290:
				
								if (--selected < 0) {
								
									selected = (byte)(menuLabels.length - 1);
								
								}
								
								redrawFlags[5] = true;
								SoundManager.playSound((byte)0);
								break;
								
							default:
								break;
							
							} 
							
							inputPending = false;
						}
						
						break;
					
					//help
					case 2:
						
						//INIT
						if (state == -1) {
							
							//help topics list
							if (subScreen == 0) {

								// Nine entries: index 0 unused and eight topic titles taken from
								// row 0 of text rows 0 to 7.
								menuItems = new byte[9][];
								
								for (int i = 0; i < 8; i++) menuItems[i + 1] = ResourceLoader.tileRows[i][0];
								
								// lastAction preselects the topic viewed last, so returning from a
								// topic keeps the cursor there.
								openList(null, ResourceLoader.tileRows[17][22], ResourceLoader.tileRows[17][7], ResourceLoader.tileRows[17][10], (byte)3, (byte)0, lastAction);

							} 
							
							//topic text
							else {

								// subScreen 1 to 8 shows text row subScreen - 1 as pages, with
								// only a right button to go back.
								openList(ResourceLoader.tileRows[subScreen - 1], ResourceLoader.tileRows[subScreen - 1][0], null, ResourceLoader.tileRows[17][10], (byte)4, (byte)0, (short)0);
	
							}
							
							state++;
							
							redrawFlags[6] = true;

						} 
						
						//frame animation, input ignored
						else if (state < 10) {

							// The counter runs the list frame animation up to 10 while any key
							// presses are dropped.
							state++;
							inputPending = false;
							
						} 
						
						else if (inputPending) {
						
							//-2 when nothing was chosen
							int newState = handleKey(keyCode);
							
							// Select returns the cursor row as the topic number, so topic n opens
							// subScreen n.
							if (newState == 65280)  newState = cursor;
								
							else if (newState == 65281) { 
							
								//EXIT
								if (subScreen == 0) {

									// The list buffers are freed after this frame's logic.
									freeListBuffers = true;
									lastAction = 0x01;
									state = 0;
									redrawFlags[3] = true;
									screen = menuMode;
									
									// Returning to the in-game menu rebuilds it with lastAction 4,
									// which preselects its help row.
									if (menuMode == 1) redrawFlags[5] = true;
									
									else {
										
										state--;
										lastAction = 0x04;
									}
									
									newState = -2; 
								
								} 
								
								//BACK
								else  newState = 0x00;

							}

							// newState is now 0 to go back to the topic list or a topic number; -2
							// means nothing was chosen or the screen was left.
							if (newState > -2) {
							
								// Rebuilds with the new subScreen. Coming from the topic list, the
								// chosen topic is remembered in lastAction for when the list is
								// shown again.
								state = -1;
								
								//remember the selected topic
								if (subScreen == 0) lastAction = (short)newState;
								
								subScreen = (short)newState;
								
								redrawFlags[3] = true;
								
								if (menuMode == 1) redrawFlags[5] = true;

							}
							
						}
					
					break;
					
					//exit question / credits
					case 3:
					case 4:
					case 5:
						
						//INIT
						if (state == -1) {
							
							if  (screen == 3) {

								// The exit question uses text row 8 with both buttons.
								openList(ResourceLoader.tileRows[8], ResourceLoader.tileRows[8][0], ResourceLoader.tileRows[17][8], ResourceLoader.tileRows[17][11], (byte)4, (byte)1, (short)0);

							} 
							
							//CREDITS
							else {

								//center the name rows
								ResourceLoader.tileRows[9][1][0] = (byte)((screenWidth - ResourceLoader.textWidth(ResourceLoader.tileRows[9][1], 1, 0)) >> 1);
								ResourceLoader.tileRows[9][2][0] = (byte)((screenWidth - ResourceLoader.textWidth(ResourceLoader.tileRows[9][2], 1, 0)) >> 1);
								ResourceLoader.tileRows[9][3][0] = (byte)((screenWidth - ResourceLoader.textWidth(ResourceLoader.tileRows[9][3], 1, 0)) >> 1);
								ResourceLoader.tileRows[9][4][0] = (byte)((screenWidth - ResourceLoader.textWidth(ResourceLoader.tileRows[9][4], 1, 0)) >> 1);

								// Credits rows are 7 long, or 7 plus the length of text row 28 on
								// screen 5. The names go at len - 6, len - 4, len - 3 and len - 1,
								// so the remaining slots stay empty as spacing. With len 7 the
								// names fill rows 1, 3, 4 and 6.
								int len = 7;
								
								if (screen == 5) len += ResourceLoader.tileRows[28].length;
								
								menuItems = new byte[len][]; 
							
								if (screen == 5) {

									for (int i = 1; i <  ResourceLoader.tileRows[28].length; i++) menuItems[i] = ResourceLoader.tileRows[28][i];
									
								}
								
								//names after the text
								menuItems[len - 6] = ResourceLoader.tileRows[9][1];
								// Byte 0 of these shared name rows was just rewritten above to
								// centre them.
								menuItems[len - 4] = ResourceLoader.tileRows[9][2];
								menuItems[len - 3] = ResourceLoader.tileRows[9][3];
								menuItems[len - 1] = ResourceLoader.tileRows[9][4];

								//TITLE
								byte[] title =  ResourceLoader.tileRows[9][0];
								
								if (screen == 5) title =   ResourceLoader.tileRows[28][0];
								
								openList(null, title, ResourceLoader.tileRows[17][9], null, (byte)4, (byte)2, (short)0);
		
							}
							
							state++;

							//DRAW MENU BUTTONS
							redrawFlags[6] = true;

                    		}
                    		
                    		else if (state < 10) {

							state++;
							inputPending = false;

						} 
						
						//back to the loading screen and main menu
						else if (state == 100) {

							// Returns to the main menu through the loading screen at state 3,
							// which waits for task 1 and then runs task 2 and task 4. Flag 11
							// shows its message over the bar.
							menuMode = 1;
							
							screen = 0;
							state = 3;

							animTick = 0x05;

							redrawFlags[2] = true;
							redrawFlags[11] = true;
					
							freeCamera = false;
							
							ResourceLoader.startTask((byte) 1);	
							
							freeListBuffers = true;
							
						} 
						
						else if (inputPending) {
						
							int newState = handleKey(keyCode);
							
							if (newState == 65280) {
								
								// Confirm leads from the exit question to the credits when asked
								// from the main menu, or back to the main menu through loading
								// (state 100) when asked in game. Confirm on the credits starts
								// unloading, and confirm on screen 5 returns to the main menu.
								state = -1;
								
								redrawFlags[3] = true;

								if (screen == 3) {
									
									if (menuMode == 1) screen = 4;
									
									else state = 100;
									
								} else if (screen == 4) {

									animTick = 0x00;

									//start unloading and exit
									screen = 6;
									redrawFlags[8] = true;

								} else if (screen == 5) {
									
									state = 0;
	
									redrawFlags[5] = true;

									screen = 1;

								}
								
							} else if(newState == 65281) {

								if (screen == 3) {
	
									freeListBuffers = true;
									
									redrawFlags[3] = true;
									
									//RETURN 2 PREVIOUS SCREEN
									screen = menuMode;
									state = 0;
									
									if (menuMode == 1) redrawFlags[5] = true;
									
									else {
										
										state--;
										// lastAction 5 preselects the exit row when the in-game
										// menu is rebuilt.
										lastAction = 0x05; 
										
									}
								}

							}
							
						}

						break;
					
					//release resources before exit
					case 6:
						
						// Unloading is spread over frames: each state drops one group of
						// references, the bar grows by 10 px and System.gc() runs.
						if (state == -1) {
							
							// Start of unloading, used to keep the closing screen up for at least
							// 2 seconds.
							startTime = System.currentTimeMillis();

							ResourceLoader.playerName = null;
							ResourceLoader.encodedText = null;

							ResourceLoader.otherIndices = null;
							ResourceLoader.shotIndices = null;
							ResourceLoader.blockIndices = null;
							
							ResourceLoader.progressSave = null;
							ResourceLoader.slotSave = null;
							ResourceLoader.mapFlags = null;
							ResourceLoader.levelMap = null;
							ResourceLoader.tileRecords = null;
							ResourceLoader.palette = null;

                        		} 
                        		
                        		else if (state == 0) {

							ResourceLoader.taskDone = null;
							ResourceLoader.pixelData = null;
							ResourceLoader.tileIndices = null;
							ResourceLoader.neededImages = null;
							ResourceLoader.tiles = null;
							ResourceLoader.floatingActor = null;
							ResourceLoader.player = null;
							ResourceLoader.tileRows = null;
							ResourceLoader.saveSlot = 0x00;
							
						} 
                        		
                        		else if (state == 1) {
                        		
							for (int  i = 0; i < ResourceLoader.images.length; i++)
				                        	ResourceLoader.images[i] = null;
				                
				                ResourceLoader.images = null;
							
						} 
                        		
                        		else if (state == 2) {
                        		
							Main.resourceLoader = null;
							
							settings = null;
							
						} 
                        		
                        		//request app exit
                        		else if (state == 8) {

				    			// 80 plus the 10 added below gives a full 90 px bar for the last
				    			// frame.
				    			animTick = 0x50;
				    			
                        			exitRequested = true;

                        		}

                        		//FILL LOADING BAR
                        		state++;
                        		animTick += 0x0a;
                        		redrawFlags[2] = true;
                        		
                        		System.gc();
                        		
						break;
						
					//settings
					case 7:
						
                                    		// subScreen 10 is the settings list. 11 and 12 are on
                                    		// or off pages. For 13 and 14, an info page with only
                                    		// the right button is shown when that setting is
                                    		// already 1, and a question with both buttons
                                    		// otherwise.
                                    		if (state == -1) {
							
							//settings list
							if (subScreen == 10) {
							
								// From the in-game menu the list is 3 entries long, so only the
								// first two settings are offered.
								int len = 5;
								
								if (menuMode == 10)  len -= 2;

								menuItems = new byte[len][]; 
							
								// Rows are copied so that setting byte 0 to 17, an x position
								// leaving room for the check box, does not change the shared text
								// rows.
								for (int i = 10; i < 10 + len - 1; i++) {

									menuItems[i + 1 - 10] = new byte[(ResourceLoader.tileRows[i][0]).length]; 
									
									System.arraycopy(ResourceLoader.tileRows[i][0], 0, menuItems[i + 1 - 10], 0, ResourceLoader.tileRows[i][0].length);
									
									menuItems[i + 1 - 10][0] = 17;

								}

								openList(null, ResourceLoader.tileRows[17][21], ResourceLoader.tileRows[17][7], ResourceLoader.tileRows[17][10], (byte)3, (byte)0, lastAction);

							}
							
							else if (subScreen - 10 < 3) {
						
								// subScreen 11 and 12 show texts 10 and 11, with row 2 set to the
								// on or off text of settings[subScreen - 11]. This changes the
								// shared tileRows row.
								menuItems = ResourceLoader.tileRows[subScreen - 1];
								
								//center the title
								int len = ResourceLoader.textWidth(menuItems[1], 0, 0);
								menuItems[1][0] = (byte)((screenWidth - len) >> 1);
								
								if (settings[subScreen - 1 - 10] == 1) menuItems[2] = ResourceLoader.tileRows[17][12];

								else menuItems[2] = ResourceLoader.tileRows[17][13];

								openList(ResourceLoader.tileRows[subScreen - 1], ResourceLoader.tileRows[subScreen - 1][0], ResourceLoader.tileRows[17][8], ResourceLoader.tileRows[17][11], (byte)4, (byte)2, (short)0);

							} 
							
							else if (settings[subScreen - 10 - 1] == 1) openList(ResourceLoader.tileRows[subScreen + 1], ResourceLoader.tileRows[subScreen - 1][0], null, ResourceLoader.tileRows[17][10], (byte)4, (byte)1, (short)0);

							else openList(ResourceLoader.tileRows[subScreen - 1], ResourceLoader.tileRows[subScreen - 1][0], ResourceLoader.tileRows[17][8], ResourceLoader.tileRows[17][11], (byte)4, (byte)1, (short)0);

							redrawFlags[6] = true;
							state++;
                        		
						}
                        
						else if (state < 10) {
							
							state++;
							inputPending = false;

						} 
					
						else if (inputPending) {
						
							int newState = handleKey(keyCode);

							if (newState == 65280) {

								//toggle the selected setting
								if (subScreen != 10) {

									// lastAction holds the chosen settings row, so row n toggles
									// settings[n - 1]; abs(x - 1) swaps 0 and 1.
									settings[lastAction - 1] = (byte)Math.abs(settings[lastAction - 1] - 1);
									
									// Turning index 1 on clears index 0. Turning index 0 on clears
									// index 1 and plays sound 9, and turning it off stops sound.
									if (lastAction - 1 == 1 && settings[1] == 1) {
	
										settings[0] = 0x00;
										SoundManager.playSound((byte)0);
										
									}
									
									if (lastAction - 1 == 0) {
									
										if (settings[0] == 1) {
											settings[1] = 0x00;
											SoundManager.playSound((byte)9);
										}
										else SoundManager.stopSound();
				
									}

									newState = 0x00;
                                        	
									// Confirming subScreen 13 starts task 9.
									if (subScreen == 13) {

										ResourceLoader.startTask((byte)9);
	
									}	
	
									if (subScreen == 14) {
	
										ResourceLoader.startTask((byte) 10);
										
										// The loop spins until task 10 reports done, so task 6
										// starts only after it.
										while (!ResourceLoader.taskDone[10]) {}
										
										ResourceLoader.startTask((byte) 6);
	
									}	

								}

								else  newState = cursor;
                        
							} else if (newState == 65281) {

								//EXIT SETTINGS MENU
								if (subScreen == 10) {

									// Task 6 runs whenever the settings list is left.
									ResourceLoader.startTask((byte) 6);	

                           	 					freeListBuffers = true;
                           	
                           	 					lastAction = 0x01;
                           	
                           	 					state = 0;

    									redrawFlags[3] = true;

	                           			screen = menuMode;

	                           			if (menuMode == 1) redrawFlags[5] = true;
                           	 				
									else {

	                           	        		state--;
	                           	        		subScreen = 0x00;
	                           	        		lastAction = 0x03;

									}
									
									newState = -2;
                           	 				
                           	 			} 
									
                                 				else  newState = 0x00;

							}

							// 0 rebuilds the settings list; a row number n opens subScreen 10 + n.
							if (newState > -2) {

								state = -1;
								
								//remember the selected setting
								if (subScreen == 10)  lastAction = (short)newState;
								
								subScreen = (short)(10 + newState);

	    							redrawFlags[3] = true;
	    							
								if (menuMode == 1)  redrawFlags[5] = true;

                            		}
                        
					}
                        
                     break;
                        
				//scores
				case  8:
					
					 if (state == -1) {
                  
					 	// The score list is built from slotSave only when settings[2] is not 1;
					 	// otherwise text row 14 is shown.
					 	if (settings[2] != 1) {
					
							int count = 0;
							
							// Counting stops at the first entry whose first byte is 0, and each
							// entry needs 4 rows: name, score, level and a gap.
							for (int slotIndex = 0; slotIndex < ResourceLoader.slotSave.length && ResourceLoader.slotSave[slotIndex] != 0x00; slotIndex += ResourceLoader.slotSize) count += 4;
					
							// With 2 entries the array has 8 slots: rows 1 to 3 and 5 to 7 are
							// filled, 4 stays empty, and the second entry's gap would fall past
							// the end.
							menuItems = new byte[count][];
							
							int pos = 1;
							int slotIndex = 0;
			  	  	  
							// Each entry is read as 8 name bytes, a 4-byte big-endian score and 1
							// level byte, and slotIndex moves past exactly those bytes.
							while (slotIndex < ResourceLoader.slotSave.length && ResourceLoader.slotSave[slotIndex] != 0x00) {

		               				//name
		               				menuItems[pos] = new byte[17]; 
		               				// The label row supplies 8 bytes including its own byte 0; -1
		               				// separates the label from the 8 name bytes copied after it.
		               				System.arraycopy(ResourceLoader.tileRows[17][1], 0, menuItems[pos], 0, 8);
		               				menuItems[pos][8] = -1;
		               				System.arraycopy(ResourceLoader.slotSave, slotIndex, menuItems[pos++], 9, 8);

		               				slotIndex += 8;
		               				
		               				//score
		               				ResourceLoader.textWidth("" + (((ResourceLoader.slotSave[slotIndex++] & 0xff) << 24) +
		                   			((ResourceLoader.slotSave[slotIndex++] & 0xff) << 16) +
		                   			((ResourceLoader.slotSave[slotIndex++] & 0xff) << 8) +
		                   			(ResourceLoader.slotSave[slotIndex++] & 0xff)), 0, 0);

		               				// The textWidth call above encodes the number into
		               				// ResourceLoader.encodedText, which is then appended after the
		               				// 8 label bytes and a -1.
		               				menuItems[pos] = new byte[9 + ResourceLoader.encodedText.length]; 
		               				System.arraycopy(ResourceLoader.tileRows[17][2], 0, menuItems[pos], 0, 8);
		               				menuItems[pos][8] = -1;
		               				System.arraycopy(ResourceLoader.encodedText, 0, menuItems[pos++], 9, ResourceLoader.encodedText.length);

		               				//level, 99 means finished
		               				if (ResourceLoader.slotSave[slotIndex++] == 99) menuItems[pos] = ResourceLoader.tileRows[17][6];

		                			else {
											
		                   				// The level byte is masked with 0xff so values above 127
		                   				// still print as positive.
		                   				ResourceLoader.textWidth("" + (ResourceLoader.slotSave[slotIndex - 1] & 0xff), 0, 0);

		                   				menuItems[pos] = new byte[8 + ResourceLoader.encodedText.length]; 
		                   				System.arraycopy(ResourceLoader.tileRows[17][3], 0, menuItems[pos], 0, 7);
		                   				menuItems[pos][7] = -1;
		                   				System.arraycopy(ResourceLoader.encodedText, 0, menuItems[pos], 8, ResourceLoader.encodedText.length);
		                   
		                		}
                                        
		               				//leave an empty row between entries
		               				pos += 2;

		            			}
                            
		                    	System.gc();
                            
			  	  	} 
					
			  	  	else menuItems = ResourceLoader.tileRows[14];
                        
					byte[] leftArt = null;
					byte[] rightArt = null;
					
					// Coming from the main menu (endState 0) only the right button is shown; after
					// a game ends only the left one is.
					if (endState == 0) rightArt = ResourceLoader.tileRows[17][10];
					
					else leftArt = ResourceLoader.tileRows[17][9];

					// Each entry takes 4 rows, so entry k's name row is 1 + 4k;
					// ResourceLoader.slotIndex 2 preselects row 9.
					openList(null, ResourceLoader.tileRows[14][0], leftArt, rightArt, (byte)4, (byte)0, (short)(0x01 + (ResourceLoader.slotIndex * 4)));

					redrawFlags[6] = true;
					state++;

				} 

                    	else if (state < 10) {
					
				 	state++;
					inputPending = false;

				 } else if (inputPending) {
 
					// handleKey runs first in every case; the right soft key only counts while a
					// right label is shown.
					if (handleKey(keyCode) == 65281 && rightLabel != null) {
                            
						freeListBuffers = true;
                             
						state = 0;
						redrawFlags[3] = true;
	    					redrawFlags[5] = true;
                                      
						//MAIN MENU
						screen = 1;

					} else if (keyCode == 65280 && leftLabel != null) {

						freeListBuffers = true;
						redrawFlags[3] = true;
                             
						// Only after game over does the left key lead on: to the exit path when
						// the scores came from the main menu, otherwise to the continue screen of
						// the play menu.
						if (endState == 4) {

						 	if (menuMode == 1) {

							  	 state = 100;
							  	 screen = 3;
                                        
                                 	  } else {

                                        		state = -1;
                                        		screen = 9;
                                       	 		subScreen = 0x01;

					 		}
                            		}
                        	}
                    	}

				break;
					
				//PLAY MENU
                    	case 9:
                    		
					 if (state == -1) {
                            		
						if  (subScreen == 0) {
                            	
                                 		// len starts at 2 for the unused index 0 plus the new game
                                 		// row; the continue row and the saved games row each add
                                 		// one.
                                 		int len = 2;
                                 		
                                 		int pos = 1;
                                 		
                                 		if (settings[3] == 0) len++;
                                 		//CONTINUE BUTTON
                                 		if (ResourceLoader.saveSlot != 0x00) len++;
                            
                                 		menuItems = new byte[len][];
                         
                                 		// Continue comes first when a save slot is in use, then
                                 		// New, then the saved games row.
                                 		if (ResourceLoader.saveSlot != 0x00) menuItems[pos++] = ResourceLoader.tileRows[17][15];
                                
                                 		//NEW BUTTON
                         		menuItems[pos++] = ResourceLoader.tileRows[17][14];
							
                         		if (settings[3] == 0) menuItems[pos++] = ResourceLoader.tileRows[15][0];

                         		// A String title makes openList encode and centre it.
                         		openList(null, "START", ResourceLoader.tileRows[17][7], ResourceLoader.tileRows[17][10], (byte)3, (byte)0, lastAction);

                            	 	} 
					
						//CONTINUE MENU
						else if (subScreen == 1) {
						
							// Rows 1 to 5 show name, score, lives, level and theme of the staged
							// game.
							menuItems = new byte[6][]; 

							//INIT WITH CURRENT VALUES
							savedScore = ResourceLoader.score;
							savedLives = ResourceLoader.lives;
							savedLevel = ResourceLoader.currentLevel;
							savedTheme = ResourceLoader.themeIndex;
	
							savedName = ResourceLoader.playerName;

							//new game with the entered name
							if (lastAction == 0x02) {
	
								// New game values: score 0, 5 lives, level 1, theme 0, with the
								// name just entered.
								savedName = nameBuffer;
	 							
								savedScore = 0x00;
                                        	 		savedLives = 0x05;
								savedLevel = 0x01;
                                        	 		savedTheme = 0x00;
                                        	 	
							} 
					
							//game picked from the saved list
							else if (lastAction == 0x03) {

								// Records are recordSize bytes each. The first byte holds the slot
								// number, so the data of slot n starts at (n - 1) * recordSize +
								// 1.
								int pos = ((savedSlot - 0x01) * ResourceLoader.recordSize + 1);

								savedName = new byte[8];
								System.arraycopy(ResourceLoader.progressSave, pos, savedName, 0, 8);
								pos += 8;
								
								// The score is stored big-endian in 4 bytes, and each byte is
								// masked before shifting so none is sign extended.
								savedScore = ((ResourceLoader.progressSave[pos++] & 0xff) << 24) +
		                   			((ResourceLoader.progressSave[pos++] & 0xff) << 16) +
		                   			((ResourceLoader.progressSave[pos++] & 0xff) << 8) +
		                   			(ResourceLoader.progressSave[pos++] & 0xff);

                    					// After the score come level, theme and lives, one byte
                    					// each.
                    					savedLevel = ResourceLoader.progressSave[pos++];
                                        		savedTheme = ResourceLoader.progressSave[pos++];
                                        		savedLives = ResourceLoader.progressSave[pos++];

                                        } 
                                        
							else savedSlot = (byte)ResourceLoader.saveSlot;

							//NAME
                                 		menuItems[1] = new byte[8 + ResourceLoader.tileRows[17][1].length]; 
                                 		// Same layout as the score list name row: 8 label bytes,
                                 		// -1, then 8 name bytes.
                                 		System.arraycopy(ResourceLoader.tileRows[17][1], 0, menuItems[1], 0, 8);
                                 		menuItems[1][8] = -1;
                                 		System.arraycopy(savedName, 0, menuItems[1], 9, 8);

							//SCORE
                                        	ResourceLoader.textWidth(("" + savedScore), 0, 0);
                                 		// The score text encoded above by textWidth follows 8
                                 		// label bytes and a -1 separator.
                                 		menuItems[2] = new byte[9 + ResourceLoader.encodedText.length]; 
                                 		System.arraycopy(ResourceLoader.tileRows[17][2], 0, menuItems[2], 0, 8);
                                 		menuItems[2][8] = -1;
                                 		System.arraycopy(ResourceLoader.encodedText, 0, menuItems[2], 9, ResourceLoader.encodedText.length);

							//lives
                                        	ResourceLoader.textWidth(("" + savedLives), 0, 0);
                                 		menuItems[3] = new byte[8 + ResourceLoader.encodedText.length]; 
                                 		System.arraycopy(ResourceLoader.tileRows[17][5], 0, menuItems[3], 0, 8);
                                 		System.arraycopy(ResourceLoader.encodedText, 0, menuItems[3], 8, ResourceLoader.encodedText.length);

							//LEVEL
                                        	ResourceLoader.textWidth(("" + savedLevel), 0, 0);
                                 		menuItems[4] = new byte[8 + ResourceLoader.encodedText.length]; 
                                 		System.arraycopy(ResourceLoader.tileRows[17][3], 0, menuItems[4], 0, 7);
                                 		menuItems[4][7] = -1;
                                 		System.arraycopy(ResourceLoader.encodedText, 0, menuItems[4], 8, ResourceLoader.encodedText.length);

							//theme
                                 		menuItems[5] = new byte[8 + ResourceLoader.tileRows[17][16 + savedTheme].length -1]; 
                                 		// The theme name is appended without its byte 0, the x
                                 		// position of its own row.
                                 		System.arraycopy(ResourceLoader.tileRows[17][4], 0, menuItems[5], 0, 8);
                                 		System.arraycopy(ResourceLoader.tileRows[17][16 + savedTheme], 1, menuItems[5], 8, ResourceLoader.tileRows[17][16 + savedTheme].length -1);

                                 		openList(null, "START", ResourceLoader.tileRows[17][9], ResourceLoader.tileRows[17][10], (byte)4, (byte)0, (short)0);

                             		} 
                            		
						//NEW GAME / NAME ENTRY
						else if (subScreen == 2) {
							
						 	//first free save slot
						 	int availSlot = 1;
						 	
							// Counts records from the start until the first one whose first byte
							// is 0; the free slot is that count plus 1.
							if (ResourceLoader.progressSave != null) {
	
                            				for (int s = 0; s < ResourceLoader.slotCount * ResourceLoader.recordSize && ResourceLoader.progressSave[s] != 0x00; s += ResourceLoader.recordSize) {
	
									availSlot++;
									
								}

                             				}
                                
						 	// If every record is used, availSlot ends at slotCount + 1 and
						 	// subScreen 4 shows the full message with only a back button.
						 	savedSlot = (byte)availSlot;
						 	
						 	//all slots used
						 	if (savedSlot > ResourceLoader.slotCount) {
						 		
						 		subScreen = 0x04;
	
						 		openList(ResourceLoader.tileRows[18], ResourceLoader.tileRows[18][0], null, ResourceLoader.tileRows[17][10], (byte)4, (byte)1, (short)0);
		
	                			} 
					
	                			else {
								
	                				openList(ResourceLoader.tileRows[16], ResourceLoader.tileRows[16][0], ResourceLoader.tileRows[17][9], ResourceLoader.tileRows[17][10], (byte)4, (byte)0, (short)0);
	
	                				nameEntry = true;
	
	                                		// The buffer survives leaving and re-entering name
	                                		// entry; it is created, all empty, only when it was
	                                		// cleared.
	                                		if (nameBuffer == null) {

	                         			  	nameBuffer = new byte[8];
									for (int t = 0; t < 8; t++) nameBuffer[t] = -1;
	
	                         			  	upperCase = true;
	
									cursorPos = 0x00;
									blinkTick = 0x00;
									charValue = 0xff;
	
	                              		}
	
	                		} 
						
						//SAVED GAMES LIST
						} else if (subScreen == 3) {
								
							// One row per used record, in record order, each with byte 0 set to 13
							// as its x position.
							int s = 0;
							
							for (int t = 0; t < ResourceLoader.slotCount * ResourceLoader.recordSize; t+=ResourceLoader.recordSize)
								if (ResourceLoader.progressSave[t] != 0x00) s++;
							
							int pos = 0x01;
							menuItems = new byte[s + 1][];
							
							for (int t = 0; t < ResourceLoader.slotCount * ResourceLoader.recordSize; t+=ResourceLoader.recordSize)
								
								if (ResourceLoader.progressSave[t] != 0x00) {

									//name
									menuItems[pos] = new byte[17]; 
									System.arraycopy(ResourceLoader.tileRows[17][1], 0, menuItems[pos], 0, 8);
									menuItems[pos][8] = -1;
									System.arraycopy(ResourceLoader.progressSave, t+1, menuItems[pos], 9, 8);
									menuItems[pos++][0] = 13;

								}
								
							//preselect the slot picked before
							int selectedRow = 1;
							
							// When coming back from a chosen saved game, the row of the record
							// whose first byte equals savedSlot is preselected.
							if (lastAction == 3) {
							
								for (int t = 0; t < ResourceLoader.slotCount * ResourceLoader.recordSize; t+=ResourceLoader.recordSize) {
								
									if (ResourceLoader.progressSave[t] != 0x00) {
									
										if (ResourceLoader.progressSave[t] == savedSlot) break;
										
										selectedRow++;
										
									}
									
								}
								
							}
								
							openList(null, ResourceLoader.tileRows[15][0], ResourceLoader.tileRows[17][9], ResourceLoader.tileRows[17][10], (byte)3, (byte)0, (short)selectedRow);
									
						}
						
						redrawFlags[6] = true;
						state++;
						break;
				 
					} 
					
					// One frame before the list rows appear, name entry turns on the blinking name
					// field.
					if (state == 9) {

						state++;
						
						if (subScreen == 2) redrawFlags[9] = true;
						
						inputPending = false;
						break;
						
					} 
					
					if (state < 10) {

						state++;
						inputPending = false;
						break;
						
					} 
					
					//save the game before it starts
					if (state == 100) {

	     					// Start sequence: task 6 at state 100, task 8 at 101, then task 1 at
	     					// 102 and into loading with menuMode 11.
	     					animTick = 0x05;
                 				ResourceLoader.startTask((byte)6);
                 				
	                     			redrawFlags[2] = true;	
	                     			state++;
	                     			
					} 
					
					else if (state == 101 && ResourceLoader.taskDone[6]) {

	     					animTick += 0x05;
                         			ResourceLoader.startTask((byte) 8);							
						state++;
							
						redrawFlags[2] = true;
						// After game over in game, the start path goes to the level restart of
						// screen 12 instead (state 50).
						if (menuMode == 11  && endState == 4) {
								
							state = 50;
							screen = 12;

						}
							
					} 
					
					else if (state == 102 && ResourceLoader.taskDone[8]) {

						// Loading state 3 waits for task 1 and then runs tasks 2 and 3 before
						// gameplay starts.
						ResourceLoader.startTask((byte) 1);

						state = 3;
                        			menuMode = 11;
						inputPending = false;
						
						screen = 0;
							
					} 
					
					if (inputPending && state < 100) {

						//name entry handles its own keys
						if (subScreen != 2) handleKey(keyCode);
						
						// No input is taken once the start sequence has begun at state 100.
						switch (subScreen) {
						
							//PLAY SUB MENU
							case 0:
								
								if (keyCode != 65280 && keyCode != 65286) break;

								// Row meaning depends on which rows exist: with a save slot, 1 is
								// continue, 2 new and 3 saved games; without one, 1 is new and 2
								// saved games.
								if (ResourceLoader.saveSlot != 0 && cursor == 1) subScreen = 1;
								else if (settings[3] == 0 && (cursor == 3 || (cursor == 2 && ResourceLoader.saveSlot == 0))) subScreen = 3;
								else subScreen = 2;

								lastAction = 0x00;
								
								state = -1;
											
		  	  						redrawFlags[3] = true;
		  	  						redrawFlags[5] = true;

								break;
								
							//CONFIRM CONTINUE
							case 1:

								// Confirm commits the staged values to ResourceLoader and starts
								// the save and start sequence at state 100, with message flag 10.
								if (keyCode == 65280) {
								
									// Compared by reference. When savedName is playerName itself
									// nothing is copied. A name from entry or from a saved record
									// is copied into playerName, which is allocated if null.
									if (ResourceLoader.playerName !=  savedName) {
							
										if (ResourceLoader.playerName == null) ResourceLoader.playerName = new byte[8];
		
										System.arraycopy(savedName, 0, ResourceLoader.playerName, 0, 8);
										
									}

									ResourceLoader.score = savedScore;
									ResourceLoader.currentLevel = savedLevel;
									ResourceLoader.lives = savedLives;	
                                 				ResourceLoader.themeIndex = savedTheme;
									ResourceLoader.saveSlot = savedSlot;
									
									freeListBuffers = true;

									state = 100;
									subScreen = 0;
									
									nameBuffer = null;
									savedName = null;

									redrawFlags[3] = true;

									redrawFlags[10] = true;
									
								}

								break;
								
							//NAME ENTRY
							case 2:
								
								// The other sub screens already called handleKey above, so it runs
								// once here too.
								handleKey(keyCode);
								
								switch (keyCode) {
								
									//CONFIRM
									case 65280:	
				
										nameEntry = false;
										
										// A name made only of empty positions is not accepted and
										// the screen stays as it is.
										boolean isEmpty = true;
										
										for (int a = 0; a < 8; a++) {
											
											if (nameBuffer[a] != -1) {
												
												isEmpty = false;
												break;
												
											}
											
										}
										
										if (isEmpty) break;

			   								redrawFlags[5] = true;
			   								redrawFlags[3] = true;
			   								
			   								//stop the name cursor
			   								redrawFlags[9] = false;
			   								
			   								state = -1;
											subScreen = 1;
											lastAction = 0x02;
												
											break;
			
	                        		//CANCEL
	                        		case 65281:	
		                        		
			   								// Clearing the buffer makes the next visit start
			   								// empty; the back handling below then leaves name
			   								// entry.
			   								nameBuffer = null;
			   								
			   								nameEntry = false;
		
			   								break;
	
									//next character
									case 65282:		

		                        				// Upper case steps 32..57, then blank, then wraps to
		                        				// 32: 57 becomes 58, above 57, so 255; 255 becomes
		                        				// 256, so 32. Lower case does the same over 58..83.
		                        				charValue++;
		                        				
		                        				if (upperCase) {
	
			   		          					if (charValue == 256) charValue = 32;
			   		          					else if (charValue > 57) charValue = 255;
		                                			
		                        				}
	
		                        				else {
	
			   		          					if (charValue == 256) charValue = 58;
			   		          					else if (charValue > 83) charValue = 255;

		                        				}
	
		                        				// 255 stored as a byte is -1, the empty marker, so
		                        				// the blank step clears the position.
		                        				nameBuffer[cursorPos] = (byte)charValue;

		            					keyHeld = true;
		            					keyHeldSince = System.currentTimeMillis();

		                        				break;	

	        							//previous character
	        							case 65283:		

		                        				// Stepping back wraps the other way: from 32 to
		                        				// blank, then from blank (254) to 57; in lower case
		                        				// from 58 to blank and from blank to 83.
		                        				charValue--;
		                        				
		                        				if (upperCase) {
	
			   		          					if (charValue < 32) charValue = 255;
			   		          					else if (charValue == 254) charValue = 57;
		                                			
		                        				}
	
		                        				else {
	
			   		          					if (charValue < 58) charValue = 255;
			   		          					else if (charValue == 254) charValue = 83;

		                        				}
	
		                        				nameBuffer[cursorPos] = (byte)charValue;
		            					keyHeld = true;
		            					keyHeldSince = System.currentTimeMillis();

		                        				break;
		      
	        							case 65284:

		                        				//TOGGLE UPPER/LOWERCASE
			   								upperCase = !upperCase;
			   								
			   								// Empty positions keep their blank; a letter moves by
			   								// 26 between the ranges, so code 60 becomes 34 and
			   								// back.
			   								if (nameBuffer[cursorPos] != -1) {
			   								
			   									if (upperCase && 
			   								    nameBuffer[cursorPos] > 57 && nameBuffer[cursorPos] < 84) {
	
			   										nameBuffer[cursorPos] -= 26;
			   									
			   									} else if (!upperCase &&
			   										   nameBuffer[cursorPos] > 31 && nameBuffer[cursorPos] < 58) {

			   										nameBuffer[cursorPos] += 26;
			   									
			   									}

		        									charValue = nameBuffer[cursorPos];

			   								}

			   								break;
			   							
			   						//delete the character under the cursor
			   						case 65285:
			   							
			   							// Characters after the cursor move one place left, and the
			   							// last place becomes empty.
			   							for (int j = cursorPos; j < 7; j++) nameBuffer[j] = nameBuffer[j + 1];
			   			      				
			   							nameBuffer[7] = -1;
			   							
									break;
			   							
	        							//cursor right
	        							case 65287:

		        								if (++cursorPos > 7) cursorPos = 7;

		        								// Masking turns an empty -1 into 255, so charValue
		        								// continues from blank.
		        								charValue = nameBuffer[cursorPos] & 0xff;
									
		        								// The case follows the character under the cursor;
		        								// an empty position keeps the current case.
		        								if (charValue > 57 && charValue < 84) upperCase = false;
									else if (charValue != 255) upperCase = true;
									
			   							break;
			   							
	        							//cursor left
	        							case 65289:

									if (--cursorPos < 0) cursorPos = 0;

									charValue = nameBuffer[cursorPos] & 0xff;
									
									if (charValue > 57 && charValue < 84) upperCase = false;
									else if (charValue != 255) upperCase = true;
			   								
			   							break;
			   							
			   						default:
			   							break;
 						
								}

			   					inputPending = false;

								break;	
								
							//PICK SAVED GAME
							case 3:
								
								if (keyCode == 65280) {

									// Walks the used records until the cursor-th one; pos is then
									// its offset and its first byte is its slot number.
									int s = 0;
									int pos = 0;
									
									for (int t = 0; t < ResourceLoader.slotCount * ResourceLoader.recordSize; t+=ResourceLoader.recordSize) {
								
										if (ResourceLoader.progressSave[t] != 0x00) {

											pos = t;
	
											if (++s == cursor) break;
	
	                        			  	  	}
										
                             			  	}

									savedSlot = ResourceLoader.progressSave[pos];

	  			  	  				redrawFlags[3] = true;
	  			  	  				redrawFlags[5] = true;

									state = -1;

									subScreen = 1;
									lastAction = 0x03;
                        			 		
								}
								
								break;
								
							default:
								break;

						}
						
						//BACK
						if (keyCode == 65281) {

							// The back key is handled here after any sub screen handling above.
							freeListBuffers = true;
					
							//ENTERING FROM GAME
							if (menuMode == 11) {
	
								// Leaving after game over drops the save slot and the name; either
								// way the game returns to the main menu through the exit screen's
								// loading path.
								if (endState == 4) {

									ResourceLoader.saveSlot = 0x00;
									savedSlot = 0x00;
	
									ResourceLoader.playerName = null;
							
									savedName = null;

								}
								
								redrawFlags[3] = true;
								
								state = 100;
								screen = 3;
	
							} else {

								// From the first play list the main menu is shown again; from a
								// sub screen the play menu is rebuilt.
								if (subScreen == 0) {

									state = 0;

									redrawFlags[5] = true;									
									
									screen = 1;

								} else {

									// Back from name entry, saved list or full message returns to
									// the play list with the row that opened it preselected: with
									// a save slot subScreen equals its row and 4 maps to New;
									// without one the row is subScreen - 1. Back from continue
									// returns to where it came from: 0 play list, 2 name entry, 3
									// saved list.
									if (subScreen != 1) {
										
										if (ResourceLoader.saveSlot != 0x00) {
											
											if (subScreen == 4) lastAction = 0x02;
											else lastAction = subScreen;
											
										}
										
										else lastAction = (short)(subScreen - 0x01);
										
										subScreen = 0x00;
										
									} 
									
									else subScreen = lastAction;

									redrawFlags[9] = false;

									state = -1;

								} 
								
								redrawFlags[5] = true;
	 			  	  			redrawFlags[3] = true;
	 			  	  		} 
					
						}
                        
					}

					break;	
					
				//in game menu
				case 10:
					
					if (state == -1) {

						// Rows 1 to 5 match the cases of the switch below: continue, restart,
						// settings, help, exit.
						menuItems = new byte[6][]; 
							
						menuItems[1] = ResourceLoader.tileRows[17][15];
						menuItems[2] = ResourceLoader.tileRows[19][0];
						menuItems[3] = ResourceLoader.tileRows[17][21];
						menuItems[4] = ResourceLoader.tileRows[17][22];
						menuItems[5] = ResourceLoader.tileRows[17][23];
				
						openList(null, ResourceLoader.tileRows[17][0], ResourceLoader.tileRows[17][7], ResourceLoader.tileRows[17][10], (byte)3, (byte)0, lastAction);

						redrawFlags[6] = true;
						state++;

                    		} 
                    		
					else if (state < 10) {
					
				 	state++;
					inputPending = false;

				} else if (inputPending) {

					int newState = handleKey(keyCode);

					// The right soft key acts as the first row and resumes the game.
					if (newState ==  65280) newState = cursor;
					else if (newState ==  65281) newState = 0x01;

					// handleKey returns -2 for paging keys, so only 1 to 5 trigger an action.
					if (newState > 0x00 && newState < 6) {
						
						state = -1;

			  	  			redrawFlags[3] = true;

						lastAction = 0x01;

						switch (newState) {
						
							//CONTINUE
							case 0x01:
							
								// Resuming plays sound 10 and rebuilds nothing; gameplay picks up
								// where it stopped.
								freeListBuffers = true;
		
	                                	screen = 11;
	
	                                	SoundManager.playSound((byte)10);
	
	                                	state = -1;
	                                	
								break;
								
							//restart question
							case 0x02:

								// The restart question is shown by screen 12 with endState 3.
								state = -1;

								screen = 12;
							
								endState = 0x03;
								
								break;
								
							//SETTINGS
							case 0x03:

								// menuMode 10 makes settings, help and exit return to this menu.
								menuMode = 10;
								subScreen = 10;

								screen = 7;
								
								break;
	
							//HELP
							case 0x04:
							
								menuMode = 10;
								
								subScreen = 0;

								screen = 2;
								
								break;
	
							//EXIT
							case 0x05:
							
								menuMode = 10;
								
								screen = 3;

								break;
								
							default:
								break;

						}
					
					}
					
				}
				
				break;
				
			//gameplay
			case 11: {
				
				Actor player =  ResourceLoader.player;

                    	// The pan runs the camera around the limits: right at 8 px until maxX,
                    	// then down 4, left 4, up 4, and so on until a key is pressed.
                    	if (panning) {
                    	
	                		//intro pan around the edges of the maze
	                		if (velocityX != 0) {
	                	
	                    			// The x step is taken before the y step, so at a corner the
	                    			// turn takes effect the same frame.
	                    			cameraX += velocityX;
		                	                	            
	                    			if (cameraX > maxX) {
	
	                        	        	cameraX = maxX;	
	                        	        	velocityX = 0;	                        		 
	                        			velocityY = 4;	
	                        			
	                			} else if (cameraX < minX) {
	
	                				cameraX = minX;
	                				velocityX = 0;
	                				velocityY = -4;
	
	             	        	}
		                	
	                		}

	                		if (velocityY != 0) {
	                	
		                		cameraY += velocityY;
		                	         
	                			if (cameraY > maxY) {

	                    	                cameraY = maxY;
	                        		        velocityX = -4;
	                        		        velocityY = 0;
		                		                                                
	  		                	} else	if (cameraY < minY) {

	                        		        cameraY = minY;
	                   	                	velocityX = 4;
	                   	                	velocityY = 0;

	  	              		}
		                
		          		}
         	          
				} else if (cutscene) {	

					//INIT
					if (state == -1)  {
						
						redrawFlags[6] = true;
						state++;
				
                 		}
                 		
					else if (state < 10) {
							
						state++;
						inputPending = false;
						break;

					} 
					
					// While the intro text is open, break skips all movement below; the left soft
					// key closes it.
					if (inputPending) {
					
						//close the level intro
						if (handleKey(keyCode) == 65280) {
							
							freeListBuffers = true;
						
							cutscene = false;
							
						}
						
						inputPending = false;

					}
					
					break;

				}
                    		
                    	// Player state 2 only counts down its timer, then sets endState 2; state 3
                    	// skips input but still moves.
                    	if (player.state != 2) {
                    	
                    		if (player.state != 3) {
                    		
						if (inputPending) {
			
					  		//any key stops the intro pan
					  		if (panning) {
				
							    	// The first key of the pan ends it and keyCode is zeroed, so
							    	// that key causes nothing else; the HUD digits are dropped so
							    	// the next HUD rebuilds them.
							    	freeCamera = false;
							    	panning = false;
							    	
							    	totalDigits = null;
							    	livesDigits = null;
						
							    	keyCode = 0;
							    	inputPending = false;
		
				     		}
		
					   	// The soft keys open the in-game menu; all other keys control the game.
					   	if (keyCode != 65280 && keyCode != 65281) {
		
					   		//toggle the free camera
					   		if (keyCode == 65291) {
				    		
						    		if (!freeCamera) {
						    
									// Entering the free camera starts it at the player, clamped to
									// the camera limits.
									cameraX = player.pixelX;
					                		
					                		if (cameraX < minX) cameraX = minX;
					                		else if (cameraX > maxX) cameraX = maxX;
				
					                		cameraY = player.pixelY;
					                		
					                		if (cameraY < minY) cameraY = minY;
					                		else if (cameraY > maxY) cameraY = maxY;
				
					                    	animTick = 0x00;
					                    	
					                    } else {
		
										totalDigits = null;
										livesDigits = null;
					                    	
					                    }
		
					                    // While freeCamera is set the game is frozen, and the
					                    // arrows move the camera 8 px at a time.
					                    freeCamera = !freeCamera;
					                    inputPending = false;
				                    	
			 				}
			 				
					    	} else {
		
					    		//open the in game menu
					    		SoundManager.playSound((byte)9);
				
					    		// lastAction 1 preselects continue in the in-game menu.
					    		lastAction = 0x01;
					    		screen = 10;
					    		state = -1;
				
					    		inputPending = false;
		
					    	} 
				         		
				         	//move the free camera
				         	if (freeCamera) {
				         	
				         		// Keys are read as arrows here, so the free camera moves 8 px per
				         		// press within the limits.
				         		switch (keyCode) {
				         		
				         			case 65287:
				         				if ((cameraX += 8) > maxX) cameraX = maxX;
				         				break;
				         				
				         			case 65288:
				         				if ((cameraY += 8) > maxY) cameraY = maxY;
				         				break;
				         				
				         			case 65289:
				         				if ((cameraX -= 8) < minX) cameraX = minX;
				         				break;
				         				
				         			case 65290:
				         				if ((cameraY -= 8) < minY) cameraY = minY;
				         				break;
				         				
				         			default:
				         				break;
				         				
				         		}
									
				            } 
		
						else if (keyCode == 65286 && ResourceLoader.tiles[player.slotIndex + 1].state == -1) {			
		 
				                	//use a bonus item, only when aligned to a cell
			                    	if (player.offsetX % 2 == 0 && player.offsetY % 2 == 0 && bonus > 0) {
		
								// An item is used only when the player is aligned to a cell, the
								// actor after the player in tiles has state -1 and items are left.
								bonus--;
								
								// Two digits are counted down: bonus 10 as [1, 0] becomes [0, 9].
								if (bonusDigits[1] > 0x00) bonusDigits[1]--;
								else if (bonusDigits[0] > 0x00) {
		
									bonusDigits[0]--;
									bonusDigits[1] = 9;
		
								}
		
		                        	      SoundManager.playSound((byte)3);
		
		                    	            player.passToNext();
						            		
						      	}
		
					            	// Fire is consumed at once, so holding it does not repeat.
					            	inputPending = false;
		
					      } 
		
						else if (keyCode >= 65287 && keyCode <= 65290) {
				
				              	// Arrow codes map to directions 0 right, 1 down, 2 left, 3 up.
				              	// inputPending stays set until keyReleased, so a held key turns on
				              	// the first frame and moves on the following ones.
				              	if (player.direction != keyCode - 65287) {
						
					              	//turn only when aligned to a cell
					              	if (player.offsetX % 2 == 0 && player.offsetY % 2 == 0) {
							
					              		// Between cells the turn is refused, but the player still
					              		// stops (state 0) and then completes the step to the next
					              		// cell below.
					              		player.direction = (byte) (keyCode - 65287); 
		
									}   
		
					                  player.state = 0;
		
					            } else player.state = 1;
		
			                } 
			        		
			              else player.state = 0;
		
				      } else player.state = 0;
				      
				}
			          	
			      short oldX = player.pixelX;
				short oldY = player.pixelY;
					
				// A stopped player still advances while not aligned, so it always finishes on a
				// cell; even offsets count as aligned.
				if (player.state == 1 || (player.state == 0 && (player.offsetX % 2 != 0 || player.offsetY % 2 != 0))) {

		                	player.advance();
		                	
					//level finished on the exit tile
					if (levelCleared == 1 && ResourceLoader.levelMap[player.cell] == 15 && player.offsetX == 0 && player.offsetY == 0) {

		                  	// The level ends on the exit cell (map code 15) only after all pellets
		                  	// are eaten and the player sits exactly on the cell.
		                  	SoundManager.playSound((byte)8);
		                  	endState = 0x01;

					}

	                    }

	                    if (!freeCamera) {

					// Pellets are checked only in frames where the player moved, by comparing
					// exact pixel positions.
					if (oldX != player.pixelX || oldY != player.pixelY) {

						oldX = player.pixelX;
						oldY = player.pixelY;

						//pick up a pellet under the player
						for (int  i = 0; i < ResourceLoader.pelletIndices.length; i++) {

							Actor cheese = ResourceLoader.tiles[ResourceLoader.pelletIndices[i]];
		                                    
							if (cheese.state != -1 && cheese.pixelX == oldX && cheese.pixelY == oldY) {
						
								SoundManager.playSound((byte)4);
						
								// Each pellet is worth 20; kind 3 also adds 2 items to bonus.
								score += 20;
						
								if (cheese.kind == 0x03) {

									bonus += 2;
									
				            			bonusDigits[1] = (byte)(bonus % 10);
			                        		bonusDigits[0] = (byte)(bonus / 10);

								}
	
							    	// Clearing the map cell and marking the actor -1 stop it from
							    	// being drawn or counted again.
							    	ResourceLoader.levelMap[cheese.cell] = 0x00; 
							    	
								remainingPellets--;
							    	cheese.state = -1; 
								 
								//all pellets eaten
								if (remainingPellets  ==  0) {
							    	
	                               			SoundManager.playSound((byte)6);
	                              	
	                               			// The last pellet sets levelCleared, which opens the
	                               			// exit, and switches every actor in otherIndices to
	                               			// mode 1.
	                               			levelCleared = 0x01;
							 
								 	for (int t = 0; t < ResourceLoader.otherIndices.length; t++) {
	              
							 	        	ResourceLoader.tiles[ResourceLoader.otherIndices[t]].mode = 0x01;
	               
							 		}
	                    			}
                                			
								// At most one pellet is taken per frame.
								break;
								
							}

						}

					}
					
					// Every other actor updates each frame; shots only while active.
					for (int p =  0; p < ResourceLoader.otherIndices.length; p++) {

						ResourceLoader.tiles[ResourceLoader.otherIndices[p]].update();
						
					}
					
					for (int p =  0; p < ResourceLoader.shotIndices.length; p++) {
						
						if (ResourceLoader.tiles[ResourceLoader.shotIndices[p]].state != -1) {
		
		                		ResourceLoader.tiles[ResourceLoader.shotIndices[p]].update();
		                		
		                	}

					}

				} else {
                                  	
					// In free camera or pan mode the camera is the scroll target and the HUD is
					// redrawn.
					oldX = cameraX;
					oldY = cameraY;
					
					redrawFlags[4] = true;
					
				}
				
				//scroll the view to the player or the free camera
				if (oldX <= minX) {

					// Same clamp as at level load: at or before minX no scroll, past maxX the
					// right edge, otherwise the target stays centred.
					scrollX = 0;
					
				} else if (oldX > 156 - minX - 12) {
	
					scrollX = (short)(screenWidth -  156);
	
				} else {

					scrollX = (short) (minX - oldX);
	
				}

				if (oldY <= minY) {

					scrollY = 0;
					
				} else if (oldY > 156 - minY - 12)  {

					scrollY = (short) (screenHeight -  156);
					
				} else {

					scrollY = (short) (minY - oldY);
	
				}
                		
			} else if (player.timer > 0) player.timer--;

			//GAME OVER
			else endState = 0x02;

			// The map is redrawn every gameplay frame.
			redrawFlags[3] = true;

              	// Any result moves to screen 12 at state -2, which applies it once.
              	if (endState != 0x00) {
                	
                		state = -2;
		        	screen = 12;
 
                }
                
			// Lives, bonus and total digits are built only while the pan or the free camera shows
			// the HUD, and only when livesDigits is null. Setting livesDigits and totalDigits to
			// null elsewhere forces a rebuild.
			if ((!panning && !freeCamera) || livesDigits != null) break;

			//lives digits
			livesDigits =  new byte[3];
		
			// Three digits, so lives above 999 would not fit.
			livesDigits[2] = (byte)(ResourceLoader.lives % 10);
			livesDigits[1] = (byte)(ResourceLoader.lives / 10 % 10);
			livesDigits[0] = (byte)(ResourceLoader.lives / 100);
			
        		bonusDigits[1] = (byte)(bonus % 10);
            	bonusDigits[0] = (byte)(bonus / 10);
   
            	//total score digits
            	int total = ResourceLoader.score + score;
            	// Counts the digits first: 1234 gives 4 and fills [1, 2, 3, 4] from the right. A
            	// total of 0 gives one digit left at 0.
            	int pos = 1;
       	
            	while ((total /= 10) != 0) pos++;

       		total = ResourceLoader.score + score;

       		totalDigits =  new byte[pos];
       	
       		for (; total != 0; total /= 10) totalDigits[--pos] = (byte)(total % 10);

                break;
                
			}
                    
			//end of level / game over
			case 12:
				
				// State -2 applies the result of the level once, before any page is built.
				if (state == -2) {

					//death
					if (endState == 0x02) {
						
						ResourceLoader.lives--;
						
						// Losing the last life turns the death into game over.
						if (ResourceLoader.lives == 0) endState = 0x04;
						
					}

					//level finished
					else {
						
						// The level score already holds the pellets; this adds 50 per bonus item,
						// 500, and 250 for every 5 levels of savedLevel. 4 items with savedLevel
						// 10 add 200 + 500 + 500 = 1200.
						score += (bonus * 50) + (500 + (250 * (savedLevel / 5)));

						// Adds the level score to the total; savedScore takes the new total.
						savedScore = ResourceLoader.score += score;
						
						// Post-increments: savedLives and savedLevel keep the values from before
						// the extra life and the next level.
						savedLives = ResourceLoader.lives++;
						savedLevel = ResourceLoader.currentLevel++;
					
						// Reaching level 100 keeps the current theme.
						if (ResourceLoader.currentLevel != 100) {
						
							//pick a theme not used since the last reset
							int usedCount = 0;
							
	                            		for (int l = 0; l < usedThemes.length; l++)
	            		                if (usedThemes[l] == 1) usedCount++;
							
	                            		if (usedCount == 5) usedThemes[0] = usedThemes[1] = usedThemes[2] = usedThemes[3] = usedThemes[4] = 0;
							
							// Keeps drawing 0 to 4 until an unused theme comes up; the reset above
							// guarantees one exists.
							while (usedThemes[(ResourceLoader.themeIndex = (byte)(Math.abs(ResourceLoader.random.nextInt() % 5)))] == 1) {}
						
							usedThemes[ResourceLoader.themeIndex] = 1;
							
						}
						
						savedTheme = ResourceLoader.themeIndex;
						
						savedName = ResourceLoader.playerName;

						//last level done: game completed
	                        	if (ResourceLoader.currentLevel == 100) {
						
							// Level 100 ends the game. The two increments are undone and each
							// remaining life pays 300, so 3 lives add 900. lives is 0
							// during the saves below and is restored from savedLives after them.
							ResourceLoader.currentLevel--;
							ResourceLoader.lives--;
							
	                            		endState = 0x05;
						
	                            		ResourceLoader.score += (ResourceLoader.lives * 300);
	                				
                        			savedLives = ResourceLoader.lives;
							ResourceLoader.lives = 0;

	                        	}

	                        }
					
					// On game over or completion, tasks 6 and 7 run with saveSlot 0, then the slot
					// is restored; the busy loops make them run one after another.
					if (endState == 0x04 || endState == 0x05) {

						ResourceLoader.saveSlot = 0x00;
                        			
	                        		ResourceLoader.startTask((byte) 6);

						while (!ResourceLoader.taskDone[6]) {}
						
						ResourceLoader.startTask((byte) 7);	
						
						while (!ResourceLoader.taskDone[7]) {}
						
						ResourceLoader.saveSlot = savedSlot;
						
					}
					
					// Task 8 runs for every result, after the tasks above.
					ResourceLoader.startTask((byte) 8);	

					while (!ResourceLoader.taskDone[8]) {}
					
					// With the lives restored, the first page built is the level results. Left
					// there sets lives to 0 and rebuilds the page as the completed-game
					// summary.
					if (endState == 5) ResourceLoader.lives = savedLives;
 						
                    			// Moves to -1 so the result page is built on the next frame.
                    			state++;
                    			
                    		}
						
				//INIT
	 			if (state == -1) {

					//restart question
					if (endState == 0x03) openList(ResourceLoader.tileRows[19], ResourceLoader.tileRows[19][0], ResourceLoader.tileRows[17][8], ResourceLoader.tileRows[17][11], (byte)4, (byte)1, (short)0);
 					    
					//life lost
					else if (endState == 0x02) {
	
						// Lives are padded to three characters, so 4 becomes "  4", and the
						// encoded text is written into byte 7 onward of shared text row 20.
						String livesText = "" + (ResourceLoader.lives);
						
						if (ResourceLoader.lives < 10) livesText = "  " + livesText;
						else if (ResourceLoader.lives < 100) livesText = " " + livesText;
						
						ResourceLoader.textWidth(livesText, 0, 0);
						
						System.arraycopy(ResourceLoader.encodedText, 0, ResourceLoader.tileRows[20][2], 7, ResourceLoader.encodedText.length);
						
						openList(ResourceLoader.tileRows[20], ResourceLoader.tileRows[20][0], ResourceLoader.tileRows[17][8], ResourceLoader.tileRows[17][11], (byte)4, (byte)1, (short)0);
	
					} 

					//game over
					else if (endState == 0x04) openList(ResourceLoader.tileRows[21], ResourceLoader.tileRows[21][0], ResourceLoader.tileRows[17][8], ResourceLoader.tileRows[17][11], (byte)4, (byte)1, (short)0);

					//game completed
					else if (ResourceLoader.lives == 0) {
							
						// Rows are lives bonus label and value, total label and value, a gap, then
						// text row 22 without its title, plus index 0.
						menuItems = new byte[ResourceLoader.tileRows[22].length + 5][]; 
	
						int pos = 1;

						//lives bonus
						menuItems[pos++] = ResourceLoader.tileRows[17][32];
					 	// Shows savedLives * 300, the same amount added to the total; 3 lives read
					 	// "3 * 300 = 900".
					 	int len = ResourceLoader.textWidth("" + savedLives + " * 300"  + " = " + (savedLives * 300), 0, 0);
					 	
						menuItems[pos] = new byte[1 + ResourceLoader.encodedText.length]; 
				 	
					 	System.arraycopy(ResourceLoader.encodedText, 0, menuItems[pos], 1, ResourceLoader.encodedText.length);
					 	menuItems[pos++][0] = (byte)((screenWidth - len) >> 1);
				 	
					 	//total score
						menuItems[pos++] = ResourceLoader.tileRows[17][35];
					 		
						len = ResourceLoader.textWidth(("" + (savedScore + (savedLives * 300))), 0, 0);
					 	
						menuItems[pos] = new byte[1 + ResourceLoader.encodedText.length]; 
				 	
					 	System.arraycopy(ResourceLoader.encodedText, 0, menuItems[pos], 1, ResourceLoader.encodedText.length);
					 	menuItems[pos++][0] = (byte)((screenWidth - len) >> 1);
					 	
					 	//empty row
					 	pos++;
					 	
					 	// Row 22's entries from 1 fill the rest after the gap.
					 	for (int  i = pos; i < ResourceLoader.tileRows[22].length + 5; i++) menuItems[i] = ResourceLoader.tileRows[22][i-pos+1]; 

					 	openList(null, ResourceLoader.tileRows[21][0], ResourceLoader.tileRows[17][9], null, (byte)4, (byte)2, (short)0);

					//level results
					} else {

						// Six label and value pairs fill rows 1 to 12. With endState 1 a gap and a
						// closing row fill 13 and 14; completion drops those two, giving 13.
						int pos = 1;
						
						int len = 15;
						
						if (endState == 0x05) len -= 2;

						menuItems = new byte[len][];
	
						//pellets
						menuItems[pos++] = ResourceLoader.tileRows[17][29];
					 	// Shows the level's full pellet count * 20, the points those pellets give.
					 	len = ResourceLoader.textWidth((ResourceLoader.pelletIndices.length + " * 20"  + " = " + (ResourceLoader.pelletIndices.length * 20)), 0, 0);
					 	
						menuItems[pos] = new byte[1 + ResourceLoader.encodedText.length]; 
				 	
					 	System.arraycopy(ResourceLoader.encodedText, 0, menuItems[pos], 1, ResourceLoader.encodedText.length);
					 	menuItems[pos++][0] = (byte)((screenWidth - len) >> 1);
				 	
					 	//bonus items
						menuItems[pos++] = ResourceLoader.tileRows[17][30];
					 		
						len = ResourceLoader.textWidth((bonus + " * 50"  + " = " + (bonus * 50)), 0, 0);
					 	
						menuItems[pos] = new byte[1 + ResourceLoader.encodedText.length]; 
				 	
					 	System.arraycopy(ResourceLoader.encodedText, 0, menuItems[pos], 1, ResourceLoader.encodedText.length);
					 	menuItems[pos++][0] = (byte)((screenWidth - len) >> 1);
					 	
						menuItems[pos++] = ResourceLoader.tileRows[17][31];
					 		
						len = ResourceLoader.textWidth((hitCount + " * 250"  + " = " + (hitCount * 250)), 0, 0);
					 	
						menuItems[pos] = new byte[1 + ResourceLoader.encodedText.length]; 
				 	
					 	System.arraycopy(ResourceLoader.encodedText, 0, menuItems[pos], 1, ResourceLoader.encodedText.length);
					 	menuItems[pos++][0] = (byte)((screenWidth - len) >> 1);
					 	
					 	//level bonus
						menuItems[pos++] = ResourceLoader.tileRows[17][33];
					 		
						// Same level bonus as added to the score: 500 + 250 per 5 levels of
						// savedLevel.
						len = ResourceLoader.textWidth(("" + (500 + (250 * (savedLevel / 5)))), 0, 0);
					 	
						menuItems[pos] = new byte[1 + ResourceLoader.encodedText.length]; 
				 	
					 	System.arraycopy(ResourceLoader.encodedText, 0, menuItems[pos], 1, ResourceLoader.encodedText.length);
					 	menuItems[pos++][0] = (byte)((screenWidth - len) >> 1);
				 		
						//level score
						menuItems[pos++] = ResourceLoader.tileRows[17][34];
					 		
						len = ResourceLoader.textWidth(("" + score), 0, 0);
					 	
						menuItems[pos] = new byte[1 + ResourceLoader.encodedText.length]; 

					 	System.arraycopy(ResourceLoader.encodedText, 0, menuItems[pos], 1, ResourceLoader.encodedText.length);
					 	menuItems[pos++][0] = (byte)((screenWidth - len) >> 1);
					 	
					 	//CUMULATIVE
					 	menuItems[pos++] = ResourceLoader.tileRows[17][35];
				
					 	// ResourceLoader.score already includes this level.
					 	len = ResourceLoader.textWidth(("" + ResourceLoader.score), 0, 0);
					 	
						menuItems[pos] = new byte[1 + ResourceLoader.encodedText.length]; 
				 	
					 	System.arraycopy(ResourceLoader.encodedText, 0, menuItems[pos], 1, ResourceLoader.encodedText.length);
					 	menuItems[pos++][0] = (byte)((screenWidth - len) >> 1);
					 		
					 	if (endState == 0x01) {
					 	
					 		pos++;
					 		menuItems[pos++] = ResourceLoader.tileRows[17][36];
					 		
					 	}
					 	
					 	byte[] leftArt = ResourceLoader.tileRows[17][8];
					 	byte[] rightArt = ResourceLoader.tileRows[17][11];
					 	
					 	// The completion results page has only the left button, which leads to the
					 	// summary.
					 	if (endState == 0x05) {
					 	
					 		leftArt = ResourceLoader.tileRows[17][9];
					 		rightArt = null;
					 		
					 	}

						openList(null, ResourceLoader.tileRows[22][0], leftArt, rightArt, (byte)4, (byte)2, (short)0);
	
					}
	
					redrawFlags[6] = true;
	 			    	state++;
	 			    	break;
	               
	 			}
	 			
	 			// The page frame animates up to state 10 while input is dropped.
	 			if (state < 10) {
						
					 state++;
					 inputPending = false;
					 break;
					
				} 
		      	
				//restart the level
				if (state == 50) {
	 			    		
					animTick = 50;
					
	 			    	redrawFlags[2] = true;
	 			    		
					// Restart copies levelBackup over the map and reloads with task 2; state 51
					// then re-enters loading at state 6, which resets the level counters.
					System.arraycopy(ResourceLoader.levelBackup, 0, ResourceLoader.levelMap, 0, ResourceLoader.levelMap.length);
                             	
					ResourceLoader.startTask((byte)2);
					state++;
					break;
                             		
				}
				
				if (state == 51 && ResourceLoader.taskDone[2]) {

					screen = 0;
					menuMode = 11;
				    	state = 6;
				    	break;
				
				}
				
				if (inputPending) {

					handleKey(keyCode);

					// Right soft key: the restart question goes back to the in-game menu on its
					// restart row; life lost or level done leave through the exit path; game over
					// shows the scores with the slot and name cleared.
					if (keyCode == 65281 && rightLabel != null) {

						redrawFlags[3] = true;
						
						if (endState == 0x03) {
						
							state = -1;
							
							lastAction = 0x02;
							
							screen = 10;
							endState = 0x00;

					 	} else if (endState == 0x02  || endState == 0x01) {
					
							state = 100;
                                    			screen = 3;
	                                    		      				    	
						} else if (endState == 0x04) {
                                    			
							//HALL OF FAME
                                    			menuMode = 1;
                                    			screen = 8;
                                    			state = -1;

                                    			savedSlot = 0x00;
							ResourceLoader.saveSlot = 0x00;
                                                	
							savedName = null;
							ResourceLoader.playerName = null;
                                    			
                                    		}
                                   	
					} else if (keyCode == 65280 && leftLabel != null) {
						
						// Left soft key: restart or a lost life restarts the level with message
						// flag 10; game over shows the scores with menuMode 11 so their left key
						// opens the continue screen; level done opens that screen too.
						redrawFlags[3] = true;
						
						if (endState == 0x03 || endState  ==  0x02) {
                                    		
							redrawFlags[10] = true;
	
							state = 50;
		                                freeListBuffers = true;
                                    				
						} else if (endState == 0x04) {
                                    			
							//new game after game over
							menuMode = 11;
							
							screen = 8;
							state = -1;

							ResourceLoader.score = 0x00;
                                    			savedScore = 0x00;
							// A new game after game over keeps the level and theme but restarts
							// with score 0 and 5 lives.
							savedLevel = ResourceLoader.currentLevel;

							ResourceLoader.lives = 0x05;
                                    			savedLives = 0x05;
								
							savedTheme = ResourceLoader.themeIndex;
		
							savedName = ResourceLoader.playerName;
                                    			
						} else if (endState == 0x01) {
                                    			
							state = -1;
							screen = 9;
							
							menuMode = 11;

							lastAction = 0x01;
							
							subScreen = 0x01;
                                    							
						} else if (endState == 0x05) {

							// Completion takes two presses. The first clears lives, slot, score
							// and name and rebuilds the page as the summary; the second, with
							// lives 0, shows the scores as after game over.
							if (ResourceLoader.lives != 0) {
								
								ResourceLoader.lives = 0x00;
								
								savedSlot = 0x00;
								ResourceLoader.saveSlot = 0x00;
							
								ResourceLoader.score = 0x00;
								savedName = null;
								ResourceLoader.playerName = null;
							
								state = -1;
								
							} else {
							
								//HALL OF FAME
                                    				menuMode = 1;
                                     				screen = 8;
	
								endState = 0x04;
	                                    			state = -1;
								
							}
							
						}
                                   	
					}

					inputPending = false;
					
				}
				
				break;
				
			default:
				break;
				
            }
                    
        //release the list buffers
        if (freeListBuffers) {

			// Dropping these references lets the next gc reclaim the list built for the screen
			// just left.
			rightLabel = null;
			leftLabel = null;
			titleImage = null;
			menuItems = null;
			
			System.gc();
			
			freeListBuffers = false;

		}

		// The flag is set before repaint so the wait below holds until paint has run to its end.
		repaintPending = true;
		repaint();
		
		serviceRepaints();

		//WAIT
		while (repaintPending) {
		
			// Polls every 10 ms until paint clears repaintPending.
			Thread.sleep(0x0a);

		}
		
        			//frame timing, 70 ms per frame outside the loading screen
        			int timeInterval = 0x05;
        			int timeDelay;
				currentTime = System.currentTimeMillis();

				// Outside loading, a frame shorter than 70 ms since the last timestamp sleeps the
				// rest. Elapsed 30 sleeps 40 and counts 70; elapsed 80 sleeps 5 and counts 85. The
				// elapsed time includes the previous frame's sleep.
				if (screen != 0 && (currentTime - lastFrameTime) < 0x46) {
                	
					timeInterval = (int)(0x46 - (currentTime - lastFrameTime));
                        
		        		timeDelay = 0x46;
		        		
		        	} else timeDelay = (int)(currentTime - lastFrameTime) + timeInterval;

				// The timestamp is taken before the sleep, so the next measurement includes it.
				lastFrameTime = currentTime;
				
				Thread.sleep(timeInterval);

				//METRICS
				fpsAccumulator += timeDelay;
				// Frame times are added until they reach 1000 ms, then the frame count becomes
				// fps.
				frameCount++;
				
				if (fpsAccumulator >= 1000) {
                	
					fps = frameCount; 
                	
					frameCount = 0;
					fpsAccumulator = 0;
					
				}

				//CLEANUP ROUTINE FOR MIDLET EXIT
				if (exitRequested) {
                	
					SoundManager.release();

			    		// Clearing the local reference and returning below both stop the loop.
			    		thisThread = null;
					
	                		redrawFlags = null;

	                		lastSelected = 0x00;
	                		selected = 0x00;
		        
		        		blinkTick = 0x00;
		        		animTick = 0x00;
		        		screen = 0x00;
		        		state = 0x00;
		        		
					//keep the last screen for at least 2 seconds
					int exitDelay = (int)(2000 - (System.currentTimeMillis() - startTime));
					
					// Sleeps the remainder of 2 seconds since unloading began, if any.
					if (exitDelay > 0) Thread.sleep(exitDelay);

					midlet.destroyApp(true);

					// destroyApp hides the canvas, and hideNotify then sets loopThread to null
					// too, which would let this loop go on.
					return;

				}
				
				System.gc();

			}

			}

			catch (Exception e) {
			
				// An exception ends the current frame only; the loop goes on with the next.
				e.printStackTrace();

			}
			
		}

	}
	
	//set up a framed list: items, title, left and right button labels
	public static final void openList(byte[][] menu, Object title, Object left, Object right, byte  listMode,  byte theme, short initialOption) {

		// A null menu keeps the rows the caller already placed in menuItems.
		if (menu != null) menuItems = menu;
		
		layout = listMode;
		GameCanvas.theme = theme;

		//INIT LIST
		firstVisible = 1;
		// Every list opens at row 1 unless initialOption is above 1.
		lastCursor = 1;
		cursor = 1;
		
		narrow = 0;
		scrollOffset = 0;
		
		//MAX BOARD HEIGHT
		boardHeight = (short)(((menuItems.length - 1) * 9) + 2);		         			
		
		// Rows are 9 px plus 2. The title and buttons need 20 and borders 4, so the board is
		// capped at 65 - 24 = 41 px. Four rows fit at 38 px; seven rows are capped to 41.
		if (boardHeight + 4 + 20 > screenHeight) {
			
			boardHeight = (short)(screenHeight - 20 - 4);
			
		}
		
		//center the board with title and buttons
		boardTop = (short)((screenHeight - (boardHeight + 4 + 20)) >> 1);
	
		// Example: 41 px gives 4 visible rows, boardTop (65 - 65) >> 1 = 0 and listY 0 + 13 + ((41
		// - 36) >> 1) = 15.
		rowsVisible = (short)(boardHeight / 9);
		
		listY = (short)(boardTop + 10 + 3 + ((boardHeight - rowsVisible * 9) >> 1));
		
		//more items than rows: show the scroll bar
		if (menuItems.length - 1 != rowsVisible) {

            	// The thumb takes the visible share of the board: 4 of 7 rows on 41 px gives 4 *
            	// 41 * 256 / 7 = 5997, about 23 px.
            	rowStep = (short)((rowsVisible * boardHeight << 8) / (menuItems.length - 1));
            	
            	// The rows only differ from rowsVisible when the board was capped, which is when
            	// the scroll bar is needed.
            	narrow = 6;
            	
		}

		//IF INITIAL SELECTED OPTION
		if (initialOption > 0x01) {
	 		
			lastCursor = initialOption;
			cursor = initialOption;
 			
			// The page starts at the chosen row but is pulled back so it stays full: row 6 of 7
			// with 4 visible shows rows 4 to 7.
			firstVisible = initialOption;

			if (firstVisible + rowsVisible > menuItems.length) {

				firstVisible = (short)(menuItems.length - rowsVisible);
	                	
 			}

            	// Thumb offset for that page: 3 * (5997 / 4) = 4497, which with the 5997 step
            	// stays inside 41 << 8 = 10496.
            	scrollOffset = (short)((firstVisible - 1) * (rowStep / rowsVisible));
			
            	if (scrollOffset + rowStep > boardHeight << 8) {
            	
				scrollOffset = (short)(boardHeight - (rowStep >> 8) << 8);
	                		
            	}

            	}

	 	// Cleared so that only textWidth filling it marks the title as text; otherwise the title
	 	// object is used as an encoded row.
	 	ResourceLoader.encodedText = null;

		int len = ResourceLoader.textWidth(title, 0, 0);
		
		//title given as text: encode it centered
		if (ResourceLoader.encodedText != null) {
				
			// The encoded title is prefixed with its centred x position.
			titleImage = new byte[1 + ResourceLoader.encodedText.length];
				
			System.arraycopy(ResourceLoader.encodedText, 0, titleImage, 1, ResourceLoader.encodedText.length);		
			titleImage[0] = (byte) ((screenWidth - len) >> 1);
			
		} else titleImage = (byte[])title;
			
		// Labels must be encoded byte rows or null.
		leftLabel = (byte[])left;
		
	  	rightLabel = (byte[])right;
		
	}
	
	//list navigation; returns the pressed button, the chosen row or -2
	public static int handleKey(int key) {
	
		// -2 means no row or button was chosen.
		int result = -2;

		// A soft key counts only while its label is shown, and is returned as is.
		if ((key == 65280 && leftLabel != null) || 
	  	    (key == 65281 && rightLabel != null)) result = key;

		//selectable list
		else if (layout == 3) {

			// In a selectable list, fire returns the cursor row.
			if (key == 65286) {
			
				//SELECT
				result = cursor;

			} else if (key == 65290) {

				//UP ONE, wrapping to the last row
				if (--cursor == 0) {
					
					// Up from row 1 wraps to the last row and shows the last full page with the
					// thumb at the bottom.
					cursor = (short)(menuItems.length - 1);
					
					lastCursor = cursor;
	                	
					firstVisible = (short)(menuItems.length - 1);
					scrollOffset = (short)(boardHeight - (rowStep >> 8) << 8);
	
		          	if (firstVisible + rowsVisible > menuItems.length) firstVisible = (short)(menuItems.length - rowsVisible);
	
		         } else if (cursor == (firstVisible - 1)) {

					//previous page
					if ((firstVisible -= rowsVisible) < 1) firstVisible = 1;
	                		
					// Crossing above the page start moves one page up, keeping firstVisible at 1
					// or more and the thumb at 0 or more.
					if ((scrollOffset -= rowStep) < 0) scrollOffset = 0;
	                	
					lastCursor = cursor;				
	
				}
	               	
				// Setting lastCursor to cursor above marks a page change, so paint redraws the
				// whole page; otherwise it redraws only the highlight.
				SoundManager.playSound((byte)0);
	               	
				//REDRAW TEXT
				redrawFlags[7] = true;
	                	
	        	} else if (key == 65288) {

				//DOWN ONE, wrapping to the first row
				if (++cursor == menuItems.length) {
	                	
				     // Down past the last row wraps to row 1 and the first page.
				     cursor = 1;
				     lastCursor = 1;
					     
				     firstVisible = 1;
				     scrollOffset = 0;

	                	} else if (((cursor - 1) % rowsVisible) == 0) {

					 //next page
		                 	if ((firstVisible += rowsVisible) + rowsVisible > menuItems.length) firstVisible = (short)(menuItems.length - rowsVisible);
	
		                 	// Reaching the row after a page moves one page down, with the page and
		                 	// thumb clamped to the end. With 7 rows and 4 visible, row 5 shows
		                 	// rows 4 to 7.
		                 	if ((scrollOffset += rowStep) + rowStep > boardHeight << 8) scrollOffset = (short)(boardHeight - (rowStep >> 8) << 8);
	
					 lastCursor = cursor;
	                	
					 }
	
					SoundManager.playSound((byte)0);

					redrawFlags[7] = true;
					
				}
	        		
			//text pages
	    	} else if (layout == 4) {

			//UP
			if (key == 65290) {

				// Text pages move a whole page per key and keep cursor equal to the first row, so
				// paint redraws the full page.
				if ((cursor -= rowsVisible) < 1) cursor = 1;
					
				if ((scrollOffset -= rowStep) < 0) scrollOffset = 0;

				firstVisible = lastCursor = cursor;

				redrawFlags[7] = true;
				
			} 
			
			//DOWN
			if (key == 65288) {

				if ((cursor += rowsVisible) + rowsVisible > menuItems.length) cursor = (short)(menuItems.length - rowsVisible);
					
				if ((scrollOffset += rowStep) + rowStep > boardHeight << 8) scrollOffset = (short)(boardHeight - (rowStep >> 8) << 8);
				
				firstVisible = lastCursor = cursor;
	        	
				redrawFlags[7] = true;
				
		        }
		        
		}

		// Any key passed here is consumed, so the loop does not act on it again.
		inputPending = false;
		
		return result;
		
	}
	
	/**
	 * Draws only the parts whose redrawFlags entry is set, clearing each, and at the end clears
	 * repaintPending to release the game loop.
	 */
	public void paint(Graphics g) {
	
		//CLIPPING
		g.setClip(0, 0, screenWidth, screenHeight);
		
		//clear screen
  		if (redrawFlags[0]) {
		
        		g.setColor(0x000000);
        		g.fillRect(0, 0, screenWidth, screenHeight);

	        	redrawFlags[0] = false;

                }

                //splash image
		if (redrawFlags[1]  && splashImage != null) {

        		// The splash is drawn 6 px above centre, leaving the bottom for the loading bar.
        		g.drawImage(splashImage, centerX, centerY - 6, Graphics.HCENTER | Graphics.VCENTER); 

  			redrawFlags[1] = false;
	
		}
		
		//LOADING BAR
		if (redrawFlags[2]) {

          		g.setColor(0xffffff);
  
          		// A 93 x 7 outline with a fill up to 90 px wide that grows with animTick.
          		g.drawRect(((screenWidth - (90 + 4)) >> 1), screenHeight - 9, 93, 7);

          		if (animTick > 90) animTick = 90;
          		
          		g.fillRect((screenWidth - 90) >> 1, screenHeight - 7, animTick, 4);

  			redrawFlags[2] = false;

          	}

	 	//MAP
		if (redrawFlags[3]) {
		
			//first visible column and row
	 		int fMapColumn = (-scrollX) / 12;
	 		// Cells are 12 px: scrollX -30 gives column 2 and px = -30 + 24 = -6, so the column
	 		// starts partly off screen.
	 		int fMapRow = (-scrollY) / 12;
		
			//first visible cell of the 13 x 14 map
			int mapIndex = (fMapRow * 13) + fMapColumn;
			
	 		int px = scrollX + (fMapColumn * 12);
	 		int py = scrollY + (fMapRow * 12);

			int x = px;
			
			// The map is 13 columns by 14 rows, 182 cells, read row by row from the first visible
			// cell.
			for (int i = mapIndex; i < 182; i++) {
	
				byte level = ResourceLoader.levelMap[i];
				int tileIndex = 48;
				
				int adjacentMatch = 0;
				int headMatch = 0;
				int diagonalMatch = 0;
				int tailMatch = 0;

				int pi = py;
				
				// Map codes choose an image: 1 to 4 add to 48, 16 and 17 use 53 and 54, 15 uses 55
				// or 56 by levelCleared, 104 and up start at 57, and 100 to 103 use 66 to 69.
				if (level > 0 && level < 5) tileIndex += level;
				
				else if (level >= 16 && level < 18) tileIndex = 53 + level - 16;
				
				else if (level == 15) tileIndex = 55 + levelCleared;
					
				else if (level >= 104) tileIndex = 57 + level - 104;
				
				//tall tiles drawn one cell higher
				else if (level >= 100 && level < 104) {
				
					tileIndex = 66 + (level - 100);
					// These tiles are drawn one cell higher, hence the extra 24 px below the
					// screen allowed before drawing stops.
					pi -= 12;
	
				}
				
				// Wall images and edges are drawn only when image 59 is loaded.
				if (ResourceLoader.images[59] != null) {
				
					if (level >= 10 && level < 12) {

						tileIndex = 60 + level - 10;
				
					} else if (level >= 5 && level <= 9) {

						//wall, with edges where the neighbour is no wall
		               		tileIndex = 59;
		                    		
		               		int i2 = i - 13;
		                    		
		                    	// A wall cell gets a top edge when the cell above is outside codes
		                    	// 5 to 11, and a left edge likewise for the cell to the left.
		                    	if (ResourceLoader.levelMap[i2] < 5 || ResourceLoader.levelMap[i2]  > 11) headMatch = 1;
		                    		
		                    	i2 = i - 1;
		                    		
		                    	if (ResourceLoader.levelMap[i2] < 5 || ResourceLoader.levelMap[i2]  > 11) tailMatch = 1;
		                        	
					} else {
		               		
				             	//wall above or to the left
				               	int i2 = i - 13;
				               		
				               	// Other cells get shading when the cell above or to the left is a
				               	// wall (codes 5 to 9).
				               	if (i2 > 0 && ResourceLoader.levelMap[i2] >= 5 && ResourceLoader.levelMap[i2] <= 9) adjacentMatch = 1;
				                   		
				               	i2 = i - 1;
	
				               	if (i2 > 0 && ResourceLoader.levelMap[i2] >= 5 && ResourceLoader.levelMap[i2] <= 9) diagonalMatch = 1;
						}
	
				}
				
				g.drawImage(ResourceLoader.images[tileIndex], px, pi, 0);
	
				//edges
				if (ResourceLoader.images[59] != null) {
	 		
					if (headMatch != 0) g.drawImage(ResourceLoader.images[64], px, py - 2, 0);
	
					if (tailMatch != 0) g.drawImage(ResourceLoader.images[63], px - 1, py, 0);
	
					if (adjacentMatch != 0) g.drawImage(ResourceLoader.images[62], px, py - 1, 0);
					
					if (diagonalMatch != 0) g.drawImage(ResourceLoader.images[65], px - 1, py, 0);

				}
					
				// When px passes the screen width, drawing goes back to the first visible column
				// of the next row; i is set to one before the next row's start because the loop
				// adds 1.
				px = px + 12;
				
				//next row
				if (px > screenWidth) {
		
					px = x;
					py = py + 12;

					if (py > screenHeight + 24) break;

					mapIndex = mapIndex + 13;
					i = mapIndex - 1;
					
				}
				
			}
			
			int l = ResourceLoader.otherIndices.length;
			
			for (int i = 0; i < l; i++) {
			
				Actor other = ResourceLoader.tiles[ResourceLoader.otherIndices[i]];
				
				int ti;
				
				// computeFrame returns -1 for an actor that has nothing to draw.
				if ((ti = other.computeFrame()) != -1)

					g.drawImage(ResourceLoader.images[ti], other.pixelX + scrollX, other.pixelY + scrollY, 0);
				
			}
			
			l = ResourceLoader.blockIndices.length;
			
			for (int i = 0; i < l; i++) {

				Actor block = ResourceLoader.tiles[ResourceLoader.blockIndices[i]];

				g.drawImage(ResourceLoader.images[47], block.pixelX + scrollX, block.pixelY + scrollY, 0);

			}

			//PLAYER
			Actor player = ResourceLoader.player;
			
			// The player is drawn after other actors and blocks, so it appears over them.
			g.drawImage(ResourceLoader.images[player.computeFrame()], player.pixelX + scrollX, player.pixelY + scrollY, 0);
		
			//overlays drawn on top of the actors
			for (int i = 0; i < ResourceLoader.shotIndices.length; i++) {
		
				Actor shot = ResourceLoader.tiles[ResourceLoader.shotIndices[i]];
				
				if (shot.state != -1) {

					// The shot's owner is the actor just before it in tiles, and its kind picks
					// the image.
					Actor shooter = ResourceLoader.tiles[ResourceLoader.shotIndices[i] - 1];

					int index = 0;
						
					if (shooter.kind == 0x00) index = 10;

					else if (shooter.kind == 0x04) {

						index = 16;
						
						if (shot.state != 1) index++;

			      	} 
			        
			    	else if (shot.state == 1) {
		               	
						// A moving shot of other kinds uses 33 + 3 * direction, except direction 3
						// which uses 1 less: direction 2 gives 39, direction 3 gives 41.
						index = 33 + (shot.direction * 3);
					
						if (shot.direction == 3) index--;
						        
			   		} else if (shot.timer > 12) index = 42;
				
					// Shots matching no case keep index 0 and are not drawn.
					if (index != 0) {
	                	
						g.drawImage(ResourceLoader.images[index], shot.pixelX + scrollX, shot.pixelY + scrollY, 0);
	                	}
	                	
	                }
	        }
        
	        //bonus counter
	        if (bonus != 0 && !panning && !freeCamera) {

		        // The item counter is drawn only in normal play; during pan or free camera the HUD
		        // shows it instead.
		        g.drawImage(ResourceLoader.images[10], -2, -2, 0);

			ResourceLoader.drawDigits(g, 12, 2, bonusDigits);

        	}
        	
        	redrawFlags[3] = false;

	}
		
	//MAIN MENU
        if (redrawFlags[5]) {
        	
        	int item = 11;
        	
		// Five 11 px rows centred on 65 px start at (65 - 55) >> 1 = 5.
		int itemY = (screenHeight - (item * menuLabels.length)) >> 1;
		
  		if (selected ==  lastSelected) {

  			// itemY starts one row higher because it is increased before each row is drawn.
  			itemY -= item;
  			
	  		for (int i = 0; i < menuLabels.length; i++) {

		  		if (i != selected) ResourceLoader.fontMode = 2;
		  		else ResourceLoader.fontMode = 1;

		  		// Normal rows use font mode 2 and the selected row mode 1; each label is centred
		  		// on its own width.
		  		ResourceLoader.drawText(g, (screenWidth - ResourceLoader.textWidth(menuLabels[i], 0, 0)) >> 1, itemY += item, ResourceLoader.encodedText);

	  		}

  		} else {

  			//redraw only the old and the new selection
  			ResourceLoader.fontMode = 2;
  			
			// Only the old and the new selection are redrawn, in place, then lastSelected catches
			// up.
			ResourceLoader.drawText(g, (screenWidth - ResourceLoader.textWidth(menuLabels[lastSelected], 0, 0)) >> 1, itemY + (item * lastSelected), ResourceLoader.encodedText);
  			
  			ResourceLoader.fontMode = 1;

			ResourceLoader.drawText(g, (screenWidth - ResourceLoader.textWidth(menuLabels[selected], 0, 0)) >> 1, itemY + (item * selected), ResourceLoader.encodedText);
  			lastSelected = selected;

  		}
			
  		ResourceLoader.fontMode = 0;

	        redrawFlags[5] = false;
                        	
        }
        
        //name entry field with blinking cursor
        if (redrawFlags[9]) {
        
        	// The name is centred on its current width, so the field shifts as characters are
        	// added.
        	int nameWidth = ResourceLoader.textWidth(nameBuffer, 0, 0);
        	int nameX = (screenWidth - nameWidth) >> 1;
        	int caretX = 0;
        	
        	g.setColor(palette[theme * 3 + 2]);
        	// The box is refilled every frame, erasing the caret when it is not drawn.
        	g.fillRect(5, listY - 2, 86 - narrow, 9);
        	
        	g.setColor(palette[theme * 3 + 1]);
        	g.drawRect(4, listY - 3, 87 - narrow - 0, 10);
        	
        	ResourceLoader.drawText(g, nameX, listY - 1, nameBuffer);
        	
        	// The caret is as wide as the character under the cursor, less 1 px, and starts after
        	// the width of the characters before it.
        	int caretWidth = ResourceLoader.textWidth(nameBuffer, cursorPos, 1) - 1;
        	
        	if (cursorPos > 0) caretX = ResourceLoader.textWidth(nameBuffer, 0, cursorPos);
        	
        	// The caret shows on ticks 1 to 9 of a 30 tick cycle.
        	if (++blinkTick < 10) {
        	
        		g.setColor(0xffffff);
        		g.fillRect(nameX + caretX, listY + 7 - 2, caretWidth, 1);
        		
        	} else if (blinkTick > 29) blinkTick = 0;
        	
        }
                
		//list frame: grows for 8 steps, then the text is drawn
		if (redrawFlags[6]) {
	 			        	
	      	// The frame grows while state is under 8, is drawn whole at 8, and at 9 and above the
	      	// labels are drawn and the rows requested.
	      	if (state > -1) {
	 	        		
				if (state < 9) {
			
				if (state < 8) {
				
					// Each step adds 5 px to each side; state 7 gives an 80 px wide rectangle
					// centred on the screen.
					int rectWidth = 5 * (state + 1);
	
		          	int rectHeight = (boardHeight >> 4)  * (state + 1);
	                	
			 	        g.setColor(palette[theme * 3]);
			 	        g.fillRect(centerX - rectWidth, centerY - rectHeight, rectWidth << 1, rectHeight << 1);
	
					//TITLE
					rectHeight = state + 1;
	  				
					if (titleImage != null) g.fillRect(centerX - rectWidth, boardTop + ((10 - rectHeight) >> 1), rectWidth << 1, rectHeight);
	
					//buttons
					rectWidth = 2 * (state + 1);
	                    	
					// The button bars grow from fixed x positions near each lower corner.
					if (leftLabel != null) g.fillRect(17 - rectWidth, boardTop + 4 + boardHeight + 10 + ((10 - rectHeight) >> 1), (rectWidth << 1) - 5, rectHeight);
	
					if (rightLabel != null) g.fillRect(80 - rectWidth, boardTop + 4 + boardHeight + 10 + ((10 - rectHeight) >> 1), (rectWidth << 1) - 5, rectHeight);
	                    	
				} else if (state == 8) {
					
					//background
					g.setColor(palette[theme * 3]);
					
					// The final frame: board, title and buttons filled with the theme fill, then
					// outer and inner borders in the two border colours.
					g.fillRect(3, boardTop + 10 + 2, 90, boardHeight);
	
					if (titleImage != null) g.fillRect(2, boardTop + 1, 92, 8);
					if (leftLabel != null) g.fillRect(2, boardTop + 10 + boardHeight + 5, 30, 8);
					if (rightLabel != null) g.fillRect(65, boardTop + 10 + boardHeight + 5, 30, 8);
	
					//outer border
	  	      			g.setColor(palette[theme * 3 + 1]);
	  	      			
					g.drawRect(1, boardTop + 10, 92, (boardHeight + 2) - 0);
	
					//scroll bar separator
					if (narrow != 0) g.fillRect(87, boardTop + 10, 1, boardHeight + 4);
					
					if (titleImage != null) {
					
						g.fillRect(1, boardTop, 94, 1);
						g.fillRect(1, boardTop + 1, 1, 9);
						
					}
					
					if (leftLabel != null) {
					
						g.fillRect(1, boardTop + 10 + boardHeight + 3, 1, 11);
						g.fillRect(2, boardTop + 10 + boardHeight + 4, 31, 1);

					}
					
					if (rightLabel != null) {
					
						g.fillRect(64, boardTop + 10 + boardHeight + 3, 1, 11);
						g.fillRect(64, boardTop + 10 + boardHeight + 4, 30, 1);

					}
					
					//inner border
					g.setColor(palette[theme * 3 + 2]);
					
					// The inner border is one pixel inside the outer one.
					g.drawRect(2, boardTop + 10 + 1, 92, (boardHeight + 2) - 0);
	
					if (narrow != 0) g.fillRect(88, boardTop + 10 + 2, 1, boardHeight);
	
					if (titleImage != null) {
					
						g.fillRect(94, boardTop + 1, 1, 10);
						g.fillRect(2, boardTop + 10 - 1, 92, 1);

					}
					
					if (leftLabel != null) {
					
						g.fillRect(2, boardTop + 20 + boardHeight + 3, 31, 1);
						g.fillRect(32, boardTop + 10 + boardHeight + 3, 1, 10);

					}
					
					if (rightLabel != null) {
					
						g.fillRect(94, boardTop + 10 + boardHeight + 2, 1, 11);
						g.fillRect(65, boardTop + 20 + boardHeight + 3, 30, 1);

					}
				
				}
					
			} else {		
		    		//DRAW TEXT
		    		if (titleImage != null)  ResourceLoader.drawText(g, -1, boardTop + 2, titleImage);
	
		    		// Labels are drawn below the board at the same height.
		    		if (leftLabel != null) ResourceLoader.drawText(g, -1, boardTop + 10 + boardHeight + 6, leftLabel);
		    		if (rightLabel != null) ResourceLoader.drawText(g, -1, boardTop + 10 + boardHeight + 6, rightLabel);
			
				// Rows follow in the same paint, once state reaches 10.
				redrawFlags[7] = true;
	
				redrawFlags[6] = false;
		    		
		    	}
	       		
			}
	        		        
		}

		//list rows
		if (redrawFlags[7] && state == 10) {
		
			// The scroll bar is redrawn only with a whole page, using the thumb offset and size in
			// 8 bit fixed point.
			if (cursor == lastCursor && narrow != 0) {

				//SCROLLBAR
				g.setColor(palette[theme * 3]);
				g.fillRect(89, boardTop + 10 + 2, 4, boardHeight);

				g.setColor(palette[theme * 3 + 1]);	    	    	     			
				// The top and left edges of the thumb use the outer border colour, the bottom and
				// right the inner.
				g.fillRect(89, boardTop + 10 + 2 + (scrollOffset >> 8), 4, 0x01);
				g.fillRect(89, boardTop + 10 + 2 + (scrollOffset >> 8), 0x01, rowStep >> 8);

				g.setColor(palette[theme * 3 + 2]);	    	    	     			
				g.fillRect(90, boardTop + 10 + 1 + ((scrollOffset + rowStep) >> 8), 3, 0x01);
				g.fillRect(92, boardTop + 10 + 3 + (scrollOffset >> 8), 0x01, (rowStep >> 8) - 1);
			
			 } 
			
			 // Rows start at listY, 9 px apart.
			 int itemY = listY;
			 
	   			g.setColor(palette[theme * 3]);	    	    	     
 
 				//page changed: redraw all visible rows
  				if (cursor == lastCursor) {
	    	      				
					//keep the name entry row
					if (!nameEntry) g.fillRect(3, boardTop + 10 + 2, 90 - narrow, boardHeight);
					else g.fillRect(3, boardTop + 10 + 2 + 7 + 5, 90 - narrow, boardHeight - (7 + 5));
	                    	
					// Selectable lists with a scroll bar are shifted 3 px left to leave room for
					// it.
					if (layout == 3 && narrow != 0) g.translate(-3, 0);

					for (int i = firstVisible; i < firstVisible + rowsVisible; i++) {

						// During name entry the first visible row is left to the name field.
						if (!nameEntry || i != firstVisible) ResourceLoader.drawText(g, -1, itemY, menuItems[i]);
						
						itemY += 9;

	                   			}

					if (layout == 3 && narrow != 0) g.translate(3, 0);
					
					itemY =  listY;

	        			} else if (layout == 3) {

		        			//clear the previous selection
		        			g.fillRect(4, itemY + ((lastCursor - firstVisible) * 9) - 2, 88 - narrow, 10);
					
					// Only the old selection is repainted, on the fill cleared above.
					if (narrow != 0) g.translate(-3, 0);
					
	             		ResourceLoader.drawText(g, -1, itemY + ((lastCursor - firstVisible) * 9), menuItems[lastCursor]);
	
					if (narrow != 0) g.translate(3, 0);
					
					// After the partial redraw both cursors agree again.
					lastCursor = cursor;
				
       		}
  				
  			if (layout == 3) {
  			
  				//DRAW NEW SELECTED OPTION RECT
		  		g.setColor(palette[theme * 3 + 2]);	    	    	     
				// The highlight is a filled bar with a border in the theme's two border colours.
				g.fillRect(5, itemY + ((cursor - firstVisible) * 9) - 1, 86 - narrow, 8);

	   			g.setColor(palette[theme * 3 + 1]);	    	    	     
				g.drawRect(4, itemY + ((cursor - firstVisible) * 9) - 2, 87 - narrow, 9);

  				if (narrow != 0) g.translate(-3, 0);

	           			ResourceLoader.drawText(g, -1, itemY + ((cursor - firstVisible) * 9), menuItems[cursor]);
				
				if (narrow != 0) g.translate(3, 0);
				
					//settings list: check box icons
					if (subScreen == 10) {
				
						// Check boxes are drawn at x 6 beside each visible row, one pixel up.
						int colX = 6;
  	    
						itemY--;
						
						for (int row = firstVisible; row < firstVisible + rowsVisible; row++) {

							int off = 0;
							int pos = 0;
	           
							// Groups are read in order until the count for this row is reached.
							// Each row's box follows settings[row - 1].
							while (pos < checkBoxIcons.length) {
	
								// Each group starts with a byte: high nibble colour index, low
								// nibble rectangle count. Indexes above 2 are white, others theme
								// colours.
								int colorIndex = ((checkBoxIcons[pos] & 0xff) >> 4);
							    	int count = (checkBoxIcons[pos++] & 0xf);
	
								int color;
							    	
								if (colorIndex > 2) color = 0xffffff;
								else color = palette[theme * 3 + colorIndex];

								g.setColor(color);
									    	
								for (int t = 0; t < count; t++) {
									
		                   					// Each rectangle is two bytes of nibbles: x and y
		                   					// offset, then width and height.
		                   					g.fillRect(colX + ((checkBoxIcons[pos] & 0xff) >> 4), itemY + (checkBoxIcons[pos++] & 0xf),
		                   							(checkBoxIcons[pos] & 0xff) >> 4, checkBoxIcons[pos++] & 0xf);
								    			    
								}
									   
								//unchecked box has 3 parts, checked 5
								if (++off == 3 + (settings[row - 1] * 2)) break;
								
							}

							// Every row reads the table from the start again.
							itemY += 9;

						}
						
					} 
				
				}
			
				redrawFlags[7] = false;
				
	    		}

		//game HUD
		if (redrawFlags[4]) {

		// The pan shows two text rows; otherwise the first row blinks: drawn for 5 frames, then
		// hidden until animTick passes 10.
		if (panning) {
		
			ResourceLoader.drawText(g, -1, 24, ResourceLoader.tileRows[0x11][24]);
		
			ResourceLoader.drawText(g, -1, screenHeight - 5 - 7, ResourceLoader.tileRows[0x11][25]);

		} else if (animTick++  < 5) {
		
			ResourceLoader.drawText(g, -1, 24, ResourceLoader.tileRows[0x11][24]);
				
		} else if (animTick > 10) {
				
			animTick =  0x00;
					
		}

			//LIVES
			g.drawImage(ResourceLoader.images[1], 2, 0, 0);
			// Lives and item counts sit at the top left; the score is right aligned, 5 px per
			// digit, 2 px from the edge.
			ResourceLoader.drawDigits(g, 16, 2, livesDigits);
				
			//bonus
			g.drawImage(ResourceLoader.images[10], 2, 12, 0);
			
			ResourceLoader.drawDigits(g, 16, 14, bonusDigits);
			
			//SCORE
			ResourceLoader.drawDigits(g, screenWidth - (totalDigits.length * 5) - 2, 2, totalDigits);

		redrawFlags[4] = false;

        }

        //closing text
        if (redrawFlags[8]) {

		// Three lines from one string, split into 6, 3 and 4 characters.
		ResourceLoader.fontMode = 1;

		//three lines
		int itemY = ((screenHeight - 39) >> 1) - 13;
		                
		// Lines sit 13 px apart from y (65 - 39) >> 1 - 13 + 13 = 13, giving 13, 26 and 39.
		int itemX = (screenWidth - ResourceLoader.textWidth("THANKSFORPLAY", 0, 6)) >> 1;
		itemY += 13;
		ResourceLoader.drawText(g, itemX, itemY, ResourceLoader.encodedText);

		itemX = (screenWidth - ResourceLoader.textWidth("THANKSFORPLAY", 6, 3)) >> 1;
		itemY += 13;
		
		ResourceLoader.drawText(g, itemX, itemY, ResourceLoader.encodedText);
		
		itemX = (screenWidth - ResourceLoader.textWidth("THANKSFORPLAY", 9, 4)) >> 1;
		itemY += 13;
		ResourceLoader.drawText(g, itemX, itemY, ResourceLoader.encodedText);

		ResourceLoader.fontMode = 0;
		        redrawFlags[8] = false;
		                        	
		        }
		
		//two line message over the loading screen
		if (redrawFlags[10] || redrawFlags[11]) {

		        // Two lines above the bar; the first is fixed and the second depends on which flag
		        // asked.
		        int itemY = ((screenHeight - 24) >> 1) - 0x0f;
		        
			itemY += 0x0e;
			
		        ResourceLoader.drawText(g, -1, itemY, ResourceLoader.tileRows[0x11][0x1a]);
			
		        int pos = 0x1b;
		        
		        if (redrawFlags[11]) pos = 0x1c;
		        		
		        itemY += 0x0e;
		        ResourceLoader.drawText(g, -1, itemY, ResourceLoader.tileRows[0x11][pos]);
		        		        
			redrawFlags[11] = redrawFlags[10] = false;
	        
		}
		
		// Releases run from its wait loop.
		repaintPending = false;
				
	}		
		
	//key codes: 65280 left soft key or *, 65281 right soft key or #, 65286 fire,
	//65287 right, 65288 down, 65289 left, 65290 up, 65282 next char, 65283 previous char,
	//65284 toggle case, 65285 delete char, 65291 free camera
	public void keyPressed(int  keyCode) {

		// Unmapped keys leave keyCode at 0 and do not set inputPending.
		this.keyCode = 0x00;
		
		int gameAction = 0;
		
		//-6 and -7 are the soft keys
		if (keyCode != -6 && keyCode != -7) gameAction = getGameAction(keyCode);

		// The soft keys are tested first, so star and pound act as soft keys.
		if (keyCode == -6 || keyCode == KEY_STAR) this.keyCode = 65280;
		
		else if (keyCode == -7 || keyCode == KEY_POUND) this.keyCode = 65281;

		else if (gameAction == FIRE || keyCode == KEY_NUM5) this.keyCode = 65286;
		
		else if (gameAction == LEFT || keyCode == KEY_NUM4) this.keyCode = 65289;
	
		else if (gameAction == RIGHT || keyCode == KEY_NUM6) this.keyCode = 65287;

		else if (gameAction == UP || keyCode == KEY_NUM2) this.keyCode = 65290;
			
		else if (gameAction == DOWN || keyCode == KEY_NUM8) this.keyCode = 65288;
		
		else if (keyCode == KEY_NUM3) this.keyCode = 65282;
		
		else if (keyCode == KEY_NUM9) this.keyCode = 65283;	  
		
		else if (keyCode == KEY_NUM1) this.keyCode = 65284;	  
		
		else if (keyCode == KEY_NUM7) this.keyCode = 65285;	  

		else if (keyCode == KEY_NUM0) this.keyCode = 65291;	  

		if (this.keyCode != 0) inputPending = true;
		
	}

	/**
	 * Releasing the key whose code is pending cancels it and stops key repeat; other releases
	 * change nothing.
	 */
	public void keyReleased(int  keyCode) {

		int newKeyCode = 0;
		// Unlike keyPressed, getGameAction is also called for the soft keys.
		int gameAction = getGameAction(keyCode);
		
		if (keyCode == -6 || keyCode == KEY_STAR) newKeyCode = 65280;

		else if (keyCode == -7 || keyCode == KEY_POUND) newKeyCode = 65281;

		else if (gameAction == FIRE || keyCode == KEY_NUM5) newKeyCode = 65286;
			
		else if (gameAction == LEFT || keyCode == KEY_NUM4) newKeyCode = 65289;
			
		else if (gameAction == RIGHT || keyCode == KEY_NUM6) newKeyCode = 65287;
			
		else if (gameAction == UP || keyCode == KEY_NUM2) newKeyCode = 65290;
			
		else if (gameAction == DOWN || keyCode == KEY_NUM8) newKeyCode = 65288;
			
		else if (keyCode == KEY_NUM3) newKeyCode = 65282;
			
		else if (keyCode == KEY_NUM9) newKeyCode = 65283;	  
			
		else if (keyCode == KEY_NUM1) newKeyCode = 65284;	  
			
		else if (keyCode == KEY_NUM7) newKeyCode = 65285;	  

		else if (keyCode == KEY_NUM0) newKeyCode = 65291;	  

		//the pressed key was released: stop repeating it
		if (this.keyCode == newKeyCode) {

			inputPending = false;

			keyHeld = false;
			keyHeldSince = 0L;

		}
		
	}
	
}
