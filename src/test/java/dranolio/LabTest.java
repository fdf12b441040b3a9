/*
 * Plays the lab of room 32, entered by door 19, from a new game each time. It covers placing parts
 * on the slabs, the reward key the sixth part brings, the end scene, the win screen and the pause
 * menu. Parts come from room 30 by fetchPartFromRoom30. Parts already placed are set straight into
 * GameCanvas.frankParts under the canvas lock.
 */
package dranolio;

import static dranolio.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The parts placed in the lab, the reward key, the end scene and the pause menu. */
public class LabTest {

    @Before
    public void newGameEachTime() {
        newGame();
    }

    @Test
    public void aPartIsPlacedInTheLabAndSaved() {
        fetchPartFromRoom30();
        enter(32, 19);
        press(ACT);
        // Placing the part writes the first image of row 0 of FRANK_PARTS_FRAMES into slot 0,
        // empties bag slot 1 and shows message 15.
        assertEquals(Definitions.FRANK_PARTS_FRAMES[0][0], GameCanvas.frankParts[0]);
        assertEquals(32767, GameCanvas.mainCharacterBag[1]);
        assertEquals(15, GameCanvas.message);
        // The same image is kept in MainClass's frankPart, which saveScore stores (MenuTest f
        // reads it back).
        assertEquals(Definitions.FRANK_PARTS_FRAMES[0][0], MainClass.instance.frankPart[0]);
    }

    @Test
    public void theSixthPartGivesTheRewardKeyThatLeadsToTheEndSceneAndTheWinScreen() {
        fetchPartFromRoom30();
        enter(32, 19);
        synchronized (canvas) {
            // Slots 1 to 5 get their row-0 images, so the ACT below places the sixth part.
            for (int i = 1; i < 6; i++) GameCanvas.frankParts[i] = Definitions.FRANK_PARTS_FRAMES[0][i];
        }
        press(ACT);
        // With all six slots full, ACT shows message 6 and puts item 0, the reward key, in bag
        // slot 0.
        assertEquals(6, GameCanvas.message);
        assertEquals(0, GameCanvas.mainCharacterBag[0]);
        until(() -> GameCanvas.message == 127, 3000);
        at(1, 3);
        hold(UP, () -> false, 6);
        // Six frames of UP from row 1, column 3 reach the door; ACT with the key writes 28 into
        // doorClosedTable[2].
        press(ACT);
        assertEquals(28, GameCanvas.doorClosedTable[2]);
        assertTrue(hold(UP, () -> GameCanvas.currentRoom == 58, 40));
        // The machine only starts from beside it.
        assertTrue(hold(UP, () -> block() == 3 * 8 + 4, 40));
        press(ACT);
        assertEquals(16, GameCanvas.message);
        // The end scene plays back in room 32; past step 50 slot 0 holds the row-1 image, a part
        // on its way to the machine.
        until(() -> GameCanvas.currentRoom == 32 && GameCanvas.endScene > 50, 8000);
        assertEquals(Definitions.FRANK_PARTS_FRAMES[1][0], GameCanvas.frankParts[0]);
        // State 7 is the win screen; ACT is pressed only after timerCount passes 3, as toMenu also
        // waits.
        until(() -> state() == 7 && GameCanvas.timerCount > 3, 8000);
        press(ACT);
        until(() -> state() == 1 && menu() == 0, 3000);
    }

    @Test
    public void pauseResumesRestartsTheRoomOrGoesToTheMenu() {
        // SOFT1 pauses, setting activPause to -1; a held LEFT then leaves x unchanged, and SOFT1
        // again resumes.
        press(SOFT1);
        assertEquals(-1, GameCanvas.activPause);
        int x = GameCanvas.mainCharacterCoorX;
        canvas.keyPressed(LEFT);
        frames(3);
        canvas.keyReleased(LEFT);
        assertEquals(x, GameCanvas.mainCharacterCoorX);
        press(SOFT1);
        assertEquals(0, GameCanvas.activPause);

        fetchPartFromRoom30();
        press(SOFT1);
        press(DOWN);
        // Pause, one DOWN and SOFT2 restart room 30: back at door 2 with the part dropped.
        press(SOFT2);
        until(() -> GameCanvas.currentRoom == 30 && GameCanvas.roomBlack == 0, 3000);
        assertEquals(32767, GameCanvas.mainCharacterBag[1]);
        assertEquals(Definitions.DOOR_DEST_POSITION[2], GameCanvas.mainCharSmallBlock);

        // Leaving while a message shows does not hold up the next game.
        enter(37, 12);
        hold(UP, () -> false, 2);
        press(ACT);
        // Message 11 is up, from the closed door without a card.
        assertEquals(11, GameCanvas.message);
        press(SOFT1);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        // With the message still up, three DOWNs and SOFT1 end at the main menu.
        press(SOFT1);
        until(() -> state() == 1 && menu() == 0, 3000);
        choose(1);
        // Continue must start with message 127 and the room lit, with no message left over from
        // the game just left.
        until(() -> state() == 4 && GameCanvas.message == 127 && GameCanvas.roomBlack == 0, 3000);
    }
}
