/*
 * Fifteen multi-piece level constants, each holding an icon drawable id, a track-name string and a
 * preUnlocked flag. createPuzzle turns a constant into a PuzzleLevelConfig through
 * PuzzleLevelConfig.forLevel.
 */
package app.puzzle.ui;

import com.calnedor.puzzleforchildren.R;

/**
 * Defines all multi-piece puzzle levels, mapping each to an icon,
 * a name and a flag that is set for the first four levels.
 */
public enum MultiPieceLevel {
    /**
     * Declaration order sets ordinal() and values() order, so inserting or moving a constant
     * shifts the position of every later level. The icon resource numbers do not follow this
     * order.
     */
    PUZZLE_1 (R.drawable.menuicon_puzzle2_mp,  "multi_piece1", true),
    PUZZLE_2 (R.drawable.menuicon_puzzle7_mp,  "multi_piece2", true),
    PUZZLE_3 (R.drawable.menuicon_puzzle11_mp, "multi_piece3", true),
    PUZZLE_4 (R.drawable.menuicon_puzzle9_mp,  "multi_piece4", true),
    PUZZLE_5 (R.drawable.menuicon_puzzle10_mp, "multi_piece5"),
    PUZZLE_6 (R.drawable.menuicon_puzzle6_mp,  "multi_piece6"),
    PUZZLE_7 (R.drawable.menuicon_puzzle8_mp,  "multi_piece7"),
    PUZZLE_8 (R.drawable.menuicon_puzzle4_mp,  "multi_piece8"),
    PUZZLE_9 (R.drawable.menuicon_puzzle5_mp,  "multi_piece9"),
    PUZZLE_10(R.drawable.menuicon_puzzle14_mp, "multi_piece10"),
    PUZZLE_11(R.drawable.menuicon_puzzle13_mp, "multi_piece11"),
    PUZZLE_12(R.drawable.menuicon_puzzle12_mp, "multi_piece12"),
    PUZZLE_13(R.drawable.menuicon_puzzle1_mp,  "multi_piece13"),
    PUZZLE_14(R.drawable.menuicon_puzzle3_mp,  "multi_piece14"),
    PUZZLE_15(R.drawable.menuicon_puzzle15_mp, "multi_piece15");

    public final int  iconRes;
    public final String trackName;
    public final boolean preUnlocked;

    /**
     * Constants listed with only two arguments come through here and get preUnlocked false.
     */
    MultiPieceLevel(int iconRes, String trackName) {
        this(iconRes, trackName, false);
    }

    MultiPieceLevel(int iconRes, String trackName, boolean preUnlocked) {
        this.iconRes      = iconRes;
        this.trackName    = trackName;
        this.preUnlocked  = preUnlocked;
    }

    /**
     * Each call delegates to PuzzleLevelConfig.forLevel with this constant.
     */
    public PuzzleLevelConfig createPuzzle() {
        return PuzzleLevelConfig.forLevel(this);
    }
}
