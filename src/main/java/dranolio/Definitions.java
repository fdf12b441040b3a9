package dranolio;

/**
 * Constants shared by every class: image sizes and layouts, animation tables, door positions,
 * menus and the tables of the lab. A level is 896 units, a small block 896 and a big block 1792;
 * on screen a big block is a 28 x 14 diamond and a level 3.5 pixels.
 */
public interface Definitions
{
    // Palettes and transparency tables: only alphabet.palette[0] is read, to pick the font sheet.
    byte[] ALPH_PALETTE = {3};
    boolean[] ALPH_TRANSP = {true};
    byte[] TOPGAM_PALETTE = {0};
    boolean[] TOPGAM_TRANSP = {true};
    byte[] BLOCK_BACK_PALETTE = {0};
    boolean[] BLOCK_BACK_TRANSP = {false};
    byte[] DEAD_PALETTE = {0};
    boolean[] DEAD_TRANSP = {true};
    byte[] MAIN_CHAR_PALETTE = {0};
    boolean[] MAIN_CHAR_TRANSP = {true};
    byte[] VARIOS_PALETTE = {0};
    boolean[] VARIOS_TRANSP = {true};
    byte[] SCREEN_PAL_64 = {0};
    boolean[] OPAQUE_OBJ = {false};

    // Font: 116 glyphs of 6 x 12 pixels, column-major, glyph = byte - 32.
    short[] ALPH_SIZE = {6, 12};
    byte[] ALPH_OFFSET = {
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
    // Glyph of each byte 0xC0..0xFF: its letter without the accent.
    byte[] ALPH_CONVERT = {
        33, 33, 33, 33, 33, 33, 33, 35, 37, 37, 37, 37, 41, 41, 41, 41,
        36, 46, 47, 47, 47, 47, 47, 88, 47, 53, 53, 53, 53, 57, 48, 83,
        65, 65, 65, 65, 65, 65, 65, 67, 69, 69, 69, 69, 73, 73, 73, 73,
        68, 78, 79, 79, 79, 79, 79, 15, 79, 85, 85, 85, 85, 89, 80, 89};

    // Intro (0x86): width, height, x, y of the title, the second title and 4 background tiles.
    short[] TOPGAM_SIZE = {
        120, 32, 0, 0,
        80, 12, 0, 32,
        16, 16, 0, 44,
        16, 16, 16, 44,
        16, 16, 32, 44,
        16, 16, 48, 44};

    // Background tiles: six span the 168 pixels of the room's interior, nine rows deep.
    short[] BLOCK_BACK_SIZE = {28, 16};

    // Character: 7 frames of width, height.
    short[] MAIN_CHAR_SIZE = {12, 18, 12, 18, 12, 18, 12, 18, 12, 18, 12, 18, 12, 18};
    // Idle, run and jump facing 3 or 1, then facing 2 or 4; 6 starts the ray death.
    byte[][] ANIM_MAIN = {
        {0},
        {1},
        {0, 2},
        {1, 3},
        {4},
        {5},
        {6}};
    // Length and type of each animation; type 1 holds the last frame.
    byte[] ANIM_MAIN_SIZE = {1, 1, 1, 1, 2, 0, 2, 0, 1, 1, 1, 1, 1, 1};

    short[] SHADOWS_SIZE = {14, 7};
    short[] CHISPAS_SIZE = {16, 16};
    // Enemies: 0..3 fire, 4..7 the walker, 8..13 the flyer.
    short[] ENEMIES_SIZE = {
        12, 16, 12, 16, 12, 16, 12, 16,
        14, 14, 14, 14, 14, 14, 14, 14,
        16, 10, 16, 10, 16, 10, 16, 10, 16, 10, 16, 10};
    // Fire monster: enemy frame + 2 per step, and the lift that puts its feet on its block.
    byte[] FIRE_ANIMATION = {2, 3, 4, 5, 3, 2};
    byte[] CORRECTION_FIRE_Y = {16, 16, 16, 16, 16, 16};

    // Deaths (0x8F): width, height, x, y of 15 frames: 0 and 1 a vanishing block, 2..9 the laser
    // death, 10..12 the ray death, 13 and 14 the eyes.
    short[] DEAD_SIZE = {
        28, 21, 0, 0,
        20, 15, 0, 21,
        12, 18, 0, 36,
        12, 18, 0, 54,
        12, 18, 0, 72,
        12, 18, 0, 90,
        12, 18, 0, 108,
        12, 18, 0, 126,
        12, 18, 0, 144,
        12, 18, 0, 162,
        12, 18, 0, 180,
        12, 18, 0, 198,
        12, 18, 0, 216,
        4, 4, 0, 234,
        4, 4, 0, 238};
    // Laser death, one row of (frame, dx, dy) per step; rows 0 and 1 start with the block.
    byte[][] DEAD1_ANIM = {
        {0, -14, -14, 2, -6, -18},
        {1, -10, -10, 3, -6, -18},
        {4, -6, -18},
        {5, -6, -18},
        {6, -6, -18},
        {7, -6, -18},
        {8, -6, -18},
        {9, -6, -18},
        {9, -6, -18},
        {9, -6, -18},
        {9, -6, -18},
        {9, -6, -18}};
    byte[] DEAD2_ANIM = {10, -6, -18, 11, -6, -14, 12, -6, -10};
    byte[] EYES_DEAD = {13, -4, -14, 14, 1};

    // Vertical anchor of each foreground image of obj.bin: the center of its big block's base.
    byte[] BLOCK_FORE_CENTER = {
        11, 14, 18, 21, 7, 7, 7, 7, 7, 7, 7, 11, 11, 14, 14, 9, 13, 11, 18, 7,
        28, 2, 2, 2, 18, 18, 2, 2, 2, 2, 11, 11, 11, 11, 11, 11, 2, 2, 2, 2,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 2, 2, 2, 2, 2, 2, 2};

    // Door id + 1 of each big block on the x walls (columns 0 and 7) and the y walls (rows 0 and
    // 7): column 0 row r is id r, row 0 column c is c + 9, column 7 row r is r + 17 and row 7
    // column c is c + 24.
    byte[] DOOR_POSITION_H = {
        1, 0, 0, 0, 0, 0, 0, 18,
        2, 0, 0, 0, 0, 0, 0, 19,
        3, 0, 0, 0, 0, 0, 0, 20,
        4, 0, 0, 0, 0, 0, 0, 21,
        5, 0, 0, 0, 0, 0, 0, 22,
        6, 0, 0, 0, 0, 0, 0, 23,
        7, 0, 0, 0, 0, 0, 0, 24,
        8, 0, 0, 0, 0, 0, 0, 25};
    byte[] DOOR_POSITION_V = {
        10, 11, 12, 13, 14, 15, 16, 17,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        25, 26, 27, 28, 29, 30, 31, 32};
    // Small block one step inside the room in front of each door id.
    short[] DOOR_DEST_POSITION = {
        2, 34, 66, 98, 130, 162, 194, 226, 0,
        32, 34, 36, 38, 40, 42, 44, 46,
        13, 45, 77, 109, 141, 173, 205,
        208, 210, 212, 214, 216, 218, 220, 222};
    // Background cell of the closed door graphic of each door id; its lower part is 6 cells on.
    byte[] BACKGROUND_DOOR_POSITION = {
        9, 8, 14, 13, 13, 18, 18, 24, 0,
        8, 9, 15, 16, 16, 23, 23, 29,
        23, 29, 29, 34, 34, 33, 39,
        18, 24, 24, 31, 31, 32, 38, 39};
    // Background tiles of doors, closed then open; the first 12 pairs are upper parts.
    byte[] DOOR_GRAPH_OPEN_CLOSE = {
        30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43,
        44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57};

    // Period of each light tile of a background, in order, and the lightning flashes.
    byte[] LIGHT_TABLE = {9, 13, 7, 11};
    byte[] LIGHTNING_TABLE = {0, 1, 1, 0, 0, 1, 0, 1, 0};

    // Menus: main menu and options, the option each opens on, and the controls pages.
    byte[] MENU_LENGTH = {5, 4};
    byte[] INIT_OPTION_MENU = {1, 0};
    byte[] INSTRUCTIONS_LENGTH = {4, 4, 4, 4, 2, 2, 2};
    // Foreground images shown on controls pages 4 to 6: key card, box and tool.
    byte[] ICONOS = {15, 16, 17};

    // Lab: rows of FRANK_PARTS_* for each step of the end scene, images and x, y of each part:
    // row 0 on the slabs, the last row put together on the machine.
    byte[] FRANK_ANIMATION = {0, 0, 1, 1, 2, 2, 3, 3, 3, 3};
    byte[][] FRANK_PARTS_FRAMES = {
        {40, 41, 42, 43, 44, 45},
        {46, 47, 48, 49, 50, 51},
        {46, 47, 48, 49, 50, 51},
        {46, 47, 48, 49, 50, 51}};
    short[][] FRANK_PARTS_COORDINATE = {
        {-54, 62, -34, 62, -64, 70, -44, 70, -24, 70, -54, 80},
        {-31, 52, -18, 56, -41, 62, -21, 62, -13, 66, -30, 72},
        {-10, 42, -3, 51, -20, 54, 0, 54, -3, 62, -7, 64},
        {13, 33, 13, 45, 3, 45, 23, 45, 8, 57, 17, 57}};
}
