/*
 * Searches for channels matching the keyword passed in the arguments and shows the results in a
 * list that loads more pages as the user scrolls. onCreate reads the keyword, onViewCreated sends
 * the first search, and the scroll listener sends each later one with the token saved from the
 * previous response. The loading flag is shared by the scroll listener and the callback. It
 * chooses between the full progress display with a new adapter and the inline progress bar with
 * appended results. Selecting a channel and pressing back are passed on to the
 * ChannelSearchListener.
 */
package studio.galtalin.ycmpro;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import studio.galtalin.ycmpro.model.entity.Channel;
import studio.galtalin.ycmpro.util.ChannelUtils;
import studio.galtalin.ycmpro.util.Logger;
import studio.galtalin.ycmpro.view.ChannelSearchAdapter;
import studio.galtalin.ycmpro.view.EndlessScrollListener;
import studio.galtalin.ycmpro.view.OnItemClickListener;
import studio.galtalin.ycmpro.youtube.Callback;
import studio.galtalin.ycmpro.youtube.PageInfo;
import studio.galtalin.ycmpro.youtube.api.ChannelApi;
import studio.galtalin.ycmpro.youtube.model.ChannelError;
import studio.galtalin.ycmpro.youtube.model.ChannelInfo;

public class ChannelSearchFragment extends BaseFragment implements Toggleable, OnItemClickListener {

    private ChannelSearchListener listener;
    protected View rootView;
    private String keyword;
    private TextView emptyText;
    private RecyclerView channelList;
    private ProgressBar progressBar;
    /**
     * False for the first search and set true by the first scroll load that has a token; only
     * onViewCreated clears it, so every later response is appended.
     */
    private boolean loading;
    private String nextPageToken;
    private ChannelSearchAdapter adapter;


    Callback<List<ChannelInfo>> callback = new Callback<List<ChannelInfo>>() {

        @Override
        public void onStart() {
            if (loading) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                showProgress("Searching ...", false);
            }
        }

        @Override
        public void onSuccess(List<ChannelInfo> channelInfos, PageInfo pageInfo) {
            // Stored before the results are shown so that the next scroll load continues from this
            // page.
            nextPageToken = pageInfo.getNextPageToken();
            if (loading) {
                progressBar.setVisibility(View.GONE);
            } else {
                hideProgress();
            }
            showChannels(channelInfos);
        }

        @Override
        public void onError(String errorMsg) {
            if (loading) {
                progressBar.setVisibility(View.GONE);
            } else {
                hideProgress();
            }
            // The toast uses the root view's context, and String.valueOf shows a null message as
            // "null".
            Toast.makeText(rootView.getContext(), String.valueOf(errorMsg), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onChannelInfo(ChannelInfo channel) {

        }

        @Override
        public void onChannelError(ChannelError channelError) {

        }
    };


    private void showChannels(List<ChannelInfo> items) {

        // A null or empty first page shows the empty text; later pages leave it. The list is still
        // passed on to the adapter.
        if (!loading)
            emptyText.setVisibility(items != null && items.size() > 0 ? View.GONE : View.VISIBLE);

        if (!loading) {
            // The first page creates a new adapter and sets it on the list, replacing whatever
            // results were there before.
            adapter = new ChannelSearchAdapter(this);
            adapter.setItems(items);

            channelList.setAdapter(adapter);
        } else {
            // Later pages are appended to the adapter built for the first page.
            adapter.addItems(items);
        }
    }


    public static ChannelSearchFragment newInstance(String searchKeyWord) {
        Bundle args = new Bundle();
        ChannelSearchFragment fragment = new ChannelSearchFragment();
        // This key must match the one read in onCreate.
        args.putString("channel_list", searchKeyWord);
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(View rootView) {
        channelList = (RecyclerView) rootView.findViewById(R.id.list_channel);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        channelList.setLayoutManager(lm);
        emptyText = (TextView) rootView.findViewById(R.id.list_search_text);
        channelList.addOnScrollListener(new EndlessScrollListener(lm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                Logger.log(tag, "onLoadMore() called with: page = [" + page + "], totalItemsCount = [" + totalItemsCount + "], nextPageToken = [" + nextPageToken + "]");

                // When no token is left, the bar and loading stay as they are, and search only
                // shows the end-of-list toast.
                if (nextPageToken != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    loading = true;
                }

                search(nextPageToken);
            }
        });
    }

    private void search(String pageToken) {
        // A null token means the previous response had no next page.
        if (pageToken == null) {
            Toast.makeText(getContext(), "End of the list", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ChannelUtils.isNetworkAvailable(getContext())) {

            Logger.log(tag, "startSearch() : " + keyword);
            // Runs even when keyword is null or empty, since onCreate only logs that case.
            ChannelApi.searchChannels(keyword, pageToken, callback);
        } else {
            Toast.makeText(getContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_channel, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset here as well as in onCreate, so a newly created view starts again from the first
        // page.
        nextPageToken = "";
        loading = false;
        search(nextPageToken);
    }

    @Override
    public void onItemClick(View itemView, Object item) {
        // Only Channel items reach the listener; any other item type is ignored.
        if (listener != null && item instanceof Channel) {
            listener.onChannelSelected((Channel) item);
        }

    }


    public void setListener(ChannelSearchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are read directly, so the fragment needs to be created through
        // newInstance, which sets them.
        keyword = getArguments().getString("channel_list");
        nextPageToken = "";

        if (keyword == null || keyword.isEmpty()) {
            Logger.log(tag, "keyword is null or empty");
        }
    }

    // Back navigation: returns true when the listener handled it.
    @Override
    public boolean onBackPressed() {
        if (listener != null) {
            listener.onSearchDone();
            return true;
        } else {
            return false;
        }
    }


    public interface ChannelSearchListener {
        void onChannelSelected(Channel channel);

        void onSearchDone();
    }


}
