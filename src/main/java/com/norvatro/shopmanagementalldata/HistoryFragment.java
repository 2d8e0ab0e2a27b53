/*
 * Shows the service history of one vehicle as a list that can be filtered by a search text. The
 * vehicle ID comes from the hosting activity's intent, and the search text is read from the search
 * box on the UI thread before each load starts. FillHistoryTask fills a new list in the background
 * from a SQL string resource formatted with both values, then on the UI thread swaps it in and
 * binds a fresh HistoryItemAdapter. The search menu item reveals the search bar, the keyboard's
 * search action reloads, and the close button clears the text and reloads. Tapping a row opens a
 * detail activity, or a web link, chosen by the row's part_labor code.
 */
package com.norvatro.shopmanagementalldata;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment {

    /**
     * The list currently bound to the ListView; the item click handler indexes into it by row
     * position, so it must hold the same items in the same order as the adapter's array.
     */
    List<HistoryItem> HistoryItemList;
    /**
     * Filled by the background task on each load; null after a failed load tells onPostExecute to
     * keep the old list and show an error.
     */
    List<HistoryItem> HistoryItemListTemp;
    /**
     * Read once in onCreateView and used as the first format argument of the history query.
     */
    String VehicleID;
    private ListView list;
	private RelativeLayout HistorySearchLayout;
	private EditText HistorySearchEditText;
	private ImageButton HistorySearchExitImageButton;
    /**
     * Holds the last value passed to setUserVisibleHint.
     */
    private Boolean IsFragmentVisible = false;
    /**
     * Snapshot of the search box text, taken in FillHistory so the background task reads a plain
     * string and not the view.
     */
    private String SearchText = "";

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(rootView, font);

        // getExtras returns null when the launching intent has no extras, so the host activity
        // must be started with a VehicleID extra or this line throws.
        VehicleID = getActivity().getIntent().getExtras().getString("VehicleID");
		HistoryItemList = new ArrayList<HistoryItem>();
        HistorySearchLayout = (RelativeLayout) rootView.findViewById(R.id.HistorySearchLayout);
        HistorySearchEditText = (EditText) rootView.findViewById(R.id.HistorySearchEditText);
        HistorySearchExitImageButton = (ImageButton) rootView.findViewById(R.id.HistorySearchExitImageButton);
        HistorySearchEditText.setOnEditorActionListener(new HistoryFragment.EditAction());
        HistorySearchExitImageButton.setOnClickListener(new HistoryFragment.ButtonClick());
		// Must run after the views above are found, because FillHistory reads the search box; on
		// first creation the box is empty, so the full history loads.
		FillHistory();

		return rootView;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// invoked.
		setHasOptionsMenu(true);
        // Keeps this instance and its fields across configuration changes; onCreateView still runs
        // again and starts a new load.
        setRetainInstance(true);
	}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        IsFragmentVisible = isVisibleToUser;
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.history, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case R.id.menu_history_search:
			// Only shows the bar, focuses it and forces the keyboard open; the query runs later,
			// from the keyboard's search action.
			HistorySearchLayout.setVisibility(View.VISIBLE);
			HistorySearchEditText.requestFocus();
			InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

    class EditAction implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean Handled = false;
            // Only the search action triggers a reload; any other action returns false so the
            // editor's default handling goes on.
            if(actionId==EditorInfo.IME_ACTION_SEARCH)
            {
                InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, 0);
                FillHistory();
                Handled = true;
            }
            return Handled;
        }
    }

    class ButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The listener only reacts to the close button.
            if (v == HistorySearchExitImageButton) {
                CloseClearSearch(true);
            }
        }
    }

    private void FillHistory()
    {
        SearchText = HistorySearchEditText.getText().toString();
        FillHistoryTask fill = new FillHistoryTask();
        // doInBackground returns params[1], so the array needs at least two elements.
        fill.execute(new String[] {"", ""});
    }

    /**
     * With ReloadHistory true, the reload runs after the text is cleared, so it fetches the
     * unfiltered history.
     */
    private void CloseClearSearch(boolean ReloadHistory) {
        HistorySearchLayout.setVisibility(View.GONE);
        HistorySearchEditText.setText("");
        HistorySearchEditText.clearFocus();

        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(HistorySearchEditText.getWindowToken(), 0);
        if (ReloadHistory) {
            FillHistory();
        }
    }

    private class FillHistoryTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                // A new list is made on each run, so a load never appends to the list that is
                // bound now.
                HistoryItemListTemp = new ArrayList<HistoryItem>();
                SQLConnection sql = new SQLConnection(getActivity());
                String selSQL = (getResources().getString(R.string.sql_select_history));
                // Escape single quotes so the search text stays a literal inside the query
                selSQL = String.format(selSQL, VehicleID, SearchText.replace("'", "''"));
                // Any exception from the connection, the query or a column read skips the rest of
                // the loop and lands in the catch below.
                ResultSet results = sql.Fill(selSQL);
                while (results.next()) {
                    HistoryItem item = new HistoryItem();
                    item.PostedDate = results.getString("PostedDate");
                    item.IsJobHeader = results.getBoolean("IsJobHeader");
                    item.Title = results.getString("Title");
                    item.Description = results.getString("Description");
                    item.Category = results.getString("Category");
                    item.Technician = results.getString("Technician");
                    item.LineItemID = results.getString("ID");
                    item.part_labor = results.getString("part_labor");
                    item.ImageCount = results.getInt("ImageCount");
                    item.IsIncluded = results.getBoolean("IsIncluded");
                    // Maps the numeric line code to a label for display, e.g. part_labor "4" gives
                    // "SUBLET"; codes other than 0, 1, 4, 5 and 6 leave Type empty. A null code
                    // throws and fails the whole load.
                    item.Type = "";
                    if (item.part_labor.equals("0")) { item.Type = "PART"; }
                    else if (item.part_labor.equals("1")) { item.Type = "LABOR"; }
                    else if (item.part_labor.equals("4")) { item.Type = "SUBLET"; }
                    else if (item.part_labor.equals("5")) { item.Type = "NOTE"; }
                    else if (item.part_labor.equals("6")) { item.Type = "MISC"; }
                    HistoryItemListTemp.add(item);
                }
            } catch (Exception e) {
                HistoryItemListTemp = null;
            }
            String ReturnVal = params[1];
            return ReturnVal;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the UI thread, so replacing HistoryItemList here cannot overlap with the
            // click handler reading it.
            if (HistoryItemListTemp != null) {
                HistoryItemList =HistoryItemListTemp;
                // getActivity is null once the fragment is detached; the new list is then kept but
                // not shown.
                if (getActivity() != null) {
                    final HistoryItemAdapter adapter = new HistoryItemAdapter(getActivity(), R.layout.listview_item_history, HistoryItemList.toArray(new HistoryItem[HistoryItemList.size()]));
                    // Looked up through the activity's views rather than this fragment's root
                    // view; when the list isn't found, nothing is bound.
                    list = (ListView) getActivity().findViewById(R.id.HistoryList);
                    if (list != null) {
                        list.setAdapter(adapter);
                        list.setItemsCanFocus(false);
                        list.setClickable(true);
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Ignores taps on positions past the end of the current list.
                                if (HistoryItemList.size() - 1 >= position) {
                                    Bundle bundle = new Bundle();

                                    bundle.putString("LineItemID", HistoryItemList.get(position).LineItemID);

                                    // Every detail screen opened from history gets IsEditable
                                    // false.
                                    bundle.putBoolean("IsEditable", false);
                                    String part_labor = HistoryItemList.get(position).part_labor;

                                    if (part_labor.equals("0")) {
                                        Intent intent = new Intent(getActivity(), PartActivity.class);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    } else if (part_labor.equals("1") || part_labor.equals("6")) {
                                        Intent intent = new Intent(getActivity(), LaborActivity.class);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    } else if (part_labor.equals("4")) {
                                        Intent intent = new Intent(getActivity(), SubletActivity.class);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    } else if (part_labor.equals("5")) {
                                        // A note whose text contains the inspection report label
                                        // followed by an http link opens that link in a browser
                                        // instead of NoteActivity; the case-insensitive replaceAll
                                        // strips every occurrence of the label and leaves the link
                                        // text as the URL.
                                        if (HistoryItemList.get(position).Description.toLowerCase().contains("multipoint inspection report: http")) {
                                            String url = HistoryItemList.get(position).Description.replaceAll("(?i)multipoint inspection report: ", "");
                                            Uri uri = Uri.parse(url);
                                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                        } else {
                                            Intent intent = new Intent(getActivity(), NoteActivity.class);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            } else if (getActivity() != null) {
                // Shown only when the load threw; an empty result binds an empty list with no
                // message.
                Toast.makeText(getActivity(), "There was a problem getting the history.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
