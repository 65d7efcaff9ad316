/*
 * Wraps YouTube Data API calls, turns the responses into app objects and hands them to a Callback,
 * answering repeat queries from a ResponseCache where it can. Most public methods first look up
 * the cache under their own name, a query key and a page token, and on a hit call onSuccess at
 * once on the calling thread. Otherwise they start an AsyncTask whose doInBackground makes the
 * blocking requests, usually caches the result under the same key and returns it for onPostExecute
 * to pass on. The comment, channel-video, multi-channel, location and tag lookups each keep their
 * task in a field and cancel the older task when a new call comes in. Single-channel info and
 * channel search start untracked tasks on the thread pool, so several can run at once. Every task
 * holds its callback only through a WeakReference, so callers must keep their own reference for
 * results to arrive.
 */
package studio.galtalin.ycmpro.youtube;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadListResponse;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.json.JSONObject;

import studio.galtalin.ycmpro.model.entity.Comment;
import studio.galtalin.ycmpro.util.Config;
import studio.galtalin.ycmpro.util.Logger;
import studio.galtalin.ycmpro.youtube.cache.ResponseCache;
import studio.galtalin.ycmpro.youtube.model.ChannelError;
import studio.galtalin.ycmpro.youtube.model.ChannelInfo;

/**
 * Wraps around the Youtube API, handling the creation and execution of requests
 * and responses into a format that can be readily used by the application.
 */

public class YouTubeManager {

    private static final String TAG = YouTubeManager.class.getSimpleName();

    /**
     * Shared by every task of this manager: tasks write to it from their background threads, and
     * the public methods read it on whatever thread calls them.
     */
    private final ResponseCache responseCache;

    /**
     * Static, so the one transport and JSON factory are reused by the client built in the
     * constructor.
     */
    private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    private static final JsonFactory JSON_FACTORY = new JacksonFactory();

    /**
     * Built once per manager; each task creates its request objects from it.
     */
    private final YouTube youTube;

    /**
     * Created lazily by getInstance; because there is only one manager, the task fields below are
     * shared by all callers.
     */
    private static YouTubeManager instance;
    /**
     * Handle to the running most-popular task, so a newer searchVideoByLocation call can cancel
     * it; the four task fields below do the same for their own methods.
     */
    private MostPopularTask locationTask;

    private CommentTask commentTask;
    private ChannelVideosTask channelVideosTask;
    private MultiChannelTask multiChannelTask;
    private TagSearchTask tagSearchTask;

    private YouTubeManager() {
        // The initializer runs for every request the client creates and gives each one a 10-second
        // connect timeout; no other request setting is changed.
        this.youTube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, new HttpRequestInitializer() {

            @Override
            public void initialize(HttpRequest httpRequest) throws IOException {
                httpRequest.setConnectTimeout(10000);
            }
        }).setRootUrl(Config.getApiRootUrl()).build();
        responseCache = new ResponseCache();
    }

    // Reads the alert text of the channel page; used as status for channels the API does not return.
    private String scrapeChannelStyle(String channelID) {
        // Makes a blocking HTTP GET with a 5-second timeout, so it has to run off the main thread;
        // both callers are doInBackground methods. On an IOException doc stays null and the
        // fallback value below is returned.
        org.jsoup.nodes.Document doc = null;
        try {
            doc = Jsoup.connect(Config.getChannelPageUrl() + channelID)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0")
                    .referrer("http://www.google.com")
                    .timeout(5000)
                    .get();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returned unchanged when the page could not be loaded or has no alert block.
        String style = "unknow";
        if (doc != null) {
            // Matches only a div whose class attribute is exactly this value, and takes the first
            // such div.
            org.jsoup.nodes.Element e = doc.selectFirst("div[class=yt-alert-content]");
            if (e != null) {
                style = e.text();
                // split drops trailing empty pieces, so the text "Alpha. Beta." gives "Alpha" and
                // " Beta" and the style becomes " Beta", leading space included; "Alpha." gives
                // one piece and the whole text "Alpha." is kept.
                String[] splits = style.split("\\.");
                if (splits != null && splits.length > 1) {
                    Logger.d(TAG, "style  :" + splits[1]);
                    style = splits[1];
                }
            }
        }
        return style;
    }

    /**
     * Wraps each thread in a Comment and keeps the order; an empty list gives an empty result.
     * CommentTask calls it before the list is cached and delivered.
     */
    private List<Comment> toCommentInfos(List<CommentThread> comments) {
        List<Comment> commentInfos = new ArrayList<>();

        for (CommentThread comment : comments) {
            commentInfos.add(new Comment(comment));
        }

        return commentInfos;
    }

    /**
     * synchronized makes the null check and the creation one atomic step, so concurrent first
     * calls still share one manager.
     */
    public static synchronized YouTubeManager getInstance() {
        if (instance == null) {
            instance = new YouTubeManager();
        }

        return instance;
    }

    public void getChannelInfo(String channelId, String channelName, final Callback<ChannelInfo> callback) {
        // The third key part is always empty here, and ChannelInfoTask stores found channels under
        // the same two parts, so a later call for the same id can skip the request.
        JSONObject result = this.responseCache.get("getChannelInfoById", channelId, "");
        // A hit needs both the data entry and the page-info entry to be present and non-null;
        // otherwise, or when the data parses to null, the method falls through to a network fetch.
        // The other public methods use the same test.
        if (result != null && !result.isNull("key_result_data") && !result.isNull("key_result_token")) {
            Gson gson = new Gson();
            ChannelInfo info = gson.fromJson(result.optString("key_result_data"), ChannelInfo.class);
            PageInfo pageToken = gson.fromJson(result.optString("key_result_token"), PageInfo.class);
            if (info != null) {
                // On a hit the callback gets onSuccess directly on the calling thread, with no
                // onStart before it.
                callback.onSuccess(info, pageToken);
                return;
            }
        }
        // Not kept in a field and run on the thread pool, so calls for different channels fetch in
        // parallel and a later call never cancels an earlier one. channelName is used only when
        // the API returns no channel.
        new ChannelInfoTask(callback, channelName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, channelId);
    }

    /**
     * Runs a TagSearchTask for the keyword. There is no cache lookup and the results are never
     * stored.
     */
    public void searchVideosByTag(String keyword, Callback callback) {
        Logger.d(TAG, "searchVideosByTag");

        if (tagSearchTask != null) { //there's already one request in progress.
            tagSearchTask.cancel(true); //cancel previous task
            tagSearchTask = null;
        }

        tagSearchTask = new TagSearchTask(callback); //create a new task for new request.
        // execute uses AsyncTask's default executor, which runs tasks one at a time, unlike the
        // thread pool used by getChannelInfo and searchChannelByKey.
        tagSearchTask.execute(keyword); //run the task.

    }

    public void searchMultiChannels(List<String> channelIds, Callback<List<ChannelInfo>> callback) {
        Logger.d(TAG, "searchMultiChannels");

        // The cache key is the ids joined with no separator, so ["UCa", "UCb"] gives "UCaUCb".
        // MultiChannelTask builds the same string when it stores its result, which also means the
        // order of the ids matters.
        StringBuilder builder = new StringBuilder();
        for (String id : channelIds) {
            builder.append(id);
        }
        JSONObject result = this.responseCache.get("searchMultiChannels", builder.toString(), "");
        if (result != null && !result.isNull("key_result_data") && !result.isNull("key_result_token")) {
            Gson gson = new Gson();
            // Gson needs the TypeToken to rebuild List<ChannelInfo> with its element type; a plain
            // List.class would give generic maps.
            List<ChannelInfo> channelInfos = gson.fromJson(result.optString("key_result_data"),
                new TypeToken<List<ChannelInfo>>() { }.getType());
            PageInfo pageToken = gson.fromJson(result.optString("key_result_token"), PageInfo.class);
            if (channelInfos != null) {
                callback.onSuccess(channelInfos, pageToken);
                return;
            }
        }
        // The cache check comes first, so a hit returns without cancelling an earlier task that
        // may still be running.
        if (multiChannelTask != null) { //there's already one request in progress.
            multiChannelTask.cancel(true); //cancel previous task
            multiChannelTask = null;
        }

        multiChannelTask = new MultiChannelTask(callback);
        // A List passed through the varargs execute is why MultiChannelTask's doInBackground takes
        // List<String>[] and reads params[0].
        multiChannelTask.execute(channelIds);

    }

    public void searchChannelByKey(String keyword, String nextPageToken, Callback<List<ChannelInfo>> callback) {
        Logger.d(TAG, "searchChannelByKey");

        // nextPageToken is part of the key, so each page of results for a keyword is cached
        // separately; ChannelSearchTask stores a page under the token it was given, not the one it
        // receives.
        JSONObject result = this.responseCache.get("searchChannelByKey", keyword, nextPageToken);

        if (result != null && !result.isNull("key_result_data") && !result.isNull("key_result_token")) {
            Gson gson = new Gson();
            List<ChannelInfo> channelInfos = gson.fromJson(result.optString("key_result_data"),
                    new TypeToken<List<ChannelInfo>>() { }.getType());
            PageInfo pageToken = gson.fromJson(result.optString("key_result_token"), PageInfo.class);
            if (channelInfos != null) {
                callback.onSuccess(channelInfos, pageToken);
                return;
            }
        }
        // Untracked and on the thread pool, as in getChannelInfo, so repeated searches are not
        // cancelled and may finish in any order.
        new ChannelSearchTask(callback, nextPageToken).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyword);
    }

    /**
     * The page token goes to ChannelVideosTask as its second argument.
     */
    public void searchVideoByChannelId(String channelId, String nextPageToken, Callback<List<ChannelError>> callback) {
        Logger.d("pat.doe", "searchVideoByChannelId");
        // Each (channel, page token) pair has its own entry, which ChannelVideosTask writes once
        // every video of the page has been fetched.
        JSONObject result = this.responseCache.get("searchVideoByChannelId", channelId, nextPageToken);

        if (result != null && !result.isNull("key_result_data") && !result.isNull("key_result_token")) {
            Gson gson = new Gson();
            List<ChannelError> channelErrors = gson.fromJson(result.optString("key_result_data"),
                new TypeToken<List<ChannelError>>() { }.getType());
            PageInfo pageToken = gson.fromJson(result.optString("key_result_token"), PageInfo.class);
            if (channelErrors != null) {
                // A cached page arrives in a single onSuccess; onChannelError is called for each
                // video only when the page comes from the network.
                callback.onSuccess(channelErrors, pageToken);
                return;
            }
        }
        if (channelVideosTask != null) { //there's already one request in progress.
            channelVideosTask.cancel(true); //cancel previous task
            channelVideosTask = null;
        }

        channelVideosTask = new ChannelVideosTask(callback, nextPageToken); //create a new task for new request.
        channelVideosTask.execute(channelId); //run the task.
    }

    /**
     * nextPageToken reaches MostPopularTask. It is passed to the request and is also the third
     * cache key part.
     */
    public void searchVideoByLocation(String location, String nextPageToken, Callback<List<ChannelError>> callback) {
        Logger.d("sam.roe", "searchVideoByLocation");
        // Keyed by region and page token; MostPopularTask stores its result under the same pair.
        JSONObject result = this.responseCache.get("searchVideoByLocation", location, nextPageToken);

        if (result != null && !result.isNull("key_result_data") && !result.isNull("key_result_token")) {
            Gson gson = new Gson();
            List<ChannelError> channelErrors = gson.fromJson(result.optString("key_result_data"),
                new TypeToken<List<ChannelError>>() { }.getType());
            PageInfo pageToken = gson.fromJson(result.optString("key_result_token"), PageInfo.class);
            if (channelErrors != null) {
                callback.onSuccess(channelErrors, pageToken);
                return;
            }
        }
        if (locationTask != null) { //there's already one request in progress.
            locationTask.cancel(true); //cancel previous task
            locationTask = null;
        }
        locationTask = new MostPopularTask(callback, nextPageToken); //create a new task for new request.
        locationTask.execute(location); //run the task.
    }

    public void getCommentByVideoId(String videoId, String nextPageToken, Callback callback) {
        Logger.d(TAG, "getCommentByVideoId");

        // Keyed by video id and the requested page token; CommentTask caches each page it fetches
        // under the same pair.
        JSONObject result = this.responseCache.get("getCommentByVideoId", videoId, nextPageToken);

        if (result != null && !result.isNull("key_result_data") && !result.isNull("key_result_token")) {
            Gson gson = new Gson();
            List<Comment> comments = gson.fromJson(result.optString("key_result_data"),
                    new TypeToken<List<Comment>>() { }.getType());
            PageInfo pageToken = gson.fromJson(result.optString("key_result_token"), PageInfo.class);
            if (comments != null) {
                callback.onSuccess(comments, pageToken);
                return;
            }
        }
        if (commentTask != null) { //there's already one request in progress.
            commentTask.cancel(true); //cancel previous task
            commentTask = null;
        }
        commentTask = new CommentTask(callback, nextPageToken); //create a new task for new request.
        commentTask.execute(videoId); //run the task.
    }

    /**
     * Loads one page of the most popular videos for a region, fetches each video again by id to
     * build a ChannelError for it, caches the page and hands it over in onPostExecute. The fields
     * are written in doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background work, on the main thread.
     */
    private class MostPopularTask extends AsyncTask<String, ChannelError, List<ChannelError>> {

        WeakReference<Callback<List<ChannelError>>> listenerRef;

        String errorMessage;
        PageInfo pageToken;

        /**
         * Token of the page to request; null or empty asks for the first page. The same value is
         * the third cache key part in put.
         */
        String nextPageToken;

        MostPopularTask(Callback<List<ChannelError>> callback, String nextPageToken) {
            listenerRef = new WeakReference<>(callback);
            this.nextPageToken = nextPageToken;
        }

        @Override
        protected List<ChannelError> doInBackground(String[] params) {
            //bail if we were cancelled.
            if (isCancelled()) {
                // A cancelled task gets onCancelled instead of onPostExecute, so this null never
                // reaches the listener as an error.
                return null;
            }
            String location = params[0];

            //don't continue if the location is empty.
            if (TextUtils.isEmpty(location)) {
                // An empty region leads to onError with errorMessage still null, because no
                // request has failed.
                return null;
            }

            try {
                // The map holds the request options; an entry is copied onto the request below
                // only when it passes its != "" test.
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("part", "snippet,contentDetails,statistics");
                parameters.put("chart", "mostPopular");
                parameters.put("regionCode", location);
                // This value is the "" literal itself, the same interned string as the literal in
                // the check, so no category filter is set.
                parameters.put("videoCategoryId", "");

                YouTube.Videos.List videosListMostPopularRequest = youTube.videos().list(parameters.get("part").toString());
                if (parameters.containsKey("chart") && parameters.get("chart") != "") {
                    videosListMostPopularRequest.setChart(parameters.get("chart").toString());
                }

                if (parameters.containsKey("regionCode") && parameters.get("regionCode") != "") {
                    videosListMostPopularRequest.setRegionCode(parameters.get("regionCode").toString());
                }

                if (parameters.containsKey("videoCategoryId") && parameters.get("videoCategoryId") != "") {
                    videosListMostPopularRequest.setVideoCategoryId(parameters.get("videoCategoryId").toString());
                }

                if (!TextUtils.isEmpty(nextPageToken)) {
                    videosListMostPopularRequest.setPageToken(nextPageToken);
                }

                videosListMostPopularRequest.setKey(Config.API_KEY);
                // 20 videos per page; with the per-video lookups below, a full page costs 21 API
                // requests.
                videosListMostPopularRequest.setMaxResults(Long.valueOf(20));
                VideoListResponse response = videosListMostPopularRequest.execute();
                List<Video> videos = response.getItems();
                // Both tokens are kept so the caller can page either way; they are cached together
                // with the page.
                pageToken = new PageInfo(response.getPrevPageToken(), response.getNextPageToken());
                List<ChannelError> channelErrors = new ArrayList<>();

                // One request object is reused: the key and id are set again before each execute,
                // so each call returns only the video asked for.
                YouTube.Videos.List statVideo = youTube.videos().list("id, snippet, statistics,contentDetails");
                for (Video item : videos) {
                    statVideo.setKey(Config.API_KEY);
                    statVideo.setId(item.getId());
                    List<Video> vs = statVideo.execute().getItems();
                    for (Video details : vs) {
                        ChannelError channelError = new ChannelError(details);
                        // Published per video, but this task's onProgressUpdate only calls super,
                        // so the listener hears nothing until the whole page is done.
                        publishProgress(channelError);
                        channelErrors.add(channelError);
                    }
                }
                // Stored under the requested token, so searchVideoByLocation can serve a repeat
                // call for this page from the cache. Cancellation is checked only at the start, so
                // a cancelled task can still reach this line.
                responseCache.put("searchVideoByLocation", location, nextPageToken, pageToken, channelErrors);
                return channelErrors;
            } catch (IOException e) {
                // Any failed request, the list call or one per-video call, drops the whole page,
                // and this message goes to onError.
                errorMessage = e.getMessage();
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Callback<List<ChannelError>> requestListener = listenerRef.get();
            if (requestListener == null) return;

            requestListener.onStart();
        }

        @Override
        protected void onProgressUpdate(ChannelError... values) {
            super.onProgressUpdate(values);
        }

        /**
         * A null list means failure, empty input or an early exit; a non-null but empty list still
         * counts as success.
         */
        protected void deliverVideos(List<ChannelError> channelErrors) {
            //deliver to the listener if available.
            Callback<List<ChannelError>> requestListener = listenerRef.get();
            if (requestListener == null) {
                Logger.d(TAG, "onPostExecute>> requestListener NULL");
                return;
            }

            if (channelErrors == null) {
                requestListener.onError(errorMessage);
            } else {
                requestListener.onSuccess(channelErrors, pageToken);
            }
        }

        @Override
        protected void onPostExecute(List<ChannelError> channelErrors) {
            deliverVideos(channelErrors);
            super.onPostExecute(channelErrors);
        }
    }

    /**
     * Searches up to 5 videos matching the keyword, most viewed first, then fetches each one by
     * id. Unlike the other list tasks it writes nothing to the cache and never sets pageToken, so
     * onSuccess always receives a null page info.
     */
    private class TagSearchTask extends AsyncTask<String, ChannelError, List<ChannelError>> {

        @SuppressWarnings("rawtypes")
        WeakReference<Callback> listenerRef;

        PageInfo pageToken;

        @SuppressWarnings("rawtypes")
        public TagSearchTask(Callback callback) {
            listenerRef = new WeakReference<>(callback);
        }

        @Override
        protected List<ChannelError> doInBackground(String... params) {
            //bail if we were cancelled.
            if (isCancelled()) {
                return null;
            }
            String keyword = params[0];

            //don't continue if the keyword is empty.
            if (TextUtils.isEmpty(keyword)) {
                return null;
            }

            try {
                YouTube.Search.List search = youTube.search().list("id, snippet");

                search.setKey(Config.API_KEY);

                search.setQ(keyword);
                search.setType("video");
                search.setMaxResults(Long.valueOf(5));
                search.setOrder("viewCount");
                SearchListResponse searchResponse = search.execute();
                List<SearchResult> searchResults = searchResponse.getItems();
                List<ChannelError> channelErrors = new ArrayList<>();
                YouTube.Videos.List statVideo = youTube.videos().list("id, snippet, statistics,contentDetails");
                for (SearchResult result : searchResults) {
                    statVideo.setKey(Config.API_KEY);
                    statVideo.setId(result.getId().getVideoId());
                    List<Video> vs = statVideo.execute().getItems();
                    for (Video details : vs) {
                        // A NullPointerException while building one entry skips only that video;
                        // the rest of the list is still delivered.
                        try {
                            ChannelError channelError = new ChannelError(details);
                            channelErrors.add(channelError);
                            Logger.d(TAG, "GetTagVideosTask>>>Title: " + channelError.getTitle());
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return channelErrors;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
                // Any IOException ends the task with null, which deliverVideos turns into
                // onError("ERROR") without the exception text.
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            // When the listener has been collected, the return skips both onStart and
            // super.onPreExecute.
            Callback requestListener = listenerRef.get();
            if (requestListener == null) return;

            requestListener.onStart();
            super.onPreExecute();
        }

        @SuppressWarnings("unchecked")
        protected void deliverVideos(List<ChannelError> channelErrors) {
            //deliver to the listener if available.
            Callback requestListener = listenerRef.get();
            if (requestListener == null) {
                Log.d("pat.doe", "onPostExecute>> requestListener NULL");
                return;
            }

            if (channelErrors == null) {
                requestListener.onError("ERROR");
            } else {
                requestListener.onSuccess(channelErrors, pageToken);
            }
        }

        @Override
        protected void onPostExecute(List<ChannelError> channelErrors) {
            deliverVideos(channelErrors);
            super.onPostExecute(channelErrors);
        }
    }

    /**
     * nextPageToken comes from getCommentByVideoId. It is also the cache key part, so
     * a later call with the same video and token is answered from cache.
     */
    private class CommentTask extends AsyncTask<String, Void, List<Comment>> {

        @SuppressWarnings("rawtypes")
        WeakReference<Callback> listenerRef;

        /**
         * Set in doInBackground from the response; only the next token is filled in, and the
         * previous token is always null.
         */
        PageInfo pageToken;
        String nextPageToken;

        @SuppressWarnings("rawtypes")
        public CommentTask(Callback callback, String nextPageToken) {
            listenerRef = new WeakReference<>(callback);
            this.nextPageToken = nextPageToken;
        }

        @Override
        protected List<Comment> doInBackground(String... params) {
            //bail if we were cancelled.
            if (isCancelled()) {
                return null;
            }
            String videoId = params[0];

            //don't continue if the video ID is empty.
            if (TextUtils.isEmpty(videoId)) {
                return null;
            }

            try {
                // Asks for top-level threads together with their replies for one video, 10 threads
                // per page.
                YouTube.CommentThreads.List search = youTube.commentThreads().list("id, snippet, replies");

                search.setVideoId(videoId);
                search.setKey(Config.API_KEY);
                search.setMaxResults(Long.valueOf(10));
                if (!TextUtils.isEmpty(nextPageToken)) {
                    search.setPageToken(nextPageToken);
                }
                CommentThreadListResponse searchResponse = search.execute();
                List<CommentThread> searchResults = searchResponse.getItems();
                pageToken = new PageInfo(null, searchResponse.getNextPageToken());
                for (CommentThread r : searchResults) {
                    Logger.d("pat.doe", "Comment thread: " + r.getSnippet().getTopLevelComment().getSnippet().getTextDisplay());
                }
                List<Comment> comments = toCommentInfos(searchResults);
                // Cached under the requested token, so getCommentByVideoId can later serve the
                // same (video, token) pair from the cache.
                responseCache.put("getCommentByVideoId", videoId, nextPageToken, pageToken, comments);
                return comments;
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e(TAG, e.toString());
                // Only the log gets the exception; the callback is told only "ERROR".
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            Callback requestListener = listenerRef.get();
            if (requestListener == null) return;

            requestListener.onStart();
            super.onPreExecute();
        }

        @SuppressWarnings("unchecked")
        protected void deliverComments(List<Comment> comments) {
            //deliver to the listener if available.
            Callback requestListener = listenerRef.get();
            if (requestListener == null) {
                Logger.d("pat.doe", "onPostExecute>> requestListener NULL");
                return;
            }

            if (comments == null) {
                requestListener.onError("ERROR");
            } else {
                requestListener.onSuccess(comments, pageToken);
            }
        }

        @Override
        protected void onPostExecute(List<Comment> comments) {
            deliverComments(comments);
            super.onPostExecute(comments);
        }
    }

    /**
     * Looks up each id on its own. A failure for one id is kept in errorMessage and the loop moves
     * on. The result is null, so onError is reached, for a null or empty id list and when every
     * lookup failed.
     */
    private class MultiChannelTask extends AsyncTask<List<String>, ChannelInfo, List<ChannelInfo>> {

        WeakReference<Callback<List<ChannelInfo>>> listenerRef;

        /**
         * Set to empty in onPreExecute and overwritten by each failed lookup, so after several
         * failures only the last message is kept.
         */
        String errorMessage;

        public MultiChannelTask(Callback<List<ChannelInfo>> callback) {
            listenerRef = new WeakReference<>(callback);
        }

        @Override
        protected List<ChannelInfo> doInBackground(List<String>[] params) {
            //bail if we were cancelled.
            if (isCancelled()) {
                return null;
            }
            List<String> channelIds = params[0];
            if (channelIds == null || channelIds.size() == 0) {
                // Because onPreExecute set errorMessage to "", a null or empty id list reaches
                // onError with an empty message.
                return null;
            }
            List<ChannelInfo> channelInfos = new ArrayList<>();
            // Built with the same concatenation as searchMultiChannels, so the stored entry
            // matches the key that method looks up.
            StringBuilder builder = new StringBuilder();
            for (String id : channelIds) {
                builder.append(id);

                // Each id has its own try, so an IOException skips only that id. With ids A, B and
                // C where B throws, the result has two entries and onSuccess is called, and
                // errorMessage goes unused.
                try {
                    // One channels.list request per id, so N ids cost N requests, plus a page
                    // scrape for each id the API does not return.
                    YouTube.Channels.List channelRequest = youTube.channels().list("id, snippet, statistics,brandingSettings, " +
                            "contentDetails");
                    channelRequest.setKey(Config.API_KEY);
                    channelRequest.setId(id);

                    ChannelListResponse channelResponse = channelRequest.execute();
                    List<Channel> channels = channelResponse.getItems();
                    if (channels != null && channels.size() > 0) {
                        ChannelInfo channelInfo = new ChannelInfo(channels.get(0));
                        // "OK" marks a channel the API returned; found entries also go out early
                        // through publishProgress and onChannelInfo.
                        channelInfo.setStatus("OK");
                        publishProgress(channelInfo);
                        channelInfos.add(channelInfo);
                    } else {
                        // An id the API does not return becomes an entry on which this code sets
                        // only the scraped status and the error flag. It is not published as
                        // progress and appears only in the final list.
                        ChannelInfo channelInfo = new ChannelInfo();
                        channelInfo.setStatus(scrapeChannelStyle(id));
                        channelInfo.setError(true);
                        channelInfos.add(channelInfo);
                    }
                } catch (IOException e) {
                    errorMessage = e.getMessage();
                    e.printStackTrace();
                }
            }
            // Only a non-empty list is cached, and it is stored with no page info.
            if (channelInfos.size() > 0) {
                responseCache.put("searchMultiChannels", builder.toString(), "", null, channelInfos);
            }
            return channelInfos.size() > 0 ? channelInfos : null;
        }

        @Override
        protected void onPreExecute() {
            errorMessage = "";
            Callback<List<ChannelInfo>> requestListener = listenerRef.get();
            if (requestListener == null) return;

            requestListener.onStart();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(ChannelInfo... values) {
            deliverChannel(values);
            super.onProgressUpdate(values);
        }

        protected void deliverChannel(ChannelInfo... channels) {
            Callback<List<ChannelInfo>> requestListener = listenerRef.get();
            if (requestListener == null) return;

            // Only the first value is read; publishProgress in this task always passes exactly one
            // channel.
            requestListener.onChannelInfo(channels[0]);
        }

        protected void deliverChannels(List<ChannelInfo> channels) {
            //deliver to the listener if available.
            Callback<List<ChannelInfo>> requestListener = listenerRef.get();
            if (requestListener == null) {
                Logger.d(TAG, "onPostExecute>> requestListener NULL");
                return;
            }

            if (channels == null) {
                requestListener.onError(errorMessage);
            } else {
                // No page info is passed because these lookups are not paged.
                requestListener.onSuccess(channels, null);
            }
        }

        @Override
        protected void onPostExecute(List<ChannelInfo> channels) {
            deliverChannels(channels);
            super.onPostExecute(channels);
        }
    }

    /**
     * nextPageToken comes from searchVideoByChannelId. The channel itself comes in params[0].
     */
    private class ChannelVideosTask extends AsyncTask<String, ChannelError, List<ChannelError>> {

        WeakReference<Callback<List<ChannelError>>> listenerRef;

        String errorMessage;
        PageInfo pageToken;

        String nextPageToken;

        public ChannelVideosTask(Callback<List<ChannelError>> callback, String nextPageToken) {
            listenerRef = new WeakReference<>(callback);
            this.nextPageToken = nextPageToken;
        }

        @Override
        protected List<ChannelError> doInBackground(String[] params) {
            //bail if we were cancelled.
            if (isCancelled()) {
                return null;
            }
            String channelID = params[0];

            //don't continue if the channel ID is empty.
            if (TextUtils.isEmpty(channelID)) {
                return null;
            }

            try {
                // Lists up to 20 videos of the channel, newest first, then looks each one up by
                // id, so a full page costs 21 requests.
                YouTube.Search.List search = youTube.search().list("id, snippet");

                search.setKey(Config.API_KEY);

                search.setChannelId(channelID);
                search.setType("video");
                search.setMaxResults(Long.valueOf(20));
                search.setOrder("date");
                if (!TextUtils.isEmpty(nextPageToken)) {
                    search.setPageToken(nextPageToken);
                }
                SearchListResponse searchResponse = search.execute();
                List<SearchResult> searchResults = searchResponse.getItems();
                // Both tokens come from the search response and are cached with the page.
                pageToken = new PageInfo(searchResponse.getPrevPageToken(), searchResponse.getNextPageToken());
                List<ChannelError> channelErrors = new ArrayList<>();
                YouTube.Videos.List statVideo = youTube.videos().list("id, snippet, statistics,contentDetails");
                for (SearchResult result : searchResults) {
                    statVideo.setKey(Config.API_KEY);
                    statVideo.setId(result.getId().getVideoId());
                    List<Video> vs = statVideo.execute().getItems();
                    for (Video details : vs) {
                        ChannelError channelError = new ChannelError(details);
                        // Set before the entry is added and published, so onChannelError and
                        // the final list see the same values.
                        channelError.setNetworkName("Youtube");
                        channelError.setEnableAds(false);
                        channelErrors.add(channelError);
                        // Each video goes to onChannelError as soon as it is built, before the
                        // page is done; the full list follows in onSuccess.
                        publishProgress(channelError);
                        Logger.d(TAG, "VideoByChannelID>>> Title: " + channelError.getTitle()
                                + "\n Network name: " + channelError.getNetworkName()
                                + "\n Enable Ads? " + channelError.isEnableAds()
                                + "\n View count: " + channelError.getViewCount().toString()
                                + "\n D: " + channelError.getDuration());
                    }
                }
                // Stored under the requested token only after every video lookup has succeeded.
                responseCache.put("searchVideoByChannelId", channelID, nextPageToken, pageToken, channelErrors);
                return channelErrors;
            } catch (IOException e) {
                // A failure in any request drops the page: the listener may already have received
                // some videos through onChannelError, yet it gets onError for the page.
                errorMessage = e.getMessage();
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            // Set to empty here so that an early exit, such as an empty channel id, reports
            // onError with "" rather than null.
            errorMessage = "";
            Callback<List<ChannelError>> requestListener = listenerRef.get();
            if (requestListener == null) return;

            requestListener.onStart();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(ChannelError... values) {
            deliverVideo(values);
            super.onProgressUpdate(values);
        }

        protected void deliverVideo(ChannelError... videos) {
            Callback<List<ChannelError>> requestListener = listenerRef.get();
            if (requestListener == null) return;

            requestListener.onChannelError(videos[0]);
        }

        protected void deliverVideos(List<ChannelError> channelErrors) {
            //deliver to the listener if available.
            Callback<List<ChannelError>> requestListener = listenerRef.get();
            if (requestListener == null) {
                Logger.d(TAG, "onPostExecute>> requestListener NULL");
                return;
            }

            if (channelErrors == null) {
                requestListener.onError(errorMessage);
            } else {
                requestListener.onSuccess(channelErrors, pageToken);
            }
        }

        @Override
        protected void onPostExecute(List<ChannelError> channelErrors) {
            deliverVideos(channelErrors);
            super.onPostExecute(channelErrors);
        }
    }

    /**
     * Found channels are cached with no page token. Not-found channels come back as error entries
     * built from channelName and the id and are not cached, so each call fetches and scrapes them
     * again.
     */
    private class ChannelInfoTask extends AsyncTask<String, Void, ChannelInfo> {

        WeakReference<Callback<ChannelInfo>> listenerRef;

        String errorMessage;

        /**
         * Used only to label the error entry when the API returns no channel for the id.
         */
        String channelName;

        public ChannelInfoTask(Callback<ChannelInfo> callback, String channelName) {
            listenerRef = new WeakReference<>(callback);
            this.channelName = channelName;
        }

        @Override
        protected ChannelInfo doInBackground(String... params) {
            //bail if we were cancelled.
            if (isCancelled()) {
                return null;
            }
            String channelId = params[0];

            //don't continue if the channel ID is empty.
            if (TextUtils.isEmpty(channelId)) {
                return null;
            }

            try {
                YouTube.Channels.List channelRequest = youTube.channels().list("id, snippet, statistics,brandingSettings, " +
                        "contentDetails");
                channelRequest.setKey(Config.API_KEY);
                channelRequest.setId(channelId);

                ChannelListResponse channelResponse = channelRequest.execute();
                List<Channel> channels = channelResponse.getItems();
                if (channels != null && channels.size() > 0) {
                    ChannelInfo channelInfo = new ChannelInfo(channels.get(0));
                    channelInfo.setStatus("OK");
                    // Stored with null page info and an empty token part, the same key parts
                    // getChannelInfo looks up.
                    responseCache.put("getChannelInfoById", channelId, "", null, channelInfo);
                    return channelInfo;
                } else {
                    ChannelInfo channelInfo = new ChannelInfo(channelName, channelId);
                    // The page scrape also runs on this background thread, with its own 5-second
                    // timeout on top of the API call.
                    channelInfo.setStatus(scrapeChannelStyle(channelId));
                    channelInfo.setError(true);
                    // Returned as a success, so the callback gets onSuccess with an entry whose
                    // error flag is set, and callers tell it apart by that flag.
                    return channelInfo;
                }
            } catch (IOException e) {
                errorMessage = e.getMessage();
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            errorMessage = "";
            Callback<ChannelInfo> requestListener = listenerRef.get();
            if (requestListener == null) return;

            requestListener.onStart();
            super.onPreExecute();
        }

        protected void deliverChannel(ChannelInfo info) {
            //deliver to the listener if available.
            Callback<ChannelInfo> requestListener = listenerRef.get();
            if (requestListener == null) {
                Logger.d(TAG, "onPostExecute>> requestListener NULL");
                return;
            }

            if (info == null) {
                requestListener.onError(errorMessage);
            } else {
                // Found and not-found channels both arrive here; only an exception, an empty id or
                // an early exit leads to onError.
                requestListener.onSuccess(info, null);
            }
        }

        @Override
        protected void onPostExecute(ChannelInfo channelInfo) {
            deliverChannel(channelInfo);
            super.onPostExecute(channelInfo);
        }
    }

    /**
     * params[0] is the search text. nextPageToken comes from searchChannelByKey.
     */
    private class ChannelSearchTask extends AsyncTask<String, ChannelInfo, List<ChannelInfo>> {

        WeakReference<Callback<List<ChannelInfo>>> listenerRef;

        String errorMessage;
        PageInfo pageToken;

        String nextPageToken;

        public ChannelSearchTask(Callback<List<ChannelInfo>> callback, String nextPageToken) {
            listenerRef = new WeakReference<>(callback);
            this.nextPageToken = nextPageToken;
        }

        @Override
        protected List<ChannelInfo> doInBackground(String[] params) {
            //bail if we were cancelled.
            if (isCancelled()) {
                return null;
            }
            String keyword = params[0];

            //don't continue if the query is empty.
            if (TextUtils.isEmpty(keyword)) {
                return null;
            }

            try {
                // Searches channels by text, 20 per page, then fetches each found channel by id
                // for its full details, so a full page costs 21 requests.
                YouTube.Search.List search = youTube.search().list("id, snippet");

                search.setKey(Config.API_KEY);

                search.setQ(keyword);
                search.setType("channel");
                search.setMaxResults(Long.valueOf(20));
                if (!TextUtils.isEmpty(nextPageToken)) {
                    search.setPageToken(nextPageToken);
                }
                SearchListResponse searchResponse = search.execute();
                // Read before the per-channel lookups; the tokens come from the search response,
                // not from those lookups.
                pageToken = new PageInfo(searchResponse.getPrevPageToken(), searchResponse.getNextPageToken());
                List<SearchResult> searchResults = searchResponse.getItems();
                List<ChannelInfo> channelInfos = new ArrayList<>();
                YouTube.Channels.List statChannel = youTube.channels().list("id, snippet, statistics,brandingSettings, " +
                        "contentDetails");
                for (SearchResult result : searchResults) {
                    statChannel.setKey(Config.API_KEY);
                    statChannel.setId(result.getId().getChannelId());
                    List<Channel> vs = statChannel.execute().getItems();
                    for (Channel details : vs) {
                        ChannelInfo channelInfo = new ChannelInfo(details);
                        channelInfo.setStatus("OK");
                        channelInfos.add(channelInfo);
                        // Each channel goes to onChannelInfo as it arrives. Newer searches do not
                        // cancel this task, so channels from two searches can interleave when both
                        // use one listener.
                        publishProgress(channelInfo);
                        Logger.d(TAG, "SearchChannelTask>>>Title: " + channelInfo.getTitle()
                                + "\n Status: " + channelInfo.getStatus());
                    }
                }
                // Keyed by the keyword and the requested token; a failed request above skips this
                // line, so failed searches are not cached.
                responseCache.put("searchChannelByKey", keyword, nextPageToken, pageToken, channelInfos);
                return channelInfos;
            } catch (IOException e) {
                errorMessage = e.getMessage();
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            errorMessage = "";
            Callback<List<ChannelInfo>> requestListener = listenerRef.get();
            if (requestListener == null) return;

            requestListener.onStart();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(ChannelInfo... values) {
            deliverChannel(values);
            super.onProgressUpdate(values);
        }

        protected void deliverChannel(ChannelInfo... channels) {
            Callback<List<ChannelInfo>> requestListener = listenerRef.get();
            if (requestListener == null) return;

            requestListener.onChannelInfo(channels[0]);
        }

        protected void deliverChannels(List<ChannelInfo> channelInfos) {
            //deliver to the listener if available.
            Callback<List<ChannelInfo>> requestListener = listenerRef.get();
            if (requestListener == null) {
                Logger.d(TAG, "onPostExecute>> requestListener NULL");
                return;
            }

            if (channelInfos == null) {
                // errorMessage is "" for an empty keyword and the exception message when a request
                // failed.
                requestListener.onError(errorMessage);
            } else {
                requestListener.onSuccess(channelInfos, pageToken);
            }
        }

        @Override
        protected void onPostExecute(List<ChannelInfo> channelInfos) {
            deliverChannels(channelInfos);
            super.onPostExecute(channelInfos);
        }
    }
}
