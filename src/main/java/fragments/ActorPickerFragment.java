/*
 * Lets the user pick an actor either from the profiles of a class section chosen in a spinner, or
 * from a webcam snapshot paired with a typed name. Either way the result goes to an
 * ActorPickerListener, and the activity's back handling then closes the picker. onCreateView wires
 * the buttons and the spinner. Choosing a section stores selectedClass and, once layout has run,
 * showItems builds a three-column grid of thumbnails with labels. toggleSource swaps the two
 * panels and creates or tears down a VideoRecorderView. That view feeds frames to draw;
 * toggleCapture freezes or resumes them, and saveActor crops the frozen frame to a centred square.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import app.video.VideoRecorderView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.FontedTextView;
import com.beltato.moooplus.Quad;
import com.beltato.moooplus.UserSession;

import portfolio.PortfolioEntry;
import portfolio.PortfolioSection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActorPickerFragment extends Fragment implements VideoRecorderView.RecordingListener {
	/**
	 * Receives the chosen actor as a bitmap, a display label and a profile name; saveActor passes
	 * null for the name, so a null name marks a webcam actor.
	 */
	public interface ActorPickerListener {
		void onActorSaved(Bitmap bitmap, String label, String name);
	}

	ViewGroup rootView;
	View friendsView, othersView;
	ScrollView scrollView;
	RelativeLayout contentLayout;
	EditText nameField;
	/**
	 * Entries in grid order; each thumbnail's tag is its index here, so this list and the views
	 * must be rebuilt together.
	 */
	ArrayList<PortfolioEntry> items;

	/**
	 * Held weakly so the fragment does not keep the listener alive; filled in by setListener.
	 */
	WeakReference<ActorPickerListener> listener;

	/**
	 * Section picked in the spinner; while it is null, showItems lays out an empty grid.
	 */
	PortfolioSection selectedClass;
	ViewGroup webcamContainer;
	ImageView webcamImage;
	VideoRecorderView webcamView;
	/**
	 * Latest frame delivered to draw; toggleCapture needs it to be non-null, and saveActor crops
	 * it.
	 */
	Bitmap photo;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment ActorPickerFragment.
	 */
	public static ActorPickerFragment newInstance(String param1, String param2) {
		ActorPickerFragment fragment = new ActorPickerFragment();
		Bundle args = new Bundle();
		args.putString("param1", param1);
		args.putString("param2", param2);
		fragment.setArguments(args);
		return fragment;
	}

	public ActorPickerFragment() {
		// Required empty public constructor
	}

	void selectItem(int index) {
		// index comes from the tapped thumbnail's tag, which showItems set to the entry's position
		// in items.
		PortfolioEntry item = items.get(index);
		Log.d("ASS", "Selected "+item.label);

		if (listener.get() != null) {
			listener.get().onActorSaved(item.thumbnail, item.label, item.name);
		}

		// After notifying, the picker is closed through the activity's back handling.
		getActivity().onBackPressed();
	}

	void showItems() {
		// Old thumbnails and labels are removed first, so switching sections does not stack two
		// grids.
		contentLayout.removeAllViews();

		items = new ArrayList<>();
		if (selectedClass != null) {
			for (PortfolioEntry entry: selectedClass.profiles) {
				// The current user's own profile is inserted at the front, so it lands in the
				// top-left cell; if several entries match, the last one ends up first.
				if (entry.name.equals(UserSession.getInstance().userName)) {
					items.add(0, entry);
				} else {
					items.add(entry);
				}
			}
		}

		// Create views, scaled from a 596-unit-wide reference layout
		float pw = 1.0f*contentLayout.getWidth()/596;
		int index = 0;
		for (PortfolioEntry entry: items) {
			ImageView thumb = new ImageView(getActivity());
			thumb.setBackgroundResource(com.ETLlearning.ETLPlays.R.drawable.border_black_white_1dp);
			thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			thumb.setPadding(1, 1, 1, 1);
			thumb.setCropToPadding(true);
			// The view is added before its layout params are read, because addView supplies the
			// RelativeLayout params that the cast below relies on.
			contentLayout.addView(thumb);

			RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
			// Column is index%3 and row is index/3, in units of a 596-wide layout scaled by pw.
			// Example: index 4 gives column 1, row 1, so left = 37+186 = 223 and top = 20+200 =
			// 220 units. At a 596 px width pw is 1, and the three 150 px columns start at 37, 223
			// and 409.
			tlp.leftMargin = (int)((37+(index%3)*186)*pw);
			tlp.topMargin = (int)((20+(index/3)*200)*pw);
			tlp.width = tlp.height = (int)(150*pw);

			entry.bindImage(thumb);
			thumb.setClickable(true);
			// The tag carries the position into items that selectItem will read.
			thumb.setTag(index);
			thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectItem((int) v.getTag());
					Log.d("ASS", "Selected " + v.getTag());
				}
			});

			FontedTextView label = new FontedTextView(getActivity());
			label.setGravity(android.view.Gravity.CENTER);
			label.setTextSize(15);
			label.setTextColor(Color.BLACK);
			// The user's own entry is labelled "Me" rather than taking its label from the entry.
			if (entry.name.equals(UserSession.getInstance().userName)) {
				label.setText("Me");
			} else {
				entry.bindLabel(label);
			}
			contentLayout.addView(label);

			RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) label.getLayoutParams();
			llp.leftMargin = tlp.leftMargin;
			// The label sits directly under its thumbnail at the same width; with a 200-unit row
			// pitch and 150-unit thumbnails, this leaves 50 units for the text.
			llp.topMargin = tlp.topMargin+tlp.height;
			llp.width = tlp.width;
			llp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

			index++;
		}
	}

	void toggleSource() {
		// Both source buttons call this, so each press flips panels whichever button was pressed.
		if (friendsView.getVisibility() == View.GONE) {
			friendsView.setVisibility(View.VISIBLE);
			othersView.setVisibility(View.GONE);

			if (webcamView != null) {
				webcamView.capturing = false;
				webcamView.stopCamera();
				// The recorder is removed and nulled so the next switch builds a fresh one; onStop
				// performs the same teardown.
				webcamContainer.removeView(webcamView);
				webcamView = null;
			}
		} else {
			friendsView.setVisibility(View.GONE);
			othersView.setVisibility(View.VISIBLE);

			// A new recorder is created on each switch, with this fragment as its
			// RecordingListener, so its frames reach draw.
			webcamView = new VideoRecorderView(getActivity(), this);
			webcamView.faceDetectionEnabled = false;
			// Index 0 places the recorder beneath the container's other children.
			webcamContainer.addView(webcamView, 0);

			// These params exist only because the view was just added to the container.
			ViewGroup.LayoutParams lp = webcamView.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

			// Starting is posted to the container's queue, so it runs after the current UI work,
			// once the new view is attached.
			webcamContainer.post(new Runnable() {
				@Override
				public void run() {
					webcamView.startCamera();
					webcamView.capturing = true;
				}
			});
		}
	}

	void toggleCapture() {
		// With no frame received yet there is nothing to freeze, so the press is ignored.
		if (photo == null) return;

		// Turning capturing off freezes the snapshot that saveActor requires; turning it back on
		// resumes the live preview.
		webcamView.capturing = !webcamView.capturing;
		if (!webcamView.capturing) {
			// Animate
			final View flash = new View(getActivity());
			flash.setBackgroundColor(Color.WHITE);
			rootView.addView(flash);

			AlphaAnimation a = new AlphaAnimation(1, 0);
			a.setDuration(300);
			a.setStartOffset(100);
			a.setFillAfter(true);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// Removing the overlay at the end stops overlays piling up across repeated
					// captures.
					rootView.removeView(flash);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			flash.startAnimation(a);
		}
	}

	void saveActor() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.alert)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(android.R.drawable.ic_dialog_alert);

		// Validation order is a non-empty name first, then a frozen picture; each failure shows
		// the same alert with a different message.
		if (nameField.getText().length() == 0) {
			builder.setMessage(R.string.enter_name_pls).show();
			return;
		}

		if (webcamView.capturing) {
			builder.setMessage(R.string.picture_pls);
			builder.show();
			return;
		}

		// Centred square crop. Example: a 640x480 frame gives d = 480, x = 80 and y = 0, so the
		// crop takes 480x480 starting at column 80.
		int dx = photo.getWidth();
		int dy = photo.getHeight();
		int d = Math.min(dx, dy);
		int x = (dx-d)/2;
		int y = (dy-d)/2;

		Bitmap cropped = Bitmap.createBitmap(photo, x, y, d, d);

		// The typed name becomes the label, and the name argument is null to mark a webcam actor.
		listener.get().onActorSaved(cropped, nameField.getText().toString(), null);
		getActivity().onBackPressed(); 
	}

	@Override
	public void onRecordingSaved() {

	}

	@Override
	public void draw(Bitmap frame, float time, Quad face, Bitmap interceptedFrame, Object source) {
		// Each frame replaces photo and the preview image; these are the values toggleCapture
		// checks and saveActor crops.
		photo = frame;
		webcamImage.setImageBitmap(photo);
	}

	public void setListener(ActorPickerListener contextListener) {
		this.listener = new WeakReference<ActorPickerListener>(contextListener);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	Spinner classSpinner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = (ViewGroup) inflater.inflate(com.ETLlearning.ETLPlays.R.layout.fragment_actorpicker, container, false);
		friendsView = rootView.findViewById(com.ETLlearning.ETLPlays.R.id.actorpicker_view_friends);
		othersView = rootView.findViewById(com.ETLlearning.ETLPlays.R.id.actorpicker_view_others);
		scrollView = (ScrollView) rootView.findViewById(R.id.actorpicker_scroll_user);
		contentLayout = (RelativeLayout) rootView.findViewById(com.ETLlearning.ETLPlays.R.id.actorpicker_layout_content);
		nameField = (EditText) rootView.findViewById(com.ETLlearning.ETLPlays.R.id.actorpicker_field_name);
		webcamContainer = (ViewGroup) rootView.findViewById(com.ETLlearning.ETLPlays.R.id.actorpicker_view_webcam);
		webcamImage = (ImageView) rootView.findViewById(com.ETLlearning.ETLPlays.R.id.actorpicker_image_webcam);

		Button button;

		button = (Button) rootView.findViewById(R.id.actorpicker_button_friends);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSource();
			}
		});

		button = (Button) rootView.findViewById(R.id.actorpicker_button_others);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSource();
			}
		});

		button = (Button) rootView.findViewById(R.id.actorpicker_button_camera);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCapture();
			}
		});

		button = (Button) rootView.findViewById(R.id.actorpicker_button_save);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveActor();
			}
		});

		// Spinner entries follow the order of UserSession sections, so a spinner position maps
		// directly to sections.get(position).
		ArrayList<String> items = new ArrayList<>();
		for (PortfolioSection section : UserSession.getInstance().sections) {
			items.add(section.name);
		}

		classSpinner = (Spinner) rootView.findViewById(R.id.actorpicker_spinner_class);
		classSpinner.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);

		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_class, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		classSpinner.setAdapter(adapter);
		classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				Log.d("ASS", "Selected "+position);
				selectedClass = UserSession.getInstance().sections.get(position);
				// showItems is posted so it runs after layout. Before layout contentLayout's width
				// is 0, which would make pw 0 and give every thumbnail zero size.
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						showItems();
					}
				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Every start re-selects the first section.
		classSpinner.setSelection(0);
	}

	@Override
	public void onStop() {
		// The camera is released whenever the fragment stops, using the same teardown as leaving
		// the webcam panel.
		if (webcamView != null) {
			webcamView.capturing = false;
			webcamView.stopCamera();
			webcamContainer.removeView(webcamView);
			webcamView = null;
		}

		super.onStop();
	}
}
