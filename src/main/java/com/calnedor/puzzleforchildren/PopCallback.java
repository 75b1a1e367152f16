package com.calnedor.puzzleforchildren;

/**
 * Run after a character balloon pops, to play its voice.
 */
interface PopCallback {
    void onPop();
}
