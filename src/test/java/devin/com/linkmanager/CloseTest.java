/*
 * Checks that LinkManager.close() ends the JVM with status 0 by running main in a child java
 * process with the same classpath and reading its exit code. If close() returned, main would go on
 * to System.exit(3) and the status would not match.
 */
package devin.com.linkmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.file.Paths;

/**
 * close() ends the whole process with status 0; it runs in a process of its own.
 */
public class CloseTest {

    public static void main(String[] args) {
        LinkManager.getInstance().close();
        // Reached only if close() returns; status 3 then fails the assertion instead of matching
        // 0.
        System.exit(3);
    }

    @Test
    public void closeEndsTheProcessWithStatusZero() throws Exception {
        // A separate process is needed because an exit inside the test JVM would end the whole
        // test run; inheritIO shows the child's output.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), CloseTest.class.getName()).inheritIO().start();
        assertEquals(0, process.waitFor());
    }
}
