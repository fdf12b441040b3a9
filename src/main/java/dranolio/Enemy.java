/*
 * Moves one map enemy across an 8-column grid of big blocks, each 1792 units wide with its centre
 * at 896, and decides turns at block centres. initEnemy reads position, height and behaviour from
 * GameCanvas tables. moveEnemy is then called once per tick: for moving types it steps the
 * coordinates, recomputes bigBlock, and, through possibleNewDecision and checkNeighbour, asks
 * changeDirection for a new heading when the block ahead is blocked. Directions are 1 left (-X), 2
 * right (+X), 3 up (-Y) and 4 down (+Y); type 0 stays in place and only animates in bursts
 * separated by waits.
 */
package dranolio;

public class Enemy implements Definitions
{
				public byte type;
				/**
				 * Nonzero means moveEnemy processes this enemy; initEnemy sets it to 1.
				 */
				public byte activeEnemy;
				public short bigBlock;
				/**
				 * Big block where the last turn decision was made, so each block is decided at
				 * most once until the enemy enters another block.
				 */
				public short blockLastChange;
				public short enemyCoorX;
				public short enemyCoorY;
				public byte enemyDir;
				/**
				 * 0 reverses; 1 tries a right turn, then left; 2 tries left, then right; both fall
				 * back to reversing.
				 */
				public byte enemyMovType;
				public short enemySpeed; 
				public byte animationCount;
				public byte frameNumber;       //frame interno en una animacion
				/**
				 * Pause length reloaded into wait after each animation burst of a type 0 enemy.
				 */
				private byte nextWait;      
				public byte wait;
				public short pos_height;
				
				/**
				 * Picks a new heading by enemyMovType, reading 127 from the check methods as
				 * blocked. It then snaps the coordinates to the centre of the current block so the
				 * new axis of motion starts aligned.
				 */
				private void changeDirection()
				{
								if(enemyMovType==0)
				   {
					   enemyDir=moveToBack();
				   }
								else if(enemyMovType==1)
								{
										byte newDir=checkMoveToRight();
										if(newDir!=127)
										 enemyDir = newDir;
										else 
										{
											  newDir=checkMoveToLeft(); 
											  if(newDir!=127)
										     enemyDir = newDir; 
											  else 
				           {
					           enemyDir=moveToBack();
				           }
			    		}   
								}
								else if(enemyMovType==2)
								{
										byte newDir=checkMoveToLeft();
										if(newDir!=127)
										 enemyDir = newDir;
										else 
										{
									 	   newDir=checkMoveToRight(); 
											  if(newDir!=127)
										     enemyDir = newDir; 
					          else
				           {
					           enemyDir=moveToBack();
				           }
			    		 }
								}
				enemyCoorX=(short)((bigBlock%8)*1792+896); 
				enemyCoorY=(short)((bigBlock/8)*1792+896);
				}
				
				/**
				 * Computes the heading a quarter turn to the left of enemyDir and the bigBlock
				 * offset toward it (±1 along a row, ±8 across rows). Returns that heading if the
				 * neighbour is free, else 127. Example: moving right (2) turns up (3) with offset
				 * -8; headings 3 and 0 take the defaults, left (1) with offset -1.
				 */
				private byte checkMoveToLeft()
				{
								byte res=127;
								int desp=-1;
								byte newDir = 1;
								if(enemyDir==2)
								{
								 desp=-8;
								 newDir = 3;
								}
								else if(enemyDir==4)           
								{
								 desp= 1;                           
								 newDir = 2;                               
								}                                               
								else if(enemyDir==1)            
								{                                  
								 desp= 8;                          
								 newDir = 4;
								}
								
								if(!checkNeighbour(desp)) res=newDir;
								return res;
				}
				/**
				 * Mirror of checkMoveToLeft for a right turn: right (2) becomes down (4) with +8,
				 * down becomes left with -1, left becomes up with -8, and 3 or 0 default to right
				 * with +1.
				 */
				private byte checkMoveToRight()
				{
								byte res=127;
								int desp=1;
								byte newDir = 2;
								if(enemyDir==2)
								{ 
								 desp= 8;
								 newDir = 4;
								}
								else if(enemyDir==4)
								{ 
								 desp=-1;
								 newDir = 1;
								}
								else if(enemyDir==1)
								{
								 desp=-8;
								 newDir = 3;
								}
								if(!checkNeighbour(desp)) res=newDir;
								return res;
				}
				/**
				 * Returns true when the big block at bigBlock+desp cannot be entered. smallBlock
				 * is that block's top-left cell in the 16-wide small grid, where each big block
				 * covers 2×2 cells: block 10 (row 1, column 2) gives 32+4 = 36. Type 1 needs the
				 * same base height and a floor type other than 1, 4, 5 and 13. Type 2 is blocked
				 * only when the base or floor height is above its own, and any other type is never
				 * blocked.
				 */
				private boolean checkNeighbour(int desp)
				{
								int blockDest=bigBlock+desp;
								int smallBlock=(blockDest)/8*2*16+(blockDest%8)*2; 
		
								if(type==1) //es un platano
								{
	         if(pos_height!=GameCanvas.getBaseHeight(blockDest,(byte)0))
												return true;
												short floor_type=GameCanvas.getFloorType(pos_height,smallBlock,0);											
												if(
													 floor_type==4  ||
												  floor_type==5 ||
												  floor_type==1       ||
												  floor_type==13
												   )
												  return true;
								}
								else if(type==2) //es una telarana
								{
	         if(pos_height<GameCanvas.getBaseHeight(blockDest,(byte)0))
												return true;
	        if(pos_height<GameCanvas.getFloorHeight(blockDest))
												return true;									
								}	
								return false;
				}
				/**
				 * Reads the enemy's record from map_floor_raw, three entries per index (entry 1 is
				 * the big block, the high nibble of entry 2 a height level scaled by 896). Its
				 * behaviour comes from its four-entry element_floor_table row.
				 */
				public void initEnemy(short typ,short index)
				{
								type=(byte)typ;                 
		  bigBlock=GameCanvas.map_floor_raw[(index*3)+1];     
		  // No block yet, so the first step decides in the starting block.
		  blockLastChange=-1;
				pos_height=(short)((GameCanvas.map_floor_raw[(index*3)+2]>>4)&0x0f);
		  pos_height*=896;
		   	enemyCoorX=(short)((bigBlock%8)*1792+896);
					enemyCoorY=(short)((bigBlock/8)*1792+896);
	   activeEnemy=1; 
	   enemyDir=0;
	   animationCount=2;
	   frameNumber=0;
	   if(type==0)         //monstruo
	   {
				 // Type 0: columns 2 and 3 give the first wait and the reload wait.
				 short n_image = GameCanvas.calcuIndex(index);
					 	wait = GameCanvas.element_floor_table[(n_image*4)+2];
		    nextWait = GameCanvas.element_floor_table[(n_image*4)+3];
		  	animationCount=6;                 // por defecto
		   enemyMovType=0;
	   }
	   else
	   {
	   	if(type==2)         //telaraña
	   		animationCount=3;
	  		short n_image = GameCanvas.calcuIndex(index);
	  	enemyDir = GameCanvas.element_floor_table[(n_image*4)+2];
	   // The low nibble of column 3 is the movement type; a high nibble of 1 halves the speed from
	   // 200 to 100.
	   enemyMovType = (byte)(GameCanvas.element_floor_table[(n_image*4)+3]&0x0f);
	   enemySpeed=200;
				if((GameCanvas.element_floor_table[(n_image*4)+3]>>4)==1)
				{
							enemySpeed=100;
				}
				}
				}      
				
				public void moveEnemy()
				{
				    if(activeEnemy==0) return;
				    if(type==0)  //monstruo
				    {
				      // Type 0 counts wait down to zero, then advances a frame on every even
				      // timerCount. After animationCount frames it reloads wait from nextWait, so
				      // bursts of animation alternate with pauses.
				      if(wait==0) //espera cero
				      {
				 				 if(GameCanvas.timerCount%2==0)
				 				 {
				 				 	frameNumber++;
				 				 	if(frameNumber== animationCount)
				 				 	{
				 				 		frameNumber=0;
				 				 		wait=nextWait;
				 				 	}
				 				 }
				      }
				      else
				      wait--;	//disminuir espera
				    }
				    else                           // Sea telarana o platano (por ahora...)
				    {
				      frameNumber++;
				      if(frameNumber== animationCount)
				 				 	frameNumber=0;
				 			//los machismos de direccion
					   if(enemyDir==2)
					 		enemyCoorX +=enemySpeed;
						  else if(enemyDir==1)
						   enemyCoorX -=enemySpeed;
						  else if(enemyDir==3)
						   enemyCoorY -=enemySpeed;
						  else if(enemyDir==4)
						   enemyCoorY +=enemySpeed;
							
						  // Integer division by 1792 maps the coordinates back to the grid, so the
						  // enemy enters a new block at its edge, before the centre test below
						  // fires.
						  bigBlock = (short)((enemyCoorY/1792)*8+(enemyCoorX/1792));
					 	if(possibleNewDecision())  //hora de replantearse la vida...
				 	 {
				 	 	blockLastChange=bigBlock;	
				 	 	// Offset to the block ahead; +1 also covers heading 0.
				 	 	int desp=1;		  //movimiento por defecto
					    if(enemyDir==1)  
					    { 
					    	desp=-1;
				 				} 
					    else if(enemyDir==3)
					    { 
					    	 desp=-8;
				 				}
					    else if(enemyDir==4)
					    {
					    	 desp=8;
				 				}
				 				if(checkNeighbour(desp)) 
				 		 {
				 					changeDirection();	 
				 			}																
					 	}
					 	// Type 1 presses a button when the floor cell under it is type 10, setting
					 	// the buttonStatus entry named by that cell's floor data to 1.
					 	if(type==1)  //plataneroooo - check for button
					 	{
					  int smallBlock=(bigBlock)/8*2*16+(bigBlock%8)*2;
							 if(GameCanvas.getFloorType(pos_height,smallBlock,0)==10) 
							 {
							 	GameCanvas.buttonStatus[GameCanvas.getFloorData(pos_height,smallBlock,0)]=1;
							 }	
							 
					 	}		
													}			 			
				}
		/**
		 * Reverses the heading: 2 and 1 swap, as do 3 and 4; 1 and 0 both give 2.
		 */
		private byte moveToBack()   // Inversion del movimiento
		{
								byte res = 2;
		  if(enemyDir==2)  
		 	{ 
				 res = 1;
			} 
		  else if(enemyDir==3)
		  { 
			  res = 4;
		 	}
		  else if(enemyDir==4)
		  {
			  res = 3;
		 	}
				return res;
		}
		/**
		 * True once per block for moving types, when the coordinate on the axis of travel is
		 * within enemySpeed of the block centre. The window spans 2×enemySpeed and steps are
		 * enemySpeed long, so a step cannot jump over it: at speed 200 with centre 2688, a
		 * position of 2500 triggers.
		 */
		private boolean possibleNewDecision()
		{
			//si la pos actual del enemigo es un poco,mucho proxima a la pos ideal.
		 //si todavia no estamos en el bloque y ya hemos pasado por los bloques proximos
				boolean res=false;
				if(type==0)
				 return false;
				if(blockLastChange!=bigBlock)   //bloque diferente al ultimo
				{
				 short blockCenterX=(short)((bigBlock%8)*1792+896);
					short blockCenterY=(short)((bigBlock/8)*1792+896);
					if(enemyDir==2||enemyDir==1)
					{
					  if(Math.abs(blockCenterX-enemyCoorX)<=enemySpeed)
					  	return true;
							}else
							{
							 if(Math.abs(blockCenterY-enemyCoorY)<=enemySpeed)
								  	return true;
							}
				}
				return res;
		}
}
