/*
 * Builds the main menu screen and passes each button tap to the host activity through the
 * MenuListener interface. The activity is held through a weak reference, set in onAttach and
 * dropped in onDetach. When the view is created, button states and the user image and label are
 * read from UserSession's current user. An unnamed current user cannot open the account screen and
 * sees the channel and section buttons dimmed, and each section button is also dimmed when the
 * user info lacks its link. The logout control finishes the activity when a touch is released over
 * it.
 */
package fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.UserSession;

import java.lang.ref.WeakReference;

public class MenuFragment extends Fragment
{
    /**
     * Kept as a field so the touch listener can swap between the pressed and normal images.
     */
    ImageView logoutImage;

    /**
     * Implemented by the host activity; openSection receives a link, a title and an ARGB color for
     * the section screen.
     */
    public interface MenuListener
    {
        public void openLibrary();
        public void openAbout();
        public void openAccount();
        public void openChannel();
        public void openSection(String url, String title, int color);
    }

    public static MenuFragment newInstance(boolean addLibrary) {
        MenuFragment fragment = new MenuFragment();
        Bundle args = new Bundle();
        args.putBoolean("library", addLibrary);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A weak reference, so the menu does not keep the activity alive; it is set only when the
     * activity implements MenuListener.
     */
    private WeakReference<MenuListener> listenerRef;

    public MenuFragment() { }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MenuListener)
        {
            listenerRef = new WeakReference<MenuListener>((MenuListener) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_menu, container, false);

        Log.d("ASS", "Inflate!");

        ImageButton b = (ImageButton) root.findViewById(R.id.menu_button_library);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap looks up the listener through the weak reference when the click
                // happens.
                listenerRef.get().openLibrary();
            }
        });

        b = (ImageButton) root.findViewById(R.id.menu_button_about);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listenerRef.get().openAbout();
            }
        });

        b = (ImageButton) root.findViewById(R.id.menu_button_account);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For an unnamed user, a tap on the account button has no effect, yet the button
                // is not dimmed like the others.
                if (UserSession.getInstance().hasUnnamedCurrent())
                    return;
                listenerRef.get().openAccount();
            }
        });

        final ImageButton channelButton = (ImageButton) root.findViewById(R.id.menu_button_channel);
        channelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listenerRef.get().openChannel();
            }
        });

        ImageButton usageAndReportButton = (ImageButton) root.findViewById(R.id.menu_button_usage);
        usageAndReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listenerRef.get().openSection(UserSession.getInstance().current.info.optString("report"),
                        "Usage & Reports", Color.argb(255, 255, 210, 0));
            }
        });

        // opt gives null for a missing key, so user info with no report link disables and dims the
        // button. hasUnnamedCurrent is tested first, so current.info is not read for unnamed
        // users.
        if (UserSession.getInstance().hasUnnamedCurrent() ||
                UserSession.getInstance().current.info.opt("report") == null)
        {
            usageAndReportButton.setEnabled(false);
            usageAndReportButton.setAlpha(0.5f);
        }

        ImageButton classManagementButton = (ImageButton) root.findViewById(R.id.menu_button_class);
        classManagementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listenerRef.get().openSection(UserSession.getInstance().current.info.optString("class_management"),
                        getString(R.string.class_management), Color.argb(255, 19, 240, 6));
            }
        });

        // Same rule as the report button, applied to the class management link.
        if (UserSession.getInstance().hasUnnamedCurrent() ||
                UserSession.getInstance().current.info.opt("class_management") == null)
        {
            classManagementButton.setEnabled(false);
            classManagementButton.setAlpha(0.5f);
        }

        ImageButton storyManagementButton = (ImageButton) root.findViewById(R.id.menu_button_story);
        storyManagementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listenerRef.get().openSection(UserSession.getInstance().current.info.optString("story_management"),
                        getString(R.string.story_management), Color.argb(255, 126, 178, 242));
            }
        });
        // Same rule again, applied to the story management link.
        if (UserSession.getInstance().hasUnnamedCurrent() ||
                UserSession.getInstance().current.info.opt("story_management") == null)
        {
            storyManagementButton.setEnabled(false);
            storyManagementButton.setAlpha(0.5f);
        }

        View logoutButton = root.findViewById(R.id.menu_button_logout);
        logoutImage = (ImageView) root.findViewById(R.id.menu_image_logout);
        // Returning false lets other handlers still see the event; this listener only swaps the
        // image and decides what to do on release.
        logoutButton.setOnTouchListener(new View.OnTouchListener() {
            boolean pressed;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d("ASS", "On down!");
                        logoutImage.setImageResource(R.drawable.menu_button_logout_d);
                        pressed = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d("ASS", "On up!");
                        logoutImage.setImageResource(R.drawable.menu_button_logout_n);
                        // Only finish when the touch is released inside the button
                        boolean inside = event.getX() >= 0 && event.getX() < v.getWidth() &&
                                event.getY() >= 0 && event.getY() < v.getHeight();
                        // Coordinates are relative to the view. For example, with width 100, a
                        // release at x 120 or at a negative y counts as outside, and the activity
                        // stays open.
                        pressed = inside;
                        if (pressed) {
                            getActivity().finish();
                        }
                        break;
                    default:
                        break;
                }

                return false;
            }
        });

        ImageView userImage = (ImageView) root.findViewById(R.id.menu_image_user);
        // Reads the current user directly, so UserSession must have a current user when this view
        // is built.
        UserSession.getInstance().current.bindImage(userImage);

        TextView userText = (TextView) root.findViewById(R.id.menu_text_user);
        UserSession.getInstance().current.bindLabel(userText);

        // Without full access, the view with id menu_view_button2 is removed from the layout.
        if (!UserSession.getInstance().current.hasFullAccess())
        {
            root.findViewById(R.id.menu_view_button2).setVisibility(View.GONE);
        }

        if (UserSession.getInstance().hasUnnamedCurrent())
        {
            // Unnamed users get a dimmed, disabled channel button and no edit label.
            channelButton.setEnabled(false);
            channelButton.setAlpha(0.5f);
            View label = root.findViewById(R.id.menu_label_edit);
            label.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference once detached; onAttach sets it again on the next attach.
        listenerRef = null;
    }

}
