/*
 * Runs two in-process servers on free local ports, and each one serves one connection at a time on
 * its own daemon thread. Messages received over SMTP are appended to the shared messages list, and
 * the POP3 side reads that same list, so a mail sent to the SMTP port can be fetched back from the
 * POP3 port. Both listeners start in the constructor. Close shuts their sockets, which ends each
 * accept loop.
 */
package inform.agent.scripts;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local mail server for the Mail package: SMTP keeps each message it is given, POP3 hands them
 * out again. Only the commands the mail client sends are answered.
 */
class MailServer implements AutoCloseable {

    /**
     * The SMTP thread writes this list and the POP3 thread reads it; a copy-on-write list lets
     * both use it without locking.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * Port 0 lets the system pick a free port, and the chosen port can then be read from the
     * socket.
     */
    final ServerSocket smtp = new ServerSocket(0);
    final ServerSocket pop3 = new ServerSocket(0);

    MailServer() throws Exception {
        serve(smtp, true);
        serve(pop3, false);
    }

    private void serve(ServerSocket server, boolean isSmtp) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed())
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    if (isSmtp)
                        smtp(in, out);
                    else
                        pop3(in, out);
                } catch (Exception ignored) {
                    // the connection or the server was closed
                }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void smtp(BufferedReader in, PrintWriter out) throws Exception {
        out.print("220 localhost\r\n");
        out.flush();
        // The update clause flushes after each reply, so every command's answer is sent before the
        // next line is read.
        for (String line; (line = in.readLine()) != null; out.flush()) {
            if (line.startsWith("DATA")) {
                out.print("354 go on\r\n");
                out.flush();
                StringBuilder message = new StringBuilder();
                // Collects lines up to the lone dot that ends DATA. If the connection closes
                // mid-message, readLine gives null and equals throws, so the catch in serve drops
                // the connection.
                for (String l; !(l = in.readLine()).equals("."); )
                    message.append(l).append("\r\n");
                messages.add(message.toString());
            }
            // After a DATA block this 250 acknowledges the stored message; only a line starting
            // with QUIT gets 221.
            out.print(line.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
        }
    }

    private void pop3(BufferedReader in, PrintWriter out) throws Exception {
        out.print("+OK ready\r\n");
        out.flush();
        for (String line; (line = in.readLine()) != null; out.flush()) {
            String[] cmd = line.split(" ");
            switch (cmd[0]) {
                case "CAPA" -> out.print("-ERR\r\n");
                case "STAT" -> out.print("+OK " + messages.size() + " " + messages.stream().mapToInt(String::length).sum() + "\r\n");
                // Message numbers are 1-based: LIST 2 reports the length of messages.get(1).
                case "LIST" -> out.print("+OK " + cmd[1] + " " + messages.get(Integer.parseInt(cmd[1]) - 1).length() + "\r\n");
                case "RETR", "TOP" -> out.print("+OK\r\n" + messages.get(Integer.parseInt(cmd[1]) - 1) + ".\r\n");
                default -> out.print("+OK\r\n");
            }
            if (cmd[0].equals("QUIT"))
                return;
        }
    }

    @Override
    public void close() throws Exception {
        smtp.close();
        pop3.close();
    }
}
