/*
 * Declares one callback, onStep, for implementers to receive step notifications.
 */
package com.calnedor.puzzleforchildren;

interface StepListener {
    void onStep();
}
