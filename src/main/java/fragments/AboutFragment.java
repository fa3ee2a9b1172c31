/*
 * Shows an about screen: onCreateView inflates the about layout, sets its name label to the app
 * name string, and sets its version label to "Version " plus the versionName the package manager
 * reports for this app's own package.
 */
package fragments;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;

public class AboutFragment extends Fragment {

	public static AboutFragment newInstance(String param1, String param2) {
		AboutFragment fragment = new AboutFragment();
		Bundle args = new Bundle();
		args.putString("param1", param1);
		args.putString("param2", param2);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Kept public and without parameters so the framework can recreate the fragment; newInstance
	 * passes values through the arguments bundle instead.
	 */
	public AboutFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		((TextView) view.findViewById(R.id.about_label_name)).setText(R.string.app_name);

		// Starts empty so that, if the package lookup fails, the label still reads "Version " with
		// nothing after it rather than showing "null".
		String version = "";
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) view.findViewById(R.id.about_label_version)).setText("Version " + version);
		return view;
	}
}
