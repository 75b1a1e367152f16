package com.calnedor.puzzleforchildren;

/**
 * Receives a loaded product.
 */
public interface ProductCallback {
	public void onProductLoaded(Product2 product);
}
