/*
 * Models a movable object on an 8-by-8 grid of big blocks, where each big block covers a 2-by-2
 * square of a 16-wide small-block grid and heights step in units of 896. A status field drives the
 * moveMobile tick: 0 idle, 1 sliding over moveCounter ticks, 2 falling, 3 counting down before
 * deactivation. Objects share state through GameCanvas.mobiles and GameCanvas.currentFloorMap,
 * whose entries are 5 shorts apart with the floor height first. canMove must run before initMove,
 * because it stores the destination in newBigBlock. While sliding or falling, an object also moves
 * up to two objects resting on it.
 */
package dranolio;

public class Mobile implements Definitions
{
     /**
      * Capacity of indexBoxUp, so at most two objects can ride on this one.
      */
     static private byte MOBILE_ON_TOP = 2;
     public short bigBlock;
     public short smallBlock;
     public short graphicModel;
     public short newBigBlock;
     public byte type;
     public short pos_height;
     public short height; //En "escalones". 0=Cagamos:-?
     public byte mobileDir;
     public byte status;
     public byte moveCounter;
     public byte activeMobile;
     public byte onTop;
     /**
      * Indices into GameCanvas.mobiles of the objects riding on this one; 127 marks an empty slot.
      */
     public byte[] indexBoxUp=new byte[MOBILE_ON_TOP];
     public short despX;
     public short despY;
     
     /**
      * Saved floor-map heights of the four small blocks under this object, restored by initMove
      * when it leaves them.
      */
     public short heightMapBack1;
     public short heightMapBack2;
     public short heightMapBack3;
     public short heightMapBack4;
    
     /**
      * Sets the drawing offset for the current slide from moveCounter: with moveCounter 7 and
      * mobileDir 2, desp is 1792 and despX is -1792. The offset always points back toward the
      * block being left, since canMove sends direction 1 to bigBlock-1 while despX grows positive,
      * and it shrinks to 0 as moveCounter counts down. Any direction other than 1 to 4 gives no
      * offset.
      */
     public void calculateMovement()
     {
         int desp = moveCounter << 8;//Pasar al buffer de Floor multiboxes
        
         despX = despY = 0;
        if (mobileDir == 2)
        {
            despX -= desp;
        }
        else
        if (mobileDir == 1)
        {
            despX += desp;
        }
        else
        if (mobileDir == 3)
        {
            despY += desp;
        }
        else
        if (mobileDir == 4)
        {
            despY -= desp;
        }
    }
    
    /**
     * Reports whether the neighbouring big block in dir can be entered and, if so, stores it in
     * newBigBlock for initMove; any dir other than 1, 3 or 4 means bigBlock+1, and a row is 8
     * blocks.
     */
    public boolean canMove(byte dir)
    {
	boolean res = false;
        
	if (status == 0)
	{
            int blockDest = bigBlock+1;
            if (dir == 1)
                blockDest = bigBlock-1;
            else
            if (dir == 3)
                blockDest = bigBlock - 8;
            else
            if (dir == 4)
                blockDest = bigBlock + 8;
		
            // Converts the big block to its top-left small block: block 10 gives column 4, row 2,
            // small block 36.
            int blqX = ((blockDest % 8) * 2);
            int blqY = ((blockDest / 8) * 2);
            int smallBloqDest = (blqY * 16) + blqX;
            // The object may only move onto ground no higher than its own height.
            if (pos_height >= GameCanvas.getBaseHeight(blockDest, (byte) 0))
            {
                // Floor type 1 blocks the movement
                if (GameCanvas.getFloorType(pos_height, smallBloqDest, 0) != 1)
                {
                    newBigBlock = (short) blockDest;
                    res = true;
                }
            }
	}
	return res;
    }
    
    
    /**
     * Reacts to the floor under the object: floor type 10 sets a button status picked by the floor
     * data, and floor type 4 starts removal.
     */
    public void checkFloor()
    {
        short type = GameCanvas.getFloorType(pos_height, smallBlock, 0);
        if (type == 10)
        {
            GameCanvas.buttonStatus[GameCanvas.getFloorData(pos_height, smallBlock, 0)] = 1;
            GameCanvas.paintBufferSizeBack = -1;
        }
        else
        if (type == 4)
        {
            // moveMobile counts these 4 ticks in status 3 before deactivating the object, while
            // riders are deactivated at once.
            status = 3;
            moveCounter = 4;
            for (int i=0; i < MOBILE_ON_TOP; i++)
                if (indexBoxUp[i] != 127)
                    GameCanvas.mobiles[indexBoxUp[i]].activeMobile = 0;
            return;
        }    
    }
    
    /**
     * Places the object at smBlock snapped to its big block's top-left corner: smBlock 37 gives
     * column 2, row 1, big block 10, small block 36. p_h is in height steps, so 1 gives pos_height
     * 896.
     */
    public void initMobile(short smBlock, short n_img, short t, short p_h, short h)
    {
        int blqX = (smBlock%16)/2;
        int blqY = (smBlock/16)/2;
        bigBlock = (short) ((blqY*8) + blqX);
        // Verificar indice con respecto al sizeof(), sino da basura
        blqX = ((bigBlock % 8) * 2);
        blqY = ((bigBlock / 8) * 2);
        smallBlock = (short) ((blqY * 16) + blqX);

        graphicModel = n_img;
        type = (byte) t;
        pos_height = (short) (p_h * 896);
        height = h;
        status = 0;
        activeMobile = 1;
        despX = despY = 0;
        onTop = 0;
        for (int i=0; i < MOBILE_ON_TOP; i++)
            indexBoxUp[i] = 127;
        // Saves the floor heights of the 2-by-2 square before updateMapHeight raises them.
        heightMapBack1 = GameCanvas.currentFloorMap[smallBlock*5];
        heightMapBack2 = GameCanvas.currentFloorMap[(smallBlock+1)*5];
        heightMapBack3 = GameCanvas.currentFloorMap[(smallBlock+(16))*5];
        heightMapBack4 = GameCanvas.currentFloorMap[(smallBlock+1+(16))*5];
    }
    
    /**
     * Starts a slide toward newBigBlock, so canMove must have returned true just before; it does
     * nothing unless the object is idle.
     */
    public void initMove(byte dir)
    {
        if (status == 0)
        {
            for (int i=0; i < MOBILE_ON_TOP; i++)
                indexBoxUp[i] = 127;

            // Collects up to two active, idle objects standing higher on the same big block.
            // Setting onTop stops their own moveMobile from testing the floor while they are
            // carried.
            int cant = 0;
            for (int i=0; i < GameCanvas.amountMobileObjects; i++)
            {
                if (GameCanvas.mobiles[i].activeMobile != 0)
                {
                    if (GameCanvas.mobiles[i].status == 0)
                    {
                        if (pos_height < GameCanvas.mobiles[i].pos_height && bigBlock == GameCanvas.mobiles[i].bigBlock)
                        {
                            GameCanvas.mobiles[i].onTop = 1;
                            indexBoxUp[cant++] = (byte) i;
                            if (cant >= MOBILE_ON_TOP)
                                break;
                        }
                    }
                }
            }

            // Restore the height map saved for the block being left
            GameCanvas.currentFloorMap[smallBlock*5] = heightMapBack1;
            GameCanvas.currentFloorMap[(smallBlock+1)*5] = heightMapBack2;
            GameCanvas.currentFloorMap[(smallBlock+(16))*5] = heightMapBack3;
            GameCanvas.currentFloorMap[(smallBlock+1+(16))*5] = heightMapBack4;

            // The slide lasts 7 ticks of moveMobile.
            moveCounter = 7;
            bigBlock = newBigBlock;
            int blqX = ((bigBlock % 8) * 2);
            int blqY = ((bigBlock / 8) * 2);
            smallBlock = (short) ((blqY * 16) + blqX);
            // calculateMovement reads mobileDir, so it is set to dir first.
            mobileDir = dir;
            calculateMovement();
            // Riders take this object's new block and offset, so they are drawn moving with it.
            for (int i=0; i < MOBILE_ON_TOP; i++)
            {
                if (indexBoxUp[i] != 127)
                {
                    GameCanvas.mobiles[indexBoxUp[i]].bigBlock = bigBlock;
                    GameCanvas.mobiles[indexBoxUp[i]].smallBlock = smallBlock;
                    GameCanvas.mobiles[indexBoxUp[i]].despX = despX;
                    GameCanvas.mobiles[indexBoxUp[i]].despY = despY;
                }
            }
            status = 1;
        }
    }
        
    /**
     * Advances the object one tick; it is called each frame for active objects and skips inactive
     * ones.
     */
    public void moveMobile()
    {
        if (activeMobile == 0)
            return;
        
        if ((status == 0) && (onTop == 0))
        {
            // Floor lower than the object means it starts falling one step per tick.
            if (GameCanvas.currentFloorMap[smallBlock*5] < pos_height)
                status = 2;
            else
                checkFloor();
        }
        else
        if (status == 1)
        {
            moveCounter--;
            calculateMovement();
            for (int i=0; i < MOBILE_ON_TOP; i++)
            {
                if (indexBoxUp[i] != 127)
                {
                    GameCanvas.mobiles[indexBoxUp[i]].bigBlock = bigBlock;
                    GameCanvas.mobiles[indexBoxUp[i]].smallBlock = smallBlock;
                    GameCanvas.mobiles[indexBoxUp[i]].despX = despX;
                    GameCanvas.mobiles[indexBoxUp[i]].despY = despY;
                }
            }
            // On arrival, the new square's heights are saved before updateMapHeight raises them,
            // so leaving later restores the original floor.
            if (moveCounter == 0)
            {
                status = 0;
                
                heightMapBack1 = GameCanvas.currentFloorMap[smallBlock*5];
                heightMapBack2 = GameCanvas.currentFloorMap[(smallBlock+1)*5];
                heightMapBack3 = GameCanvas.currentFloorMap[(smallBlock+(16))*5];
                heightMapBack4 = GameCanvas.currentFloorMap[(smallBlock+1+(16))*5];
                
                if (GameCanvas.currentFloorMap[smallBlock*5] < pos_height)
                    status = 2;
                else
                {
                    checkFloor();
                    
                    // If checkFloor just set status 3, updateMapHeight returns early and canMove
                    // is false, so the riders are released.
                    updateMapHeight(smallBlock);
                    // Objects of type 7 keep sliding in the same direction until canMove refuses.
                    if (canMove(mobileDir) && (type == 7))
                    {
                        initMove(mobileDir);
                        calculateMovement();
                    }
                    else
                    {
                        // Clearing onTop lets former riders test the floor again on their own
                        // tick.
                        for (int i=0; i < MOBILE_ON_TOP; i++)
                        {
                            if (indexBoxUp[i] != 127)
                            {
                                GameCanvas.mobiles[indexBoxUp[i]].onTop = 0;
                            }
                        }
                    }
                }
            }
        }
        else
        if (status == 2)
        {
            // Falls one height step per tick, carrying riders down by the same amount.
            pos_height -= 896;
            for (int i=0; i < MOBILE_ON_TOP; i++)
            {
                if (indexBoxUp[i] != 127)
                {
                    GameCanvas.mobiles[indexBoxUp[i]].pos_height -= 896;
                }
            }
            // Landing repeats the arrival steps: check the floor, raise the map, and either keep
            // sliding (type 7) or release the riders.
            if (pos_height <= GameCanvas.currentFloorMap[smallBlock*5])
            {
                status = 0;
                checkFloor();
                updateMapHeight(smallBlock);
                if (canMove(mobileDir) && (type == 7))
                {
                    initMove(mobileDir);
                    calculateMovement();
                }
                else
                {
                    for (int i=0; i < MOBILE_ON_TOP; i++)
                    {
                        if (indexBoxUp[i] != 127)
                        {
                            GameCanvas.mobiles[indexBoxUp[i]].onTop = 0;
                        }
                    }
                }
            }
        }
        else
        if (status == 3)
        {
            moveCounter--;
            if (moveCounter == 0)
            {
                activeMobile = 0;
            }
        }
    }
    
    /**
     * Raises the four floor-map heights under the object to its top, counting riders: pos_height
     * 896, height 1 and one rider of height 1 give 2688. Existing higher values are kept, and
     * nothing changes unless the object is idle.
     */
    public void updateMapHeight(int smBlock)
    {
        if (status != 0)
            return;
        
        int height0 = pos_height + (height * 896);
        int height1 = pos_height + (height * 896);
        int height2 = pos_height + (height * 896);
        int height3 = pos_height + (height * 896);
        for (int i=0; i < MOBILE_ON_TOP; i++)
        {
            if (indexBoxUp[i] != 127)
            {
                height0 += (GameCanvas.mobiles[indexBoxUp[i]].height * 896);
                height1 += (GameCanvas.mobiles[indexBoxUp[i]].height * 896);
                height2 += (GameCanvas.mobiles[indexBoxUp[i]].height * 896);
                height3 += (GameCanvas.mobiles[indexBoxUp[i]].height * 896);
            }
        }
        if (GameCanvas.currentFloorMap[smBlock*5] < height0)
            GameCanvas.currentFloorMap[smBlock*5] = (short) height0;
        if (GameCanvas.currentFloorMap[(smBlock+1)*5] < height1)
            GameCanvas.currentFloorMap[(smBlock+1)*5] = (short) height1;
        if (GameCanvas.currentFloorMap[(smBlock+(16))*5] < height2)
            GameCanvas.currentFloorMap[(smBlock+(16))*5] = (short) height2;
        if (GameCanvas.currentFloorMap[(smBlock+1+(16))*5] < height3)
            GameCanvas.currentFloorMap[(smBlock+1+(16))*5] = (short) height3;
    }
}
