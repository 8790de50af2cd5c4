package oracle.backup.opc.install;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the tool as its users do, in a child JVM on the test class path. */
final class ToolRun {

    final int exitCode;
    final String output;

    private ToolRun(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    static ToolRun run(String... args) throws Exception {
        return run(List.of(), args);
    }

    /** As run(args), with JVM options such as -Dlib.url=... before the class name. */
    static ToolRun run(List<String> jvmOptions, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(java()));
        cmd.addAll(jvmOptions);
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), BmcConfig.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        return new ToolRun(p.waitFor(), output);
    }

    static String java() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }
}
