package inform.agent;

import inform.adt.InformException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Вариант файловой системы с точками монтирования.
 * Точки задаются именем, вместо которого подставляется путь к физическому корню.
 */
public class Vfs {

    /**
     * Описание точки монтирования.
     */
    public static class MountPoint {
        /**
         * Имя точки.
         */
        private final String name;

        /**
         * Развертка имени.
         */
        private final String replacement;

        /**
         * Физический путь.
         */
        private final String rootPath;

        /**
         * Шаблон имени в полном пути.
         */
        private final Pattern pattern;

        public MountPoint(String name, String path) {
            this(name, path, null);
        }

        public MountPoint(String name, String path, String rootPath) {
            this.name = name;
            // The mount path gets a trailing slash, and quoteReplacement makes any '$' and '\' in
            // it literal in replaceFirst.
            this.replacement = Matcher.quoteReplacement(path.endsWith("/") ? path : path + "/");
            this.rootPath = rootPath == null ? null : Matcher.quoteReplacement(rootPath.endsWith("/") ? rootPath : rootPath + "/");
            // Matches "name:" anywhere in a path, ignoring case.
            this.pattern = Pattern.compile(name + ":", Pattern.CASE_INSENSITIVE);
        }

        /**
         * @return имя точки монтирования
         */
        public String getName() {
            return name;
        }

        /**
         * Преобразует путь, разворачивая первое вхождение имени точки.
         *
         * @param path путь
         * @return преобразованный путь
         */
        public String resolve(String path) {
            // Only the first occurrence is replaced. For example, with name "data" and path
            // "/srv/d", "data:x/y" becomes "/srv/d/x/y".
            return pattern.matcher(path).replaceFirst(replacement);
        }

        /**
         * Совпадает ли выражение с точкой монтирования.
         *
         * @param path путь
         * @return true, если путь целиком совпадает с именем точки
         */
        public boolean matches(String path) {
            return pattern.matcher(path).matches();
        }

        public String getRootPath() {
            return rootPath;
        }
    }

    /**
     * Присутствие имени точки монтирования после разделителя пути.
     */
    private static final Pattern MOUNT_POINT0 = Pattern.compile(".*[/\\\\](\\w+):.*");
    /**
     * Имя точки монтирования в начале пути.
     */
    private static final Pattern MOUNT_POINT1 = Pattern.compile("(\\w+):.*");

    /**
     * Allows one leading slash, as a file URL path like "/data:x" has.
     */
    private static final Pattern ABSOLUTE_FILE = Pattern.compile("/?\\w+:.*");

    /**
     * Коллекция точек монтирования.
     */
    private final Collection<MountPoint> mountPoints = new ArrayList<MountPoint>();

    public Collection<MountPoint> getMountPoints() {
        return mountPoints;
    }

    /**
     * Добавляет точку монтирования.
     *
     * @param name имя точки
     * @param path путь
     */
    public void addMountPoint(String name, String path) {
        mountPoints.add(new MountPoint(name, path));
    }

    /**
     * Добавляет точку монтирования.
     *
     * @param name     имя точки
     * @param path     путь
     * @param rootPath физический путь
     */
    public void addMountPoint(String name, String path, String rootPath) {
        mountPoints.add(new MountPoint(name, path, rootPath));
    }

    /**
     * Если путь выглядит как присутствие точки монтирования, убеждается, что путь корректен.
     *
     * @param path путь
     * @throws MalformedURLException если точка монтирования не найдена
     */
    public void checkPath(String path) throws MalformedURLException {
        // Требуется имя файла.
        if (!ABSOLUTE_FILE.matcher(path).matches())
            throw new IllegalArgumentException("Требуется абсолютный путь к файлу \"" + path + "\"");
        // Собираем имена известных точек.
        Set<String> mpNames = new HashSet<String>();
        // Names are collected exactly as given, so this check is case-sensitive even though
        // resolution ignores case.
        for (final MountPoint mp : mountPoints) {
            mpNames.add(mp.getName());
        }
        // Ищем группы в полном имени файла.
        Matcher m = MOUNT_POINT0.matcher(path);
        while (m.find())
            // Содержит разделитель пути.
            if (!mpNames.contains(m.group(1)))
                throw new MalformedURLException("Неизвестная точка \"" + m.group(1) + ":\"");
        // Checks the "name:" at the very start of the path.
        m = MOUNT_POINT1.matcher(path);
        while (m.find())
            // Путь начинается с имени точки.
            if (!mpNames.contains(m.group(1)))
                throw new MalformedURLException("Неизвестная точка \"" + m.group(1) + ":\"");
    }

    /**
     * Разворачивает точки монтирования.
     *
     * @param path путь
     * @return преобразованный путь
     */
    public String resolvePath(String path) {
        // Points are applied in the order they were added, and each sees the output of the
        // previous one.
        for (MountPoint mp : mountPoints)
            path = mp.resolve(path);
        return path;
    }

    /**
     * Определяет, присутствует ли заданная точка монтирования.
     *
     * @param point точка монтирования
     * @return true если присутствует
     */
    public boolean hasMountPoint(String point) {
        for (MountPoint mp : mountPoints)
            if (mp.getName().equals(point))
                return true;
        return false;
    }

    ///////////////////////////////// Функции и методы проверки и преобразования пути //////////////////////////////////

    /**
     * Преобразует путь к файлу, содержащий имена точек.
     *
     * @param url источник
     * @return проверенный и разрезолвленный путь
     * @throws MalformedURLException если точка монтирования не найдена
     */
    public URL resolve(URL url) throws MalformedURLException {
        // Only file URLs are checked and rewritten; any other protocol is returned as is.
        if ("file".equals(url.getProtocol())) {
            String file = url.getFile();
            checkPath(file);
            String _file = resolvePath(file);
            // A new URL is built only when the path changed; otherwise the same object is
            // returned.
            if (!file.equals(_file))
                return new URL(url.getProtocol(), url.getHost(), _file);
        }
        return url;
    }

    /**
     * Преобразует путь к файлу, содержащий имена точек.
     *
     * @param file источник
     * @return проверенный и разрезолвленный файл
     * @throws MalformedURLException если точка монтирования не найдена
     */
    public File resolve(File file) throws MalformedURLException {
        String path = file.getPath();
        String _path = strictResolvePath(path);
        // The original File is returned when no mount point applied.
        if (!path.equals(_path))
            return new File(_path);
        return file;
    }

    /**
     * Преобразует путь к файлу, содержащий имена точек.
     *
     * @param path источник
     * @return проверенный и разрезолвленный путь
     * @throws MalformedURLException если точка монтирования не найдена
     */
    public String strictResolvePath(String path) throws MalformedURLException {
        checkPath(path);
        return resolvePath(path);
    }

    public String[] getMountNames() {
        String[] names = new String[mountPoints.size()];
        int index = 0;
        for (final MountPoint p : mountPoints)
            names[index++] = p.getName();
        return names;
    }

    /**
     * If this file exists under a point's root path, the network storage is taken as not mounted.
     */
    private static final String NFS_UNMOUNT_MARKER = ".nomedia";

    /**
     * Проверяет, смонтирована ли файловая система для заданной точки монтирования.
     *
     * @param mountPoint имя точки монтирования
     * @throws InformException если хранилище не смонтировано
     */
    public void checkNFSMounted(String mountPoint) {
        // Only the first point with this exact name is checked. Points without a root path are
        // never reported.
        for (final MountPoint mp : mountPoints) {
            if (mp.name.equals(mountPoint) && mp.rootPath != null) {

                if (new File(mp.rootPath, NFS_UNMOUNT_MARKER).exists()) {
                    String message = "Файловое хранилище недоступно, файл не может быть изменен. Повторите попытку позже или обратитесь к администратору.";
                    String detail = "Для места хранения блоб-файла blobfs." + mountPoint + "=" + mp.rootPath + " нет смонтированной сетевой файловой системы.";
                    throw new InformException(message).detail(detail);
                }
                break;
            }
        }
    }
}
