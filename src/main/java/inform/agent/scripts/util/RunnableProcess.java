package inform.agent.scripts.util;

import inform.adt.InformException;
import inform.agent.ServerSideHost;
import inform.agent.scripts.Task;
import inform.common.SmartScriptableObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Operating-system process started by a script (System.createProcess). The standard output and
 * error go together to a temporary file, read through the output property. A process still running
 * when the task ends is destroyed.
 */
public class RunnableProcess extends SmartScriptableObject implements Closeable {

    private final ServerSideHost host;
    private final Task task;
    private String application;
    private final ArrayList<String> arguments = new ArrayList<String>();
    private String directory;
    private String codepage;
    private Process process;
    private File outputFile;

    public RunnableProcess(ServerSideHost host, Task task) {
        this.host = host;
        this.task = task;
    }

    @Override
    public String getClassName() {
        return "Process";
    }

    @PropertyTag
    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    @FunctionTag
    public void addArgument(String argument) {
        arguments.add(argument);
    }

    /**
     * Working directory; the agent's own when not set.
     */
    @PropertyTag
    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * Encoding of the output; the platform's when not set.
     */
    @PropertyTag
    public String getCodepage() {
        return codepage;
    }

    public void setCodepage(String codepage) {
        this.codepage = codepage;
    }

    @FunctionTag
    public void start() throws IOException {
        if (application == null || application.isEmpty())
            throw new InformException("Не задано приложение для запуска");
        // One process per object. close() does not clear process, so start() after close() throws
        // too.
        if (process != null)
            throw new InformException("Процесс уже запущен");
        ArrayList<String> command = new ArrayList<String>();
        command.add(application);
        command.addAll(arguments);
        // A new temp file is made for each start; close() deletes it.
        outputFile = File.createTempFile("process", ".out");
        // Output and error go to one file, interleaved. The process never blocks on a full pipe
        // that nobody reads.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(outputFile);
        if (directory != null && !directory.isEmpty())
            builder.directory(new File(directory));
        process = builder.start();
        // Registered so that the task's end closes, and so kills, the process.
        task.registerCloseable(this);
    }

    /**
     * Waits for the end of the process, at most timeout milliseconds when timeout is positive;
     * returns whether it has ended. The wait is cut short when the request is cancelled.
     */
    @FunctionTag
    public boolean waitFor(int timeout) throws InterruptedException {
        checkStarted();
        long deadline = System.currentTimeMillis() + timeout;
        // Polling every 100 ms lets host.idle run between polls. That is how a cancelled request
        // ends the wait.
        while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
            host.idle();
            // A timeout of zero or less waits without limit. The deadline is checked only after a
            // poll, so the wait can run about 100 ms past it.
            if (timeout > 0 && System.currentTimeMillis() >= deadline)
                return false;
        }
        return true;
    }

    /**
     * Starts the process, waits for its end and returns its exit code.
     */
    @FunctionTag
    public int run() throws IOException, InterruptedException {
        start();
        // waitFor(0) returns only when the process has ended, so exitValue cannot throw for a
        // running process.
        waitFor(0);
        return process.exitValue();
    }

    @PropertyTag
    public boolean getIsRunning() {
        return process != null && process.isAlive();
    }

    /**
     * Exit code of the ended process.
     */
    @PropertyTag
    public int getExitCode() {
        checkStarted();
        // exitValue throws IllegalThreadStateException while the process runs.
        return process.exitValue();
    }

    /**
     * Output written so far.
     */
    @PropertyTag
    public String getOutput() throws IOException {
        checkStarted();
        // The codepage is read on each call, so changing it re-decodes the same bytes.
        Charset charset = codepage == null || codepage.isEmpty() ? Charset.defaultCharset() : Charset.forName(codepage);
        return new String(Files.readAllBytes(outputFile.toPath()), charset);
    }

    @FunctionTag
    public void kill() {
        if (process != null)
            process.destroyForcibly();
    }

    /**
     * Destroys the process if it is still running and removes the output file.
     */
    @FunctionTag
    @Override
    public void close() {
        // A process that never started has no file or registration to undo.
        if (process == null)
            return;
        // Detached first so the task's end does not close it a second time.
        task.detachCloseable(this);
        kill();
        if (outputFile != null)
            outputFile.delete();
        outputFile = null;
    }

    private void checkStarted() {
        if (process == null)
            throw new InformException("Процесс не запущен");
    }
}
