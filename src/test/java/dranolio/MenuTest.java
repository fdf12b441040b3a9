package dranolio;

import static dranolio.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Intro, loading, the menus and the record store, as a player goes through them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test
    public void a_introMovesOnToLoadingAndTheMenu() {
        start();
        // State 6 is the intro; ACT is taken only after timerCount passes 3.
        until(() -> state() == 6 && GameCanvas.timerCount > 3, 5000);
        assertNotNull(GameCanvas.topgamWindow.imagesArray[0]);
        canvas.keyPressed(ACT);
        until(() -> state() == 2, 2000);
        // Loading shows as state 2 before the menu, state 1.
        until(() -> state() == 1, 5000);
        // Index 59 is the last of the 60 foreground images that BLOCK_FORE_CENTER anchors.
        assertNotNull(GameCanvas.imagesForeground[59]);
        assertEquals(2, GameCanvas.element_height_table.length);
        // No language was chosen yet, so the menu opens on the options with the language shown.
        assertEquals(1, menu());
        assertEquals(" Sound: ", canvas.getMessageString((byte) 5, (byte) 1));
    }

    @Test
    public void b_optionsToggleSoundVibrationAndLanguageAndBackSavesThem() throws Exception {
        toMenu();
        choose(2);
        until(() -> menu() == 1, 2000);
        // On the options menu (1), option 0 turns sound off, 1 turns vibration off and 2 moves the
        // language to 1.
        choose(0);
        assertEquals(0, MainClass.instance.sound);
        choose(1);
        assertEquals(0, MainClass.instance.vibration);
        choose(2);
        assertEquals(1, GameCanvas.lang_sel);
        assertEquals(" Continuar ", canvas.getMessageString((byte) 1, (byte) 1));
        choose(3);
        until(() -> menu() == 0, 2000);
        RecordStore rs = RecordStore.openRecordStore("HiScore", false);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // Back (option 3) stores record 1: the language byte, then two ints, both 0 here.
        assertEquals(1, in.readByte());
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        // The language cycles past the four whose texts are missing, back to English.
        choose(2);
        until(() -> menu() == 1, 2000);
        choose(2);
        assertEquals(0, GameCanvas.lang_sel);
        assertEquals(" Continue ", canvas.getMessageString((byte) 1, (byte) 1));
        choose(0);
        choose(1);
        // Sound and vibration are turned back on and saved, so later tests start with both on.
        choose(3);
    }

    @Test
    public void c_controlsPagesTurnAndLeave() {
        toMenu();
        choose(0);
        // Option 0 opens the controls pages, state 9, starting on page 0.
        until(() -> state() == 9, 2000);
        press(DOWN);
        press(DOWN);
        assertEquals(2, (byte) get("controlsPage"));
        press(UP);
        assertEquals(1, (byte) get("controlsPage"));
        for (int i = 0; i < 8; i++) press(DOWN);
        // Eight DOWNs from page 1 stop at page 6, the last of the seven pages in
        // INSTRUCTIONS_LENGTH.
        assertEquals(6, (byte) get("controlsPage"));
        press(SOFT2);
        until(() -> state() == 1 && menu() == 0, 2000);
    }

    @Test
    public void d_newGameStartsInTheLabAtDoor19() {
        newGame();
        // The start small block is x / 896 + y / 896 * 16; DOOR_DEST_POSITION[19] is 77, row 4,
        // column 13.
        assertEquals(DOOR_DEST(19), GameCanvas.mainCharacterCoorX / 896 + GameCanvas.mainCharacterCoorY / 896 * 16);
        assertEquals(1, GameCanvas.mainCharDir);
        assertEquals(3, GameCanvas.life);
        // A new game saves its checkpoint at once: room 32, door 19.
        assertEquals(32, MainClass.instance.saveRoom);
        assertEquals(19, MainClass.instance.saveDoor);
    }

    @Test
    public void e_continueStartsFromTheSavedCheckpoint() {
        newGame();
        enter(30, 14);
        // Going from room 30 to 37 while the save still says room 32 stores a checkpoint.
        assertTrue(hold(UP, () -> GameCanvas.currentRoom == 37, 40));
        assertEquals(37, MainClass.instance.saveRoom);
        assertEquals(29, MainClass.instance.saveDoor);
        toMenu();
        choose(1);
        // Continue (option 1) starts in room 37, the checkpoint, with three lives.
        until(() -> state() == 4 && GameCanvas.currentRoom == 37, 5000);
        assertEquals(3, GameCanvas.life);
    }

    @Test
    public void f_settingsAndCheckpointSurviveARestart() {
        toMenu();
        // Values are saved by saveScore, overwritten, then reloaded by totalInit; only the saved
        // ones may come back.
        synchronized (canvas) {
            MainClass.instance.sound = 0;
            MainClass.instance.saveRoom = 52;
            MainClass.instance.saveDoor = 27;
            MainClass.instance.frankPart[3] = 43;
            MainClass.instance.saveScore((byte) 0);
            MainClass.instance.sound = 1;
            MainClass.instance.saveRoom = 0;
            MainClass.instance.frankPart[3] = 0;
            GameCanvas.lang_sel = 1;
            call(MainClass.instance, "totalInit");
        }
        assertEquals(0, MainClass.instance.sound);
        assertEquals(52, MainClass.instance.saveRoom);
        assertEquals(27, MainClass.instance.saveDoor);
        assertEquals(43, MainClass.instance.frankPart[3]);
        // lang_sel was set to 1 but reads 0 after totalInit, the language b_ saved last.
        assertEquals(0, GameCanvas.lang_sel);
    }

    @Test
    public void z_quitEndsTheMidlet() {
        toMenu();
        choose(3);
        // Quit is option 3 of the main menu; instance turns null once the MIDlet ends.
        until(() -> MainClass.instance == null, 2000);
    }

    private static int DOOR_DEST(int door) { return Definitions.DOOR_DEST_POSITION[door]; }
}
