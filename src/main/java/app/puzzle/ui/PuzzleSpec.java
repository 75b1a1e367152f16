/*
 * Maps each puzzle level to a fixed description of its screen: a background drawable, big and
 * small back-button drawables, and parallel per-piece arrays of piece images, icons, hole images,
 * start points, hole points, sizes and sound clips. forLevel is the only place the private nested
 * subclasses are created, so outside code gets a spec solely through it and then reads everything
 * through the abstract getters. Nothing is cached or shared between calls, since every getter
 * builds new arrays and new Point objects each time. getDefaultPosition and getMenuPosition are
 * never overridden, so they are the same for every level.
 */
package app.puzzle.ui;

import android.graphics.Point;

import com.calnedor.puzzleforchildren.R;

/**
 * Each concrete spec must implement the ten abstract getters; all of them return constants, so a
 * spec holds no state and two specs for the same level behave identically.
 */
public abstract class PuzzleSpec {
	/**
	 * The level-to-spec mapping is not numeric: PUZZLE_1 yields Puzzle11Spec, PUZZLE_2 yields
	 * Puzzle10Spec, PUZZLE_13 yields Puzzle1Spec, and so on. Each of the 19 nested subclasses is
	 * returned by exactly one case. A new spec object is built on every call. Passing a null level
	 * makes the enum switch throw NullPointerException before any case is tried.
	 */
	static public PuzzleSpec forLevel(WholePieceLevel level) {
		switch (level) {
		case PUZZLE_1:
			return new Puzzle11Spec();
		case PUZZLE_2:
			return new Puzzle10Spec();
		case PUZZLE_3:
			return new Puzzle12Spec();
		case PUZZLE_4:
			return new Puzzle6Spec();
		case PUZZLE_5:
			return new Puzzle19Spec();
		case PUZZLE_6:
			return new Puzzle8Spec();
		case PUZZLE_7:
			return new Puzzle5Spec();
		case PUZZLE_8:
			return new Puzzle7Spec();
		case PUZZLE_9:
			return new Puzzle9Spec();
		case PUZZLE_10:
			return new Puzzle18Spec();
		case PUZZLE_11:
			return new Puzzle3Spec();
		case PUZZLE_12:
			return new Puzzle17Spec();
		case PUZZLE_13:
			return new Puzzle1Spec();
		case PUZZLE_14:
			return new Puzzle14Spec();
		case PUZZLE_15:
			return new Puzzle15Spec();
		case PUZZLE_16:
			return new Puzzle16Spec();
		case PUZZLE_17:
			return new Puzzle2Spec();
		case PUZZLE_18:
			return new Puzzle4Spec();
		case PUZZLE_19:
			return new Puzzle13Spec();
		}
		// Reached only when level matches none of the listed cases, and it gives the same spec as
		// PUZZLE_1. Java also requires a return here because the switch has no default branch.
		return new Puzzle11Spec();
	}

	/**
	 * Returns an R.drawable id for the full-screen background of the level, for example
	 * R.drawable.wp_iphone5_puzzle11_background for Puzzle11Spec.
	 */
	abstract public int getBackgroundRes();

	/**
	 * Returns an R.drawable id for the large back button; several levels share a colour, for
	 * example lightpink_2 in Puzzle10Spec, Puzzle6Spec and Puzzle15Spec.
	 */
	abstract public int getBackButtonRes();

	/**
	 * Fixed at (61, 231) for every level because no subclass overrides it; a fresh Point is
	 * returned, so a caller may change it without affecting later calls.
	 */
	public Point getDefaultPosition() {
		return new Point(61, 231);
	}

	/**
	 * Contract for every subclass: getPieceImages, getPieceStartPoints, getPieceIcons,
	 * getHoleImages, getHolePoints, getPieceSizes and getSoundClips return arrays of the same
	 * length. Index i in each refers to the same piece. Every spec below keeps this rule, with
	 * lengths of 3, 4, 5 or 6. Adding or removing a piece means editing all seven arrays at the
	 * same index.
	 */
	abstract public int[] getPieceImages();

	/**
	 * One x, y point per piece in piece order. Entry i belongs to the piece whose image is
	 * getPieceImages()[i].
	 */
	abstract public Point[] getPieceStartPoints();

	/**
	 * Icon drawables are separate resources from the piece images: in every spec the icon names
	 * end in a single digit (piece_0), while the images end in two (piece_00).
	 */
	abstract public int[] getPieceIcons();

	/**
	 * Hole drawable i is the outline that piece i belongs to; it pairs with getHolePoints()[i] for
	 * its position.
	 */
	abstract public int[] getHoleImages();

	/**
	 * One x, y point per hole, in the same piece order. For example, in Puzzle11Spec piece 0 has
	 * start point (53, 23) and hole point (413, 339).
	 */
	abstract public Point[] getHolePoints();

	/**
	 * Piece sizes are one per piece, in piece order: the width and height a piece's view takes,
	 * for example (216, 216) in Puzzle11Spec.
	 */
	abstract public Point[] getPieceSizes();

	/**
	 * Returns R.raw ids, one per piece in piece order. The same raw clip may appear in several
	 * specs, so renaming or removing a clip can affect more than one level.
	 */
	abstract public int[] getSoundClips();

	/**
	 * Smaller counterpart of getBackButtonRes. Each spec returns a small button whose colour name
	 * matches its big one, although the name suffix does not always match, as with
	 * back_button_big_green_2 paired with back_button_small_green in Puzzle12Spec.
	 */
	abstract public int getSmallBackButtonRes();

	/**
	 * Fixed at (1018, 40) for every level because no subclass overrides it; a new Point is built
	 * on every call.
	 */
	public Point getMenuPosition() {
		return new Point(1018, 40);
	}

	/**
	 * Spec returned for PUZZLE_1 and also for the fallback in forLevel, so changing it alters two
	 * paths. It has three pieces and uses a light blue back button pair.
	 */
	static private class Puzzle11Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.wp_iphone5_puzzle11_background;
		}

		@Override
		public int getBackButtonRes() {
			return R.drawable.back_button_big_lightblue_2;
		}

		@Override
		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle11_piece_00,
					R.drawable.wp_puzzle11_piece_01,
					R.drawable.wp_puzzle11_piece_02 };
		}

		@Override
		public Point[] getPieceStartPoints() {
			// Piece 0 starts at (53, 23) with size (216, 216) and pairs with hole point (413, 339)
			// and the clip puzzle11_yoho; every other array keeps that index order.
			return new Point[] { new Point(53, 23), new Point(149, 221),
					new Point(64, 432) };
		}

		@Override
		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle11_piece_0,
					R.drawable.wp_puzzle11_piece_1,
					R.drawable.wp_puzzle11_piece_2 };
		}

		@Override
		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle11_hole_0,
					R.drawable.wp_puzzle11_hole_1,
					R.drawable.wp_puzzle11_hole_2 };
		}

		@Override
		public Point[] getHolePoints() {
			return new Point[] { new Point(413, 339), new Point(730, 56),
					new Point(805, 393) };
		}

		@Override
		public Point[] getPieceSizes() {
			return new Point[] { new Point(216, 216), new Point(196, 211),
					new Point(213, 178) };
		}

		@Override
		public int[] getSoundClips() {
			// puzzle11_yoho is also used at index 1 by Puzzle12Spec and Puzzle19Spec.
			return new int[] { R.raw.puzzle11_yoho, R.raw.puzzle11_house1,
					R.raw.puzzle11_laughter };
		}

		@Override
		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_lightblue_2;
		}

	}

	/**
	 * Spec for PUZZLE_2, with three pieces. Its start points run from the bottom up: (40, 408),
	 * (146, 236), (46, 43).
	 */
	static private class Puzzle10Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.iphone5_1_puzzle10_background;
		}

		public int getBackButtonRes() {
			return R.drawable.back_button_big_lightpink_2;
		}

		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle10_piece_00,
					R.drawable.wp_puzzle10_piece_01,
					R.drawable.wp_puzzle10_piece_02 };
		}

		public Point[] getPieceStartPoints() {
			return new Point[] { new Point(40, 408), new Point(146, 236),
					new Point(46, 43) };
		}

		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle10_piece_0,
					R.drawable.wp_puzzle10_piece_1,
					R.drawable.wp_puzzle10_piece_2 };
		}

		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle10_hole_0,
					R.drawable.wp_puzzle10_hole_1,
					R.drawable.wp_puzzle10_hole_2 };
		}

		public Point[] getHolePoints() {
			return new Point[] { new Point(439, 141), new Point(728, 73),
					new Point(757, 344) };
		}

		public Point[] getPieceSizes() {
			return new Point[] { new Point(185, 202), new Point(205, 201),
					new Point(231, 177) };
		}

		public int[] getSoundClips() {
			return new int[] { R.raw.puzzle10_cow2, R.raw.puzzle10_sheep2,
					R.raw.puzzle10_pig2 };
		}

		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_lightpink_2;
		}

	}

	/**
	 * Spec for PUZZLE_3, with five pieces. Every array must therefore keep five entries in the
	 * same order.
	 */
	static private class Puzzle12Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.iphone5_1_puzzle12_background;
		}

		public int getBackButtonRes() {
			return R.drawable.back_button_big_green_2;
		}

		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle12_piece_00,
					R.drawable.wp_puzzle12_piece_01,
					R.drawable.wp_puzzle12_piece_02,
					R.drawable.wp_puzzle12_piece_03,
					R.drawable.wp_puzzle12_piece_04 };
		}

		public Point[] getPieceStartPoints() {
			return new Point[] { new Point(34, 178), new Point(185, 259),
					new Point(23, 369), new Point(125, 479), new Point(117, 26) };
		}

		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle12_piece_0,
					R.drawable.wp_puzzle12_piece_1,
					R.drawable.wp_puzzle12_piece_2,
					R.drawable.wp_puzzle12_piece_3,
					R.drawable.wp_puzzle12_piece_4 };
		}

		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle12_hole_0,
					R.drawable.wp_puzzle12_hole_1,
					R.drawable.wp_puzzle12_hole_2,
					R.drawable.wp_puzzle12_hole_3,
					R.drawable.wp_puzzle12_hole_4 };
		}

		public Point[] getHolePoints() {
			return new Point[] { new Point(521, 49), new Point(413, 220),
					new Point(595, 433), new Point(728, 115),
					new Point(806, 373) };
		}

		public Point[] getPieceSizes() {
			return new Point[] { new Point(148, 164), new Point(151, 213),
					new Point(133, 153), new Point(174, 134),
					new Point(221, 168) };
		}

		public int[] getSoundClips() {
			// Index 1 reuses puzzle11_yoho from the Puzzle11Spec sound set, so piece 1 here plays
			// the same clip as piece 0 of PUZZLE_1.
			return new int[] { R.raw.puzzle12_fly, R.raw.puzzle11_yoho,
					R.raw.puzzle12_snake, R.raw.puzzle12_ladybug,
					R.raw.puzzle12_snail };
		}

		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_green;
		}

	}

	/**
	 * Spec for PUZZLE_4, with three pieces. Piece 0 is the widest at (323, 158) in its size array.
	 */
	static private class Puzzle6Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.iphone5_1_puzzle6_background;
		}

		public int getBackButtonRes() {
			return R.drawable.back_button_big_lightpink_2;
		}

		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle6_piece_00,
					R.drawable.wp_puzzle6_piece_01,
					R.drawable.wp_puzzle6_piece_02 };
		}

		public Point[] getPieceStartPoints() {
			return new Point[] { new Point(36, 280), new Point(95, 43),
					new Point(89, 469) };
		}

		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle6_piece_0,
					R.drawable.wp_puzzle6_piece_1,
					R.drawable.wp_puzzle6_piece_2 };
		}

		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle6_hole_0,
					R.drawable.wp_puzzle6_hole_1,
					R.drawable.wp_puzzle6_hole_2 };
		}

		public Point[] getHolePoints() {
			return new Point[] { new Point(401, 317), new Point(719, 312),
					new Point(832, 161) };
		}

		public Point[] getPieceSizes() {
			return new Point[] { new Point(323, 158), new Point(179, 211),
					new Point(182, 143) };
		}

		public int[] getSoundClips() {
			// eat_big1 has no puzzle prefix and is the clip for piece 1, whose start point is (95,
			// 43).
			return new int[] { R.raw.puzzle6_creature, R.raw.eat_big1,
					R.raw.puzzle6_chipmunk };
		}

		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_lightpink_2;
		}

	}

	/**
	 * Spec for PUZZLE_5, with five pieces, and the only one using the turquoise back button pair.
	 */
	static private class Puzzle19Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.iphone5_1_puzzle19_background;
		}

		public int getBackButtonRes() {
			return R.drawable.back_button_big_turqouise_2;
		}

		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle19_piece_00,
					R.drawable.wp_puzzle19_piece_01,
					R.drawable.wp_puzzle19_piece_02,
					R.drawable.wp_puzzle19_piece_03,
					R.drawable.wp_puzzle19_piece_04 };
		}

		public Point[] getPieceStartPoints() {
			return new Point[] { new Point(189, 317), new Point(178, 106),
					new Point(36, 21), new Point(38, 418), new Point(30, 189) };
		}

		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle19_piece_0,
					R.drawable.wp_puzzle19_piece_1,
					R.drawable.wp_puzzle19_piece_2,
					R.drawable.wp_puzzle19_piece_3,
					R.drawable.wp_puzzle19_piece_4 };
		}

		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle19_hole_0,
					R.drawable.wp_puzzle19_hole_1,
					R.drawable.wp_puzzle19_hole_2,
					R.drawable.wp_puzzle19_hole_3,
					R.drawable.wp_puzzle19_hole_4 };
		}

		public Point[] getHolePoints() {
			return new Point[] { new Point(420, 71), new Point(418, 370),
					new Point(617, 497), new Point(797, 319), new Point(819, 80) };
		}

		public Point[] getPieceSizes() {
			return new Point[] { new Point(166, 117), new Point(167, 195),
					new Point(202, 101), new Point(202, 194), new Point(156, 170) };
		}

		public int[] getSoundClips() {
			// Three of these five clips come from other puzzles' sets: puzzle4_whissle,
			// puzzle11_yoho and puzzle9_juppi. Only index 3 (puzzle19_shark) and index 4
			// (puzzle19_cat) carry this puzzle's own prefix.
			return new int[] { R.raw.puzzle4_whissle, R.raw.puzzle11_yoho,
					R.raw.puzzle9_juppi, R.raw.puzzle19_shark,
					R.raw.puzzle19_cat };
		}

		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_turqouise_2;
		}

	}

	/**
	 * Spec for PUZZLE_7, with four pieces and the green back button pair shared with Puzzle12Spec.
	 */
	static private class Puzzle5Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.iphone5_1_puzzle5_background;
		}

		public int getBackButtonRes() {
			return R.drawable.back_button_big_green_2;
		}

		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle5_piece_00,
					R.drawable.wp_puzzle5_piece_01,
					R.drawable.wp_puzzle5_piece_02,
					R.drawable.wp_puzzle5_piece_03 };
		}

		public Point[] getPieceStartPoints() {
			return new Point[] { new Point(152, 412), new Point(15, 24),
					new Point(26, 280), new Point(179, 53) };
		}

		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle5_piece_0,
					R.drawable.wp_puzzle5_piece_1,
					R.drawable.wp_puzzle5_piece_2,
					R.drawable.wp_puzzle5_piece_3 };
		}

		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle5_hole_0,
					R.drawable.wp_puzzle5_hole_1,
					R.drawable.wp_puzzle5_hole_2,
					R.drawable.wp_puzzle5_hole_3 };
		}

		public Point[] getHolePoints() {
			return new Point[] { new Point(409, 75), new Point(519, 425),
					new Point(710, 355), new Point(911, 264) };
		}

		public Point[] getPieceSizes() {
			return new Point[] { new Point(193, 207), new Point(179, 171),
					new Point(173, 179), new Point(173, 275) };
		}

		public int[] getSoundClips() {
			// Only two clips carry this puzzle's prefix, at index 1 and index 3; index 0 is shared
			// with Puzzle18Spec and index 2 with Puzzle3Spec.
			return new int[] { R.raw.puzzle18_monster2, R.raw.puzzle5_success,
					R.raw.puzzle3_hey, R.raw.puzzle5_success2 };
		}

		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_green;
		}

	}

	/**
	 * Spec for PUZZLE_6, with three pieces and the dark grey back button pair.
	 */
	static private class Puzzle8Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.iphone5_1_puzzle8_background;
		}

		public int getBackButtonRes() {
			return R.drawable.back_button_big_darkgrey_2;
		}

		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle8_piece_00,
					R.drawable.wp_puzzle8_piece_01,
					R.drawable.wp_puzzle8_piece_02 };
		}

		public Point[] getPieceStartPoints() {
			// Piece 1 starts at x = -17, a negative coordinate that is to the left of x = 0. It is
			// also the largest piece here at (283, 307).
			return new Point[] { new Point(247, 29), new Point(-17, 119),
					new Point(58, 408) };
		}

		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle8_piece_0,
					R.drawable.wp_puzzle8_piece_1,
					R.drawable.wp_puzzle8_piece_2 };
		}

		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle8_hole_0,
					R.drawable.wp_puzzle8_hole_1,
					R.drawable.wp_puzzle8_hole_2 };
		}

		public Point[] getHolePoints() {
			return new Point[] { new Point(426, 238), new Point(624, 61),
					new Point(808, 359) };
		}

		public Point[] getPieceSizes() {
			return new Point[] { new Point(105, 294), new Point(283, 307),
					new Point(236, 201) };
		}

		public int[] getSoundClips() {
			return new int[] { R.raw.puzzle8_horn, R.raw.puzzle8_digger,
					R.raw.puzzle8_car };
		}

		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_darkgrey;
		}

	}

	/**
	 * Spec for PUZZLE_13, with four pieces whose sizes stay close to one another, between 175 and
	 * 201 wide and between 165 and 177 high.
	 */
	static private class Puzzle1Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.iphone5_1_puzzle1_background;
		}

		public int getBackButtonRes() {
			return R.drawable.back_button_big_red_2;
		}

		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle1_piece_00,
					R.drawable.wp_puzzle1_piece_01,
					R.drawable.wp_puzzle1_piece_02,
					R.drawable.wp_puzzle1_piece_03 };
		}

		public Point[] getPieceStartPoints() {
			return new Point[] { new Point(49, 462), new Point(26, 162),
					new Point(147, 20), new Point(159, 319) };
		}

		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle1_piece_0,
					R.drawable.wp_puzzle1_piece_1,
					R.drawable.wp_puzzle1_piece_2,
					R.drawable.wp_puzzle1_piece_3 };
		}

		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle1_hole_0,
					R.drawable.wp_puzzle1_hole_1,
					R.drawable.wp_puzzle1_hole_2,
					R.drawable.wp_puzzle1_hole_3 };
		}

		public Point[] getHolePoints() {
			return new Point[] { new Point(473, 116), new Point(417, 347),
					new Point(633, 340), new Point(871, 356) };
		}

		public Point[] getPieceSizes() {
			return new Point[] { new Point(201, 177), new Point(175, 174),
					new Point(199, 176), new Point(191, 165) };
		}

		public int[] getSoundClips() {
			return new int[] { R.raw.puzzle1_flying, R.raw.puzzle1_flying1,
					R.raw.puzzle1_birdish1, R.raw.puzzle1_birdish2 };
		}

		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_red;
		}

	}

	/**
	 * Spec for PUZZLE_12, with three pieces and the light blue back button pair also used by
	 * Puzzle11Spec and Puzzle2Spec.
	 */
	static private class Puzzle17Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.iphone5_1_puzzle17_background;
		}

		public int getBackButtonRes() {
			return R.drawable.back_button_big_lightblue_2;
		}

		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle17_piece_00,
					R.drawable.wp_puzzle17_piece_01,
					R.drawable.wp_puzzle17_piece_02 };
		}

		public Point[] getPieceStartPoints() {
			return new Point[] { new Point(67, 427), new Point(57, 50),
					new Point(54, 232)};
		}

		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle17_piece_0,
					R.drawable.wp_puzzle17_piece_1,
					R.drawable.wp_puzzle17_piece_2 };
		}

		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle17_hole_0,
					R.drawable.wp_puzzle17_hole_1,
					R.drawable.wp_puzzle17_hole_2 };
		}

		public Point[] getHolePoints() {
			return new Point[] { new Point(450, 55), new Point(447, 338), new Point(790, 203)};
		}

		public Point[] getPieceSizes() {
			return new Point[] { new Point(228, 191), new Point(247, 158),
					new Point(248, 187) };
		}

		public int[] getSoundClips() {
			return new int[] { R.raw.puzzle17_cement, R.raw.puzzle17_truck,
					R.raw.puzzle17_tractor };
		}

		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_lightblue_2;
		}

	}

	/**
	 * Spec for PUZZLE_11, with five pieces and the red back button pair shared with Puzzle1Spec
	 * and Puzzle7Spec.
	 */
	static private class Puzzle3Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.iphone5_1_puzzle3_background;
		}

		public int getBackButtonRes() {
			return R.drawable.back_button_big_red_2;
		}

		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle3_piece_00,
					R.drawable.wp_puzzle3_piece_01,
					R.drawable.wp_puzzle3_piece_02,
					R.drawable.wp_puzzle3_piece_03,
					R.drawable.wp_puzzle3_piece_04 };
		}

		public Point[] getPieceStartPoints() {
			return new Point[] { new Point(180, 359), new Point(38, 460),
					new Point(51, 28), new Point(44, 245), new Point(204, 132) };
		}

		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle3_piece_0,
					R.drawable.wp_puzzle3_piece_1,
					R.drawable.wp_puzzle3_piece_2,
					R.drawable.wp_puzzle3_piece_3,
					R.drawable.wp_puzzle3_piece_4 };
		}

		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle3_hole_0,
					R.drawable.wp_puzzle3_hole_1,
					R.drawable.wp_puzzle3_hole_2,
					R.drawable.wp_puzzle3_hole_3,
					R.drawable.wp_puzzle3_hole_4 };
		}

		public Point[] getHolePoints() {
			// Holes 1 to 4 sit at nearly the same x (757 to 773) with y rising 61, 195, 341, 472.
			// Hole 0 at (540, 232) is the only one further left.
			return new Point[] { new Point(540, 232), new Point(757, 61),
					new Point(772, 195), new Point(764, 341), new Point(773, 472) };
		}

		public Point[] getPieceSizes() {
			return new Point[] { new Point(179, 183), new Point(173, 175),
					new Point(159, 175), new Point(173, 158), new Point(133, 142) };
		}

		public int[] getSoundClips() {
			return new int[] { R.raw.puzzle3_huho1, R.raw.puzzle3_hello,
					R.raw.puzzle3_yahi1, R.raw.puzzle3_hey,
					R.raw.puzzle3_ooo};
		}

		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_red;
		}

	}

	/**
	 * Spec for PUZZLE_10, with four pieces. All four of its clips carry this puzzle's prefix, and
	 * puzzle18_monster2 at index 2 is also used by Puzzle5Spec.
	 */
	static private class Puzzle18Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.iphone5_1_puzzle18_background;
		}

		public int getBackButtonRes() {
			return R.drawable.back_button_big_darkblue_2;
		}

		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle18_piece_00,
					R.drawable.wp_puzzle18_piece_01,
					R.drawable.wp_puzzle18_piece_02,
					R.drawable.wp_puzzle18_piece_03 };
		}

		public Point[] getPieceStartPoints() {
			return new Point[] { new Point(83, 13), new Point(184, 223),
					new Point(66, 470), new Point(24, 223) };
		}

		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle18_piece_0,
					R.drawable.wp_puzzle18_piece_1,
					R.drawable.wp_puzzle18_piece_2,
					R.drawable.wp_puzzle18_piece_3 };
		}

		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle18_hole_0,
					R.drawable.wp_puzzle18_hole_1,
					R.drawable.wp_puzzle18_hole_2,
					R.drawable.wp_puzzle18_hole_3 };
		}

		public Point[] getHolePoints() {
			return new Point[] { new Point(419, 150), new Point(591, 349),
					new Point(875, 170), new Point(802, 385) };
		}

		public Point[] getPieceSizes() {
			return new Point[] { new Point(213, 242), new Point(178, 243),
					new Point(218, 153), new Point(157, 201) };
		}

		public int[] getSoundClips() {
			return new int[] { R.raw.puzzle18_monster,
					R.raw.puzzle18_monstergrunt, R.raw.puzzle18_monster2,
					R.raw.puzzle18_monster_sad };
		}

		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_darkblue;
		}

	}

	/**
	 * Spec for PUZZLE_9, with five pieces and the only one using the purple back button pair.
	 */
	static private class Puzzle9Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.iphone5_1_puzzle9_background;
		}

		public int getBackButtonRes() {
			return R.drawable.back_button_big_purple_2;
		}

		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle9_piece_00,
					R.drawable.wp_puzzle9_piece_01,
					R.drawable.wp_puzzle9_piece_02,
					R.drawable.wp_puzzle9_piece_03,
					R.drawable.wp_puzzle9_piece_04  };
		}

		public Point[] getPieceStartPoints() {
			return new Point[] { new Point(40, 99), new Point(218, 335),
					new Point(180, 39), new Point(59, 410), new Point(22, 213)};
		}

		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle9_piece_0,
					R.drawable.wp_puzzle9_piece_1,
					R.drawable.wp_puzzle9_piece_2,
					R.drawable.wp_puzzle9_piece_3,
					R.drawable.wp_puzzle9_piece_4 };
		}

		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle9_hole_0,
					R.drawable.wp_puzzle9_hole_1,
					R.drawable.wp_puzzle9_hole_2,
					R.drawable.wp_puzzle9_hole_3,
					R.drawable.wp_puzzle9_hole_4 };
		}

		public Point[] getHolePoints() {
			return new Point[] { new Point(503, 297), new Point(603, 289),
					new Point(729, 247) , new Point(894, 184), new Point(777, 392) };
		}

		public Point[] getPieceSizes() {
			// Sizes grow with the index, from (89, 95) for piece 0 to (225, 201) for piece 4.
			// Reordering pieces means moving the matching size entry with them.
			return new Point[] { new Point(89, 95), new Point(105, 124),
					new Point(149, 172), new Point(167, 199),
					new Point(225, 201) };
		}

		public int[] getSoundClips() {
			return new int[] { R.raw.puzzle9_juppi, R.raw.puzzle9_jihaa,
					R.raw.puzzle9_hoho, R.raw.puzzle9_drong, R.raw.puzzle9_pop };
		}

		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_purple;
		}

	}
	
	/**
	 * Spec for PUZZLE_8 and the only spec with six pieces, so each of its seven per-piece arrays
	 * holds six entries.
	 */
	static private class Puzzle7Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.iphone5_1_puzzle7_background;
		}

		public int getBackButtonRes() {
			return R.drawable.back_button_big_red_2;
		}

		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle7_piece_00,
					R.drawable.wp_puzzle7_piece_01,
					R.drawable.wp_puzzle7_piece_02,
					R.drawable.wp_puzzle7_piece_03,
					R.drawable.wp_puzzle7_piece_04,
					R.drawable.wp_puzzle7_piece_05};
		}

		/**
		 * Piece 2 starts at (3, 117), and its size (143, 197) and hole (400, 362) sit at index 2
		 * of their arrays.
		 */
		public Point[] getPieceStartPoints() {
			return new Point[] { new Point(153, 401), new Point(49, 499),
					new Point(3, 117) , new Point(9, 275), new Point(123, 25), new Point(175, 158)  };
		}

		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle7_piece_0,
					R.drawable.wp_puzzle7_piece_1,
					R.drawable.wp_puzzle7_piece_2,
					R.drawable.wp_puzzle7_piece_3,
					R.drawable.wp_puzzle7_piece_4 ,
					R.drawable.wp_puzzle7_piece_5};
		}

		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle7_hole_0,
					R.drawable.wp_puzzle7_hole_1,
					R.drawable.wp_puzzle7_hole_2,
					R.drawable.wp_puzzle7_hole_3,
					R.drawable.wp_puzzle7_hole_4,
					R.drawable.wp_puzzle7_hole_5 };
		}

		public Point[] getHolePoints() {
			return new Point[] { new Point(398, 135), new Point(525, 247),
					new Point(400, 362) , new Point(821, 143), new Point(815, 339), new Point(673, 465) };
		}

		public Point[] getPieceSizes() {
			return new Point[] { new Point(195, 83), new Point(240, 118),
					new Point(143, 197), new Point(236, 169),
					new Point(215, 114), new Point(169, 109) };
		}

		public int[] getSoundClips() {
			return new int[] { R.raw.puzzle7_helicopter, R.raw.puzzle7_zeppelin,
					R.raw.puzzle7_airballoon, R.raw.puzzle7_airplane, R.raw.puzzle7_helicopter1,
					R.raw.puzzle7_propeller_airplane };
		}

		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_red;
		}

	}
	
	/**
	 * Spec for PUZZLE_14, with three pieces. Their start points all have x between 52 and 60, in
	 * the order middle (238), lower (397), top (20).
	 */
	static private class Puzzle14Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.iphone5_1_puzzle14_background;
		}

		public int getBackButtonRes() {
			return R.drawable.back_button_big_darkblue_2;
		}

		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle14_piece_00,
					R.drawable.wp_puzzle14_piece_01,
					R.drawable.wp_puzzle14_piece_02};
		}

		public Point[] getPieceStartPoints() {
			return new Point[] { new Point(60, 238), new Point(52, 397),
					new Point(58, 20)  };
		}

		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle14_piece_0,
					R.drawable.wp_puzzle14_piece_1,
					R.drawable.wp_puzzle14_piece_2};
		}

		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle14_hole_0,
					R.drawable.wp_puzzle14_hole_1,
					R.drawable.wp_puzzle14_hole_2 };
		}

		public Point[] getHolePoints() {
			// All three holes sit at x 565 to 579, stacked by y: 55, 177, 371.
			return new Point[] { new Point(579, 55), new Point(565, 177),
					new Point(578, 371) };
		}

		public Point[] getPieceSizes() {
			return new Point[] { new Point(241, 169), new Point(262, 222),
					new Point(276, 196) };
		}

		public int[] getSoundClips() {
			return new int[] { R.raw.puzzle14_rain, R.raw.puzzle14_swish,
					R.raw.knockmonster_oh2 };
		}

		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_darkblue;
		}

	}
	
	/**
	 * Spec for PUZZLE_15, with four pieces. Piece 2 at (270, 268) is far larger than the other
	 * three, which are each about 100 wide.
	 */
	static private class Puzzle15Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.iphone5_1_puzzle15_background;
		}

		public int getBackButtonRes() {
			return R.drawable.back_button_big_lightpink_2;
		}

		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle15_piece_00,
					R.drawable.wp_puzzle15_piece_01,
					R.drawable.wp_puzzle15_piece_02,
					R.drawable.wp_puzzle15_piece_03};
		}

		public Point[] getPieceStartPoints() {
			return new Point[] { new Point(33, 24), new Point(128, 175),
					new Point(45, 348), new Point(238, 29)  };
		}

		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle15_piece_0,
					R.drawable.wp_puzzle15_piece_1,
					R.drawable.wp_puzzle15_piece_2,
					R.drawable.wp_puzzle15_piece_3};
		}

		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle15_hole_0,
					R.drawable.wp_puzzle15_hole_1,
					R.drawable.wp_puzzle15_hole_2,
					R.drawable.wp_puzzle15_hole_3 };
		}

		public Point[] getHolePoints() {
			return new Point[] { new Point(393, 213), new Point(450, 401),
					new Point(562, 45), new Point(962, 290) };
		}

		public Point[] getPieceSizes() {
			return new Point[] { new Point(115, 157), new Point(98, 163),
					new Point(270, 268), new Point(105, 223) };
		}

		public int[] getSoundClips() {
			// Index 1 and index 3 reuse the clips puzzle12_snake and puzzle12_snail from
			// Puzzle12Spec, where they sit at index 2 and index 4.
			return new int[] { R.raw.puzzle15_plock, R.raw.puzzle12_snake,
					R.raw.puzzle15_bird, R.raw.puzzle12_snail };
		}

		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_lightpink_2;
		}

	}

	/**
	 * Spec for PUZZLE_16, with four pieces and the only one using the grey back button pair; all
	 * four clips carry this puzzle's prefix.
	 */
	static private class Puzzle16Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.iphone5_1_puzzle16_background;
		}

		public int getBackButtonRes() {
			return R.drawable.back_button_big_grey_2;
		}

		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle16_piece_00,
					R.drawable.wp_puzzle16_piece_01,
					R.drawable.wp_puzzle16_piece_02,
					R.drawable.wp_puzzle16_piece_03};
		}

		public Point[] getPieceStartPoints() {
			return new Point[] { new Point(113, 380), new Point(87, 33),
					new Point(224, 226), new Point(45, 217)  };
		}

		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle16_piece_0,
					R.drawable.wp_puzzle16_piece_1,
					R.drawable.wp_puzzle16_piece_2,
					R.drawable.wp_puzzle16_piece_3};
		}

		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle16_hole_0,
					R.drawable.wp_puzzle16_hole_1,
					R.drawable.wp_puzzle16_hole_2,
					R.drawable.wp_puzzle16_hole_3 };
		}

		public Point[] getHolePoints() {
			return new Point[] { new Point(442, 221), new Point(673, 100),
					new Point(721, 416), new Point(881, 343) };
		}

		public Point[] getPieceSizes() {
			return new Point[] { new Point(214, 223), new Point(227, 187),
					new Point(104, 130), new Point(106, 194) };
		}

		public int[] getSoundClips() {
			return new int[] { R.raw.puzzle16_robot_voice, 
					R.raw.puzzle16_robot_blirr, R.raw.puzzle16_robot2, R.raw.puzzle16_robot1 };
		}

		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_grey_2;
		}

	}
	
	/**
	 * Spec for PUZZLE_17, with four pieces. Piece 1 is flat at (204, 97) while the others are 174
	 * to 225 high.
	 */
	static private class Puzzle2Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.iphone5_1_puzzle2_background;
		}

		public int getBackButtonRes() {
			return R.drawable.back_button_big_lightblue_2;
		}

		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle2_piece_00,
					R.drawable.wp_puzzle2_piece_01,
					R.drawable.wp_puzzle2_piece_02,
					R.drawable.wp_puzzle2_piece_03};
		}

		public Point[] getPieceStartPoints() {
			return new Point[] { new Point(33, 398), new Point(26, 186),
					new Point(168, 20), new Point(183, 296)  };
		}

		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle2_piece_0,
					R.drawable.wp_puzzle2_piece_1,
					R.drawable.wp_puzzle2_piece_2,
					R.drawable.wp_puzzle2_piece_3};
		}

		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle2_hole_0,
					R.drawable.wp_puzzle2_hole_1,
					R.drawable.wp_puzzle2_hole_2,
					R.drawable.wp_puzzle2_hole_3 };
		}

		public Point[] getHolePoints() {
			return new Point[] { new Point(508, 89), new Point(788, 199),
					new Point(463, 379), new Point(793, 372) };
		}

		public Point[] getPieceSizes() {
			return new Point[] { new Point(198, 225), new Point(204, 97),
					new Point(187, 175), new Point(165, 174) };
		}

		public int[] getSoundClips() {
			return new int[] { R.raw.puzzle2_guy, 
					R.raw.puzzle2_space, R.raw.puzzle2_girl, R.raw.puzzle2_spaceship1 };
		}

		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_lightblue_2;
		}

	}
	
	/**
	 * Spec for PUZZLE_18, with four pieces and the only one using the light red back button pair.
	 */
	static private class Puzzle4Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.iphone5_1_puzzle4_background;
		}

		public int getBackButtonRes() {
			return  R.drawable.back_button_big_lightred_2;
		}

		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle4_piece_00,
					R.drawable.wp_puzzle4_piece_01,
					R.drawable.wp_puzzle4_piece_02,
					R.drawable.wp_puzzle4_piece_03};
		}

		public Point[] getPieceStartPoints() {
			return new Point[] { new Point(172, 27), new Point(39, 54),
					new Point(33, 294), new Point(196, 366)  };
		}

		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle4_piece_0,
					R.drawable.wp_puzzle4_piece_1,
					R.drawable.wp_puzzle4_piece_2,
					R.drawable.wp_puzzle4_piece_3};
		}

		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle4_hole_0,
					R.drawable.wp_puzzle4_hole_1,
					R.drawable.wp_puzzle4_hole_2,
					R.drawable.wp_puzzle4_hole_3 };
		}

		public Point[] getHolePoints() {
			return new Point[] { new Point(412, 42), new Point(616, 309),
					new Point(679, 128), new Point(849, 236) };
		}

		public Point[] getPieceSizes() {
			// Every piece here is taller than it is wide, for example (150, 328) for piece 0,
			// whose hole point is (412, 42).
			return new Point[] { new Point(150, 328), new Point(110, 212),
					new Point(138, 305), new Point(119, 237) };
		}

		public int[] getSoundClips() {
			return new int[] { R.raw.puzzle4_giggles, 
					R.raw.puzzle4_dring, R.raw.puzzle4_bee, R.raw.puzzle4_whissle };
		}

		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_lightred_2;
		}

	}
	
	/**
	 * Spec for PUZZLE_19, with four pieces and the dark blue back button pair shared with
	 * Puzzle18Spec and Puzzle14Spec.
	 */
	static private class Puzzle13Spec extends PuzzleSpec {
		public int getBackgroundRes() {
			return R.drawable.iphone5_1_puzzle13_background;
		}

		public int getBackButtonRes() {
			return  R.drawable.back_button_big_darkblue_2;
		}

		public int[] getPieceImages() {
			return new int[] { R.drawable.wp_puzzle13_piece_00,
					R.drawable.wp_puzzle13_piece_01,
					R.drawable.wp_puzzle13_piece_02,
					R.drawable.wp_puzzle13_piece_03};
		}

		public Point[] getPieceStartPoints() {
			return new Point[] { new Point(183, 17), new Point(17, 110),
					new Point(31, 436), new Point(193, 348)  };
		}

		public int[] getPieceIcons() {
			return new int[] { R.drawable.wp_puzzle13_piece_0,
					R.drawable.wp_puzzle13_piece_1,
					R.drawable.wp_puzzle13_piece_2,
					R.drawable.wp_puzzle13_piece_3};
		}

		public int[] getHoleImages() {
			return new int[] { R.drawable.wp_puzzle13_hole_0,
					R.drawable.wp_puzzle13_hole_1,
					R.drawable.wp_puzzle13_hole_2,
					R.drawable.wp_puzzle13_hole_3 };
		}

		public Point[] getHolePoints() {
			return new Point[] { new Point(411, 269), new Point(535, 58),
					new Point(782, 259), new Point(819, 38) };
		}

		public Point[] getPieceSizes() {
			return new Point[] { new Point(175, 199), new Point(190, 250),
					new Point(226, 190), new Point(158, 161) };
		}

		public int[] getSoundClips() {
			// Index 0 (jeppe_oops1) and index 3 (treeman_happy) have no puzzle prefix, while index
			// 1 and index 2 are two different clips, puzzle13_jihaa1 and puzzle13_jihaa.
			return new int[] { R.raw.jeppe_oops1, 
					R.raw.puzzle13_jihaa1, R.raw.puzzle13_jihaa, R.raw.treeman_happy };
		}

		public int getSmallBackButtonRes() {
			return R.drawable.back_button_small_darkblue;
		}

	}

}
