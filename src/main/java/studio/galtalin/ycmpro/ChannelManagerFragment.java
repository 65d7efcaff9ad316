/*
 * Shows the stored channels in a filterable list with live, dead and total counters. onCreate
 * opens the channel store. onCreateView binds the views, builds the adapter and, through
 * loadChannels, requests info for each stored channel id; infoCallback then adds each answer with
 * deltas taken from the stored record. addChannels and addChannel add and save new channels,
 * onItemRemove deletes one from the store and the list, and tapping a counter view switches the
 * adapter filter. Clicks on live channels go to the host activity, which must implement
 * OnChannelClickListener.
 */
package studio.galtalin.ycmpro;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import studio.galtalin.ycmpro.model.db.ChannelData;
import studio.galtalin.ycmpro.model.entity.Channel;
import studio.galtalin.ycmpro.data.model.VideoItem;
import studio.galtalin.ycmpro.util.ChannelDatabase;
import studio.galtalin.ycmpro.util.Logger;
import studio.galtalin.ycmpro.youtube.Callback;
import studio.galtalin.ycmpro.youtube.PageInfo;
import studio.galtalin.ycmpro.youtube.api.ChannelApi;
import studio.galtalin.ycmpro.youtube.model.ChannelError;
import studio.galtalin.ycmpro.youtube.model.ChannelInfo;
import studio.galtalin.ycmpro.view.ChannelAdapter;
import studio.galtalin.ycmpro.view.OnItemActionListener;
import studio.galtalin.ycmpro.view.OnItemClickListener;

public class ChannelManagerFragment extends BaseFragment implements OnItemClickListener, OnItemActionListener {

    private static final String TAG = ChannelManagerFragment.class.getSimpleName();
    protected RecyclerView channelList;
    protected View rootView;
    private ChannelAdapter adapter;
    private ChannelManagerFragment.OnChannelClickListener channelClickListener;
    /**
     * Set to zero by loadChannels and otherwise changed only alongside adapter adds and removals.
     * Every path moves totalCount together with exactly one of the other two, so totalCount stays
     * liveCount plus deadCount.
     */
    int liveCount, deadCount, totalCount;
    private TextView liveCountView;
    private TextView deadCountView;
    private TextView totalCountView;
    private ChannelDatabase channelStore;

    /**
     * Maps the tapped counter to a filter, e.g. the dead counter gives filterChannels(false,
     * true). It then marks only the tapped view as selected.
     */
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.status_dead_channel_count:
                    filterChannels(false, true);
                    break;
                case R.id.status_live_channel_count:
                    filterChannels(true, false);
                    break;
                case R.id.status_total_channel_count:
                    filterChannels(false, false);
                    break;
            }
            liveCountView.setSelected(false);
            deadCountView.setSelected(false);
            totalCountView.setSelected(false);
            v.setSelected(true);
        }
    };

    /**
     * Turns the two flags into the adapter's filter keyword. Neither flag gives all, isLiveChannel
     * gives live (and wins if both are set), and otherwise it is dead. Does nothing when the
     * adapter has no filter.
     */
    private void filterChannels(boolean isLiveChannel, boolean isDeadChannel) {

        if (!isLiveChannel && !isDeadChannel) {
            if (adapter.getFilter() == null)
                return;
            adapter.getFilter().filter("all");
            return;
        }
        if (isLiveChannel) {
            if (adapter.getFilter() == null)
                return;
            adapter.getFilter().filter("live");
        } else {
            if (adapter.getFilter() == null)
                return;
            adapter.getFilter().filter("dead");
        }

    }

    /**
     * The counters are reset before any request is sent, because each successful response
     * increments them again. Results arrive one by one through infoCallback, so the list and
     * counts fill gradually, and a channel whose request fails is neither added nor counted.
     */
    private void loadChannels() {
        ArrayList<String> channels = channelStore.getChannels();
        deadCount = 0;
        liveCount = 0;
        totalCount = 0;
        for (String item : channels) {
            Logger.log(TAG, "onRequest: get info about a channel " + item);
            String channelName = channelStore.getChannelName(item);
            Log.d("devlog", "load data channel name :" + channelName);
            ChannelApi.getChannelInfo(item, channelName, infoCallback);
        }
    }

    /**
     * Handles responses for channels that are already stored; it reads the stored record but does
     * not write it.
     */
    Callback<ChannelInfo> infoCallback = new Callback<ChannelInfo>() {
        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(ChannelInfo result, PageInfo pageInfo) {
            Logger.log(TAG, "onSuccess: get info about a channel");
            // Responses are dropped while there is no adapter, which is why bindViews creates the
            // adapter before calling loadChannels.
            if (adapter == null)
                return;
            if (result != null && channelStore != null) {
                BigInteger deltaView = BigInteger.ZERO;
                BigInteger deltaSub = BigInteger.ZERO;
                ChannelData channelData = channelStore.getChannel(result.getId());
                // A -1 in either old count means there is no earlier snapshot, so both deltas stay
                // zero. Otherwise both numbers come from the stored record, not the fresh result:
                // stored views 1500 and old views 1200 give a view delta of 300. BigInteger keeps
                // large counts from overflowing and throws NumberFormatException on non-numeric
                // text.
                if (!channelData.getOldViewCount().equals("-1") && !channelData.getOldSubscriberCount().equals("-1")) {
                    deltaView = new BigInteger(channelData.getViewCount()).subtract(new BigInteger(channelData.getOldViewCount()));
                    deltaSub = new BigInteger(channelData.getSubscriberCount()).subtract(new BigInteger(channelData.getOldSubscriberCount()));
                }
                result.setViewDelta(deltaView);
                result.setSubscriberDelta(deltaSub);
                result.setUpdatedDate(channelData.getUpdatedDate());
                result.setAddedDate(channelData.getAddedDate());
                // The stored title and thumbnail replace whatever the response carried.
                result.setTitle(channelData.getTitle());
                result.setThumbnailUrl(channelData.getThumbnailUrl());
                adapter.addItem(result);
                // isError marks a dead channel; the same flag later decides which counter
                // onItemRemove decrements.
                if (result.isError()) {
                    deadCount++;
                } else {
                    liveCount++;
                }
                totalCount++;
                updateStatusCounts();
            }
        }

        @Override
        public void onError(String s) {
            Logger.log(TAG, "onError: get info about a channel");
        }

        @Override
        public void onChannelError(ChannelError error) {

        }

        @Override
        public void onChannelInfo(ChannelInfo channel) {

        }
    };

    /**
     * Writes the counts into the three format strings; needs the views set up by bindViews.
     */
    private void updateStatusCounts() {
        liveCountView.setText(String.format(getString(R.string.live_status), liveCount));
        deadCountView.setText(String.format(getString(R.string.dead_status), deadCount));
        totalCountView.setText(String.format(getString(R.string.total_status), totalCount));
    }

    /**
     * The adapter is attached before loadChannels so responses are not dropped. Total is
     * preselected to match the unfiltered list. Each new view gets a new, empty adapter, and the
     * counts are reset and reloaded.
     */
    private void bindViews(View rootView) {
        channelList = (RecyclerView) rootView.findViewById(R.id.channel_list);
        liveCountView = (TextView) rootView.findViewById(R.id.status_live_channel_count);
        deadCountView = (TextView) rootView.findViewById(R.id.status_dead_channel_count);
        totalCountView = (TextView) rootView.findViewById(R.id.status_total_channel_count);
        liveCountView.setOnClickListener(filterClickListener);
        deadCountView.setOnClickListener(filterClickListener);
        totalCountView.setOnClickListener(filterClickListener);
        totalCountView.setSelected(true);
        adapter = new ChannelAdapter(getContext(), this, this);
        channelList.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));
        channelList.setAdapter(adapter);
        loadChannels();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_channel, container, false);
        bindViews(rootView); // Setups all stuff that is able to be created or inited only with view
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails at once with RuntimeException unless the host implements the listener,
        // so channelClickListener is set whenever the fragment is attached.
        if (context instanceof OnChannelClickListener) {
            channelClickListener = (OnChannelClickListener) context;
        } else {
            throw new RuntimeException(context + " should implement " + OnChannelClickListener.class.getSimpleName());
        }
    }

    @Override
    public void onShowTagsClicked(String thumbnailUrl, String title, List<String> tags) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Items whose isError() is true, the flag that counts them as dead, do not reach the listener.
     */
    @Override
    public void onItemClick(View v, Object data) {
        Logger.log(TAG, "onClicked() called with: v = [" + v + "], data = [" + data + "]");
        if (channelClickListener != null) {
            // Only Channel data is forwarded; other item types are ignored.
            if (data instanceof Channel) {
                Channel channel = (Channel) data;
                if (!channel.isError()) {
                    channelClickListener.onChannelClick(channel);
                }
            }
        }
    }

    @Override
    public void onOptionsSelected(String name, String[] options, int position) {
        // Passes the chosen name and options straight to the store; the list and counters are not
        // refreshed here.
        channelStore.addChannels(name, options);
    }

    /**
     * Requests info for new channel ids through addCallback, which, unlike infoCallback, saves
     * each result and sets no deltas.
     */
    public void addChannels(List<String> channelsId) {
        Logger.log(TAG, "addChannels() called");
        for (String channelId : channelsId) {
            Logger.log(TAG, "onRequest: get info about a channel " + channelId);
            String channelName = channelStore.getChannelName(channelId);
            Logger.log(TAG, "load data channel name :" + channelName);
            ChannelApi.getChannelInfo(channelId, channelName, addCallback);
        }
    }

    /**
     * Adds a ready channel without a request. It is saved only when it is a ChannelInfo, and it
     * always counts as live whatever isError says. The counters change even when the adapter is
     * null.
     */
    public void addChannel(Channel channel) {
        Logger.log(TAG, "addChannel() called with: channel = [" + channel + "]");
        if (channelStore != null && channel instanceof ChannelInfo) {
            channelStore.saveChannel((ChannelInfo) channel);
        }
        if (adapter != null)
            adapter.addItem(channel);
        liveCount++;
        totalCount++;
        updateStatusCounts();

    }

    /**
     * Response handler for addChannels. It saves the fetched channel first, then adds and counts
     * it the way infoCallback does. Nothing happens once the adapter is gone, and failures are
     * only logged.
     */
    Callback<ChannelInfo> addCallback = new Callback<ChannelInfo>() {
        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(ChannelInfo result, PageInfo pageInfo) {
            Logger.log(TAG, "onSuccess: get info about a channel");
            if (adapter != null) {
                if (channelStore != null) {
                    channelStore.saveChannel(result);
                }
                adapter.addItem(result);
                if (result.isError()) {
                    deadCount++;
                } else {
                    liveCount++;
                }
                totalCount++;
                updateStatusCounts();
            }
        }

        @Override
        public void onChannelInfo(ChannelInfo channel) {

        }

        @Override
        public void onError(String s) {
            Logger.log(TAG, "onError: get info about a channel");
        }

        @Override
        public void onChannelError(ChannelError error) {

        }
    };

    @Override
    public void onMoreDetailClicked(VideoItem video) {

    }

    /**
     * Reads the item and its status before removing it, since isError picks the counter to
     * decrement. For example, removing a dead channel turns live 3, dead 2, total 5 into 3, 1, 4.
     * The store row is deleted only when the id is known, and an empty position does nothing.
     */
    @Override
    public void onItemRemove(int position) {
        Channel channel = adapter.getItem(position);
        if (channel == null)
            return;
        String channelId = channel.getId();
        if (channel.isError()) {
            deadCount--;
        } else {
            liveCount--;
        }
        totalCount--;
        if (channelId != null) {
            channelStore.deleteChannel(channelId);
        }
        adapter.removeItem(position);
        updateStatusCounts();
    }

    @Override
    public void onItemMove(int position) {
    }

    /**
     * Receives taps on live channels; onAttach requires the host activity to implement it.
     */
    public interface OnChannelClickListener {
        void onChannelClick(Channel channel);
    }


    /**
     * channelStore exists from here until onDestroy() nulls it. The callbacks' null checks cover
     * responses that arrive after that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelStore = ChannelDatabase.getInstance(getContext());
    }

    @Override
    public void onDestroy() {
        Log.d("devlog", "channel Manager destroy");
        // The store is closed before super.onDestroy(); a later onCreate gets it again from
        // ChannelDatabase.getInstance.
        if (channelStore != null) {
            channelStore.close();
            channelStore = null;
        }
        super.onDestroy();
    }
}
