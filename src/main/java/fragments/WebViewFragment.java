/*
 * Shows one URL in a WebView, with a title in a menu label drawn in a given text color.
 * newInstance stores the URL, title and color both in fields and in the arguments bundle, and
 * onCreate reloads the fields from the arguments, so they survive the fragment being recreated.
 * Each onStart registers the label with MainActivity, blanks the page, enables JavaScript and
 * cookies, and loads the URL with the session's auth headers.
 */
package fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ETLlearning.ETLPlays.R;
import com.beltato.moooplus.MainActivity;
import com.beltato.moooplus.UserSession;

/**
 * A fragment using a WebView to render some url.
 */
public class WebViewFragment extends Fragment {

	String url;
	String title;
	int textColor;
	WebView webView;
	TextView menuView;

	public WebViewFragment() {
	}

	public static WebViewFragment newInstance(String url, String title, int textColor) {
		WebViewFragment fragment = new WebViewFragment();
		fragment.url = url;
		fragment.title = title;
		fragment.textColor = textColor;

		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("title", title);
		args.putInt("textColor", textColor);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fields are restored from the arguments, because a recreated fragment is built
		// through the empty constructor and not through newInstance.
		url = getArguments().getString("url");
		title = getArguments().getString("title");
		textColor = getArguments().getInt("textColor");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.fragment_webview, container, false);
		webView = (WebView)root.findViewById(R.id.web_view_webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Keeps link navigation inside this web view instead of handing it to another app.
				view.loadUrl(url);
				return false;
			}
		});
		menuView = (TextView) root.findViewById(R.id.web_view_menu);
		return root;
	}

	@Override
	public void onDestroyView() {
		Log.d("ASS", "On destroy view!");
		// The reference is dropped with the view. onStart uses the new one bound by the next
		// onCreateView.
		webView = null;
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Passes menuView as the middle argument and null for the other two.
		MainActivity.instance.setPanels(null, menuView, null);
		menuView.setText(title);
		menuView.setTextColor(textColor);

		// Loads about:blank first so the old page is cleared before the authenticated load.
		webView.loadUrl("about:blank");
		webView.getSettings().setJavaScriptEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		webView.loadUrl(url, UserSession.authHeaders());
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
