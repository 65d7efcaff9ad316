/*
 * Hosts the channel manager screen and is the callback target for its fragments: the add panel,
 * the channel list, search results and a channel's detail view. Screens are switched with fragment
 * transactions. currentFragment records what to hide when a search or detail fragment is added on
 * top. The add panel is shown whenever the repository holds no channels. Search, detail and CSV
 * import each end by calling toggleAddChannelPanel again with the repository's current state. On
 * creation it also schedules an alarm fifteen minutes ahead and opens a channel's videos when
 * started from a notification.
 */
package studio.galtalin.ycmpro;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import studio.galtalin.ycmpro.model.entity.Channel;
import studio.galtalin.ycmpro.data.model.VideoItem;
import studio.galtalin.ycmpro.util.ChannelDatabase;
import studio.galtalin.ycmpro.util.ChannelUtils;
import studio.galtalin.ycmpro.util.Logger;
import studio.galtalin.ycmpro.receiver.AlarmReceiver;
import studio.galtalin.ycmpro.tag.TagSuggestionActivity;

public class ChannelManagerActivity extends BaseActivity implements
		AddChannelFragment.AddChannelCallback,
		ChannelManagerFragment.OnChannelClickListener,
		ChannelDetailFragment.ChannelDetailListener,
		ChannelSearchFragment.ChannelSearchListener {
	private FragmentManager fragmentManager;
	private Context context;
	private ChannelDatabase channelRepository;
	boolean isRunning = false;
	private boolean isSyncing = false;
	/**
	 * Fragment that search and detail transactions hide. Set by toggleAddChannelPanel and
	 * onChannelSearch, but not when a detail fragment is opened.
	 */
	private Fragment currentFragment = null;
	/**
	 * Set only from the tutorial dialog's checkbox and held only in this field, so it starts false
	 * again each time the activity is created.
	 */
	private boolean skipImportTutorial = false;

	/**
	 * Replaces any pending alarm for AlarmReceiver with one 15 minutes from now: 15 * 60 * 1000 =
	 * 900000 ms added to the current time.
	 */
	private void scheduleAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		// The same request code 100 and intent give a matching PendingIntent on every call, so the
		// cancel below removes the alarm set by an earlier call.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100,
				intent, 0);
		Calendar now = Calendar.getInstance();
		Long triggerAt = now.getTimeInMillis() + 15 * 60 * 1000L;
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
		String formattedDate = formatter.format(now.getTime());
		Logger.log(tag, "Set alarm date: " + formattedDate);

		alarmManager.cancel(pendingIntent);
		// From KitKat on, set() may be deferred by the system; setExact keeps the trigger time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			alarmManager.setExact(AlarmManager.RTC_WAKEUP,
					triggerAt, pendingIntent);
		else
			alarmManager.set(AlarmManager.RTC_WAKEUP,
					triggerAt, pendingIntent);
	}
	/**
	 * Ids are added only when the list slot holds a ChannelManagerFragment; otherwise they are
	 * dropped.
	 */
	private void showChannels(List<String> channelIds) {
		Fragment f = fragmentManager
				.findFragmentById(R.id.fragment_channel_manager);
		if (f instanceof ChannelManagerFragment) {
			((ChannelManagerFragment) f).addChannels(channelIds);
		}
	}

	/**
	 * Swaps the add panel and the channel list in one transaction. show=true shows the panel and
	 * hides the list and the add button; show=false does the reverse. currentFragment becomes the
	 * shown fragment, though with show=true only when the panel was found.
	 */
	private void toggleAddChannelPanel(boolean show) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		Fragment addChannelFragment = fragmentManager.findFragmentById(R.id.fragment_add_channel);

		if (addChannelFragment != null
				&& addChannelFragment instanceof AddChannelFragment) {
			((AddChannelFragment) addChannelFragment).setListener(this);

			if (show) {

				currentFragment = addChannelFragment;
				transaction.show(addChannelFragment);
			} else {
				transaction.hide(addChannelFragment);
			}
		}
		// The floating button only opens the panel, so it is hidden while the panel is up.
		findViewById(R.id.fabAdd).setVisibility(show ? View.GONE : View.VISIBLE);
		Fragment channelManagerFragment = fragmentManager
				.findFragmentById(R.id.fragment_channel_manager);

		if (show) {
			transaction.hide(channelManagerFragment);
		} else {
			currentFragment = channelManagerFragment;
			transaction.show(channelManagerFragment);
		}

		transaction.commit();
	}

	/**
	 * Adds a detail fragment only when none with its tag exists, so repeated notification taps
	 * don't stack copies. The fragment goes over the content and hides currentFragment.
	 */
	private void openChannelVideos(String channelId) {
		if (fragmentManager
				.findFragmentByTag(ChannelDetailFragment.class.getSimpleName()) == null) {
			ChannelDetailFragment fragment = ChannelDetailFragment
					.newInstance(channelId);
			fragment.setListener(this);

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.channel_manager_content, fragment, ChannelDetailFragment.class.getSimpleName());

			if (currentFragment != null) {
				transaction.hide(currentFragment);
			}

			transaction.commit();
			findViewById(R.id.fabAdd).setVisibility(View.GONE);
		}
	}

	/**
	 * Tries the YouTube app scheme first; if no activity handles it, opens the web watch page
	 * instead.
	 */
	private void openYouTube(String videoId) {
		Intent appIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("vnd.youtube:" + videoId));
		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
		try {
			startActivity(appIntent);
		} catch (ActivityNotFoundException ex) {
			startActivity(webIntent);
		}
	}

	private void setSelectedChannel(Channel channel) {
		Fragment f = fragmentManager.findFragmentById(R.id.fragment_channel_manager);
		if (f instanceof ChannelManagerFragment) {
			((ChannelManagerFragment) f).addChannel(channel);
		}
	}

	/**
	 * Queries the repository on every call, so channelRepository must be set first (done in
	 * onCreate).
	 */
	private boolean hasChannels() {
		return channelRepository.getChannels().size() > 0;
	}
	/**
	 * Builds the import tutorial dialog. Watch plays a tutorial video with the same app-then-web
	 * fallback as openYouTube; OK dismisses and goes on to the file picker.
	 */
	private void showImportTutorial() {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(
				R.layout.import_tut_layout, null);
		TextView btn_watch = (TextView) view.findViewById(R.id.watch);
		TextView btn_OK = (TextView) view.findViewById(R.id.OK);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb);
		dialogBuilder.setView(view);
		final Dialog dialog = dialogBuilder.create();
		dialog.show();
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				skipImportTutorial = isChecked;
			}
		});
		btn_watch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent appIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("vnd.youtube:8e363s04FlY"));
				Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=8e363s04FlY"));
				try {
					startActivity(appIntent);
				} catch (ActivityNotFoundException ex) {
					startActivity(webIntent);
				}
			}
		});
		btn_OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				openCsvPicker();
			}
		});
	}
	/**
	 * Asks for any openable text file; request code 101 is the one onActivityResult checks.
	 */
	private void openCsvPicker() {
		Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
		chooseFile.setType("text/*");
		chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(Intent.createChooser(chooseFile, getString(R.string.select_csv)), 101);
	}
	/**
	 * Opens this app's store page via the market scheme, falling back to the Play Store web page
	 * when no app handles it.
	 */
	private void rateApp() {
		Uri uri = Uri.parse("market://details?id="
				+ context.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		// NO_HISTORY keeps the store page out of the history stack; NEW_DOCUMENT with
		// MULTIPLE_TASK opens it as a separate task.
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		Logger.log(tag,"package Name  :" + context.getPackageName());
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ context.getPackageName())));
		}
	}
	private void showAboutDialog() {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
		dialogBuilder.setTitle("About Deverloper");
		dialogBuilder.setMessage(context.getResources().getString(R.string.about_mess));
		Dialog dialog = dialogBuilder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	/**
	 * Only one search fragment exists at a time; a query while one is open is ignored.
	 * currentFragment becomes the results, so a detail opened from them hides the results.
	 */
	@Override
	public void onChannelSearch(String query) {
		if (fragmentManager.findFragmentByTag(ChannelSearchFragment.class.getSimpleName()) == null) {
			ChannelSearchFragment fragment = ChannelSearchFragment
					.newInstance(query);
			fragment.setListener(this);
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.channel_manager_content, fragment,
					ChannelSearchFragment.class.getSimpleName());

			if (currentFragment != null) {
				transaction.hide(currentFragment);
			}
			transaction.commit();
			currentFragment = fragment;
		}
	}

	/**
	 * The channel is added before hasChannels is checked. E.g. adding the first channel to an
	 * empty list makes hasChannels true, so toggleAddChannelPanel(false) shows the list. The
	 * search fragment is then removed.
	 */
	@Override
	public void onChannelSelected(Channel channel) {
		Logger.log(tag,"onChannelSelected() called with: channel = ["
				+ channel + "]");
		setSelectedChannel(channel);
		toggleAddChannelPanel(!hasChannels());
		Fragment fragment = fragmentManager.findFragmentByTag(
				ChannelSearchFragment.class.getSimpleName());
		if (fragment != null) {
			fragmentManager.beginTransaction().remove(fragment).commit();
		}
	}

	@Override
	public void onVideoSelected(VideoItem videoItem) {
		// The video is marked opened before the player is launched.
		ChannelUtils.markVideoOpened(videoItem);
		openYouTube(videoItem.getId());
	}

	/**
	 * Same flow as openChannelVideos, keyed by the clicked channel's id.
	 */
	@Override
	public void onChannelClick(Channel channel) {
		if (fragmentManager
				.findFragmentByTag(ChannelDetailFragment.class.getSimpleName()) == null) {
			ChannelDetailFragment fragment = ChannelDetailFragment
					.newInstance(channel.getId());
			fragment.setListener(this);

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.channel_manager_content, fragment, ChannelDetailFragment.class.getSimpleName());

			if (currentFragment != null) {
				transaction.hide(currentFragment);
			}

			transaction.commit();
			findViewById(R.id.fabAdd).setVisibility(View.GONE);
		}
	}

	@Override
	public void onVideoLongClick(VideoItem videoItem) {
		// Extras are keyed by string resources and numbers are sent as strings. getCommentCount()
		// is dereferenced, so it must be non-null.
		Intent intent=new Intent(this,VideoDetailsActivity.class);
		intent.putExtra(getString(R.string.string_video_name),videoItem.getTitle());
		intent.putExtra(getString(R.string.string_view_count),String.valueOf(videoItem.getViewCount()));
		intent.putExtra(getString(R.string.string_video_time),videoItem.getDuration());
		Log.d("devlog","like : "+videoItem.getLikeCount());
		intent.putExtra(getString(R.string.string_like_count),String.valueOf(videoItem.getLikeCount()));
		intent.putExtra(getString(R.string.string_dislike_count),String.valueOf(videoItem.getDislikeCount()));
		intent.putExtra(getString(R.string.string_thum_url),videoItem.getThumbnailUrl());
		intent.putExtra(getString(R.string.string_video_description),videoItem.getDescription());
		intent.putExtra(getString(R.string.string_video_id),videoItem.getId());
		intent.putExtra(getString(R.string.string_comment_count),videoItem.getCommentCount().toString());

		startActivity(intent);
	}

	@Override
	public void onSearchDone() {
		Logger.log(tag,"onSearchDone() called");
		Fragment fragment = fragmentManager.findFragmentByTag(
				ChannelSearchFragment.class.getSimpleName());
		if (fragment != null) {
			fragmentManager.beginTransaction().remove(fragment).commit();
		}
		toggleAddChannelPanel(!hasChannels());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 101) {
			if (resultCode == RESULT_OK) {
				Uri csvUri = data.getData();
				try {
					List<String> items = ChannelUtils.parseChannelIds(ChannelUtils.readUri(this, csvUri));
					if (items != null) {
						showChannels(items);
						// After a successful import the list is shown and the add panel hidden.
						toggleAddChannelPanel(false);
					} else
						Toast.makeText(context, getString(R.string.import_err), Toast.LENGTH_SHORT).show();
				} catch (URISyntaxException e) {
					Toast.makeText(context, getString(R.string.import_err), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				} catch (IOException e) {
					Toast.makeText(context, getString(R.string.import_err), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reports back as consumed when either the search or the detail fragment is Toggleable and
	 * handles it. Closing the add panel takes priority over that; the activity finishes only when
	 * nothing consumed the press.
	 */
	@Override
	public void onBackPressed() {
		boolean consumed = false;
		Fragment fragment = fragmentManager.findFragmentByTag(
				ChannelSearchFragment.class.getSimpleName());
		if (fragment != null
				&& fragment instanceof Toggleable) {
			// The non-short-circuit | means the detail fragment still gets the press even when the
			// search fragment consumed it.
			consumed = consumed | ((Toggleable) fragment).onBackPressed();
		}
		fragment = fragmentManager.findFragmentByTag(
				ChannelDetailFragment.class.getSimpleName());
		if (fragment != null
				&& fragment instanceof Toggleable) {
			consumed = consumed | ((Toggleable) fragment).onBackPressed();
		}
		fragment = fragmentManager.findFragmentById(
				R.id.fragment_add_channel);

		// The panel is closed only when channels exist. With none, it is the only screen, so the
		// press finishes the activity unless a fragment consumed it.
		if (hasChannels() && fragment.isVisible()) {
			toggleAddChannelPanel(false);
		} else if (!consumed) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// fragmentManager and channelRepository must be set before the first
		// toggleAddChannelPanel, which uses both through hasChannels.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_manager);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		context = this;
		channelRepository = ChannelDatabase.getInstance(
				context);

		fragmentManager = getSupportFragmentManager();

		// Show the Add Channel panel when no channels are saved
		toggleAddChannelPanel(!hasChannels());


		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabAdd);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// show the Add Channel panel
				toggleAddChannelPanel(true);
			}
		});

		ChannelUtils.init(this);
		// Runs on every creation, so each launch pushes the alarm to 15 minutes from that moment.
		scheduleAlarm(this);
		// A notification launch carries is_from_noti plus the channel id, whose videos are opened
		// at once.
		if (this.getIntent().getBooleanExtra("is_from_noti", false)) {
			String channel_id = this.getIntent().getStringExtra(
					"extra_channe_id");

			if (!TextUtils.isEmpty(channel_id)) {
				openChannelVideos(channel_id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_channel_manager, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("devlog","destroy activity");
		if(channelRepository != null) {
			channelRepository.close();
			channelRepository = null;
		}
		if(context!=null)
			context=null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("is_from_noti",
				false)) {
			String channel_id = intent.getStringExtra(
					"extra_channe_id");
			if (!TextUtils.isEmpty(channel_id)) {
				openChannelVideos(channel_id);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu) {
		switch (menu.getItemId()) {
			case R.id.tag_suggestion:
				startActivity(new Intent(this, TagSuggestionActivity.class));
				break;
			case R.id.action_about:
				showAboutDialog();
				break;
			case R.id.action_rate:
				rateApp();
				break;
			case R.id.action_privacy:
				Intent browserIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://policy.example/privacy/"));
				startActivity(browserIntent);
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void onImportCsv() {
		if (!skipImportTutorial) {
			showImportTutorial();
		}
		else {
			openCsvPicker();
		}
	}

	@Override
	public void onDone() {
		Logger.log(tag, "onDone() called");
		Fragment fragment = fragmentManager.findFragmentByTag(
				ChannelDetailFragment.class.getSimpleName());
		if (fragment != null) {
			fragmentManager.beginTransaction().remove(fragment).commit();
		}
		toggleAddChannelPanel(!hasChannels());
	}
}
