package com.browserstack.config;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads the properties of the running JVM.
 */
public class JavaProperties {

    public static String getClassPath() {
        return System.getProperty("java.class.path");
    }

    public static String getUserDir() {
        return System.getProperty("user.dir");
    }

    /**
     * The command that started this JVM: the java binary, the JVM options (the -javaagent one
     * included), the class path, then the main class or -jar with its arguments.
     */
    public static String[] getProcessCommandLine() {
        ArrayList<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        String[] mainCommand = System.getProperty("sun.java.command", "").trim().split(" +");
        // A program started with -jar has that jar as its main command and as its class path.
        if (mainCommand[0].endsWith(".jar") && mainCommand[0].equals(getClassPath())) {
            command.add("-jar");
        } else {
            command.add("-cp");
            command.add(getClassPath());
        }
        command.addAll(Arrays.asList(mainCommand));
        return command.toArray(new String[0]);
    }
}
