package fragments;

import android.app.Fragment;
import android.view.View;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.AppTestBase;
import com.beltato.moooplus.MainActivity;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Opens the story library as a user sees it and chooses a story and a feature with its buttons. */
@Config(qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // bitmaps are decoded from the real files (a missing image is null, as on a device)
public abstract class LibraryTestBase extends AppTestBase {
    /**
     * Set by library(). The helpers read the shown screen through it.
     */
    protected MainActivity main;

    protected StoryFragment library(String user, String password) throws Exception {
        main = login(user, password);
        StoryFragment library = (StoryFragment) shown();
        // Waits for the story list and for a carousel view for the last story, so that choose()
        // can click any card.
        waitFor(() -> library.storyList != null && library.carousel.getVisibleView(library.storyList.size() - 1) != null);
        return library;
    }

    protected Fragment shown() {
        return main.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Back to the library as the menu's Library item does (under Robolectric the system back only finishes the activity). */
    protected void back(StoryFragment library) throws Exception {
        main.openLibrary();
        waitFor(() -> shown() == library && library.carousel != null && library.carousel.getChildCount() > 0);
    }

    /** Taps the story's card in the carousel, then the feature button on its panel, and waits for the next screen. */
    protected <T extends Fragment> T choose(StoryFragment library, String storyId, View button, Class<T> screen) throws Exception {
        // Clicks every card whose id matches. With no match, no card is clicked before the button.
        for (int i = 0; i < library.storyList.size(); i++) {
            if (library.storyList.get(i).storyId.equals(storyId)) {
                library.carousel.getVisibleView(i).performClick();
            }
        }
        // The button is pressed after the card, since it sits on that card's panel.
        button.performClick();
        waitFor(() -> screen.isInstance(shown()));
        return screen.cast(shown());
    }
}
