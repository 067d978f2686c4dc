/*
 * Lists the videos in the media store whose file path contains the app's images folder name,
 * newest first, in a grid, and lets the user play or delete them. onCreate inflates the layout,
 * starts the ads, replaces the shared static videoList, wires the back button and sets up the
 * image loader before loadVideos fills the list and attaches a VideoAdapter. confirmDelete and
 * playVideo are public entry points that take a file path or URL and a grid position. Back, from
 * the key or the on-screen button, always returns to the main screen and finishes this activity.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.activityMaze;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.R;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.adapter.VideoAdapter;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.adapter.VideoItem;

@SuppressWarnings("deprecation")
public class MazeMyVideoActivity extends Activity {

	/**
	 * Created in loadVideos, so confirmDelete depends on loadVideos having run first.
	 */
	VideoAdapter videoAdapter;

	/**
	 * onCreate replaces this static list with a new empty one, and loadVideos then appends to it,
	 * so entries from an earlier instance are not carried over.
	 */
	public static List<VideoItem> videoList;

	ImageButton backButton;

	GridView gridView;

	/**
	 * Comes from managedQuery, so the Activity manages this cursor's lifecycle rather than this
	 * class closing it.
	 */
	Cursor cursor;
	ImageLoader imageLoader;

	AdView adView;
	private InterstitialAd interstitialAd;

	/**
	 * Reads the row's _ID as text so it can be appended to the content URI; getColumnIndexOrThrow
	 * throws if _ID is missing from the projection, and loadVideos includes it.
	 */
	private String videoIdOf(Cursor c) {
		return String.valueOf(c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID)));
	}

	/**
	 * The ImageLoader is a process-wide singleton; caches are kept in memory and on disk, RGB_565
	 * uses 2 bytes per pixel instead of 4 for ARGB_8888, and images fade in over 400 ms.
	 */
	private void initImageLoader() {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.memoryCache(new WeakMemoryCache()).defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
						.bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(400)).build())
				.build();

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}

	/**
	 * The interstitial starts loading here, so showInterstitial can display it only once that load
	 * has finished.
	 */
	private void initAds() {

		adView = findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
		interstitialAd = new InterstitialAd(this);
		interstitialAd
				.setAdUnitId(getString(R.string.admob_interstitial_id));

		if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
			interstitialAd
					.loadAd(new AdRequest.Builder()
							.build());
		}
	}

	private void showInterstitial() {
		// Show the ad if it's ready
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	@SuppressWarnings("resource")
	public String getRealPathFromUri(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null,
					null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public void loadVideos() {

		String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE,
				MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_ADDED };

		// The pattern has % on both sides, so any path containing the folder name matches; sorting
		// by _ID descending puts the most recently inserted rows first.
		cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
				MediaStore.Video.Media.DATA + " like ? ",
				new String[] { "%" + getResources().getString(R.string.images_folder) + "%" },
				MediaStore.Video.Media._ID + " DESC");
		cursor.moveToFirst();
		// moveToFirst returns false on an empty result, so the loop is skipped and the adapter is
		// built over an empty list.
		if (cursor.moveToFirst()) {
			String videoName;
			do {
				Uri uri = Uri
						.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								videoIdOf(cursor));
				videoName = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));

				// Rows whose file is gone from disk are skipped, so stale media store entries are
				// not shown.
				File f = new File(getRealPathFromUri(getApplicationContext(), uri));
				if (f.exists()) {
					VideoItem videoItem = new VideoItem(videoName, uri.toString(),
							getRealPathFromUri(getApplicationContext(), uri));
					videoList.add(videoItem);
				}
			} while (cursor.moveToNext());

		}
		videoAdapter = new VideoAdapter(this, videoList);
		gridView.setAdapter(videoAdapter);

	}

	/**
	 * The adapter row is removed only when File.delete returns true; the scan and broadcast run
	 * even if the file was already missing, and any exception ends in a short toast.
	 */
	public void confirmDelete(final String path, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm !!!");
		builder.setMessage("Are you sure to delete this video?");

		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				try {
					File file = new File(path);
					if (file.exists()) {
						boolean deleted = file.delete();
						if (deleted) {
							videoAdapter.removeAt(position);
							videoAdapter.notifyDataSetChanged();
						}
					}
					// Rescanning the deleted path lets the media store notice that the file is
					// gone.
					MediaScannerConnection.scanFile(getApplicationContext(),
							new String[]{file.getAbsolutePath()}, null, null);
					getApplicationContext()
							.sendBroadcast(
									new Intent(
											Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
											Uri.fromFile(file)));
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(),
							"Unable To delete video", Toast.LENGTH_SHORT).show();
				}

			}
		});

		builder.setNegativeButton("NO", new CancelDialogListener());
		builder.show();

	}

	class CancelDialogListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			dialog.cancel();
		}
	}

	/**
	 * The interstitial is shown after the player starts, and this activity then finishes, so back
	 * from the player does not return here.
	 */
	public void playVideo(String videoUrl, int position) {
		Intent playIntent = new Intent(this, MazeVideoViewActivity.class);
		playIntent.putExtra("videourl", videoUrl);
		playIntent.putExtra("fromactivity", "other");
		playIntent.putExtra("pos", "pos");
		startActivity(playIntent);
		showInterstitial();
		finish();
	}

	@Override
	public void onBackPressed() {

		Intent i = new Intent(MazeMyVideoActivity.this, MazeMainActivity.class);
		// CLEAR_TASK, which only works with NEW_TASK, starts the main screen in a fresh task, so
		// back from there leaves the app instead of returning here.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

	/**
	 * setContentView must come before initAds and the findViewById calls, and videoList and
	 * gridView must be set before loadVideos appends items and attaches the adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maze_myvideo);
		initAds();

		videoList = new ArrayList<VideoItem>();
		gridView = findViewById(R.id.list);
		backButton = findViewById(R.id.btnbackpress1);
		backButton.setOnClickListener(new BackClickListener());

		initImageLoader();
		loadVideos();
	}

	class BackClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}

	}

	@Override
	public void onDestroy() {
		Log.e("Banner", "Destroy");
		// Releases the banner's resources along with the activity.
		adView.destroy();
		super.onDestroy();
	}

}
