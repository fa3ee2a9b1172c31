package fragments;

public interface BackPressHandler {
    public boolean isPlaying();
    public void pause();
}
