/*
 * Loads and caches the game's graphics, level and save data on a background thread, and draws
 * bitmap text and digits from the cached images. startTask stores a task id in the shared static
 * field task and starts run on the single instance. run switches on that id: 0 reads the packed
 * graphics file into palette, color-set, pixel, record and font tables; 1 reads the current level
 * map; 2 scans the map to create Actor objects and flag the images the level needs. Tasks 3 and 4
 * rebuild PNG files from the tables and decode them, and 5 to 10 read, write or delete record
 * stores. The constructor must run before startTask, and task 0 must run before the tasks and
 * drawing methods that use its tables.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run can execute on the thread startTask creates; all state is static
 * and is shared with the canvas and the actors.
 */
public class ResourceLoader implements Runnable
{ 
    /**
     * Indexed by task id 0 to 10. startTask clears the entry and run sets it only when the task
     * finishes without an exception, so callers can poll it.
     */
    public static boolean[] taskDone;
    
    public static ResourceLoader instance;
    /**
     * levelMap is a 13-wide by 14-high grid of 182 cells; cell i is column i%13 and row i/13. The
     * index arrays hold positions into tiles.
     */
    public static byte currentLevel=1, themeIndex, levelMap[], 
	               levelBackup[], mapFlags[], blockIndices[], 
	               shotIndices[], otherIndices[], pelletIndices[],
	               playerName[];
    /**
     * player is the Actor created for object kind 0 and is kept out of otherIndices.
     */
    public static Actor tiles[], player, floatingActor;
    public static int score;
    public static byte lives;
    public static Random random;
    /**
     * saveSlot is 1-based, and 0 means no slot is chosen. The progress code reads and writes at
     * (saveSlot-1)*recordSize.
     */
    public static byte saveSlot=0, slotIndex=0;
    /**
     * Pixel position of the exit cell, at 12 pixels per cell.
     */
    public static short exitX, exitY;
    /**
     * slotSave caches the score-table record and progressSave caches the save-slot record, each as
     * the raw bytes stored.
     */
    public static byte slotSave[], progressSave[];
    
    /**
     * One flag per image index 0 to 73. Task 2 fills it, and tasks 3 and 4 read it and then
     * release it.
     */
    public static boolean neededImages[];
    /**
     * tileRecords holds five bytes per image: color set, data set, width, height, and a byte whose
     * high nibble is the bit depth and low nibble the transparency flag. palette holds RGB
     * triplets, tileIndices maps each color set to palette entries, and pixelData holds the stored
     * image-data bodies.
     */
    public static byte tileRecords[], palette[],
	        tileIndices[][], pixelData[][], charWidths[],
	        charOffsetsY[], charPosX[],
	        tileRows[][][], task;
    
    //Crc table
    public static int crcTable[]=new int[256];
    /**
     * Set after the first appendCrc call fills crcTable, so the table is built once.
     */
    public static boolean crcReady=false;
    
    //Image record remapping for each theme
    public final static byte[][] paletteMaps = {
    	    { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
    	      10, 70, 71, 72, 73, 74, 16, 17, 77, 78,
    	      79, 80, 81, 82, 83, 84, 85, 86, 87, 88,
    	      89, 90, 91, 92, 93, 94, 95, 96, 97, 98,
    	      99, 100, 101, 43, 44, 45, 46, 47, 104, 105,
    	      106, 107, 108, 102, 103, 55, -108, 110, 111, 109,
    	      112, 112, 62, 63, 64, 65, 115, 114, 113, 116 },
    	    { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
    	      10, -87, -93, -92, -90, -91, -89, -88, -106, -105,
    	      -104, -103, -102, -101, -100, -99, -98, -97, -96, -95,
    	      -94, -118, -117, -116, -115, -114, -116, -112, -111, -116,
    	      -109, -116, -107, 43, 44, 45, 46, 117, 118, 119,
    	      120, 121, 122, 123, 124, 55, 56, 125, 126, 127,
    	      -128, -127, -126, -125, -124, -123, -122, -121, -120, -119 },
    	    { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
    	      10, -70, -69, -68, -67, -66, -50, -44, -65, -64,
    	      -63, -62, -61, -60, -59, -58, -57, -56, -55, -54,
    	      -53, -52, -51, -50, -49, -48, -50, -47, -46, -50,
    	      -45, -50, -44, 43, 44, 45, 46, 47, -86, -74,
    	      -73, -72, -71, 102, 103, 55, 56, -76, -75, -85,
    	      112, 112, -83, -82, -84, -81, -79, -78, -80, -77 },
    	    { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
    	      10, 76, -13, -14, -13, -14, -11, -10, -28, -27,
    	      -26, -24, -25, -22, -23, -30, -29, -30, -29, -30, -29,
    	      -16, -17, -12, -20, -21, -12, -18, -19, -12, -15,
    	      -12, -10, 43, 44, 45, 46, 75, -43, -9,
    	      -8, -7, -6, -113, -110, 55, 56, -40, -39, -42, -41,
    	      -41, -33, -32, -34, -31, -38, -35, -37, -36 }
    	};
    
    //Constants
    public final static byte[]
        pngSignature = {(byte)137, (byte)80, (byte)78, (byte)71,
    	                 (byte)13, (byte)10, (byte)26, (byte)10},
	    ihdrType = "IHDR".getBytes(),
	    plteType = "PLTE".getBytes(),
		idatType = "IDAT".getBytes(),
		trnsChunk = {0, 0, 0, 1, 't', 'R', 'N', 'S',
	                 0, 64, (byte)230, (byte)216, 102},
		iendChunk = {0, 0, 0, 0, 'I', 'E', 'N', 'D',
	                 (byte)174, 'B', '`', (byte)130};
    
    /**
     * Pairs of (threshold, offset) scanned from the last pair backward. A character code above a
     * threshold has that pair's offset subtracted. With charCodes, 'a' (97) is above 96, giving
     * 97-39=58, and 'A' (65) is above 32, giving 65-33=32.
     */
    public final static short wideCharCodes[]={64, 65},
                               charCodes[]={32, 33, 96, 39};

    /**
     * 0 selects the proportional font sized by charWidths. Any other value selects the fixed
     * 9-pixel font built from wideCharCodes.
     */
    public static int fontMode;
    /**
     * Filled by textWidth when it is given a String, and holds the converted glyph codes starting
     * at index 0.
     */
    public static byte[] encodedText;
    public static String optionsStore="KOpt", progressStore="KSav", scoreStore="KSco";
    
    /**
     * A score row is 13 bytes, a progress slot is 16 bytes, and each store holds 10 of them.
     */
    public static byte slotSize=13, recordSize=16, slotCount=10;
    
    /**
     * Slots 0 to 69 come from themed image records, and 70 to 73 come from the last three records
     * in tileRecords.
     */
    public static Image[] images;
    
    /**
     * Must run before any startTask call, because it sets instance and allocates taskDone, images
     * and random.
     */
    public ResourceLoader()
    {
   	 //Initialize loader class 
   	 instance=this;
   	 taskDone=new boolean[11];
   	 images=new Image[74];
   	 random=new Random();
    }
    
    /**
     * Only one task should run at a time, because run reads the shared task field throughout. It
     * uses that field for the task==3 test and for taskDone[task], so calling startTask again
     * before this task reports done changes what is running.
     */
    public static void startTask(byte taskId) 
    {
   	 //The function starts new loader task
   	 // taskId - id of task
   	 
   	 task=taskId;
   	 taskDone[taskId]=false;
   	 
   	 new Thread(instance).start();
    }
    
    /**
     * Any exception escapes to the outer catch, which skips taskDone[task]=true. A failed task
     * therefore stays marked not done.
     */
    public void run()
    {
   	 //This is a loader, started in new thread. It will not return until done.
   	 // task - number of task to complete
   		
   		try 
   		{
   			int count=0x00, zoneCount=0x00;

   	 switch (task)
   	 {
   	  // graph.dat layout: a color count and count*3 RGB bytes; a set count, then for each set a
   	  // length byte and its palette indices; a zone count, then for each zone a 2-byte length and
   	  // its bytes; a record count and five bytes per record; 84 font size bytes; then the text row
   	  // groups.
   	  case 0:
   		 //Loading all graphics resources from /graph.dat
   		 
   		 InputStream gfxStream="".getClass().getResourceAsStream("/graph.dat");
   		 // The first byte is a color count, so 40 colors give a 120-byte palette.
   		 palette=new byte[(gfxStream.read() & 0xFF)*3];
   		 gfxStream.read(palette);
   		 
   		 count=gfxStream.read() & 0xFF;
   		 tileIndices=new byte[count][];
   		 for (int idx=0; idx<count; idx++)
   		 { 
   		   int size=gfxStream.read() & 0xFF;
   		   tileIndices[idx]=new byte[size];
   		   gfxStream.read(tileIndices[idx]);
   		 }
   		 
   		 zoneCount=gfxStream.read() & 0xFF;
   		 pixelData=new byte[zoneCount][];
   		 for (int zi=0; zi<zoneCount; zi++)
	       { 
	  	  	  // The length is big-endian over two bytes, so 0x01 followed by 0x2C gives 300.
	  	  	  int size=((gfxStream.read() & 0xFF) << 8)+(gfxStream.read() & 0xFF);
	 		  pixelData[zi]=new byte[size];
	 		  gfxStream.read(pixelData[zi]);
	       }
   		 
   		 count=gfxStream.read() & 0xFF;
   		 tileRecords=new byte[count*5];
   		 gfxStream.read(tileRecords);

   		 byte[] tileSizeBytes = new byte[84];
   		 gfxStream.read(tileSizeBytes);
   		 
   		 // Initialize the arrays
   		 charWidths = new byte[84];
   		 charOffsetsY = new byte[84];

   		 // Unpack char sizes
   		 for (int i = 0; i < 84; i++) {
   		     // Each size byte packs the glyph width in the high nibble and its vertical offset in
   		     // the low nibble, so 0x52 gives width 5 and offset 2.
   		     charWidths[i] = (byte)((tileSizeBytes[i] & 0xFF) >> 4); // High nibble
   		     charOffsetsY[i] = (byte)(tileSizeBytes[i] & 0x0F);  // Low nibble  
   		 }
   		 
   		 
   		 charPosX = new byte[84];
   		 byte charPosCounter = 0;
   		 
   		 // Glyphs sit 12 to a row in the font sheet, so the x position restarts at 0 every 12
   		 // glyphs. Widths 3, 4, 5 give positions 0, 3, 7. The counter is a byte, so a row's widths
   		 // must total no more than 127.
   		 for (int i = 0; i < 84; i++) 
   		 {
   		     if(i % 12 == 0) charPosCounter=0;
   		     else charPosCounter += charWidths[i - 1];
   		     charPosX[i] = charPosCounter;
   		 }
   		 
   		 count=gfxStream.read() & 0xFF;
   		 tileRows=new byte[count][][];
   		 for (int i=0; i<count; i++)
   		 { 
   		   int j=0x00, k;
   		   j=gfxStream.read() & 0xFF;
   		   tileRows[i]=new byte[j][];
   		   for (int z=0; z<j; z++)
   		   {  
   			 // A length byte of 0xFF reads no data and leaves that row null.
   			 if ((k=gfxStream.read() & 0xFF) != 0xFF)
   			 {
   			  tileRows[i][z]=new byte[k];
   			  gfxStream.read(tileRows[i][z]);
   			 }
  		   }
   		 }
   		 System.gc();

   		 // Set x position of menu text lines
   		 for (int i=1; i<tileRows[17].length; i++)
   		 {
   		  // Byte 0 of each menu row holds its x position, so the text is measured from byte 1.
   		  // Rows 1 to 6 go at x 7. Rows 7 to 9 are centred in a 30-pixel box at x 2, so width 20
   		  // gives 2+(10>>1)=7. Rows 10 and 11 are centred in a box at x 65, and the rest are
   		  // centred on the screen. This needs charWidths, so it follows the font unpack.
   		  int l0=textWidth(tileRows[17][i], 1, tileRows[17][i].length-1);
   		  if (i<7)
   		   tileRows[17][i][0]=7;
   		  else if (i<10)
   		   tileRows[17][i][0]=(byte)(2+((30-l0)>>1));
   		  else if (i<12)
   		   tileRows[17][i][0]=(byte)(65+((30-l0)>>1));
   		  else
   		   tileRows[17][i][0]=(byte)((GameCanvas.screenWidth-l0)>>1);
   		 }
   		 
   		 gfxStream.close();
   		 // Progress for the loading screen: the canvas watches animTick and redraws when
   		 // redrawFlags[2] is set.
   		 GameCanvas.animTick+=10;
   		 GameCanvas.redrawFlags[2]=true;
   		break;
   		
   	  // levels.dat holds 132 bytes per level and currentLevel is 1-based, so level 3 starts at
   	  // byte 264.
   	  case 1:	
   		 levelBackup=levelMap=null;
   		 
   		 //Cache map data
   		 InputStream mapStream="".getClass().getResourceAsStream("/levels.dat");
   		 
   		 //Seek offset
   		 count=132*(currentLevel-1);
   		 // skip may skip less than asked, so the loop repeats until count reaches 0 or skip
   		 // returns 0. If the file is too short, levelMap stays null, the copy below throws, and
   		 // taskDone[1] stays false.
   		 for (long skipped; count>0 && (skipped=mapStream.skip(count))>0; ) count-=skipped;
   		 if (count==0)
   		 {
   			//Load level data for current level
   	   		byte[] buffer=new byte[132];
   			mapStream.read(buffer);
   			
   			// All cells start as 13, the border value. The loop copies twelve 11-byte rows into
   			// columns 1 to 11 of rows 1 to 12: it starts at cell 14 (row 1, column 1) and steps 13
   			// per row. Rows 0 and 13 and columns 0 and 12 keep 13.
   			levelMap=new byte[182];
   			for(int i=0; i<levelMap.length; i++) levelMap[i]=13;
   			
   			//decompress map
   			for(int i=0, j=14; i<buffer.length-1; )
   			{ 
   			 System.arraycopy(buffer, i, levelMap, j, 11);
   			 i+=11;
   			 j+=13;
   			}
   			buffer=null;
   		 }
   		 mapStream.close();
   		 
   		 //Create level copy(starting stage) for "level restore"
   		 levelBackup = new byte[levelMap.length];
   		 // The untouched copy lets the level be restored to its starting state after task 2
   		 // rewrites levelMap.
   		 System.arraycopy(levelMap, 0, levelBackup, 0, levelMap.length);
   		
   		 GameCanvas.animTick+=5;
   		 GameCanvas.redrawFlags[2]=true;
   		 break;
   		 
   	  // Map values above 29 are objects of kind value-30. Values 5 to 29, except 10, 11 and 15,
   	  // are walls, and all other values are floor. This first pass only counts the objects and
   	  // flags images, so the arrays can be sized before the second pass fills them.
   	  case 2:
   		 //Generate scene objects for level
   		 
   		 tiles = null;
   		 mapFlags = null;
   		 otherIndices =	shotIndices = blockIndices = null;
   		 
   		 mapFlags=new byte[182];
   		 neededImages=new boolean[74];
   		 byte numTiles=0, numBlocks=0, numShots=0, 
   		      numPellets=0, numOthers=0;

   		 // Images 0 to 10, 43 to 46, 48, 55, 56 and 66 to 69 are flagged for every level.
   		 for (int i=0; i<11; i++) neededImages[i]=true;
   		 neededImages[56]=neededImages[55]=neededImages[48]=true;
   		 
   		 for (int i=66; i<70; i++)
   			neededImages[i]=true;
   		 
   		 for (int i=43; i<47; i++)
   			neededImages[i]=true;
      
  		 //Parse tiles and create resource flag table
   		 for (int i=0; i<182; i++)
   		 {
   		  int id=levelMap[i];
   		  //Is it an object?
   		  if (levelMap[i]>29)
   		  {
    	   numTiles++;
           id-=30;
           // Kinds 0, 4 and 8 to 11 each take two tiles, the object and a kind-12 shot actor. Each
           // also takes one shot slot and one other slot. The && binds tighter, so the test reads
           // id==0 || id==4 || (8<=id<=11).
           if (id==0 || id==4 || id>=8 && id<=11)
           {
            numOthers++;
            numTiles++;
            numShots++;
            // The !neededImages test skips a group already flagged by an earlier cell. The else-if
            // chain checks only the group for this kind.
            if (id==4 && !neededImages[12])
       		 for (int j=12; j<18; j++)
     	      neededImages[j]=true;
            else if (id==8 && !neededImages[31])
        	 for (int j=31; j<34; j++)
         	  neededImages[j]=true;
            else if (id==10 && !neededImages[37])
             for (int j=37; j<40; j++)
         	  neededImages[j]=true;
            else if (id==9 && !neededImages[34])
        	 for (int j=34; j<37; j++)
              neededImages[j]=true;
            else if (id==11 && !neededImages[40])
             for (int j=40; j<42; j++)
         	  neededImages[j]=true;
           }
           else if (id==2 || id==3)
           {
         	numPellets++;
         	neededImages[54]=neededImages[53]=true;
           }
           else if (id==1 || id==12)
           {
         	if (id==12) 
         	{ 
         	 // The exit position is computed from its cell: cell 40 is column 1, row 3, which
         	 // gives (12, 36).
         	 exitX=(short)(12*(i%13));
             exitY=(short)(12*(i/13));
         	}
         	numBlocks++;
         	neededImages[47]=true;
           }
           else
           {
            if (id==6)
         	 neededImages[11]=true;
            else if (id==5 && !neededImages[18])
       		 for (int j=18; j<25; j++)
    	  	  neededImages[j]=true;
            else if (id==7 && !neededImages[25])
             for (int j=25; j<31; j++)
              neededImages[j]=true;
            numOthers++;
           }
           // Restoring the raw value means every object cell is above 29, so it fails the wall
           // test and reaches the floor branch. There it gets flag 200 and image 48.
           id+=30;
   		  }
   		  //Is it a wall?
   		  if (id>=5 && id!=10 && id!=11 && id!=15 && id<=29)
   		  {
   	       // 201 marks a wall cell and 200 marks a floor cell in mapFlags.
   	       mapFlags[i]=(byte)201;
   	       if (id>=5 && id<10 && !neededImages[59])
   		   { 
   	        neededImages[59]=true;
      	    for(int j=62; j<66; j++)
      	     neededImages[j]=true;
      	    continue;
   		   }
   		   if (id==14)
       	    neededImages[58]=neededImages[57]=true;
   	      }
   		  //Turn it to a floor
   		  else
   		  {
   		   // A plain floor value of 15 also marks the exit, in the same 12-pixel units as object
   		   // kind 12.
   		   if (id==15)
   		   {
  	         exitX=(short)(12*(i%13));
             exitY=(short)(12*(i/13));
   		   }
   		   mapFlags[i]=(byte)200;
   		   if (id==10)
            neededImages[60]=true;
           else if (id==11)
         	neededImages[61]=true;
           else if (id==1)
            neededImages[49]=true;
           else if (id==2)
            neededImages[50]=true;
           else if (id==3)
            neededImages[51]=true;
           else if (id==4)
            neededImages[52]=true;
           else
            neededImages[48]=true;
   		  }
   		}

   		//Target pointer
   		if (neededImages[31] || neededImages[34] ||
   		   neededImages[37] || neededImages[40])
           neededImages[42]=true;

   		//Arrays allocation
   		tiles=new Actor[numTiles];
		pelletIndices=new byte[numPellets];
		blockIndices=new byte[numBlocks];
   	 	shotIndices=new byte[numShots];
   	 	// The count includes kind 0, but the player is kept in its own field instead of this
   	 	// array, so the array is one shorter. This is computed in byte arithmetic.
   	 	otherIndices=new byte[(byte)(numOthers-1)];

   		// This second pass walks the cells in the same order as the first, so each counter ends at
   		// the size computed above.
   		byte numOthers2=0, numShots2=0,
   	 	     numBlocks2=0, numPellets2=0,
   	 	     numTiles2=0;
   	    // Resolve tile instances
   		for (short i=0; i<182; i++)
   	    {    
   		  int id=levelMap[i];
   		  if (id>29)
   		  {
     	   id-=30;
     	   if (id==12)
     	   {
     		  // An exit object becomes an ordinary block (kind 1), and its cell becomes 15 so the
     		  // exit stays in the map.
     		  id=1;
     		  levelMap[i]=15;
     	   }
    	   tiles[numTiles2]=new Actor((byte)id, i, numTiles2);
    	   if (id==0 || id==4 || id>=8 && id<=11)
           {
    	     if (id==0) player=tiles[numTiles2];
             else
               otherIndices[numOthers2++]=numTiles2;
             numTiles2++;
             // The shot actor is placed right after its owner in tiles, so an owner at index n has
             // its shot at n+1.
             tiles[numTiles2]=new Actor((byte)12, i, numTiles2);
             shotIndices[numShots2++]=numTiles2;
           }
           else if (id==1)
           	blockIndices[numBlocks2++]=numTiles2;
           else if (id==2 || id==3)
           {
            pelletIndices[numPellets2++]=numTiles2;
            // Pellet cells keep 16 or 17 so the map still shows the pellet. Other object cells become
            // 0.
            levelMap[i]=(byte)(16+id-2);
           }
           else otherIndices[numOthers2++]=numTiles2;
           // Exit cells keep 15, and pellet cells keep the value set above.
           if (levelMap[i]!=15)
            if (id!=2 && id!=3)
    		 levelMap[i]=0;
           numTiles2++;
   		  }
          else if (id==12)
   		   levelMap[i]=99;
          else if (id==13)
          {
           levelMap[i]=(byte)(100+Math.abs(random.nextInt()%4));
          }
          else if (id==14)
          {
           levelMap[i]=(byte)(104+Math.abs(random.nextInt()%2));
          }
        }
      
      GameCanvas.animTick+=5;
      GameCanvas.redrawFlags[2]=true;
      break;
      
	// Both tasks decode the same images. Task 4 shifts every color component right by one, halving
	// it, except for images 71 and 73, and task 3 skips images 70 and 71.
	case 3:
	case 4:
  		 
	   //Empty cache (the digits image at 73 stays)
	   for (int i=0; i<73; i++)
		 images[i]=null;
	   System.gc();
		 
	   //Load graphics objects to cache
   	   for (int j=0; j<74; j++)
   	   {
   		// Indices 70 to 73 load whatever the flags say.
   		if (!neededImages[j] && j<70) continue;
   		if (j==72 && images[72]!=null) continue;
   		if ((j==70 || j==71) && task==3) continue;

   	    //Task 4 halves the palette colors
   	    int shift=task-3;
   	    int record=j;
 	    //Read theme database
 	    if (j<70)
 	    { 
 	     // Theme 0 uses the image index as the record. Other themes remap it through paletteMaps,
 	     // and & 0xFF turns stored negative bytes into 128 to 255, so -108 becomes 148.
 	     if (themeIndex>0)
 	      record=paletteMaps[themeIndex-1][j] & 0xFF;
 	    }
 	    else if (j==70)
 	     record=tileRecords.length/5-3;
 	    else if (j==71)
 	    {
 	     record=tileRecords.length/5-3;
 	     shift=0;
 	    }
 	    else if (j==72)
 	     record=tileRecords.length/5-2;
 	    else
 	    {
 	     record=tileRecords.length/5-1;
 	     shift=0;
 	    }
 	   
 	    // The five record bytes are read in order. The last byte splits like a font byte, so 0x41
 	    // gives bit depth 4 and transparent 1.
 	    int l=record*5;
 	    short colorSet=(short)(tileRecords[l++] & 0xFF);
 	    short dataSet=(short)(tileRecords[l++] & 0xFF);
 	    byte imageWidth=tileRecords[l++];
 	    byte imageHeight=tileRecords[l++];
 	    byte bitDepth=(byte)((tileRecords[l] & 0xFF) >> 4);
 	    byte transparent=(byte)(tileRecords[l] & 0xF);
 	    
 	    //Create header chunk
 	    byte[] headerChunk = new byte[25];
 	    headerChunk[3]=13;
 	    headerChunk[11]=imageWidth;
 	    headerChunk[15]=imageHeight;
 	    headerChunk[16]=bitDepth;
 	    headerChunk[17]=3;

 	    //Fill header data chunk
 	    System.arraycopy(ihdrType, 0, headerChunk, 4, 4);
 	    // Fills the last four bytes with the CRC of the type and data.
 	    appendCrc(headerChunk);

 	    //Create palette color table
 	    byte[] paletteChunk = new byte[12+transparent*3+tileIndices[colorSet].length*3];
 	    int size = tileIndices[colorSet].length*3+transparent*3;
 	    // Only bytes 2 and 3 of the length field are written, so the table must stay under 65536
 	    // bytes.
 	    paletteChunk[2]=(byte)((size >> 8) & 0xff);
 	    paletteChunk[3]=(byte)(size);
 	    //Fill plt color table chunk
 	    System.arraycopy(plteType, 0, paletteChunk, 4, 4);

 	    int m=0x08;
 	    //First color must have a 0 alpha color component
 	    if (transparent==1) paletteChunk[m++]=paletteChunk[m++]=paletteChunk[m++]=(byte)255;
 	    //Fill the color table
 	    for (int idx=0; idx<tileIndices[colorSet].length; idx++)
 	     if (j!=70)
 	     {
 	      // Each entry looks up palette index*3. shift 1 halves a component, so 200 becomes 100.
 	      paletteChunk[m++]=(byte)((palette[(tileIndices[colorSet][idx] & 0xFF)*3] & 0xFF) >> shift);
 	      paletteChunk[m++]=(byte)((palette[(tileIndices[colorSet][idx] & 0xFF)*3+1] & 0xFF) >> shift);
 	      paletteChunk[m++]=(byte)((palette[(tileIndices[colorSet][idx] & 0xFF)*3+2] & 0xFF) >> shift);
 	     }
 	     else
 	     {
 	      // For image 70 each component is divided by 3 and then doubled, so 200 becomes 66 and
 	      // then 132.
 	      paletteChunk[m++]=(byte)(((palette[(tileIndices[colorSet][idx] & 0xFF)*3] & 0xFF)/3) << 1);
 	      paletteChunk[m++]=(byte)(((palette[(tileIndices[colorSet][idx] & 0xFF)*3+1] & 0xFF)/3) << 1);
 	      paletteChunk[m++]=(byte)(((palette[(tileIndices[colorSet][idx] & 0xFF)*3+2] & 0xFF)/3) << 1);
 	     }
 	    appendCrc(paletteChunk);
 	    
 	    //Parse image data chunk
 	    byte[] dataChunk = new byte[8+pixelData[dataSet].length];
 	    //IDAT chunk
 	    //Set size of chunk
 	    dataChunk[2]=(byte)((pixelData[dataSet].length-4) >> 8);
 	    dataChunk[3]=(byte)(pixelData[dataSet].length-4);
 	    //Image data chunk field
 	    System.arraycopy(idatType, 0, dataChunk, 4, 4);
 	    //Copy compressed pixel data
 	    System.arraycopy(pixelData[dataSet], 0, dataChunk, 8, pixelData[dataSet].length);
 	    
 	    //Assemble PNG file
 	    byte[] pngImage = new byte[8+25+paletteChunk.length+13*transparent+dataChunk.length+12];
 	    //Sign bytes
 	    System.arraycopy(pngSignature, 0, pngImage, 0, 8);
 	    //Image attributes chunk
 	    System.arraycopy(headerChunk, 0, pngImage, 8, 25);
	    //Color table data
	    System.arraycopy(paletteChunk, 0, pngImage, 8+25, paletteChunk.length);
	    //Planning to use transparent colors?
	    if (transparent==1)
	     //Transparency chunk
	     System.arraycopy(trnsChunk, 0, pngImage, 8+25+paletteChunk.length, 13);
	    //Image data chunk
	    System.arraycopy(dataChunk, 0, pngImage, 8+25+paletteChunk.length+13*transparent, dataChunk.length);
	    //End of image chunk
	    System.arraycopy(iendChunk, 0, pngImage, 8+25+paletteChunk.length+13*transparent+dataChunk.length, 12);
   	    
	    // Images 49 to 58 are drawn centred over image 48 on a new 12x12 image. Image 48 is
	    // flagged by task 2 and decoded earlier in this ascending loop.
	    if (j>48 && j<59)
	    {
	     Image cursorI;
	     cursorI=Image.createImage(pngImage, 0, pngImage.length);
	     images[j]=Image.createImage(12, 12);
	     Graphics cg=images[j].getGraphics();
	     cg.drawImage(images[48], 0, 0, 0);
	     cg.drawImage(cursorI, 6, 6, Graphics.VCENTER | Graphics.HCENTER);
	    }
	    else
	     images[j]=Image.createImage(pngImage, 0, pngImage.length);
	    
	    // Drops the temporary buffers before the free-memory check, so the collector can reclaim
	    // them.
	    headerChunk=paletteChunk=dataChunk=pngImage=null;
	    // Forces a collection only when free memory falls below 10000 bytes.
	    if (Runtime.getRuntime().freeMemory()<10000)
	    { 
	      System.gc();
	    }
	    
  	    // One tick per decoded image.
  	    GameCanvas.animTick++;
  	    GameCanvas.redrawFlags[2]=true;
  	    // The loader waits until the canvas clears redrawFlags[2], so each step of progress gets
  	    // painted before the next image is decoded.
  	    while (GameCanvas.redrawFlags[2])
  	    	Thread.sleep(10);
  	   }
   	   
   	  // Released here, so another task 3 or 4 needs task 2 to run first.
   	  neededImages=null;
   	  break;
   	  
   	// Each store is read from record 1. An ignored exception, for example from a missing store,
   	// leaves the current values in place. The canvas gets a progress step after each store.
   	case 5:
   	 //Load game setup data

  	  try {
  	    // Load options
  	    try {
  	      // The options record is 3 bytes: settings[0], settings[1] and saveSlot.
  	      RecordStore rs = RecordStore.openRecordStore(optionsStore, false);
  	      byte[] optionsLoad = rs.getRecord(1);
  	      rs.closeRecordStore();
  	      GameCanvas.settings[0]=optionsLoad[0];
  	      GameCanvas.settings[1]=optionsLoad[1];
  	      saveSlot=optionsLoad[2];
  	    }
  	    catch (Exception ex) {}
  	    
  	    GameCanvas.animTick+=5;
  	    GameCanvas.redrawFlags[2]=true;
  	    while (GameCanvas.redrawFlags[2])
  	      Thread.sleep(10);
  	    
  	    // Load game progress
  	    try {
  	      RecordStore rs = RecordStore.openRecordStore(progressStore, false);
  	      progressSave=rs.getRecord(1);
  	      rs.closeRecordStore();
  	    }
  	    catch (Exception ex) {}
  	    
  	    if (progressSave!=null)
  	    { 	
  	        // settings[3] is set to 0 when any slot's first byte is non-zero. Each slot record is
  	        // 16 bytes: a slot byte, an 8-byte name, a 4-byte score, level, theme and lives.
  	        for (count=0; count<slotCount*recordSize; count+=recordSize)
  	         if (progressSave[count]!=0)
  	          GameCanvas.settings[3]=0;
  	        
  	      if (saveSlot!=0)
  	      { 
  	      	// Slot s starts at (s-1)*16, and the +1 skips the slot byte, so slot 3 reads from byte
  	      	// 33.
  	      	count=(saveSlot-1)*recordSize+1;
  	      	playerName=new byte[8];
  	      	System.arraycopy(progressSave, count, playerName, 0, 8);
  	      	count+=8;
  	      	// The score is read as a 4-byte big-endian number.
  	      	score=((progressSave[count++] & 0xFF) << 24)+((progressSave[count++] & 0xFF) << 16)+
  	      		   ((progressSave[count++] & 0xFF) << 8)+(progressSave[count++] & 0xFF);
  	      	currentLevel=progressSave[count++];
  	      	themeIndex=progressSave[count++];
  	      	lives=progressSave[count++];
  	      }
  	    } 

  	    GameCanvas.animTick+=5;
  	    GameCanvas.redrawFlags[2]=true;
  	    while (GameCanvas.redrawFlags[2])
  	      Thread.sleep(10);
  	    
  	    // Load score records
  	    try {
  	      RecordStore rs = RecordStore.openRecordStore(scoreStore, false);
  	      slotSave=rs.getRecord(1);
  	      rs.closeRecordStore();
  	    }
  	    catch (Exception ex) {
  	    }
  	    // settings[2] becomes 0 only when a score table was read.
  	    if (slotSave!=null)
  	     GameCanvas.settings[2]=0;
  	    
  	    GameCanvas.animTick+=5;
  	    GameCanvas.redrawFlags[2]=true;
  	    while (GameCanvas.redrawFlags[2])
  	      Thread.sleep(10);
  	  } catch (Exception ex) {
  	  }
  	break;
  	
  	// Builds the record for the chosen store and then rewrites that store. Any exception abandons
  	// the write silently.
  	case 6: case 7: case 8:
  	  try
  	  { 
  	   byte[] saveData=null;
  	   String recordName=null;
  	   
  	   if (task==6)
  	   {
  		//Write options
   	 	recordName=optionsStore;
   	 	// These three bytes match the layout task 5 reads back.
   	 	saveData=new byte[3];
   	 	saveData[0]=GameCanvas.settings[0];
   	 	saveData[1]=GameCanvas.settings[1];
   	 	saveData[2]=saveSlot;
  	   }
  	   else if (task==7)
  	   {
  	    //Write new score records
		recordName=scoreStore;
   	    // With no table yet, a zero-filled table of 130 bytes is created, and every empty row
   	    // scores 0.
   	    if (slotSave==null)
   	     slotSave=new byte[slotSize*slotCount];
   	    count=0;
   	    
   	    // Each score row is 13 bytes: an 8-byte name, a 4-byte big-endian score, and the level. The
   	    // scan stops at the first stored score that the current score meets or beats.
   	    for (int i=8; i<slotSave.length; i+=slotSize, count+=slotSize)
   	    { 
   	 	  if (score >= ((slotSave[i] & 0xFF) << 24)+((slotSave[i+1] & 0xFF) << 16)+
	  	       	          ((slotSave[i+2] & 0xFF) << 8)+ (slotSave[i+3] & 0xFF))
   	 		break;
   	 	}
   	    
   	    // The row the new score takes. If the score beats row 2, the loop stops at count 26, which
   	    // gives 2. If it beats no row, count reaches 130, which gives 10.
   	    slotIndex=(byte)(count/slotSize);

   	    saveData=new byte[slotSave.length];
   	    // When the row is not the last, rows before count are copied unchanged, and rows from
   	    // count on move down one row, dropping the last row.
   	    if (count<slotSave.length-slotSize)
   	    {	
   	 	 if (count!=0)
	      System.arraycopy(slotSave, 0, saveData, 0, count);
   	 	 System.arraycopy(slotSave, count,saveData,
	        count+slotSize, slotSave.length-count-slotSize);
   	 	}
   	    else
   	    { 
   	     // For the last row, or no row beaten, the first nine rows are kept. count 130 becomes
   	     // 117, so the new score takes the last row, while slotIndex keeps the value computed
   	     // before.
   	     System.arraycopy(slotSave, 0, saveData, 0, slotSave.length-slotSize);
   	     if (count==slotSave.length) count-=slotSize;
   	    }
   	 	// playerName must have been set earlier through a chosen save slot. If it is still null,
   	 	// the arraycopy throws and the outer catch abandons the write.
   	 	System.arraycopy(playerName,0,saveData,count,playerName.length);
   	 	count+=playerName.length;
   	 	// The score is stored big-endian, matching what the scan above reads.
   	 	saveData[count++]=(byte)(score >> 24);
   	 	saveData[count++]=(byte)(score >> 16);
   	 	saveData[count++]=(byte)(score >> 8);
   	 	saveData[count++]=(byte)(score);
   	 	saveData[count++]=currentLevel;

   	 	// Copying back keeps the cached table in step with what is written.
   	 	System.arraycopy(saveData,0,slotSave,0,saveData.length);
   	 	GameCanvas.settings[2]=0;
   	  }
      else if (task==8)
      {
  		//Write current result	
		recordName=progressStore;
   		
   		if (progressSave==null)
   	     progressSave=new byte[recordSize*slotCount];
   		
   		// saveSlot must be 1 to 10 here, or the offset falls outside the 160-byte array.
   		count=(saveSlot-1)*recordSize;
   	 	
   	 	// With no lives left, the slot byte is cleared to mark the slot empty. settings[3] becomes
   	 	// 1 unless another slot's first byte is non-zero.
   	 	if (lives==0)
   	 	{
   	   	 progressSave[count]=0;
   	   	 GameCanvas.settings[3]=1;
         for (int i=0; i<slotCount*recordSize; i+=recordSize)
  	  	  if (progressSave[i]!=0)
  	  	   GameCanvas.settings[3]=0;
   	 	}
   	 	else
   	 	{
   	 	 // This follows the 16-byte layout task 5 reads: slot byte, name, big-endian score, level,
   	 	 // theme and lives.
   	 	 progressSave[count++]=saveSlot;
   	 	 System.arraycopy(playerName, 0, progressSave,count,8);
   	 	 count+=8;
   	 	 progressSave[count++]=(byte)(score >> 24);
   	 	 progressSave[count++]=(byte)(score >> 16);
   	 	 progressSave[count++]=(byte)(score >> 8);
   	 	 progressSave[count++]=(byte)(score);
   	 	 progressSave[count++]=currentLevel;
   	 	 progressSave[count++]=themeIndex;
   	 	 progressSave[count++]=lives;
   	 	 GameCanvas.settings[3]=0;
   	 	}

   	 	saveData=progressSave;
      }

  	  try
  	  { 
  	   // The store is deleted and recreated so it holds a single record. In a new store the first
  	   // added record gets id 1, which the loaders read.
  	   RecordStore.deleteRecordStore(recordName);
  	  } catch (Exception generalException) {}
  	   //Rewrite old record store
       RecordStore rs = RecordStore.openRecordStore
                      (recordName, true);
       rs.addRecord(saveData, 0, saveData.length);
       rs.closeRecordStore();
  	  }
   	 catch (Exception generalException) {}
   	 break;
   	  
  	// Task 9 deletes the score store and its cache, and task 10 deletes the progress store, its
  	// cache and the chosen slot. A missing store is ignored.
  	case 9: case 10:
 	  try
 	  { 
 	   String storeName="";
 	   if (task!=9)
 	   {
 	    storeName=progressStore;
 	    progressSave=null;
 	    saveSlot=0;
 	   }
 	   else
 	   {
 	    storeName=scoreStore;
 	    slotSave=null;
 	   }
 	   
 	   RecordStore.deleteRecordStore(storeName);
 	  }
   	  catch (Exception generalException) {}
      break;
   	
     default:
   	  	 break;
   		}
   		System.gc();
   		// Reached only when the chosen case completes without an exception.
   		taskDone[task]=true;
   	 }catch (Exception Generalexception) { }
    }


    /**
     * Computes the CRC-32 used by PNG over bytes 4 up to length-4, which hold the chunk type and
     * data, and leaves out the length field. It writes the result big-endian into the last four
     * bytes, so the array must already reserve them.
     */
    public static void appendCrc(byte named[])
    {
   	 //The function builds crc and appends to named array.
   	 // named - array the CRC will be appended to
   	 
    	int i=0, j=named.length-4;
    	long crc=0xFFFFFFFFL, c=0l;
    	  //Initialize static table
    	  if (!crcReady)
    	  { 
    	  	// Builds the table once, with the reflected polynomial 0xEDB88320, one entry per byte
    	  	// value.
    	  	for (int n = 256; --n >= 0; )
    	  	{
    	  		c=n;
    	  		for (int k = 0; k < 8; k++)
    	  			c = ((c & 1) != 0) ? 0xedb88320L ^ (c >> 1) : c >> 1;
    	  		crcTable[n] = (int)c;
    	  	}
    	  crcReady=true;
    	 }
    	
    	//work out the crc in the array, skipping the length field
    	for (i=0x4; i<j; i++)
		crc = (crcTable[(int)((crc ^ (named[i] & 0xFF)) & 0xFF)] & 0xFFFFFFFFL) ^ crc >> 8;
    
    	// The final inversion completes the standard CRC-32, which starts from all ones.
    	crc^=0xFFFFFFFFL;
    	named[j++]=(byte)(crc >> 24);
    	named[j++]=(byte)(crc >> 16);
    	named[j++]=(byte)(crc >> 8);
    	named[j++]=(byte)(crc);
     }

   /**
    * Sums the glyph widths from the same tables drawText uses, so the result matches the drawn
    * width.
    */
   public static final int textWidth(Object textString, int start, int wid)
   {
    // This method returns the summary size of a String text in pixels
    //  textString- String or byte array containing the input data
    //  start - starting position in array of the string in case of byte
    //  wid - number of characters to measure, 0 for the whole text
    
    if (textString==null) return 0;
    int i=0, j=0, k=0, str, code, sum=0;
	byte charArr[]=null;
	String str0="";
	// Any argument whose class name ends in "String" is treated as text; anything else is cast to
	// a byte array of glyph codes.
	boolean isStr=textString.getClass().getName().endsWith("String");
    short[] letters=charCodes;
    byte symbols=84, width=4;
    //Choose a language
    if (fontMode!=0)
    {
     letters=wideCharCodes;
     symbols=26;
     width=8;
    }
 	if (isStr)
 	{
 	 str0=(String)textString;
 	 str=str0.length();
    }
 	else
 	{
 	 charArr=(byte[])textString;
 	 str=charArr.length;
    }
	
 	// With wid set, it measures wid characters from start. With wid 0, it measures from start to
 	// the end.
 	if (wid!=0)
 	{
 	 str=wid;
 	 k=start;
 	}
 	if (isStr) encodedText=new byte[str];
 	for (i=start; i<k+str; i++)
 	{
 	 //Convert encoding
 	 if (isStr)
 	 {
 	  // Characters are converted with the threshold pairs, as in drawText. A character that no
 	  // pair shifts is stored as 0xFF, which is at or above symbols and is counted as a blank.
 	  code=str0.charAt(i);
 	  char c=(char)code;
 	  j=letters.length;
 	  for (j-=2;j>=0;j-=2)
 	   if (code>letters[j])
 	   {
 		 code-=letters[j+1];
 	     break;
 	   }
      if (c==code) code=0xFF;
      encodedText[i-start]=(byte)code;
 	 }
 	 else
   	  code=charArr[i] & 0xFF;
 	 //Letter?
 	 if (code<symbols)
   	 {
   	  // The proportional font uses charWidths. The wide font counts 9 pixels per glyph, and the
   	  // subtraction below overlaps each character by 1 pixel, as drawText does.
   	  if (fontMode==0)
 	    sum+=charWidths[code];
 	  else
 	    sum+=9;
 	 }
 	 else
 	  sum+=width;
   	}
 	// In the wide font, "AB" gives 18-2=16.
 	if (fontMode!=0) sum-=str;
 	return sum;
   }
   
   /**
    * Each glyph is drawn by clipping to its cell and drawing the whole font sheet offset so that
    * glyph lands at x, y. The caller's clip is saved first and restored at the end.
    */
   public static void drawText(Graphics paintEngine, int x, int y, Object textString)
   {
	//This method draws a text string using one of typesets
	// paintEngine - canvas
	// x[,y] - x-cord of left-upper side of the string
	// textString - the string to draw; for a byte array x==-1 takes x from its first byte
	   
	if (textString==null) return;
   	boolean isStr=textString.getClass().getName().endsWith("String");
   	int l, clipX, clipY, width, height, i=0, k;
   	byte[] charArr=null;
	String str=null;
	byte offsetY=0;
   	short[] letters=charCodes;
    int symbols=84, width0=4, perRow=12, rowHeight=7;
    // Font 0 draws from images[73]. Any other mode uses 74-fontMode-2, so mode 1 draws from
    // images[71].
    byte base=(byte)(74-fontMode-1);
    if (fontMode!=0)
    {
     letters=wideCharCodes;
     symbols=26;
     width0=8;
     perRow=7;
     rowHeight=9;
     base--;
    }
   	clipX=paintEngine.getClipX();
   	clipY=paintEngine.getClipY();
   	width=paintEngine.getClipWidth();
   	height=paintEngine.getClipHeight();
   	if (isStr)
   	{
   	 str=(String)textString;
   	 l=str.length();
   	 System.out.println(str);
   	}
   	else
   	{
   	 charArr=(byte[])textString;
   	 l=charArr.length;
   	 // x==-1 takes the position from byte 0, as set for the menu rows in task 0, and starts
   	 // drawing at byte 1.
   	 if (x==-1)
     {
   	  x=charArr[0] & 0xFF;
      i=1;
     }
   	}
   	for (k=0x00; i<l; i++)
   	{
   	 if (isStr)
   	 {
 	  k=str.charAt(i);
 	  char c=(char)k;
 	  int j=letters.length;
 	  for (j-=2;j>=0;j-=2)
 	  if (k<=letters[j]) continue;
 	   else
 	   {
 	 	k-=letters[j+1];
 	    break;
 	   }
 	  if (c==k) k=0xFF;
     }
     else
   	  k=charArr[i] & 0xFF;
   	 // Codes outside the font advance the pen by the blank width and draw nothing.
   	 byte advance=(byte)width0;
   	 //Letter?
   	 if (k<symbols)
   	 {
   	  int srcX;
   	  if (fontMode==0)
   	  {
 	    advance=charWidths[k];
 	    // Font 0 has rows of 12 glyphs, each 7 pixels high. Glyph 14 is in row 1, at srcY 7 and
 	    // srcX charPosX[14]. offsetY keeps its initial 0 in the wide font.
 	    srcX=charPosX[k];
 	    offsetY=charOffsetsY[k];
   	  }
 	  else
   	  {
 	    advance=9;
 		// The wide font has rows of 7 glyphs in 9-pixel cells, so glyph 10 sits at srcX 27 and
 		// srcY 9.
 		srcX=9*(k % 7);
   	  }
 	  int srcY=(k / perRow)*rowHeight;
 	  paintEngine.setClip(x, y+offsetY, advance, rowHeight);
 	  paintEngine.drawImage(images[base],
   	   x-srcX, y+offsetY-srcY, 0);
   	 }
   	 x+=advance;
   	 // Wide glyphs overlap by 1 pixel, matching the subtraction in textWidth.
   	 if (fontMode!=0) x--;
   	}
   	paintEngine.setClip(clipX, clipY, width, height);
   }
   /**
    * Draws each value as a 5x7 cell cut from the strip in images[72]. The values must be digit
    * values, not characters: {1, 2} shifts the strip left by 5 and then by 10, each clipped to its
    * own cell.
    */
   public static void drawDigits(Graphics paintEngine, int x, int y, byte[] numbers)
   {
 	//This method draws array of digits
 	// numbers - array of numbers to display
 	   	   	
 	int clipX, clipY, width, height, i=0;

 	clipX=paintEngine.getClipX();
 	clipY=paintEngine.getClipY();
 	width=paintEngine.getClipWidth();
 	height=paintEngine.getClipHeight();

 	while (i<numbers.length)
 	{
 	 paintEngine.setClip(x, y, 5, 7);
 	 paintEngine.drawImage(images[72],
   	   x-numbers[i]*5, y, 0);
 	 i++;
 	 x+=5;
 	}
 	paintEngine.setClip(clipX, clipY, width, height);
 	
 	return;
   }
}
