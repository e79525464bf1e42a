/*
 * Selects client update packages, which are zip files in the product's folder under Ini.PatchPath,
 * and reports the choice as a tagged binary reply. getClientUpdateInfo collects versions marked by
 * .bad files through getBadVersions, picks the newest acceptable package through getMaxVersion
 * and, when a current version is known, pulls change notes from the package's phx.exe through
 * getChanges. getMaxRenewal does a simpler newest-zip pick for a named folder, and
 * getDictionaryRenewal packs dictionary files into an in-memory zip once and caches it with its
 * version.
 */
package inform.agent;

import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TagVersionInfo;
import inform.adt.taggedio.TaggedWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ClientUpdateInfo
{
    /**
     * Tag numbers used for fields of the tagged reply and of the nested bad-version record.
     */
    public static final int TAG_VERSION_MAJOR       = 1;
    public static final int TAG_VERSION_MINOR       = 2;
    public static final int TAG_VERSION_RELEASE     = 3;
    public static final int TAG_VERSION_FILE_SIZE   = 4;
    public static final int TAG_VERSION_FILE_NAME   = 5;
    public static final int TAG_VERSION_ABSENT      = 6;
    public static final int TAG_VERSION_BAD_LIST    = 7;
    public static final int TAG_VERSION_MIRROR      = 8;
    public static final int TAG_VERSION_CHANGES     = 9;
    public static final int TAG_PRODUCT_INFO        = 10;
    public static final int TAG_VERSION_UPDATE      = 11;

    /**
     * Each file name ending in .bad that parses against the product becomes an entry; badVer is
     * reused for parsing, so a copy is added. A missing product folder yields an empty list.
     */
    public static ArrayList<VersionInfo> getBadVersions(ProductInfo productInfo) throws java.io.IOException
    {
        ArrayList<VersionInfo> badList = new ArrayList<>();
        final File dir = new File(Ini.PatchPath, productInfo.folder());
        if (!dir.isDirectory()) { return badList; }
        String badMark[] = dir.list(badFilter);
        VersionInfo badVer = new VersionInfo();
        for(String bad : badMark) {
            if(badVer.parse(bad, productInfo)) {
                badList.add( new VersionInfo(badVer));
            }
        }
        return badList;
    }

    public static File getMaxVersion(VersionInfo currentVersion, ArrayList<VersionInfo> badList, VersionInfo maxVersion, ProductInfo productInfo) throws java.io.IOException
    {
        return getMaxVersion(currentVersion, badList, maxVersion, productInfo, null, null);
    }

    /**
     * Returns the newest zip that passes every filter and writes its version into maxVersion, or
     * null with maxVersion cleared when none passes or the folder is missing. Filters in order:
     * same channel, same Major.Minor as currentVersion when StrictUpdateClient is on, not below
     * minRange and not above maxRange, not below the best so far, non-empty, not in badList, and
     * openable per Core.checkFileSafeOpen.
     */
    public static File getMaxVersion(VersionInfo currentVersion, ArrayList<VersionInfo> badList, VersionInfo maxVersion, ProductInfo productInfo, VersionInfo minRange, VersionInfo maxRange) throws java.io.IOException
    {
        maxVersion.clear();
        final File dir = new File(Ini.PatchPath, productInfo.folder());
        if (!dir.isDirectory()) { return null; }
        File res = null;
        File[] fList = dir.listFiles(zipFilter);
        VersionInfo candidate = new VersionInfo();
        for(File f : fList) {
            if( !f.isDirectory() && candidate.parse(f.getName(), productInfo) ) {  // zip file check
                if (!Strings.equalsEmpty(candidate.getChannel(), productInfo.channel())) {
                    continue;
                }
                if( currentVersion!=null && Ini.StrictUpdateClient )
                {
                    // For example a 3.1 client under StrictUpdateClient only considers 3.1
                    // packages, even when 3.2.0 exists.
                    if ( !(currentVersion.getMajor()==candidate.getMajor() && currentVersion.getMinor()==candidate.getMinor()))
                    {
                        continue; // require client version matching by Major.Minor numbers
                    }
                }
                if( minRange!=null && candidate.lessThen(minRange) )
                    continue;
                if( maxRange!=null && maxRange.lessThen(candidate) )
                    continue;
                // maxVersion grows as files are accepted, so each candidate competes with the best
                // found so far; listFiles gives no fixed order.
                if(candidate.lessThen(maxVersion))
                    continue;
                if(f.length() == 0L)
                    continue;    // broken!

                boolean bad = false;
                for(VersionInfo badVer: badList) {
                    if( candidate.equals(badVer) ) { bad = true; break; }
                }
                if(bad) { continue; }
                // maxVersion advances only for files that pass the open check, so an unopenable
                // newer file does not hide an older usable one.
                if( Core.checkFileSafeOpen(f.getAbsolutePath()) )
                {
                    maxVersion.assign(candidate);
                    res = f;
                }
            }
        }
        return(res);
    }

    /**
     * Reads phx.exe inside the package as ANSI text and returns the block from the PREFIX marker
     * up to the heading for currentVersion, with other version headings and a revision line
     * stripped. Returns null when the entry, the marker or the heading is missing; the heading
     * must lie within the chars held after one more read following the marker, 8192 at most.
     */
    public static String getChanges(File update, VersionInfo currentVersion) throws IOException
    {
        final char[] PREFIX = "+ - Новая возможность".toCharArray();
        final char[] SUFFIX = String.format("--- %s ---", currentVersion.toString()).toCharArray();

        ZipFile zipFile = new ZipFile(update);
        try
        {
            ZipEntry entry = zipFile.getEntry("phx.exe");
            if (entry == null) { return null; }
            InputStreamReader reader = new InputStreamReader(zipFile.getInputStream(entry), TaggedWriter.ANSI);
            try
            {
                char[] buff = new char[8192];
                int buffEnd = 0;
                int readed;
                while ((readed = reader.read(buff, buffEnd, buff.length - buffEnd)) >= 0)
                {
                    readed += buffEnd;
                    int prefixIdx = Strings.indexOf(buff, readed, PREFIX, PREFIX.length);
                    if (prefixIdx >= 0)
                    {
                        // Moves the marker and everything after it to the start of the buffer,
                        // then fills the rest with one more read.
                        buffEnd = readed - prefixIdx;
                        System.arraycopy(buff, prefixIdx, buff, 0, (buffEnd));
                        readed = reader.read(buff, buffEnd, buff.length - buffEnd);
                        // End of stream leaves only the moved chars to search.
                        readed = (readed == -1 ? buffEnd : readed + buffEnd);
                        int suffixIdx = Strings.indexOf(buff, readed, SUFFIX, SUFFIX.length);
                        if (suffixIdx == -1) { return null; }
                        String s = new String(buff, 0, suffixIdx);
                        // Collapses each version heading line and its surrounding line breaks into
                        // one newline: a CRLF --- 3.12.4 --- CRLF b becomes a, a newline, b.
                        s = s.replaceAll("[\r\n]+--- \\d\\.\\d+\\.\\d+ ---.*[\r\n]+", "\n");
                        // Drops the first line containing {$Revision, together with a following
                        // rule of ten or more dashes if present.
                        s = s.replaceFirst("[\r\n].*\\{\\$Revision.*[\r\n](?:[\r\n]+-{10,})?", "");
                        return s.trim();
                    }
                    // keep the tail in case the prefix spans two reads
                    int shift = readed - PREFIX.length;
                    // When fewer chars than the marker length were read, all are kept; otherwise,
                    // with 8192 read, the last PREFIX.length chars move to the front and the next
                    // read appends after them.
                    if (shift > 0)
                    {
                        buffEnd = PREFIX.length;
                        System.arraycopy(buff, shift, buff, 0, buffEnd);
                    } else { buffEnd = readed; }
                }
                return null;
            } finally { reader.close(); }
        }
        finally { zipFile.close(); }
    }

    /**
     * Returns the zip in PatchPath/dictionary whose version is neither equal to nor below
     * maxVersion and is highest among such files, updating maxVersion in place; names are parsed
     * without a product and empty files are ignored. Returns null when the folder cannot be listed
     * or nothing qualifies.
     */
    public static File getMaxRenewal(String dictionary, TagVersionInfo maxVersion) throws java.io.IOException {
        String path = Ini.PatchPath;
        final File dir = new File(new File(path), dictionary);
        File fList[] = dir.listFiles(zipFilter);
        if(fList == null)
            return(null);

        VersionInfo candidate = new VersionInfo();
        File res = null;

        for(File f : fList) {
            if( !f.isDirectory() && candidate.parse(f.getName(), null) ) {  // zip file check
                if( !candidate.equals(maxVersion) && !candidate.lessThen(maxVersion) && f.length()!=0L ) {
                    maxVersion.assign(candidate);
                    res = f;
                }
            }
        }
        return(res);
    }


    /**
     * Accepts names ending with any given suffix; suffixes carry no dot, so dic matches both a.dic
     * and adic, and no matches version.no.
     */
    public static class FilenameExtFilter implements FilenameFilter {
        private final String[] exts;

        public FilenameExtFilter(String... exts) {
            this.exts = exts;
        }

        @Override
        public boolean accept(File dir, String name) {
            for(String ext : exts) {
                if(name.endsWith(ext))
                    return(true);
            }
            return(false);
        }
    }

    /**
     * Cache filled by the first getDictionaryRenewal call and never refreshed; dictionary stays
     * null when no folder could be listed.
     */
    private static VersionInfo dictionaryVersion;
    private static byte[] dictionary;

    /**
     * On the first call zips every dic, aff, words and no file from HomePath/folder, or from
     * RootPath/folder if the first cannot be listed, and reads the version from version.no as
     * UTF-8 text; synchronized on the class, so this runs once. Returns the cached zip only when
     * its version is neither equal to nor below maxVersion, else null.
     */
    public static synchronized byte[] getDictionaryRenewal(String folder, VersionInfo maxVersion) throws java.io.IOException {
        if(dictionaryVersion == null) {
            dictionaryVersion = new VersionInfo();
            File dir = new File(new File(Ini.HomePath), folder);
            File fList[] = dir.listFiles(new FilenameExtFilter("dic", "aff", "words", "no"));
            if(fList == null) {
                dir = new File(new File(Ini.RootPath), folder);
                fList = dir.listFiles(new FilenameExtFilter("dic", "aff", "words", "no"));
            }

            if(fList != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try(ZipOutputStream zos = new ZipOutputStream(baos)) {
                    for(File f : fList) {
                        byte[] bytes = Files.readAllBytes(f.toPath());
                        String fname = f.getName();
                        ZipEntry entry = new ZipEntry(fname);
                        zos.putNextEntry(entry);
                        zos.write(bytes);
                        zos.closeEntry();

                        // The version comes from this file's content, not its name; the file is
                        // still packed into the zip.
                        if("version.no".equalsIgnoreCase(fname)) {
                            String str = new String(bytes, StandardCharsets.UTF_8);
                            dictionaryVersion.parse(str, null);
                        }
                    }
                }
                dictionary = baos.toByteArray();
            }
        }

        // dict file check
        if(!dictionaryVersion.equals(maxVersion) && !dictionaryVersion.lessThen(maxVersion))
            return(dictionary);
        else
            return(null);
    }

    /**
     * Same selection the reply uses, without writing anything; maxVersion receives the chosen
     * version.
     */
    public static File getRecommendedVersion(VersionInfo currentVersion, VersionInfo maxVersion, ProductInfo productInfo) throws java.io.IOException {
        ArrayList<VersionInfo> badList = getBadVersions(productInfo);
        return(getMaxVersion(currentVersion, badList, maxVersion, productInfo));
    }

    /**
     * Writes the bad list as one raw field of repeated major, minor, release and update values,
     * omitted when empty; then either the chosen package's version, size, absolute path, product
     * info and optional change notes, or an empty TAG_VERSION_ABSENT.
     */
    public static void getClientUpdateInfo(VersionInfo currentVersion, ProductInfo productInfo, TaggedWriter out) throws java.io.IOException {
        ByteArrayOutputStream bad = null;
        ArrayList<VersionInfo> badList = getBadVersions(productInfo);
        if(!badList.isEmpty()) {
            bad = new ByteArrayOutputStream();
            TaggedWriter tow = new TaggedWriter(bad);
            for(VersionInfo vi : badList) {
                tow.putInt32(TAG_VERSION_MAJOR, vi.getMajor());
                tow.putInt32(TAG_VERSION_MINOR, vi.getMinor());
                tow.putInt32(TAG_VERSION_RELEASE, vi.getRelease());
                tow.putInt32(TAG_VERSION_UPDATE, vi.getUpdate());
            }
            tow.flush();
        }

        if(bad!=null)
            out.putRaw(TAG_VERSION_BAD_LIST, bad);

        VersionInfo maxVersion = new VersionInfo();
        File update = getMaxVersion(currentVersion, badList, maxVersion, productInfo);
        if(update!=null) {
            long fsize = update.length();
            if(fsize != 0L) {               // broken!
                out.putInt32(TAG_VERSION_MAJOR, maxVersion.getMajor());
                out.putInt32(TAG_VERSION_MINOR, maxVersion.getMinor());
                out.putInt32(TAG_VERSION_RELEASE, maxVersion.getRelease());
                out.putInt32(TAG_VERSION_FILE_SIZE, (int) fsize);

                out.putAnsi(TAG_VERSION_FILE_NAME, update.getAbsolutePath());

                //api version/update bridging
                productInfo = new ProductInfo(productInfo, maxVersion.getUpdate());
                productInfo.storeTo(TAG_PRODUCT_INFO, out);

                // Without a current version there is no heading to stop at, so change notes are
                // skipped.
                if (currentVersion==null) { return; }
                String changes;
                try {
                    changes = ClientUpdateInfo.getChanges(update, currentVersion);
                } catch (Throwable ex) {
                    Core.logger.error("cannot fetch update changes", ex);
                    changes = null;
                }
                if (changes!=null) {
                    out.putAnsi(TAG_VERSION_CHANGES, changes);
                }
            } else {
                // bad file on this server
                out.putEmpty(TAG_VERSION_ABSENT);
            }
        } else {
            // no newer update available
            out.putEmpty(TAG_VERSION_ABSENT);
        }
    }

    /**
     * Same reply as the stream form, flushed and returned as bytes.
     */
    public static byte[] getClientUpdateInfo(VersionInfo currentVersion, ProductInfo productInfo) throws java.io.IOException
    {
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        TaggedWriter reply = new TaggedWriter(res);
        getClientUpdateInfo(currentVersion, productInfo, reply);
        reply.flush();
        return(res.toByteArray());
    }

    /**
     * Filter for a single ending, given here with the dot included.
     */
    private static class FileExtentionFilter implements FilenameFilter {
        String ends;

        public FileExtentionFilter(String ends) {
            super();
            this.ends = ends;
        }

        @Override
        public boolean accept(File d, String name) {
            return(name.endsWith(ends));
        }
    }

    /**
     * Marker files whose names give versions to skip, and the update packages themselves.
     */
    private static final FileExtentionFilter badFilter = new FileExtentionFilter(".bad");
    private static final FileExtentionFilter zipFilter = new FileExtentionFilter(".zip");
}
