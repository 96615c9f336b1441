/*
 * onHandleIntent runs on the IntentService's worker thread, one request at a time, and turns the
 * caught exception types into a false result. So one broadcast follows each request.
 * setDefaultSound checks the type and the track, then picks the public folder and the MediaStore
 * flag column. It opens the source through open, gets or makes the MediaStore entry through
 * getMediaUri, copies the bytes into it, and finally sets the default and reads it back. The
 * broadcast copies the request's extras, so a receiver can tell which track and type it answers.
 */
package net.mivorio.dev715649.app1007750;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm sound: copies the track
 * (the asset "folder/uri", a file, or a remote file) through MediaStore, as a sound of that type,
 * into the public folder of that type and sets it through RingtoneManager. Then broadcasts
 * RINGTONE_SET locally, or ERROR when a step fails; both carry the request's extras.
 * The caller has checked that external storage is mounted and that settings may be written.
 */
public class SetRingtoneService extends IntentService {
	public static final String AUDIO_ITEM = "net.mivorio.dev715649.app1007750.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "net.mivorio.dev715649.app1007750.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "net.mivorio.dev715649.app1007750.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "net.mivorio.dev715649.app1007750.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "net.mivorio.dev715649.app1007750.SetRingtoneService.ERROR";
	/**
	 * Connect and read timeouts for a remote track, in milliseconds.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean set = false;
		try {
			set = setDefaultSound(intent);
		} catch (IOException | SecurityException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(set ? RINGTONE_SET : ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}

	/**
	 * False when the request names no copyable track or type, or the system did not take the sound.
	 */
	private boolean setDefaultSound(Intent intent) throws IOException {
		final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		// -1 matches no RingtoneManager type, so a missing extra ends in the default branch and
		// returns false.
		final int type = intent.getIntExtra(RINGTONE_TYPE, -1);
		final String directory;
		final String typeColumn;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			default:
				return false;
		}
		// A missing item, an item without a uri and a live stream are all refused before any
		// folder, file or entry is touched.
		if ((item == null) || !item.hasUri() || item.type.isLiveStream()) {
			return false;
		}
		final String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null) {
			return false;
		}
		final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
		// Before Android 10 MediaStore writes where DATA points but makes no folder.
		file.getParentFile().mkdirs();
		final Uri uri;
		// The source is opened before the entry is made, so a track that can't be opened throws
		// here and leaves no empty MediaStore entry behind.
		try (InputStream in = open(item, intent.getStringExtra(AUDIO_FOLDER))) {
			uri = getMediaUri(file, item.title, directory, typeColumn);
			if (uri == null) {
				return false;
			}
			// "wt" truncates, so a reused entry whose file held an older copy is overwritten
			// rather than appended to.
			try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} catch (IOException e) {
				// The entry of a copy that failed part way goes, and its file with it.
				getContentResolver().delete(uri, null, null);
				throw e;
			}
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		// A sound the system can't read is ignored without an error, so the setting is read back.
		return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
	}

	/**
	 * An asset track lives under the playlist folder when one is set; a track with a scheme is
	 * read through its URL, any other is a file path.
	 */
	private InputStream open(AudioItem item, String assetFolder) throws IOException {
		if (item.isAsset()) {
			// Example: folder "Audio567658" and uri "chime.wav" open the asset
			// Audio567658/chime.wav; a null or empty folder opens "chime.wav" at the asset root.
			return getAssets().open(((assetFolder != null) && (assetFolder.length() > 0)) ? assetFolder + "/" + item.uri : item.uri);
		}
		if (Uri.parse(item.uri).getScheme() == null) {
			return new FileInputStream(item.uri);
		}
		// A scheme that java.net.URL has no handler for makes this throw MalformedURLException, an
		// IOException, so the request ends in ERROR.
		final URLConnection connection = new URL(item.uri).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		return connection.getInputStream();
	}

	/**
	 * The MediaStore entry of the copy, marked as a sound of the type; an entry already made for
	 * the same file is reused rather than doubled. From Android 10 on MediaStore names the file
	 * from the folder and name, before that from its path. Null when MediaStore takes no entry.
	 */
	private Uri getMediaUri(File file, String title, String directory, String typeColumn) {
		final String path = file.getAbsolutePath();
		final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final ContentValues values = new ContentValues();
		values.put(typeColumn, true);
		// The lookup is by the absolute path in DATA, so a second request for the same file finds
		// the first entry; only the type flag is then updated, and the title stays as it was.
		final Cursor cursor = getContentResolver().query(table, new String[] {MediaStore.MediaColumns._ID},
				MediaStore.MediaColumns.DATA + "=?", new String[] {path}, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					final Uri uri = ContentUris.withAppendedId(table, cursor.getLong(0));
					getContentResolver().update(uri, values, null, null);
					return uri;
				}
			} finally {
				cursor.close();
			}
		}
		values.put(MediaStore.MediaColumns.TITLE, title);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			values.put(MediaStore.MediaColumns.DATA, path);
		}
		// Null when the provider takes no row; setDefaultSound then returns false before copying
		// anything.
		return getContentResolver().insert(table, values);
	}
}
