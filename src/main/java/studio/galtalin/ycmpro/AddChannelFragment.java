/*
 * Shows the add-channel panel: a search field with a search button, and an import button, all
 * forwarding to the AddChannelCallback set by the host. The button path checks the network first,
 * trims the typed query, hides the soft keyboard and passes the query to submitSearch.
 * submitSearch hands the query on only while a listener is set.
 */
package studio.galtalin.ycmpro;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import studio.galtalin.ycmpro.util.ChannelUtils;
import studio.galtalin.ycmpro.util.Logger;
import studio.galtalin.ycmpro.view.SearchEditorListener;

public class AddChannelFragment extends BaseFragment implements
		SearchEditorListener.SearchCallback {

	protected View rootView;
	private View importButton;
	private View searchButton;

	protected AutoCompleteTextView searchInput;

	private AddChannelCallback listener;

	public interface AddChannelCallback {
		void onChannelSearch(String query);
		void onImportCsv();
	}

	/**
	 * Looks up and wires the panel's views; onCreateView calls it on each fresh inflation, so the
	 * fields always point at the current layout.
	 */
	private void initViews(View rootView) {
		searchInput = (AutoCompleteTextView) rootView.findViewById(R.id.search_channel_by_name);
		// The editor listener receives this fragment as its SearchCallback.
		searchInput.setOnEditorActionListener(new SearchEditorListener(this));

		searchButton = rootView.findViewById(R.id.add_channel_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When offline, a toast is shown and the typed text is never read.
				if(!ChannelUtils.isNetworkAvailable(getContext())) {
					Toast.makeText(getContext(),getString(R.string.no_internet),Toast.LENGTH_SHORT).show();
					return;
				}
				String query = searchInput.getText().toString().trim();

				// A blank query is ignored and the keyboard stays open, e.g. "  " trims to "".
				if (!query.isEmpty()) {
					InputMethodManager imm = ((InputMethodManager) v.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE));
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					submitSearch(query);
				}
			}
		});

		importButton = rootView.findViewById(R.id.import_csv);
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Called without a null check, so setListener must run before this button can be
				// pressed.
				listener.onImportCsv();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_add_channel, container, false);
		initViews(rootView);
		Logger.log(tag,"onCreateView");
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Logger.log(tag,"onViewCreated");
		super.onViewCreated(view, savedInstanceState);
	}

	public void setListener(AddChannelCallback listener) {
		this.listener = listener;
	}

	@Override
	public void submitSearch(String query) {
		// With no listener the query is dropped silently.
		if(listener!=null)
			listener.onChannelSearch(query);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.log(tag,"onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		Logger.log(tag,"onResume");
		super.onResume();
	}
}
