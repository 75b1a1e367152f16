/*
 * Names the app's screens and builds a fresh fragment for one of them. The switch, not name
 * matching, picks the fragment class: WholePieceSwiper yields RewardFragment and MultiPieceSwiper
 * yields WholePieceFragment.
 */
package app.puzzle.ui;

import com.calnedor.puzzleforchildren.BaseFragment;
import com.calnedor.puzzleforchildren.MultiPieceFragment;
import com.calnedor.puzzleforchildren.SelectionFragment;
import com.calnedor.puzzleforchildren.SplashFragment;
import com.calnedor.puzzleforchildren.WholePieceFragment;
import com.calnedor.puzzleforchildren.RewardFragment;
import com.calnedor.puzzleforchildren.WholePiecePuzzleFragment;

public enum ScreenType {
    SplashView,
    PuzzleTypeSelector,
    WholePieceSwiper,
    MultiPieceSwiper,
    WholePiecePuzzle,
    MultiPiecePuzzle;

    /**
     * A null screenType throws NullPointerException from the enum switch before any fragment is
     * built.
     */
    public static BaseFragment create(ScreenType screenType) {
        switch (screenType) {
            case MultiPiecePuzzle:
                return new MultiPieceFragment();
            case WholePiecePuzzle:
                return new WholePiecePuzzleFragment();
            case PuzzleTypeSelector:
                return new SelectionFragment();
            case WholePieceSwiper:
                return new RewardFragment();
            case MultiPieceSwiper:
                return new WholePieceFragment();
            case SplashView:
                return new SplashFragment();
        }
        // Reached only if a constant has no case, and every current constant has one.
        return new SplashFragment();
    }
}
