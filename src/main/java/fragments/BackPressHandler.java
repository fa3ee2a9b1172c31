/*
 * Declares two callbacks: a back-press handler returning a boolean, and pause.
 */
package fragments;

public interface BackPressHandler {
    public boolean handleBackPress();
    public void pause();
}
