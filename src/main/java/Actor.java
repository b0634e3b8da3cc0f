/*
 * Moves and draws the pieces on a grid of 13 columns with 12-pixel cells, and all of them share
 * the static tables in ResourceLoader. Each tick, update runs a per-actor state machine and, in
 * state 1, calls advance to step a quarter or half cell. advance asks canProceed whether the map
 * and the other actors allow the step. canProceed may itself push, stun or hit what it meets, or
 * make an actor the single floatingActor, which is carried along map codes 6 to 9. Kinds 5 and 7
 * steer with planRoute, a breadth-first search toward the player, and kinds 4 and 8 to 11 launch
 * the actor in the next slot through passToNext. computeFrame turns kind, state, direction and
 * offsets into a sprite index.
 */
import java.util.Random;

public class Actor
{
    /**
     * Selects behaviour and sprite. Kind 0 gets the player rules, 1 moves double speed and can be
     * pushed by kind 0, 4 and 8 to 11 launch the next slot, 5 and 7 path toward the player, and 12
     * is the launched actor.
     */
    public byte kind; 
    /**
     * Index of this actor in ResourceLoader.tiles. Launchers use slotIndex+1 as the actor they
     * launch, and kind 12 uses slotIndex-1 as its launcher, so the table must keep that order.
     */
    public short slotIndex;
    /**
     * Cells are row-major with 13 columns, so cell 27 is column 1, row 2. homeCell is where a
     * floating actor is put back.
     */
    public short cell, homeCell;
    /**
     * Progress inside a cell in quarter cells of 3 pixels. A cell is crossed when the offset
     * reaches plus or minus 4, after which it resets to 0.
     */
    public byte offsetX, offsetY;
    /**
     * Directions are 0 right, 1 down, 2 left and 3 up. Movement derives its sign from 1-direction
     * on x and 2-direction on y. savedDirection is the heading restored when state 3 ends.
     */
    public byte direction = 1, savedDirection = 1;
    public short targetCell;
    /**
     * Cell where a path-following move stops. A value of -1 means wandering with no route, and -2
     * marks a kind 7 route with one straight leg, which never matches a cell.
     */
    public short pathTarget;
    /**
     * Counts idle ticks with no successful step in between. advance resets it, and planRoute
     * follows a found route only while it is at most 2.
     */
    public byte idleCount;
    /**
     * Top-left pixel, moved together with the cell and offsets: cell position times 12 plus offset
     * times 3.
     */
    public short pixelX, pixelY; 
    /**
     * -1 is hidden and skipped by collision, pathing and drawing, 0 idle, 1 moving, 3 stunned, 2
     * and 4 the hit sequence, and 5 carried by map codes 6 to 9.
     */
    public byte state; 
    /**
     * While timer is positive, update does nothing but count it down.
     */
    public short timer=0; public byte auxTimer=0; 
    /**
     * Any value but 1 makes update skip this actor outside states 2 to 5. It is also added to the
     * frame index of the default sprite row.
     */
    public byte mode = 1; 
    /**
     * Set when this actor launches the next slot, and it blocks another launch until that kind 12
     * actor clears it.
     */
    public boolean hasFired = false;
    public static Random random = new Random();
    /**
     * True only while a kind 4 actor pre-steps its launched actor toward the player. During that
     * loop a kind 12 hit on the player still lets the step succeed.
     */
    public static boolean pushingChain = false;
    
    /**
     * Starts with cell, homeCell and targetCell equal, and pixel position derived from the cell:
     * for cell 27 that is (12, 24).
     */
    public Actor(byte kind, short cell, short slotIndex)
    {
        this.kind = kind;
        this.targetCell = cell;
        this.homeCell = cell;
        this.cell = cell;
        this.slotIndex = slotIndex;
        this.state = 0;
        // Kind 5 starts in mode 0 with a 6-tick delay. Kinds 8 to 11 start in mode 0 facing
        // kind-8, so 8 faces right and 11 faces up. Kind 12 starts hidden until launched.
        if (kind==5) 
        {
            mode=0;
            timer = 6;
        }
        else if (kind>7&&kind<12) 
        { 
            mode=0;
            direction=(byte)(kind-8);
        } 
        else if (kind==12) state = -1;
        this.pixelX = (short)((cell%13)*12);
        this.pixelY = (short)((cell/13)*12);
    }
    
    /**
     * Returns a sprite index, or -1 for nothing to draw. The branches are tested in order, so kind
     * 4 always uses 12+direction, and state 2 overrides the kind sprites for every other kind.
     */
    public int computeFrame()
    {
        int frame = -1; 
        if (state == -1) 
        {  // invisible?
            return frame;
        }
        if (kind == 4)
        {
            frame = 12+direction;
        }
        else if(state == 2) 
        { 
            // In state 2 on map code 5 the sprite switches at timer 15. Elsewhere it is 46-timer,
            // so timer 3 gives 43.
            if (ResourceLoader.levelMap[cell]==5) 
            {                
                if(timer<15) frame=10; 
                else frame=43; 
            }
            else frame = 46 - timer;
        } 
        else if(kind == 0)
        {   // Player            

            // Frame calculation for walking animation:
            frame = direction;
            
            if(state == -1) frame = 46;
            else if (direction == 0 && Math.abs(offsetX % 2) == 1) frame = 4;
            else if (direction == 1) {
                if (Math.abs(offsetY % 4) == 1) frame = 8;
                else if (Math.abs(offsetY % 4) == 3) frame = 9;
            } else if (direction == 2 && Math.abs(offsetX % 2) == 1) {
                frame = 6;
            } else { 
                if (Math.abs(offsetY % 4) == 1) frame = 7;
                else if (Math.abs(offsetY % 4) == 3) frame = 5;
            }              
        }
        else if(state == 3||state == 5) 
        { 
            // States 3 and 5 share sprite 43, and state 3 switches to 44 once its timer drops
            // below 50.
            frame = 43;
            if(state==3&&timer<50) frame=44;
        } 
        else if (kind==6) 
        {
            frame = 11;
        }    
        else if (kind==5) 
        {
            if (mode==0) frame = 18;
            else{
                // A moving kind 5 picks its sprite by direction, and the vertical ones alternate
                // on the parity of offsetY.
                if(direction==0) frame=21;
                else if(direction==1) frame=19+Math.abs(offsetY%2);
                else if(direction==2) frame=22;
                else frame=23+Math.abs(offsetY%2);
            }
        }
        else if(kind == 7)
        {
            // Frame calculation for walking animation:
            if(state == 0) frame = 25+direction;
            else 
            {
                // Frame 29 is shown while either offset is odd, that is between half-cell points,
                // and 30 otherwise.
                if(Math.abs(offsetX%2) + Math.abs(offsetY%2) > 0) frame = 29;
                else frame = 30;
            }
        }   
        else if(kind == 11)
        {
            frame = 40;
        }
        else 
        {
            // Default row of three frames per direction, chosen by mode. Direction 2 with mode 1
            // gives 31+6+1 = 38.
            frame = 31 + direction * 3 + mode; 
        }
        // State 4 blinks every kind except 0 and 4. The sprite is fully hidden while timer is
        // above 99, then hidden for the low half of every ten ticks: timer 57 is drawn and 53 is
        // not.
        if(state == 4 && kind != 4 && kind != 0) 
        {
            if((timer > 99) || (((timer % 10) >= 0) && ((timer % 10) < 5))) frame = -1;
        }
        return frame;
    }
    
    /**
     * Runs one tick of the state machine. Because a positive timer only counts down, each branch
     * below runs only once the timer is 0. State 1 calls advance, and the other states change
     * state, launch or move.
     */
    public void update()
    {
        if (state == -1) return;
        if (mode!=1&&state != 5&&state != 3&&state != 2&&state != 4) return;
        if(timer > 0) timer--;
        else if(state == 0&&kind!=6)
        {    
            // For kinds 5 and 7 this only builds up when the following advance fails, since a
            // successful step resets it.
            idleCount++;
            if (kind==12) 
            {
                // Kind 12 clears the hasFired flag of the slot before it when its timer runs out,
                // so that slot can pass to the next one again.
                ResourceLoader.tiles[slotIndex-1].hasFired=false;
                // Hiding it takes it out of collision, pathing and drawing until the next launch.
                state = -1;
            }
            else if (kind<=11&&kind>=8)
            {
                // Kinds 8 to 11 fire once, and only when the player lines up with them within
                // one tile width on the side their kind faces.
                if(
                (kind==9&&hasFired==false&&(ResourceLoader.player.pixelX+12>pixelX&&ResourceLoader.player.pixelX<pixelX+12)&&ResourceLoader.player.pixelY>pixelY)
                ||(kind==11&&hasFired==false&&(ResourceLoader.player.pixelX+12>pixelX&&ResourceLoader.player.pixelX<pixelX+12)&&ResourceLoader.player.pixelY<pixelY)
                ||(kind==8&&hasFired==false&&(ResourceLoader.player.pixelY+12>pixelY&&ResourceLoader.player.pixelY<pixelY+12)&&ResourceLoader.player.pixelX>pixelX) 
                ||(kind==10&&hasFired==false&&(ResourceLoader.player.pixelY+12>pixelY&&ResourceLoader.player.pixelY<pixelY+12)&&ResourceLoader.player.pixelX<pixelX)
                ) {       
                    // passToNext sets hasFired, so these clauses stay false until the launched
                    // actor re-arms this one.
                    passToNext();
                    SoundManager.playSound((byte)2);                                    
                }
            }            
            else if (kind==4&&hasFired==false)
            {
                // Assumes the slot after a kind 4 actor holds the actor it launches.
                Actor next = ResourceLoader.tiles[slotIndex+1];
                // Kind 4 first turns toward the player when it shares a row or column band
                // with it.
                if((ResourceLoader.player.pixelX+12>pixelX&&ResourceLoader.player.pixelX<pixelX+12)&&ResourceLoader.player.pixelY>pixelY)
                {
                    direction=1;
                }
                else if((ResourceLoader.player.pixelX+12>pixelX&&ResourceLoader.player.pixelX<pixelX+12)&&ResourceLoader.player.pixelY<pixelY)
                {
                    direction=3;
                }
                else if((ResourceLoader.player.pixelY+12>pixelY&&ResourceLoader.player.pixelY<pixelY+12)&&ResourceLoader.player.pixelX>pixelX)
                {
                    direction=0;
                }
                else if((ResourceLoader.player.pixelY+12>pixelY&&ResourceLoader.player.pixelY<pixelY+12)&&ResourceLoader.player.pixelX<pixelX)
                {
                    direction=2;
                }                
                // Kind 4 fires only on an exact row or column match. The next slot is placed here
                // and stepped toward the player once per 8 pixels of distance, minus one; for
                // 48 pixels that is 5 steps.
                if(ResourceLoader.player.pixelX==pixelX||ResourceLoader.player.pixelY==pixelY)
                {
                    // The launched actor starts exactly on this actor's position, with zero
                    // offsets, before the pre-stepping.
                    next.direction = direction;
                    next.cell = cell;
                    next.offsetY = 0;
                    next.offsetX = 0;
                    next.pixelX = pixelX;
                    next.pixelY = pixelY;
                    pushingChain=true;
                    // The loop bound uses x distance for directions 0 and 2 and y distance for 1
                    // and 3. A kind 12 actor moves 6 pixels per advance, so 5 steps over 48 pixels
                    // carry it 30 pixels before it flies on its own.
                    for(int i = 0; i < (Math.abs(direction%2==0?ResourceLoader.player.pixelX-pixelX:ResourceLoader.player.pixelY-pixelY) >> 3) - 1;i++) if(!next.advance()) 
                    {
                        // If any step is blocked, the chain stops here, the next slot is hidden
                        // and pushingChain is cleared.
                        next.state = -1;
                        pushingChain=false;
                        return;
                    }
                    pushingChain=false;
                    // Puts the player into state 3, under which advance doubles its step size.
                    ResourceLoader.player.state = 3;
                    passToNext();
                    SoundManager.playSound((byte)2);                    
                }
            }
            else if (kind==7||kind==5)
            {
                planRoute();
                state = 1;
            }
        } else if(state == 1) advance();
        else if(state == 3) 
        {
            // Ends state 3: a mode 0 actor gets another 6-tick delay, and the heading saved when
            // it was hit comes back.
            state = 0;
            if (mode==0) timer = 6;
            direction=savedDirection;            
        }        
        else if(state == 2)
        {
            // State 4 waits 220 ticks. While the timer is above 99 computeFrame hides the sprite,
            // and after that it blinks.
            state = 4;
            timer = 220;            
            if (kind<=11&&kind>=8) direction = (byte)(kind-8);
            else direction = 1;       
            // When this actor is the one held in floatingActor, it returns to homeCell and
            // releases floatingActor. The player is put into state 2 first if it stands on the
            // same cell.
            if(ResourceLoader.floatingActor == this)
            {
                if(ResourceLoader.player.cell == cell)
                {
                    ResourceLoader.player.state = 2;
                    SoundManager.playSound((byte)7);
                    ResourceLoader.player.timer = 30;
                }
                // Pixel position is recomputed from homeCell so that drawing and collision follow
                // the jump.
                cell = homeCell;
                ResourceLoader.floatingActor = null;
                pixelX = (short)((cell%13)*12);
                pixelY = (short)((cell/13)*12);
            }
        }
        else if(state == 4)
        {
            // Once the state 4 timer runs out, checks this 12-pixel square against every visible
            // tile. Left and top edges count as inside, so squares that only touch do not overlap.
            boolean persist = false;
            for (int i = 0; i < ResourceLoader.tiles.length; i++)
            {
                Actor other = ResourceLoader.tiles[i];
                if((other != this) && (other.state != -1) && 
                   ((((pixelX >= other.pixelX && pixelX < other.pixelX + 12) || (pixelX <= other.pixelX && pixelX + 12 > other.pixelX)) && 
                      ((pixelY >= other.pixelY && pixelY < other.pixelY + 12) ) 
                   ) || 
                    ( ((pixelX >= other.pixelX && pixelX < other.pixelX + 12) || (pixelX < other.pixelX && pixelX + 12 > other.pixelX)) &&
                      (pixelY < other.pixelY && pixelY + 12 > other.pixelY)
                    ) 
                   )
                  ) 
                {
                    
                // Overlapping the player puts the player in state 2 for 3 ticks and this actor
                // back to state 0.
                if(other.kind == 0) 
                {
                     ResourceLoader.player.state = 2;
                    SoundManager.playSound((byte)7);
                    ResourceLoader.player.timer = 3;
                    state = 0;
                 }
                else if (!(other.kind==7||other.kind==5||other.kind==12))                   
                {
                    // Overlapping any kind other than 0, 5, 7 and 12 hides this actor and adds 250
                    // to the score.
                    state = -1;
                    GameCanvas.score+=250;
                    GameCanvas.hitCount++;
                }
                if (!(other.kind==12&&other.state==2&&other.state==4)) persist = true;
               }
            }
            // Any overlap found sets timer to 100, so an actor still in state 4 blinks for another
            // 100 ticks before it checks again. With no overlap it returns to state 0.
            if(persist == true) timer = 100;
            else state = 0;
        }
        else if (state==5)
        {  
            // State 5 moves 6 pixels every 8 ticks along the direction given by the map code under
            // it, which is code minus 6. A map code of 5 ends the move by switching to state 2.
            timer = 8; 
            if (ResourceLoader.levelMap[cell]==5)
            {
               state=2;
               timer = 30; 
            } else
            {
                boolean dragPlayer=false;
                // The player is dragged only if it stood on this cell before the move. It then
                // takes this actor's cell, offsets and pixels.
                if (ResourceLoader.player.cell==cell) dragPlayer=true;
                // Map codes 6 to 9 give directions 0 to 3, so code 8 carries the actor left.
                direction = (byte)(ResourceLoader.levelMap[cell]-6);              
                if (direction%2==0)  
                {
                    // offsetX goes in steps of 2 while pixelX goes in steps of 6, and a cell is
                    // crossed when the offset reaches plus or minus 4.
                    offsetX+=(1-direction)<<1;
                    pixelX+=(1-direction)*6;
                    if (offsetX==4||offsetX==-4)
                    {
                        // offsetX>>2 is +1 or -1 here, so offsetX -4 moves one cell left.
                        cell+=(offsetX>>2);
                        offsetX=0;
                    }                                    
                }else {
                    offsetY+=(2-direction)<<1;
                    pixelY+=(2-direction)*6;
                    if (offsetY==4||offsetY==-4)
                    {
                        cell+=((offsetY>>2)*13);
                        offsetY=0;
                    }                                    
                }   
                if (dragPlayer)
                {
                    ResourceLoader.player.cell=cell;
                    ResourceLoader.player.offsetX = offsetX;
                    ResourceLoader.player.offsetY = offsetY;                
                    ResourceLoader.player.pixelX = pixelX;
                    ResourceLoader.player.pixelY = pixelY;            
                }
            }
        }
    }
    
    /**
     * Tries one step along direction and returns true only if it moved. A normal step is 1 offset
     * unit, or 3 pixels. Kinds 1 and 12, and any actor in state 3, take 2 units, or 6 pixels.
     */
    public boolean advance()
    {     
        // Kinds 5 and 7 outside state 3 take the else branch, which stops them at pathTarget.
        if(kind != 5&&kind!=7||state==3)
        {
            // While floatingActor is set, the player standing on map codes 5 to 9 waits out its
            // timer and then jumps a whole cell at a time. These cell jumps always return false.
            if (this.kind==0&&ResourceLoader.floatingActor!=null)
            {
                if (ResourceLoader.levelMap[cell]>4&&ResourceLoader.levelMap[cell]<10)
                {
                    if(timer > 0) timer--;
                    else if (offsetX == 0&&offsetY == 0&&canProceed())
                    {
                        if(direction%2 == 0)
                        {
                            cell += 1-direction;
                            pixelX += ((1-direction)*12);
                        }
                        else
                        {
                            cell += (2-direction)*13;
                            pixelY += ((2-direction)*12);
                        }
                    }
                    return false;
                } else if ((direction%2==1&&pixelX==ResourceLoader.floatingActor.pixelX&&pixelY==ResourceLoader.floatingActor.pixelY+((direction-2)*12))||
                    (direction%2==0&&pixelY==ResourceLoader.floatingActor.pixelY&&pixelX==ResourceLoader.floatingActor.pixelX+((direction-1)*12)))
                {                     
                    cell = ResourceLoader.floatingActor.cell;
                    offsetX=ResourceLoader.floatingActor.offsetX;
                    offsetY=ResourceLoader.floatingActor.offsetY;
                    pixelX=ResourceLoader.floatingActor.pixelX;
                    pixelY=ResourceLoader.floatingActor.pixelY;
                    timer = 4; 
                    return false;
                }                
            }            
        } else 
        {
            // Timer 1 makes the next update only count down, so kind 5 steps every second tick.
            if (kind==5) timer=1;
            // Reaching the end of the leg chosen by planRoute sets state 0, and update then plans
            // again.
            if (cell==pathTarget) 
            {
                state=0;
                return false;
            }
        }
        if(direction%2 == 0)
        {
            // canProceed is asked only at even offsets, so a single-unit mover checks at 0 and
            // plus or minus 2. A blocked step drops a moving actor to idle but leaves states 3 and
            // 5 alone.
            if(offsetX%2 == 0&&!canProceed()) 
            {
                if(state!=3&&state!=5) state = 0;                
                return false;
            }
            int dir = 1 - direction;
            offsetX += dir;
            pixelX += dir * 3;
            if(kind == 1||kind==12||state == 3) 
            {
                offsetX += dir;
                pixelX += dir * 3;
            }
            // dir<<2 is +4 or -4, so four single steps or two double steps cross a cell.
            if(offsetX == (dir << 2)) 
            {
                offsetX = 0;
                cell += dir;
            }
        } 
        else
        {
            if (offsetY%2 == 0&&!canProceed()) 
            {
                if (state!=3&&state!=5) state = 0; 
                return false;
            }
            int dir = 2 - direction;
            offsetY += dir;
            pixelY += dir * 3;  
            if (kind==1||kind==12||state==3) 
            {
                offsetY += dir;
                pixelY += dir * 3;
            } 
            if(offsetY == (dir << 2)) 
            {
                offsetY = 0;
                cell += dir * 13;
            }
        }
        if (pathTarget==-1&&(kind==5||kind==7))
        {
            // A wandering kind 5 or 7 stops at even offsets with about one chance in 15, which
            // makes update plan a new route.
            if(offsetX%2==0&&offsetY%2==0)
            { 
                if (random.nextInt()%15==0) state=0;             
            } 
        }
        
        // A successful step clears idleCount, which keeps planRoute following found routes.
        idleCount=0;
        return true;
    }
    
    /**
     * Decides whether the next step is free. It checks the map ahead first, then every other
     * actor. It may push actors, change states or take over floatingActor as side effects.
     */
    private boolean canProceed()
    {
        boolean canMove = true;
        
        int aux = 0; 
        int target = 0;
        
        // axis is 1 for horizontal moves (directions 0 and 2) and 0 for vertical moves.
        int axis = 1;
        if(direction % 2 == 1) axis = 0;
        // The map is tested only at a cell boundary on the moving axis, so mid-cell steps skip it.
        if((axis != 0 && offsetX == 0) || (axis == 0 && offsetY == 0))
        {
            // Map checks against the cells ahead before testing other actors
            if(axis != 0)
            {
                // target is the next cell ahead, and aux is the cell ahead in the row the actor
                // spills into. Moving right from cell 40 with offsetY 2 gives target 41 and aux
                // 54.
                aux = target = cell + 1 - direction;
                if(offsetY != 0) aux += (offsetY >> 1) * 13;
            }
            else 
            {  
                aux = target = cell + (2 - direction) * 13 ;
                if(offsetX != 0) aux += offsetX >> 1;                
            }
            // Codes above 98 block every kind, and codes 5 to 9 block every kind except 12.
            if(ResourceLoader.levelMap[target] > 98||(kind!=12&&ResourceLoader.levelMap[target]>4&&ResourceLoader.levelMap[target]<10))
            {
                canMove = false;
            } 
            if(canMove&&aux!=target&&(ResourceLoader.levelMap[aux] > 98||(kind!=12&&ResourceLoader.levelMap[aux]>4&&ResourceLoader.levelMap[aux]<10))) canMove = false;
            // The player is also stopped by code 1+(direction+2)%4. Moving right (0) it cannot
            // enter code 3, and moving up (3) it cannot enter code 2.
            if(kind == 0&&canMove&&(ResourceLoader.levelMap[aux] == 1+((direction+2)%4)||ResourceLoader.levelMap[target] == 1+((direction+2)%4)))
            {
                canMove=false;
            }
            else if (state==3&&ResourceLoader.floatingActor==null)
            {
                // A state 3 actor whose cells ahead are both codes 5 to 9 jumps a whole cell onto
                // them, enters state 5 and becomes floatingActor. Returning false keeps advance
                // from adding a normal step on top of the jump.
                if (ResourceLoader.levelMap[target]>4&&ResourceLoader.levelMap[target]<10&&ResourceLoader.levelMap[aux]>4&&ResourceLoader.levelMap[aux]<10)
                {
                   state=5;
                   timer=10;
                   if (direction%2==0)
                   {
                       cell+=(1-direction);
                       pixelX+=(1-direction)*12;
                   }
                   else
                   {
                       cell+=(2-direction)*13;
                       pixelY+=(2-direction)*12;
                   }                     
                   ResourceLoader.floatingActor=this;
                   return false;
                }                
            }
        }
        if(canMove)
        { 
            // The extra last pass checks the player. Kind 0 entries inside tiles are skipped.
            for(int i = 0; i < ResourceLoader.tiles.length+1; i++) 
            {
                Actor other;
                if (i==ResourceLoader.tiles.length) other = ResourceLoader.player;
                else if(ResourceLoader.tiles[i].kind == 0) continue;
                else other = ResourceLoader.tiles[i];
                // Hidden actors, actors in state 4 and idle kind 12 actors never block.
                if((other == this) || (other.state == -1) || (other.state == 4)||(other.kind == 12&&other.state == 0)) continue;
                
                // Head-on rule for two actors that are not kind 12. They block when the other is
                // moving the opposite way, is within 24 pixels on the moving axis and overlaps
                // across it, even before they touch.
                if(kind!=12&&other.kind!=12&&(other.state == 1) && 
                   /* Collision: */
                   (direction == (other.direction + 2)%4) && 
                   (Math.abs((axis != 0) ? pixelX - other.pixelX : pixelY - other.pixelY) < 25) &&
                   ((((axis != 0) ? (pixelY >= other.pixelY) : (pixelX >= other.pixelX)) && ((axis != 0) ? (pixelY < other.pixelY + 12) : (pixelX < other.pixelX + 12))) ||
                    ((((axis != 0) ? (pixelY + 12 > other.pixelY) : (pixelX + 12 > other.pixelX)) && ((axis != 0) ? (pixelY + 12 < other.pixelY + 12) : (pixelX + 12 < other.pixelX + 12))))))
                {
                    canMove = false;
                }
                else if(((direction == 0) && (pixelX + 12 >= other.pixelX) && (pixelX < other.pixelX) &&
                   ((pixelY >= other.pixelY) && (pixelY < other.pixelY + 12) || (pixelY + 12 > other.pixelY) && (pixelY < other.pixelY))) ||

                   ((direction == 2) && (pixelX <= other.pixelX + 12) && (pixelX > other.pixelX) &&
                   ((pixelY >= other.pixelY) && (pixelY < other.pixelY + 12) || (pixelY + 12 > other.pixelY) && (pixelY < other.pixelY))) ||

                   ((direction == 1) && (pixelY + 12 >= other.pixelY) && (pixelY < other.pixelY) &&
                   ((pixelX >= other.pixelX) && (pixelX < other.pixelX + 12) || (pixelX + 12 > other.pixelX) && (pixelX < other.pixelX))) ||

                   ((direction == 3) && (pixelY <= other.pixelY + 12) && (pixelY > other.pixelY) &&
                   ((pixelX >= other.pixelX) && (pixelX < other.pixelX + 12) || (pixelX + 12 > other.pixelX) && (pixelX < other.pixelX))))
                { 
                    if(kind == 0)
                    {                         
                        // Only kind 0 pushes. It needs exact alignment across the move and must
                        // not stand on codes 5 to 9. other.advance runs the other actor's own
                        // checks, so the push and the player's step succeed only if the other
                        // actor can move.
                        if ((other.kind == 1||other.state==3)&&((axis != 0 && pixelY == other.pixelY) || (axis == 0 && pixelX == other.pixelX))&&!(ResourceLoader.levelMap[cell]>=5&&ResourceLoader.levelMap[cell]<=9))
                        {   // Push the other actor in the same direction and follow it
                            other.direction = direction;
                            canMove = other.advance();    
                            if (canMove) SoundManager.playSound((byte)5);
                        }  
                        else if (!(other.kind == 2||other.kind==3||(other.kind==12)))
                        {
                            canMove = false;
                        }                         
                    }
                    else if (kind==12)
                    {
                        if (other.kind==12||other.state==5) continue;
                        // A kind 0 actor in the slot before means the player launched this one, so
                        // it passes through the player and hits aligned targets.
                        if (ResourceLoader.tiles[slotIndex-1].kind==0)
                        {
                            if (other.kind==0) continue;
                            else if (!(other.state==2||other.kind==1||other.kind==3||other.kind==2)&&((axis != 0 && pixelY == other.pixelY) || (axis == 0 && pixelX == other.pixelX))) 
                            {    
                                // A hit sets state 0, so update hides this actor next, and stuns
                                // the target for 150 ticks. A target already in state 3 goes to
                                // state 2 instead.
                                state = 0;
                                other.savedDirection = other.direction;
                                if (other.state==3)
                                {
                                    other.state=2;
                                    other.timer=3;    
                                    SoundManager.playSound((byte)1);                                            
                                }    
                                else 
                                {
                                    other.state=3;
                                    other.timer=150;
                                }
                            } else canMove = false;
                        }
                        else 
                        {     
                            // Launched from a non-player slot: touching the player puts it in
                            // state 2, and this actor snaps onto the player.
                            if (other.kind==0)
                            {
                               state = 0;  
                               other.state=2;
                               SoundManager.playSound((byte)7);
                               other.timer=3;                                               
                               pixelX=other.pixelX;   
                               pixelY=other.pixelY;
                               if (pushingChain) canMove=true;
                               else canMove = false;
                            }
                            else canMove = false;
                        }
                    }                    
                    else if (kind==5||kind==7) 
                    {
                        // Kinds 5 and 7 touching the player stop and put the player in state 2.
                        // Kind 12 actors are ignored and anything else blocks them.
                        if(other.kind == 0)
                        {
                            state = 0;  
                            other.state=2;
                            SoundManager.playSound((byte)7);
                            other.timer=3;   
                        }
                        else if (other.kind==12) continue;
                        else canMove = false;
                    }
                    else canMove = false;
                }
                // The first blocker ends the scan, so later actors are neither pushed nor hit.
                if (canMove==false) break;
            }
        }
        // A blocked kind 12 launched from a non-player slot waits 15 ticks before update hides it
        // and re-arms its launcher. A blocked player-launched one is hidden on the next update.
        if (!canMove&&kind==12&&ResourceLoader.tiles[slotIndex-1].kind!=0) timer=15;    
        return canMove;
    }
    
    /**
     * Hands this actor's position and direction to the next slot and starts it moving. Marking
     * hasFired stops this actor from firing again.
     */
    public void passToNext()
    {
        // Assumes the next slot holds the actor this one launches.
        Actor next = ResourceLoader.tiles[slotIndex+1];
        this.hasFired = true;
        // Timer 0 lets the launched actor step on the very next update. It also inherits the
        // offsets, so it starts mid-cell if this actor is.
        next.timer = 0;
        next.direction = direction;
        next.cell = cell;
        next.offsetX = offsetX;
        next.offsetY = offsetY;
        next.pixelX = pixelX;
        next.pixelY = pixelY;
        // State 1 is what makes update call advance for it.
        next.state = 1;  
    }
    
    /**
     * Breadth-first search over the 13 by 14 grid, 182 cells, toward the player. Other live actors
     * are marked -55 as blocked, the goal is -54, free cells are -56, and this actor's own cell is
     * distance 0.
     */
    public void planRoute() 
    {  
        // Working copy, so the marks leave mapFlags untouched. Only cells holding -56 in it are
        // treated as free.
        byte[] aux = new byte[182];
        System.arraycopy(ResourceLoader.mapFlags, 0, aux, 0, 182);
        for (int i = 0; i < ResourceLoader.tiles.length; i++) 
        {
            // Visible actors that are not in state 4 and not kind 12 are walls for the search.
            if (ResourceLoader.tiles[i] != this && ResourceLoader.tiles[i].state != -1 && ResourceLoader.tiles[i].state != 4&&ResourceLoader.tiles[i].kind!=12) 
            {
                aux[ResourceLoader.tiles[i].cell] = -55;
            }
        }
        aux[this.cell] = 0;
        aux[ResourceLoader.player.cell] = -54;
        boolean searchDone = false;
        boolean foundTarget=false;
        int distance = 1;

        // Two frontier lists of up to 100 cells. Each level fills buffer2 from buffer1 and then
        // copies it back. Cells are stored as bytes and read with & 0xFF, so cell 181 survives the
        // cast.
        byte[] buffer1 = new byte[100]; byte[] buffer2 = new byte[100];
        buffer1[0] = (byte)this.cell;
        int numberOfCellsToAssess1 = 1; int numberOfCellsToAssess2 = 0;
       
        // Breadth-first flood from this actor's cell, marking each free cell with its distance
        while (searchDone == false&&foundTarget==false) 
        {  
            for (int r = 0; r < numberOfCellsToAssess1; r++) 
            {   
                for (int x = -1; x < 2; x++) 
                {
                    for (int y = -1; y < 2; y++) 
                    {
                        // Skips the centre and the diagonals, leaving the four orthogonal
                        // neighbours.
                        if(Math.abs(x) == Math.abs(y)) continue;
                        int aux2 = (buffer1[r] & 0xFF) + (13 * y) + x;
                        if (aux[aux2] == -56) 
                        { // free tile, add into buffer and mark open list
                            // Each free cell takes the level at which it was reached, which is its
                            // step count from this actor.
                            aux[aux2] = (byte)distance;    
                            buffer2[numberOfCellsToAssess2++] = (byte)aux2;
                        } else if (aux[aux2] == -54) 
                        { // reached the target cell
                            foundTarget = true;
                            break;
                        }
                      
                    }
                    if (foundTarget)
                        break; 
                }
                if (foundTarget)
                    break;
            }
            // The new frontier becomes the current one. An empty frontier ends the search with no
            // route.
            if (numberOfCellsToAssess2 > 0&&!foundTarget) 
            {
                for (int q = 0; q < numberOfCellsToAssess2; q++) 
                {
                    buffer1[q] = buffer2[q];
                }
                numberOfCellsToAssess1 = numberOfCellsToAssess2;
                numberOfCellsToAssess2 = 0;
                distance++;
            } else searchDone = true;
        }
        // idleCount above 2 means three or more failed starts, so a found route is ignored and a
        // random heading is picked instead.
        if(foundTarget&&idleCount<=2) 
        {
            // The goal was reached from a cell one level lower, so distance-1 is the mark of the
            // last cell before the player.
            distance--;
            short here,there; int corners = 0; byte savedDir = -1;
            // Walks back from the player's cell through the marks down to 0. Each step sets
            // direction to the move from there to here, so at the end direction is the first move
            // out of this actor's cell.
            pathTarget = here = ResourceLoader.player.cell;
            while(distance > -1) 
            {  
                for(int x = -1; x < 2; x++) 
                { 
                    int y=-1;
                    boolean stepped = false;
                    while(stepped==false&&y<2) 
                    {                       
                        if(Math.abs(x) == Math.abs(y)) 
                        {
                            y++;
                            continue;
                        }
                        int mark = aux[here + (13 * y) + x];
                        if(mark==distance) 
                        {
                            there = (short)(here + (13 * y) + x);
                            if(there + 1 == here) direction = 0;
                            else if(there - 1 == here) direction = 2;
                            else if(there + 13 == here) direction = 1;
                            else if(there - 13 == here) direction = 3;
                            // Each change of heading stores here as pathTarget, so the last value
                            // kept is the end of the first straight leg, and corners counts legs.
                            // With the actor at 20 and the player at 23, marks 1 and 2 fall on 21
                            // and 22, giving direction 0, pathTarget 23 and corners 1.
                            if (direction!=savedDir) 
                            {
                                savedDir = direction;
                                pathTarget = here; 
                                corners++;
                            }
                            here = there;
                            stepped = true;
                            break;
                        }
                        ++y;
                    }
                    if(stepped==true) break; 
                }
                --distance;
            }
            // A kind 7 route with one straight leg gets pathTarget -2, so the actor keeps going
            // until it is blocked.
            if (kind==7&&corners==1)
            {
               pathTarget=-2;
            }
        } 
        else 
        {
            // Math.abs of nextInt()%4 gives 0 to 3, and the loop repeats until the heading differs
            // from the current one.
            byte aux2 = this.direction;
            while (this.direction==aux2)
            {
                this.direction=(byte)Math.abs(random.nextInt() % 4);
            }
            this.targetCell = this.cell;
            // -1 switches advance to wander mode, with its random stops.
            pathTarget = -1;
        }
    }
}
