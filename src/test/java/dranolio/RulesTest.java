/*
 * Tests the rules of play directly while the game waits in the menu. build() loads a room through
 * the canvas's private initForeground and initGlobalObjects, called by name through reflection.
 * Tests then move enemies and mobile blocks, read heights, types and data from currentFloorMap,
 * and work out frame sizes from images. They also look up message strings and walk the room
 * records. Each small block takes five shorts of currentFloorMap, sixteen small blocks to a row.
 */
package dranolio;

import static dranolio.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules play rests on, run on rooms built by the game's own loader while it waits in the
 * menu. Rows and columns are big blocks; floor() takes small blocks.
 */
public class RulesTest {

    @Before
    public void gameWaitsInTheMenu() {
        toMenu();
    }

    private static void build(int room) {
        GameCanvas.currentRoom = (short) room;
        // Every button is cleared first, so a room built after another starts with no button
        // pressed.
        for (int i = 0; i < GameCanvas.amountButtons; i++) GameCanvas.buttonCurrentStatus[i] = 0;
        call(canvas, "initForeground");
        call(canvas, "initGlobalObjects");
    }

    /**
     * Top-left small block of a big block: two small blocks per big block each way, sixteen to a
     * row; small(5, 2) = 5 * 32 + 4 = 164.
     */
    private static int small(int row, int col) { return row * 2 * 16 + col * 2; }

    private static void heading(Enemy e, int row, int col, int dir, int move) {
        e.bigBlock = (short) (row * 8 + col);
        // -1 means no turn has been taken in any block yet.
        e.blockLastChange = -1;
        // The enemy starts 200 units back from the centre along x when heading 2 and along y when
        // heading 4; with speed 200, one moveEnemy call moves it 200.
        e.enemyCoorX = (short) (col * 1792 + 896 - (dir == 2 ? 200 : 0));
        e.enemyCoorY = (short) (row * 1792 + 896 - (dir == 4 ? 200 : 0));
        e.enemyDir = (byte) dir;
        e.enemyMovType = (byte) move;
        e.enemySpeed = 200;
        e.moveEnemy();
    }

    @Test
    public void aWalkingEnemyTurnsBackOrRightOrLeftAtWhatBlocksIt() {
        build(37);
        Enemy walker = GameCanvas.enemys[1];
        assertEquals(1, walker.type);
        heading(walker, 3, 6, 2, 0);
        assertEquals(1, walker.enemyDir);
        heading(walker, 3, 6, 2, 1);
        assertEquals(4, walker.enemyDir);
        heading(walker, 3, 6, 2, 2);
        // Blocked heading 2 at row 3, column 6: move type 0 turns back to 1, type 1 to 4 and type
        // 2 to 3.
        assertEquals(3, walker.enemyDir);
        // The ray below it blocks a walker too.
        heading(walker, 3, 3, 4, 0);
        assertEquals(3, walker.enemyDir);
        // One level above the floor every neighbour is blocked, so it turns back.
        walker.pos_height = 896;
        heading(walker, 3, 6, 2, 1);
        assertEquals(1, walker.enemyDir);
    }

    @Test
    public void aFlyingEnemyPassesOverLowerGroundOnly() {
        build(30);
        Enemy flyer = new Enemy();
        flyer.type = 2;
        flyer.activeEnemy = 1;
        heading(flyer, 2, 1, 2, 0);
        // At height 0 the flyer turns back from row 2, column 1.
        assertEquals(1, flyer.enemyDir);
        flyer.pos_height = 896;
        heading(flyer, 2, 1, 2, 0);
        // At 896 it keeps heading 2 over the lower ground there.
        assertEquals(2, flyer.enemyDir);
    }

    private static void tick(int n) {
        // One call of moveMobileObjects per tick.
        for (int i = 0; i < n; i++) call(canvas, "moveMobileObjects");
    }

    @Test
    public void aBlockMovesOneStepIntoFreeFloorOnly() {
        build(30);
        Mobile block = GameCanvas.mobiles[1];
        assertEquals(6, block.type);
        // Mobile 1 of room 30 is a type 6 block: direction 4 is blocked and direction 1 is free.
        assertFalse(block.canMove((byte) 4));
        assertTrue(block.canMove((byte) 1));
        block.initMove((byte) 1);
        tick(12);
        // Twelve ticks finish one step, from big block 34 to 33, and leave it at rest.
        assertEquals(4 * 8 + 1, block.bigBlock);
        assertEquals(0, block.status);
        assertEquals(1792, floor(8, 2));
        // Its 1792 leaves small block (8, 4) for (8, 2); beyond that, direction 1 is blocked.
        assertEquals(0, floor(8, 4));
        assertFalse(block.canMove((byte) 1));
    }

    @Test
    public void aSlidingBlockSlidesOnUntilBlockedAndVanishesOnALaser() {
        build(30);
        Mobile slider = GameCanvas.mobiles[0];
        assertEquals(7, slider.type);
        assertTrue(slider.canMove((byte) 2));
        slider.initMove((byte) 2);
        tick(30);
        // Sliding on from block 27, it stops at 30 after 30 ticks; its height moves from (6, 8) to
        // (6, 12).
        assertEquals(3 * 8 + 6, slider.bigBlock);
        assertEquals(0, slider.status);
        assertEquals(1792, floor(6, 12));
        assertEquals(0, floor(6, 8));

        build(30);
        // The room is built again, so the slider is back at its start before heading 1.
        assertTrue(slider.canMove((byte) 1));
        slider.initMove((byte) 1);
        tick(7);
        // Seven ticks in it reaches status 3, and four more make it inactive.
        assertEquals(3, slider.status);
        tick(4);
        assertEquals(0, slider.activeMobile);
    }

    @Test
    public void aBlockPushedOffALedgeFallsAndCarriesItsRider() {
        build(30);
        Mobile block = GameCanvas.mobiles[1], slider = GameCanvas.mobiles[0];
        block.initMobile((short) small(5, 2), (short) 13, (short) 6, (short) 2, (short) 2);
        // Both mobiles go to small block 164; the block's height is written first, so the slider
        // rests on top of it.
        block.updateMapHeight(small(5, 2));
        slider.initMobile((short) small(5, 2), (short) 14, (short) 7, (short) 4, (short) 2);
        assertTrue(block.canMove((byte) 2));
        block.initMove((byte) 2);
        // Starting the block's move marks the slider with onTop 1, to be carried along.
        assertEquals(1, slider.onTop);
        tick(7);
        // After 7 ticks the block is at status 2, and 3 more leave it at rest at height 0.
        assertEquals(2, block.status);
        tick(3);
        assertEquals(0, block.status);
        assertEquals(0, block.pos_height);
        assertEquals(5 * 8 + 3, slider.bigBlock);
        assertEquals(1792, slider.pos_height);
        assertEquals(0, slider.onTop);
        // The slider ends in big block 43 at 1792 with onTop cleared; (10, 6) reads 3584 for the
        // two stacked.
        assertEquals(3584, floor(10, 6));
        assertEquals(1792, floor(10, 4));
    }

    @Test
    public void aCrateRaisesItsBlockAndClearingItRestoresTheFloor() {
        build(52);
        Global crate = GameCanvas.global[6];
        assertEquals(17, crate.type);
        // Crate 6 of room 52 raises small blocks (2, 12) and (3, 13) to 2688, three levels.
        assertEquals(2688, floor(2, 12));
        assertEquals(2688, floor(3, 13));
        crate.defuseGlobalObject();
        assertEquals(0, floor(2, 12));
        assertEquals(0, floor(3, 13));
        assertEquals(0, crate.activeGlobal);
        // Put back to active, as the build left it.
        crate.activeGlobal = 1;
    }

    @Test
    public void floorTypeAndDataFollowTheLevelsTheSlotsAndTheButtons() {
        build(52);
        // getFloorType(height, small block, third value): small block 230 is type 1 at 0, and
        // small(1, 6) is type 3 at 0.
        assertEquals(1, GameCanvas.getFloorType(0, 14 * 16 + 6, 0));
        assertEquals(3, GameCanvas.getFloorType(0, small(1, 6), 0));
        assertEquals(127, GameCanvas.getFloorType(896, small(1, 6), 0));
        // One level up both give 127; with 896 as the third value, small(4, 6) gives 12.
        assertEquals(127, GameCanvas.getFloorType(896, small(4, 6), 0));
        assertEquals(12, GameCanvas.getFloorType(896, small(4, 6), 896));
        assertEquals(0, GameCanvas.getFloorData(0, small(5, 4), 0));
        assertEquals(127, GameCanvas.getFloorData(896, small(5, 4), 0));
        // Room 52 ties its bridges to button 0 whatever their data says.
        int bridge = small(2, 2);
        // Only the high byte of slot 4 is set, to 1.
        GameCanvas.currentFloorMap[bridge * 5 + 4] = (short) (((0 << 4) | 1) << 8);
        assertEquals(127, GameCanvas.getFloorType(5376, bridge, 0));
        GameCanvas.buttonCurrentStatus[0] = 1;
        // At 5376 the bridge reads 127 while button 0 is off and 11 once it is on.
        assertEquals(11, GameCanvas.getFloorType(5376, bridge, 0));
        GameCanvas.currentRoom = 51;
        GameCanvas.buttonCurrentStatus[1] = 1;
        // In room 51 the same data follows button 1 the other way: pressed gives 127, released 11.
        assertEquals(127, GameCanvas.getFloorType(5376, bridge, 0));
        GameCanvas.buttonCurrentStatus[1] = 0;
        assertEquals(11, GameCanvas.getFloorType(5376, bridge, 0));

        // A second object in a block takes slot 2, which is read before slot 1.
        build(30);
        int step = small(2, 3);
        // Slot 2 gets 10 in its high byte and 9 in its low byte; flags 2 and 3 are ORed into slots
        // 3 and 4.
        GameCanvas.currentFloorMap[step * 5 + 2] = (short) ((10 << 8) | 9);
        GameCanvas.currentFloorMap[step * 5 + 3] |= 2;
        GameCanvas.currentFloorMap[step * 5 + 4] |= 3;
        // At 1792 the block reads type 10, data 3 and 0 from getRolData; at 0 it reads type 0,
        // data 0 and 8.
        assertEquals(10, GameCanvas.getFloorType(1792, step, 0));
        assertEquals(0, GameCanvas.getFloorType(0, step, 0));
        assertEquals(3, GameCanvas.getFloorData(1792, step, 0));
        assertEquals(0, GameCanvas.getFloorData(0, step, 0));
        assertEquals(0, GameCanvas.getRolData(1792, step, 0));
        assertEquals(8, GameCanvas.getRolData(0, step, 0));
    }

    @Test
    public void baseHeightCountsBlocksAndMobilesButNotRoomUnderAFloatingObject() {
        build(30);
        assertEquals(1792, GameCanvas.getBaseHeight(2 * 8 + 3, (byte) 0));
        // Big block 19, the step, gives base 1792 and sets distFloorObject to -1792.
        assertEquals(-1792, GameCanvas.distFloorObject);
        assertEquals(0, GameCanvas.getBaseHeight(3 * 8 + 3, (byte) 0));
        assertEquals(0, GameCanvas.getFloorHeight(4 * 8 + 2));
        // Big block 34 has floor 0 but base 1792, because mobile 1 stands there.
        assertEquals(1792, GameCanvas.getBaseHeight(4 * 8 + 2, (byte) 0));
        // Big block 0 gives 32767.
        assertEquals(32767, GameCanvas.getBaseHeight(0, (byte) 0));

        int free = small(1, 3);
        GameCanvas.currentFloorMap[free * 5 + 1] = (short) 1;
        GameCanvas.currentFloorMap[free * 5 + 3] = (short) (3 << 8);
        GameCanvas.updateMapHeight(free, (short) 3584);
        // Small block 38 gets slot 1 set, 3 in slot 3's high byte and height 3584: the base stays
        // 0 and distFloorObject is 2688.
        assertEquals(0, GameCanvas.getBaseHeight(1 * 8 + 3, (byte) 0));
        assertEquals(2688, GameCanvas.distFloorObject);
        GameCanvas.currentFloorMap[free * 5 + 2] = (short) 1;
        // Once slot 2 is set as well, the base becomes 3584.
        assertEquals(3584, GameCanvas.getBaseHeight(1 * 8 + 3, (byte) 0));
        GameCanvas.getBaseHeight(1 * 8 + 3, (byte) 1);
        // With 1 as the second argument, distFloorObject becomes 0.
        assertEquals(0, GameCanvas.distFloorObject);
    }

    @Test
    public void sizesStackFramesOrFillColumnsOfTheSheet() throws Exception {
        Image character = Image.createImage("/dranolio/r/franken_t.png");
        short[] stacked = MainClass.getSizes(null, 7, character);
        // With no sizes, seven frames are stacked down the sheet, 18 high each: frame 3 is 12 x 18
        // at y 54.
        assertArrayEquals(new short[] {12, 18, 0, 54}, java.util.Arrays.copyOfRange(stacked, 12, 16));
        // {-1} gives the sheet's width and its height, 7 * 18 = 126.
        assertArrayEquals(new short[] {12, 126}, MainClass.getSizes(new short[] {-1}, 7, character));
        // A single size pair with one frame comes back as it was given.
        assertArrayEquals(new short[] {6, 12}, MainClass.getSizes(Definitions.ALPH_SIZE, 1, character));
        short[] columns = MainClass.getSizes(new short[] {16, 40, 24, 20}, 3, Image.createImage(64, 64));
        // Sizes repeat frame by frame and fill columns: 16x40 at (0, 0), 24x20 below it at (0,
        // 40); the next 16x40 would pass 64, so it starts a new column at x 24, the widest of the
        // first.
        assertArrayEquals(new short[] {16, 40, 0, 0, 24, 20, 0, 40, 16, 40, 24, 0}, columns);
    }

    @Test
    public void messagesAreFoundByBlockAndNumber() {
        byte[] text = "a\r\nb\r\n|c\r\nd\r\n".getBytes();
        assertEquals("b", canvas.getMessageString(text, (byte) 1, (byte) 0));
        // Lines end with CR LF and "|" starts a new block: the first number picks the line, the
        // second the block.
        assertEquals("c", canvas.getMessageString(text, (byte) 0, (byte) 1));
        assertEquals("d", canvas.getMessageString(text, (byte) 1, (byte) 1));
        assertEquals("Game over", canvas.getMessageString((byte) 14, (byte) 0));
        assertEquals("es", canvas.getMessageString(GameCanvas.lang_code, (byte) 1, (byte) 0));
    }

    @Test
    public void roomRecordsFollowOneAnother() {
        assertEquals(0, call(canvas, "findRoomMap", 0));
        // A room record has 3 header shorts, 3 per object (the count is at offset 2) and 36 more;
        // room 0 has one object, so room 1 starts at 42.
        assertEquals(3 + 3 * 1 + 36, call(canvas, "findRoomMap", 1));
        int room30 = (Integer) call(canvas, "findRoomMap", 30);
        int objects = GameCanvas.foregroundTotalMap[room30 + 2];
        assertEquals(room30 + 3 + 3 * objects + 36, call(canvas, "findRoomMap", 31));
    }
}
