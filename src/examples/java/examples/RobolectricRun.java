package examples;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Runs the main method of the class named by its first argument inside Robolectric's Android
 * sandbox, with the remaining arguments: the host that the README's run command starts the app's
 * start and each library's example in. It is no test; surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class RobolectricRun {
    private static final String SEPARATOR = "\u001f";

    public static void main(String[] args) {
        System.setProperty("run.class", args[0]);
        System.setProperty("run.args", String.join(SEPARATOR, Arrays.copyOfRange(args, 1, args.length)));
        Result result = new JUnitCore().run(RobolectricRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Throwable {
        String joined = System.getProperty("run.args");
        String[] args = joined.isEmpty() ? new String[0] : joined.split(SEPARATOR, -1);
        try {
            Class.forName(System.getProperty("run.class")).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
