/*
 * Drives the app through Host from text commands: main records --standalone in a system property,
 * defaults Robolectric to non-preinstrumented jars unless already set, and runs Session with JUnit
 * so it executes under RobolectricTestRunner, exiting 1 on failure. Session starts the host, then
 * for each stdin line (skipping blanks and # lines, stopping at quit or end of input) dispatches
 * it via run and prints the screen. Argument errors print one line, other runtime exceptions a
 * stack trace, and a finally block stops the host.
 */
package host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import server.WebService;

/**
 * Runs the app on a {@link Host} inside Robolectric's sandbox (a JUnit run of {@link Session}) and
 * reads commands from standard input, printing the screen after each:
 *   mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=host.Main [-Dexec.args=--standalone] [< commands.txt]
 */
public class Main {

    static final String HELP = "commands: tap <id|text|label/id>, type <id|label/id> <text>, menu <title>, back, swipe <id> [row], draw <id>,"
            + " link <url>, wait, screen, push <app id> <message>, network <off|on>, location <lat> <lng>,"
            + " beacon <uuid> <major> <minor> <immediate|near|far|gone>, scan <image file>, pick <file>, rotate, recreate, quit";

    public static void main(String[] args) {
        System.setProperty("host.standalone", String.valueOf(Arrays.asList(args).contains("--standalone")));
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The session, run by JUnit so that it runs in the sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            boolean standalone = Boolean.getBoolean("host.standalone");
            Host host = new Host(standalone);
            System.out.println((WebService.isRunning() ? "web service started on " + WebService.baseUrl() + " (" + (standalone ? "standalone" : "launcher")
                    + " package)" : "web service answering on port " + WebService.DEFAULT_PORT) + "; " + HELP);
            boolean echo = System.console() == null;
            try {
                host.start();
                System.out.print(host.screen());
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    if (echo) {
                        System.out.println("> " + line);
                    }
                    if (line.equals("quit")) {
                        break;
                    }
                    try {
                        run(host, line);
                        System.out.print(host.screen());
                    } catch (IllegalArgumentException | IllegalStateException | ArrayIndexOutOfBoundsException e) {
                        System.out.println("! " + e.getMessage());
                    } catch (RuntimeException e) {
                        System.out.println("! the app crashed:");
                        e.printStackTrace(System.out);
                    }
                }
            } finally {
                host.stop();
            }
        }

        private static void run(Host host, String line) throws Exception {
            String[] w = line.split("\\s+", 2);
            String rest = w.length > 1 ? w[1] : "";
            String[] a = rest.split("\\s+");
            switch (w[0]) {
                case "tap": host.tap(rest); break;
                case "type":
                    // the id is one word, or a field's label (which may have spaces), a slash and one word
                    String id = rest.matches(".*?/\\w+\\s.*") ? rest.replaceFirst("(.*?/\\w+)\\s.*", "$1") : a[0];
                    host.type(id, rest.substring(id.length()).trim());
                    break;
                case "menu": host.menu(rest); break;
                case "back": host.back(); break;
                case "swipe": host.swipe(a[0], a.length > 1 ? Integer.parseInt(a[1]) : -1); break;
                case "draw": host.draw(rest); break;
                case "link": host.link(rest); break;
                case "wait": host.waitFor(10_000); break;
                case "screen": break;
                case "push": host.push(a[0], rest.substring(a[0].length()).trim()); break;
                case "network":
                    if (!rest.matches("on|off")) {
                        throw new IllegalArgumentException(HELP);
                    }
                    host.network(rest.equals("on"));
                    break;
                case "location": host.location(Double.parseDouble(a[0]), Double.parseDouble(a[1])); break;
                case "beacon": host.beacon(a[0], Integer.parseInt(a[1]), Integer.parseInt(a[2]), a[3]); break;
                case "scan": host.scan(new File(rest)); break;
                case "pick": host.pick(new File(rest)); break;
                case "rotate": host.rotate(); break;
                case "recreate": host.recreate(); break;
                default: throw new IllegalArgumentException(HELP);
            }
        }
    }
}
