/*
 * Runs an image search screen: typed text is debounced, sent as a Google Custom Search image
 * query, and the results are shown as tiles in a grid. A text change schedules MyTimerTask, which
 * shows the progress dialog and calls onImageSearch(1) on the UI thread. onImageSearch builds the
 * URL and starts DownloadTask, which fetches the body and hands it to ParserTask, which parses it
 * and adds the results to the adapter. Scrolling to the end of the grid requests further pages,
 * and tapping a tile passes its full URL to Constantdata.POST_PHOTO_NEW_ACTIVITY and closes the
 * screen.
 */
package com.tordenor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordenor.app.Share;
import com.tordenor.image_search.EndlessScrollListener;
import com.tordenor.image_search.ImageFilter;
import com.tordenor.image_search.ImageResult;
import com.tordenor.image_search.ImageResultArrayAdapter;
import com.tordenor.service.UserFunctions;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.SharedPref;
import com.tordenor.utility.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleImages extends Activity {
	/**
	 * Activity Layout Components initialization
	 * */
	ImageView tvCancel, backArrow,btnClick;
	ImageView searchIcon;
	TextView txtGotit;
	EditText etSearch;
	GridView gridView;
	RelativeLayout webLayout,searchRelative;
	public LinearLayout searchLayout;
	/**
	 * End activity components
	 */

	/**
	 * Global variable initialization
	 * */
	String query;
	/**
	 * onImageSearch appends every query parameter, starting with q, after the trailing "?".
	 */
	private final static String API_BASE_URL = "https://www.googleapis.com/customsearch/v1?";
	private final static String CX_KEY = "YOUR_CX_KEY";
	/**
	 * Static and reloaded from SharedPref on each onCreate, falling back to an empty string when
	 * nothing is stored.
	 */
	private static String API_KEY = "";
	/**
	 * Limits scroll paging to ten requests of ten results each, so start indices run from 1
	 * through 91.
	 */
	private static int MAX_PAGE = 10;
	/**
	 * One-based index of the first result of the latest request; 1 marks a new search, so the old
	 * tiles are cleared.
	 */
	int startPage = 1;
	ArrayList<ImageResult> imageResults;
	ImageResultArrayAdapter imageAdapter;
	SharedPreferences pref;
	ImageFilter imageFilter = new ImageFilter();
	/**
	 * True once the intro panel has been dismissed, read from the "webImage" preference.
	 */
	Boolean flag = false;
	/**
	 * Replaced on every text change so that only the last keystroke's task survives.
	 */
	Timer timer;
	MyTimerTask myTimerTask;
	private ProgressDialog mProgressDialog;

	/**
	 * End global variables
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_image);

		// Lifts StrictMode thread checks, so disk or network calls made on the UI thread are not
		// reported.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		mProgressDialog = new ProgressDialog(GoogleImages.this);
		// Not cancelable by the user; it is closed in ParserTask.onPostExecute or in
		// onImageSearch's empty-query and no-network branches.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Please wait...");

		// Must run before setListener, which attaches listeners to the views looked up here.
		setContent();

		setListener();

		// Mode 0 is MODE_PRIVATE, so these preferences belong to this activity alone.
		pref = getPreferences(0);
		API_KEY = SharedPref.getStringFromPref(this, Share.APIKEY, "");

		try {
			flag = pref.getBoolean("webImage", false);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The intro panel stays visible until the "got it" tap stores webImage as true.
		if (flag == false) {
			btnClick.setVisibility(View.VISIBLE);
			webLayout.setVisibility(View.VISIBLE);
		}

	}

	private void setListener() {

		// Expands the search bar to full width and shows the cancel button; returning true
		// consumes the touch.
		etSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				Utility.showSoftKeyboard(v);
				tvCancel.setVisibility(View.VISIBLE);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				etSearch.setCursorVisible(true);
				searchLayout.setLayoutParams(params);
				etSearch.requestFocus();
				etSearch.setHint("Search");

				return true;
			}
		});

		searchRelative.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// focus the search edit text
				etSearch.requestFocus();
				// show the key board
				Utility.showSoftKeyboard(etSearch);

				// make the cursor visible
				etSearch.setCursorVisible(true);

				// show the cancel button
				tvCancel.setVisibility(View.VISIBLE);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				// enable the focus for the edit text
				etSearch.setFocusable(true);

				// set the width of the Linear layout
				searchLayout.setLayoutParams(params);

				// set the hint of the edit text
				etSearch.setHint("Search");

				// show the cancel
				tvCancel.setVisibility(View.VISIBLE);
				return true;
			}
		});

		txtGotit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webLayout.setVisibility(View.GONE);
				btnClick.setVisibility(View.GONE);
				// Persisting the flag means later launches skip the intro panel.
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("webImage", true);
				editor.commit();
			}
		});

		backArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Collapses the bar back to a centered wrap-content layout and clears the text; the
		// resulting text change schedules a timer, but MyTimerTask ignores empty text.
		tvCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utility.hideKeyBoard(GoogleImages.this);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// -1 is RelativeLayout.TRUE, which switches the centering rule on.
				params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
				params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
				searchLayout.setLayoutParams(params);

				tvCancel.setVisibility(View.INVISIBLE);
				etSearch.setCursorVisible(false);
				etSearch.getText().clear();
			}
		});

		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Debounce: quickly typing "cat" schedules three timers, the first two are
				// cancelled, and a search starts one second after the last key plus the 500 ms
				// delay in MyTimerTask.
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				myTimerTask = new MyTimerTask();
				timer.schedule(myTimerTask, 1000);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position indexes imageResults, the list handed to the adapter when it was
				// built.
				ImageResult imageResult = imageResults.get(position);

				try {
					// Any failure here is only logged; the activity closes either way.
					Constantdata.POST_PHOTO_NEW_ACTIVITY.setCropValue(imageResult
							.getFullUrl());
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();

			}
		});

		gridView.setOnScrollListener(new EndlessScrollListener() {

			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// Converts the listener's page number into a start index: page 2 gives 11 and page
				// 10 gives 91, while later pages are ignored.
				if (page <= MAX_PAGE) {
					onImageSearch((page - 1) * 10 + 1);
				}
			}
		});

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int deviceWidth = metrics.widthPixels;
		int deviceHeight = metrics.heightPixels;

		// Fits four tiles across: on a 1080-pixel-wide screen each tile is 270 pixels minus the
		// medium margin.
		int tilesize = (deviceWidth / 4)
				- getResources().getDimensionPixelSize(
						R.dimen.margin_common_medium_x);

		imageResults = new ArrayList<ImageResult>();

		imageAdapter = new ImageResultArrayAdapter(GoogleImages.this,
				imageResults, tilesize);

		gridView.setAdapter(imageAdapter);
	}

	/**
	 * 
	 * @return true if wifi or internet is connected or else returns false
	 */
	public Boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(GoogleImages.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
		// A network that is still connecting also counts as available.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	/**
	 * hides the soft key board
	 */
	public static void hideSoftKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) view
				.getContext().getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 
	 * @param f
	 *            - filter object
	 * @return filter should be added to the url.
	 */
	public String getFilterUrl(ImageFilter f) {
		// Builds extra query parameters, skipping null values, "Any" and an empty site; color
		// "red", size "Any", type null and site "" give "&imgDominantColor=red".
		String filterUrl = "";

		if (f.getColor() != null && !f.getColor().equals("Any")) {
			filterUrl = filterUrl + "&imgDominantColor=" + f.getColor();
		}
		if (f.getSize() != null && !f.getSize().equals("Any")) {
			filterUrl = filterUrl + "&imgSize=" + f.getSize();
		}
		if (f.getType() != null && !f.getType().equals("Any")) {
			filterUrl = filterUrl + "&imgType=" + f.getType();
		}
		if (f.getSite() != null && !f.getSite().equals("")) {
			filterUrl = filterUrl + "&siteSearch=" + f.getSite();
		}
		return filterUrl;
	}

	/**
	 * 
	 * @param startPage
	 *            - index of the first result to load
	 */
	public void onImageSearch(int startPage) {
		if (isNetworkAvailable()) {
			// The text is read at call time, so scroll loads use whatever the field currently
			// holds.
			query = etSearch.getText().toString();
			this.startPage = startPage;
			// A fresh search empties the grid before the download, so scroll pages append and page
			// 1 replaces.
			if (this.startPage == 1) {
				imageAdapter.clear();
			}
			if (!query.equals("")) {
				try {
					// Example: query "red car" with start 11 gives
					// "q=red+car&start=11&cx=...&key=...&num=10&searchType=image".
					String url = API_BASE_URL + "q="
							+ URLEncoder.encode(query, "utf-8") + "&start="
							+ this.startPage + "&cx=" + CX_KEY + "&key="
							+ API_KEY + "&num=" + 10 + "&searchType=image";

					// Download and parsing run as two chained AsyncTasks, off the UI thread.
					DownloadTask downloadTask = new DownloadTask();
					downloadTask.execute(url);

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				mProgressDialog.cancel();
				Toast.makeText(GoogleImages.this, "INVALID DATA",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			mProgressDialog.cancel();
			Toast.makeText(GoogleImages.this, "No internet connection",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void setContent() {
		gridView = findViewById(R.id.gridLayout);
		tvCancel = findViewById(R.id.tvCancel);
		backArrow = findViewById(R.id.backArrow);
		searchIcon = findViewById(R.id.searchIcon);
		btnClick = findViewById(R.id.btnClick);
		etSearch = findViewById(R.id.etSearch);
		webLayout = findViewById(R.id.webLayout);
		txtGotit = findViewById(R.id.txtGotit);
		searchLayout = findViewById(R.id.searchLayout);
		searchRelative = findViewById(R.id.searchRelative);
	}

	/**
	 * 
	 * @param strUrl
	 * @return A String representation of imageUrl contents
	 * @throws IOException
	 */
	private String downloadUrl(String strUrl) throws IOException {
		// Any exception while connecting or reading is logged and yields an empty string; only
		// failures while closing are thrown. Lines are joined without separators.
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();
			iStream = urlConnection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					iStream));
			StringBuffer sb = new StringBuffer();
			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			data = sb.toString();
			br.close();
		} catch (Exception e) {
			Log.d("while downloading url", e.toString());
		} finally {
			if (iStream != null) {
				iStream.close();
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return data;
	}

	/**
	 * Parses on a background thread and returns null when the JSON or UserFunctions.parse fails.
	 */
	class ParserTask extends AsyncTask<String, Integer, JSONArray> {
		JSONObject jObject;

		@Override
		protected JSONArray doInBackground(String... jsonData) {
			JSONArray imageArray = null;
			UserFunctions userFunction = new UserFunctions();
			try {

				// An empty body from a failed download makes this constructor throw, so the result
				// is null.
				jObject = new JSONObject(jsonData[0]);

				// Start parsing data
				imageArray = userFunction.parse(jObject);

			} catch (Exception e) {
				Log.d("Exception", e.toString());
			}
			return imageArray;
		}

		@Override
		protected void onPostExecute(JSONArray jsonArray) {
			try {
				// The dialog is closed before results are added, whether or not parsing succeeded.
				mProgressDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// A null or malformed array throws here; the exception is caught and the grid
				// keeps its earlier tiles.
				imageAdapter.addAll(ImageResult.fromJSONArray(jsonArray));
			} catch (Exception e) 
			{
				e.printStackTrace();
			}

		}
	}

	private class DownloadTask extends AsyncTask<String, Integer, String> {

		String data = null;

		@Override
		protected String doInBackground(String... url) {
			try {
				data = downloadUrl(url[0]);

			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			// Started from onPostExecute, so the parse task is executed from the UI thread as
			// AsyncTask requires.
			ParserTask parserTask = new ParserTask();
			parserTask.execute(result);
		}
	}

	/**
	 * Runs on the Timer's own thread, so all view work is posted to the UI thread.
	 */
	class MyTimerTask extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				
				@SuppressWarnings("deprecation")
				public void run() {
					// Empty or whitespace-only text starts no search.
					if (etSearch.getText().toString().trim().equalsIgnoreCase("") == true) {
					} else {
						
						try {
							mProgressDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Waits 500 ms after showing the dialog, then hides the keyboard and
						// searches from the first result.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								Utility.hideKeyBoard(GoogleImages.this);
								onImageSearch(1);
							}
						}, 500);
					}
				}
			});
		}
	}
}
