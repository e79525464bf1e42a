/*
 * Converts old Visio diagram bytes to a newer format. It loads a library jar from the lib
 * directory in its own class loader and drives it by reflection. The jar with the greatest file
 * name is found first. Then, inside a privileged action, the loader loads the license and diagram
 * classes, applies the bundled license, reads the input into a diagram and saves it to a byte
 * array. Failures surface as InformException with numbered codes.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Конвертация старых форматов VisioDocument (.vsd) в VisioDocument .vsdx|vssx
 * предусловие: в директории lib должен находиться jar-файл aspose-diagram-{ver}...jar
 */
public class VisioOldFormatsConverter {
    private static final String SYSTEM_LICENSE_RESOURCE = "/resources/license/Aspose.Diagram.Java.lic";
    private final ServerSideHost stateHost;

    /**
     * Each constant holds the int passed as the second argument of the library's save call.
     */
    public enum SaveFormat {
        VSDX(15),
        VSSX(17);

        private final int formatIdx;

        SaveFormat(int formatIdx) {
            this.formatIdx = formatIdx;
        }

        public int formatIdx() {
            return formatIdx;
        }
    }

    /**
     * Built with the one-argument URLClassLoader constructor, so its parent is the system class
     * loader.
     */
    public static class CustomClassLoader extends URLClassLoader {
        private final Set<String> netLibsWhiteList = new HashSet<>(Arrays.asList("java.net.URL", "java.net.URI"));

        public CustomClassLoader(URL[] urls) {
            super(urls);
        }

        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException {
            // Запрещаем загрузку сетевых классов, кроме разрешённых
            if (name.toLowerCase().contains(".net.") && !netLibsWhiteList.contains(name)) {
                // Matching ignores case, so a name such as java.net.Socket is refused, while
                // java.net.URL passes because it is exactly whitelisted.
                throw new ClassNotFoundException("Ошибка конвертации VSD. Код ошибки: 003 (" + name + ")");
            }
            return super.loadClass(name);
        }
    }

    public VisioOldFormatsConverter(ServerSideHost requestState) {
        this.stateHost = requestState;
    }

    public byte[] convertOldVisioFormatToNew(byte[] content, SaveFormat format) throws Exception {
        // The host is optional; with null, status updates are skipped but conversion still runs.
        if (stateHost != null) {
            stateHost.putRequestStateCaption("Выполняется конвертация VSD-файла");
            stateHost.putRequestStateText("Статус: анализ VSD-файла");
        }
        Core.logger.info("Выполняется конвертация VSD-файла");
        URL converterJarUrl = getConverterJarUrl();

        PrivilegedAction<byte[]> action = () -> {
            // Closing the loader at the end of this block releases the jar, so the diagram is used
            // only inside it.
            try (URLClassLoader classLoader = new CustomClassLoader(new URL[]{converterJarUrl })) {
                Class<?> licenseClass = classLoader.loadClass("com.aspose.diagram.License");
                Class<?> diagramClass = classLoader.loadClass("com.aspose.diagram.Diagram");

                // The license must be applied before the diagram is built; a false result throws
                // code 002, which the catch below rewraps as code 004.
                boolean isLicenseSet = applyLicense(licenseClass);
                if (!isLicenseSet) {
                    throw new InformException("Ошибка конвертации VSD. Код ошибки: 002");
                }

                Object diagram;
                try (InputStream is = new ByteArrayInputStream(content)) {
                    diagram = diagramClass.getConstructor(InputStream.class).newInstance(is);
                }

                try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                    diagramClass.getMethod("save", OutputStream.class, int.class).invoke(diagram, os, format.formatIdx());
                    return os.toByteArray();
                }
            }
            catch(Exception ex) {
                throw new InformException("Ошибка конвертации VSD. Код ошибки: 004", ex);
            }
        };
        // Runs the action and returns the converted bytes; any failure inside arrives as an
        // InformException.
        return AccessController.doPrivileged(action);
    }

    private static URL getConverterJarUrl() throws Exception {
        File libDirectory = new File(Ini.RootPath, "lib");
        File[] jarDirectoryFiles = libDirectory.listFiles();
        // listFiles returns null for a missing or unreadable directory; this check runs only when
        // assertions are enabled.
        assert jarDirectoryFiles != null;

        // File's natural order compares paths as text, so the greatest name wins by characters,
        // not by numeric version.
        File jarLib = Stream.of(jarDirectoryFiles)
                .filter(file -> file.isFile() && file.getName().startsWith("aspose-diagram-"))
                .max(Comparator.naturalOrder())
                .orElseThrow(() -> new FileNotFoundException("Не удалось найти jar файл"));

        return jarLib.toURI().toURL();
    }

    private static boolean applyLicense(Class<?> licenseClass) {
        // The license is read from this class's own resources, not from the loaded jar.
        try (InputStream is = VisioOldFormatsConverter.class.getResourceAsStream(
                SYSTEM_LICENSE_RESOURCE)) {
            Object license = licenseClass.getDeclaredConstructor().newInstance();
            licenseClass.getMethod("setLicense", InputStream.class).invoke(license, is);
            // Invoked with a null target, so it is called as a static method.
            return (Boolean) licenseClass.getMethod("isLicenseSet").invoke(null);
        }
        catch(RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new InformException("Ошибка конвертации VSD. Код ошибки: 001");
        }
    }
}
