package com.calnedor.puzzleforchildren;

/**
 * Told when a piece is dropped onto its target.
 */
public interface ProductCallback {
	public void onPieceDropped(Product2 target);
}
