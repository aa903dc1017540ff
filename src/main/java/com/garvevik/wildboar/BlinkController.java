package com.garvevik.wildboar;

/** Holds the step that switches a blinking view between shown and hidden. */
final class BlinkController {
    /**
     * Whoever runs this step decides its timing; this class only holds it.
     */
    final Runnable blinkStep;

    BlinkController(Runnable blinkStep) {
        this.blinkStep = blinkStep;
    }
}
