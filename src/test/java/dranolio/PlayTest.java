/*
 * Plays moves and the puzzles of rooms 30, 37, 52 and 53 from a new game each time. Keys are
 * pressed or held for counts of 80 ms frames. Big blocks are row * 8 + col and small blocks row *
 * 16 + col. at() drops the character on a block so no walk is needed, and enter() loads a room by
 * a door.
 */
package dranolio;

import static dranolio.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Moving about and the puzzles of rooms 30, 37, 52 and 53, played with the keys. */
public class PlayTest {

    @Before
    public void newGameEachTime() {
        newGame();
    }

    @Test
    public void walkingMovesTheCharacterWhileTheKeyIsHeld() {
        int x = GameCanvas.mainCharacterCoorX;
        canvas.keyPressed(LEFT);
        frames(4);
        // State 6 while the key is held, 7 once it is released.
        assertEquals(6, GameCanvas.mainCharState);
        canvas.keyReleased(LEFT);
        frames(2);
        assertEquals(7, GameCanvas.mainCharState);
        // Four frames of walking move it at least 400 units, short of leaving room 32.
        assertTrue(GameCanvas.mainCharacterCoorX <= x - 400);
        assertEquals(32, GameCanvas.currentRoom);
    }

    @Test
    public void climbingStepsPicksUpThePartOnTopThenFallsOffTheOtherSide() {
        enter(30, 2);
        // Height 1792 is two levels of 896, the top of the steps; the part there lands in bag slot
        // 1 as item 2 and sets a checkpoint.
        assertTrue(hold(RIGHT, () -> GameCanvas.mainCharacterHeight == 1792, 40));
        assertEquals(2, GameCanvas.mainCharacterBag[1]);
        assertTrue(GameCanvas.newCheckpoint != 0);
        // Holding on walks off the far edge (mainCharInFloor 0); it then falls to 0 and lands in
        // big block 20.
        assertTrue(hold(RIGHT, () -> GameCanvas.mainCharInFloor == 0, 30));
        until(() -> GameCanvas.mainCharacterHeight == 0 && GameCanvas.mainCharInFloor == 1, 2000);
        assertEquals(2 * 8 + 4, block());
    }

    @Test
    public void aStepOfThreeLevelsNeedsAJumpAndFullHandsLeaveThePart() {
        fetchPartFromRoom30();
        at(4, 4);
        hold(RIGHT, () -> false, 12);
        // Twelve frames of walking right leave it still in block 36, stopped by the step.
        assertEquals(4 * 8 + 4, block());
        press(JUMP);
        until(() -> GameCanvas.message == 22, 3000);
        assertEquals(4 * 8 + 5, block());
        // The jump lands in block 37 at 2688, three levels, and message 22 shows; with bag slot 1
        // full, global 3 stays in the room.
        assertEquals(2688, GameCanvas.mainCharacterHeight);
        assertEquals(1, GameCanvas.global[3].activeGlobal);
    }

    @Test
    public void doorsAndExitsLeadToTheNextRoom() {
        assertTrue(hold(RIGHT, () -> GameCanvas.currentRoom == 30, 30));
        // Walking right out of room 32 arrives in room 30 at small block 66,
        // DOOR_DEST_POSITION[2], facing 2.
        assertEquals(4 * 16 + 2, GameCanvas.mainCharSmallBlock);
        assertEquals(2, GameCanvas.mainCharDir);
        enter(53, 3);
        assertTrue(hold(DOWN, () -> GameCanvas.currentRoom == 52, 40));
        // Walking down out of room 53 arrives in room 52 at DOOR_DEST_POSITION[27], small block
        // 214.
        assertEquals(Definitions.DOOR_DEST_POSITION[27], GameCanvas.mainCharSmallBlock);
    }

    @Test
    public void aClosedDoorOpensOnlyWithItsKeyCard() {
        enter(37, 12);
        hold(UP, () -> false, 8);
        assertEquals(37, GameCanvas.currentRoom);
        press(ACT);
        // Without a card the walk up stays in room 37, and ACT shows message 11.
        assertEquals(11, GameCanvas.message);
        enter(30, 2);
        // Walking up from door 2 of room 30 picks up the key card, item 1 in bag slot 0.
        assertTrue(hold(UP, () -> GameCanvas.mainCharacterBag[0] == 1, 30));
        enter(37, 12);
        hold(UP, () -> false, 2);
        press(ACT);
        assertEquals(15, GameCanvas.message);
        assertEquals(32767, GameCanvas.mainCharacterBag[0]);
        // The card is used up, message 15 shows and the checkpoint moves to room 52.
        assertEquals(52, MainClass.instance.saveRoom);
        // Both sides of the door are open now.
        assertEquals(27, GameCanvas.doorClosedTable[3 * 1 + 2]);
        assertEquals(12, GameCanvas.doorClosedTable[3 * 2 + 2]);
        assertTrue(hold(UP, () -> GameCanvas.currentRoom == 52, 30));
        // The door then passes both ways, 37 to 52 and back.
        assertTrue(hold(DOWN, () -> GameCanvas.currentRoom == 37, 30));
    }

    @Test
    public void theWrongCardLeavesTheDoorClosed() {
        enter(37, 12);
        synchronized (canvas) {
            // Item 0 is a card other than this door's: ACT shows message 12 and the card stays in
            // the bag.
            GameCanvas.mainCharacterBag[0] = 0;
        }
        hold(UP, () -> false, 2);
        press(ACT);
        assertEquals(12, GameCanvas.message);
        assertEquals(0, GameCanvas.mainCharacterBag[0]);
    }

    @Test
    public void theBoxOnTheButtonRaisesTheBridge() {
        enter(52, 27);
        at(5, 1);
        assertTrue(hold(RIGHT, () -> GameCanvas.mainCharacterBag[0] == 8, 20));
        press(JUMP);
        // Jumping with the box shows message 5, and the state does not become 5.
        assertEquals(5, GameCanvas.message);
        assertNotEquals(5, GameCanvas.mainCharState);
        until(() -> GameCanvas.message == 127, 3000);
        // Small block (4, 4), the bridge, is still 0 before the button is pressed.
        assertEquals(0, floor(4, 4));
        assertTrue(hold(RIGHT, () -> block() == 5 * 8 + 4, 30));
        press(ACT);
        assertEquals(32767, GameCanvas.mainCharacterBag[0]);
        at(6, 6);
        frames(3);
        // Box dropped on block 44; once the character leaves, button 0 stays pressed and the
        // bridge stands at 6 * 896 = 5376.
        assertEquals(1, GameCanvas.buttonCurrentStatus[0]);
        assertEquals(6 * 896, floor(4, 4));
        at(2, 1);
        assertTrue(hold(RIGHT, () -> GameCanvas.mainCharacterBag[1] == 7, 40));
        // The walk right from row 2, column 1 crosses the bridge at that height and picks up item
        // 7.
        assertEquals(6 * 896, GameCanvas.mainCharacterHeight);
    }

    @Test
    public void walkingIntoABlockPushesItAndASlidingBlockVanishesOnTheLaser() {
        enter(30, 2);
        at(4, 1);
        // Walking right from row 4, column 1 pushes mobile 1 one block to 35, where it rests with
        // status 0.
        assertTrue(hold(RIGHT, () -> GameCanvas.mobiles[1].bigBlock == 4 * 8 + 3, 30));
        until(() -> GameCanvas.mobiles[1].status == 0, 2000);
        at(3, 5);
        assertTrue(hold(LEFT, () -> GameCanvas.mobiles[0].status != 0, 20));
        until(() -> GameCanvas.mobiles[0].activeMobile == 0, 3000);
        // Pushed left from row 3, column 5, mobile 0 slides and stops at block 27, where it
        // becomes inactive.
        assertEquals(3 * 8 + 3, GameCanvas.mobiles[0].bigBlock);
    }

    @Test
    public void theBrokenBoxGivesWayUnderTheCharacter() {
        enter(52, 27);
        at(4, 5);
        assertTrue(hold(RIGHT, () -> GameCanvas.mainCharacterHeight == 896, 20));
        until(() -> GameCanvas.mainCharacterHeight == 0, 3000);
        assertEquals(4 * 8 + 6, block());
        // It climbs to 896 on the box and then drops to 0 in block 38; slot 1 of small block (8,
        // 12) is cleared.
        assertEquals(0, GameCanvas.currentFloorMap[(8 * 16 + 12) * 5 + 1]);
    }

    @Test
    public void theToolClearsTheCrateOffTheExit() {
        enter(52, 27);
        at(2, 6);
        hold(UP, () -> false, 4);
        press(ACT);
        // Without the tool, ACT at the crate shows message 13.
        assertEquals(13, GameCanvas.message);
        at(5, 5);
        // The tool is item 9.
        assertTrue(hold(RIGHT, () -> GameCanvas.mainCharacterBag[0] == 9, 20));
        at(2, 6);
        hold(UP, () -> false, 2);
        press(ACT);
        assertEquals(0, GameCanvas.global[6].activeGlobal);
        assertEquals(32767, GameCanvas.mainCharacterBag[0]);
        assertEquals(0, floor(2, 12));
        // Clearing deactivates global 6, uses up the tool and lowers small block (2, 12) to 0, so
        // walking up leaves for room 53.
        assertTrue(hold(UP, () -> GameCanvas.currentRoom == 53, 40));
    }
}
