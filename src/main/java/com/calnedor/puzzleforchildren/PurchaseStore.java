/*
 * Keeps the app's purchase and usage state as static helpers over one private SharedPreferences
 * file, and turns that state into the set of levels a player may open. Every accessor fetches the
 * file through getPreferences, so all keys share one file whose name is prefixed by the store
 * constant. The "purchase" flag decides the unlock sets: when it is set, all MultiPieceLevel or
 * WholePieceLevel values are returned, otherwise only those marked preUnlocked. Writers read,
 * modify and commit synchronously, and initDefaults clears the whole file, purchase state
 * included.
 */
package com.calnedor.puzzleforchildren;

import android.content.Context;
import android.content.SharedPreferences;

import app.puzzle.ui.MultiPieceLevel;
import app.puzzle.ui.WholePieceLevel;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class PurchaseStore {

	public enum StoreType {
		GOOGLE_PLAY("google"), AMAZON("amazon");

		public final String storeName;

		StoreType(String name) {
			this.storeName = name;
		}
	}

	private static final StoreType store = StoreType.GOOGLE_PLAY;

	/**
	 * A stored value of 0 is treated the same as a missing key, and both return the current time
	 * rather than null.
	 */
	public static Date getPurchaseDate(final Context _cx) {
		SharedPreferences shp = getPreferences(_cx);
		long purchDate = shp.getLong("purchaseDate", 0);

		if (purchDate > 0) {
			return new Date(purchDate);
		} else {
			return new Date();
		}

	}
	
	
	public static Set<MultiPieceLevel> getUnlockedPieces(Context _cx) {
		// everything unlocked after a purchase, otherwise only the free levels
		if (isPurchased(_cx)) {
			return new HashSet<MultiPieceLevel>(Arrays.asList(MultiPieceLevel
					.values()));
		} else {
			return getFreePieces();
		}

	}

	public static Set<WholePieceLevel> getUnlockedProducts(Context _cx) {
		// everything unlocked after a purchase, otherwise only the free levels
		if (isPurchased(_cx)) {
			return new HashSet<WholePieceLevel>(Arrays.asList(WholePieceLevel
					.values()));
		} else {
			return getFreeProducts();
		}

	}
	private static Set<MultiPieceLevel> getFreePieces() {
		// the levels that are accessible without a purchase
		Set<MultiPieceLevel> unlocked = new HashSet<MultiPieceLevel>();
		for (MultiPieceLevel level : MultiPieceLevel.values()) {
			if (level.preUnlocked) {
				unlocked.add(level);
			}
		}

		return unlocked;
	}
	private static Set<WholePieceLevel> getFreeProducts() {
		// the levels that are accessible without a purchase
		Set<WholePieceLevel> unlocked = new HashSet<WholePieceLevel>();
		for (WholePieceLevel level : WholePieceLevel.values()) {
			if (level.preUnlocked) {
				unlocked.add(level);
			}
		}

		return unlocked;
	}
	
	public static int getReviewCount(final Context _cx) {

		SharedPreferences shp = getPreferences(_cx);

		return shp.getInt("nrOfReviewShowed", 0);
	}

	/**
	 * Prefixing the resource name with storeName gives each store its own file, so for GOOGLE_PLAY
	 * the name starts with "google".
	 */
	public static SharedPreferences getPreferences(final Context _cx) {
		return _cx.getSharedPreferences(
				store.storeName + _cx.getString(R.string.preference_file_key),
				Context.MODE_PRIVATE);
	}

	public static StoreType getStore() {
		return PurchaseStore.store;
	}

	public static boolean hasReviewed(final Context _cx) {

		SharedPreferences shp = getPreferences(_cx);

		return shp.getBoolean("hasreviewed", false);
	}

	/**
	 * Read, add one and commit; a missing key counts as 0, so the first call stores 1.
	 */
	public static void incrementTimesStarted(final Context _cx) {

		SharedPreferences shp = getPreferences(_cx);

		int count = shp.getInt("nrOfTimesStarted", 0);

		SharedPreferences.Editor editor = shp.edit();
		editor.putInt("nrOfTimesStarted", count + 1);

		editor.commit();

	}

	public static void incrementReviewCount(final Context _cx) {

		SharedPreferences shp = getPreferences(_cx);
		int count = shp.getInt("nrOfReviewShowed", 0);

		SharedPreferences.Editor editor = shp.edit();
		editor.putInt("nrOfReviewShowed", count + 1);

		editor.commit();

	}


	public static boolean isPurchased(final Context _cx) {

		SharedPreferences shp = getPreferences(_cx);

		return shp.getBoolean("purchase", false);
	}

	public static int getTimesStarted(final Context _cx) {

		SharedPreferences shp = getPreferences(_cx);

		return shp.getInt("nrOfTimesStarted", 0);

	}

	/**
	 * The "defaultValuesSet" marker makes repeat calls return without writing; only the first call
	 * or a forced reset clears the file. clear() also drops purchase, dates and counters before
	 * the marker is written back.
	 */
	public static void initDefaults(final Context _cx, boolean _forceReset) {

		SharedPreferences shp = getPreferences(_cx);

		boolean defaultInit = shp.getBoolean("defaultValuesSet", false);
		boolean shouldReset = _forceReset;
		// a lot of calls come here so some checks to see if we have to process
		// or not.
		if (!defaultInit || shouldReset) {
			SharedPreferences.Editor defaults = shp.edit();
			defaults.clear();
			defaults.putBoolean("defaultValuesSet", true);
			System.out.println("going in reset prefss");
			defaults.commit();
		}

	}

	public static void setHasReviewed(final Context _cx, boolean _hasReviewed) {

		SharedPreferences hasReviewedSP = getPreferences(_cx);
		SharedPreferences.Editor hasReviewedEditor = hasReviewedSP.edit();
		hasReviewedEditor.putBoolean("hasreviewed", _hasReviewed);

		hasReviewedEditor.commit();
	}

	/**
	 * @param _cx
	 * @param _purchase
	 * @param _purchDate
	 *            date when the purchase was made
	 */
	public static void setPurchased(final Context _cx, boolean _purchase,
			Date _purchDate) {

		// _purchDate is read only when _purchase is true and no date is stored yet, so a later
		// grant keeps the first purchase date. Revoking removes both keys, so getPurchaseDate
		// falls back to now.
		SharedPreferences shp = getPreferences(_cx);
		SharedPreferences.Editor purchaseState = shp.edit();

		if (_purchase) {
			purchaseState.putBoolean("purchase", _purchase);

			// store purchase date if not already exists
			if (!shp.contains("purchaseDate")) {
				purchaseState.putLong("purchaseDate", _purchDate.getTime());
			}
		} else {
			purchaseState.remove("purchase");
			purchaseState.remove("purchaseDate");
		}
		purchaseState.commit();
	}

}
