// Part of the phone stand-in: the start command's program (stubs/start.sh runs it). It starts the
// backend stand-in, then opens the app on the phone stand-in in Robolectric and reads commands
// from standard input, one a line, printing the screen after each, until quit or end of input.
// While it waits for a command the phone's clock follows the wall clock, so timers fire.
// The phone keeps the app's storage (its data folder) and the permissions it granted between
// starts, in target/standin; the argument "fresh" starts from a fresh install. "location=LAT,LON"
// is where the phone is when the app opens (else at The Foggy Pint, in San Francisco). Another
// argument names the picture file that the phone's camera and gallery hand over (Phone). The
// command "reinstall" installs the app afresh during a start (its storage wiped, a new process)
// while the backend keeps its state.
package standin.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.QueuedWork;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.backend.Backend;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final String END = "\u0000end";
    /** The app's storage kept between starts. */
    private static final File KEPT = new File("target/standin/phone");
    /** The permissions the app holds, kept between starts as a phone keeps them. */
    private static final Path GRANTED = new File("target/standin/permissions.txt").toPath();

    public static void main(String[] args) throws Exception {
        if (Arrays.asList(args).contains("fresh")) {
            delete(KEPT.toPath());
            Files.deleteIfExists(GRANTED);
        }
        for (String arg : args) {
            if (arg.startsWith("location=")) System.setProperty("standin.location", arg.substring(9));
            else if (!arg.equals("fresh")) System.setProperty("standin.picture", arg);
        }
        Backend.start();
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
        // The commands reach each install's sandbox through the JVM's own properties.
        System.getProperties().put("standin.input", lines);
        for (int install = 0; ; install++) {
            // HostRunner gives each install its own sandbox: the app's statics start afresh.
            System.setProperty("standin.install", String.valueOf(install));
            System.clearProperty("standin.reinstall");
            Result result = new JUnitCore().run(Start.class);
            for (Failure f : result.getFailures()) System.err.println(f.getTrace());
            if (!result.wasSuccessful() || System.getProperty("standin.reinstall") == null) {
                System.exit(result.wasSuccessful() ? 0 : 1);
            }
            delete(KEPT.toPath());
            Files.deleteIfExists(GRANTED);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void phone() throws Exception {
        final BlockingQueue<String> lines = (BlockingQueue<String>) System.getProperties().get("standin.input");
        Application app = RuntimeEnvironment.getApplication();
        Path data = app.getDataDir().toPath();
        copy(KEPT.toPath(), data);
        if (Files.exists(GRANTED)) shadowOf(app).grantPermissions(Files.readAllLines(GRANTED).toArray(new String[0]));
        Phone phone = new Phone(true);
        String[] at = System.getProperty("standin.location", "37.7651,-122.4216").split(",");
        phone.location(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
        String shown = phone.launch();
        System.out.print(shown);
        while (true) {
            String line = lines.poll(200, TimeUnit.MILLISECONDS);
            if (line != null && (line.equals(END) || line.trim().equals("quit"))) {
                phone.settle();
                ReflectionHelpers.callStaticMethod(QueuedWork.class, "waitToFinish");
                delete(KEPT.toPath());
                copy(data, KEPT.toPath());
                List<String> granted = new ArrayList<>();
                for (String p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
                    if (app.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) granted.add(p);
                }
                Files.write(GRANTED, granted);
                return;
            }
            if (line != null && System.console() == null) System.out.println("> " + line.trim());
            if (line != null && line.trim().equals("reinstall")) {
                System.setProperty("standin.reinstall", "yes");
                return;
            }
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

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> all = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
