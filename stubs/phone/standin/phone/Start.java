// Part of the phone stand-in: the start command's program (stubs/start.sh runs it). It starts the
// backend stand-in, then opens the app on the phone stand-in in Robolectric and reads commands
// from standard input, one a line, printing the screen after each, until quit or end of input.
// While it waits for a command the phone's clock follows the wall clock, so timers fire.
package standin.phone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.GraphicsMode;

import standin.backend.Backend;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final String END = "\u0000end";

    public static void main(String[] args) throws Exception {
        Backend.start();
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void phone() throws Exception {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        Phone phone = new Phone(true);
        String shown = phone.launch();
        System.out.print(shown);
        while (true) {
            String line = lines.poll(200, TimeUnit.MILLISECONDS);
            if (line != null && (line.equals(END) || line.trim().equals("quit"))) return;
            if (line != null && System.console() == null) System.out.println("> " + line.trim());
            String out;
            try {
                if (line != null) {
                    out = phone.exec(line);
                } else {
                    // Nothing typed: time passes; the screen shows again only if it changed.
                    phone.settle();
                    out = phone.screen();
                    if (shown.endsWith(out)) continue;
                }
            } catch (Throwable e) {
                boolean typo = e instanceof IOException || e instanceof NumberFormatException || e instanceof IndexOutOfBoundsException
                        || e.getStackTrace().length > 0 && e.getStackTrace()[0].getClassName().startsWith(Phone.class.getName());
                if (typo) {
                    out = "error: " + e.getMessage() + "\n" + phone.screen();
                } else {
                    e.printStackTrace(System.out);
                    out = "the app crashed (above); the phone goes on\n" + phone.screen();
                }
            }
            System.out.print(out);
            System.out.flush();
            shown = out;
        }
    }
}
