/*
 * Runs the game as a MIDlet. startApp, guarded to run once, allocates the saved-state arrays,
 * loads or creates the persistent record in totalInit, then shows a GameCanvas and queues it with
 * callSerially. saveScore serialises settings and progress in one fixed order and totalInit reads
 * them back in the same order, so the two must change together. The static sonido methods wrap one
 * shared MIDI Player, each new sound first stopping and releasing the previous one; destroyApp and
 * quitApp drop GameCanvas's static data on exit.
 */
package dranolio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainClass extends MIDlet implements Definitions
{
				/**
				 * Set on the first startApp so a later call does not rebuild the game.
				 */
				private boolean started = false;	
				public static RecordStore savedScore;
				public byte [] text;
				public short [] globalObj;
				public byte [] frankPart;
				public byte [] doorClosed;
				public short [] mainBag;
				/**
				 * Settings and progress stored in record 1 of the HiScore store; sound and
				 * vibration start at 1 when no record exists.
				 */
				public int sound;
				public int vibration;
				public int saveGame;
				public int saveRoom;
				public int saveDoor;
				public  byte introduction;
				/**
				 * All are set by the constructor to the standard numeric-key codes, with the b
				 * variants repeating 0 and 5.
				 */
				public  static int winKey1;
				public  static int winKey3;
				public  static int winKey7;
				public  static int winKey9;
				public  static int winKey0;
				public  static int winKey0b;
				public  static int winKey5;
				public  static int winKey5b;
	   private GameCanvas displayable;
				private fakeCanvas fakeable;
				public static String platform;
				/**
				 * Set by the constructor and cleared by quitApp after it has used it.
				 */
				public static MainClass instance;
	   static 
				{
								 System.gc();
				}
				public MainClass() 
				{
						 instance=this;
					  fakeCanvas.paintCycles=1; 
					   	winKey1=Canvas.KEY_NUM1;
					   	winKey3=Canvas.KEY_NUM3;
					   	winKey7=Canvas.KEY_NUM7;
					   	winKey9=Canvas.KEY_NUM9;
					   	winKey0=Canvas.KEY_NUM0;
					   	winKey0b=Canvas.KEY_NUM0;
					   	winKey5=Canvas.KEY_NUM5;
					   	winKey5b=Canvas.KEY_NUM5;
					}
			/**
			 * Resource path of the sound last prefetched, cleared by sonidoStop.
			 */
			static String lastSonido=null;
			static Player actPlayer=null;
			/**
			 * Reports on the current player only: true while it is in the STARTED state.
			 */
			static boolean _sonidoPlaying(String s)
			{
				if (actPlayer==null)
					return false;
				
				if( actPlayer.getState()==Player.STARTED )
					return true;
				else	return false;
			}
			/**
			 * A sound is identified by its resource path, returned unchanged.
			 */
			static String sonidoCreate(String notes)
			{
				return notes;
			}
			/**
			 * A failure to load or start leaves the game silent instead of raising.
			 */
			static void sonidoPlay( String s )
			{
				try {
					sonidoPrefetch( s );
					actPlayer.start( );
				} catch( Exception e ) {
				}
			}
			static void sonidoPlayLoop( String s , int loop)
			{
				sonidoPlay( s );
			}
			/**
			 * Stops and releases the current player first, so one Player is held at a time. It
			 * then loads the resource as a MIDI player and realises and prefetches it, so a later
			 * start begins with less delay.
			 */
			static void sonidoPrefetch( String s )
			{
				sonidoStop( s );
				try {
					lastSonido=s;
					InputStream is = new Object().getClass().getResourceAsStream( s );
					actPlayer = Manager.createPlayer( is , "audio/midi");
					actPlayer.realize();
					actPlayer.prefetch();
				} catch( Exception e ) {
				}
			}
			static void sonidoInit()
			{
				try {
						actPlayer=null;
				} catch( Exception e ) {
					System.out.println(e);
				}
			}
			/**
			 * Steps the player down through STARTED, PREFETCHED and REALIZED.
			 * Each call moves it to the next state, so the checks must stay in this order.
			 */
			static void sonidoStop( String s )
			{
				if( actPlayer==null )
					return;
				
				try {
					if( actPlayer.getState()==Player.STARTED )
						actPlayer.stop();
					if( actPlayer.getState()==Player.PREFETCHED )
						actPlayer.deallocate();
					if( actPlayer.getState()==Player.REALIZED )
						actPlayer.close();
					lastSonido=null;
				} catch ( Exception e ) {
					lastSonido=null;
				}
			}
	  /**
	   * Builds frame rectangles for a sprite sheet as four shorts per frame: width, height, x, y.
	   * With size null the image is cut into nframes equal horizontal strips, with nframes 0
	   * treated as 1: a 32×96 image with 3 frames gives 32×32 frames at y 0, 32 and 64. A size[0]
	   * of -1 returns just {width, height}, and a single frame returns a copy of the first size
	   * pair.
	   */
	  static short [] getSizes(short [] size, int nframes, Image img)
	  {
		  short [] stmp;
		  int cy,rcy;
				  short wf,hf;
				  int imgheight=1;
				  	int imgwidth=1;
				  	// If the image cannot report its size, width and height stay 1.
				  	try
				  	{
				  			imgheight=img.getHeight();
				  			imgwidth = img.getWidth();
				  	}catch(Exception ex){}
		  if(size==null) 
		  {
				   if( nframes==0 ) nframes=1; 
			   wf = (short)imgwidth;  
			   hf = (short)(imgheight/nframes);
					  stmp = new short[nframes*4];
					  short offx,offy;
					  offx = offy = 0;
					  for( cy=0; cy<nframes; cy++ )
					  {
								 stmp[cy*4+2] = offx;
								 stmp[cy*4+3] = offy;
								 stmp[cy*4+0] = wf;
							stmp[cy*4+1] = hf;
							offy += hf;
						}
						return stmp;
				}
				if(size[0] == -1)
				{
					short stmpi[] = new short[2];
				 stmpi[0] = (short)imgwidth; 
					stmpi[1] = (short)imgheight;
						return stmpi;
				}
				if( nframes==1 )
				{
					 stmp = new short[2];
					stmp[0] = size[0];
					stmp[1] = size[1];
					return stmp;
				}
				short wider=0;
				stmp = new short[nframes*4];
				short offx,offy;
				offx = offy = 0;
				rcy = 0;
				// Frames are stacked down a column, cycling through the pairs in size. A frame
				// that would pass the image's bottom starts a new column, offset by the widest
				// frame of the column just finished. With height 40 and size {10,20}, frames sit
				// at (0,0), (0,20), then (10,0).
				for( cy=0; cy<nframes; cy++ )
				{
					if( offy+size[rcy*2+1] > img.getHeight() )
					{
							 offy = 0;
							 offx += wider;
						  wider = 0;
					}
					stmp[cy*4+2] = offx;
					stmp[cy*4+3] = offy;
					stmp[cy*4+0] = size[rcy*2];
					stmp[cy*4+1] = size[rcy*2+1];
					offy += size[rcy*2+1];
					if(wider < stmp[cy*4+0])
							 wider = stmp[cy*4+0];
					if( (++rcy)*2 >= size.length) rcy = 0;
				}
				return stmp;
			}
				 public void pauseApp() 
				 {
				 }
				 public void destroyApp(boolean unconditional)
				 {
								 // Drops the references to GameCanvas's static tables and images
								 // so their memory can be reclaimed.
								 GameCanvas.rndNum=null;
								 GameCanvas.gameScreen=null;
								 GameCanvas.paintBuffer=null;
								 GameCanvas.paintBufferBack=null;
								 GameCanvas.map_background=null;
								 GameCanvas.imagesBackground=null;
								 GameCanvas.imagesBackgroundDg=null;
								 GameCanvas.map_floor_raw=null;
								 GameCanvas.currentFloorMap=null;
								 GameCanvas.imagesForeground=null;
								 GameCanvas.map_height_raw=null;
								 GameCanvas.currentBackMap=null;
								 GameCanvas.enemys=null;
								 GameCanvas.mobiles=null;
								 GameCanvas.buttonStatus=null;
   GameCanvas.buttonCurrentStatus=null;
   GameCanvas.global=null;  
   GameCanvas.indexGlobalTable=null;
	  GameCanvas.frankParts=null;
   GameCanvas.doorClosedTable=null;
	  GameCanvas.paintBuffer=null;
	  GameCanvas.paintBufferBack=null;  
	  GameCanvas.mainCharacterBag=null;
	  GameCanvas.mainCharacterBagBack=null;
				 GameCanvas.screens=null;
				
				  GameCanvas.blocksBackground=null;
				 GameCanvas.blocksForeground=null;
	        GameCanvas.foregroundTotalMap=null;
	        GameCanvas.backgroundTotalMap=null;
			  	 GameCanvas.element_floor_table=null;
				 GameCanvas.element_height_table=null;
				 GameCanvas.mainCharacter=null;
				 GameCanvas.shadows=null;
				 GameCanvas.enemyImage=null;
	  GameCanvas.chispasImage=null;
				 GameCanvas.marcador=null;
	    GameCanvas.mface=null;
				 GameCanvas.totalPalettes=null;
				 GameCanvas.alphabet=null;
				
				
				
				 text =null;
				 globalObj=null;
				 frankPart=null;
				 doorClosed = null;
				 mainBag=null;
				}
				public  void loadTypo()
				{
	 // Loads the font once; after unloadTypo clears it, the next call loads it again.
	 if(GameCanvas.alphabet==null)
	 {
				GameCanvas.alphabet = new SimpleImage(null,"/dranolio/r/typo+", 628, 0, ALPH_PALETTE, ALPH_TRANSP, (byte)0, ALPH_SIZE, true);
				}
		}
				public  void unloadTypo()
				{
					GameCanvas.alphabet = null;
					System.gc();
		}
				 /**
				  * Needs instance set by the constructor; destroyApp runs before notifyDestroyed.
				  */
				 public static void quitApp()
				 {
				   instance.destroyApp(true);
				   instance.notifyDestroyed();
				   instance = null;
				 }
			 public void saveScore(byte type)
			 {
				 // Record layout, in order: language byte, five ints, 240 global-object shorts, 6
				 // and 60 bytes, then 2 bag shorts, 571 bytes in all.
				 ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream os = new DataOutputStream(baos);
					int i;
					try
					{
						os.writeByte(GameCanvas.lang_sel);
						os.writeInt(sound);
						os.writeInt(vibration);
						os.writeInt(saveGame);
						os.writeInt(saveRoom);
						os.writeInt(saveDoor);
						for(i=0;i<240;i++)
						{
								os.writeShort(globalObj[i]);
						}
						for(i=0;i<6;i++)
						{
								os.writeByte(frankPart[i]);
						}
						for(i=0;i<60;i++)
						{
								os.writeByte(doorClosed[i]);
						}
						for(i=0;i<2;i++)
						{
							os.writeShort(mainBag[i]);
						}	
						os.close();
						byte[] data = baos.toByteArray();
		  savedScore = RecordStore.openRecordStore("HiScore", true);
		  // Type 1 appends the first record of an empty store, which gets ID 1. Any other type
		  // overwrites record 1, so that record must already exist.
		  if(type==1)
		  savedScore.addRecord(data,0,data.length);
		  else
		  savedScore.setRecord(1,data,0, data.length);
					savedScore.closeRecordStore();
	  }catch(Exception e){}
		}
	 public  void startApp()
	 {
			if ( this.started )
			{
				return;
			}
			
			this.started = true;
			System.gc();
			// Sized to match the record layout so totalInit can fill them before the canvas is
			// created.
			globalObj=new short[240];
			frankPart=new byte[6];
			doorClosed = new byte[60];
			mainBag = new short[2];
	       totalInit();  //loading
			displayable = new GameCanvas();         //main logic
				// set the display current
				Display.getDisplay(this).setCurrent(displayable);
				displayable.repaint();
				// callSerially queues the canvas's run method on the display's event thread.
				Display.getDisplay(this).callSerially(displayable);
		}
		private void totalInit()
		{
	  try 
	  {
					  savedScore = RecordStore.openRecordStore("HiScore", true);
					  // Reads record 1 in exactly the order saveScore writes it.
					  if(savedScore.getNumRecords() != 0)
			{
				byte[] data = savedScore.getRecord(1);
			
				DataInputStream is = new DataInputStream
				(new ByteArrayInputStream(data));
				GameCanvas.lang_sel = is.readByte();
				sound = is.readInt();
				vibration = is.readInt();
				saveGame = is.readInt();
				saveRoom = is.readInt();
				saveDoor = is.readInt();
				int i;
				for(i=0;i<240;i++)
				{
								globalObj[i] = is.readShort();
				}
				for(i=0;i<6;i++)
				{
								frankPart[i] = is.readByte();
				}
				for(i=0;i<60;i++)
				{
								doorClosed[i]=is.readByte();
				}
				for(i=0;i<2;i++)
				{
					mainBag[i] = is.readShort();
				}

					is.close();  // Close the stream
					savedScore.closeRecordStore();     	//close the RecordStore
		}
		else
		{
		   //JUEGO STARTS-------------- no safe
		   GameCanvas.lang_sel=-1;
			  sound=1;
			  vibration=1;
			  saveGame=0;
					 // The store is closed before saveScore, which reopens it and appends the
					 // first record with these defaults.
					 savedScore.closeRecordStore();
			   saveScore((byte)1);
	  }
	 }catch(Exception t){}
	 //Initialize Objects
	 sonidoInit();
	 // Each melody is held as its resource path.
	 GameCanvas.melodyPresent = sonidoCreate("/dranolio/r/inicio.mid");
	 GameCanvas.melodyIntro = sonidoCreate("/dranolio/r/topgam.mid");
	 GameCanvas.melodyObject = sonidoCreate("/dranolio/r/cogerDejar.mid");           //coger cosas
	 GameCanvas.melodySuccess  = sonidoCreate("/dranolio/r/exito.mid");     //exito
	 GameCanvas.melodyFailure  = sonidoCreate("/dranolio/r/fracaso.mid");     //fracaso
	 GameCanvas.melodyGameOver  = sonidoCreate("/dranolio/r/gameOver.mid");    //game over
	 GameCanvas.melodyMonster = sonidoCreate("/dranolio/r/mostro.mid");         //mostruo
	 GameCanvas.topgamWindow = new SimpleImage(null,"/dranolio/r/topgam_total.png", 134, 0, TOPGAM_PALETTE, TOPGAM_TRANSP, (byte)0, TOPGAM_SIZE);
	 loadTypo();
	}
}
