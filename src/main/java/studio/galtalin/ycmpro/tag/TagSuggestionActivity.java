package studio.galtalin.ycmpro.tag;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import studio.galtalin.ycmpro.BaseActivity;
import studio.galtalin.ycmpro.R;
import studio.galtalin.ycmpro.util.ChannelUtils;
import studio.galtalin.ycmpro.youtube.Callback;
import studio.galtalin.ycmpro.youtube.PageInfo;
import studio.galtalin.ycmpro.youtube.YouTubeManager;
import studio.galtalin.ycmpro.youtube.model.ChannelError;
import studio.galtalin.ycmpro.youtube.model.ChannelInfo;

/**
 * Shows the distinct tags of the five most-viewed videos for a keyword.
 */
public class TagSuggestionActivity extends BaseActivity {

    private EditText keywordInput;
    private TextView tagsResult;

    // Held here because the search task keeps only a WeakReference to it.
    private final Callback<List<ChannelError>> tagCallback = new Callback<List<ChannelError>>() {
        @Override
        public void onStart() {
            showProgress(getString(R.string.searching), false);
        }

        @Override
        public void onSuccess(List<ChannelError> videos, PageInfo pageInfo) {
            hideProgress();
            Set<String> tags = new LinkedHashSet<>();
            for (ChannelError video : videos) {
                if (video.getTags() != null) tags.addAll(video.getTags());
            }
            tagsResult.setText(TextUtils.join(", ", tags));
            if (tags.isEmpty()) {
                Toast.makeText(TagSuggestionActivity.this, R.string.no_tags, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(String message) {
            hideProgress();
            Toast.makeText(TagSuggestionActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onChannelError(ChannelError error) {
        }

        @Override
        public void onChannelInfo(ChannelInfo channel) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_suggestion);
        keywordInput = (EditText) findViewById(R.id.keyword_input);
        tagsResult = (TextView) findViewById(R.id.tags_result);
        findViewById(R.id.search_tags).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = keywordInput.getText().toString().trim();
                if (keyword.isEmpty()) return;
                if (!ChannelUtils.isNetworkAvailable(TagSuggestionActivity.this)) {
                    Toast.makeText(TagSuggestionActivity.this, R.string.no_internet, Toast.LENGTH_SHORT).show();
                    return;
                }
                YouTubeManager.getInstance().searchVideosByTag(keyword, tagCallback);
            }
        });
    }
}
