/*
 * Maps each MultiPieceLevel to one fixed table of layout numbers and drawable and raw resource ids
 * for a multi-piece puzzle picture. A caller gets a config from the static forLevel factory and
 * then reads every value through the abstract getters, which each private subclass overrides with
 * constants. No subclass holds fields or shared state, and each getter builds its Point or array
 * afresh on every call, so a caller may edit a returned value without changing what later calls
 * return. Piece counts range from four to nine across the fifteen configs.
 */
package app.puzzle.ui;

import android.graphics.Point;

import com.calnedor.puzzleforchildren.R;

/**
 * Supplies every per-level layout value for the multi-piece puzzle screen, one private subclass
 * per picture. Within one subclass, the piece arrays (resource ids, start and target positions,
 * target and piece sizes, groups) have the same length, and index i in each refers to the same piece. Keep them
 * aligned when adding or removing a piece.
 */
public abstract class PuzzleLevelConfig {
    /**
     * Builds a new instance on each call, so no config object is shared between callers. A level's
     * number and its subclass's number mostly differ: PUZZLE_1 builds Puzzle2Config and PUZZLE_13
     * builds Puzzle1Config. Only PUZZLE_6, PUZZLE_12 and PUZZLE_15 build the subclass with the
     * same number. A null level makes the enum switch throw a NullPointerException before any case
     * is tried.
     */
    public static PuzzleLevelConfig forLevel(MultiPieceLevel level) {
        // Each of the fifteen cases builds a different subclass, so every config class here serves
        // exactly one listed level.
        switch (level) {
            case PUZZLE_1: return new Puzzle2Config();
            case PUZZLE_2: return new Puzzle7Config();
            case PUZZLE_3: return new Puzzle11Config();
            case PUZZLE_4: return new Puzzle9Config();
            case PUZZLE_5: return new Puzzle10Config();
            case PUZZLE_6: return new Puzzle6Config();
            case PUZZLE_7: return new Puzzle8Config();
            case PUZZLE_8: return new Puzzle4Config();
            case PUZZLE_9: return new Puzzle5Config();
            case PUZZLE_10: return new Puzzle14Config();
            case PUZZLE_11: return new Puzzle13Config();
            case PUZZLE_12: return new Puzzle12Config();
            case PUZZLE_13: return new Puzzle1Config();
            case PUZZLE_14: return new Puzzle3Config();
            case PUZZLE_15: return new Puzzle15Config();
        }
        // Reached only for a non-null level that matches none of the cases above. It falls back to
        // the same config as PUZZLE_1, so such a level shows the crocodile picture instead of
        // failing. Java also needs a return here because the switch has no default branch.
        return new Puzzle2Config();
    }

    /**
     * This and the other ...ResId getters return ids from the generated R class. They must be
     * resolved against the app's resources, not used as numbers.
     */
    public abstract int getBackgroundResId();
    /**
     * The drawable's colour changes per picture, but getBigBackButtonSize returns (240, 185) in
     * every config.
     */
    public abstract int getBigBackButtonResId();
    /**
     * Most configs return (110, 228). Puzzle6Config, Puzzle5Config and Puzzle3Config change only x
     * (80, 96 and 86). Puzzle12Config and Puzzle13Config also change y, to 198 and 208.
     */
    public abstract Point getHomePoint();
    public abstract Point getBigBackButtonSize();
    /**
     * The array length is the config's piece count: four in Puzzle2Config, Puzzle11Config and
     * Puzzle12Config, up to nine in Puzzle3Config. Every other per-piece getter of the same config
     * must return that same length.
     */
    public abstract int[] getPieceResIds();
    /**
     * Coordinates may be negative: Puzzle4Config places its first piece at (84, -1).
     */
    public abstract Point[] getPieceStartPositions();
    /**
     * Returns two ints rather than a Point. Across the configs the first value runs from -104 to
     * 14 and the second from -28 to 6, and both are zero in four configs.
     */
    public abstract int[] getPieceOffsets();
    /**
     * The resource names end in _0_3 in every config except Puzzle13Config, which uses _0_1.
     */
    public abstract int getPreviewResId();
    /**
     * The y value can be negative, as in Puzzle7Config (405, -49), Puzzle13Config (86, -70) and
     * Puzzle1Config (215, -73).
     */
    public abstract Point getPreviewOffset();
    /**
     * Returns two ints rather than a Point. The values run from the square 327 by 327 of
     * Puzzle12Config up to 1136 by 768 in Puzzle13Config and Puzzle1Config.
     */
    public abstract int[] getBoardSize();
    /**
     * In several configs a target's x plus its target width lands on the next target's x. In
     * Puzzle2Config, 555 + 179 = 734.
     */
    public abstract Point[] getPieceTargetPositions();
    public abstract Point[] getPieceTargetSizes();
    /**
     * Every config uses only the values 0, 1 and 2, and one value may be given to several pieces.
     * The array length matches the piece count.
     */
    public abstract int[] getPieceGroups();
    /**
     * Each config names one of four raw sounds: correctpiece1, itemsuccess, dring2 or
     * carwash_dring.
     */
    public abstract int getSoundResId();
    /**
     * In each config a piece is a few pixels narrower and shorter than its target. For the
     * crocodile's first piece, target (179, 302) pairs with piece (172, 289).
     */
    public abstract Point[] getPieceSizes();
    /**
     * Most configs return a value between 1.0f and 1.17f. Puzzle5Config has the largest at 1.17f.
     */
    public abstract float getScaleFactor();
    /**
     * The small button's colour follows the big one in each config. For example, Puzzle2Config
     * pairs back_button_big_brown_2 with back_button_small_brown.
     */
    public abstract int getSmallBackButtonResId();
    /**
     * Every config returns exactly three star drawables, in an order that differs per picture.
     */
    public abstract int[] getStarResIds();
    /**
     * All fifteen configs return the same three points, (48, 45), (51, 48) and (51, 48). The
     * length of three matches getStarResIds.
     */
    public abstract Point[] getStarPositions();

    /**
     * Built for PUZZLE_1 and for the fallback in forLevel. It has four crocodile pieces, brown
     * back buttons, the correctpiece1 sound and a scale factor of 1.02.
     */
    private static class Puzzle2Config extends PuzzleLevelConfig {
        @Override
        public int getBackgroundResId() { return R.drawable.iphone5_2_puzzle2_background; }
        @Override
        public int getBigBackButtonResId() { return R.drawable.back_button_big_brown_2; }
        @Override
        public Point getHomePoint() { return new Point(110, 228); }
        @Override
        public Point getBigBackButtonSize() { return new Point(240, 185); }
        @Override
        public int[] getPieceResIds() {
            // The order here fixes which crocodile drawable is index 0 to 3 in every other
            // per-piece array of this class.
            return new int[]{
                R.drawable.mp_puzzle2_crocodile1,
                R.drawable.mp_puzzle2_crocodile2,
                R.drawable.mp_puzzle2_crocodile3,
                R.drawable.mp_puzzle2_crocodile4
            };
        }
        @Override
        public Point[] getPieceStartPositions() {
            // Point i belongs to drawable i above. For example, (346, 304) goes with
            // mp_puzzle2_crocodile2.
            return new Point[]{
                new Point(48, 17),
                new Point(346, 304),
                new Point(47, 363),
                new Point(308, 27)
            };
        }
        @Override
        public int[] getPieceOffsets() { return new int[]{-28, -14}; }
        @Override
        public int getPreviewResId() { return R.drawable.mp_puzzle2_crocodile_0_3; }
        @Override
        public Point getPreviewOffset() { return new Point(443, 21); }
        @Override
        public int[] getBoardSize() { return new int[]{473, 577}; }
        @Override
        public Point[] getPieceTargetPositions() {
            // The four targets form two pairs sharing a y value: 45 for pieces 0 and 1, and 346
            // for pieces 2 and 3. Piece 2 ends at 531 + 202 = 733, the x of piece 3.
            return new Point[]{
                new Point(555, 45),
                new Point(734, 45),
                new Point(531, 346),
                new Point(733, 346)
            };
        }
        /**
         * Pieces 0 and 1 share the target size (179, 302).
         */
        @Override
        public Point[] getPieceTargetSizes() {
            return new Point[]{
                new Point(179, 302),
                new Point(179, 302),
                new Point(202, 251),
                new Point(144, 251)
            };
        }
        @Override
        public int[] getPieceGroups() { return new int[]{0, 1, 2, 1}; }
        @Override
        public int getSoundResId() { return R.raw.correctpiece1; }
        @Override
        public Point[] getPieceSizes() {
            // Piece 2 is 194 by 241 against its 202 by 251 target, 8 and 10 pixels smaller. Piece
            // 3 is 6 and 10 smaller.
            return new Point[]{
                new Point(172, 289),
                new Point(172, 289),
                new Point(194, 241),
                new Point(138, 241)
            };
        }
        @Override
        public float getScaleFactor() { return 1.02f; }
        @Override
        public int getSmallBackButtonResId() { return R.drawable.back_button_small_brown; }
        @Override
        public int[] getStarResIds() { return new int[]{R.drawable.star5, R.drawable.star7, R.drawable.star8}; }
        @Override
        public Point[] getStarPositions() { 
            return new Point[]{
                new Point(48, 45),
                new Point(51, 48),
                new Point(51, 48)
            };
        }
    }

    /**
     * Built for PUZZLE_2. It has five monster pieces, turquoise back buttons, the itemsuccess
     * sound and a scale factor of 1.05.
     */
    private static class Puzzle7Config extends PuzzleLevelConfig {
        @Override
        public int getBackgroundResId() { return R.drawable.iphone5_2_puzzle7_background; }
        @Override
        public int getBigBackButtonResId() { return R.drawable.back_button_big_turqouise_2; }
        @Override
        public Point getHomePoint() { return new Point(110, 228); }
        @Override
        public Point getBigBackButtonSize() { return new Point(240, 185); }
        @Override
        public int[] getPieceResIds() {
            return new int[]{
                R.drawable.mp_puzzle7_monster1,
                R.drawable.mp_puzzle7_monster2,
                R.drawable.mp_puzzle7_monster3,
                R.drawable.mp_puzzle7_monster4,
                R.drawable.mp_puzzle7_monster5
            };
        }
        @Override
        public Point[] getPieceStartPositions() {
            // There are five points, one per monster drawable, in the same order as
            // getPieceResIds.
            return new Point[]{
                new Point(21, 334),
                new Point(339, 428),
                new Point(41, 76),
                new Point(272, 23),
                new Point(234, 263)
            };
        }
        @Override
        public int[] getPieceOffsets() { return new int[]{-20, -20}; }
        @Override
        public int getPreviewResId() { return R.drawable.mp_puzzle7_monster_0_3; }
        /**
         * The negative y of -49 is one of three negative preview offsets among the configs.
         */
        @Override
        public Point getPreviewOffset() { return new Point(405, -49); }
        @Override
        public int[] getBoardSize() { return new int[]{699, 575}; }
        @Override
        public Point[] getPieceTargetPositions() {
            // Pieces 2 and 3 sit at y 281 and 282, one pixel apart. Their x values differ by 796 -
            // 652 = 144, while piece 2's target width is 145.
            return new Point[]{
                new Point(469, 114),
                new Point(651, 77),
                new Point(652, 281),
                new Point(796, 282),
                new Point(933, 181)
            };
        }
        @Override
        public Point[] getPieceTargetSizes() {
            // Piece 1 is the only wide target here, 283 by 206. The others are taller than they
            // are wide.
            return new Point[]{
                new Point(183, 312),
                new Point(283, 206),
                new Point(145, 241),
                new Point(139, 241),
                new Point(146, 246)
            };
        }
        @Override
        public int[] getPieceGroups() { return new int[]{2, 0, 2, 1, 0}; }
        @Override
        public int getSoundResId() { return R.raw.itemsuccess; }
        @Override
        public Point[] getPieceSizes() {
            // Piece 0 is 166 by 284 against its 183 by 312 target, 17 and 28 pixels smaller. That
            // is a wider gap than the crocodile's 7 and 13.
            return new Point[]{
                new Point(166, 284),
                new Point(257, 186),
                new Point(132, 219),
                new Point(126, 219),
                new Point(133, 224)
            };
        }
        @Override
        public float getScaleFactor() { return 1.05f; }
        @Override
        public int getSmallBackButtonResId() { return R.drawable.back_button_small_turqouise_2; }
        @Override
        public int[] getStarResIds() { return new int[]{R.drawable.star8, R.drawable.star5, R.drawable.star6}; }
        @Override
        public Point[] getStarPositions() { 
            return new Point[]{
                new Point(48, 45),
                new Point(51, 48),
                new Point(51, 48)
            };
        }
    }

    /**
     * Built for PUZZLE_3. It has four knockmonster pieces, red back buttons, the dring2 sound and
     * a scale factor of 1.02.
     */
    private static class Puzzle11Config extends PuzzleLevelConfig {
        @Override
        public int getBackgroundResId() { return R.drawable.iphone5_2_puzzle11_background; }
        @Override
        public int getBigBackButtonResId() { return R.drawable.back_button_big_red_2; }
        @Override
        public Point getHomePoint() { return new Point(110, 228); }
        @Override
        public Point getBigBackButtonSize() { return new Point(240, 185); }
        @Override
        public int[] getPieceResIds() {
            return new int[]{
                R.drawable.mp_puzzle11_knockmonster1,
                R.drawable.mp_puzzle11_knockmonster2,
                R.drawable.mp_puzzle11_knockmonster3,
                R.drawable.mp_puzzle11_knockmonster4
            };
        }
        @Override
        public Point[] getPieceStartPositions() {
            // There are four points in the order of getPieceResIds. Piece 1 starts lowest, at y
            // 442.
            return new Point[]{
                new Point(317, 246),
                new Point(181, 442),
                new Point(123, 43),
                new Point(68, 290)
            };
        }
        @Override
        public int[] getPieceOffsets() { return new int[]{0, -8}; }
        @Override
        public int getPreviewResId() { return R.drawable.mp_puzzle11_knockmonster_0_3; }
        @Override
        public Point getPreviewOffset() { return new Point(520, 31); }
        @Override
        public int[] getBoardSize() { return new int[]{556, 567}; }
        @Override
        public Point[] getPieceTargetPositions() {
            // Pieces 0 and 1 share x 661, and 44 + 119 = 163 places piece 1 directly under piece
            // 0's 119-pixel-tall target.
            return new Point[]{
                new Point(661, 44),
                new Point(661, 163),
                new Point(601, 318),
                new Point(705, 481)
            };
        }
        @Override
        public Point[] getPieceTargetSizes() {
            // Pieces 0 and 1 share a width of 333. All four targets are wider than they are tall.
            return new Point[]{
                new Point(333, 119),
                new Point(333, 156),
                new Point(418, 163),
                new Point(227, 116)
            };
        }
        @Override
        public int[] getPieceGroups() { return new int[]{1, 2, 0, 1}; }
        @Override
        public int getSoundResId() { return R.raw.dring2; }
        @Override
        public Point[] getPieceSizes() {
            // Piece 2 is 391 by 152 against its 418 by 163 target, 27 and 11 pixels smaller.
            return new Point[]{
                new Point(311, 111),
                new Point(311, 146),
                new Point(391, 152),
                new Point(212, 108)
            };
        }
        @Override
        public float getScaleFactor() { return 1.02f; }
        @Override
        public int getSmallBackButtonResId() { return R.drawable.back_button_small_red; }
        @Override
        public int[] getStarResIds() { return new int[]{R.drawable.star6, R.drawable.star7, R.drawable.star8}; }
        @Override
        public Point[] getStarPositions() { 
            return new Point[]{
                new Point(48, 45),
                new Point(51, 48),
                new Point(51, 48)
            };
        }
    }

    /**
     * Built for PUZZLE_4. It has five dog pieces, light red back buttons, the carwash_dring sound
     * and a scale factor of 1.13.
     */
    private static class Puzzle9Config extends PuzzleLevelConfig {
        @Override
        public int getBackgroundResId() { return R.drawable.iphone5_2_puzzle9_background; }
        @Override
        public int getBigBackButtonResId() { return R.drawable.back_button_big_lightred_2; }
        @Override
        public Point getHomePoint() { return new Point(110, 228); }
        @Override
        public Point getBigBackButtonSize() { return new Point(240, 185); }
        @Override
        public int[] getPieceResIds() {
            return new int[]{
                R.drawable.mp_puzzle9_dog1,
                R.drawable.mp_puzzle9_dog2,
                R.drawable.mp_puzzle9_dog3,
                R.drawable.mp_puzzle9_dog4,
                R.drawable.mp_puzzle9_dog5
            };
        }
        @Override
        public Point[] getPieceStartPositions() {
            // There are five points in the order of getPieceResIds. Pieces 3 and 4 start at the
            // lowest and highest y, 456 and 46.
            return new Point[]{
                new Point(73, 247),
                new Point(300, 428),
                new Point(329, 54),
                new Point(43, 456),
                new Point(61, 46)
            };
        }
        @Override
        public int[] getPieceOffsets() { return new int[]{0, -28}; }
        @Override
        public int getPreviewResId() { return R.drawable.mp_puzzle9_dog_0_3; }
        @Override
        public Point getPreviewOffset() { return new Point(429, 31); }
        @Override
        public int[] getBoardSize() { return new int[]{609, 550}; }
        @Override
        public Point[] getPieceTargetPositions() {
            // Pieces 1 and 2 share y 228, and pieces 3 and 4 share y 408. Their x steps are 747 -
            // 540 = 207 and 746 - 562 = 184.
            return new Point[]{
                new Point(559, 100),
                new Point(540, 228),
                new Point(747, 228),
                new Point(562, 408),
                new Point(746, 408)
            };
        }
        /**
         * Pieces 1 and 2 differ by one pixel in target width (208 vs 207) and share the piece size
         * (180, 157).
         */
        @Override
        public Point[] getPieceTargetSizes() {
            return new Point[]{
                new Point(375, 128),
                new Point(208, 180),
                new Point(207, 180),
                new Point(185, 160),
                new Point(194, 160)
            };
        }
        @Override
        public int[] getPieceGroups() { return new int[]{2, 1, 2, 0, 1}; }
        @Override
        public int getSoundResId() { return R.raw.carwash_dring; }
        @Override
        public Point[] getPieceSizes() {
            // Piece 0 is 326 by 111 against its 375 by 128 target, 49 and 17 pixels smaller.
            return new Point[]{
                new Point(326, 111),
                new Point(180, 157),
                new Point(180, 157),
                new Point(161, 139),
                new Point(169, 139)
            };
        }
        @Override
        public float getScaleFactor() { return 1.13f; }
        @Override
        public int getSmallBackButtonResId() { return R.drawable.back_button_small_lightred_2; }
        @Override
        public int[] getStarResIds() { return new int[]{R.drawable.star5, R.drawable.star7, R.drawable.star8}; }
        @Override
        public Point[] getStarPositions() { 
            return new Point[]{
                new Point(48, 45),
                new Point(51, 48),
                new Point(51, 48)
            };
        }
    }

    /**
     * Built for PUZZLE_5. It has six cavemonster pieces, light blue back buttons, the itemsuccess
     * sound and a scale factor of 1.11.
     */
    private static class Puzzle10Config extends PuzzleLevelConfig {
        @Override
        public int getBackgroundResId() { return R.drawable.iphone5_2_puzzle10_background; }
        @Override
        public int getBigBackButtonResId() { return R.drawable.back_button_big_lightblue_2; }
        @Override
        public Point getHomePoint() { return new Point(110, 228); }
        @Override
        public Point getBigBackButtonSize() { return new Point(240, 185); }
        @Override
        public int[] getPieceResIds() {
            return new int[]{
                R.drawable.mp_puzzle10_cavemonster1,
                R.drawable.mp_puzzle10_cavemonster2,
                R.drawable.mp_puzzle10_cavemonster3,
                R.drawable.mp_puzzle10_cavemonster4,
                R.drawable.mp_puzzle10_cavemonster5,
                R.drawable.mp_puzzle10_cavemonster6
            };
        }
        @Override
        public Point[] getPieceStartPositions() {
            // There are six points in the order of getPieceResIds.
            return new Point[]{
                new Point(57, 47),
                new Point(100, 428),
                new Point(369, 450),
                new Point(376, 269),
                new Point(138, 245),
                new Point(395, 55)
            };
        }
        @Override
        public int[] getPieceOffsets() { return new int[]{12, -10}; }
        @Override
        public int getPreviewResId() { return R.drawable.mp_puzzle10_cavemonster_0_3; }
        @Override
        public Point getPreviewOffset() { return new Point(618, 104); }
        @Override
        public int[] getBoardSize() { return new int[]{386, 485}; }
        @Override
        public Point[] getPieceTargetPositions() {
            // The targets form three rows at y 137, 293 and 410. In the first row, 621 + 186 = 807
            // places piece 1 right after piece 0's 186-pixel-wide target.
            return new Point[]{
                new Point(621, 137),
                new Point(807, 137),
                new Point(633, 293),
                new Point(807, 293),
                new Point(662, 410),
                new Point(806, 410)
            };
        }
        @Override
        public Point[] getPieceTargetSizes() {
            return new Point[]{
                new Point(186, 156),
                new Point(191, 156),
                new Point(175, 118),
                new Point(173, 118),
                new Point(146, 176),
                new Point(166, 176)
            };
        }
        @Override
        public int[] getPieceGroups() { return new int[]{1, 2, 0, 1, 2, 0}; }
        @Override
        public int getSoundResId() { return R.raw.itemsuccess; }
        @Override
        public Point[] getPieceSizes() {
            // Piece 0 is 177 by 149 against its 186 by 156 target, 9 and 7 pixels smaller.
            return new Point[]{
                new Point(177, 149),
                new Point(182, 149),
                new Point(166, 111),
                new Point(165, 111),
                new Point(139, 168),
                new Point(158, 168)
            };
        }
        @Override
        public float getScaleFactor() { return 1.11f; }
        @Override
        public int getSmallBackButtonResId() { return R.drawable.back_button_small_lightblue_2; }
        @Override
        public int[] getStarResIds() { return new int[]{R.drawable.star6, R.drawable.star9, R.drawable.star8}; }
        @Override
        public Point[] getStarPositions() { 
            return new Point[]{
                new Point(48, 45),
                new Point(51, 48),
                new Point(51, 48)
            };
        }
    }

    /**
     * Built for PUZZLE_6, the same number as the class. It has six car pieces, turquoise back
     * buttons, the dring2 sound and a scale factor of 1.0.
     */
    private static class Puzzle6Config extends PuzzleLevelConfig {
        @Override
        public int getBackgroundResId() { return R.drawable.iphone5_2_puzzle6_background; }
        @Override
        public int getBigBackButtonResId() { return R.drawable.back_button_big_turqouise_2; }
        @Override
        public Point getHomePoint() { return new Point(80, 228); }
        @Override
        public Point getBigBackButtonSize() { return new Point(240, 185); }
        @Override
        public int[] getPieceResIds() {
            return new int[]{
                R.drawable.mp_puzzle6_car1,
                R.drawable.mp_puzzle6_car2,
                R.drawable.mp_puzzle6_car3,
                R.drawable.mp_puzzle6_car4,
                R.drawable.mp_puzzle6_car5,
                R.drawable.mp_puzzle6_car6
            };
        }
        @Override
        public Point[] getPieceStartPositions() {
            // Piece 2 starts far to the right at (662, 51), while the other five start at x 386 or
            // less.
            return new Point[]{
                new Point(57, 247),
                new Point(126, 447),
                new Point(662, 51),
                new Point(309, 281),
                new Point(140, 48),
                new Point(386, 68)
            };
        }
        @Override
        public int[] getPieceOffsets() { return new int[]{0, 0}; }
        @Override
        public int getPreviewResId() { return R.drawable.mp_puzzle6_car_0_3; }
        @Override
        public Point getPreviewOffset() { return new Point(177, 0); }
        @Override
        public int[] getBoardSize() { return new int[]{960, 640}; }
        @Override
        public Point[] getPieceTargetPositions() {
            // There are two rows of three. The top row is at y 234 to 237 and the bottom at 391 to
            // 392, with x values near 514, 648 and 791.
            return new Point[]{
                new Point(517, 237),
                new Point(511, 392),
                new Point(648, 234),
                new Point(648, 391),
                new Point(791, 236),
                new Point(792, 391)
            };
        }
        @Override
        public Point[] getPieceTargetSizes() {
            return new Point[]{
                new Point(134, 157),
                new Point(139, 176),
                new Point(146, 159),
                new Point(146, 155),
                new Point(145, 158),
                new Point(153, 176)
            };
        }
        @Override
        public int[] getPieceGroups() { return new int[]{0, 1, 2, 0, 1, 2}; }
        @Override
        public int getSoundResId() { return R.raw.dring2; }
        @Override
        public Point[] getPieceSizes() {
            // Piece 0 is 120 by 140 against its 134 by 157 target, 14 and 17 pixels smaller.
            return new Point[]{
                new Point(120, 140),
                new Point(124, 157),
                new Point(130, 142),
                new Point(130, 138),
                new Point(129, 141),
                new Point(137, 157)
            };
        }
        @Override
        public float getScaleFactor() { return 1.0f; }
        @Override
        public int getSmallBackButtonResId() { return R.drawable.back_button_small_turqouise_2; }
        @Override
        public int[] getStarResIds() { return new int[]{R.drawable.star4, R.drawable.star4, R.drawable.star4}; }
        @Override
        public Point[] getStarPositions() { 
            return new Point[]{
                new Point(48, 45),
                new Point(51, 48),
                new Point(51, 48)
            };
        }
    }

    /**
     * Built for PUZZLE_7. It has six car pieces, pink back buttons, the carwash_dring sound and a
     * scale factor of 1.0.
     */
    private static class Puzzle8Config extends PuzzleLevelConfig {
        @Override
        public int getBackgroundResId() { return R.drawable.iphone5_2_puzzle8_background; }
        @Override
        public int getBigBackButtonResId() { return R.drawable.back_button_big_pink_2; }
        @Override
        public Point getHomePoint() { return new Point(110, 228); }
        @Override
        public Point getBigBackButtonSize() { return new Point(240, 185); }
        @Override
        public int[] getPieceResIds() {
            return new int[]{
                R.drawable.mp_puzzle8_car1,
                R.drawable.mp_puzzle8_car2,
                R.drawable.mp_puzzle8_car3,
                R.drawable.mp_puzzle8_car4,
                R.drawable.mp_puzzle8_car5,
                R.drawable.mp_puzzle8_car6
            };
        }
        @Override
        public Point[] getPieceStartPositions() {
            // Piece 0 starts at (8, 388), the smallest start x in this config.
            return new Point[]{
                new Point(8, 388),
                new Point(257, 60),
                new Point(442, 387),
                new Point(25, 61),
                new Point(231, 324),
                new Point(485, 53)
            };
        }
        @Override
        public int[] getPieceOffsets() { return new int[]{0, 0}; }
        @Override
        public int getPreviewResId() { return R.drawable.mp_puzzle8_car_0_3; }
        @Override
        public Point getPreviewOffset() { return new Point(519, 87); }
        @Override
        public int[] getBoardSize() { return new int[]{585, 518}; }
        @Override
        public Point[] getPieceTargetPositions() {
            // The top row steps 563 + 178 = 741, which is piece 0's target width. The bottom row
            // sits at y 361 to 362.
            return new Point[]{
                new Point(563, 168),
                new Point(741, 148),
                new Point(913, 147),
                new Point(564, 362),
                new Point(740, 362),
                new Point(912, 361)
            };
        }
        @Override
        public Point[] getPieceTargetSizes() {
            return new Point[]{
                new Point(178, 195),
                new Point(173, 215),
                new Point(154, 215),
                new Point(176, 226),
                new Point(173, 222),
                new Point(154, 171)
            };
        }
        @Override
        public int[] getPieceGroups() { return new int[]{0, 2, 1, 1, 0, 2}; }
        @Override
        public int getSoundResId() { return R.raw.carwash_dring; }
        @Override
        public Point[] getPieceSizes() {
            // Piece 1 is 156 by 195 against its 173 by 215 target, 17 and 20 pixels smaller.
            return new Point[]{
                new Point(162, 177),
                new Point(156, 195),
                new Point(140, 195),
                new Point(160, 205),
                new Point(156, 202),
                new Point(140, 155)
            };
        }
        @Override
        public float getScaleFactor() { return 1.0f; }
        @Override
        public int getSmallBackButtonResId() { return R.drawable.back_button_small_pink_2; }
        @Override
        public int[] getStarResIds() { return new int[]{R.drawable.star6, R.drawable.star7, R.drawable.star8}; }
        @Override
        public Point[] getStarPositions() { 
            return new Point[]{
                new Point(48, 45),
                new Point(51, 48),
                new Point(51, 48)
            };
        }
    }

    /**
     * Built for PUZZLE_8. It has eight hen pieces, orange back buttons, the itemsuccess sound and
     * a scale factor of 1.0.
     */
    private static class Puzzle4Config extends PuzzleLevelConfig {
        @Override
        public int getBackgroundResId() { return R.drawable.iphone5_2_puzzle4_background; }
        @Override
        public int getBigBackButtonResId() { return R.drawable.back_button_big_orange_2; }
        @Override
        public Point getHomePoint() { return new Point(110, 228); }
        @Override
        public Point getBigBackButtonSize() { return new Point(240, 185); }
        @Override
        public int[] getPieceResIds() {
            return new int[]{
                R.drawable.mp_puzzle4_hen1,
                R.drawable.mp_puzzle4_hen2,
                R.drawable.mp_puzzle4_hen3,
                R.drawable.mp_puzzle4_hen4,
                R.drawable.mp_puzzle4_hen5,
                R.drawable.mp_puzzle4_hen6,
                R.drawable.mp_puzzle4_hen7,
                R.drawable.mp_puzzle4_hen8
            };
        }
        @Override
        public Point[] getPieceStartPositions() {
            // Piece 0 starts at y -1, the only negative start coordinate in any config.
            return new Point[]{
                new Point(84, -1),
                new Point(28, 374),
                new Point(49, 219),
                new Point(304, 521),
                new Point(269, 211),
                new Point(400, 351),
                new Point(426, 210),
                new Point(401, 27)
            };
        }
        @Override
        public int[] getPieceOffsets() { return new int[]{-104, 6}; }
        @Override
        public int getPreviewResId() { return R.drawable.mp_puzzle4_hen_0_3; }
        @Override
        public Point getPreviewOffset() { return new Point(506, 0); }
        @Override
        public int[] getBoardSize() { return new int[]{906, 659}; }
        @Override
        public Point[] getPieceTargetPositions() {
            // Pieces 4 and 5 share y 321, and 841 + 104 = 945 places piece 5 right after piece 4's
            // 104-pixel-wide target.
            return new Point[]{
                new Point(708, 52),
                new Point(611, 220),
                new Point(841, 220),
                new Point(609, 366),
                new Point(841, 321),
                new Point(945, 321),
                new Point(624, 446),
                new Point(841, 446)
            };
        }
        @Override
        public Point[] getPieceTargetSizes() {
            return new Point[]{
                new Point(263, 168),
                new Point(231, 147),
                new Point(230, 103),
                new Point(233, 80),
                new Point(104, 126),
                new Point(122, 126),
                new Point(218, 128),
                new Point(217, 128)
            };
        }
        @Override
        public int[] getPieceGroups() { return new int[]{1, 2, 0, 1, 2, 1, 0, 2}; }
        @Override
        public int getSoundResId() { return R.raw.itemsuccess; }
        /**
         * The last two pieces share the size (213, 125), while their targets differ by one pixel
         * in width.
         */
        @Override
        public Point[] getPieceSizes() {
            return new Point[]{
                new Point(258, 165),
                new Point(225, 143),
                new Point(225, 99),
                new Point(227, 78),
                new Point(102, 123),
                new Point(120, 123),
                new Point(213, 125),
                new Point(213, 125)
            };
        }
        @Override
        public float getScaleFactor() { return 1.0f; }
        @Override
        public int getSmallBackButtonResId() { return R.drawable.back_button_small_orange; }
        @Override
        public int[] getStarResIds() { return new int[]{R.drawable.star5, R.drawable.star10, R.drawable.star12}; }
        @Override
        public Point[] getStarPositions() { 
            return new Point[]{
                new Point(48, 45),
                new Point(51, 48),
                new Point(51, 48)
            };
        }
    }

    /**
     * Built for PUZZLE_9. It has seven elephant pieces, light blue back buttons, the correctpiece1
     * sound and a scale factor of 1.17.
     */
    private static class Puzzle5Config extends PuzzleLevelConfig {
        @Override
        public int getBackgroundResId() { return R.drawable.iphone5_2_puzzle5_background; }
        @Override
        public int getBigBackButtonResId() { return R.drawable.back_button_big_lightblue_2; }
        @Override
        public Point getHomePoint() { return new Point(96, 228); }
        @Override
        public Point getBigBackButtonSize() { return new Point(240, 185); }
        @Override
        public int[] getPieceResIds() {
            return new int[]{
                R.drawable.mp_puzzle5_elephant1,
                R.drawable.mp_puzzle5_elephant2,
                R.drawable.mp_puzzle5_elephant3,
                R.drawable.mp_puzzle5_elephant4,
                R.drawable.mp_puzzle5_elephant5,
                R.drawable.mp_puzzle5_elephant6,
                R.drawable.mp_puzzle5_elephant7
            };
        }
        @Override
        public Point[] getPieceStartPositions() {
            // Piece 2 starts at (972, 446), much further right than the other six, which start at
            // x 432 or less.
            return new Point[]{
                new Point(321, 10),
                new Point(432, 436),
                new Point(972, 446),
                new Point(208, 442),
                new Point(37, 285),
                new Point(39, 30),
                new Point(218, 225)
            };
        }
        @Override
        public int[] getPieceOffsets() { return new int[]{0, -12}; }
        @Override
        public int getPreviewResId() { return R.drawable.mp_puzzle5_elephant_0_3; }
        @Override
        public Point getPreviewOffset() { return new Point(503, 108); }
        @Override
        public int[] getBoardSize() { return new int[]{603, 493}; }
        @Override
        public Point[] getPieceTargetPositions() {
            // Pieces 0 to 2 share y 126. Their x steps are 804 - 507 = 297 against piece 0's 298
            // target width, and then 804 + 180 = 984.
            return new Point[]{
                new Point(507, 126),
                new Point(804, 126),
                new Point(984, 126),
                new Point(507, 274),
                new Point(661, 275),
                new Point(804, 275),
                new Point(675, 467)
            };
        }
        @Override
        public Point[] getPieceTargetSizes() {
            return new Point[]{
                new Point(298, 149),
                new Point(180, 149),
                new Point(121, 149),
                new Point(154, 154),
                new Point(144, 192),
                new Point(297, 192),
                new Point(262, 134)
            };
        }
        @Override
        public int[] getPieceGroups() { return new int[]{1, 2, 0, 1, 2, 0, 1}; }
        @Override
        public int getSoundResId() { return R.raw.correctpiece1; }
        @Override
        public Point[] getPieceSizes() {
            // Piece 2 is 114 by 141 against its 121 by 149 target, 7 and 8 pixels smaller.
            return new Point[]{
                new Point(265, 133),
                new Point(161, 133),
                new Point(114, 141),
                new Point(146, 146),
                new Point(127, 171),
                new Point(265, 171),
                new Point(233, 119)
            };
        }
        @Override
        public float getScaleFactor() { return 1.17f; }
        @Override
        public int getSmallBackButtonResId() { return R.drawable.back_button_small_lightblue_2; }
        @Override
        public int[] getStarResIds() { return new int[]{R.drawable.star12, R.drawable.star3, R.drawable.star8}; }
        @Override
        public Point[] getStarPositions() { 
            return new Point[]{
                new Point(48, 45),
                new Point(51, 48),
                new Point(51, 48)
            };
        }
    }

    /**
     * Built for PUZZLE_12, the same number as the class. It has four golfball pieces, green back
     * buttons and the correctpiece1 sound.
     */
    private static class Puzzle12Config extends PuzzleLevelConfig {
        @Override
        public int getBackgroundResId() { return R.drawable.iphone5_2_puzzle12_background; }
        @Override
        public int getBigBackButtonResId() { return R.drawable.back_button_big_green_2; }
        @Override
        public Point getHomePoint() { return new Point(250, 198); }
        @Override
        public Point getBigBackButtonSize() { return new Point(240, 185); }
        @Override
        public int[] getPieceResIds() {
            return new int[]{
                R.drawable.mp_puzzle12_golfball1,
                R.drawable.mp_puzzle12_golfball2,
                R.drawable.mp_puzzle12_golfball3,
                R.drawable.mp_puzzle12_golfball4
            };
        }
        @Override
        public Point[] getPieceStartPositions() {
            // There are four points in the order of getPieceResIds. Piece 0 starts furthest right,
            // at x 547.
            return new Point[]{
                new Point(547, 39),
                new Point(486, 366),
                new Point(271, 432),
                new Point(277, 158)
            };
        }
        @Override
        public int[] getPieceOffsets() { return new int[]{0, 0}; }
        @Override
        public int getPreviewResId() { return R.drawable.mp_puzzle12_golfball_0_3; }
        @Override
        public Point getPreviewOffset() { return new Point(730, 253); }
        @Override
        public int[] getBoardSize() { return new int[]{327, 327}; }
        @Override
        public Point[] getPieceTargetPositions() {
            // The targets form two columns at x 738 and 895, 157 apart, which equals the shared
            // target width. In the left column, 258 + 199 = 457 against piece 1's y of 456.
            return new Point[]{
                new Point(738, 258),
                new Point(738, 456),
                new Point(895, 258),
                new Point(895, 383)
            };
        }
        @Override
        public Point[] getPieceTargetSizes() {
            // All four targets share width 157, and every piece in getPieceSizes is 154 wide.
            return new Point[]{
                new Point(157, 199),
                new Point(157, 118),
                new Point(157, 125),
                new Point(157, 192)
            };
        }
        @Override
        public int[] getPieceGroups() { return new int[]{1, 0, 1, 2}; }
        @Override
        public int getSoundResId() { return R.raw.correctpiece1; }
        @Override
        public Point[] getPieceSizes() {
            return new Point[]{
                new Point(154, 194),
                new Point(154, 116),
                new Point(154, 123),
                new Point(154, 188)
            };
        }
        @Override
        public float getScaleFactor() { return 0.0f; }
        @Override
        public int getSmallBackButtonResId() { return R.drawable.back_button_small_green; }
        @Override
        public int[] getStarResIds() { return new int[]{R.drawable.star5, R.drawable.star12, R.drawable.star8}; }
        @Override
        public Point[] getStarPositions() { 
            return new Point[]{
                new Point(48, 45),
                new Point(51, 48),
                new Point(51, 48)
            };
        }
    }

    /**
     * Built for PUZZLE_11. It has six jeppe pieces, turquoise back buttons, the itemsuccess sound
     * and a scale factor of 1.08.
     */
    private static class Puzzle13Config extends PuzzleLevelConfig {
        @Override
        public int getBackgroundResId() { return R.drawable.iphone5_2_puzzle13_background; }
        @Override
        public int getBigBackButtonResId() { return R.drawable.back_button_big_turqouise_2; }
        @Override
        public Point getHomePoint() { return new Point(110, 208); }
        @Override
        public Point getBigBackButtonSize() { return new Point(240, 185); }
        @Override
        public int[] getPieceResIds() {
            return new int[]{
                R.drawable.mp_puzzle13_jeppe1,
                R.drawable.mp_puzzle13_jeppe2,
                R.drawable.mp_puzzle13_jeppe3,
                R.drawable.mp_puzzle13_jeppe4,
                R.drawable.mp_puzzle13_jeppe5,
                R.drawable.mp_puzzle13_jeppe6
            };
        }
        @Override
        public Point[] getPieceStartPositions() {
            // There are six points in the order of getPieceResIds. Piece 1 starts lowest, at y
            // 483.
            return new Point[]{
                new Point(72, 272),
                new Point(47, 483),
                new Point(30, 40),
                new Point(353, 407),
                new Point(374, 44),
                new Point(325, 237)
            };
        }
        @Override
        public int[] getPieceOffsets() { return new int[]{0, -24}; }
        @Override
        public int getPreviewResId() { return R.drawable.mp_puzzle13_jeppe_0_1; }
        @Override
        public Point getPreviewOffset() { return new Point(86, -70); }
        @Override
        public int[] getBoardSize() { return new int[]{1136, 768}; }
        @Override
        public Point[] getPieceTargetPositions() {
            // The right column sits at x 812 to 813 for pieces 3 to 5, and 82 + 225 = 307 places
            // piece 4 under piece 3's 225-pixel-tall target.
            return new Point[]{
                new Point(627, 80),
                new Point(605, 251),
                new Point(547, 372),
                new Point(812, 82),
                new Point(813, 307),
                new Point(812, 454)
            };
        }
        @Override
        public Point[] getPieceTargetSizes() {
            // Pieces 2, 4 and 5 share width 267, and their pieces in getPieceSizes share width
            // 222.
            return new Point[]{
                new Point(186, 172),
                new Point(208, 121),
                new Point(267, 217),
                new Point(175, 225),
                new Point(267, 148),
                new Point(267, 135)
            };
        }
        @Override
        public int[] getPieceGroups() { return new int[]{0, 1, 2, 0, 1, 1}; }
        @Override
        public int getSoundResId() { return R.raw.itemsuccess; }
        @Override
        public Point[] getPieceSizes() {
            // Piece 2 is 222 by 181 against its 267 by 217 target, 45 and 36 pixels smaller.
            return new Point[]{
                new Point(155, 143),
                new Point(173, 101),
                new Point(222, 181),
                new Point(146, 188),
                new Point(222, 122),
                new Point(222, 112)
            };
        }
        @Override
        public float getScaleFactor() { return 1.08f; }
        @Override
        public int getSmallBackButtonResId() { return R.drawable.back_button_small_turqouise_2; }
        @Override
        public int[] getStarResIds() { return new int[]{R.drawable.star5, R.drawable.star7, R.drawable.star8}; }
        @Override
        public Point[] getStarPositions() { 
            return new Point[]{
                new Point(48, 45),
                new Point(51, 48),
                new Point(51, 48)
            };
        }
    }

    /**
     * Built for PUZZLE_14. Its nine house pieces are the most of any config. It uses turquoise
     * back buttons, the itemsuccess sound and a scale factor of 1.0.
     */
    private static class Puzzle3Config extends PuzzleLevelConfig {
        @Override
        public int getBackgroundResId() { return R.drawable.iphone5_2_puzzle3_background; }
        @Override
        public int getBigBackButtonResId() { return R.drawable.back_button_big_turqouise_2; }
        @Override
        public Point getHomePoint() { return new Point(86, 228); }
        @Override
        public Point getBigBackButtonSize() { return new Point(240, 185); }
        @Override
        public int[] getPieceResIds() {
            return new int[]{
                R.drawable.mp_puzzle3_house1,
                R.drawable.mp_puzzle3_house2,
                R.drawable.mp_puzzle3_house3,
                R.drawable.mp_puzzle3_house4,
                R.drawable.mp_puzzle3_house5,
                R.drawable.mp_puzzle3_house6,
                R.drawable.mp_puzzle3_house7,
                R.drawable.mp_puzzle3_house8,
                R.drawable.mp_puzzle3_house9
            };
        }
        @Override
        public Point[] getPieceStartPositions() {
            // Piece 3 starts at (1012, 219), the largest start x in any config.
            return new Point[]{
                new Point(795, 254),
                new Point(67, 44),
                new Point(274, 89),
                new Point(1012, 219),
                new Point(147, 332),
                new Point(895, 440),
                new Point(53, 133),
                new Point(539, 38),
                new Point(781, 89)
            };
        }
        @Override
        public int[] getPieceOffsets() { return new int[]{0, 0}; }
        @Override
        public int getPreviewResId() { return R.drawable.mp_puzzle3_house_0_3; }
        @Override
        public Point getPreviewOffset() { return new Point(253, 16); }
        @Override
        public int[] getBoardSize() { return new int[]{652, 584}; }
        @Override
        public Point[] getPieceTargetPositions() {
            // The column at x 623 stacks pieces 6 to 8: 164 + 183 = 347 for piece 7, and 347 + 79
            // = 426 for piece 8. Pieces 2 and 3 share y 363, with 360 + 82 = 442 against piece 3's
            // x of 441.
            return new Point[]{
                new Point(373, 160),
                new Point(373, 275),
                new Point(360, 363),
                new Point(441, 363),
                new Point(506, 135),
                new Point(506, 401),
                new Point(623, 164),
                new Point(623, 347),
                new Point(623, 426)
            };
        }
        @Override
        public Point[] getPieceTargetSizes() {
            // Pieces 2 and 3 are tall strips 211 high, only 82 and 65 wide.
            return new Point[]{
                new Point(134, 115),
                new Point(133, 88),
                new Point(82, 211),
                new Point(65, 211),
                new Point(118, 266),
                new Point(118, 153),
                new Point(144, 183),
                new Point(104, 79),
                new Point(167, 136)
            };
        }
        @Override
        public int[] getPieceGroups() { return new int[]{0, 1, 1, 0, 2, 1, 0, 1, 2}; }
        @Override
        public int getSoundResId() { return R.raw.itemsuccess; }
        /**
         * These pieces are as wide as their targets or one pixel narrower, unlike the larger gap
         * in other configs.
         */
        @Override
        public Point[] getPieceSizes() {
            return new Point[]{
                new Point(133, 115),
                new Point(133, 88),
                new Point(82, 211),
                new Point(65, 211),
                new Point(117, 266),
                new Point(117, 153),
                new Point(144, 183),
                new Point(104, 79),
                new Point(167, 136)
            };
        }
        @Override
        public float getScaleFactor() { return 1.0f; }
        @Override
        public int getSmallBackButtonResId() { return R.drawable.back_button_small_turqouise_2; }
        @Override
        public int[] getStarResIds() { return new int[]{R.drawable.star8, R.drawable.star6, R.drawable.star9}; }
        @Override
        public Point[] getStarPositions() { 
            return new Point[]{
                new Point(48, 45),
                new Point(51, 48),
                new Point(51, 48)
            };
        }
    }

    /**
     * Built for PUZZLE_13. It has seven deer pieces, light blue back buttons, the correctpiece1
     * sound and a scale factor of 1.10.
     */
    private static class Puzzle1Config extends PuzzleLevelConfig {
        @Override
        public int getBackgroundResId() { return R.drawable.iphone5_2_puzzle1_background; }
        @Override
        public int getBigBackButtonResId() { return R.drawable.back_button_big_lightblue_2; }
        @Override
        public Point getHomePoint() { return new Point(110, 228); }
        @Override
        public Point getBigBackButtonSize() { return new Point(240, 185); }
        @Override
        public int[] getPieceResIds() {
            return new int[]{
                R.drawable.mp_puzzle1_deer1,
                R.drawable.mp_puzzle1_deer2,
                R.drawable.mp_puzzle1_deer3,
                R.drawable.mp_puzzle1_deer4,
                R.drawable.mp_puzzle1_deer5,
                R.drawable.mp_puzzle1_deer6,
                R.drawable.mp_puzzle1_deer7
            };
        }
        @Override
        public Point[] getPieceStartPositions() {
            // There are seven points in the order of getPieceResIds. Piece 6 starts furthest
            // right, at x 509.
            return new Point[]{
                new Point(52, 51),
                new Point(70, 379),
                new Point(220, 51),
                new Point(310, 445),
                new Point(209, 281),
                new Point(350, 206),
                new Point(509, 56)
            };
        }
        @Override
        public int[] getPieceOffsets() { return new int[]{-8, -8}; }
        @Override
        public int getPreviewResId() { return R.drawable.mp_puzzle1_deer_0_3; }
        @Override
        public Point getPreviewOffset() { return new Point(215, -73); }
        @Override
        public int[] getBoardSize() { return new int[]{1136, 768}; }
        @Override
        public Point[] getPieceTargetPositions() {
            // 739 + 101 = 840 places piece 1 beside piece 0's 101-pixel-wide target, and 52 + 202
            // = 254 places piece 4 under piece 1.
            return new Point[]{
                new Point(739, 52),
                new Point(840, 52),
                new Point(541, 302),
                new Point(682, 254),
                new Point(840, 254),
                new Point(536, 396),
                new Point(682, 396)
            };
        }
        @Override
        public Point[] getPieceTargetSizes() {
            return new Point[]{
                new Point(101, 202),
                new Point(86, 202),
                new Point(141, 94),
                new Point(158, 142),
                new Point(72, 181),
                new Point(146, 183),
                new Point(158, 187)
            };
        }
        @Override
        public int[] getPieceGroups() { return new int[]{0, 1, 2, 1, 0, 2, 0}; }
        @Override
        public int getSoundResId() { return R.raw.correctpiece1; }
        @Override
        public Point[] getPieceSizes() {
            // Piece 6 is 155 by 183 against its 158 by 187 target, 3 and 4 pixels smaller.
            return new Point[]{
                new Point(99, 198),
                new Point(84, 198),
                new Point(138, 92),
                new Point(155, 139),
                new Point(71, 177),
                new Point(143, 179),
                new Point(155, 183)
            };
        }
        @Override
        public float getScaleFactor() { return 1.10f; }
        @Override
        public int getSmallBackButtonResId() { return R.drawable.back_button_small_lightblue_2; }
        @Override
        public int[] getStarResIds() { return new int[]{R.drawable.star7, R.drawable.star5, R.drawable.star8}; }
        @Override
        public Point[] getStarPositions() { 
            return new Point[]{
                new Point(48, 45),
                new Point(51, 48),
                new Point(51, 48)
            };
        }
    }

    /**
     * Built for PUZZLE_15, the same number as the class. It has eight cake pieces, turquoise back
     * buttons, the itemsuccess sound and a scale factor of 1.07.
     */
    private static class Puzzle15Config extends PuzzleLevelConfig {
        @Override
        public int getBackgroundResId() { return R.drawable.iphone5_2_puzzle15_background; }
        @Override
        public int getBigBackButtonResId() { return R.drawable.back_button_big_turqouise_2; }
        @Override
        public Point getHomePoint() { return new Point(110, 228); }
        @Override
        public Point getBigBackButtonSize() { return new Point(240, 185); }
        @Override
        public int[] getPieceResIds() {
            return new int[]{
                R.drawable.mp_puzzle15_cake1,
                R.drawable.mp_puzzle15_cake2,
                R.drawable.mp_puzzle15_cake3,
                R.drawable.mp_puzzle15_cake4,
                R.drawable.mp_puzzle15_cake5,
                R.drawable.mp_puzzle15_cake6,
                R.drawable.mp_puzzle15_cake7,
                R.drawable.mp_puzzle15_cake8
            };
        }
        @Override
        public Point[] getPieceStartPositions() {
            // There are eight points in the order of getPieceResIds. Pieces 3 and 4 share y 24.
            return new Point[]{
                new Point(249, 220),
                new Point(48, 33),
                new Point(59, 335),
                new Point(352, 24),
                new Point(504, 24),
                new Point(191, 45),
                new Point(430, 429),
                new Point(241, 454)
            };
        }
        @Override
        public int[] getPieceOffsets() { return new int[]{14, -8}; }
        @Override
        public int getPreviewResId() { return R.drawable.mp_puzzle15_cake_0_3; }
        @Override
        public Point getPreviewOffset() { return new Point(523, 0); }
        @Override
        public int[] getBoardSize() { return new int[]{628, 640}; }
        @Override
        public Point[] getPieceTargetPositions() {
            // Pieces 4 to 7 share y 372. Their x steps are 565 + 141 = 706 against 705, 705 + 109
            // = 814 against 813, and 813 + 108 = 921 against 920.
            return new Point[]{
                new Point(539, 156),
                new Point(706, 65),
                new Point(814, 51),
                new Point(941, 161),
                new Point(565, 372),
                new Point(705, 372),
                new Point(813, 372),
                new Point(920, 372)
            };
        }
        @Override
        public Point[] getPieceTargetSizes() {
            return new Point[]{
                new Point(167, 216),
                new Point(109, 308),
                new Point(127, 322),
                new Point(135, 212),
                new Point(141, 211),
                new Point(109, 210),
                new Point(108, 210),
                new Point(139, 216)
            };
        }
        @Override
        public int[] getPieceGroups() { return new int[]{0, 1, 2, 0, 1, 2, 0, 1}; }
        @Override
        public int getSoundResId() { return R.raw.itemsuccess; }
        /**
         * Here the pieces are further from their targets' sizes than in most configs. For the first
         * piece, target (167, 216) pairs with piece (134, 173).
         */
        @Override
        public Point[] getPieceSizes() {
            return new Point[]{
                new Point(134, 173),
                new Point(86, 246),
                new Point(101, 258),
                new Point(108, 170),
                new Point(112, 169),
                new Point(86, 168),
                new Point(86, 168),
                new Point(111, 173)
            };
        }
        @Override
        public float getScaleFactor() { return 1.07f; }
        @Override
        public int getSmallBackButtonResId() { return R.drawable.back_button_small_turqouise_2; }
        @Override
        public int[] getStarResIds() { return new int[]{R.drawable.star10, R.drawable.star8, R.drawable.star3}; }
        @Override
        public Point[] getStarPositions() { 
            return new Point[]{
                new Point(48, 45),
                new Point(51, 48),
                new Point(51, 48)
            };
        }
    }

    /**
     * Built for PUZZLE_10. It has five icecream pieces, light blue back buttons, the itemsuccess
     * sound and a scale factor of 1.06.
     */
    private static class Puzzle14Config extends PuzzleLevelConfig {
        @Override
        public int getBackgroundResId() { return R.drawable.iphone5_2_puzzle14_background; }
        @Override
        public int getBigBackButtonResId() { return R.drawable.back_button_big_lightblue_2; }
        @Override
        public Point getHomePoint() { return new Point(110, 228); }
        @Override
        public Point getBigBackButtonSize() { return new Point(240, 185); }
        @Override
        public int[] getPieceResIds() {
            return new int[]{
                R.drawable.mp_puzzle14_icecream1,
                R.drawable.mp_puzzle14_icecream2,
                R.drawable.mp_puzzle14_icecream3,
                R.drawable.mp_puzzle14_icecream4,
                R.drawable.mp_puzzle14_icecream5
            };
        }
        @Override
        public Point[] getPieceStartPositions() {
            // There are five points in the order of getPieceResIds. Piece 4 starts in the middle
            // at (210, 277).
            return new Point[]{
                new Point(75, 41),
                new Point(79, 408),
                new Point(383, 69),
                new Point(388, 457),
                new Point(210, 277)
            };
        }
        @Override
        public int[] getPieceOffsets() { return new int[]{10, 0}; }
        @Override
        public int getPreviewResId() { return R.drawable.mp_puzzle14_icecream_0_3; }
        @Override
        public Point getPreviewOffset() { return new Point(499, 1); }
        @Override
        public int[] getBoardSize() { return new int[]{549, 640}; }
        @Override
        public Point[] getPieceTargetPositions() {
            // 608 + 129 = 737 places piece 1 beside piece 0, and 84 + 182 = 266 places pieces 2
            // and 3 under the first row.
            return new Point[]{
                new Point(608, 84),
                new Point(737, 84),
                new Point(607, 266),
                new Point(737, 266),
                new Point(649, 396)
            };
        }
        @Override
        public Point[] getPieceTargetSizes() {
            return new Point[]{
                new Point(129, 182),
                new Point(149, 182),
                new Point(130, 130),
                new Point(149, 130),
                new Point(196, 162)
            };
        }
        @Override
        public int[] getPieceGroups() { return new int[]{1, 0, 2, 1, 2}; }
        @Override
        public int getSoundResId() { return R.raw.itemsuccess; }
        @Override
        public Point[] getPieceSizes() {
            // Piece 4 is 187 by 154 against its 196 by 162 target, 9 and 8 pixels smaller.
            return new Point[]{
                new Point(123, 173),
                new Point(142, 173),
                new Point(124, 124),
                new Point(142, 124),
                new Point(187, 154)
            };
        }
        @Override
        public float getScaleFactor() { return 1.06f; }
        @Override
        public int getSmallBackButtonResId() { return R.drawable.back_button_small_lightblue_2; }
        @Override
        public int[] getStarResIds() { return new int[]{R.drawable.star6, R.drawable.star10, R.drawable.star8}; }
        @Override
        public Point[] getStarPositions() { 
            return new Point[]{
                new Point(48, 45),
                new Point(51, 48),
                new Point(51, 48)
            };
        }
    }
}
