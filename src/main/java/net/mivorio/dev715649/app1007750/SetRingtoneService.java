package net.mivorio.dev715649.app1007750;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm sound: copies the track
 * (the asset "folder/uri", a file, or a remote file) into the public folder of that sound type,
 * enters the copy in MediaStore as a sound of that type and sets it through RingtoneManager. Then
 * broadcasts RINGTONE_SET locally, or ERROR when a step fails; both carry the request's extras.
 * The caller has checked that external storage is mounted and that settings may be written.
 */
public class SetRingtoneService extends IntentService {
	public static final String AUDIO_ITEM = "net.mivorio.dev715649.app1007750.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "net.mivorio.dev715649.app1007750.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "net.mivorio.dev715649.app1007750.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "net.mivorio.dev715649.app1007750.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "net.mivorio.dev715649.app1007750.SetRingtoneService.ERROR";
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
		if ((item == null) || !item.hasUri() || item.type.isLiveStream()) {
			return false;
		}
		final String name = Uri.parse(item.uri).getLastPathSegment();
		final File folder = Environment.getExternalStoragePublicDirectory(directory);
		System.out.println("DBG folder " + folder + " name " + name + " " + android.os.Environment.getExternalStorageState());
		if ((name == null) || !(folder.isDirectory() || folder.mkdirs())) {
			return false;
		}
		final File file = new File(folder, name);
		copy(open(item, intent.getStringExtra(AUDIO_FOLDER)), file);
		final Uri uri = getMediaUri(file, item.title, typeColumn);
		System.out.println("DBG uri " + uri);
		if (uri == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		System.out.println("DBG back " + RingtoneManager.getActualDefaultRingtoneUri(this, type));
		// A sound the system can't read is ignored without an error, so the setting is read back.
		return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
	}

	/**
	 * An asset track lives under the playlist folder when one is set; a track with a scheme is
	 * read through its URL, any other is a file path.
	 */
	private InputStream open(AudioItem item, String assetFolder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(((assetFolder != null) && (assetFolder.length() > 0)) ? assetFolder + "/" + item.uri : item.uri);
		}
		if (Uri.parse(item.uri).getScheme() == null) {
			return new FileInputStream(item.uri);
		}
		final URLConnection connection = new URL(item.uri).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		return connection.getInputStream();
	}

	/**
	 * A copy that fails part way is deleted.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			file.delete();
			throw e;
		}
	}

	/**
	 * The copy's MediaStore entry, marked as a sound of the type; an entry for the same path is
	 * reused rather than doubled. Null when MediaStore takes no entry.
	 */
	private Uri getMediaUri(File file, String title, String typeColumn) {
		final String path = file.getAbsolutePath();
		final Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		final ContentValues values = new ContentValues();
		values.put(typeColumn, true);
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
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		return getContentResolver().insert(table, values);
	}
}
