/*
 * Holds one placeable map object, positioned by big-block and small-block indices.
 * initGlobalObject or releaseGlobal place it and mark it active. When its room is current,
 * initGlobalDataRoom registers its index in GameCanvas.indexGlobalTable. For type 17 it also
 * raises the four floor cells the object covers after backing them up, and defuseGlobalObject
 * restores them before deactivating it.
 */
package dranolio;

public class Global implements Definitions
{
				public short ind_image;
				public short pos_height;
				public byte type;
				public byte activeGlobal;
				public byte data0; 
				public byte data1;
				public short height;
				public short bigBlock;
				public short smallBlock;
				public short currentRoom;
				public byte graphicModel;
				public byte rolPiece;   //knife 
				public byte posPiece;   //knife 
				/**
				 * Saved floor-map heights of the 2×2 cells under a type 17 object, filled by
				 * initGlobalDataRoom.
				 */
				public short heightMapBack1;
				public short heightMapBack2;
				public short heightMapBack3;
				public short heightMapBack4;
	
				/**
				 * Restoring is meaningful only after initGlobalDataRoom has filled the backups for
				 * this room.
				 */
				public void defuseGlobalObject()
				{
								if(type==17)
								{
	        GameCanvas.currentFloorMap[smallBlock*5]=heightMapBack1;
	        GameCanvas.currentFloorMap[(smallBlock+1)*5]=heightMapBack2;
	        GameCanvas.currentFloorMap[(smallBlock+16)*5]=heightMapBack3;
	        GameCanvas.currentFloorMap[(smallBlock+1+16)*5]=heightMapBack4;
								}
								activeGlobal=0;
				}
				public void initGlobalDataRoom(int ind)
				{
								if(activeGlobal==0) //sino activa no puede hacerse pelo
	        return;
	    		if(currentRoom!=GameCanvas.currentRoom)//no esta dentro de mi habitacion
								  return;	   
	   	if(type==17)  // calcula los bloques superiores
								{
	        // currentFloorMap holds five entries per cell with the height first; +1 is the cell to
	        // the right and +16 the cell below.
	        heightMapBack1=GameCanvas.currentFloorMap[smallBlock*5];
	        heightMapBack2=GameCanvas.currentFloorMap[(smallBlock+1)*5];
	        heightMapBack3=GameCanvas.currentFloorMap[(smallBlock+16)*5];
	        heightMapBack4=GameCanvas.currentFloorMap[(smallBlock+1+16)*5];
	        // Each cell becomes the object's base height plus its height levels of 896 units.
	        GameCanvas.currentFloorMap[smallBlock*5]=(short)(pos_height+height*896);  
	        GameCanvas.currentFloorMap[(smallBlock+1)*5]=(short)(pos_height+height*896);
	        GameCanvas.currentFloorMap[(smallBlock+16)*5]=(short)(pos_height+height*896);
	        GameCanvas.currentFloorMap[(smallBlock+1+16)*5]=(short)(pos_height+height*896);
								}
	   	GameCanvas.indexGlobalTable[GameCanvas.amountGlobalRoom]=(short)ind;
	   	GameCanvas.amountGlobalRoom++; 
				}
				public void initGlobalObject(short block,short gra_mod,short n_img,short p_h,short room)
				{
								ind_image =n_img;
		  // Converts a 16-wide small-grid cell to its 8-wide big block and back to that block's
		  // top-left cell: cell 37 (row 2, column 5) gives big block 10 and small block 36.
		  int blqX=(block%16)/2;
		  int blqY=(block/16)/2; 
		  bigBlock=(short)(blqY*8+blqX);  
		  blqX=(bigBlock%8)*2;
		  blqY=(bigBlock/8)*2;
		  smallBlock=(short)(blqY*16+blqX);
		  // Column 0 of the object's four-entry element_floor_table row is its type; columns 2 and
		  // 3 carry type-specific data.
		  type =GameCanvas.element_floor_table[ind_image*4];
		  pos_height = (short)(p_h*896);
		  currentRoom = room;
		  graphicModel=(byte)gra_mod;
		  height=0;
		  if(type==8)
		  {
			 	data0= GameCanvas.element_floor_table[(ind_image*4)+2]; //data0,data1
			 	data1= GameCanvas.element_floor_table[(ind_image*4)+3]; //data0,data1
		  }
		  else if(type==17)
		  {
			 	height=(short)((GameCanvas.element_floor_table[(ind_image*4)+2]>>4)&0x0f);
		  }
		  else if(type==14)
		  {
		  	data0= GameCanvas.element_floor_table[(ind_image*4)+2];
		  }													
		  activeGlobal=1;
				}
				public void releaseGlobal(short block,short p_h,short room)
				{
								int blqX=(block%16)/2;
		  int blqY=(block/16)/2;
		  bigBlock=(short)(blqY*8+blqX);  
		  blqX=(bigBlock%8)*2;
		  blqY=(bigBlock/8)*2;
		  smallBlock=(short)(blqY*16+blqX);
		  // Stored as given, without the ×896 scaling that initGlobalObject applies.
		  pos_height=p_h;
		  currentRoom = room;  
		  activeGlobal =1;   
				}
}
