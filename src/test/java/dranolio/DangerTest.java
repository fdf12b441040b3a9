/*
 * Plays the ways the character loses a life, each on a new game, and checks the life count and
 * where play resumes. Each death case pushes the character into danger and waits for a given death
 * state. It then waits for state 7 with the room lit again in the room that was entered. The
 * game-over case sets life to 1 and waits for message 14, then 127, then the checkpoint room 32
 * with three lives.
 */
package dranolio;

import static dranolio.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Lasers, rays and monsters take a life; with none left the game goes back to the checkpoint. */
public class DangerTest {

    @Before
    public void newGameEachTime() {
        // newGame leaves room 32 with three lives, so every count below starts from 3.
        newGame();
    }

    /**
     * Key 0 is passed when the character is already placed on the danger and no key needs holding.
     */
    private static void diesAndComesBackAtTheDoor(int key, int deathState, int room) {
        canvas.keyPressed(key);
        // If the death state does not come within 3000 ms, until fails with the state, room,
        // message and pause it saw.
        until(() -> GameCanvas.mainCharState == deathState, 3000);
        canvas.keyReleased(key);
        // Checked as soon as the death state shows, so the life is taken when dying starts: 3
        // becomes 2.
        assertEquals(2, GameCanvas.life);
        // roomBlack back at 0 marks the room drawn again; the room must be the one entered.
        until(() -> GameCanvas.mainCharState == 7 && GameCanvas.roomBlack == 0 && GameCanvas.currentRoom == room, 5000);
        // Coming back costs no second life.
        assertEquals(2, GameCanvas.life);
    }

    @Test
    public void theLaserTakesALifeAndPutsBackWhatWasPickedUp() {
        fetchPartFromRoom30();
        // Big block row 3, column 2: from there, walking right ends in state 8.
        at(3, 2);
        diesAndComesBackAtTheDoor(RIGHT, 8, 30);
        // Entered by door 2, so it comes back one step inside that door, small block 66.
        assertEquals(Definitions.DOOR_DEST_POSITION[2], GameCanvas.mainCharSmallBlock);
        // The part picked up is gone from bag slot 1 (32767 is the empty value the bag is compared
        // with)…
        assertEquals(32767, GameCanvas.mainCharacterBag[1]);
        // …and global 2 is active again, so the part is back in its room.
        assertEquals(1, GameCanvas.global[2].activeGlobal);
    }

    @Test
    public void theRayTakesALife() {
        enter(37, 29);
        at(4, 5);
        // From row 4, column 5 of room 37, walking left ends in state 9.
        diesAndComesBackAtTheDoor(LEFT, 9, 37);
    }

    @Test
    public void aWalkingMonsterTakesALife() {
        enter(37, 29);
        // The canvas lock keeps a frame from running between reading the walker and putting the
        // character on it.
        synchronized (canvas) {
            Enemy walker = GameCanvas.enemys[1];
            assertEquals(1, walker.type);
            GameCanvas.mainCharacterCoorX = walker.enemyCoorX;
            GameCanvas.mainCharacterCoorY = walker.enemyCoorY;
        }
        diesAndComesBackAtTheDoor(0, 9, 37);
    }

    @Test
    public void theFireMonsterBurnsOnlyWhileItsFlameIsUp() {
        enter(37, 29);
        Enemy fire = GameCanvas.enemys[0];
        assertEquals(0, fire.type);
        // Placed only once the fire monster's wait passes 6; right after that, all three lives
        // remain and the state is still 7, and the burn follows.
        until(() -> fire.wait > 6, 5000);
        at(2, 5);
        assertEquals(3, GameCanvas.life);
        assertEquals(7, GameCanvas.mainCharState);
        diesAndComesBackAtTheDoor(0, 9, 37);
    }

    @Test
    public void gameOverGoesBackToTheCheckpoint() {
        enter(30, 2);
        synchronized (canvas) {
            // Set under the lock so that the next death ends the game.
            GameCanvas.life = 1;
        }
        at(3, 2);
        canvas.keyPressed(RIGHT);
        // Message 14 reads "Game over", as RulesTest shows.
        until(() -> GameCanvas.message == 14, 5000);
        canvas.keyReleased(RIGHT);
        until(() -> GameCanvas.message == 127, 5000);
        until(() -> GameCanvas.currentRoom == 32 && GameCanvas.roomBlack == 0, 3000);
        assertEquals(3, GameCanvas.life);
        // The checkpoint saved by newGame: room 32, one step inside door 19.
        assertEquals(Definitions.DOOR_DEST_POSITION[19], GameCanvas.mainCharSmallBlock);
    }
}
