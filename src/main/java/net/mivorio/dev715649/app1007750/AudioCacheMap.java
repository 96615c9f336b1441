/*
 * Stores download entries in an access-ordered map, so every lookup or setter marks an entry
 * recent. Inserting past maxSize removes the least recent entry and deletes its file from the
 * shared audio folder. Setters go through obtain, state changes reach the status listener and
 * evictions reach the eviction listener. save and load write and read the whole table as a tagged
 * binary file and keep the recency order.
 */
package net.mivorio.dev715649.app1007750;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Cache entries keyed by remote path (URI), at most maxSize of them. Adding one more evicts the
 * least recently used entry and deletes its file. The setters create missing entries. All methods
 * are synchronized, because screens read and write the map from worker threads and the saver
 * writes it out from its own.
 */
public class AudioCacheMap {

    public interface EvictionListener {
        void onEvicted(String fromUri, String toPath, boolean success);
    }

    /**
     * A placeholder that holds nothing: with a size of 0 every new entry is evicted at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Written first in a saved map, so a file in another format is refused.
     */
    private static final int FORMAT = 0x41434d31;

    /**
     * Each listener is read into a local once before it is used, so another thread clearing the
     * field between the null check and the call does no harm.
     */
    public volatile AudioCacheConnection.StatusListener statusListener;
    public volatile EvictionListener evictionListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        // The true flag selects access order: get and put move an entry to the tail, so the head
        // is always the least recently used entry.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called only after a new key is inserted, never when an existing key is updated.
                // With maxSize 3, adding a fourth distinct path removes the eldest entry.
                if (size() > maxSize) {
                    // Runs inside put, so it executes under the lock of whichever synchronized
                    // method inserted the entry, and the eviction listener is called there too.
                    deleteFile(eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * An evicted entry's file is deleted and the listener told; entries without a file on disk
     * are dropped silently.
     */
    private void deleteFile(CacheItem item) {
        // An empty name means no file was ever assigned, so nothing is deleted or reported.
        if (item.name.length() > 0) {
            final File file = new File(getDirectory(), item.name);
            if (file.exists()) {
                final boolean success = file.delete();
                final EvictionListener listener = evictionListener;
                if (listener != null) {
                    listener.onEvicted(item.path, file.getPath(), success);
                }
            }
        }
    }

    /**
     * An unknown path gets a blank entry, and inserting it can evict the eldest entry. A known
     * path is moved to most recent by the get.
     */
    private CacheItem obtain(String path) {
        CacheItem item = items.get(path);
        if (item == null) {
            item = new CacheItem(path);
            items.put(path, item);
        }
        return item;
    }

    private void changeState(CacheItem item, CacheItem.CacheState state) {
        item.state = state;
        final AudioCacheConnection.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(item.path, state);
        }
    }

    public synchronized boolean contains(String path) {
        // containsKey leaves the access order unchanged, unlike the other lookups.
        return items.containsKey(path);
    }

    /**
     * True when the entry is pinned, that is its downloaded file is kept.
     */
    public synchronized boolean isCached(String path) {
        final CacheItem item = items.get(path);
        return item != null && item.pinned;
    }

    /**
     * The live entry, or CacheItem.empty() for an unknown path.
     */
    public synchronized CacheItem getItem(String path) {
        final CacheItem item = items.get(path);
        // An unknown path is not inserted here, unlike in the setters.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String path) {
        return getItem(path).state;
    }

    /**
     * The status listener is told of every call, also when the state stays the same, so that
     * flag and size changes made just before are saved and broadcast with it.
     */
    public synchronized void setState(String path, CacheItem.CacheState state) {
        changeState(obtain(path), state);
    }

    /**
     * No listener is told; the new size surfaces with the next setState or setSizeAndState.
     */
    public synchronized void setSize(String path, int size) {
        obtain(path).size = size;
    }

    public synchronized void setSizeAndState(String path, int size, CacheItem.CacheState state) {
        final CacheItem item = obtain(path);
        item.size = size;
        changeState(item, state);
    }

    public synchronized void setCached(String path, boolean cached) {
        obtain(path).pinned = cached;
    }

    public synchronized void setFileName(String path, String name) {
        obtain(path).name = name;
    }

    /**
     * The entry's file name in the cache directory, or "".
     */
    public synchronized String getName(String path) {
        return getItem(path).name;
    }

    /**
     * The absolute path of the entry's file, or "" when it has no file name.
     */
    public synchronized String getPath(String path) {
        final String name = getName(path);
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * The "audio" folder in the app's cache directory. Every map shares it.
     */
    public String getDirectory() {
        return NetworkUtils.context == null ? "" : new File(NetworkUtils.context.getCacheDir(), "audio").getPath();
    }

    /**
     * A name made from the path's hash and its extension, e.g. "0a1b2c3d.mp3". The same path gets
     * the same name again; a name another entry already uses gets a number appended.
     */
    public synchronized String generateFileName(String path) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        // %08x prints the 32-bit hash as exactly eight hex digits, negative hashes included; for
        // example, -1 becomes ffffffff.
        final String base = String.format(Locale.US, "%08x", path.hashCode());
        final String suffix = extension.length() > 0 ? "." + extension : "";
        String name = base + suffix;
        // Counts up from _1 until the name is free. If one other path holds 0a1b2c3d.mp3 and
        // another holds 0a1b2c3d_1.mp3, the result is 0a1b2c3d_2.mp3. A name held by this same
        // path does not count as taken, so repeated calls return the same name.
        for (int i = 1; isNameTaken(name, path); i++) {
            name = base + "_" + i + suffix;
        }
        return name;
    }

    private boolean isNameTaken(String name, String path) {
        for (CacheItem item : items.values()) {
            if (item.name.equals(name) && !item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies in every entry of other, replacing an entry of the same path: other holds the newer
     * state.
     */
    public void mergeFrom(AudioCacheMap other) {
        final List<CacheItem> copies = new ArrayList<>();
        // Copies are taken under other's lock and inserted under this map's lock, and both are
        // never held at once, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(new CacheItem(item));
            }
        }
        synchronized (this) {
            for (CacheItem item : copies) {
                // put marks each merged path most recent and can evict this map's eldest entries,
                // deleting their files. The status listener is not called.
                items.put(item.path, item);
            }
        }
    }

    /**
     * Writes the map to a ".tmp" file beside file, then renames it over file. The format is FORMAT,
     * the entry count, then for each entry, least recently used first: path, name, pinned, size
     * and state name.
     */
    public synchronized void save(File file) throws IOException {
        // Writing to a separate file first leaves the previous save whole if the write fails part
        // way.
        final File tmpFile = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile)))) {
            out.writeInt(FORMAT);
            // Iterating values() does not reorder entries, so the file lists them oldest first and
            // load restores the same order.
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.path);
                out.writeUTF(item.name);
                out.writeBoolean(item.pinned);
                out.writeInt(item.size);
                out.writeUTF(item.state.name());
            }
        }
        if (!tmpFile.renameTo(file)) {
            tmpFile.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads a map written by save, sized by AudioCacheService.getDefaultCacheSize and with no
     * listeners.
     */
    public static AudioCacheMap load(File file) throws IOException {
        // If the file holds more entries than the default size, the oldest ones read are evicted
        // as newer ones are put, and their files are deleted.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != FORMAT) {
                throw new IOException("Not an audio cache file: " + file);
            }
            for (int i = in.readInt(); i > 0; i--) {
                final CacheItem item = new CacheItem(in.readUTF());
                item.name = in.readUTF();
                item.pinned = in.readBoolean();
                item.size = in.readInt();
                try {
                    // States are stored by name, so a saved name that is not a current CacheState
                    // value makes the whole load fail.
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown state in " + file, e);
                }
                // Entries are put in file order, so the last one read becomes the most recent, as
                // it was when save wrote it.
                map.items.put(item.path, item);
            }
        }
        return map;
    }
}
