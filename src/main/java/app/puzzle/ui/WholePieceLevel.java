/*
 * Nineteen whole-piece level constants, built the same way as MultiPieceLevel: an icon drawable
 * id, a track-name string and a preUnlocked flag that is true only for PUZZLE_1 to PUZZLE_4.
 * createPuzzle hands the constant to PuzzleSpec.forLevel, where MultiPieceLevel uses
 * PuzzleLevelConfig.
 */
package app.puzzle.ui;

import com.calnedor.puzzleforchildren.R;

/**
 * Whole-piece puzzle levels with icons and names.
 */
public enum WholePieceLevel {
    /**
     * Declaration order sets ordinal() and values() order. The icon resource numbers do not follow
     * it; PUZZLE_1, for example, uses icon 11.
     */
    PUZZLE_1 (R.drawable.menuicon_puzzle11_wp, "whole_piece1", true),
    PUZZLE_2 (R.drawable.menuicon_puzzle10_wp, "whole_piece2", true),
    PUZZLE_3 (R.drawable.menuicon_puzzle12_wp, "whole_piece3", true),
    PUZZLE_4 (R.drawable.menuicon_puzzle6_wp,  "whole_piece4", true),
    PUZZLE_5 (R.drawable.menuicon_puzzle19_wp, "whole_piece5"),
    PUZZLE_6 (R.drawable.menuicon_puzzle8_wp,  "whole_piece6"),
    PUZZLE_7 (R.drawable.menuicon_puzzle5_wp,  "whole_piece7"),
    PUZZLE_8 (R.drawable.menuicon_puzzle7_wp,  "whole_piece8"),
    PUZZLE_9 (R.drawable.menuicon_puzzle9_wp,  "whole_piece9"),
    PUZZLE_10(R.drawable.menuicon_puzzle18_wp, "whole_piece10"),
    PUZZLE_11(R.drawable.menuicon_puzzle3_wp,  "whole_piece11"),
    PUZZLE_12(R.drawable.menuicon_puzzle17_wp, "whole_piece12"),
    PUZZLE_13(R.drawable.menuicon_puzzle1_wp,  "whole_piece13"),
    PUZZLE_14(R.drawable.menuicon_puzzle14_wp, "whole_piece14"),
    PUZZLE_15(R.drawable.menuicon_puzzle15_wp, "whole_piece15"),
    PUZZLE_16(R.drawable.menuicon_puzzle16_wp, "whole_piece16"),
    PUZZLE_17(R.drawable.menuicon_puzzle2_wp,  "whole_piece17"),
    PUZZLE_18(R.drawable.menuicon_puzzle4_wp,  "whole_piece18"),
    PUZZLE_19(R.drawable.menuicon_puzzle13_wp, "whole_piece19");

    public final int iconRes;
    public final String trackName;
    public final boolean preUnlocked;

    /**
     * Constants listed with two arguments come through here and start with preUnlocked false.
     */
    WholePieceLevel(int iconRes, String trackName) {
        this(iconRes, trackName, false);
    }

    WholePieceLevel(int iconRes, String trackName, boolean preUnlocked) {
        this.iconRes     = iconRes;
        this.trackName   = trackName;
        this.preUnlocked = preUnlocked;
    }

    /**
     * Each call delegates to PuzzleSpec.forLevel with this constant.
     */
    public PuzzleSpec createPuzzle() {
        return PuzzleSpec.forLevel(this);
    }
}
