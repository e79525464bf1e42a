/*
 * Keeps byte arrays as files named by key plus ".cache" in one folder, and evicts least recently
 * used entries when a file-count or total-size limit is exceeded. Entries live both in a HashMap
 * for lookup and in a doubly linked list that runs from head (most recently used) to tail (least
 * recently used); fileCount and cacheSize track that list and its byte total. Put, get and remove
 * go through synchronized private methods that first load the folder once, rebuilding recency
 * order from file modification times. Each write or read stamps the file's modification time, so
 * the order survives a restart.
 */
package inform.agent.files;

import inform.adt.IO;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.Core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Файловый кэш, работающий по принципу LRU
 *
 */
public class FileCache
{
    /**
     * maxFileCount is the entry limit and maxCacheSize is the byte limit, where zero or less
     * disables the byte limit. The size limit applies only above minFileCount entries, which is
     * one hundredth of maxFileCount, or 10 when that rounds to zero: 5000 gives 50, while 50 gives
     * 10.
     */
    public FileCache(File rootFolder, int maxFileCount, long maxCacheSize)
    {
        this.rootFolder = rootFolder;
        this.hashSize = maxFileCount;
        this.maxCacheSize = maxCacheSize;
        this.minFileCount = maxFileCount / 100;
        if(this.minFileCount == 0)
            this.minFileCount = 10;
    }

    /**
     * A zero length deletes the entry instead of writing an empty file, so a later get returns
     * null for it.
     */
    public void put(String key, byte[] content, int from, int length) throws IOException
    {
        if(length == 0)
            putEmpty(key);
        else
            putFile(key, content, from, length);
    }

    public void put(String key, byte[] content, int length) throws IOException
    {
        put(key, content, 0, length);
    }

    public void put(String key, byte[] content) throws IOException
    {
        if(content == null)
            putEmpty(key);
        else
            putFile(key, content, 0, content.length);
    }

    /**
     * Only the first size() bytes of the stream's internal buffer are written, not its spare
     * capacity; null removes the entry.
     */
    public void put(String key, ByteArrayOutputStream content) throws IOException
    {
        if(content == null)
            putEmpty(key);
        else
            putFile(key, content.internalBuffer(), 0, content.size());
    }

    /**
     * Returns null when the entry is missing, or when its last write or read is older than time
     * (milliseconds, as from System.currentTimeMillis); an entry that old is also deleted.
     */
    public byte[] get(String key, long time) throws IOException
    {
        return getFile(key, time);
    }

    public void remove(String key)
    {
        removeFile(key);
    }

    /**
     * Returns fileCount, the number of linked entries, read without the cache lock.
     */
    public int getHashMapSize()
    {
        return fileCount;
    }

    private void putEmpty(String key)
    {
        removeFile(key);
    }

    /**
     * The key is used unchanged as the file name inside rootFolder.
     */
    private File getCacheFile(String key)
    {
        return new File(rootFolder, key + CACHE_EXTENTION);
    }

    /**
     * Example with minFileCount 10, maxCacheSize 1000000 and hashSize 1000: 11 entries totalling
     * 1200000 bytes give true; 5 entries of the same total give false, because the size limit is
     * skipped at or below minFileCount; 1001 entries give true whatever their size.
     */
    private synchronized boolean needResampling(long cacheSize)
    {
        if(fileCount > minFileCount)
        {
            if(maxCacheSize > 0 && maxCacheSize < cacheSize)
                return true;
        }
        return hashSize < fileCount;
    }

    private synchronized void putFile(String key, byte[] content, int from, int length) throws IOException
    {
        if(!initialized)
            loadFromFileSystem();

        // Evicts from the tail until the total, counting the new length, fits, and stops when the
        // list is empty. If the key itself is evicted here, it is re-created below as a new entry.
        while(tail != null && needResampling(cacheSize + length))
        {
            cacheSize -= tail.size;
            BFS.deleteFileSilent(tail.file, null, false);
            hashMap.remove(tail.key);
            removeItem(tail);
        }

        // Replacing an existing entry subtracts its old size first, so cacheSize counts only the
        // new content.
        CacheItem item = hashMap.get(key);
        if(item == null)
        {
            item = new CacheItem(key, getCacheFile(key));
            hashMap.put(key, item);
            ++fileCount;
        }
        else
            cacheSize -= item.size;

        FileOutputStream out = new FileOutputStream(item.file);
        try
        {
            out.write(content, from, length);
            out.flush();
        }
        finally
        {
            out.close();
        }
        // The modification time serves as the access time, and loadFromFileSystem orders entries
        // by it after a restart; a failed update is only logged.
        item.time = System.currentTimeMillis();
        item.size = length;
        cacheSize += length;
        if(!item.file.setLastModified(item.time))
            Core.logger.info("Не возможно изменить время доступа к файлу '" + item.file.getAbsolutePath() + "'");
        // moveToTop decrements the count in removeItem and increments it again, so only the
        // increment above changes it for a new entry.
        moveToTop(item);
    }

    private synchronized byte[] getFile(String key, long time) throws IOException
    {
        if(!initialized)
            loadFromFileSystem();

        // A file present on disk but unknown to the map is adopted with the file's length and
        // modification time.
        CacheItem item = hashMap.get(key);
        if(item == null)
        {
            File file = getCacheFile(key);
            if(!file.exists())
                return null;
            item = new CacheItem(key, file);
            item.size = item.file.length();
            item.time = item.file.lastModified();
            hashMap.put(key, item);
        }

        // Expired entries are removed from disk, map and list before null is returned.
        if(item.time < time)
        {
            BFS.deleteFileSilent(item.file, null, false);
            hashMap.remove(key);
            removeItem(item);
            cacheSize -= item.size;
            return null;
        }

        try
        {
            FileInputStream in = new FileInputStream(item.file);
            try
            {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                IO.transfer(in, content);
                // A read counts as a use: the entry moves to the head and its file time is
                // refreshed.
                item.time = System.currentTimeMillis();
                if(!item.file.setLastModified(item.time))
                    Core.logger.info("Не возможно изменить время доступа к файлу '" + item.file.getAbsolutePath() + "'");
                moveToTop(item);
                // The recorded size is replaced by the number of bytes actually read.
                cacheSize -= item.size;
                cacheSize += content.size();
                return content.toByteArray();
            }
            finally
            {
                in.close();
            }
        }
        catch(FileNotFoundException e)
        {
        }
        // If the file cannot be opened, null is returned and the entry is left in place.
        return null;
    }

    /**
     * Synchronized, so the list and counters are changed here only under the cache lock.
     */
    private synchronized void removeFile(String key)
    {
        if(!initialized)
            loadFromFileSystem();

        // An unknown key still has its file deleted by name, so a file on disk that is not in the
        // map is removed as well.
        File file = null;
        CacheItem item = hashMap.get(key);
        if(item == null)
            file = getCacheFile(key);
        else
        {
            file = item.file;
            hashMap.remove(key);
            removeItem(item);
            cacheSize -= item.size;
        }
        BFS.deleteFileSilent(file, null, false);
    }

    // метод вызывается автоматически при первом обращении в кэшу
    public synchronized void loadFromFileSystem()
    {
        // Set first, so the lazy check in put, get and remove runs this only once.
        initialized = true;
        fileCount = 0;
        hashMap.clear();
        FilenameFilter filter = new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.endsWith(CACHE_EXTENTION);
            }
        };
        // listFiles returns null when rootFolder is missing or unreadable, and the cache then
        // starts empty.
        File[] loadedList = rootFolder.listFiles(filter);
        cacheSize = 0;
        if(loadedList == null || loadedList.length == 0)
            return;
        FileItem[] fileList = new FileItem[loadedList.length];
        {
            int index = 0;
            for(File file : loadedList)
                fileList[index++] = new FileItem(file);
        }
        // Sorted newest first, so pushBackItem builds the list from head to tail in recency order.
        Arrays.sort(fileList, fileComparator);
        for(FileItem file : fileList)
        {
            if(!file.isFile)
                continue;

            // Limits are checked against the files already kept before each file is added;
            // cacheSize and fileCount only grow here, so once a limit is reached every remaining,
            // older file is deleted.
            if(needResampling(cacheSize))
            {
                BFS.deleteFileSilent(file.file, null, false);
                continue;
            }

            String name = file.name;
            // The key is the file name without its ".cache" suffix.
            CacheItem item = new CacheItem(name.substring(0, name.length() - CACHE_EXTENTION.length()), file.file);
            item.size = file.size;
            item.time = file.time;
            hashMap.put(item.key, item);
            pushBackItem(item);
            cacheSize += item.size;
        }
    }

    /**
     * Unlinks the item and decrements fileCount; callers that relink it increment the count again.
     */
    private void removeItem(CacheItem item)
    {
        assert(item != null);
        if(head == item)
            head = item.next;
        if(tail == item)
            tail = item.prev;

        if(item.prev != null)
            item.prev.next = item.next;
        if(item.next != null)
            item.next.prev = item.prev;
        item.prev = null;
        item.next = null;
        --fileCount;
    }

    private void moveToTop(CacheItem item)
    {
        removeItem(item);
        if(head != null)
        {
            item.next = head;
            head.prev = item;
            head = item;
        }
        else
            head = tail = item;
        ++fileCount;
    }

    /**
     * Like moveToTop, but places the item at the tail, first in line for eviction.
     */
    private void moveToBottom(CacheItem item)
    {
        removeItem(item);
        if(tail != null)
        {
            item.prev = tail;
            tail.next = item;
            tail = item;
        }
        else
            head = tail = item;
        ++fileCount;
    }

    /**
     * The assertions require an item that is not linked yet.
     */
    private void pushFrontItem(CacheItem item)
    {
        assert(item != null);
        assert(item.prev == null);
        assert(item.next == null);

        if(head != null)
        {
            item.next = head;
            head.prev = item;
            head = item;
        }
        else
            head = tail = item;
        ++fileCount;
    }

    /**
     * loadFromFileSystem uses this to append entries in descending time order.
     */
    private void pushBackItem(CacheItem item)
    {
        assert(item != null);
        assert(item.prev == null);
        assert(item.next == null);

        if(tail != null)
        {
            item.prev = tail;
            tail.next = item;
            tail = item;
        }
        else
            head = tail = item;
        ++fileCount;
    }

    /**
     * One entry: its key, file, recorded byte size, last use time in milliseconds, and list links.
     */
    private static class CacheItem
    {
        CacheItem(String key, File file)
        {
            this.key = key;
            this.file = file;
        }
        final String key;
        final File file;
        long size = 0;
        long time = 0;

        CacheItem prev = null;
        CacheItem next = null;
    }

    /**
     * Takes each attribute once at construction, so sorting compares fixed values.
     */
    private static class FileItem
    {
        private FileItem(File file)
        {
            this.file = file;
            time = file.lastModified();
            size = file.length();
            name = file.getName();
            isFile = file.isFile();
        }
        final File file;
        final String name;
        final long time;
        final long size;
        final boolean isFile;
    }

    /**
     * Orders files newest first by last modification time.
     */
    private static class CacheFileComparator implements Comparator<File>
    {
        @Override
        public int compare(File o1, File o2)
        {
            return (int) (o2.lastModified() - o1.lastModified());
        }
    }

    private static class CacheItemComparator implements Comparator<FileItem>
    {
        @Override
        public int compare(FileItem o1, FileItem o2)
        {
            // Descending by time. The times are compared directly rather than subtracted, so large
            // gaps keep the correct sign.
            return o2.time < o1.time ? -1 : (o2.time == o1.time ? 0 : 1);
        }
    }

    public long getCacheSize()
    {
        return cacheSize;
    }

    public static final String CACHE_EXTENTION = ".cache";
    public final File rootFolder;
    private boolean initialized = false;
    /**
     * Entry limit, as passed in maxFileCount.
     */
    private final int hashSize;
    private long maxCacheSize = 0;
    private long minFileCount = 0;
    private final HashMap<String, CacheItem> hashMap = new HashMap<String, CacheItem>();
    private final CacheItemComparator fileComparator = new CacheItemComparator();
    /**
     * Most recently used entry; tail is the least recently used one and is evicted first.
     */
    private CacheItem head = null;
    private CacheItem tail = null;
    /**
     * Sum in bytes of the recorded sizes of linked entries.
     */
    private long cacheSize = 0;
    private int fileCount = 0;
}
