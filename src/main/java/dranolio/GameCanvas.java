/*
 * Runs a full-screen isometric puzzle game on the MIDP Canvas API. run() spaces ticks at least 80
 * ms apart, calls processScene for the logic, asks for a repaint and queues itself again through
 * Display.callSerially. A byte gameState chooses what each tick processes and paints, such as
 * intro, loading, line menu, controls, play and win screen. State changes are queued in
 * newGameState and applied at the start of the next tick. In play, a room is an 8x8 grid of big
 * blocks split into 16x16 small blocks, whose heights, pieces and data live in currentFloorMap;
 * each tick rebuilds paintBuffer, a depth-ordered list drawn over pre-rendered background tiles,
 * and checkpoints are copied to and from arrays on MainClass.instance.
 */
package dranolio;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Runnable lets the tick loop be queued with Display.callSerially; unqualified tables used
 * throughout, such as ANIM_MAIN, BLOCK_BACK_SIZE and DOOR_POSITION_H, come from Definitions.
 */
public class GameCanvas extends Canvas implements Runnable, Definitions {
    /**
     * Graphics of the paint call in progress, stored by paintScene so helpers such as printf draw
     * to it without being passed it.
     */
    public static Graphics gameScreen;
    public static int screenWidth;
    public static int screenHeight;
    private long currentMillis;
    private long backMillis;
    private int keyAction;
    /**
     * State codes used here: 6 intro, 2 loading, 1 line menu, 9 controls, 4 play, 7 win screen;
     * set through changeGameStatus.
     */
    private byte gameState;
    /**
     * One screen-wide row of a translucent ARGB colour each, filled in jbInit, which doFillPolygon
     * stamps row by row with drawRGB.
     */
    private int[] transpLineb4ffffff;
    private int[] transpLinecf555555;
    public byte[] text;
    /**
     * Countdown of loading steps: nextStatusInit sets 10, each loadGameFiles call runs the step
     * for the current value and lowers it, and processScene leaves the loading state at 0.
     */
    public byte amountFilesToLoad;
    public static SimpleImage alphabet;
    public static SimpleImage shadows;
    public static SimpleImage enemyImage;
    public static SimpleImage chispasImage;
    public static byte frameSpark;
    public static SimpleImage mainCharacter;
    public static SimpleImage dead;
    public static SimpleImage screens;
    public static SimpleImage topgamWindow;
    public static SimpleImage blocksBackground;
    public static Image[] imagesBackground;
    public static Graphics[] imagesBackgroundDg;
    public static int numImagesForeground;
    public static int[] offobj, lenobj;
    public static byte[] blocksForeground;
    public static Image[] imagesForeground;
    public static Image marcador;
    public static Image mface;
    public static short[] totalPalettes;
    public static byte[] dranolioMap;
    public static byte[] element_floor_table;
    public static byte[] element_height_table;
    public static byte[] foregroundTotalMap;
    public static byte[] backgroundTotalMap;
    public static byte[] map_floor_raw;
    public static byte[] map_height_raw;
    /**
     * Five shorts per small block, row-major: 0 floor height with one level = 896 (32767 where
     * nothing can stand); 1 and 2 two piece slots holding type<<8 plus image+1; 3 slot 1's level
     * in the high byte and slot 2's in the low byte; 4 per-slot data, slot 1 high and slot 2 low,
     * or a whole-short door link.
     */
    public static short[] currentFloorMap;
    public static byte[] map_background;
    public static byte[] currentBackMap;
    /**
     * 32767 means no room loaded; initRoomMap rebuilds whenever newRoom differs, so writing 32767
     * forces a reload even of the same room.
     */
    public static short currentRoom;
    public static short newRoom;
    public static short newDoor;
    public static short releaseGlobalIndicator;
    public static byte amountEnemys;
    public static byte amountButtons;
    /**
     * Buttons pressed during the current tick; initRoomMap moves them into buttonCurrentStatus and
     * clears them, so a button stays down only while something presses it again every tick.
     */
    public static byte[] buttonStatus;
    public static byte[] buttonCurrentStatus;
    public static byte amountGlobalRoom;
    public static byte amountMobileObjects;
    public static Enemy[] enemys;
    public static Mobile[] mobiles;
    public static Global[] global;
    /**
     * Indices into global for objects of the current room, 32767 for a free entry;
     * amountGlobalRoom is the length scanned.
     */
    public static short[] indexGlobalTable;
    /**
     * Six ints per drawable: kind (0 character, 1 room piece, 2 mobile, 3 global object, 4 and 5
     * enemies, 6 part plate, 7 shadow), screen x, screen y used as depth, height in 256-unit
     * steps, frame, and big block.
     */
    public static int[] paintBuffer;
    /**
     * Sorted copy of the static entries from the last sort, reused while paintBufferSize equals
     * paintBufferSizeBack; setting the latter to -1 forces a new sort.
     */
    public static int[] paintBufferBack;
    public static byte paintBufferSize;
    public static byte paintBufferSizeBack;
    public static byte paintBufferTotalSize;
    public static short coorScrollX;
    public static short coorScrollY;
    public static short offsetBackgroundX;
    public static short offsetBackgroundY;
    public static short coorForegroundX;
    public static short coorForegroundY;
    public static byte amountObjetsRoom;
    public static byte backgroundNumber;
    public static byte posPiece;
    public static byte rolPiece;
    public static short mainCharSmallBlock;
    public static int amountObjectsBag;
    /**
     * Two carried-object slots holding global indices or 32767: slot 0 for types 8, 15 and 16,
     * slot 1 for type 14. The Back array is the snapshot loadBag restores after a death.
     */
    public static short[] mainCharacterBag;
    public static short[] mainCharacterBagBack;
    public static byte newCheckpoint;
    public static byte[] frankParts;
    /**
     * Twenty entries of three bytes: element type (127 ends the list), target room, and target
     * door with the closed flag in bit 7.
     */
    public static byte[] doorClosedTable;
    public static byte updateScoreboard;
    public static byte forceMainCharOnTop;
    public static byte shakeFrank;
    public static byte frameAnimationFrank;
    /**
     * Low bit is the bag slot to flash, the higher bits a countdown that paintScoreboard lowers
     * every fourth tick; e.g. 1 | 7<<1 flashes slot 1 for seven steps.
     */
    public static byte blinkScoreboard;
    public static int endScene;
    public static byte mainCharDir;
    /**
     * Values used: 5 jumping, 6 running, 7 standing, 8 and 9 the two death animations.
     */
    public static byte mainCharState;
    /**
     * Result of checkMainCharOnTop: 0 under an overhead piece, 1 on or above the block top, 127
     * neither.
     */
    public static byte mainCharOnTop;
    public static int mainCharacterCoorX;
    public static int mainCharacterCoorY;
    public static int mainCharacterCoorBackX;
    public static int mainCharacterCoorBackY;
    public static byte mainCharFallCounter;
    public static int mainCharacterHeight;
    public static int mainCharFloorHeight;
    public static int distFloorObject;
    public static byte mainCharInFloor;
    /**
     * Jump counter: processKey sets 14 and animMainCharacter lowers it each tick; while it is
     * above 7, checkMainCharFloor lifts the character.
     */
    public static byte waitToReturnFloor;
    public static short mainCharBigBlock;
    public static short mainCharBigBlockBack;
    /**
     * Big block the character was in before the current one, used to put him back when he removes
     * a type 17 object he is standing in.
     */
    public static short mainCharBigBlockReturn;
    public static short mainCharFrameNumber;
    /**
     * When nonzero, paintGame only clears the screen and redraws the scoreboard for that frame,
     * then resets it.
     */
    public static short roomBlack;
    public static byte life;
    /**
     * Tick at which the current message started, -1 until processScene latches it.
     */
    public static int timeMessageCount;
    public static short timeMessageLimit;
    private String totalString;
    private byte[] lineStringSize;
    private short totalStringCoorx;
    private byte whichLineMenu;
    private byte selectedOption;
    private byte subMenu;
    /**
     * Pending state for processScene to hand to changeGameStatus; 0 means none, 127 means advance
     * to the next state.
     */
    private byte newGameState;
    private byte controlsPage;
    public static long timerIntro;
    private byte buttonUpPress;
    private byte buttonDownPress;
    private byte buttonRightPress;
    private byte buttonLeftPress;
    private Font font;
    public static Random rndNum;
    public static int timerCount;
    public static byte attemptMoveMobil;
    public static byte animationNumber;
    public static byte animationCount;
    public static byte animationLimit;
    public static byte animationType;
    public static byte commandSelect;
    public static byte activPause;
    private int keyActionCopy;
    private static int sparksX, sparksY;
    public static byte lightning;
    private int bonusTime;
    /**
     * Message number from text block 0, 127 for none; while set, processScene skips game logic.
     */
    public static byte message;
    public static short coorMessage;

    // Sonidos
    public static String melodyObject;
    public static String melodySuccess;
    public static String melodyFailure;
    public static String melodyMonster;
    public static String melodyGameOver;
    public static String melodyIntro;
    public static String melodyPresent;

    // Para los idiomas
    static byte[] lang_code;
    /**
     * Index into the six language codes; a negative value makes initLanguage choose from the
     * device locale.
     */
    static byte lang_sel = 0;
    public byte[] lang_enabled;
    static String[] lang_name;
    /**
     * Cleared when the language came from the locale, which makes changeGameStatus open the
     * options line after loading.
     */
    static byte langFlag = 1;

    /**
     * Full-screen mode is set before jbInit reads getWidth and getHeight to size the screen-wide
     * buffers.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        try {
            jbInit();
        } catch (Exception e) {} 
    } 

    /**
     * Draws one frame of a SimpleImage. Strip images hold frames in equal cells (size has two
     * entries) or at per-frame rectangles (four entries each); multi images keep one PNG file per
     * frame. Cells run along rows, or down columns when vcoded: an image 64 wide with 16-pixel
     * cells holds 4 per row, so frame 6 starts at x 32 on row 1.
     */
    private void _doDrawSimpleImage(Graphics g, SimpleImage image, int frame, int pal, int x, int y, int anchor, int manipulation){
        if(!image.multi){
            int sizex, sizey, offx, offy;
            if(image.size.length<=2){
                sizex = image.size[0]; sizey=image.size[1];
                if(!image.vcoded){
                    int numSX=image.imagesArray[pal].getWidth()/sizex;
                    offx = (frame%numSX)*sizex;
                    offy = (frame/numSX)*sizey;
                }
                else{
                    int numSX=image.imagesArray[pal].getHeight()/sizey;
                    offx = (frame/numSX)*sizex;
                    offy = (frame%numSX)*sizey;
                }
            }
            else{
                // Per-frame table: width, height, then the cell's x and y inside the strip.
                sizex = image.size[frame*4+0]; sizey=image.size[frame*4+1];
                offx=image.size[frame*4+2]; offy=image.size[frame*4+3];
            }
            // A cell may lie below the first image: each whole image height skipped moves to the
            // next entry of imagesArray, e.g. offy 300 over images 256 high reads entry pal+1 at y
            // 44.
            while(offy>=image.imagesArray[pal].getHeight()){offy-=image.imagesArray[pal].getHeight(); pal++;}
            g.drawRegion(image.imagesArray[pal], offx, offy, sizex, sizey, manipulation, x, y, anchor);
        }
        else{
            // Multi mode loads the file named multiName plus the frame number and .png for this
            // one draw, drops it afterwards, and runs System.gc before and after.
            System.gc();
            Image tmpimg = null;
            try{
                String name = new StringBuffer().append(image.multiName).append(frame).append(".png").toString();
                tmpimg = Image.createImage(name);
            }catch (Exception e) {}
            g.drawImage(tmpimg, x, y, anchor);
            tmpimg = null;
            System.gc();
        }
    }
    /**
     * Inserts a six-int record at slot pos, moving records pos to paintBufferSize-1 up one place
     * so the list stays in draw order; e.g. with 3 records and pos 1, records 1 and 2 move to 2
     * and 3. Callers find pos by scanning back from the end with an ordering test.
     */
    private void addToBuffer(int type, int coorX, int coorY, int height, int frame, int block, int pos) {
        int sizeToMove = (paintBufferSize - pos) * 6, desPos;
        int org = paintBufferSize * 6 - 1, des = org + 6;
        // Copies from the last int backwards, so no record is overwritten before it has moved.
        for (int i = 0; i < sizeToMove; i++) {
            desPos = des;
            des--;
            org--;
            paintBuffer[desPos] = paintBuffer[org + 1];
        }
        paintBuffer[org + 1] = type;
        // World to screen: x is (X-Y)/128 and y, also the depth key, is (X+Y)/256; e.g. X 2688, Y
        // 896 gives 14 and 14.
        paintBuffer[org + 2] = coorX - coorY >> 7;
        paintBuffer[org + 3] = coorX + coorY >> 8;
        paintBuffer[org + 4] = height;
        paintBuffer[org + 5] = frame;
        paintBuffer[org + 6] = block;
        paintBufferSize++;
    }
    /**
     * Advances the character animation one tick. Standing and running only step the frame table; a
     * jump also lowers waitToReturnFloor and returns to standing at 0; the two death states count
     * their own steps and at the end either reload the room or, with no lives left, raise the
     * game-over message.
     */
    private void animMainCharacter() {
        if (mainCharState == 7){ // a la espera de movimiento
        }
        else{ //animaciones
            if(mainCharState == 5){ //salto
                waitToReturnFloor--;
                if (waitToReturnFloor == 0) {
                    mainCharState = 7;
                    initAnimation((byte) 127);
                }
            }
            else if(mainCharState == 8){ //fallo con beam
                // The beam death advances only on even ticks, so its 12 steps take about 24 ticks;
                // vibration starts at step 8.
                if(timerCount%2 == 0){
                    animationCount++;
                    if (animationCount == animationLimit+1) {
                        // 32767 differs from newRoom, so initRoomMap rebuilds the same room and
                        // places the character at its entry door again.
                        currentRoom = 32767;
                        // Out of lives: message 14 holds play for 30 ticks, then processGame finds
                        // life <= 0 with currentRoom 32767 and calls initGame to restart from the
                        // checkpoint.
                        if (life <= 0) {
                            message = 14; 
                            playSound(melodyGameOver);
                        }
                        else {
                            roomBlack = 1;
                        }
                    }
                    else if(animationCount==8){ 
                        playVibration(200);                        
                    }
                }
                return;
            }
            else if(mainCharState == 9){ //fallo con rayo
                // The lightning death advances every tick through its 16 steps, vibrating on the
                // first.
                animationCount++;
                if(animationCount == animationLimit+1) {
                    currentRoom = 32767;
                        if (life <= 0) {
                            message = 14; 
                            playSound(melodyGameOver);
                        }
                        else {
                            roomBlack = 1;
                        }
                }
                else if(animationCount==1) {
                    playVibration(300);
                }
                return;
            } 
        }
        // Row animationNumber of ANIM_MAIN lists the frames; at animationLimit, type 1 animations
        // hold their last frame and the others restart at 0.
        mainCharFrameNumber = ANIM_MAIN[animationNumber][animationCount];
        animationCount++;
        if(animationCount == animationLimit){
            if(animationType == 1) animationCount = (byte) (animationLimit - 1);
            else animationCount = 0;
        }
    }
    /**
     * Element index of object num: the low 8 bits are byte 0 of its three-byte record and the high
     * 4 bits the low nibble of byte 2, whose high nibble is the object's level; e.g. bytes 0x05,
     * p, 0x21 give index 261 at level 2.
     */
    public static short calcuIndex(int num) {
        short res = (short) ((map_floor_raw[num * 3 + 2] & 0xF) << 8);
        res |= (short) (map_floor_raw[num * 3] & 0xFF);
        return res;
    }
    /**
     * 127 means the next state: intro 6, then loading 2, menu 1 and game 4; the win screen 7
     * returns to menu 1. timerCount is reset because the painters use it to draw once on entry,
     * and so is the latched start of a message still showing.
     */
    private void changeGameStatus(byte state) {
        System.gc();
        timerCount = 0;
        timeMessageCount = -1;
        if(state != 127) gameState = state;
        else{
            if (gameState == 6) {
                gameState = 2;
            }
            else if(gameState == 2) {
                gameState = 1;
                // langFlag 0, set when the language came from the device locale, opens the options
                // line (subMenu 1) instead of the main line.
                if(langFlag == 0) {subMenu = 1;}
                else { subMenu = 0;}
            }
            else if (gameState == 1) {
                // The loading melody is stopped and released before play begins.
                if(melodyPresent!=null){
                    MainClass.sonidoStop(melodyPresent); melodyPresent=null;
                }
                gameState = 4;
            }
            else if (gameState == 7) {
                gameState = 1;
                subMenu = 0;
            }
        }
        nextStatusInit();
    }
    /**
     * Reacts to fixed pieces under the character after the floor check. In the air, a big block
     * with no floor height (32767 from a wall or door) undoes the step. On the floor, the piece
     * type at his height decides: laser and lightning kill, exit stairs and open doors move to
     * another room, a broken box starts crumbling, and a button is pressed for this tick.
     */
    private void checkFixedBlocks(){
        short type = getFloorType(mainCharacterHeight,mainCharSmallBlock,0);
        // Same lookup that also matches a piece whose base is one level (896) below him, i.e. one
        // he stands on; used for the broken box.
        short type2 = getFloorType(mainCharacterHeight,mainCharSmallBlock,896); //por lo de los debajo de la moneda
        if(mainCharInFloor == 0){
            if(getFloorHeight(mainCharBigBlock) == 32767){ //si se cae o hay paralelipipedo mio arriba
                mainCharacterCoorX = mainCharacterCoorBackX;
                mainCharacterCoorY = mainCharacterCoorBackY;
            }
        }
        else if(mainCharInFloor == 1){
            short numRoom, numDoor, open_close;
            if (type == 4) { // laser
                playSound(melodyFailure);
                mainCharState = 8;
                // The beam death is shown at the top-left corner of the current big block.
                mainCharacterCoorX = (mainCharBigBlock % 8) * 1792;
                mainCharacterCoorY = (mainCharBigBlock / 8) * 1792;
                animationLimit = 12;
                animationCount = 0;
                newCheckpoint = 0;
                // Each death costs a life, and loadBag returns any object picked up since the last
                // snapshot to the room.
                life--;
                loadBag();
            } else if (type == 5) { // rayo
                playSound(melodyFailure);
                initAnimation((byte) 6);
                mainCharState = 9;
                animationLimit = 16;
                animationCount = 0;
                newCheckpoint = 0;
                life--;
                loadBag();
            } else if (type == 3) { // puerta salida
                // Exit data written by processTrapdoor: target room in the high byte, target door
                // in the low seven bits.
                newRoom = (short) ((currentFloorMap[mainCharSmallBlock * 5 + 4] >> 8) & 0xFF);
                newDoor = (short) (currentFloorMap[mainCharSmallBlock * 5 + 4] & 0x7F);
                // An exit leading to the same room still forces a rebuild by clearing currentRoom.
                if (currentRoom == newRoom) {
                    currentRoom = 32767;
                }
                roomBlack = 1;
                // The bag is snapshotted on leaving, so a later death restores this state.
                saveBag();
            }
            else if (type2 == 12) { // caj rota
                // rol selects the data byte of the matched piece; the countdown value is read at
                // the big block's top-left small block, where processBrokenBlock stored 12.
                int rol = getRolData(mainCharacterHeight, mainCharSmallBlock, 896);
                int blqX = (mainCharBigBlock % 8) * 2;
                int blqY = (mainCharBigBlock / 8) * 2;
                int smallBlock = blqY * 16 + blqX;
                int dat = currentFloorMap[smallBlock * 5 + 4] >> rol;
                // 12 means intact; 11 starts the countdown that processImage continues each tick
                // until the box is gone.
                if (dat == 12) {
                    dat--;
                    currentFloorMap[smallBlock * 5 + 4] = (short) (dat << rol);
                }
            } else if (type == 10) { // boton
                // Sets the button whose number is the piece's data byte; initRoomMap makes it
                // current on the next tick.
                buttonStatus[getFloorData(mainCharacterHeight, mainCharSmallBlock, 0)] = 1;
            }
            else if (type == 1) { 
                numRoom = (short) ((currentFloorMap[mainCharSmallBlock * 5 + 4] >> 8) & 0xFF);
                numDoor = (short) (currentFloorMap[mainCharSmallBlock * 5 + 4] & 0x7F);
                open_close = (short) (currentFloorMap[mainCharSmallBlock * 5 + 4] & 0x80);
                // A link stored as -(j+1) points to entry j of doorClosedTable, e.g. -3 gives
                // entry 2, which then supplies room, door and the closed bit.
                short ind = (short) -(currentFloorMap[mainCharSmallBlock * 5 + 4] + 1);
                if ((currentFloorMap[mainCharSmallBlock * 5 + 4] & 0x8000) != 0) {
                    numRoom = doorClosedTable[ind * 3 + 1];
                    numDoor = (short) (doorClosedTable[ind * 3 + 2] & 0x7F);
                    open_close = (short) ((doorClosedTable[ind * 3 + 2] >> 7) & 0x01);
                }
                // A closed door acts as a wall: the step is undone.
                if (open_close != 0) {
                    mainCharacterCoorX = mainCharacterCoorBackX;
                    mainCharacterCoorY = mainCharacterCoorBackY;
                    return;
                }
                newRoom = numRoom;
                newDoor = numDoor;
                if (currentRoom == newRoom) {
                    currentRoom = 32767;
                }
                roomBlack = 1;
                saveBag();
            }
        }
    }
    /**
     * Picks up a global object lying at the character's big block and height. Types 8, 15 and 16
     * go into bag slot 0 and type 14 into slot 1, which also marks the next room change as a
     * checkpoint. Returns true when something was taken, which makes checkMainCharFloor skip the
     * fixed-piece check for that tick. Only the first matching object is handled.
     */
    private boolean checkGlobalBlocks(){
        boolean res=false;
        for(int i=0;i<amountGlobalRoom;i++){
            // A nonzero releaseGlobalIndicator blocks pick-up until moveMainCharacter sees the
            // character leave the block where an object was dropped or refused.
            if(releaseGlobalIndicator==0 && indexGlobalTable[i]!=32767){
                if (mainCharacterHeight == global[indexGlobalTable[i]].pos_height && mainCharBigBlock == global[indexGlobalTable[i]].bigBlock) {
                    byte type = global[indexGlobalTable[i]].type;
                    byte index = 127;
                    if (type == 8 || type == 16 || type == 15) {
                        index = 0;
                    }
                    else if (type == 14) {
                        index = 1;
                    }
                    if(index!=127){
                        if (mainCharacterBag[index] == 32767) {
                            mainCharacterBag[index] = indexGlobalTable[i];
                            global[indexGlobalTable[i]].defuseGlobalObject();
                            indexGlobalTable[i] = 32767;
                            // Flashes the slot just filled for seven countdown steps, see
                            // paintScoreboard.
                            blinkScoreboard = (byte) (index | (7 << 1));
                            updateScoreboard = 1;
                            res = true;
                            if(index==1){
                                newCheckpoint = 1;
                            }
                            playSound(melodyObject);
                        }
                        else {
                            message = 22;
                            // Slot already full: message 22, and pick-up is blocked while he stays
                            // on this block.
                            releaseGlobalIndicator = mainCharBigBlock;
                        }
                        break;
                    }
                }
            }
        }
        return res;
    }
    /**
     * Runs the mobile push check, then the wall check, for the direction of travel. The wall check
     * probes the two front corners of the character's footprint, half a small block (448) ahead
     * and to each side; moving right it tests (+448,-448) and (+448,+448).
     */
    private void checkMainCharBlocks() {
        if (mainCharDir == 2) { // Movimiento hacia la derecha
            checkMainCharMobileObjects((short) 1, (short) 0);
            checkPointForCorrect((short) (448), (short) (-448), (short) (448), (short) (448));
        } else if (mainCharDir == 1) { // Movimiento hacia la izquierda
            checkMainCharMobileObjects((short) -1, (short) 0);
            checkPointForCorrect((short) (-448), (short) (-448), (short) (-448), (short) (448));
        } else if (mainCharDir == 3) { // Movimiento hacia la arriba
            checkMainCharMobileObjects((short) 0, (short) -1);
            checkPointForCorrect((short) (-448), (short) (-448), (short) (448), (short) (-448));
        } else if (mainCharDir == 4) { // Movimiento hacia la abajo
            checkMainCharMobileObjects((short) 0, (short) 1);
            checkPointForCorrect((short) (-448), (short) (448), (short) (448), (short) (448));
        }
    }
    /**
     * Kills the character when an active enemy shares his big block and overlaps him. Death
     * switches to state 9, takes a life and restores the bag snapshot; only the first lethal enemy
     * counts.
     */
    private void checkMainCharEnemys() {
        for (int i = 0; i < amountEnemys; i++) {
            if (enemys[i].activeEnemy != 0 && enemys[i].bigBlock == mainCharBigBlock) {
                boolean dead = true;
                if (enemys[i].type == 0) {
                    // Type 0 enemies are harmless on frame 0 and on frames above 3.
                    if (enemys[i].frameNumber == 0 || enemys[i].frameNumber > 3) {
                        dead = false;
                    }
                }
                else if (enemys[i].pos_height < mainCharacterHeight || enemys[i].pos_height > mainCharacterHeight + 4480) {
                    dead = false;
                }
                if (dead) {
                    playSound(melodyFailure);
                    initAnimation((byte) 6);
                    mainCharState = 9;
                    animationLimit = 16;  
                    animationCount = 0;
                    newCheckpoint = 0;
                    life--;
                    loadBag();
                    return;
                }
            }
        }
    }
    /**
     * Moves the character vertically for this tick, then reacts to what lies under him. The floor
     * is his small block's height, or the big block's lowest terrain corner when he is under an
     * overhead piece. During the first part of a jump he rises, above the floor he falls faster
     * each tick, and otherwise he lands.
     */
    private void checkMainCharFloor() {
        mainCharFloorHeight = currentFloorMap[mainCharSmallBlock * 5];
        if (mainCharOnTop == 0) {
            mainCharFloorHeight = getFloorHeight(mainCharBigBlock);
        }
        // processKey sets waitToReturnFloor to 14 and animMainCharacter lowers it before this
        // runs, so the rises for values 13 down to 8 are 930, 860, 790, 720, 650 and 580, 4530 in
        // all, about five levels.
        if (waitToReturnFloor > (15 - 8)) {
            mainCharacterHeight += (1000 - (70 * (14 - waitToReturnFloor)));
        } 
        else if (mainCharacterHeight > mainCharFloorHeight) {
            // Falling drops 510, then 580, 650 and so on, never below the floor.
            int despIni = 510;  
            mainCharacterHeight -= despIni + mainCharFallCounter * 70;
            if (mainCharacterHeight < mainCharFloorHeight){
                mainCharacterHeight = mainCharFloorHeight;
            }
            mainCharFallCounter++;
            mainCharInFloor = 0;
        } 
        else {
            mainCharacterHeight = mainCharFloorHeight;
            waitToReturnFloor = 0;
            // Landing during state 5 leaves the counter at 1, so animMainCharacter brings it to 0
            // next tick and returns to standing.
            if(mainCharState == 5){ //se gira despues de saltar
                waitToReturnFloor = 1;
            }
            mainCharFallCounter = 0;
            mainCharInFloor = 1; 
        }
        // A pick-up this tick skips the fixed-piece reactions.
        if (!checkGlobalBlocks()) {
            checkFixedBlocks();
        }

    }
    /**
     * Pushes a mobile block sitting in the big block ahead at the character's height. While the
     * block can move, he is pushed back by the 200-unit step he just took and the attempt count
     * rises; the fifth attempt in a row starts the move. A tick without a pushable block resets
     * the count. Skipped while jumping.
     */
    private void checkMainCharMobileObjects(short addCoorx, short addCoory) {
        if (mainCharState == 5) {
            return;
        }
        short coorX = (short) (448 * addCoorx);
        short coorY = (short) (448 * addCoory);
        short index = checkMobileObjects((short) getBigBlockNumber(coorX, coorY), mainCharacterHeight);
        if (index != 32767) {
            if (mobiles[index].canMove(mainCharDir)) {
                attemptMoveMobil++;
                if (attemptMoveMobil >= 5) {
                    mobiles[index].initMove(mainCharDir);
                    attemptMoveMobil = 0;
                }
                mainCharacterCoorX = mainCharacterCoorX - (200 * addCoorx);
                mainCharacterCoorY = mainCharacterCoorY - (200 * addCoory);
            } else {
                attemptMoveMobil = 0;
            }
        } else {
            attemptMoveMobil = 0;
        }
    }
    /**
     * Classifies the character against big block whichBlock: 127 when he is below its base height;
     * 0 when his height plus 4480 stays below distFloorObject, which getBaseHeight has just set; 1
     * when he is at or above the block's highest small block; otherwise 127.
     */
    private byte checkMainCharOnTop(int whichBlock, byte mod) {
        byte onTop = 127;
        int mapBaseHeight = getBaseHeight(whichBlock, mod);
        if (mainCharacterHeight >= mapBaseHeight) {
            if (mainCharacterHeight + 4480 < distFloorObject) {
                onTop = 0;
            } else {
                int mapTopHeight = getMaxHeight(whichBlock);
                if (mainCharacterHeight >= mapTopHeight) {
                    onTop = 1;
                }
            }
        }
        return onTop;
    }
    /**
     * Index of the first active mobile in big block bloq at exactly this height, or 32767.
     */
    private short checkMobileObjects(short bloq, int height) {
        short res = 32767;
        for (int i = 0; i < amountMobileObjects; i++) {
            if (mobiles[i].activeMobile != 0 && (bloq == mobiles[i].bigBlock && height == mobiles[i].pos_height)) {
                res = (short) i;
                break;
            }
        }
        return res;
    }
    /**
     * Resolves a step against the floor at two probe points. A point passes when it is on the map
     * and its floor is at most minimum_height above the character, or when he fits under a piece
     * there. Both pass: the step stands. One passes: the step along the travel axis is undone and
     * he slides 200 units away from the blocked point's small block, or only the undo when that
     * point is off the map. Neither: only the undo.
     */
    private void checkPointForCorrect(short addCoorx1, short addCoory1, short addCoorx2, short addCoory2) {
        // Up to two levels (1792) can be stepped onto; during a jump the limit is 1, so only
        // ground no higher than his current height can be entered.
        int minimum_height = 1792;
        if (mainCharState == 5) {
            minimum_height = 1;
        }
        int whichBlock1 = getBlockNumber(addCoorx1, addCoory1);
        int whichBigBlock1 = getBigBlockNumber(addCoorx1, addCoory1);
        int height1 = Integer.MAX_VALUE;
        if (whichBlock1 != -1) {
            height1 = currentFloorMap[whichBlock1 * 5] - mainCharacterHeight;
            // Space under an overhead piece counts as level ground, except during a jump.
            if (checkMainCharOnTop(whichBigBlock1, (byte) 0) == 0 && mainCharState != 5) {
                height1 = 0;
            }
        }
        int whichBlock2 = getBlockNumber(addCoorx2, addCoory2);
        int whichBigBlock2 = getBigBlockNumber(addCoorx2, addCoory2);
        int height2 = Integer.MAX_VALUE;
        if (whichBlock2 != -1) {
            height2 = currentFloorMap[whichBlock2 * 5] - mainCharacterHeight;
            if (checkMainCharOnTop(whichBigBlock2, (byte) 0) == 0 && mainCharState != 5) {
                height2 = 0;
            }
        }
        if ((whichBlock1 != -1 && height1 <= minimum_height) || (whichBlock2 != -1 && height2 <= minimum_height)) {
            if (whichBlock1 != -1 && height1 <= minimum_height) { 
                if(whichBlock2==-1 || (height2>minimum_height)){ 
                    correctCoorRelatBlock(addCoorx2, addCoory2, whichBlock2);
                }
            } 
            else { 
                correctCoorRelatBlock(addCoorx1, addCoory1, whichBlock1);
            }
        }
        else { 
            correctCoorRelatBlock(addCoorx1, addCoory1, -1);
        }
    }
    /**
     * Draws the backdrop shared by text screens: backdrop 0, a translucent grey panel inset 2
     * pixels, an orange title bar with message head of block blockHead, and a grey bottom bar with
     * one label at each end.
     */
    private void commonBackground(Graphics g, byte head, byte blockHead, byte ctrl1, byte blockCtrl1, byte ctrl2, byte blockCtrl2){
        paintPresentScreen((byte)0);
        int[] xcoor = new int[]{2, screenWidth - 2 - 1, screenWidth - 2 - 1, 2};
        int[] ycoor = new int[]{2, 2, screenHeight - 2, screenHeight - 2};
        doFillPolygon(gameScreen, xcoor, ycoor, 0xcf555555);
        alphabet.palette[0]=3;
        g.setColor(0xFFFF7F00);
        g.fillRect(2, 2, screenWidth - 4, 17);
        printf(getMessageString(head, blockHead), screenWidth/2, 4, Graphics.HCENTER);
        g.setColor(0xFF555555);
        g.fillRect(0, screenHeight - 20, screenWidth, screenHeight - (screenHeight - 20));
        g.setColor(0);
        g.fillRect(0, screenHeight - 20, screenWidth, 1);
        printf(getMessageString(ctrl1, blockCtrl1), 2, screenHeight - 20 + 3 + 0, Graphics.LEFT);
        printf(getMessageString(ctrl2, blockCtrl2), screenWidth - 2, screenHeight - 20 + 3 + 0, Graphics.RIGHT);
    }
    /**
     * Undoes the step on the travel axis and, when numBlock is a small block, shifts the character
     * 200 units across that axis away from its centre; e.g. block 35 has centre (3136, 2240), so
     * moving right with Y 2000 moves Y to 1800. numBlock -1 only undoes the step.
     */
    private void correctCoorRelatBlock(short addCoorx, short addCoory, int numBlock) {
        int blockCenterX = (numBlock % 16) * 896 + 448;
        int blockCenterY = (numBlock / 16) * 896 + 448;
        int distanceX = mainCharacterCoorX - blockCenterX;
        int distanceY = mainCharacterCoorY - blockCenterY;
        if (mainCharDir == 2 || mainCharDir == 1) {
            if (numBlock != -1) {
                if (distanceY < 0) {
                    mainCharacterCoorY -= 200;
                } else {
                    mainCharacterCoorY += 200;
                }
            }
            mainCharacterCoorX = mainCharacterCoorBackX;
        } 
        else if(mainCharDir == 3 || mainCharDir == 4){
            if (numBlock != -1) {
                if (distanceX < 0) {
                    mainCharacterCoorX -= 200;
                } else {
                    mainCharacterCoorX += 200;
                }
            }
            mainCharacterCoorY = mainCharacterCoorBackY;
        }
    }
    /**
     * Builds the tile set of the current background. Each distinct value of map_background (tile
     * number plus mirror bit 0x80) gets one of the pre-allocated images, currentBackMap records
     * each cell's image index, and the tiles are drawn into those images once so paintBackground
     * can blit them. Some tiles bring a companion image placed right after them.
     */
    private void createBackgroundImages(){
        int[] imageList = new int[54];
        // 0xFF marks unused list entries.
        for (int j = 0; j < 54; j++) {
            imageList[j] = 0x000000FF;
        }
        int amountImages = 0;
        for (int i = 0; i < 54; i++) {
            int n_image = map_background[i];
            int mirror = n_image & 0x80;
            byte find = 0;
            int j=0;
            for (j = 0; j < amountImages; j++) {
                if (imageList[j] == 0x000000FF) {
                    break;
                }
                if (imageList[j] == n_image) {
                    find = 1;
                    break;
                }
            }
            if (find == 0) {
                imageList[j] = n_image;
                amountImages++;
                // Tiles 16, 17, 23 and 65 and the door graphics listed in DOOR_GRAPH_OPEN_CLOSE
                // reserve the next image for an alternate tile, which paintBackground reaches with
                // +1 for flicker and modifyBackground for open doors.
                if ((n_image & 0x7F) == 16) {
                    imageList[amountImages] = (byte) (60 | mirror);
                    amountImages++;
                }
                else if ((n_image & 0x7F) == 17) {
                    imageList[amountImages] = (byte) (61 | mirror);
                    amountImages++;
                }
                else if ((n_image & 0x7F) == 23) {
                    imageList[amountImages] = (byte) (62 | mirror);
                    amountImages++;
                }
                else if ((n_image & 0x7F) == 65) {
                    imageList[amountImages] = (byte) (66 | mirror);
                    amountImages++;
                }
                for (int k = 0; k < 14; k++) {
                    if (n_image == DOOR_GRAPH_OPEN_CLOSE[k * 2]) {
                        imageList[amountImages] = DOOR_GRAPH_OPEN_CLOSE[k * 2 + 1];
                        amountImages++;
                        break;
                    }
                }
            }
            // j is where the value was found or just added.
            currentBackMap[i] = (byte)j;
        } 
        for (int i = 0; i < amountImages; i++) {
            byte n_image = (byte)(imageList[i] & 0x7F);
            int mirror = 0;
            if ((imageList[i] & 0x80) != 0) {mirror = Sprite.TRANS_MIRROR;}
            // Each image is a tile-sized canvas; drawing at 0,0 with anchor 20 (TOP|LEFT) fills
            // it, mirrored when bit 0x80 was set.
            doDrawSimpleImage(imagesBackgroundDg[i], blocksBackground,n_image, 0,0,20, mirror);
        }
        imageList = null;
    }
    /**
     * Builds currentFloorMap for the current room from map_floor_raw. It clears the map, walls off
     * the outer ring of big blocks and sets terrain heights for the inner 6x6, then applies each
     * object record through a handler for its element type. Big block b maps to small block
     * ((b/8)*16 + b%8)*2, its top-left quarter; the other three quarters are +1, +16 and +17.
     */
    private void createForegroundImages(){
        for (int i = 0; i < (8 * 2) * (8 * 2) * 5; i++) {
            currentFloorMap[i] = 0;
        }
        int k = 0;
        int indMapHeight = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // Outer ring: slot 1 holds type 2 (512 is 2<<8) and the height is 32767, so
                // nothing can stand there.
                if (i == 0 || i == 8 - 1 || j == 0 || j == 8 - 1) { //los de fuera
                    int index = (i * (8 * 2) + j) * 2;
                    currentFloorMap[index * 5 + 1] = 512;
                    currentFloorMap[(index + 1) * 5 + 1] = 512;
                    currentFloorMap[(index + (8 * 2)) * 5 + 1] = 512;
                    currentFloorMap[(index + 1 + (8 * 2)) * 5 + 1] = 512;
                    updateMapHeight(index, (short) 32767);
                    map_height_raw[k] = 0;
                } 
                else {
                    // Terrain bytes follow the object records; each selects two bytes of
                    // element_height_table whose four nibbles are the levels of the block's
                    // quarters, e.g. 0x12 and 0x30 give 896, 1792, 2688 and 0.
                    map_height_raw[k] = map_floor_raw[amountObjetsRoom * 3 + indMapHeight];                
                    indMapHeight++;
                    int index = (i * (8 * 2) + j) * 2;
                    int index2 = i*8 + j;
                    currentFloorMap[index * 5] = (short) (896 * ((element_height_table[map_height_raw[index2] * 2] >> 4) & 0xF)); 
                    currentFloorMap[(index + 1) * 5] = (short) (896 * (element_height_table[map_height_raw[index2] * 2] & 0xF));
                    currentFloorMap[(index + (8 * 2)) * 5] = (short) (896 * ((element_height_table[map_height_raw[index2] * 2 + 1] >> 4) & 0xF));
                    currentFloorMap[(index + 1 + (8 * 2)) * 5] = (short) (896 * (element_height_table[map_height_raw[index2] * 2 + 1] & 0xF));
                }
                k++;
            }
        }
        
        // Handlers for buttons, bridges, exits and broken boxes call processBlock first because
        // they use the rolPiece it leaves set.
        for (int i = 0; i < amountObjetsRoom; i++) {
            short n_image = calcuIndex(i);
            switch (element_floor_table[n_image * 4]) {
                case 19:
                case 18:
                case 5:
                case 4:
                case 0:
                    processBlock(i, (byte) 0);
                    break;
                case 3: // salida
                    processBlock(i, (byte) 1);
                    processTrapdoor(i);
                    break;
                case 9:
                    processEnemy(i);
                    break;
                case 10: // boton
                    processBlock(i, (byte) 1);
                    processButtonBridge(i);
                    break;
                case 12: // caj rota
                    processBlock(i, (byte) 0);
                    processBrokenBlock(i);
                    break;
                case 1: // puerta
                    processDoor(i);
                    break;
                case 6:
                case 7:
                    processMobile(i);
                    break;
                case 11: // puente movible
                    processBlock(i, (byte) 1);
                    processButtonBridge(i);
                    break;
                case 2: // paralelipidpedo
                    processWall(i);
                    break;
                case 13:
                    processBlock(i, (byte) 1);
                    genEnemy((short) 0, (short) i);
                    break;
            }
        }
    }
    /**
     * Draws a frame starting from imagesArray entry 0; doDrawSimpleImagePal lets the caller choose
     * the entry.
     */
    public void doDrawSimpleImage(Graphics g, SimpleImage image, int frame, int x, int y, int anchor, int manipulation){
        _doDrawSimpleImage(g, image, frame, 0, x, y, anchor, manipulation);
    }
    public void doDrawSimpleImagePal(Graphics g, SimpleImage image, int frame, int pal, int x, int y, int anchor, int manipulation){
        _doDrawSimpleImage(g, image, frame, pal, x, y, anchor, manipulation);
    }
    /**
     * Fills an axis-aligned rectangle given as four corners, reading only xs[0], xs[1], ys[0] and
     * ys[2], with one translucent row per y; any colour other than 0xb4ffffff uses the grey row.
     */
    private void doFillPolygon(Graphics g, int[] xs, int[] ys, int color){
        int[] img = (color==0xb4ffffff)?transpLineb4ffffff:transpLinecf555555;
        for( int y = ys[0]; y < ys[2]; y++){
            g.drawRGB(img, 0, xs[1]-xs[0], xs[0], y, xs[1]-xs[0], 1, true); 
        }
    }
    /**
     * Offset of room ind in foregroundTotalMap, found by walking every earlier room's record: two
     * header bytes, an object count, three bytes per object and 36 terrain bytes. E.g. a room 0
     * with 4 objects puts room 1 at 2+1+12+36 = 51.
     */
    private int findRoomMap(int ind) {
        int res = 0;
        for (int i = 0; i < ind; i++) {
            res += 2;
            int amountObjectsRoom=foregroundTotalMap[res++];
            res += amountObjectsRoom * 3 + 36;
        }
        return res;
    }
    /**
     * Starts an enemy in the first free of the six slots; when all are active the request is
     * dropped.
     */
    private void genEnemy(short type, short index) {
        for (int i = 0; i < amountEnemys; i++) {
            if (enemys[i].activeEnemy == 0) {
                enemys[i].initEnemy(type, index);
                break;
            }
        }
    }
    /**
     * Same for mobile blocks, using the ten mobile slots.
     */
    private void genMobileObject(short bloq, short whatImage, short type, short pos_height, short height) {
        for (int i = 0; i < amountMobileObjects; i++) {
            if (mobiles[i].activeMobile == 0) {
                mobiles[i].initMobile(bloq, whatImage, type, pos_height, height);
                break;
            }
        }
    }
    /**
     * Returns the height a figure stands at in big block whichBlock and sets distFloorObject to
     * the slot-1 piece's level minus that height, read afterwards by checkMainCharOnTop and
     * orderEnemys. It starts from the lowest terrain corner and switches to the highest small
     * block unless the piece is overhead with slot 2 free; lasers and lightning use the low level
     * byte and switch only when not above the floor. Resting mobiles are added unless the highest
     * block was taken. With mod 1, a slot-2 piece sets the gap to 0.
     */
    public static int getBaseHeight(int whichBlock, byte mod) {
        int blockX = (whichBlock % 8) << 1;
        int blockY = (whichBlock / 8) << 1;
        int whichSmallBlock = blockY * (8 * 2) + blockX;
        int mapHeight = getMaxHeight(whichBlock);
        int height = getFloorHeight(whichBlock);
        int height_obj = (currentFloorMap[whichSmallBlock * 5 + 3] >> 8) * 896;
        if (currentFloorMap[whichSmallBlock * 5 + 1] != 0) {
            int type = (currentFloorMap[whichSmallBlock * 5 + 1] >> 8) & 0xFF;
            if (type == 4 || type == 5) {
                height_obj = (currentFloorMap[whichSmallBlock * 5 + 3] & 0xFF) * 896;
                if (height_obj <= height) {
                    height = mapHeight;
                }
            } else if (height_obj > height && currentFloorMap[whichSmallBlock * 5 + 2] == 0) {
            } else {
                height = mapHeight;
            }
        }
        if (height != mapHeight) {
            for (int i = 0; i < amountMobileObjects; i++) {
                if (mobiles[i].activeMobile != 0 && (whichBlock == mobiles[i].bigBlock && mobiles[i].onTop == 0 && mobiles[i].pos_height <= height)) {
                    height += (mobiles[i].height * 896);
                }
            }
        }
        distFloorObject = height_obj - height;
        if (mod == 1 && currentFloorMap[whichSmallBlock * 5 + 2] != 0) {distFloorObject = 0;}
        return height;
    }
    /**
     * Big block (0..63) under the character's position plus an offset, or -1 off the 8x8 grid. The
     * >= 0 tests are needed because integer division truncates toward zero: -500 would otherwise
     * give block 0.
     */
    private int getBigBlockNumber(short addCoorx, short addCoory) {
        int ret = -1;
        int whichBlockY = (mainCharacterCoorY + (addCoory)) / 1792;
        if (whichBlockY < 8 && (mainCharacterCoorY + addCoory) >= 0) {
            int whichBlockX = (mainCharacterCoorX + (addCoorx)) / 1792;
            if (whichBlockX < 8 && (mainCharacterCoorX + addCoorx) >= 0) {
                ret = whichBlockY * 8 + whichBlockX;
            }
        }
        return ret;
    }
    /**
     * Same on the 16x16 small-block grid, 896 units per block.
     */
    private int getBlockNumber(short addCoorx, short addCoory) {
        int ret = -1;
        int whichBlockY = (mainCharacterCoorY + (addCoory)) / 896;
        if (whichBlockY < (8 * 2) && (mainCharacterCoorY + addCoory) >= 0) {
            int whichBlockX = (mainCharacterCoorX + (addCoorx)) / 896;
            if (whichBlockX < (8 * 2) && (mainCharacterCoorX + addCoorx) >= 0) {
                ret = whichBlockY * (8 * 2) + whichBlockX;
            }
        }
        return ret;
    }
    /**
     * Data byte of the piece at this height in small block smallBlock: slot 2 is checked before
     * slot 1, and a piece matches when its base level equals height or height minus thick. Returns
     * 127 when neither matches.
     */
    public static short getFloorData(int height, int smallBlock, int thick) {
        short data;
        byte res = 127;
        data = (short) (currentFloorMap[smallBlock * 5 + 4] & 0xFF);
        int pos_height = (currentFloorMap[smallBlock * 5 + 3] & 0xFF) * 896;
        if (currentFloorMap[smallBlock * 5 + 2] != 0 && (height == pos_height || height == pos_height + thick)) {
            return data;
        }
        data = (short) ((currentFloorMap[smallBlock * 5 + 4] >> 8) & 0xFF);
        pos_height = ((currentFloorMap[smallBlock * 5 + 3] >> 8) & 0xFF) * 896;
        if (currentFloorMap[smallBlock * 5 + 1] != 0 && (height == pos_height || height == pos_height + thick)) {
            return data;
        }
        return res;
    }
    /**
     * Lowest of the four terrain levels of big block bigBlock from its height-table entry,
     * ignoring pieces; 32767 when slot 1 of its top-left quarter holds a door (type 1) or wall
     * (type 2).
     */
    public static int getFloorHeight(int bigBlock) {
        int height=32767;
        int blqX = (bigBlock % 8) * 2;
        int blqY = (bigBlock / 8) * 2;
        int smallBlock = blqY * (8 * 2) + blqX;
        int type = (currentFloorMap[smallBlock * 5 + 1] >> 8) & 0xFF;
        if (type != 2 && type != 1) {
            height = (element_height_table[map_height_raw[bigBlock] * 2 ] >> 4 ) & 0xF;
            int height2 = element_height_table[map_height_raw[bigBlock] * 2 ] & 0xF;
            int height3 = (element_height_table[map_height_raw[bigBlock] * 2 + 1] >> 4) & 0xF;
            int height4 = element_height_table[map_height_raw[bigBlock] * 2 + 1] & 0xF;
            height *= 896;
            height2 *= 896;
            height3 *= 896;
            height4 *= 896;
            if (height > height2) {
                height = height2;
            }
            if (height > height3) {
                height = height3;
            }
            if (height > height4) {
                height = height4;
            }
            return height;
        }
        else{
            return height; //que se caiga a que no puede volver :)
        }
    }
    /**
     * Type of the piece at this height in small block smallBlock, slot 2 before slot 1, matched as
     * in getFloorData; 127 when none. Doors match at the small block's floor height instead of
     * their stored level. A bridge (type 11) counts only while its button's current state equals
     * the state it needs, packed in its data byte as button in the low nibble and state in the
     * high; room 52 always uses button 0 needing state 1.
     */
    public static short getFloorType(int height, int smallBlock, int thick) {
        short type;
        byte res = 127;
        type = (byte) ((currentFloorMap[smallBlock * 5 + 2] >> 8) & 0xFF);
        int pos_height = (currentFloorMap[smallBlock * 5 + 3] & 0xFF) * 896;
        if (type == 1) {
            pos_height = currentFloorMap[smallBlock * 5];
        }
        int n_button, status;
        byte pass;
        pass = 1;
        if (type == 11) {
            n_button = (currentFloorMap[smallBlock * 5 + 4] & 0xF);
            status = (currentFloorMap[smallBlock * 5 + 4] >> 4);
            if (currentRoom == 52) {
                n_button = 0;
                status = 1;
            }
            if (buttonCurrentStatus[n_button] != status) {
                pass = 0;
            }
        }
        if (currentFloorMap[smallBlock * 5 + 2] != 0 && pass == 1 && (height == pos_height || height == pos_height + thick)) {
            return type;
        }
        type = (short) ((currentFloorMap[smallBlock * 5 + 1] >> 8) & 0xFF);
        pos_height = ((currentFloorMap[smallBlock * 5 + 3] >> 8) & 0xFF) * 896;
        if (type == 1) {
            pos_height = currentFloorMap[smallBlock * 5];
        }
        pass = 1;
        if (type == 11) {
            n_button = ((currentFloorMap[smallBlock * 5 + 4] >> 8) & 0xF);
            status = ((currentFloorMap[smallBlock * 5 + 4] >> 8) >> 4);
            if (currentRoom == 52) {
                n_button = 0;
                status = 1;
            }
            if (buttonCurrentStatus[n_button] != status) {
                pass = 0;
            }
        }
        if (currentFloorMap[smallBlock * 5 + 1] != 0 && pass == 1 && (height == pos_height || height == pos_height + thick)) {
            return type;
        }
        return res;
    }
    /**
     * Highest of the four small-block heights of big block whichBlock, pieces included.
     */
    public static int getMaxHeight(int whichBlock) {
        int blockX = (whichBlock % 8) << 1;
        int blockY = (whichBlock / 8) << 1;
        whichBlock = blockY * (8 * 2) + blockX;
        int height=currentFloorMap[whichBlock * 5];
        int height2=currentFloorMap[(whichBlock+ 1) * 5];
        int height3=currentFloorMap[(whichBlock + (8 * 2)) * 5];
        int height4=currentFloorMap[(whichBlock + (8 * 2) + 1) * 5];
        if(height < height2){
            height=height2;
        }
        if(height < height3){
            height=height3;
        }
        if(height < height4){
            height=height4;
        }
        return height;
    }
    /**
     * Reads one string from a text buffer: skips numBlock sections ended by '|', then numMessage
     * lines ended by '\n', and copies bytes up to the next '\r'. E.g. block 1, message 2 is the
     * third line after the first '|'.
     */
    protected String getMessageString(byte[] buffer, byte numMessage, byte numBlock) {
        String res = "";
        byte[] temp = new byte[1];
        int i = 0;
        for (byte index = 0; index != numBlock; i++) {
            if (buffer[i] == '|') {
                index++;
            }
        }
        for (byte index = 0; index != numMessage; i++) {
            if (buffer[i] == '\n') {
                index++;
            }
        }
        while (buffer[i] != '\r') {
            temp[0] = buffer[i];
            // Each byte becomes text through the platform default encoding, one at a time.
            res = new StringBuffer().append(res).append(new String(temp)).toString();
            i++;
        }
        return res;
    }
    protected String getMessageString(byte numMessage, byte numBlock) {
        return getMessageString(text, numMessage, numBlock);
    }
    /**
     * Shift for the data byte of the piece matched at this height: 0 (low byte, slot 2) when slot
     * 2's piece matches, otherwise 8 (high byte, slot 1).
     */
    public static byte getRolData(int height, int smallBlock, int thick) {
        byte res = 8;
        int pos_height;
        pos_height = (currentFloorMap[smallBlock * 5 + 3] & 0xFF) * 896;
        if (currentFloorMap[smallBlock * 5 + 2] != 0 && (height == pos_height || height == pos_height + thick)) {
            return 0;
        }
        return res;
    }
    /**
     * Runs when the canvas is hidden: during play it opens the pause box on its first option, and
     * the scoreboard is redrawn when play resumes.
     */
    protected void hideNotify() {
        if (gameState == 4) {
            activPause = -1;
            commandSelect = 0;
        }
        updateScoreboard = 1;
    }
    /**
     * Starts animation nAnimation at frame 0, taking its length and loop type from its pair in
     * ANIM_MAIN_SIZE. 127 picks by state and facing: standing 0 or 1, running 2 or 3, jumping 4 or
     * 5, the even one for left and up (directions 1 and 3).
     */
    private void initAnimation(byte nAnimation) {
        animationNumber = nAnimation;
        if(nAnimation==127){
            if (mainCharState == 7) {
                if (mainCharDir == 3 || mainCharDir == 1) { 
                    animationNumber = 0;
                } else {
                    animationNumber = 1;
                }
            } 
            else if (mainCharState == 6) {
                if (mainCharDir == 3 || mainCharDir == 1) { 
                    animationNumber = 2;
                } else {
                    animationNumber = 3;
                }
            } 
            else if (mainCharState == 5) {
                if (mainCharDir == 3 || mainCharDir == 1) { 
                    animationNumber = 4;
                } else {
                    animationNumber = 5;
                }
            }
        }
        animationLimit = ANIM_MAIN_SIZE[animationNumber * 2];
        animationType = ANIM_MAIN_SIZE[animationNumber * 2 + 1];
        animationCount = 0;
        mainCharFrameNumber = ANIM_MAIN[animationNumber][animationCount];
    }
    /**
     * Copies the room's 54 background cells, nine rows of six, and pre-renders its tiles.
     * modifyBackground reads doors from currentFloorMap, so initForeground must have run first, as
     * initRoomMap orders it.
     */
    private void initBackground() {
        int ind = backgroundNumber * 54;
        for (int i = 0; i < 54; i++) {
            map_background[i] = backgroundTotalMap[ind + i];
        }
        coorScrollX = 0;
        coorScrollY = 0;
	createBackgroundImages();
	modifyBackground();
    }
    private void initControlsMenu() {
        controlsPage = 0;
    }
    /**
     * Resets progress for a new game: no parts, an empty closed-door list, empty bag and snapshot,
     * all 40 global objects inactive, and the start set to room 32, door 19 with no room loaded.
     */
    private static void initTo0() {
        // poner valores por defecto en las partes de frankastein que coge
        for (int i = 0; i < 6; i++) {
            frankParts[i] = 127;
        }
        // poner valores por defecto en las puertas cada vez que se comience una partida nueva
        for (int i = 0; i < 20; i++) {
            doorClosedTable[i * 3] = 127;
        }
        for (int i = 0; i < amountObjectsBag; i++) {
            mainCharacterBag[i] = 32767;
            mainCharacterBagBack[i] = 32767;
        }
        for (int i = 0; i < 40; i++) {
            global[i].activeGlobal = 0;
            global[i].ind_image = 32767;
        }
        currentRoom = 32767;
        newRoom = 32;
        newDoor = 19;
        blinkScoreboard = 0;
        endScene = 0;
        frameAnimationFrank = 0;
    }
    private void initEnemys() {
        for (int i = 0; i < amountEnemys; i++) {
            enemys[i].activeEnemy = 0;
        }
    }
    /**
     * Reads the room header (background number, vertical background offset, object count), copies
     * the object records and terrain bytes into map_floor_raw, frees all mobiles and enemies, and
     * rebuilds currentFloorMap, which spawns those the room defines.
     */
    private void initForeground() {
        int ind = findRoomMap(currentRoom);
        backgroundNumber = foregroundTotalMap[ind++];
        offsetBackgroundX = 0;
        offsetBackgroundY = foregroundTotalMap[ind++];
        amountObjetsRoom = foregroundTotalMap[ind++];
        int m = 0;
        int x = amountObjetsRoom * 3 + 36;
        while (m < x) {
            map_floor_raw[m] = foregroundTotalMap[ind + m];
            m++;
        }
        // Foreground origin on screen: three tiles across and one and a half tiles down.
        coorForegroundX = (short) (3 * BLOCK_BACK_SIZE[0]);
        coorForegroundY = (short) (1 * BLOCK_BACK_SIZE[1] + (BLOCK_BACK_SIZE[1] >> 1));
        initMobileObjects();
        initEnemys();
        createForegroundImages();
    }
    /**
     * Starts play from the saved checkpoint with three lives, a black first frame and a bag
     * snapshot equal to the loaded bag.
     */
    private void initGame() {
        roomBlack = 1;
        loadCheckPoint();
        saveBag();
        life = 3;
        updateScoreboard = 1;
    }
    /**
     * Rebuilds the current room's list of global objects by calling initGlobalDataRoom for all 40.
     */
    private void initGlobalObjects() {
        amountGlobalRoom = 0;
        releaseGlobalIndicator = 0;
        for (int i = 0; i < 40; i++) {
            global[i].initGlobalDataRoom(i);
        }
    }
    /**
     * Loads the list of language codes (25 bytes, one code per line), marks which of the six
     * languages have a text file, and picks the language: lang_sel as set, or when negative the
     * first code the device locale starts with. A choice outside 0..5 falls back to 0.
     */
    public void initLanguage(){
        try {
            DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/dranolio/r/lang.txt"));
            lang_code = new byte[25];
            data.read(lang_code);
            data.close(); data = null;
        } catch (Exception e) {
        }
        byte lang = lang_sel;
        lang_enabled = new byte[6];
        // Probing goes through loadLanguageInfo, which disables a language whose file is missing
        // and otherwise loads its text; jbInit reloads the chosen one afterwards.
        for (lang_sel = 0; lang_sel < 6; lang_sel++) {
            lang_enabled[lang_sel] = 1;
            loadLanguageInfo();
        }
        lang_sel = lang;
        if (lang_sel < 0) {
            String property = System.getProperty("microedition.locale");
            if (property != null) {
                lang_sel = 0;
                while(lang_sel < 6){
                    String temp = getMessageString(lang_code, lang_sel, (byte) 0);
                    if (property.startsWith(temp)) break;
                    lang_sel++;
                }
            } 
            else lang_sel = 0; 
            // Marks the choice as automatic, so the menu opens on the options line.
            langFlag = 0; 
        }
        if (lang_sel >= 6) lang_sel = 0;
    }

    /**
     * Builds the scrolling strip for menu line whichLineMenu: each option's label from text block
     * 1, with the current sound or vibration state or the language code added on the options line,
     * each label's pixel width in lineStringSize, and all labels joined. whichOption 127 keeps the
     * current selection.
     */
    private void initLineMenu(byte whichOption) {
        String inter;
        if (whichOption != 127) {selectedOption = whichOption;}
        int amount, indStateOption;
        totalString = "";
        lineStringSize = new byte[Definitions.MENU_LENGTH[whichLineMenu]];
        indStateOption = 0;
        // The two state labels for values 0 and 1 follow all menu labels, so their index starts at
        // the sum of MENU_LENGTH.
        for(int i=0; i< Definitions.MENU_LENGTH.length;i++){
            indStateOption += Definitions.MENU_LENGTH[i];
        }
        for (int i=0; i<Definitions.MENU_LENGTH[whichLineMenu];i++) {
            amount = 0;
            for (int j = 0; j < whichLineMenu; j++) {
                amount += Definitions.MENU_LENGTH[j];
            }
            inter = getMessageString((byte) (amount + i), (byte) 1);
            if (whichLineMenu == 1) {
                if(i == 0){ inter = new StringBuffer().append(inter).append(getMessageString((byte) (indStateOption+MainClass.instance.sound), (byte) 1)).toString();}
                if(i == 1){ inter = new StringBuffer().append(inter).append(getMessageString((byte) (indStateOption+MainClass.instance.vibration), (byte) 1)).toString();}
                if(i == 2){ 
                    inter = new StringBuffer().append(inter).append(getMessageString(lang_code, lang_sel, (byte) 0)).toString();
                    inter = new StringBuffer().append(inter).append(">").toString();
                }
            } 
            totalString = new StringBuffer().append(totalString).append(inter).toString();
            lineStringSize[i] = (byte) stringPixelSize(inter);
        }
        // paintLineMenu positions the middle copy, so neighbouring labels show on both sides even
        // when the selection wraps.
        totalString = new StringBuffer().append(totalString).append(totalString).append(totalString).toString();
    }
    /**
     * Places the character standing at the centre of the small block DOOR_DEST_POSITION gives for
     * door pos, at height 0; his next move snaps him to the real floor there.
     */
    private void initMainCharacter(int pos, byte dir) {
        int blockX = DOOR_DEST_POSITION[pos] % 16;
        int blockY = DOOR_DEST_POSITION[pos] / 16;
        mainCharState = 7;
        mainCharDir = dir;
        mainCharacterCoorX = blockX * 896 + 448;
        mainCharacterCoorY = blockY * 896 + 448;
        mainCharacterHeight = 0;
        mainCharFloorHeight = 0;
        waitToReturnFloor = 0;
        mainCharInFloor = 1;
        initAnimation((byte)127);
    }
    /**
     * Selects menu line lineMenuType with its initial option.
     */
    private void initMenu(byte lineMenuType) {whichLineMenu = lineMenuType; initLineMenu(INIT_OPTION_MENU[whichLineMenu]);}
    private void initMobileObjects() {
        for (int i = 0; i < amountMobileObjects; i++) {
            mobiles[i].activeMobile = 0;
        }
    }
    /**
     * Switches to running and restarts the animation unless he already runs the same way or is
     * mid-jump.
     */
    private void initMoveRun(int mainCharDirBack) {
        if (!(mainCharDirBack == mainCharDir && mainCharState == 6) && mainCharState != 5) {
            mainCharState = 6;
            initAnimation((byte)127);
        }
    }
    /**
     * Runs at the start of every play tick. paintBuffer is emptied, and when newRoom differs from
     * currentRoom the room is rebuilt: checkpoint if flagged, facing from the entry door,
     * character, terrain and pieces, background, global objects, then the entries for globals and
     * mobiles. Finally the button presses gathered during the last tick become current.
     */
    private void initRoomMap() {
        paintBufferSize = 0;
        if (newRoom != currentRoom) {
            // A pending checkpoint, or the move from room 30 to 37 while the save still points at
            // room 32, saves the new position with message 15.
            if (newCheckpoint != 0 || (currentRoom == 30 && newRoom == 37 && MainClass.instance.saveRoom == 32)) {
                message = 15;
                saveCheckPoint(newRoom, newDoor);
                newCheckpoint = 0;
            }
            paintBufferSizeBack = -1;
            blinkScoreboard = 0;
            currentRoom = newRoom;
            forceMainCharOnTop = 1;
            mainCharDir = 2;
            // Doors 0 to 8 face right, 9 to 17 down, 18 to 24 left, higher ones up.
            if (newDoor > 8) {mainCharDir = 4;} 
            if (newDoor > 17) {mainCharDir = 1;} 
            if (newDoor > 24) {mainCharDir = 3;}  
            initMainCharacter(newDoor, mainCharDir);
            initForeground();
            initBackground();
            initGlobalObjects();
            moveGlobalObjects();
            moveMobileObjects();
        }
        // A change in any button forces a new depth sort; pressed buttons must be set again during
        // this tick to stay down.
        for (int i = 0; i < amountButtons; i++) {
            if (buttonCurrentStatus[i] != buttonStatus[i]) {
                paintBufferSizeBack = -1;
            }
            buttonCurrentStatus[i] = buttonStatus[i];
            buttonStatus[i] = 0;
        }
    }

    /**
     * One-time setup run from the constructor: timers, input flags, screen size, the two
     * translucent rows, the font, all static arrays, the language, and entry into the intro state.
     */
    private void jbInit() throws Exception {
        System.gc();
        backMillis = System.currentTimeMillis();
        currentMillis = backMillis;
	rndNum = new Random();
	gameScreen = null;
        message = 127;
        timeMessageCount = -1;
        keyAction = 0;
        keyActionCopy = 0;
        buttonUpPress = 0;
        buttonDownPress = 0;
        buttonRightPress = 0;
        buttonLeftPress = 0;
        timerCount = 0;
        activPause = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // One int per screen column, so doFillPolygon draws a whole row with a single drawRGB.
        transpLineb4ffffff = new int[screenWidth];
        transpLinecf555555 = new int[screenWidth];
        for (int i=0;i<screenWidth;i++){
            transpLineb4ffffff[i]=0xb4ffffff;
            transpLinecf555555[i]=0xcf555555;
        }
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        staticGameCanvasInit();
        newCheckpoint = 0;
        // para los idiomas
        initLanguage();
        loadLanguageInfo();
        // termina idiomas
        changeGameStatus((byte) 6);
        // Drops any state change queued during setup.
        newGameState = 0;
    }
    /**
     * Soft keys -1 and -4 are kept raw, and so is -26, except during unpaused play, where it acts
     * as jump. Game actions and their numeric-key twins become digit codes: KEY_NUM2 up, KEY_NUM8
     * down, KEY_NUM4 left, KEY_NUM6 right, KEY_NUM5 jump, KEY_NUM0 action. Only one direction flag
     * is set at a time.
     */
    protected synchronized void keyPressed(int keyCode) {
        if(keyCode == -1 || keyCode == -4 || (keyCode == -26 && (gameState!=4 || activPause!=0))){
            keyAction = keyCode;
            if(gameState==1){
                keyActionCopy=keyAction;
            }
            // On the intro, win and state 3 screens, a soft key after the first tick queues the
            // next state and is consumed.
            if(!(gameState==1 || gameState==9) && (gameState==7 || gameState==3 || gameState==6) && timerCount>1){
                newGameState = 127;
                keyAction=0;
            }
        }
        else {
            if(keyCode == getKeyCode(UP) || keyCode == MainClass.winKey3) {
                keyAction = KEY_NUM2;
                buttonUpPress = 1;
                buttonDownPress = 0;
                buttonLeftPress = 0;
                buttonRightPress = 0;
            } else if (keyCode == getKeyCode(DOWN) || keyCode == MainClass.winKey7) {
                keyAction = KEY_NUM8;
                buttonUpPress = 0;
                buttonDownPress = 1;
                buttonLeftPress = 0;
                buttonRightPress = 0;
            } else if (keyCode == getKeyCode(LEFT) || keyCode == MainClass.winKey1) {
                keyAction = KEY_NUM4;
                buttonUpPress = 0;
                buttonDownPress = 0;
                buttonLeftPress = 1;
                buttonRightPress = 0;
            } else if (keyCode == getKeyCode(RIGHT) || keyCode == MainClass.winKey9) {
                keyAction = KEY_NUM6;
                buttonUpPress = 0;
                buttonDownPress = 0;
                buttonLeftPress = 0;
                buttonRightPress = 1;
            } else if (keyCode == MainClass.winKey5 || keyCode == MainClass.winKey5b || keyCode == -26) {
                keyAction = KEY_NUM5;
            } else if (keyCode == MainClass.winKey0 || keyCode == MainClass.winKey0b) {
                keyAction = KEY_NUM0;
            }
            // Any mapped key does the same on the intro and win screens once more than three ticks
            // have passed, unless paused.
            if(activPause==0 && (gameState==6 || gameState==7)){
                if(timerCount>3){
                    newGameState = 127;
                    keyAction=0;
                }
            }
        }
    }
    /**
     * During play, releasing the direction last pressed stops movement; releasing an older one is
     * ignored because only the latest keeps its flag.
     */
    protected synchronized void keyReleased(int keyCode) {
        if(gameState == 4){
            if((keyCode == getKeyCode(UP) || keyCode == MainClass.winKey3) && buttonUpPress !=0) {
                buttonUpPress =0;
                keyAction=0;
            } else if ((keyCode == getKeyCode(DOWN) || keyCode == MainClass.winKey7) && buttonDownPress !=0) {
                buttonDownPress =0;
                keyAction=0;
            } else if ((keyCode == getKeyCode(LEFT) || keyCode == MainClass.winKey1) && buttonLeftPress!=0) {
                buttonLeftPress=0;
                keyAction=0;
            } else if ((keyCode == getKeyCode(RIGHT) || keyCode == MainClass.winKey9) && buttonRightPress!=0) {
                buttonRightPress=0;
                keyAction=0;
            }
        }
    }
    /**
     * Scans all 68 rooms to build game-wide tables: collectible pieces (types 8, 14, 15, 16, 17)
     * become global objects in the first free of 40 slots, and doors whose element data has bit 7
     * set are added once to doorClosedTable. map_floor_raw is reused as scratch so calcuIndex can
     * read each room's records.
     */
    private void loadAndGenerateGlobalObjects() {
        for (int i = 0; i < 68; i++) {
            int ind = findRoomMap(i) + 2;
            byte amountObjectsRoom=foregroundTotalMap[ind++];
            int m = 0;
            int x = amountObjectsRoom * 3 + 36;
            while (m < x) {
                map_floor_raw[m] = foregroundTotalMap[ind + m];
                m++;
            }
            for (int j = 0; j < amountObjectsRoom; j++) {
                short n_image = calcuIndex(j);
                int elementType = element_floor_table[n_image * 4];
                if (elementType == 8 || elementType == 16 || elementType == 14 || elementType == 15 || elementType == 17) {
                    // Top-left small block of the record's big block; e.g. position 19 (row 2,
                    // column 3) gives (2*16+3)*2 = 70.
                    int index = (map_floor_raw[j * 3 + 1] / 8 * (8 + 8) + (map_floor_raw[j * 3 + 1] % 8)) * 2;
                    short pos_height = (short) ((map_floor_raw[j * 3 + 2] >> 4) & 0xF);
                    for (m = 0; m < 40; m++) {
                        if (global[m].activeGlobal == 0) {
                            global[m].initGlobalObject((short) index, element_floor_table[n_image * 4 + 1], n_image, pos_height, (short) i);
                            break;
                        }
                    }
                } else if (elementType == 1 && (element_floor_table[n_image * 4 + 2] & 0x80) != 0) {
                    byte find = 0;
                    for (m = 0; m < 20; m++) {
                        if (doorClosedTable[m * 3] == 127) {
                            break;
                        } 
                        else if (doorClosedTable[m * 3] == elementType && doorClosedTable[m * 3 + 1] == element_floor_table[n_image * 4 + 1] && doorClosedTable[m * 3 + 2] == element_floor_table[n_image * 4 + 2]) {
                            find = 1;
                            break;
                        }
                    }
                    if (find == 0) {
                        doorClosedTable[m * 3] = (byte) elementType;
                        doorClosedTable[m * 3 + 1] = element_floor_table[n_image * 4 + 1];
                        doorClosedTable[m * 3 + 2] = element_floor_table[n_image * 4 + 2];
                    }
                }
            }
        }
    }
    /**
     * Returns the bag to its snapshot: an object picked up since then is reactivated in the world
     * and removed from the bag, and a snapshot object no longer carried is deactivated in the
     * world and put back.
     */
    private void loadBag() {
        for (int i = 0; i < amountObjectsBag; i++) {
            if(mainCharacterBagBack[i]==32767){
                if (mainCharacterBag[i] != 32767) {
                    global[mainCharacterBag[i]].activeGlobal = 1;
                    mainCharacterBag[i] = 32767;
                }
            }
            else if (mainCharacterBagBack[i] != mainCharacterBag[i]) {
                if (mainCharacterBag[i] != 32767) {
                    global[mainCharacterBag[i]].activeGlobal = 1;
                }
                global[mainCharacterBagBack[i]].activeGlobal = 0;
                mainCharacterBag[i] = mainCharacterBagBack[i];
            }
        }
        updateScoreboard = 1;
    }
    /**
     * Restores the saved game from MainClass.instance: global objects (six shorts each: active
     * flag, small block, graphic, image, level, room; image 32767 marks an unused slot), parts,
     * closed doors and bag, then queues the saved room and door with no room loaded.
     */
    private void loadCheckPoint() {
        for (int i = 0; i < 40; i++) {
            if (MainClass.instance.globalObj[i * 6 + 3] != 32767) {
                global[i].initGlobalObject(MainClass.instance.globalObj[i * 6 + 1], MainClass.instance.globalObj[i * 6 + 2], MainClass.instance.globalObj[i * 6 + 3], MainClass.instance.globalObj[i * 6 + 4], MainClass.instance.globalObj[i * 6 + 5]);
                global[i].activeGlobal = (byte) MainClass.instance.globalObj[i * 6];
            }
        }
        for (int i = 0; i < 6; i++) {
            frankParts[i] = MainClass.instance.frankPart[i];
        }
        for (int i = 0; i < 20 * 3; i++) {
            doorClosedTable[i] = MainClass.instance.doorClosed[i];
        }
        for (int i = 0; i < amountObjectsBag; i++) {
            mainCharacterBag[i] = MainClass.instance.mainBag[i];
        }
        newRoom = (short) MainClass.instance.saveRoom;
        currentRoom = 32767;
        newDoor = (short) MainClass.instance.saveDoor;
    }
    /**
     * Performs one loading step per call, chosen by amountFilesToLoad, which nextStatusInit sets
     * to 10 and each call lowers by one; the call at 10 only counts down. paintLoading advances
     * the bar between steps.
     */
    public void loadGameFiles() {
        System.gc();
        if(amountFilesToLoad==9){
            blocksBackground = new SimpleImage(null,"/dranolio/r/fondos+",3658, 0, BLOCK_BACK_PALETTE, BLOCK_BACK_TRANSP, (byte)0, BLOCK_BACK_SIZE);
        }
        else if(amountFilesToLoad==8){ //obj.bin imagenes de cada uno de los paquetes de foreground
            try {
                InputStream data = getClass().getResourceAsStream("/dranolio/r/obj.bin"); 
                // Header of the packed image file: total length and image count as little-endian
                // 16-bit values, then one 16-bit offset per image; gap is the header size, 4 +
                // 2*count.
                int len = (data.read()&0xFF) + ((data.read()&0xFF)<<8);
                int num = (data.read()&0xFF) + ((data.read()&0xFF)<<8);
                numImagesForeground = num;
                int thisoff = 0;
                int gap=num*2+4, nxtoff, i=0;
                offobj = new int[num];
                lenobj = new int[num];
                nxtoff = (data.read()&0xFF) + ((data.read()&0xFF)<<8);
                // Each image's length is the next offset minus its own, offsets taken from the end
                // of the header; the last image runs to the total length.
                do{
                    offobj[i] = thisoff;
                    nxtoff = (data.read()&0xFF) + ((data.read()&0xFF)<<8);
                    lenobj[i] = nxtoff - gap - thisoff;
                    thisoff += lenobj[i];
                }
                while(++i < num-1);
                offobj[i] = thisoff;
                lenobj[i] = len - gap - thisoff;
                blocksForeground = new byte[len - gap];
                data.read(blocksForeground);
                imagesForeground = new Image[numImagesForeground];
                data.close(); data = null;
            } catch (Exception e) {}
        }
        else if(amountFilesToLoad==7){
            // Images are decoded twenty per step over four steps, the last step also releasing the
            // packed data.
            for(int i=0;i<20;i++){
                imagesForeground[i] = Image.createImage(blocksForeground, offobj[i], lenobj[i]);
            }
        }
        else if(amountFilesToLoad==6){
            for(int i=20;i<40;i++){
                imagesForeground[i] = Image.createImage(blocksForeground, offobj[i], lenobj[i]);
            }
        }
        else if(amountFilesToLoad==5){
            for(int i=40;i<60;i++){
                imagesForeground[i] = Image.createImage(blocksForeground, offobj[i], lenobj[i]);
            }
        }
        else if(amountFilesToLoad==4){
            for(int i=60;i<numImagesForeground;i++){
                imagesForeground[i] = Image.createImage(blocksForeground, offobj[i], lenobj[i]);
            }
            blocksForeground=null; offobj=null; lenobj=null;
        }
        else if(amountFilesToLoad==3){
            dead = new SimpleImage(null,"/dranolio/r/muerte.png", 143, 0, DEAD_PALETTE, DEAD_TRANSP, (byte)0, DEAD_SIZE);
        }
        else if(amountFilesToLoad==2){
            try {
                DataInputStream data=null;
                // Opening is retried until a stream is returned.
                while(data==null){
                    data = new DataInputStream(getClass().getResourceAsStream("/dranolio/r/dranolioPieHab_map.bin"));
                }
                foregroundTotalMap = new byte[7092];
                data.read(foregroundTotalMap);
                data.close(); data = null;
                while(data==null){
                    data = new DataInputStream(getClass().getResourceAsStream("/dranolio/r/dranolioFondos.bin"));
                }
                backgroundTotalMap = new byte[2700];
                data.read(backgroundTotalMap);
                data.close(); data = null;
                while(data==null){
                    data = new DataInputStream(getClass().getResourceAsStream("/dranolio/r/dranolioPie.bin"));
                }
                short n_pie = data.readShort();
                element_floor_table = new byte[n_pie * 4];
                data.read(element_floor_table);
                byte n_data = data.readByte();
                element_height_table = new byte[n_data << 1];
                data.read(element_height_table);
                data.close(); data = null;
            } catch (Exception e) {} 
            // Global objects and the closed-door list need the room tables just read; a first run
            // with no save stores the starting state as the checkpoint.
            loadAndGenerateGlobalObjects();
            if(MainClass.instance.saveGame==0){
                saveCheckPoint(newRoom, newDoor);
            }
            mainCharacter = new SimpleImage(null,"/dranolio/r/franken_t.png", 7, 0, MAIN_CHAR_PALETTE, MAIN_CHAR_TRANSP, (byte)0, MAIN_CHAR_SIZE);
        }
        else if(amountFilesToLoad==1){
            shadows = new SimpleImage(null,"/dranolio/r/sombra_t.png", 2, 0, VARIOS_PALETTE, VARIOS_TRANSP, (byte)0, SHADOWS_SIZE);
            enemyImage = new SimpleImage(null,"/dranolio/r/enemies.png", 14, 0, VARIOS_PALETTE, VARIOS_TRANSP, (byte)0, ENEMIES_SIZE);
            chispasImage = new SimpleImage(null, "/dranolio/r/chispas.png", 3, 0, null, null, (byte)0, CHISPAS_SIZE);
            try {
                marcador = Image.createImage("/dranolio/r/marcador.png");
                mface = Image.createImage("/dranolio/r/mface.png");
            } catch (Exception e) {}
        }
        amountFilesToLoad--;
        System.gc();
    }
    /**
     * Loads the text (1192 bytes) of language lang_sel from the file named by its code; a missing
     * file clears its lang_enabled flag and leaves text as it was.
     */
    public void loadLanguageInfo() {
        DataInputStream data = null;
        InputStream is;
        try {  
            is = getClass().getResourceAsStream(new StringBuffer().append("/dranolio/r/text__").append(getMessageString(lang_code, lang_sel, (byte) 0)).append(".txt").toString());
            if(is != null) data = new DataInputStream(is);
        } catch (Exception e) { lang_enabled[lang_sel] = 0; }
        if (data == null) lang_enabled[lang_sel] = 0;
        if (lang_enabled[lang_sel] != 0) {
            try {
                text = new byte[1192];
                data.readFully(text);
                data.close(); data = null;
            } catch (Exception e) {} 
        }
    }
    /**
     * Applies open doors to the background. For each big block it looks for a door quarter in slot
     * 1, finds the door's background cell from its door number, the background offset and its
     * height (one row up per four levels), and if the door is open moves that cell, and below all
     * but the last two door graphics the cell under it, to the companion image. The map_background
     * entry becomes 0 so a later call does not advance it twice.
     */
    private void modifyBackground() {
	int i,j,index,index2,k,ind,desp;
	short type, height, dest, blockType, open_close;
        index=0;
        for(i=0;i< 8;i++){
            for(j=0;j< 8;j++){
                index2=index;
                type=(short)((currentFloorMap[index2*5+1]>>8)&0xFF);
                if(type!=1){
                    index2=index+1;
                    type=(short)((currentFloorMap[index2*5+1]>>8)&0xFF);
                    if(type!=1){
                        index2=index+(8*2);
                        type=(short)((currentFloorMap[index2*5+1]>>8)&0xFF);
                        if(type!=1){
                            index2=index+(8*2)+1;
                            type=(short)((currentFloorMap[index2*5+1]>>8)&0xFF);
                        }
                    }
                }
                if(type==1){
                    height=(short)(currentFloorMap[index2*5]/(896*4));
                    desp=(currentFloorMap[index2*5+3]&0xFF);
                    dest=BACKGROUND_DOOR_POSITION[desp-1];
                    // A background row is six cells; the vertical background offset moves the cell
                    // by whole tile rows.
                    dest += (-offsetBackgroundY/BLOCK_BACK_SIZE[1]) * 6;
                    dest -= (height * 6);
                    
                    blockType = map_background[dest];
                    open_close=(byte)((currentFloorMap[index2*5 + 4] >> 7) & 0x01);
                    if ((currentFloorMap[index2*5 + 4] & 0x8000)!=0){
                        ind=-(currentFloorMap[index2*5 + 4] + 1);
                        open_close=(byte)((doorClosedTable[ind*3 + 2] >> 7) & 0x01);
                    }
                    for(k=0;k< 14;k++){
                        if (blockType == DOOR_GRAPH_OPEN_CLOSE[k*2]) break;
                    }
                    if(k<14 && open_close==0){
                        currentBackMap[dest]++;
                        map_background[dest] = 0;
                        //suelo de la puerta
                        if(k<(14-2)) {
                            currentBackMap[dest+6]++;
                            map_background[dest + 6] = 0;
                        }
                    }
                }
                index+=2;
            }
            index+=(8*2);
        }
    }
    /**
     * Counts down an 8-tick lightning flash; with none active, a flash starts on ticks divisible
     * by 20 plus a random 0 to 20.
     */
    private void moveBackground(){
        if(lightning==0){
            if(timerCount % (20 + rndGen(20)) == 0){
                lightning=8;
            }
        }
        else if(lightning > 0){lightning--;} 
    }
    private void moveEnemys() {
        for (int i = 0; i < amountEnemys; i++) {
            enemys[i].moveEnemy();
        }
    }
    /**
     * Adds draw entries for both piece slots of every big block; index walks the top-left
     * quarters, +2 per column and a further +16 per row to skip the odd rows.
     */
    private void moveForeground() {
        int i, j, index = 0;
        for (i = 0; i < 8; i++) {
            for (j = 0; j < 8; j++) {
                processImage(index, i, j, 0);
                processImage(index, i, j, 1);
                index += 2;
            }
            index += (8 * 2);
        }
    }
    /**
     * For each global object in the room, presses a button it rests on and appends a kind 3 entry
     * at the centre of its big block, unsorted until orderBuffer runs.
     */
    private void moveGlobalObjects() {
        for (int i = 0; i < amountGlobalRoom; i++) {
            if (indexGlobalTable[i] != 32767) {
                short type = getFloorType(global[indexGlobalTable[i]].pos_height, global[indexGlobalTable[i]].smallBlock, 0);
                if (type == 10) { // interruptor
                    buttonStatus[getFloorData(global[indexGlobalTable[i]].pos_height, global[indexGlobalTable[i]].smallBlock, 0)] = 1;
                }
                int coorX = ((global[indexGlobalTable[i]].bigBlock % 8) * 1792 + 896);
                int coorY = ((global[indexGlobalTable[i]].bigBlock / 8) * 1792 + 896);
                paintBuffer[paintBufferSize * 6] = 3;
                paintBuffer[paintBufferSize * 6 + 1] = (coorX - coorY) >> 7;
                paintBuffer[paintBufferSize * 6 + 2] = (coorX + coorY) >> 8;
                paintBuffer[paintBufferSize * 6 + 3] = (global[indexGlobalTable[i]].pos_height) >> 8;
                paintBuffer[paintBufferSize * 6 + 4] = global[indexGlobalTable[i]].graphicModel;
                paintBuffer[paintBufferSize * 6 + 5] = global[indexGlobalTable[i]].bigBlock;
                paintBufferSize++;
            }
        }
    }
    /**
     * Moves the character one tick. It keeps the previous position for undoing, steps 200 units
     * (210 in a jump) in the facing direction, updates his blocks and, unless a death animation
     * runs, resolves pushing, walls, floor, pick-ups, pieces and enemies, recomputing the blocks
     * after stages that can move him. Last it derives the camera scroll from his projected
     * position.
     */
    private void moveMainCharacter() {
        mainCharacterCoorBackX = mainCharacterCoorX;
        mainCharacterCoorBackY = mainCharacterCoorY;
        if (mainCharState == 6 || mainCharState == 5) {
            int desp = 200;
            if (mainCharState == 5) {
                desp += 10;
            }
            if (mainCharDir == 2) { // derecha
                mainCharacterCoorX += desp;
            } else if (mainCharDir == 1) { // izquierda
                mainCharacterCoorX -= desp;
            } else if (mainCharDir == 3) { // arriba
                mainCharacterCoorY -= desp;
            } else if (mainCharDir == 4) { // abajo
                mainCharacterCoorY += desp;
            }
        }
        short temp = mainCharBigBlock;
        mainCharBigBlock = (short) getBigBlockNumber((short) 0, (short) 0);
	// mainCharBigBlockReturn changes only when the big block changes, so it holds the block he
	// came from while he stays in one.
	if(mainCharBigBlockBack!=mainCharBigBlock){
            mainCharBigBlockBack=mainCharBigBlock;
            mainCharBigBlockReturn=temp;
        }
        mainCharSmallBlock = (short) getBlockNumber((short) 0, (short) 0);
        // Leaving the block where an object was dropped or refused lifts the pick-up block.
        if (mainCharBigBlock != releaseGlobalIndicator) {
            releaseGlobalIndicator = 0;
        }
        if(mainCharState != 8 && mainCharState != 9){
            checkMainCharBlocks();
            mainCharBigBlock = (short) getBigBlockNumber((short) 0, (short) 0);
            mainCharSmallBlock = (short) getBlockNumber((short) 0, (short) 0);
            mainCharOnTop = checkMainCharOnTop(mainCharBigBlock, (byte) 0);
            // Right after entering a room he counts as on top, whatever the check found.
            if (forceMainCharOnTop != 0) {mainCharOnTop = 1; forceMainCharOnTop = 0;}
            checkMainCharFloor();
            checkMainCharEnemys();
            mainCharBigBlock = (short) getBigBlockNumber((short) 0, (short) 0);
            mainCharSmallBlock = (short) getBlockNumber((short) 0, (short) 0);
        }
        short coorX = (short) ((mainCharacterCoorX - mainCharacterCoorY) >> 7);
        coorX += coorForegroundX;
        short coorY = (short) ((mainCharacterCoorX + mainCharacterCoorY - mainCharacterHeight) >> 8);
        coorY += coorForegroundY;
        // Horizontal scroll follows the character at 91/256 of his offset and is clamped so the
        // six-tile-wide background covers the screen.
        coorScrollX = (short) -(((coorX - BLOCK_BACK_SIZE[0]) * 91) >> 8);
        coorScrollY = (short) -(((coorY - (BLOCK_BACK_SIZE[1] * 8 + (BLOCK_BACK_SIZE[1] >> 1))) * 77) >> 8);
        if (coorScrollX > 0) {coorScrollX = 0;}
        else if ((BLOCK_BACK_SIZE[0] * 6) + coorScrollX < screenWidth) {
            coorScrollX = (short) (screenWidth - BLOCK_BACK_SIZE[0] * 6);
        } 
        if (coorScrollY < (-offsetBackgroundY + (BLOCK_BACK_SIZE[1] >> 1))) {coorScrollY = (short) (-offsetBackgroundY + (BLOCK_BACK_SIZE[1] >> 1));}
        else if (coorScrollY > (32 - offsetBackgroundY)) {coorScrollY = (short) (32 - offsetBackgroundY);}
        
        int maxh = BLOCK_BACK_SIZE[1] * 8 + (BLOCK_BACK_SIZE[1] >> 1) + offsetBackgroundY;
        int maxy = screenHeight - 32 - maxh;
        int miny = -offsetBackgroundY;
        // When the background is shorter than the area below the 32-pixel top strip, it is centred
        // vertically. Otherwise the scroll is interpolated on X+Y between 3584 and 23296, so at
        // X+Y 13440 the background sits halfway between its two limits.
        if ((miny - maxy) < 0){
            int spaceleft = maxy - miny;
            coorScrollY = (short)(miny + (spaceleft >> 1));
            coorScrollY += 32;
        }
        else {
            int mincy = 3584;
            int maxcy = 23296;
            int ry = (maxy - miny)*(mainCharacterCoorX + mainCharacterCoorY - mincy)/(maxcy - mincy);
            coorScrollY = (short)(miny+ry);
            coorScrollY += 32;

        }
    }
    private void moveMobileObjects() {
        for (int i = 0; i < amountMobileObjects; i++) {
            mobiles[i].moveMobile();
        }
    }
    /**
     * Entry actions for the new state: the menu builds its line; loading releases the intro
     * assets, loads the backdrop screens and sets ten steps; state 3 stops the loading melody;
     * controls start at page 0; play calls initGame.
     */
    private void nextStatusInit() {
        if (gameState == 1) {initMenu(subMenu);}
        else if(gameState == 2){
            MainClass.sonidoStop(melodyIntro);
            melodyIntro=null;
            topgamWindow=null;
            System.gc();
            screens = new SimpleImage(null,"/dranolio/r/screens*", 514, 0, SCREEN_PAL_64, OPAQUE_OBJ, (byte) 0, null);
            amountFilesToLoad = 10;
        }
        else if (gameState == 3) {
            if(melodyPresent!=null){
                MainClass.sonidoStop(melodyPresent); melodyPresent=null;
            }
        }
        else if (gameState == 9) {initControlsMenu();}
        else if (gameState == 4) {initGame();}
    }
    /**
     * Builds the final draw order. Static entries (room pieces and global objects) are
     * bubble-sorted with orderLevel1 only when their count changed or a re-sort was forced,
     * otherwise restored from the last sorted copy. Dynamic entries are then inserted: part plates
     * in room 32, mobiles, enemy shadows, enemies, and the character last, each placed by scanning
     * back from the end while its test says the existing entry is drawn later.
     */
    private void orderBuffer(){
        if (paintBufferSize != paintBufferSizeBack) {
            if (paintBufferSize > 1) {
                // Stops early once a full pass makes no swap.
                for (int i = 0; i < paintBufferSize; i++) {
                    byte change = 0;
                    for (int j = 0; j < paintBufferSize - 1; j++) {
                        if (orderLevel1(j)) {
                            change = 1;
                            for (int k = 0; k < 6; k++) {
                                int inter = paintBuffer[j * 6 + k];
                                paintBuffer[j * 6 + k] = paintBuffer[(j + 1) * 6 + k];
                                paintBuffer[(j + 1) * 6 + k] = inter;
                            }
                        }
                    }
                    if (change == 0) {
                        break;
                    }
                }
            }
            for (int i = 0; i < paintBufferSize * 6; i++) {
                paintBufferBack[i] = paintBuffer[i];
            }
            paintBufferSizeBack = paintBufferSize;
        }
        else{
            for (int i = 0; i < paintBufferSizeBack * 6; i++) {
                paintBuffer[i] = paintBufferBack[i];
            }
        }
        //entre los pintados en buffer, la principal y los del buffer
        if (currentRoom == 32) {
            // Room 32 shows each installed part as a kind 6 plate at a scaled position from
            // FRANK_PARTS_COORDINATE, jittered by 0 or 1 pixel while shakeFrank is set.
            for (int i = 0; i < 6; i++) {
                if (frankParts[i] != 127) {
                    int shake = 0;
                    if (shakeFrank == 1) {
                        shake = rndGen(1);
                    }
                    paintBuffer[paintBufferSize * 6] = 6;
                    paintBuffer[paintBufferSize * 6 + 1] = ((FRANK_PARTS_COORDINATE[FRANK_ANIMATION[frameAnimationFrank]][i * 2] * 34) / 48) + shake;
                    paintBuffer[paintBufferSize * 6 + 2] = ((FRANK_PARTS_COORDINATE[FRANK_ANIMATION[frameAnimationFrank]][i * 2 + 1] * 20) / 30) + shake;
                    paintBuffer[paintBufferSize * 6 + 3] = 15;
                    paintBuffer[paintBufferSize * 6 + 4] = frankParts[i];
                    paintBuffer[paintBufferSize * 6 + 5] = 0;
                    paintBufferSize++;
                }
            }
        }
        // Past the first end-scene step, no mobiles, enemies or character are added.
        if (endScene > 1) {
            return;
        }
        // Mobiles are inserted in three passes: resting ones, then those with status 1, then those
        // on top of the map.
        for (int i = 0; i < amountMobileObjects; i++) {
            if (mobiles[i].activeMobile != 0) {
                if (mobiles[i].status != 1 && mobiles[i].onTop == 0) {
                    orderMobilesMain(i); // se pilla la baldosa de lo que hay, meter en el buffer
                }
            }
        }
        for (int i = 0; i < amountMobileObjects; i++) {
            if (mobiles[i].activeMobile != 0) {
                if (mobiles[i].status == 1) { // mobile si esta subiendo
                    orderMobilesMain(i); // se pilla la baldosa de lo que hay, meter en el buffer
                }
            }
        }
        for (int i = 0; i < amountMobileObjects; i++) {
            if (mobiles[i].activeMobile != 0) {
                if (mobiles[i].onTop == 1) { // si es el mio, encima del mapa
                    orderMobilesMain(i); // se pilla la baldosa de lo que hay, meter en el buffer
                }
            }
        }
        for (int i = 0; i < amountEnemys; i++) {
            if (enemys[i].activeEnemy != 0) {
                orderShadowsEnemyMain(i);
            }
        }
        for (int i = 0; i < amountEnemys; i++) {
            if (enemys[i].activeEnemy != 0) {
                orderEnemysMain(i);
            }
        }
        // el mero final
        int posIntro = paintBufferSize;
        for (int i = paintBufferSize - 1; i >= 0; i--) {
            if (orderMainChar(i)) {
                posIntro = i;
            } else {
                break;
            }
        }
        addToBuffer(0, mainCharacterCoorX, mainCharacterCoorY, mainCharacterHeight >> 8, mainCharFrameNumber, mainCharBigBlock, posIntro);
    }
    /**
     * Ordering test while inserting enemy n_ene: true when entry n_el must be drawn after it. Type
     * 2 outside the shadow pass returns false at once, so it lands at the end. For pieces, the
     * enemy is behind when below distFloorObject from getBaseHeight, and in front when sharing the
     * piece's block or when the neighbour along its path has the reference height. Kind 5 entries
     * go after it outside the shadow pass. Otherwise depth decides, then level within one block.
     */
    private boolean orderEnemys(int n_el, int coor_ene_Y, int n_ene, int height_block_main, byte shadow) { 
        boolean ret = false;
        if (enemys[n_ene].type != 0) { 
            if(enemys[n_ene].type==2 && shadow==0){
                return false;
            }
            int ele_type = paintBuffer[n_el * 6];
            int off = -1;
            // off is the big-block step along the enemy's direction: +1 for 1, +8 for 3, -8 for 4,
            // -1 otherwise.
            if (enemys[n_ene].enemyDir == 1) {
                off = 1;
            } else if (enemys[n_ene].enemyDir == 3) {
                off = (8);
            } else if (enemys[n_ene].enemyDir == 4) {
                off = -(8);
            }
            int h = getMaxHeight(enemys[n_ene].bigBlock + off) >> 8;
            int h1 = getMaxHeight(enemys[n_ene].bigBlock - off) >> 8;
            if (ele_type == 1 || ele_type == 2 || ele_type == 3) { 
                getBaseHeight(paintBuffer[n_el * 6 + 5], (byte) 0);
                if (enemys[n_ene].pos_height < (distFloorObject)) { //si alanza
                    return true;
                }
                if (paintBuffer[n_el * 6 + 5] == enemys[n_ene].bigBlock) {return false;} 
                if (paintBuffer[n_el * 6 + 5] == enemys[n_ene].bigBlock + off && h == height_block_main) {return false;} 
                if (paintBuffer[n_el * 6 + 5] == enemys[n_ene].bigBlock - off && h1 == height_block_main) {return false;} 
            }
            else if(ele_type==5){ //suelo
                if(shadow==0){
                    return true; //colocar antes que el el fuegomalo
                }
            }
        }
        if (paintBuffer[n_el * 6 + 2] > coor_ene_Y) {ret = true;} 
        else if (paintBuffer[n_el * 6 + 5] == paintBuffer[(n_el + 1) * 6 + 5] && paintBuffer[n_el * 6 + 3] > paintBuffer[(n_el + 1) * 6 + 3]) { 
            ret = true;
        }
        return ret;
    }
    /**
     * Inserts enemy ind_ene into paintBuffer; a waiting type 0 enemy is not drawn. Type 0 uses the
     * fire animation with its per-frame height correction. Other types use enemy frames from 6 (10
     * and kind 5 for type 2), shifted for directions 3 and 1, raised by the frame height less
     * desY, and flagged 0x40 for mirroring in directions 1 and 2.
     */
    private void orderEnemysMain(int ind_ene) {
        if(enemys[ind_ene].type==0 && enemys[ind_ene].wait!=0) return;
        int posIntro = paintBufferSize;
        int coorX = enemys[ind_ene].enemyCoorX;
        int coorY = enemys[ind_ene].enemyCoorY;
        int height_main = enemys[ind_ene].pos_height >> 8;
        for (int i = paintBufferSize - 1; i >= 0; i--) {
            if (orderEnemys(i, (coorX + coorY) >> 8, ind_ene, height_main, (byte)0)) {
                posIntro = i;
            } else {
                break;
            }
        }
        // el mero final
        byte type=4; //fuegomalo
        if(enemys[ind_ene].type==0){
            addToBuffer(type, coorX, coorY, (height_main + CORRECTION_FIRE_Y[enemys[ind_ene].frameNumber]), FIRE_ANIMATION[enemys[ind_ene].frameNumber], enemys[ind_ene].bigBlock,posIntro);
        }
        else{
            int desY = 5;
            int frame = enemys[ind_ene].frameNumber + 6;
            int despMirror = 2;
            if (enemys[ind_ene].type == 2) {
                frame += 4;
                desY = 7;
                type = 5; //morcisurf
                despMirror = 3;
            }
            if (enemys[ind_ene].enemyDir == 3 || enemys[ind_ene].enemyDir == 1) {
                frame += despMirror;
            }
            // ENEMIES_SIZE is indexed by frame-2, matching the -2 paintBuffer applies.
            height_main += (ENEMIES_SIZE[((frame-2) << 1) + 1] - desY);
            if (enemys[ind_ene].enemyDir == 1 || enemys[ind_ene].enemyDir == 2) {
                frame = frame | 0x40;
            }
            addToBuffer(type, coorX, coorY, height_main, frame, enemys[ind_ene].bigBlock, posIntro);
        }
    }
    /**
     * Sort test for neighbouring static entries: true means n_el must follow n_el+1. Deeper y goes
     * later; in the same block the higher level goes later; at equal y in different blocks the
     * taller block goes later, and with equal tops the larger screen x.
     */
    private boolean orderLevel1(int n_el) {
        boolean ret = false;
        if ((paintBuffer[n_el * 6 + 2] > paintBuffer[(n_el + 1) * 6 + 2])) {ret = true;} 
        else {
            if (paintBuffer[n_el * 6 + 5] == paintBuffer[(n_el + 1) * 6 + 5]) { // estan en la misma celda
                if (paintBuffer[n_el * 6 + 3] > paintBuffer[(n_el + 1) * 6 + 3]) { ret = true;} 
            } 
            else if (paintBuffer[n_el * 6 + 2] == paintBuffer[(n_el + 1) * 6 + 2]) {
                int max_h1 = getMaxHeight(paintBuffer[n_el * 6 + 5]);
                int max_h2 = getMaxHeight(paintBuffer[(n_el + 1) * 6 + 5]);
                if (max_h1 == max_h2) {
                    if (paintBuffer[n_el * 6 + 1] > paintBuffer[(n_el + 1) * 6 + 1]) { 
                        ret = true;
                    }
                } 
                else if (max_h1 > max_h2) {
                    ret = true;
                }
            }
        }
        return ret;
    }
    /**
     * Ordering test for the character: true when entry n_el must be drawn over him. In room 32
     * with a small-block x or y of 10 or more he goes in front of everything; part plates always
     * cover him. For pieces he is behind when he fits under one, and in front when it shares his
     * block or is a neighbour whose height equals his floor; for kind 5 he is in front when
     * higher. Otherwise the deeper entry covers him.
     */
    private boolean orderMainChar(int n_el) {
        boolean ret=false;
        int ele_type=paintBuffer[n_el*6];
        int height_block_main = (currentFloorMap[mainCharSmallBlock * 5]);
        if (mainCharOnTop == 0){
            height_block_main = getFloorHeight(mainCharBigBlock);
        }
        int blockX = (mainCharacterCoorX) / 896;
        int blockY = (mainCharacterCoorY) / 896; 
        if(currentRoom==32 && (blockX >= 10 || blockY >= 10)){
           return false; //la poni delante XD! 
        }

        if(ele_type==6){
            return true;
        }
        // Neighbour offsets depend on the quarter of the big block he is in: the default (even x,
        // even y) checks left, up-left and up, and the other quarters mirror that; the offs values
        // are the same steps in small blocks.
        int off1 = -1, offs1 = -1, off2 = -(8 +1), offs2 = -((8 * 2) + 1), off3 = -8, offs3 = -(8 * 2);
        // tablones centrales
        if ((blockX & 1) != 0 && (blockY & 1) == 0) { off1 = -8; offs1 = -(8 * 2); 
        off2 = -(8 - 1); offs2 = -((8 * 2) - 1); off3 = 1; offs3 = 1;} 
        else if ((blockX & 1) != 0 && (blockY & 1) != 0) { off1 = 8; offs1 = (8 * 2);
        off2 = (8 + 1); offs2 = ((8 * 2) + 1); off3 = 1; offs3 = 1;} 
        else if ((blockX & 1) == 0 && (blockY & 1) != 0) { off1 = -1; offs1 = -1;
        off2 = (8 - 1); offs2 = ((8 * 2) - 1); off3 = 8; offs3 = (8 * 2);} 
        int h1 = currentFloorMap[(mainCharSmallBlock + offs1) * 5];
        int h2 = currentFloorMap[(mainCharSmallBlock + offs2) * 5];
        int h3 = currentFloorMap[(mainCharSmallBlock + offs3) * 5];
        if(ele_type == 1 || ele_type == 2 || ele_type == 3){ //potes,puertas,paralelipipedo
            if(checkMainCharOnTop(paintBuffer[n_el * 6 + 5], (byte)1) == 0){
                return true;
            }
            if (paintBuffer[n_el * 6 + 5] == mainCharBigBlock) {return false;}
            if (paintBuffer[n_el * 6 + 5] == mainCharBigBlock + off1 && h1 == height_block_main) {return false;}
            if (paintBuffer[n_el * 6 + 5] == mainCharBigBlock + off2 && h2 == height_block_main && h1 == height_block_main && h3 == height_block_main) { // si hay algo en la posicion + desplazamiento, pintar personaje delante
                return false;
            }
            if (paintBuffer[n_el * 6 + 5] == mainCharBigBlock + off3 && h3 == height_block_main) { return false;}
        }
        else if(ele_type == 5){
            if(mainCharacterHeight>>8 > paintBuffer[n_el * 6 + 3]){
                return false;
            }
            else{
                return true;
            }
        }
        if (paintBuffer[n_el * 6 + 2] > (mainCharacterCoorX + mainCharacterCoorY) >> 8) {ret = true;} 
        return ret;
    }
    /**
     * Ordering test for mobile n_mob: true when entry n_el must be drawn after it. With status 1,
     * a piece in the block ahead at the mobile's level stays behind. In the same block the higher
     * entry goes later; elsewhere the deeper one, or at equal depth the one on the taller block.
     */
    private boolean orderMobiles(int n_el, int coor_mob_Y, int n_mob) { 
        boolean ret = false;
        int ele_type = paintBuffer[n_el * 6];
        int height_block_main = (mobiles[n_mob].pos_height >> 8);
        if (mobiles[n_mob].status == 1) {
            int off = -1;
            if (mobiles[n_mob].mobileDir == 1) {
                off = 1;
            } else if (mobiles[n_mob].mobileDir == 3) {
                off = (8);
            } else if (mobiles[n_mob].mobileDir == 4) {
                off = -(8);
            }
            int h = getMaxHeight(mobiles[n_mob].bigBlock + off) >> 8;
            if (ele_type == 1 || ele_type == 2) {
                if (paintBuffer[n_el * 6 + 5] == mobiles[n_mob].bigBlock + off && h == height_block_main) {return false;}
            }
        }
        if (paintBuffer[n_el * 6 + 5] == mobiles[n_mob].bigBlock) {
            if (paintBuffer[n_el * 6 + 3] > mobiles[n_mob].pos_height >> 8) {ret = true;}
        }
        else {
            if (paintBuffer[n_el * 6 + 2] > (coor_mob_Y)) {ret = true;}
            if ((paintBuffer[n_el * 6 + 2] == (coor_mob_Y)) 
                && (getMaxHeight(paintBuffer[n_el * 6 + 5]) > getMaxHeight(paintBuffer[(n_el + 1) * 6 + 5]))) { 
                ret = true;
            }
        }
        return ret;
    }
    /**
     * Inserts mobile ind_mob at its block centre plus its sliding offset. Status 3 stores a
     * negative graphic, -(moveCounter+1)/2, which paintBuffer turns into a DEAD1_ANIM row; e.g.
     * moveCounter 3 gives -2 and row 0.
     */
    private void orderMobilesMain(int ind_mob) {
        int coorX = ((mobiles[ind_mob].bigBlock % 8) * 1792 + 896) + mobiles[ind_mob].despX;
        int coorY = ((mobiles[ind_mob].bigBlock / 8) * 1792 + 896) + mobiles[ind_mob].despY;
        int posIntro = paintBufferSize;
        for (int i = paintBufferSize - 1; i >= 0; i--) {
            if (orderMobiles(i, (coorX + coorY) >> 8, ind_mob)) {posIntro = i; } 
            else {break;}
        }
        short graphic = mobiles[ind_mob].graphicModel;
        if(mobiles[ind_mob].status == 3){
            graphic = (short) -((mobiles[ind_mob].moveCounter + 1) / 2);
        }
        addToBuffer(2, coorX, coorY, (mobiles[ind_mob].pos_height >> 8), graphic, mobiles[ind_mob].bigBlock, posIntro);
    }
    /**
     * For type 2 enemies only, inserts a kind 7 shadow at the top height of its big block, placed
     * with the shadow pass of orderEnemys.
     */
    private void orderShadowsEnemyMain(int ind_ene) {
        if(enemys[ind_ene].type!=2) return;
        int posIntro = paintBufferSize;
        int coorX = enemys[ind_ene].enemyCoorX;
        int coorY = enemys[ind_ene].enemyCoorY;
        int height_main = getMaxHeight(enemys[ind_ene].bigBlock) >> 8;
        for (int i = paintBufferSize - 1; i >= 0; i--) {
            if (orderEnemys(i, (coorX + coorY) >> 8, ind_ene, height_main, (byte)1)) {
                posIntro = i;
            } else {
                break;
            }
        }
        addToBuffer(7, coorX, coorY, (height_main), 1, enemys[ind_ene].bigBlock, posIntro);
        
    }
    /**
     * All drawing goes through paintScene.
     */
    protected void paint(Graphics g) {
        paintScene(g);
    }
    /**
     * Draws the nine rows of six pre-rendered tiles with scroll and room offsets. Tiles 23 and 65
     * flicker on ticks divisible by their LIGHT_TABLE entry, taken in order of appearance, and
     * tiles 16 and 17 follow the lightning countdown; a flicker draws the companion image at
     * index+1. The screen below the background is filled black.
     */
    private void paintBackground(Graphics g) {
        int lightPos = 0;
        int index = 0;
        for (int i = 0; i < (1 + 8); i++) {
            for (int j = 0; j < 6; j++) {
                byte desp = 0;
                int n_image = map_background[index] & 0x7F;
                if(n_image==23 || n_image==65){
                    if(timerCount % LIGHT_TABLE[lightPos] == 0){
                        desp=1;
                    }
                    lightPos++;
                }
                else if(n_image==16||n_image==17){
                    if(LIGHTNING_TABLE[lightning] == 1) {desp=1;}
                }
                g.drawImage(imagesBackground[currentBackMap[index++] + desp], (j * BLOCK_BACK_SIZE[0]) + offsetBackgroundX + coorScrollX, (i * BLOCK_BACK_SIZE[1]) + offsetBackgroundY + coorScrollY, 20);
            }
        }
        if (screenHeight > (1 + 8) * BLOCK_BACK_SIZE[1] + offsetBackgroundY + coorScrollY) {
            g.setColor(0);
            g.fillRect(0, (1 + 8) * BLOCK_BACK_SIZE[1] + offsetBackgroundY + coorScrollY, screenWidth, screenHeight - ((1 + 8) * BLOCK_BACK_SIZE[1] + offsetBackgroundY + coorScrollY));
        }
    }
    /**
     * Draws each entry by kind with the scroll and foreground offsets. Pieces and global objects
     * use bit 7 for mirroring, are centred on x and raised by BLOCK_FORE_CENTER and their height,
     * and image 24 also records the spark position. Negative frames of mobiles and enemies come
     * from the death image; enemy frames carry 0x40 for mirroring.
     */
    private void paintBuffer(Graphics g){
        int n_image, h, x, y, numfig, mirror;
        for (int i = 0; i < paintBufferSize; i++) {
            switch(paintBuffer[i*6]){
                case 0://franken
                    paintMainCharacter(g, paintBuffer[i * 6 + 4], paintBuffer[i * 6 + 1], paintBuffer[i * 6 + 2], paintBuffer[i * 6 + 3]);
                    break;
                case 1: case 3: //obj foreground png
                    n_image = paintBuffer[i * 6 + 4];
                    h = paintBuffer[i * 6 + 3];
                    x = paintBuffer[i * 6 + 1];
                    y = paintBuffer[i * 6 + 2];
                    numfig=n_image&0x7f;
                    mirror=0;
                    if((n_image&0x80)!=0){ mirror=Sprite.TRANS_MIRROR;}
                    g.drawRegion(imagesForeground[numfig], 0, 0, imagesForeground[numfig].getWidth(), imagesForeground[numfig].getHeight(), mirror, (x - (imagesForeground[numfig].getWidth() >> 1)) + coorScrollX + coorForegroundX, ((y - BLOCK_FORE_CENTER[n_image&0x7f]) + coorScrollY + coorForegroundY) - h, 20);
                    if((n_image&0x7f) == 24){
                        sparksX = x;
                        sparksY = y - h;
                    }
                    break;
                case 2: //enemy y ojos y plataforma mobil
                    n_image = paintBuffer[i * 6 + 4];
                    h = paintBuffer[i * 6 + 3];
                    x = paintBuffer[i * 6 + 1];
                    y = paintBuffer[i * 6 + 2];
                    if(n_image<0){
                        int dat_image = 2+n_image;
                        n_image=DEAD1_ANIM[dat_image][0];
                        doDrawSimpleImage(gameScreen, dead, n_image, (x + DEAD1_ANIM[dat_image][1]) + coorScrollX + coorForegroundX, (y + DEAD1_ANIM[dat_image][2]) + coorScrollY + coorForegroundY - h, 20, 0);
                    }
                    else{
                        numfig=n_image&0x7f;
                        g.drawImage(imagesForeground[numfig], (x - (imagesForeground[numfig].getWidth() >> 1)) + coorScrollX + coorForegroundX, ((y - BLOCK_FORE_CENTER[n_image&0x7f]) + coorScrollY + coorForegroundY) - h, 20);
                    }
                    break;
                case 4: case 5: //fuegomalo
                    n_image = paintBuffer[i * 6 + 4];
                    if(n_image<0){
                        n_image=-n_image;
                        doDrawSimpleImage(gameScreen, dead, n_image, (paintBuffer[i * 6 + 1] - (DEAD_SIZE[n_image << 1] >> 1)) + coorScrollX + coorForegroundX, (paintBuffer[i * 6 + 2] + coorScrollY + coorForegroundY) - paintBuffer[i * 6 + 3],20,0);
                    }
                    else{
                        mirror=0;
                        if((n_image&0x40)!=0){ mirror=Sprite.TRANS_MIRROR;}
                        n_image=n_image&0x3f;
                        doDrawSimpleImage(gameScreen, enemyImage, n_image-2, (paintBuffer[i * 6 + 1] - (ENEMIES_SIZE[(n_image-2) << 1] >> 1)) + coorScrollX + coorForegroundX, (paintBuffer[i * 6 + 2] + coorScrollY + coorForegroundY) - paintBuffer[i * 6 + 3], 20,mirror);
                    }
                    break;
                case 6: // las placas sobre mains
                    n_image = paintBuffer[i * 6 + 4];
                    numfig=n_image&0x7f;
                    g.drawImage(imagesForeground[numfig], paintBuffer[i * 6 + 1] + coorScrollX + coorForegroundX, paintBuffer[i * 6 + 2] + coorScrollY + coorForegroundY, 20);
                    break;
                case 7: //sombras para fincarle el diente a enemies
                    doDrawSimpleImage(gameScreen, shadows, 1, paintBuffer[i * 6 + 1] - ((shadows.size.length==2?shadows.size[0]:shadows.size[4]) >> 1) + coorScrollX + coorForegroundX, paintBuffer[i * 6 + 2]-paintBuffer[i * 6 + 3] - ((shadows.size.length==2?shadows.size[1]:shadows.size[5]) >> 1) + coorScrollY + coorForegroundY, 20, 0);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Draws controls page controlsPage. The page is drawn once, on the tick after entry or a page
     * change, since processControlsMenu resets timerCount. Pages 0 to 3 are a centred title and
     * text lines, 4 to 6 an icon and lines; arrow glyphs show when earlier or later pages exist.
     */
    private void paintControlsMenu(Graphics g){
        int coorY = 32;
        byte page=0;
        // The sum of earlier page lengths is the index of this page's first line in text block 2.
        for(int i=0;i< controlsPage;i++){
            page+=Definitions.INSTRUCTIONS_LENGTH[i];
        }
        if(timerCount==1){
            commonBackground(g, (byte)7, (byte)0, (byte)8, (byte)0, (byte)4, (byte)0);
            if(controlsPage<4){
                printf(getMessageString(page, (byte)2), screenWidth/2, coorY, Graphics.HCENTER);
                for(int i=0;i<Definitions.INSTRUCTIONS_LENGTH[controlsPage]-1;i++){
                    printf(getMessageString((byte)(page+i+1), (byte)2), 4, coorY+10+18*(i+1),Graphics.LEFT);
                }
            }
            else if(controlsPage<7){
                try{
                    g.drawImage(imagesForeground[ICONOS[controlsPage-4]], (screenWidth - imagesForeground[ICONOS[controlsPage-4]].getWidth() >> 1), coorY+8, 20);
                }
                catch (Exception ioe) {}
                for(int i=0;i<Definitions.INSTRUCTIONS_LENGTH[controlsPage];i++){
                    printf(getMessageString((byte)(page+i), (byte)2),4, coorY+4+18*(i+1),Graphics.LEFT);
                }
            }
        }
        if(controlsPage>0 && timerCount>=1){
            printf("^", screenWidth/2, screenHeight-20, Graphics.HCENTER);
        }
        if(controlsPage<(7-1) && timerCount>=1){
            printf("_", screenWidth/2, screenHeight-20+5, Graphics.HCENTER);
        }
    }
    /**
     * Draws a play frame: after a room change only a black screen and the scoreboard; otherwise
     * the scoreboard, then the background and buffer clipped below the 32-pixel top strip, sparks
     * while shaking, the pause box and the sliding message.
     */
    private void paintGame(Graphics g) {
        if(roomBlack!=0){
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            roomBlack=0;
            updateScoreboard=1;
            paintScoreboard(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        paintScoreboard(g);
        g.setClip(0, 32, screenWidth, screenHeight-32);
        if(message != 127){ g.setColor(0); g.fillRect(0, 32, screenWidth, screenHeight-32); }
        paintBackground(g);
        // The buffer clip starts at the background's top edge or at 32, whichever is lower on
        // screen.
        g.setClip(0, ((coorScrollY + offsetBackgroundY)>32)?(coorScrollY + offsetBackgroundY):32, screenWidth, screenHeight-(coorScrollY + offsetBackgroundY));
        paintBuffer(g);
        if (shakeFrank != 0) {
            doDrawSimpleImage(gameScreen, chispasImage, frameSpark, sparksX - ((chispasImage.size.length==2?chispasImage.size[0]:chispasImage.size[frameSpark*4+0]) >> 1) + coorScrollX + coorForegroundX, (sparksY - ((chispasImage.size.length==2?chispasImage.size[1]:chispasImage.size[frameSpark*4+1]) >> 2)) + coorScrollY + coorForegroundY, 20, 0);
        }
        if (activPause != 0) {paintPause(g);}
        if(message != 127){
            showMessage(getMessageString(message, (byte)0), g, 0,(short)screenWidth, coorMessage);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    /**
     * Draws the intro: tiles of frames 2 to 5 in a shifting pattern, every other pixel row lined
     * over, and two title frames that skip some ticks and jitter by random amounts.
     */
    private void paintIntro(Graphics g){
        int turn = timerCount % 4; // 0,1,2,3
        int i, j, coorX, coorY, turnb, row;
        int fac=rndGen(10+5) + 1;
        int movetitle = (timerCount % fac)*2/fac;
        for(i=0,coorY=0;i < (getHeight()/((topgamWindow.size.length==2)?topgamWindow.size[1]:topgamWindow.size[9]) + 1);i++, coorY+=((topgamWindow.size.length==2)?topgamWindow.size[1]:topgamWindow.size[9])){
            // Odd rows start two frames later, and the whole pattern advances one frame per tick.
            turnb = turn + (i%2)*2;
            if(turnb>=4){turnb=0;}
            for(j=0,coorX=0;j < (getWidth()/((topgamWindow.size.length==2)?topgamWindow.size[0]:topgamWindow.size[8]) + 1);j++, coorX+=((topgamWindow.size.length==2)?topgamWindow.size[0]:topgamWindow.size[8])){
                doDrawSimpleImage(gameScreen, topgamWindow, 2 + turnb, coorX,coorY, 20, 0);
                turnb++;
                if(turnb>=4){turnb=0;}
            }
        }
        g.setColor(153,170,0);
        for(row=0;row<(screenHeight/2); row++){ 
            g.fillRect(0, row*2, screenWidth, 1);
        }
        if((timerCount % (30+rndGen(5)) != 0)){
            int x = (screenWidth - topgamWindow.size[0])>>1;
            int y = ((screenHeight)>>1) - (topgamWindow.size[1]>>1);
            doDrawSimpleImage(gameScreen, topgamWindow, 0, x+(rndGen(4)*movetitle),y+(rndGen(3)*movetitle), 20, 0);
        }
        if((timerCount % (20+rndGen(6)) != 0)){
            int x = ((screenWidth - ((topgamWindow.size.length==2)?topgamWindow.size[0]:topgamWindow.size[4])-(screenWidth/10)));
            int y = ((screenHeight)>>1) + (((topgamWindow.size.length==2)?topgamWindow.size[1]:topgamWindow.size[5]));
            doDrawSimpleImage(gameScreen, topgamWindow, 1, x+(rndGen(2)*movetitle),y+(rndGen(1)*movetitle), 20, 0);
        }
    }
    /**
     * Draws the menu strip in the bottom bar. The strip is redrawn only when no key is waiting,
     * with the selected label centred and drawn again over its own background; the soft-key
     * squares turn orange for one frame after such a key.
     */
    private void paintLineMenu(Graphics g){
        int x, y;
        if(timerCount==1){
            timerCount=0;
            paintPresentScreen((byte)0);
            timerCount=1;
        }
        if(timerCount>=1){
            if(keyAction == 0){
                // Strip start: screen centre, back one full copy to reach the middle copy, back by
                // the labels before the selection and half its width, forward by half a '>'.
                totalStringCoorx = (short)(screenWidth / 2);
                for(int i=0;i<Definitions.MENU_LENGTH[whichLineMenu];i++){
                    totalStringCoorx -= lineStringSize[i];
                }
                for(int i=0;i<selectedOption;i++){
                    totalStringCoorx -= lineStringSize[i];
                }
                totalStringCoorx -= lineStringSize[selectedOption] / 2 - stringPixelSize(">") / 2;
                g.setColor(0xFF555555);
                g.fillRect(0, screenHeight - 20, screenWidth, screenHeight - (screenHeight - 20));
                alphabet.palette[0]=4;
                printf(totalString, totalStringCoorx, screenHeight - 20 + 3 + 0,Graphics.LEFT);
                alphabet.palette[0]=3;

                int amount,indStateOption;
                amount=0;
                for(int j=0;j<whichLineMenu;j++){
                    amount+=Definitions.MENU_LENGTH[j];
                }
                indStateOption=0;
                for(int i=0;i<Definitions.MENU_LENGTH.length;i++){
                    indStateOption+=Definitions.MENU_LENGTH[i];
                }
                String inter = new StringBuffer().append("<").append(getMessageString((byte) (amount + selectedOption), (byte)1)).toString();
                if(whichLineMenu==1){
                    if(selectedOption == 0){ inter = new StringBuffer().append(inter).append(getMessageString((byte) (indStateOption+MainClass.instance.sound), (byte) 1)).toString();}
                    if(selectedOption == 1){ inter = new StringBuffer().append(inter).append(getMessageString((byte) (indStateOption+MainClass.instance.vibration), (byte) 1)).toString();}
                    if(selectedOption == 2){ 
                        inter = new StringBuffer().append(inter).append(getMessageString(lang_code, lang_sel, (byte) 0)).toString();
                        inter = new StringBuffer().append(inter).append(">").toString();
                    }
                } 
                x = screenWidth / 2 - lineStringSize[selectedOption] / 2 - stringPixelSize(">") / 2;
                y = screenHeight - 20 + 3 + 0;
                g.setColor(0xFF555555);
                g.fillRect(x, screenHeight - 20, stringPixelSize(inter), screenHeight - (screenHeight - 20));
                printf(inter, x, y,Graphics.LEFT);
            }
            g.setColor(0);
            g.fillRect(0, screenHeight - 20, screenWidth, 1); // linea superior
            g.fillRect(0, screenHeight - 20, 20, screenHeight - (screenHeight - 20));
            if(keyActionCopy==-1 || keyActionCopy==-26){
                g.setColor(0xFFFF7F00);
                g.fillRect(1, screenHeight - 20 + 1, 20 - 2, screenHeight - (screenHeight - 20) - 2);
            }
            g.setColor(0);
            g.fillRect(screenWidth - 20, screenHeight - 20, 20, screenHeight - (screenHeight - 20));
            if(keyActionCopy==-4 || keyActionCopy==-26){
                g.setColor(0xFFFF7F00);
                g.fillRect(screenWidth - 20 + 1, screenHeight - 20 + 1, 20 - 2, screenHeight - (screenHeight - 20) - 2);
            }
            keyActionCopy=0;
            printf(getMessageString((byte) 9, (byte)0), 10, screenHeight - 20+ 3 + 0,Graphics.HCENTER);
            printf(getMessageString((byte) 9, (byte)0), screenWidth - 10,screenHeight - 20 + 3 + 0,Graphics.HCENTER);
            
        }
    }
    /**
     * Loading screen: backdrop and bar frame on entry, then the bar filled by completed steps out
     * of 10.
     */
    private void paintLoading(Graphics g) {
        if (timerCount == 0) {
            paintPresentScreen((byte)0);
            g.setColor(0xFF555555);
            g.fillRect(0, screenHeight - 20, screenWidth, screenHeight - (screenHeight - 20));
            g.setColor(0);
            g.fillRect(0, screenHeight - 20, screenWidth, 1);
        }
        paintLoadingBar(g, 10 - amountFilesToLoad, 10, true);
    }
    /**
     * Fills a red bar to act/max of its width, e.g. act 3 of 10 on a 100-pixel bar fills 30; with
     * tit the loading title is printed to its left.
     */
    private void paintLoadingBar(Graphics g, int act, int max, boolean tit){
        String message;
        int posbarx, sizebarx, posbary, sizebary, actbarx;
        if(tit){
            message = getMessageString((byte) 2, (byte) 0);
            posbarx = stringPixelSize(message)+8;
        }
        else{
            message = "";
            posbarx = 3;
        }
        sizebary = (screenHeight - (screenHeight - 20))>>1;
        sizebarx = (screenWidth - posbarx - 3)-2;
        posbary = (screenHeight - 20)+(sizebary>>1);
        actbarx = (sizebarx * act)/max;
        if(tit){
            alphabet.palette[0]=3;
            printf(message, 4, screenHeight - 20 + 3 + 0,20);
        }
        g.setColor(0);
        g.fillRect(posbarx, posbary, sizebarx+2, sizebary+2);
        g.setColor(0xFFFF0000);
        g.fillRect(posbarx+1, posbary+1, actbarx, sizebary);    
    }
    /**
     * Draws the character at screen x, y raised by height. State 8 draws the DEAD1_ANIM pieces of
     * the current step; state 9 after step 3 shows DEAD2_ANIM frames, two steps each, and two eyes
     * that drift apart and arc up and down (19 pixels high at count 5, back at count 10).
     * Otherwise a shadow at floor height, the second one when over 2000 above it, then the sprite
     * mirrored by facing.
     */
    private void paintMainCharacter(Graphics g, int n_image, int coorX, int coorY, int height) {
        int i, count, frame, incX, incY, shadowHeight;
        if(mainCharState == 8){
            if(animationCount>=animationLimit) return;
            for(i=0;i<DEAD1_ANIM[animationCount].length/3;i++){
                frame = DEAD1_ANIM[animationCount][i*3];
                incX = DEAD1_ANIM[animationCount][i*3 + 1];
                incY = DEAD1_ANIM[animationCount][i*3 + 2];
                doDrawSimpleImage(gameScreen, dead, frame, coorX + incX + coorScrollX + coorForegroundX, coorY + incY + coorScrollY + coorForegroundY - height, 20, 0);
            }
            return;
        }
        else if(mainCharState == 9 && animationCount > 3){
            if(animationCount>=animationLimit) return;
            count = animationCount - 4;
            if(count<6){
                frame = DEAD2_ANIM[(count>>1)*3];
                incX = DEAD2_ANIM[(count>>1)*3+1];
                incY = DEAD2_ANIM[(count>>1)*3+2];
                doDrawSimpleImage(gameScreen, dead, frame, coorX + incX + coorScrollX + coorForegroundX, coorY + incY + coorScrollY + coorForegroundY - height, 20, 0);
            }
            incX = EYES_DEAD[1] - ((count*400)>>8);
            incY = EYES_DEAD[2] - ((count*(2000 - count*200))>>8);
            frame = EYES_DEAD[0];
            doDrawSimpleImage(gameScreen, dead, frame, coorX + incX + coorScrollX + coorForegroundX, coorY + incY + coorScrollY + coorForegroundY - height, 20, 0);
            incX = EYES_DEAD[4] + ((count*400)>>8);
            frame = EYES_DEAD[3];
            doDrawSimpleImage(gameScreen, dead, frame, coorX + incX + coorScrollX + coorForegroundX, coorY + incY + coorScrollY + coorForegroundY - height, 20, 0);
        }
        else{
            shadowHeight = (short) (mainCharFloorHeight >> 8);
            short n_imageShadow = 0;
            if ((mainCharacterHeight - mainCharFloorHeight) > 2000) {
                n_imageShadow++;
            }
            int w, h;
            w = (shadows.size.length==2)?shadows.size[0]:shadows.size[n_imageShadow*4+0]; 
            h = (shadows.size.length==2)?shadows.size[1]:shadows.size[n_imageShadow*4+1];
            doDrawSimpleImage(gameScreen, shadows, n_imageShadow, coorX - (w >> 1) + coorScrollX + coorForegroundX, coorY - shadowHeight + 1 - (h >> 1) + coorScrollY + coorForegroundY, 20, 0);
            int mirror=0;
            if (mainCharDir == 2 || (mainCharDir == 1 && mainCharState!=9)){ mirror=Sprite.TRANS_MIRROR; }
            if (mainCharDir == 2 || (mainCharDir == 3 &&  mainCharState==9)){ mirror=Sprite.TRANS_MIRROR; }
            doDrawSimpleImage(gameScreen, mainCharacter, n_image, coorX - (MAIN_CHAR_SIZE[n_image << 1] >> 1) + coorScrollX + coorForegroundX, (coorY + 3 - MAIN_CHAR_SIZE[(n_image << 1) + 1]) + coorScrollY + coorForegroundY - height, 20, mirror);
        }
    }
    /**
     * Centres a three-row box below the top strip, highlights row commandSelect and prints
     * messages 0, 3 and 1; anchor 17 is TOP|HCENTER.
     */
    private void paintPause(Graphics g) {
        if (activPause != 0) {
            int hset = font.getHeight();
            int hbox = hset + 4;
            int width = 100;
            int x = ((screenWidth - width) >> 1);
            int coorY = (((screenHeight - 32- (hbox * 3)) >> 1)+32);
            g.setColor(0);
            g.fillRect(x - 1, coorY - 1, width + 2, (hbox * 3) + 2);
            g.setColor(0xFF555555);
            g.fillRect(x, coorY, width, hbox * 3);
            g.setColor(0xFFFF7F00);
            g.fillRect(x, coorY + (commandSelect * hbox), width, hbox);
            g.setFont(font);
            g.setColor(0xFFFFFFFF);
            g.drawString(getMessageString((byte) 0, (byte) 0), screenWidth / 2, coorY + 2, 17);
            g.drawString(getMessageString((byte) 3, (byte) 0), screenWidth / 2, coorY + 2 + hbox, 17);
            g.drawString(getMessageString((byte) 1, (byte) 0), screenWidth / 2, coorY + 2 + hbox + hbox, 17);
        }
    }
    private void paintPresentScreen(byte whatScreen) {
        doDrawSimpleImage(gameScreen, screens, whatScreen, 0, 0, 20, 0);
    }
    private void paintPressAnyKey(Graphics g, Graphics dg){
        g.setColor(0xFF555555);
        g.fillRect(0, screenHeight - 20, screenWidth, screenHeight - (screenHeight - 20));
        g.setColor(0);
        g.fillRect(0, screenHeight - 20, screenWidth, 1);
        printf(getMessageString((byte) 10, (byte) 0),(screenWidth>>1) ,screenHeight - (20 - 3), Graphics.HCENTER);
    }
    /**
     * Stores the current Graphics for helpers and calls the painter of the current state; other
     * states draw nothing.
     */
    private synchronized void paintScene(Graphics g) {
        g.setClip(0,0,screenWidth, screenHeight);
        gameScreen = g;
        if (gameState == 6) {
            paintIntro(g);
        } else if (gameState == 2) {
            paintLoading(g);
        } 
        else if (gameState == 1) {
            paintLineMenu(g);
        }
        else if (gameState == 9) {
            paintControlsMenu(g);
        }
        else if (gameState == 7) {
            paintWinGame(g);
        }
        else if (gameState == 4) {
            paintGame(g);
        }
    }
    /**
     * Redraws the top strip only when updateScoreboard is set: one mface per remaining life at x
     * 75, 56 and 37, filling from the right, and the two bag slots in their clipped boxes. A blink
     * countdown forces a redraw every fourth tick and hides the flashing slot on even counts.
     */
    private void paintScoreboard(Graphics g) {
        byte which = (byte) (blinkScoreboard & 1);
        byte timer = (byte) (blinkScoreboard >> 1);
        byte paint = 1;
        if (timer != 0 && (timerCount % 4) == 0) {
            updateScoreboard = 1;
            timer--;
            blinkScoreboard = (byte) (which | (timer << 1));
        }
        if (updateScoreboard == 0) {
            return;
        }
        g.setColor(0);
        // Clears the whole screen; paintGame draws the play area afterwards.
        g.fillRect(0, 0, screenWidth, screenHeight);
        gameScreen.drawImage(marcador, 0, 0, 20);
        int x = 37;
        for (int i = 3; i > 0; i--) {
            if (i <= life) {gameScreen.drawImage(mface, x, 8, 20);}
            x += 19;
        }
        g.setClip(3, 3, 24, 26);
        int numfig;
        if (mainCharacterBag[0] != 32767) {
            if (timer != 0 && (which == 0 && (timer % 2) == 0)) {
                paint = 0;
            }
            if (paint == 1) {
                numfig = (global[mainCharacterBag[0]].graphicModel)&0x7f;
                g.drawImage(imagesForeground[numfig], 15 - (imagesForeground[numfig].getWidth() >> 1), 16 - (imagesForeground[numfig].getHeight() >> 1), 20);
            }
        }
        g.setClip(97, 3, 32, 26);
        paint = 1;
        if (mainCharacterBag[1] != 32767) {
            if (timer != 0 && (which == 1 && (timer % 2) == 0)) {
                paint = 0;
            }
            if (paint == 1) {
                numfig=(global[mainCharacterBag[1]].graphicModel)&0x7f;
                g.drawImage(imagesForeground[numfig], 113 - (imagesForeground[numfig].getWidth() >> 1), 16 - (imagesForeground[numfig].getHeight() >> 1), 20);
            }
        }
        updateScoreboard = 0;
    }
    private void paintWinGame(Graphics g){
        paintPresentScreen((byte)1);
        paintPressAnyKey(g, gameScreen);
    }
    /**
     * Plays only with sound enabled and the game not paused.
     */
    private void playSound(String son){
        if( MainClass.instance.sound == 1 && activPause == 0){
            MainClass.sonidoPlay(son);
        }
    }
    /**
     * Vibrates if vibration is enabled and
     * the previous vibration has finished
     **/
    public void playVibration(int time){
        if (MainClass.instance.vibration == 1 && activPause == 0) {
            // if vibrate time is delay,
            // not vibrate again
            if (System.currentTimeMillis() - vibTimer < (vibMs + 50)) {
                return;
            }
            // Vibrations last at least 150 ms; the device is asked for 1000 ms and
            // processVibration stops it once time has passed.
            if (time < 150) {
                time = 150;
            }
            try {
                vibTimer = System.currentTimeMillis();
                vibMs = time;
                Display.getDisplay(MainClass.instance).vibrate(1000);
            } 
            catch(IllegalStateException ex) {
                vibMs = 0;
                Display.getDisplay(MainClass.instance).vibrate(0);
            }
        }
    }
    /**
     * Start time and length of the running vibration; vibMs 0 means none.
     */
    static long vibTimer = 0; // for not vibrate again
    static int vibMs = 0;  // ms vibrate 
    /**
     * Draws s with the bitmap alphabet, one glyph per character counted from code 32, advancing by
     * ALPH_OFFSET. RIGHT and HCENTER anchors shift x by the whole or half pixel width. palette[0]
     * set to 4 selects the alphabet's second image for highlighted text.
     */
    private void printf(String s, int x, int y, int anchor){
        byte[] data = s.getBytes();
        convertAccents(data);
        int pixelLength = stringPixelSize(s);
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) == Graphics.RIGHT) { x-=pixelLength; }
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) == Graphics.HCENTER) { x-=pixelLength/2; }
        for(int i = 0; i< s.length(); i++){
            if(x > -10 || x < screenWidth){
                if(alphabet.palette[0]==4){
                    doDrawSimpleImagePal(gameScreen, alphabet, (data[i]&0xff) - 32, 1, x, y, 20, 0);
                }
                else{
                    doDrawSimpleImagePal(gameScreen, alphabet, (data[i]&0xff) - 32, 0, x, y, 20, 0);
                }
            }
            x += ALPH_OFFSET[(data[i]&0xff) - 32];
        }
    }
    /**
     * Writes object record i into the four quarters of its big block: image in the low byte (table
     * value +1, so 0 stays empty; 127 means no image), type in the high byte, and level in slot
     * 1's high or slot 2's low byte of the level word. Slot 2 is used when slot 1 is taken, kept
     * in posPiece and rolPiece for later handlers. Quarter heights only grow, to the piece's
     * corner heights, or to its base level when heightOrData is 1.
     */
    private void processBlock(int i, byte heightOrData) {
        short n_image = calcuIndex(i);
        int index = (map_floor_raw[i * 3 + 1] / 8 * (8 + 8) + (map_floor_raw[i * 3 + 1] % 8)) * 2;
        posPiece = 1;
        rolPiece = 8;
        if (currentFloorMap[index * 5 + posPiece] != 0 ) { 
            posPiece = 2;
            rolPiece = 0;
        }
        if(element_floor_table[n_image * 4 + 1] != 127){
            short whatImage = (short)(element_floor_table[n_image * 4 + 1] + 1);
            whatImage &= 0xFF; 
            currentFloorMap[index * 5 + posPiece] = whatImage;
            currentFloorMap[(index + 1) * 5 + posPiece] = whatImage;
            currentFloorMap[(index + (8 * 2)) * 5 + posPiece] = whatImage;
            currentFloorMap[(index + 1 + (8 * 2)) * 5 + posPiece] = whatImage;
        }
        short type = (short)(element_floor_table[n_image * 4] << 8);
        currentFloorMap[index * 5 + posPiece] |= type; 
        currentFloorMap[(index + 1) * 5 + posPiece] |= type;
        currentFloorMap[(index + (8 * 2)) * 5 + posPiece] |= type;
        currentFloorMap[(index + 1 + (8 * 2)) * 5 + posPiece] |= type;
        // para elementos a distinto nivel
        short pos_height = (short) ((map_floor_raw[i * 3 + 2] >> 4) & 0xF);
        currentFloorMap[index * 5 + 3] |= (short)(pos_height << rolPiece);
        currentFloorMap[(index + 1) * 5 + 3] |= (short)(pos_height << rolPiece);
        currentFloorMap[(index + (8 * 2)) * 5 + 3] |= (short)(pos_height << rolPiece);
        currentFloorMap[(index + 1 + (8 * 2)) * 5 + 3] |= (short)(pos_height << rolPiece);
        short height1 = (short)(896 * ((element_floor_table[n_image * 4 + 2] >> 4) & 0xF) + (pos_height * 896));
        short height2 = (short)(896 * (element_floor_table[n_image * 4 + 2] & 0xF) + (pos_height * 896));
        short height3 = (short)(896 * ((element_floor_table[n_image * 4 + 3] >> 4 ) & 0xF) + (pos_height * 896));
        short height4 = (short) (896 * (element_floor_table[n_image * 4 + 3] & 0xF) + (pos_height * 896));
        if(heightOrData==1){
            height1 = (short)(pos_height * 896);
            height2 = (short)(pos_height * 896);
            height3 = (short)(pos_height * 896);
            height4 = (short)(pos_height * 896);
        }
        if (currentFloorMap[index * 5] < height1) {
            currentFloorMap[index * 5] = height1;
        }
        if (currentFloorMap[(index + 1) * 5] < height2) {
            currentFloorMap[(index + 1) * 5] = height2;
        }
        if (currentFloorMap[(index + (8 * 2)) * 5] < height3) {
            currentFloorMap[(index + (8 * 2)) * 5] = height3;
        }
        if (currentFloorMap[(index + 1 + (8 * 2)) * 5] < height4) {
            currentFloorMap[(index + 1 + (8 * 2)) * 5] = height4;
        }
    }
    /**
     * Sets the broken-box data to 12, intact, in the slot processBlock chose.
     */
    private void processBrokenBlock(int i){
        int index = (map_floor_raw[i * 3 + 1] / 8 * (8 + 8) + (map_floor_raw[i * 3 + 1] % 8)) * 2;
        int data=12;
        currentFloorMap[index * 5 + 4] |= (short)(data << rolPiece);
        currentFloorMap[(index + 1) * 5 + 4] |= (short)(data << rolPiece);
        currentFloorMap[(index + (8 * 2)) * 5 + 4] |= (short)(data << rolPiece);
        currentFloorMap[(index + 1 + (8 * 2)) * 5 + 4] |= (short)(data << rolPiece);
    }
    /**
     * Stores the element's data minus one in the chosen slot: a button number, or for a bridge its
     * button in the low nibble and the state it needs in the high nibble.
     */
    private void processButtonBridge(int i) {
        short n_image = calcuIndex(i);
        int index = (map_floor_raw[i * 3 + 1] / 8 * (8 + 8) + (map_floor_raw[i * 3 + 1] % 8)) * 2;
        int data = element_floor_table[n_image * 4 + 2]-1;
        currentFloorMap[index * 5 + 4] |= (short)(data << rolPiece); 
        currentFloorMap[(index + 1) * 5 + 4] |= (short)(data << rolPiece);
        currentFloorMap[(index + (8 * 2)) * 5 + 4] |= (short)(data << rolPiece);
        currentFloorMap[(index + 1 + (8 * 2)) * 5 + 4] |= (short)(data << rolPiece);
    }
    /**
     * Soft key -4 returns to the main menu; up and down change the page within 0 to 6 and reset
     * timerCount so the new page is drawn.
     */
    private void processControlsMenu(){
        if (this.keyAction == -4) { //de los softkeys se sale
            newGameState = 1;
            subMenu=0; 
            keyAction=0;
        }
        else if(this.keyAction == KEY_NUM2 && controlsPage != 0){
            controlsPage--;
            keyAction=0;
            timerCount=0;
        }
        else if(this.keyAction == KEY_NUM8 && controlsPage < 6){
            controlsPage++; 
            keyAction=0;
            timerCount=0;
        }
    }
    /**
     * Writes a door record: each quarter flagged in bits 7 to 4 of the element's fourth byte
     * becomes a door cell (type 1) at the record's level with its door number and link, and the
     * others become walls at 32767. The link is target room<<8 | door, or -(j+1) when the door is
     * entry j of doorClosedTable, so its open state is read there. Bit 0 picks vertical door
     * numbering.
     */
    private void processDoor(int i) {
        short n_image = calcuIndex(i);
        short type = element_floor_table[n_image * 4];
        short conexionRoom = element_floor_table[n_image * 4 + 1];
        byte conexionDoor = (byte) (element_floor_table[n_image * 4 + 2] & 0x7F);
        short conexion = (short) ((conexionRoom << 8) | conexionDoor);
        for (int j = 0; j < 20; j++) {
            if (doorClosedTable[j * 3] == 127) {
                break;
            } 
            else if (doorClosedTable[j * 3] == type && doorClosedTable[j * 3 + 1] == conexionRoom && (doorClosedTable[j * 3 + 2] & 0x7F) == conexionDoor) {
                conexion = (short) -(j+1);
                break;
            }
        }
        int index = (map_floor_raw[i * 3 + 1] / 8 * (8 + 8) + (map_floor_raw[i * 3 + 1] % 8)) * 2;
        short exitHeight = (short) (896 * ((map_floor_raw[i * 3 + 2] >> 4) & 0xF));
        byte doorNumber = DOOR_POSITION_H[map_floor_raw[i * 3 + 1]];
        if ((element_floor_table[n_image * 4 + 3] & 1) != 0) { 
            doorNumber = DOOR_POSITION_V[map_floor_raw[i * 3 + 1]];
        }
        if ((element_floor_table[n_image * 4 + 3] & 0x80) != 0) {
            currentFloorMap[index * 5] = exitHeight;
            currentFloorMap[index * 5 + 1] = (short) (type << 8);
            currentFloorMap[index * 5 + 3] = doorNumber;
            currentFloorMap[index * 5 + 4] = conexion;
        } 
        else {
            currentFloorMap[index * 5] = 32767;
            currentFloorMap[index * 5 + 1] = 512;
        }
        if ((element_floor_table[n_image * 4 + 3] & 0x40) != 0) {
            currentFloorMap[(index + 1) * 5] = exitHeight; 
            currentFloorMap[(index + 1) * 5 + 1] = (short) (type << 8);
            currentFloorMap[(index + 1) * 5 + 3] = doorNumber;
            currentFloorMap[(index + 1) * 5 + 4] = conexion;
        } 
        else{
            currentFloorMap[(index + 1) * 5] = 32767;
            currentFloorMap[(index + 1) * 5 + 1] = 512;
        }
        if ((element_floor_table[n_image * 4 + 3] & 0x20) != 0) {
            currentFloorMap[(index + (8 * 2)) * 5] = exitHeight;
            currentFloorMap[(index + (8 * 2)) * 5 + 1] = (short) (type << 8);
            currentFloorMap[(index + (8 * 2)) * 5 + 3] = doorNumber;
            currentFloorMap[(index + (8 * 2)) * 5 + 4] = conexion;
        }
        else{
            currentFloorMap[(index + (8 * 2)) * 5] = 32767;
            currentFloorMap[(index + (8 * 2)) * 5 + 1] = 512;
        }
        if ((element_floor_table[n_image * 4 + 3] & 0x10) != 0) {
            currentFloorMap[(index + 1 + (8 * 2)) * 5] = exitHeight;
            currentFloorMap[(index + 1 + (8 * 2)) * 5 + 1] = (short) (type << 8);
            currentFloorMap[(index + 1 + (8 * 2)) * 5 + 3] = doorNumber;
            currentFloorMap[(index + 1 + (8 * 2)) * 5 + 4] = conexion;
        }
        else{
            currentFloorMap[(index + 1 + (8 * 2)) * 5] = 32767;
            currentFloorMap[(index + 1 + (8 * 2)) * 5 + 1] = 512;
        }
    }
    /**
     * Spawns an enemy of the element's type tied to record i.
     */
    private void processEnemy(int i){
        short n_image = calcuIndex(i);
        genEnemy(element_floor_table[n_image * 4 + 1], (short)i);
    }
    /**
     * Runs one play tick. Normally room setup, input, background, pieces, enemies, animation,
     * global objects, movement, mobiles and draw order run in that order, or play restarts from
     * the checkpoint when lives ran out. In the end scene input is ignored and endScene counts
     * ticks: 1 moves to room 32 door 12, 21 to 39 shake with sparks, 45 to 54 step the part
     * animation, 55 shows message 17, and after 65 the win screen follows.
     */
    private void processGame() {
        if (gameState == 4) {
            if (endScene != 0) {
                if(endScene == 1){
                newRoom = 32;
                newDoor = 12;
                roomBlack=1;
                frameSpark=0;
                }
                else if(endScene == 3){
                    playSound(melodyMonster);
                }
                initRoomMap();
                moveForeground();
                moveMainCharacter();
                orderBuffer();
                endScene++;
                shakeFrank = 0;
                if(endScene > 20 && endScene < 40){
                    shakeFrank = 1;
                    if(timerCount%2 == 0) frameSpark++;
                    if(frameSpark == 3) frameSpark = 0;
                }
                
                else if (endScene >= (45) && endScene < (55)) {
                    frameAnimationFrank = (byte) (endScene - 45);
                    for(int i=0; i<6;i++){
                        frankParts[i] = FRANK_PARTS_FRAMES[FRANK_ANIMATION[frameAnimationFrank]][i];
                    }
                    return;
                }
                else if(endScene == 55){
                    message = 17; 
                }
                else if(endScene > (65)){ 
                    endScene=0;
                    newGameState = 7;
                } 
            } 
            else {
                if (life <= 0 && currentRoom == 32767) {
                    initGame();
                    return;
                }
                initRoomMap();
                processKey();
                moveBackground();
                moveForeground();
                moveEnemys();
                animMainCharacter();
                moveGlobalObjects();
                moveMainCharacter();
                moveMobileObjects();
                orderBuffer();
            }
        }
    }
    /**
     * Adds the draw entry for one piece slot of big block (i, j), or updates the map instead.
     * Doors and walls get no entry. A pressed button shows its next image; type 19 sinks and type
     * 18 switches image in the end scene; a bridge whose button state is wrong drops the floor to
     * terrain and is not drawn, otherwise its floor includes resting mobiles; a crumbling box
     * counts down.
     */
    private void processImage(int index, int i, int j, int whichObject) {
        // rol is 8 for slot 1 and 0 for slot 2, selecting that slot's byte of the level and data
        // words.
        int rol = (8 - (8 * whichObject));
        short n_image = currentFloorMap[index * 5 + 1 + whichObject];
        int bigBlock = i * 8 + j;
        short type = (byte)((n_image >> 8) & 0xFF);
        if (n_image != 0 && type != 1 && type != 2) { // carga de la imagen
            n_image &= 0xFF;
            n_image--;
            short height = (short) ((currentFloorMap[index * 5 + 3] >> rol) & 0xFF);
            height *= 896;
            if (type == 10) {
                if (buttonCurrentStatus[(currentFloorMap[index * 5 + 4] >> rol) & 0xFF] != 0) {n_image++;}
            } 
            else if (type == 19) { // se hunde durante la escena final
                if (endScene > 1) {
                    int desv = endScene;
                    if(desv > 15) desv = 15;
                    // Sinks up to 15 steps of 256 units, one per end-scene tick.
                    height -= (desv << 8);
                    paintBufferSizeBack = -1;
                }
            }
            else if (type == 18) { // cambia de imagen durante la escena final
                if (endScene != 0) {
                    n_image++;
                    paintBufferSizeBack = -1;
                }
            } 
            else if(type == 11) { //puente movible
                int n_button = ((currentFloorMap[index * 5 + 4] >> rol) & 0xF);
                int status = ((currentFloorMap[index * 5 + 4] >> rol) >> 4);
                if (currentRoom == 52) {
                    n_button = 0;
                    status = 1;
                }
                short floorHeight = height;
                if(buttonCurrentStatus[n_button] != status) { //interruptor
                    floorHeight = (short) getFloorHeight(bigBlock);
                    updateMapHeight(index, floorHeight);
                    updateMobileHeight(index, bigBlock, floorHeight);
                    return;
                }
                updateMobileHeight(index, bigBlock, height);
                for (int l = 0; l < amountMobileObjects; l++) {
                    if (mobiles[l].activeMobile != 0 && (bigBlock == mobiles[l].bigBlock && mobiles[l].onTop == 0 && mobiles[l].pos_height <= height)) {
                        floorHeight += (mobiles[l].height * 896);
                    }
                }
                updateMapHeight(index, floorHeight);
            } 
            else if(type == 12) { //caja rota
                int status = 0;
                status = (currentFloorMap[index * 5 + 4] >> rol);
                // From 11 the countdown shows the box down to 4, the alternate image at 3 and 2,
                // nothing at 1, and at 0 clears the slot in all four quarters and resets the
                // floor.
                if(status < 12){
                    status-=1;
                    currentFloorMap[index * 5 + 4] = (short) (status << rol);
                    if(status == 0){
                        currentFloorMap[index * 5 + 1 + whichObject] = 0;
                        currentFloorMap[index * 5 + 1 + whichObject + (1) * 5] = 0;
                        currentFloorMap[index * 5 + 1 + whichObject + (8 * 2) * 5] = 0;
                        currentFloorMap[index * 5 + 1 + whichObject + (1 + (8 * 2)) * 5] = 0;
                        short floorHeight = (short) getFloorHeight(bigBlock);
                        updateMapHeight(index, floorHeight);
                        updateMobileHeight(index, bigBlock, floorHeight);
                        return;
                    }
                    else if(status < 2) return; //del todo rota no se pinta
                    else if(status < 4) {n_image++; paintBufferSizeBack=-1;}
                }
            }
            int coorX = (j * 1792 + 896);
            int coorY = (i * 1792 + 896);
            paintBuffer[paintBufferSize * 6] = 1;
            paintBuffer[paintBufferSize * 6 + 1] = (coorX - coorY) >> 7;
            paintBuffer[paintBufferSize * 6 + 2] = (coorX + coorY) >> 8;
            paintBuffer[paintBufferSize * 6 + 3] = height >> 8;
            paintBuffer[paintBufferSize * 6 + 4] = n_image;
            paintBuffer[paintBufferSize * 6 + 5] = bigBlock;
            paintBufferSize++;
        }
    }
    /**
     * Turns the pending key into character actions, unless he is jumping or dying. Directions turn
     * him and run, and keep acting while held; jump and action are consumed. With no key he
     * stands.
     */
    private void processKey() {
        short conexionRoom;
        byte conexionDoor;
        if (mainCharState == 5) {
            return;
        }
        if (mainCharState == 8 || mainCharState == 9) {
            keyAction = 0;
            return;
        }
        int mainCharDirBack = mainCharDir;
        if(keyAction == KEY_NUM4){
            mainCharDir = 1; // izquierda
            initMoveRun(mainCharDirBack);
        }
        else if(keyAction == KEY_NUM6){
            mainCharDir = 2; // derecha
            initMoveRun(mainCharDirBack);
        }
        else if(keyAction == KEY_NUM2){
            mainCharDir = 3; // arriba
            initMoveRun(mainCharDirBack);
            
        }
        else if(keyAction == KEY_NUM8){ 
            mainCharDir = 4; // abajo
            initMoveRun(mainCharDirBack);
        }
        else if (this.keyAction == KEY_NUM5) { // salto
            // A jump needs footing: on the floor, not under a piece, and not carrying a type 15
            // object, which shows message 5 instead.
            if (mainCharState != 5 && mainCharInFloor == 1 && mainCharOnTop != 0) {
                if(mainCharacterBag[0] != 32767 && global[mainCharacterBag[0]].type == 15) {
                    message = 5;  
                    playSound(melodyFailure);
                } else {
                    waitToReturnFloor = 15-1;
                    mainCharInFloor = 0;
                    mainCharState = 5; 
                    initAnimation((byte)127);
                }
            }
            this.keyAction = 0;
        } // termina si es salto
        else if (this.keyAction == KEY_NUM0) { // accion -- abrir puerta --
                // desp is the small block ahead, despB the big block ahead, and despC the
                // small-block step to either side.
                int desp = 1, despB = 1, despC= 16;
                if (mainCharDir == 4) {
                    desp = 16; despB=8; despC= 1;
                } else if (mainCharDir == 1) {
                    desp = -1; despB=-1;
                } else if (mainCharDir == 3) {
                    desp = -16; despB=-8; despC= 1;
                }
                int blockType = getFloorType(mainCharacterHeight, mainCharSmallBlock,0);
                int blockType1 = getFloorType(mainCharacterHeight, mainCharSmallBlock + despC,0);
                int blockType2 = getFloorType(mainCharacterHeight, mainCharSmallBlock - despC,0);
                // A type 18 piece under or beside the character starts the end scene.
                if ((blockType == 18 || blockType1 == 18|| blockType2 == 18) && endScene == 0) {
                    endScene = 1;
                    message = 16;
                    playSound(melodySuccess);
                    return;
                }
                blockType = getFloorType(mainCharacterHeight, mainCharSmallBlock + desp,0);
                int globalType = -1;
                if (mainCharacterBag[0] != 32767) {
                    globalType = global[mainCharacterBag[0]].type;
                }
                if (blockType == 1) { //puerta
                    byte open_close;
                    conexionRoom = (short) ((currentFloorMap[(mainCharSmallBlock + desp) * 5 + 4] >> 8) & 0xFF);
                    conexionDoor = (byte) (currentFloorMap[(mainCharSmallBlock + desp) * 5 + 4] & 0x7F);
                    open_close = (byte) (currentFloorMap[(mainCharSmallBlock + desp) * 5 + 4] & 0x80);
                    short ind = (short) -(currentFloorMap[(mainCharSmallBlock + desp) * 5 + 4] + 1);
                    if ((currentFloorMap[(mainCharSmallBlock + desp) * 5 + 4] & 0x8000) != 0) {
                        conexionRoom = doorClosedTable[ind * 3 + 1];
                        conexionDoor = (byte) (doorClosedTable[ind * 3 + 2] & 0x7F);
                        open_close = (byte) ((doorClosedTable[ind * 3 + 2] >> 7) & 0x01);
                    }
                    // A carried type 8 object opens a closed door whose target equals its data0
                    // (room) and data1 (door): the entry is cleared, the background updated, the
                    // object used up, and any listed door whose target is this room and the facing
                    // door's number minus one opened too; the checkpoint moves to the far side.
                    if(globalType==8){ // si cogio la tarjeta magnetica
                        if (open_close != 0) {
                            if (global[mainCharacterBag[0]].data0 == conexionRoom && global[mainCharacterBag[0]].data1 == conexionDoor) { //es la misma puerta
                                doorClosedTable[ind * 3 + 2] &= 0x7F; //Abrimos
                                modifyBackground();
                                mainCharacterBag[0] = 32767;
                                updateScoreboard = 1;
                                byte doorNumber = DOOR_POSITION_H[mainCharBigBlock + despB];
                                if(mainCharDir==3 || mainCharDir==4){
                                    doorNumber = DOOR_POSITION_V[mainCharBigBlock + despB];
                                }
                                for (int m = 0; m < 20; m++) {
                                    if (doorClosedTable[m * 3] != 127 && doorClosedTable[m * 3 + 1] == currentRoom && (doorClosedTable[m * 3 + 2] & 0x7F) == doorNumber - 1) {
                                        doorClosedTable[m * 3 + 2] &= 0x7F; //info global de la puerta abierta
                                        break;
                                    }
                                }
                                message = 15;
                                saveBag();
                                saveCheckPoint(conexionRoom, conexionDoor);
                                playSound(melodySuccess);
                            } else {
                                message = 12;
                                playSound(melodyFailure);
                            }
                        }
                    }
                    else if(open_close!=0) { //si la puerta esta cerrada y no se tiene tarjeta
                        message = 11;
                        playSound(melodyFailure);
                    }
                } 
                else if (globalType == 15){ //si tiene una caja
                    // A carried type 15 object is set down on a button ahead or underfoot, taking
                    // the first free room-list entry or a new one at the end, and pick-up is
                    // blocked on this block.
                    blockType2 = getFloorType(mainCharacterHeight, mainCharSmallBlock, 0);
                    if (blockType != 10){ desp=0;}
                    if (blockType == 10 || blockType2 == 10){ //soltar sobre el boton
                        global[mainCharacterBag[0]].releaseGlobal((short)(mainCharSmallBlock + desp), (short)mainCharacterHeight, currentRoom);
                        int i=0;
                        for (i = 0; i < amountGlobalRoom; i++) {
                            if (indexGlobalTable[i] == 32767) {
                                indexGlobalTable[i] = mainCharacterBag[0];
                                break;
                            }
                        }
                        if (i == amountGlobalRoom) {
                            indexGlobalTable[i] = mainCharacterBag[0];
                            amountGlobalRoom++;
                        }
                        mainCharacterBag[0] = 32767;
                        updateScoreboard = 1;
                        releaseGlobalIndicator = mainCharBigBlock;
                        playSound(melodySuccess);
                    }
                }
                else if (globalType == 16) { //caja fuerte digamos 
                    // A carried type 16 object removes a type 17 object in or just ahead of his
                    // block within 1792 height; standing inside it sends him back to the block he
                    // came from. If it sat on exit stairs, the carried object is used up and a
                    // checkpoint saved.
                    for (int i = 0; i < amountGlobalRoom; i++) {
                        if (indexGlobalTable[i] != 32767) {
                            if (mainCharBigBlock == global[indexGlobalTable[i]].bigBlock && (global[indexGlobalTable[i]].pos_height - mainCharacterHeight) <= 1792) { 
                                if (global[indexGlobalTable[i]].type == 17) { //caja normal?
                                    mainCharacterCoorX = ((mainCharBigBlockReturn % 8) * 1792 + 896);
                                    mainCharacterCoorY = ((mainCharBigBlockReturn / 8) * 1792 + 896);
                                    mainCharacterHeight = getFloorHeight(mainCharBigBlockReturn);
                                    global[indexGlobalTable[i]].defuseGlobalObject();
                                    int bType = getFloorType(global[indexGlobalTable[i]].pos_height,global[indexGlobalTable[i]].smallBlock ,0);
                                    if(bType == 3){ //si el objetillo este sobre escalera de salida
                                        mainCharacterBag[0] = 32767;
                                        updateScoreboard = 1;
                                        message = 15;
                                        saveBag();
                                        saveCheckPoint(newRoom, newDoor);
                                        playSound(melodySuccess);
                                    }
                                    indexGlobalTable[i] = 32767;
                                    break;
                                }
                            } 
                            else if (mainCharBigBlock + despB == global[indexGlobalTable[i]].bigBlock && (global[indexGlobalTable[i]].pos_height - mainCharacterHeight) <= 1792) { // si caja fuerte esta delante del tio
                                if (global[indexGlobalTable[i]].type == 17) {
                                    global[indexGlobalTable[i]].defuseGlobalObject();
                                    int bType = getFloorType(global[indexGlobalTable[i]].pos_height,global[indexGlobalTable[i]].smallBlock ,0);
                                    if(bType == 3){ //si el objetillo este sobre escalera de salida
                                        mainCharacterBag[0] = 32767;
                                        updateScoreboard = 1;
                                        message = 15;
                                        saveBag();
                                        saveCheckPoint(newRoom, newDoor);
                                        playSound(melodySuccess);
                                    }
                                    indexGlobalTable[i] = 32767;
                                    break;
                                }
                            }
                        }
                    }
                }
                // With empty hands, a type 17 object nearby shows message 13.
                if (mainCharacterBag[0] == 32767) { // si has intentado --cojear-- con algo 
                    for (int i = 0; i < amountGlobalRoom; i++) {
                        if (indexGlobalTable[i] != 32767) {
                            if (((mainCharBigBlock + despB == global[indexGlobalTable[i]].bigBlock) || (mainCharBigBlock == global[indexGlobalTable[i]].bigBlock)) && (global[indexGlobalTable[i]].pos_height - mainCharacterHeight) <= 1792) {
                                if (global[indexGlobalTable[i]].type == 17) { 
                                    message = 13;
                                    playSound(melodyFailure);
                                }
                            }
                        }
                    }
                }
                // In room 32 a carried part is installed; message 15 unless all six are now
                // present, then message 6 and global 0 goes into slot 0 with data0 and data1, the
                // fields the door check compares, set to 58 and 28.
                if (mainCharacterBag[1] != 32767 && currentRoom == 32) { // si se tiene una parte y esta en el laboratorio
                    frankParts[global[mainCharacterBag[1]].data0] = FRANK_PARTS_FRAMES[0][global[mainCharacterBag[1]].data0];
                    mainCharacterBag[1] = 32767;
                    message = 6;
                    for (int i = 0; i < 6; i++) {
                        if (frankParts[i] == 127) { // si no parte lleva
                            message = 15;
                            break;
                        }
                    }
                    if(message == 6){
                        mainCharacterBag[0] = 0;
                        global[mainCharacterBag[0]].data0 = 58;
                        global[mainCharacterBag[0]].data1 = 28;
                    }
                    updateScoreboard = 1;
                    blinkScoreboard = 7 << 1;
                    saveBag();
                    saveCheckPoint(newRoom, newDoor);
                    playSound(melodySuccess);
                }
                keyAction = 0;
            } 
        else if (this.keyAction == 0 && mainCharState != 7 && mainCharState != 5) {   
            mainCharState = 7; // etar parao
            initAnimation((byte)127);
        }
    }
    /**
     * Acts on the menu line. A soft key selects: on the main line controls, continue, options,
     * quit or new game; on the options line it toggles sound or vibration, moves to the next
     * enabled language, or saves settings and goes back. Left or up and right or down move the
     * selection with wrap and shift the strip by the label passed.
     */
    private void processLineMenu() {
        if(keyAction == -1 || keyAction == -4 || keyAction == -26){
            if (whichLineMenu == 0) { // menu principal
                if (selectedOption == 0) { //controles
                    newGameState = 9;
                } 
                else if (selectedOption == 1) { //continuar
                    newGameState = 127;
                } 
                else if(selectedOption==2){
                    newGameState = 1; subMenu=1;
                }
                else if (selectedOption == 3) { //salir
                    MainClass.quitApp(); 
                }
                else if (selectedOption == 4) { //nueva partida
                    initTo0();
                    loadAndGenerateGlobalObjects();
                    saveCheckPoint(newRoom, newDoor);
                    newGameState = 127;
                }
            } else if (whichLineMenu == 1) { // menu sonido/vibracion/idioma
                if(selectedOption==0){
                    // (~x)&1 flips 0 and 1.
                    MainClass.instance.sound = (byte)((~MainClass.instance.sound)&0x01);
                    initLineMenu((byte)127);
                }
                else if(selectedOption==1){
                    MainClass.instance.vibration = (byte)((~MainClass.instance.vibration)&0x01);
                    initLineMenu((byte)127);
                }
                else if (selectedOption == 2) {
                    do{
                        lang_sel++;
                        lang_sel%=6;
                    }
                    while(lang_enabled[lang_sel] != 1);
                    loadLanguageInfo();
                    initLineMenu((byte)127);
                }
                else {
                    MainClass.instance.saveScore((byte) 0);
                    newGameState = 1; subMenu=0;
                }
            }
            keyAction = 0;
        } 
        else if(keyAction == KEY_NUM4 || keyAction == KEY_NUM2){
            selectedOption--;
            if (selectedOption < 0) {
                selectedOption = (byte) (Definitions.MENU_LENGTH[whichLineMenu] - 1);
            }
            totalStringCoorx += lineStringSize[selectedOption];
            if (Definitions.INIT_OPTION_MENU[whichLineMenu] == selectedOption) {
                initLineMenu((byte)127);
            }
            keyAction = 0;
        }
        else if(keyAction == KEY_NUM6 || keyAction == KEY_NUM8){
            totalStringCoorx -= lineStringSize[selectedOption];
            selectedOption++;
            if (selectedOption > Definitions.MENU_LENGTH[whichLineMenu] - 1) {
                selectedOption = 0;
            } 
            if (Definitions.INIT_OPTION_MENU[whichLineMenu] == selectedOption) {
                initLineMenu((byte)127);
            }
            keyAction = 0;
        }
    }
    /**
     * Spawns a mobile block from record i with its image, type, level and size, and raises its
     * quarters' heights to its top so the floor includes it.
     */
    private void processMobile(int i) {
        short n_image = calcuIndex(i);
        int index = (map_floor_raw[i * 3 + 1] / 8 * (8 + 8) + (map_floor_raw[i * 3 + 1] % 8)) * 2;
        short pos_height = (short) ((map_floor_raw[i * 3 + 2] >> 4) & 0xF);
        genMobileObject((short) index, (short) (element_floor_table[n_image * 4 + 1] & 0x7F), element_floor_table[n_image * 4], pos_height, (short)((element_floor_table[n_image * 4 + 2] >> 4) & 0xF));
        // para crearsela en la zona de abajo de currentFloorMap
        short height1 = (short) (896 * ((element_floor_table[n_image * 4 + 2] >> 4) & 0xF) + (pos_height * 896));
        short height2 = (short) (896 * (element_floor_table[n_image * 4 + 2] & 0xF) + (pos_height * 896));
        short height3 = (short) (896 * ((element_floor_table[n_image * 4 + 3] >> 4) & 0xF) + (pos_height * 896));
        short height4 = (short) (896 * (element_floor_table[n_image * 4 + 3] & 0xF) + (pos_height * 896));
        if (currentFloorMap[index * 5] < height1) {
            currentFloorMap[index * 5] = height1;
        }
        if (currentFloorMap[(index + 1) * 5] < height2) {
            currentFloorMap[(index + 1) * 5] = height2;
        }
        if (currentFloorMap[(index + (8 * 2)) * 5] < height3) {
            currentFloorMap[(index + (8 * 2)) * 5] = height3;
        }
        if (currentFloorMap[(index + 1 + (8 * 2)) * 5] < height4) {
            currentFloorMap[(index + 1 + (8 * 2)) * 5] = height4;
        }
    }
    /**
     * Soft keys open the pause box, or with it open apply the highlighted option: 0 resume, 1
     * restart the room from the bag snapshot, 2 return to the main menu. Up and down move the
     * highlight, clamped to 0..2.
     */
    private void processPauseMenu(){
        if(keyAction == -1 || keyAction == -4 || keyAction == -26){
            if(activPause == 0){
                activPause = -1;
                commandSelect = 0;
                updateScoreboard = 1;
            }
            else{
                if(commandSelect == 1) {
                    loadBag();
                    roomBlack=1;
                    currentRoom = 32767;
                }
                else if(commandSelect==2){
                    newGameState = 1; 
                    subMenu=0;
                }
                activPause = 0;
            }
            keyAction = 0;
        }
        else if(keyAction == KEY_NUM2 && activPause != 0){
            commandSelect--;
            keyAction = 0;
        }
        else if(keyAction == KEY_NUM8 && activPause != 0){
            commandSelect++;
            keyAction = 0;
        }
        if (commandSelect < 0) {commandSelect = 0;}
        if (commandSelect > 2) {commandSelect = 2;}
    }
    /**
     * One logic tick. A queued state change is applied on its own. Otherwise the tick counter
     * advances unless paused, a finished vibration is stopped, and the state's work runs: intro
     * timing, one loading step, menu input, or play, where pause input comes first and a shown
     * message holds the game while it slides in and expires.
     */
    private synchronized void processScene() {
        if(newGameState != 0){
            changeGameStatus(newGameState);
            newGameState=0;
            return;
        }
        if (activPause == 0) {
            timerCount++;
            // If the counter wraps to 0 it jumps to 5000, away from the small values painters
            // treat as just entered.
            if(timerCount == 0){ timerCount = 5000; } //para no desbordar parada larga
        }
        processVibration();
        if (gameState == 6) {
            if(timerCount == 5){
                playSound(melodyIntro); timerIntro = System.currentTimeMillis();
                
            }
            // The intro ends 8 seconds after its melody starts on tick 5.
            if (timerCount >= 5 && ((System.currentTimeMillis() - timerIntro)>=8000)){ newGameState=127;}
        } 
        else if (gameState == 2) {
            if (timerCount == 1){
                playSound(melodyPresent);
            }
            if (amountFilesToLoad != 0) {loadGameFiles();} else{ newGameState=127; }
        } 
        else if (gameState == 1) {processLineMenu();} 
        else if (gameState == 9) {processControlsMenu();} 
        else if (gameState == 4) {
            processPauseMenu();
            if (activPause == 0) {
                if (message == 127){
                    processGame();
                }
                else{
                    // The first tick of a message latches its start, puts it at the bottom edge
                    // and sets its life to 14 ticks, 30 for message 14.
                    if ((timeMessageCount == -1)) {
                        timeMessageCount = timerCount;
                        coorMessage = (short)screenHeight;
                        timeMessageLimit = 14;
                        if(message == 14){
                            timeMessageLimit = 30; 
                        }
                    }
                    
                    if ((timerCount - timeMessageCount) > timeMessageLimit) {
                        message = 127;
                        timeMessageCount = -1;
                        updateScoreboard = 1;
                    }
                    else{
                        // Slides up 10 pixels a tick until 40 above the bottom: screenHeight, -10,
                        // -20, -30, -40, then it stays.
                        coorMessage-=10;
                        if(coorMessage< (screenHeight-(40))){
                            coorMessage+=10;
                        }
                    }
                }
            }
        } 
    }
    /**
     * Stores the exit's target, room<<8 | door from the element's third and fourth bytes, in all
     * four quarters, as checkFixedBlocks reads it.
     */
    private void processTrapdoor(int i) {
        short n_image = calcuIndex(i);
        short conexion = (short) (((element_floor_table[n_image * 4 + 2])) << 8);
        conexion |= (element_floor_table[n_image * 4 + 3]);
        int index = (map_floor_raw[i * 3 + 1] / 8 * (8 + 8) + (map_floor_raw[i * 3 + 1] % 8)) * 2;
        currentFloorMap[index * 5 + 4] = conexion;
        currentFloorMap[(index + 1) * 5 + 4] = conexion;
        currentFloorMap[(index + (8 * 2)) * 5 + 4] = conexion;
        currentFloorMap[(index + 1 + (8 * 2)) * 5 + 4] = conexion;
    }
    /**
     * Stops the running vibration once its length has passed; called every tick.
     */
    public static void processVibration(){
        if(MainClass.instance.vibration != 1 || vibMs <= 0) { return; }
        if((System.currentTimeMillis() - vibTimer) >= vibMs){
            Display.getDisplay(MainClass.instance).vibrate(0);
            vibMs=0;
        }
    }
    /**
     * Makes record i's big block solid: its type in slot 1 of all quarters and height 32767.
     */
    private void processWall(int i) {
        short n_image = calcuIndex(i);
        int index = (map_floor_raw[i * 3 + 1] / 8 * (8 + 8) + (map_floor_raw[i * 3 + 1] % 8)) * 2;
        short type = (short)(element_floor_table[n_image * 4] << 8);
        currentFloorMap[index * 5 + 1] = type;
        currentFloorMap[(index + 1) * 5 + 1] = type;
        currentFloorMap[(index + (8 * 2)) * 5 + 1] = type;
        currentFloorMap[(index + 1 + (8 * 2)) * 5 + 1] = type;
        updateMapHeight(index, (short) 32767);
    }
    /**
     * Random integer from 0 to limit: a value 0..99 divided by 101/(limit+1) and clamped; e.g.
     * limit 20 divides by 4, giving 0..24 clamped to 20, and limit 1 divides by 50, giving 0 or 1.
     */
    public static int rndGen(int limit){
        int num = Math.abs(rndNum.nextInt()) % 100;
        num /= (101/(limit + 1));
        if(num>limit) num=limit;
        return num;
    }
    /**
     * One tick: yields briefly, waits until 80 ms have passed since the previous tick, runs the
     * logic, requests a repaint and queues itself again on the display thread, so ticks run back
     * to back at no more than 12.5 per second.
     */
    public void run() {
        try{
            Thread.yield();
            synchronized(this) { this.wait(1); }
        }catch(Exception e){}
        currentMillis = System.currentTimeMillis();
        synchronized(this) { 
            if (currentMillis < backMillis + 80) {
                try{
                    this.wait(backMillis + 80 - currentMillis);
                }catch(Exception e){}
            }
        }
        currentMillis = System.currentTimeMillis();
        backMillis = currentMillis;
        processScene();
        repaint();
        if(MainClass.instance!=null) Display.getDisplay(MainClass.instance).callSerially(this);
    }
    /**
     * Snapshots the bag for loadBag.
     */
    private void saveBag() {
        for (int i = 0; i < amountObjectsBag; i++) {
            mainCharacterBagBack[i] = mainCharacterBag[i];
        }
    }
    /**
     * Writes the checkpoint into MainClass.instance: all 40 global objects as six shorts (level in
     * 896 steps), parts, closed doors, bag, and the room and door to resume at; marks a save as
     * present, calls saveScore and refills lives.
     */
    private void saveCheckPoint(int room, int door) {
        for (int i = 0; i < 40; i++) {
            MainClass.instance.globalObj[i * 6] = global[i].activeGlobal;
            MainClass.instance.globalObj[i * 6 + 1] = global[i].smallBlock;
            MainClass.instance.globalObj[i * 6 + 2] = global[i].graphicModel;
            MainClass.instance.globalObj[i * 6 + 3] = global[i].ind_image;
            MainClass.instance.globalObj[i * 6 + 4] = (short) (global[i].pos_height / 896);
            MainClass.instance.globalObj[i * 6 + 5] = global[i].currentRoom;
        }
        for (int i = 0; i < 6; i++) {MainClass.instance.frankPart[i] = frankParts[i];}
        for (int i = 0; i < 20*3; i++) {MainClass.instance.doorClosed[i] = doorClosedTable[i];}   
        for (int i = 0; i < amountObjectsBag; i++) {MainClass.instance.mainBag[i] = mainCharacterBag[i];}
        MainClass.instance.saveRoom = room;
        MainClass.instance.saveDoor = door; 
        MainClass.instance.saveGame=1;
        MainClass.instance.saveScore((byte) 0);
        life = 3; //reset vidas y luego al elegir continuar lo carga
    }
    /**
     * Draws text centred on a translucent white band polWidth wide from coorY, only after the
     * message start is latched.
     */
    private void showMessage(String messaje, Graphics g, int fontColor, short polWidth, short coorY){
        if(timeMessageCount == -1) return;
        int hset = font.getHeight();
        int[] xcoor = new int[]{screenWidth/2 - polWidth/2, screenWidth/2 + polWidth/2, screenWidth/2 + polWidth/2, screenWidth/2 - polWidth/2};
        int[] ycoor = new int[]{coorY, coorY, coorY+hset+10, coorY+hset+10};
        doFillPolygon(gameScreen, xcoor, ycoor, 0xb4ffffff);
        g.setColor(fontColor);
        g.setFont(font);
        g.drawString(messaje, (screenWidth / 2), coorY + 5, 17);
    }
    /**
     * Maps bytes from 0xC0 up to glyph codes through ALPH_CONVERT plus 32; as signed bytes these
     * are -64..-1, so 0xC0 reads entry 0 and 0xE9 (-23) entry 41. Non-negative bytes stay as they
     * are.
     */
    private void convertAccents(byte[] data){
        for(int i=0; i<data.length;i++){
            short temporal = data[i];
            if(temporal<0){
                temporal = (short) ((ALPH_CONVERT[temporal + 256 - 192]) + 32);
            }
            data[i] = (byte) temporal;
        }
    }
    /**
     * Allocates the shared static state: 33 tile canvases, room buffers, six enemies, ten mobiles,
     * four buttons, 40 global objects with a six-entry room list, a draw buffer of 40 entries and
     * the two-slot bag, then resets progress with initTo0.
     */
    public static void staticGameCanvasInit() {
        map_background = new byte[54];

        imagesBackground = new Image[33];
        imagesBackgroundDg = new Graphics[33];
        int i;
        for (i = 0; i < imagesBackground.length; i++) {
            imagesBackground[i] = Image.createImage(BLOCK_BACK_SIZE[0], BLOCK_BACK_SIZE[1]);
            imagesBackgroundDg[i] = imagesBackground[i].getGraphics();
        }

        int nPieces = 40;
        // Holds one room's object records and 36 terrain bytes for up to 40 objects.
        map_floor_raw = new byte[2 + nPieces * 3 + 36];

        currentFloorMap = new short[(8 * 2) * (8 * 2) * 5];
        map_height_raw = new byte[8 * 8];
        currentBackMap = new byte[map_background.length];
        roomBlack=0;

        amountEnemys=6;
        enemys = new Enemy[amountEnemys];
        for(i=0;i<amountEnemys;i++){
            enemys[i] = new Enemy();
        }
        amountMobileObjects = 10;
        mobiles = new Mobile[amountMobileObjects];
        for(i=0;i<amountMobileObjects;i++){
            mobiles[i] = new Mobile();
        }
        amountButtons=4;
        buttonStatus = new byte[amountButtons];
        buttonCurrentStatus = new byte[amountButtons];
        global = new Global[40];
        indexGlobalTable = new short[20 - 14];
        for(i=0;i<40;i++){
            global[i] = new Global();
        }
        frankParts=new byte[6];
        doorClosedTable = new byte[3 * 20];
        paintBufferTotalSize = 40;
        paintBuffer = new int[paintBufferTotalSize * 6];
        paintBufferBack = new int[paintBufferTotalSize * 6];
        amountObjectsBag=2;
        mainCharacterBag = new short[amountObjectsBag];
        mainCharacterBagBack = new short[amountObjectsBag];
        // llamadas de inicializacion XD
        initTo0();
    }
    /**
     * Stops vibration at once when vibration is enabled.
     */
    public static void stopVibration(){
        if(MainClass.instance.vibration == 1){
            Display.getDisplay(MainClass.instance).vibrate(0);
            vibMs=0;
        }
    }
    /**
     * Pixel width of s in the bitmap alphabet, after the same byte mapping printf uses.
     */
    private int stringPixelSize(String s){
        int pixelLength = 0;
        byte[] data = s.getBytes();
        convertAccents(data);
        int l = s.length();
        for(int i = 0; i< l; i++){
            pixelLength +=  ALPH_OFFSET[(data[i]&0xff) - 32];
        }
        return pixelLength;
    }
    /**
     * Sets all four quarters starting at small block index to height.
     */
    public static void updateMapHeight(int index, short height) {
        currentFloorMap[index * 5] = height;
        currentFloorMap[(index + 1) * 5] = height;
        currentFloorMap[(index + (8 * 2)) * 5] = height;
        currentFloorMap[(index + 1 + (8 * 2)) * 5] = height;
    }
    /**
     * Finds the first active mobile resting in bigBlock and, when its level equals the quarter's
     * height, refits it to the map and sets its four saved heights to heightBack; later mobiles in
     * the block are not checked.
     */
    private void updateMobileHeight(int smallBlock, int bigBlock, int heightBack) {
        for (int i = 0; i < amountMobileObjects; i++) {
            if (mobiles[i].activeMobile != 0 && (bigBlock == mobiles[i].bigBlock && mobiles[i].onTop == 0)) {
                if (currentFloorMap[smallBlock * 5] == mobiles[i].pos_height) {
                    mobiles[i].updateMapHeight(smallBlock);
                    mobiles[i].heightMapBack1 = (short) heightBack;
                    mobiles[i].heightMapBack2 = (short) heightBack;
                    mobiles[i].heightMapBack3 = (short) heightBack;
                    mobiles[i].heightMapBack4 = (short) heightBack;
                }
                break;
            }
        }
    }
}
