/*
 * Converts Visio drawings between the .vsd and .vsdx formats by running an external converter
 * executable as a child process. The byte and path entry points stage data in temporary files,
 * call the matching File overload to run the process, read the produced file back into memory and
 * delete the temporaries. While the process runs, the caller's ServerSideHost is idled once per
 * second, and a non-zero exit turns the process output into an InformException.
 */
package inform.agent.srv;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.agent.CancelRequestException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class ExternalConverter {

    public static final String VSDX_EXT = ".vsdx";
    public static final String VSD_EXT = ".vsd";

    public static final String TEMP_MOUNT_POINT_NAME = "temp";
    public static final String TEMP_MOUNT_POINT = "temp:/";

    /**
     * Executable name used directly under Ini.RootPath; in library mode it is looked up under
     * tools/converter instead.
     */
    private static final String converterName = "converter_service.exe";
    private static final String avesConverterName = "tools/converter/" + converterName;


    private static final String TO_VSDX_CMD = "--vsdx";
    private static final String TO_VSD_CMD = "--vsd";


    /**
     * Converts VSD data to VSDX binary. Calls external converter as a process.
     * @param fileName source vsd file path
     * @param serverSideHost to sync streams data
     * @return conversion result
     * @throws IOException
     */
    public static byte[] convertVsdToVsdx(String fileName, ServerSideHost serverSideHost) throws IOException {
        File tempFolder = null;
        // Temporary files go to the folder behind the temp mount point when one is configured;
        // with a null folder File.createTempFile falls back to the system default temporary
        // directory.
        if (Core.mountfs.hasMountPoint(TEMP_MOUNT_POINT_NAME))
            tempFolder = new File(Core.mountfs.resolvePath(TEMP_MOUNT_POINT));

        // Prefix tags temp files with the agent id, e.g. id a1 gives names like a1-<digits>.vsdx,
        // and uses srv- when no id is set.
        String prefix = Strings.isVoid(Ini.AgentID) ? "srv-" : Ini.AgentID + "-";
        File fileIn = new File(fileName);
        File fileOut = File.createTempFile(prefix, VSDX_EXT, tempFolder);
        try {
            // Success needs a zero exit (the File overload throws otherwise) plus an existing,
            // non-empty output file; anything else ends in an InformException.
            if (convertVsdToVsdx(fileIn, fileOut, serverSideHost) && fileOut.exists() && fileOut.length() != 0) {
                long fileSize = fileOut.length();
                byte[] content = new byte[(int) fileSize];
                try (FileInputStream fileInputStream = new FileInputStream(fileOut)) {
                    fileInputStream.read(content);
                }
                return content;
            }
            throw new InformException("\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u043f\u0440\u0435\u043e\u0431\u0440\u0430\u0437\u043e\u0432\u0430\u043d\u0438\u0435 vsd-vsdx");
        } finally {
            // Runs on success and on every exception, so the output temp file is removed once its
            // bytes are in memory; the source file belongs to the caller and is kept.
            fileOut.delete();
        }
    }

    public static boolean convertVsdToVsdx(File sourceFile, File targetFile, ServerSideHost serverSideHost) throws IOException {
        File converter = Ini.libraryMode ?
                new File(Ini.RootPath, avesConverterName) :
                new File(Ini.RootPath, converterName);

        // --vsdx SOURCE.VSD TARGET.VSDX
        String[] command = new String[4];
        command[0] = converter.getAbsolutePath();
        command[1] = TO_VSDX_CMD;
        command[2] = sourceFile.getAbsolutePath();
        command[3] = targetFile.getAbsolutePath();
        // Arguments are passed as an array, so paths containing spaces reach the converter intact
        // without any shell quoting.
        Process process = Runtime.getRuntime().exec(command);
        int result;
        try (
                InputStream inputStream = process.getInputStream()
                ; InputStream errorStream = process.getErrorStream()
                ; OutputStream outputStream = process.getOutputStream();
        ) {
            // Polls in one-second steps instead of a single blocking wait so the host's idle hook
            // is called regularly during a long conversion.
            while (!process.waitFor(1, TimeUnit.SECONDS)) {
                serverSideHost.idle();
            }

            result = process.exitValue();
            if (result != 0) {
                StringBuilder d = new StringBuilder();
                // Standard output and then standard error are gathered after exit, so the
                // exception message shows the converter's own text in that order.
                readOutput(inputStream, d);
                readOutput(errorStream, d);
                String detail = d.toString().trim();
                if (Strings.isVoid(detail))
                    throw new InformException("\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u043f\u0440\u0435\u043e\u0431\u0440\u0430\u0437\u043e\u0432\u0430\u043d\u0438\u0435 vsd-vsdx");
                else
                    throw new InformException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0435\u043e\u0431\u0440\u0430\u0437\u043e\u0432\u0430\u043d\u0438\u044f vsd \u0432 vsdx:\n" + detail);
            }
            // Reached only with a zero exit code, so this returns true.
            return result == 0;
        }
        catch (InterruptedException e) {
            // An interrupted wait is reported as a cancelled request rather than as an I/O
            // failure.
            throw new CancelRequestException();
        }
    }

    public static byte[] convertVSDXtoVSD(byte[] vsdx, ServerSideHost serverSideHost) throws IOException {
        File tempFolder = null;
        if (Core.mountfs.hasMountPoint(TEMP_MOUNT_POINT_NAME))
            tempFolder = new File(Core.mountfs.resolvePath(TEMP_MOUNT_POINT));

        String prefix = Strings.isVoid(Ini.AgentID) ? "srv-" : Ini.AgentID + "-";
        // The input bytes are written to their own temp file because the converter overload works
        // on file paths.
        File fileIn = File.createTempFile(prefix, VSDX_EXT, tempFolder);
        try {
            try(FileOutputStream fileOutputStream = new FileOutputStream(fileIn)){
                fileOutputStream.write(vsdx);
            }
            File fileOut = File.createTempFile(prefix, VSD_EXT, tempFolder);
            try {
                if (convertVSDXtoVSD(fileIn, fileOut, serverSideHost) && fileOut.exists() && fileOut.length() != 0) {
                    long fileSize = fileOut.length();
                    byte[] content = new byte[(int) fileSize];
                    try (FileInputStream fileInputStream = new FileInputStream(fileOut)) {
                        fileInputStream.read(content);
                    }
                    return content;
                }
                throw new InformException("\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u043f\u0440\u0435\u043e\u0431\u0440\u0430\u0437\u043e\u0432\u0430\u043d\u0438\u0435 vsdx-vsd");
            } finally {
                // Inner finally deletes the output file; the outer one then deletes the staged
                // input, so both are removed however the conversion ends, including when creating
                // the output file fails.
                fileOut.delete();
            }
        } finally {
            fileIn.delete();
        }
    }

    public static boolean convertVSDXtoVSD(File sourceFile, File targetFile, ServerSideHost serverSideHost) throws IOException {
        File converter = Ini.libraryMode ?
                new File(Ini.RootPath, avesConverterName) :
                new File(Ini.RootPath, converterName);
        String[] command = new String[4];
        command[0] = converter.getAbsolutePath();
        // Same process handling as the vsd-to-vsdx overload; only the mode switch passed to the
        // converter differs.
        command[1] = TO_VSD_CMD;
        command[2] = sourceFile.getAbsolutePath();
        command[3] = targetFile.getAbsolutePath();
        Process process = Runtime.getRuntime().exec(command);
        int result;
        try (
                InputStream inputStream = process.getInputStream()
                ; InputStream errorStream = process.getErrorStream()
                ; OutputStream outputStream = process.getOutputStream();
        ) {
            while (!process.waitFor(1, TimeUnit.SECONDS)) {
                serverSideHost.idle();
            }

            result = process.exitValue();
            if (result != 0) {
                StringBuilder d = new StringBuilder();
                readOutput(inputStream, d);
                readOutput(errorStream, d);
                String detail = d.toString().trim();
                if (Strings.isVoid(detail))
                    throw new InformException("\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u043f\u0440\u0435\u043e\u0431\u0440\u0430\u0437\u043e\u0432\u0430\u043d\u0438\u0435 vsdx-vsd");
                else
                    throw new InformException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0435\u043e\u0431\u0440\u0430\u0437\u043e\u0432\u0430\u043d\u0438\u044f vsdx \u0432 vsd:\n" + detail);
            }
            return result == 0;
        }
        catch (InterruptedException e) {
            throw new CancelRequestException();
        }
    }


    private static void readOutput(InputStream stream, StringBuilder result) throws IOException {
        if (stream == null)
            return;

        // Decodes with the platform default charset and appends each line with a trailing newline;
        // closing the reader also closes the process stream.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
            String s;
            while ((s = in.readLine()) != null) {
                result
                        .append(s)
                        .append('\n');
            }
        }
    }
}
