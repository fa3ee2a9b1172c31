/*
 * Shows a grid of video feed items fetched from the server, with a filter bar offering All, Mine,
 * Favourite and one entry per class section. onStart registers the menu panel with MainActivity,
 * rebuilds the filter buttons and selects the first. selectFilter highlights the chosen button and
 * fetches the matching feed on an AsyncTask, parsing it into ActivityItem objects. Back on the UI
 * thread it sizes the VerticalTable, whose cells come from create. A tapped cell goes to
 * openVideo, which dispatches to the attached ChannelListener based on the item's owner kind.
 */
package fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.ActivityItem;
import com.beltato.moooplus.FontedButton;
import com.beltato.moooplus.HttpHelper;
import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.StorageUtils;
import com.beltato.moooplus.UserSession;
import com.beltato.moooplus.VerticalTable;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import portfolio.PortfolioCell;
import portfolio.PortfolioSection;

public class ChannelFragment extends Fragment implements VerticalTable.CellFactory {
	/**
	 * One callback per video kind; openVideo picks the callback by matching the item's owner
	 * string.
	 */
	public interface ChannelListener {
		public void openAct(ActivityItem item);
		public void openSpeak(ActivityItem item);
		public void openTell(ActivityItem item);
	}

	VerticalTable videoTable;
	TextView messageLabel;
	LinearLayout filterBar;
	/**
	 * Backs the table; it is replaced with a new list on every filter change, and its identity
	 * lets a finished load detect that it is stale.
	 */
	ArrayList<ActivityItem> videos;
	View menuView;

	/**
	 * Set in onAttach only when the activity implements ChannelListener.
	 */
	WeakReference<ChannelListener> listener;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment ChannelFragment.
	 */
	public static ChannelFragment newInstance(String param1, String param2) {
		ChannelFragment fragment = new ChannelFragment();
		Bundle args = new Bundle();
		args.putString("param1", param1);
		args.putString("param2", param2);
		fragment.setArguments(args);
		return fragment;
	}

	public ChannelFragment() {
		// Required empty public constructor
	}

	private void populateFilters() {
		filterBar.removeAllViews();

		// Button order must match the switch in selectFilter: 0 all, 1 mine, 2 favourite, then
		// sections from index 3.
		ArrayList<String> filters = new ArrayList<>();
		filters.add(getString(R.string.all_video));
		filters.add(getString(R.string.my_video));
		filters.add(getString(R.string.favorite_video));

		for (PortfolioSection section : UserSession.getInstance().sections) {
			filters.add(getString(R.string.video_from, section.name));
		}

		for (String filter : filters) {
			FontedButton filterButton = new FontedButton(getActivity());
			filterButton.setText(filter);
			filterButton.setTextColor(Color.WHITE);
			filterButton.setTextSize(20);
			filterButton.setBackgroundColor(Color.TRANSPARENT);
			filterBar.addView(filterButton);

			// These are the LinearLayout params supplied by the addView call just above.
			LinearLayout.LayoutParams btlp = (LinearLayout.LayoutParams) filterButton.getLayoutParams();
			btlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			btlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

			filterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The filter index is the button's position in the bar, so the bar must hold
					// only these buttons, in this order.
					selectFilter(filterBar.indexOfChild(v));
				}
			});
		}
	}

	private void selectFilter(int index) {
		// Select the filter
		for (int i = 0; i < filterBar.getChildCount(); i++) {
			Button button = (Button) filterBar.getChildAt(i);
			button.setBackgroundColor(i == index? Color.argb(255, 64, 64, 64) : Color.TRANSPARENT);
			button.setTextColor(i == index? Color.WHITE : Color.BLACK);
		}

		// Filter videos
		videos = new ArrayList<>();
		// shown keeps a reference to the fresh list just assigned to videos. If another filter is
		// chosen before this load finishes, videos will point to a newer list and onPostExecute
		// discards this result.
		final ArrayList<ActivityItem> shown = videos, found = new ArrayList<>();
		videoTable.clearViews();
		String filter;
		switch (index) {
			case 0: filter = "all"; break;
			case 1: filter = "mine"; break;
			case 2: filter = "favourite"; break;
			default:
				// Example: index 5 maps to sections.get(2), giving "classes/" followed by that
				// section's id.
				filter = "classes/"+UserSession.getInstance().sections.get(index-3).id;
		}

		messageLabel.setText(R.string.loading_video);
		(new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				String filter = params[0];
				String result = HttpHelper.httpGet(PathUtils.resolvePath(StorageUtils.serverUrl,
						"api/v3/feeds/"+filter), UserSession.authHeaders());
				// A null response, and any exception during parsing, leave the list empty, so one
				// bad item drops the whole feed.
				if (result == null) {
					found.clear();
				} else {
					try {
						JSONObject json = new JSONObject(result);
						JSONArray items = json.optJSONArray("results");
						if (items != null) {
							// A new formatter is made per task, and the "when" text is read as
							// UTC.
							SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
							dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
							for (int i = 0; i < items.length(); i++) {
								JSONObject video = items.optJSONObject(i);

								ActivityItem item = new ActivityItem();
								// Feed values are kept under different names: title holds the
								// thumb string, level holds the comment count and, below, score
								// holds the project id.
								item.activityId = video.optInt("video");
								item.title = video.optString("thumb");
								item.date = dateFormatter.parse(video.optString("when"));
								item.level = video.optInt("comment_count");

								JSONObject project = video.optJSONObject("project");
								item.score = project.optInt("id");

								ArrayList<String> tags = new ArrayList<>();
								JSONArray members = project.optJSONArray("members");
								// Members are de-duplicated in first-seen order, so ["a","b","a"]
								// becomes ["a","b"]; when there are no members, owner_name (or "")
								// is used instead.
								for (int j = 0; j < members.length(); j++) {
									String member = members.optString(j);
									if (!tags.contains(member)) {
										tags.add(member);
									}
								}
								if (tags.size() == 0) {
									tags.add(project.optString("owner_name", ""));
								}
								item.tags = tags;

								String name = project.optString("name");
								// The kind comes from the project name: " - Speak" gives Speak, "
								// - Tell" items are skipped, and anything else is Act.
								if (name.contains(" - Speak")) {
									item.owner = "Speak";
								} else if (name.contains(" - Tell")) {
									continue;
								} else {
									item.owner = "Act";
								}

								found.add(item);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						found.clear();
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// Identity check against the list captured when this load began.
				if (videos != shown) {
					return; // another filter was chosen while this one loaded
				}
				videos = found;
				messageLabel.setText(videos.size()>0? "" : "No video available.");
				// Sizing is posted so the table has its width. Example: a width of 1000 gives
				// items 220 wide and 330 tall, four per row.
				videoTable.post(new Runnable() {
					@Override
					public void run() {
						videoTable.columnCount = 4;
						videoTable.itemWidth = videoTable.getWidth()*22/100;
						videoTable.itemHeight = 6*videoTable.itemWidth/4;
						videoTable.itemCount = videos.size();
						videoTable.relayout();
					}
				});
			}
		}).execute(filter);
	}

	@Override
	public View create(int i, View view, ViewGroup parent) {
		// Recycled views are reused as they are; only newly inflated cells get the click listener.
		if (view == null && getActivity() != null) {
			view = getActivity().getLayoutInflater().inflate(com.ETLlearning.ETLPlays.R.layout.cell_video, parent, false);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is looked up at click time, so a recycled view opens whichever
					// item it currently shows.
					int pos = videoTable.indexOfView(v);
					if (0 <= pos && pos < videos.size()) {
						openVideo(videos.get(pos));
					}
				}
			});
		}

		// Indices past the loaded list leave the view unfilled.
		if (i < videos.size()) {
			ActivityItem item = videos.get(i);
			if (view instanceof PortfolioCell) {
				((PortfolioCell) view).setContent(item);
			}
		}

		return view;
	}

	void openVideo(ActivityItem item) {
		Log.d("ASS", "Open "+item.activityId);
		if (listener.get() != null) {
			// Owner strings must match the ones set during parsing exactly.
			if (item.owner.equals("Act")) {
				listener.get().openAct(item);
			} else if (item.owner.equals("Speak")) {
				listener.get().openSpeak(item);
			} else if (item.owner.equals("Tell")) {
				listener.get().openTell(item);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ChannelListener) {
			listener = new WeakReference<>((ChannelListener) activity);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(com.ETLlearning.ETLPlays.R.layout.fragment_channel, container, false);
		videoTable = (VerticalTable) view.findViewById(com.ETLlearning.ETLPlays.R.id.channel_table_video);
		videoTable.setDelegate(this);
		messageLabel = (TextView) view.findViewById(com.ETLlearning.ETLPlays.R.id.channel_label_message);
		filterBar = (LinearLayout) view.findViewById(com.ETLlearning.ETLPlays.R.id.channel_view_filters);
		menuView = view.findViewById(com.ETLlearning.ETLPlays.R.id.channel_view_menu);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		((MainActivity) getActivity()).setPanels(null, menuView, null);
		// Filters are rebuilt on every start so they follow the current sections.
		populateFilters();
		selectFilter(0);
	}

}
