// Host matter: the app keeps process-wide state (singletons, its open screens, threads); each test of a class gets a process of its own, as on a device.
package yourpet.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.Runner;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.manipulation.Filterable;
import org.junit.runner.manipulation.NoTestsRemainException;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test method of the class in a JVM of its own, started with this JVM's class path and
 * options, where Robolectric runs it; the test's output is printed here and its failure reported
 * here. Tests run one after another (the server stand-in of each binds the same ports).
 */
public class ProcessPerTest extends Runner implements Filterable {
    /** Set in a test's own process: the method it runs. */
    private static final String METHOD = "test.process.method";
    private final Class<?> mTestClass;
    private final Runner mInProcess;
    private final List<Description> mTests = new ArrayList<>();

    public ProcessPerTest(Class<?> testClass) throws InitializationError {
        mTestClass = testClass;
        mInProcess = System.getProperty(METHOD) != null ? new RobolectricTestRunner(testClass) : null;
        for (Method method : testClass.getMethods()) {
            if (method.isAnnotationPresent(Test.class)) {
                mTests.add(Description.createTestDescription(testClass, method.getName()));
            }
        }
    }

    @Override
    public Description getDescription() {
        if (mInProcess != null) {
            return mInProcess.getDescription();
        }
        Description suite = Description.createSuiteDescription(mTestClass);
        for (Description test : mTests) {
            suite.addChild(test);
        }
        return suite;
    }

    @Override
    public void filter(Filter filter) throws NoTestsRemainException {
        if (mInProcess != null) {
            filter.apply(mInProcess);
            return;
        }
        for (Iterator<Description> tests = mTests.iterator(); tests.hasNext(); ) {
            if (!filter.shouldRun(tests.next())) {
                tests.remove();
            }
        }
        if (mTests.isEmpty()) {
            throw new NoTestsRemainException();
        }
    }

    /**
     * Runs the test method in a JVM of its own, started with this JVM's class path and options and
     * these system properties (NAME=VALUE), its output printed here, its failure's trace written to
     * the file; returns 0 if it passed: the process's own verdict once it has written the file (its
     * JVM may still abort on the way out), else its exit code.
     */
    static int runAlone(Class<?> testClass, String method, File failure, String... properties) throws Exception {
        failure.delete();
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        for (String property : properties) {
            command.add("-D" + property);
        }
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(ProcessPerTest.class.getName());
        command.add(testClass.getName());
        command.add(method);
        command.add(failure.getPath());
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = out.readLine()) != null; ) {
                System.out.println(line);
            }
        }
        int exit = process.waitFor();
        return failure.exists() ? (failure.length() == 0 ? 0 : 1) : exit;
    }

    @Override
    public void run(RunNotifier notifier) {
        if (mInProcess != null) {
            mInProcess.run(notifier);
            return;
        }
        for (Description test : mTests) {
            notifier.fireTestStarted(test);
            try {
                File failure = File.createTempFile("failure", ".txt");
                int exit = runAlone(mTestClass, test.getMethodName(), failure, METHOD + "=" + test.getMethodName());
                if (exit != 0) {
                    String trace = failure.exists() ? new String(Files.readAllBytes(failure.toPath()), StandardCharsets.UTF_8) : "";
                    notifier.fireTestFailure(new Failure(test, new AssertionError("in the test's own process"
                            + (trace.isEmpty() ? ", which ended (exit " + exit + ") before the test did: see its output" : ":\n" + trace))));
                }
                failure.delete();
            } catch (Exception e) {
                notifier.fireTestFailure(new Failure(test, e));
            }
            notifier.fireTestFinished(test);
        }
    }

    /** A test's own process: runs the method (arguments: class, method, file for the failure) and exits 0 if it passed. */
    public static void main(String[] args) throws Exception {
        Result result = new JUnitCore().run(Request.method(Class.forName(args[0]), args[1]));
        StringBuilder trace = new StringBuilder();
        for (Failure failure : result.getFailures()) {
            trace.append(failure.getTrace());
        }
        if (result.getRunCount() == 0) {
            trace.append("the test did not run");
        }
        Files.write(new File(args[2]).toPath(), trace.toString().getBytes(StandardCharsets.UTF_8));
        System.exit(trace.length() == 0 ? 0 : 1);
    }
}
