/*
 * Counts down 3, 2, 1 and notifies a CountdownListener activity when the count reaches zero.
 * onStart sets the label to 3 and schedules tick one second later. Each tick parses the label,
 * decrements it and reschedules itself until zero, while onStop cancels anything pending. The
 * label text is the only counter state.
 */
package fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;

import java.lang.ref.WeakReference;

public class CountdownFragment extends Fragment {
	public interface CountdownListener {
		public void onCountdownFinished();
	}

	private WeakReference<CountdownListener> listener;
	TextView countdownLabel;
	/**
	 * Every tick is posted through this handler, so one call in onStop can cancel them all.
	 */
	Handler handler = new Handler();

	public static CountdownFragment newInstance() {
		return new CountdownFragment();
	}

	public CountdownFragment() {
		// Required empty public constructor
	}

	private void tick() {
		// The shown text is the counter: starting from "3", ticks show 2, 1 and then 0 at about
		// one-second intervals.
		int seconds = Integer.parseInt(countdownLabel.getText().toString());
		--seconds;
		countdownLabel.setText(String.valueOf(seconds));

		if (seconds == 0) {
			// The listener is null when the activity does not implement CountdownListener and
			// after detach.
			if (listener != null && listener.get() != null) {
				listener.get().onCountdownFinished();
			}
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					tick();
				}
			}, 1000);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof CountdownListener) {
			listener = new WeakReference<>((CountdownListener) activity);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		listener = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_countdown, container, false);
		countdownLabel = (TextView) view.findViewById(R.id.countdown_label_second);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		countdownLabel.setText("3");

		// Start the countdown
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				tick();
			}
		}, 1000);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears pending ticks so none run after stop; the next onStart restarts from 3.
		handler.removeCallbacksAndMessages(null);
	}
}
