package com.melnonix.voicecall;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import stubs.CallServer;

/**
 * The call server stand-in on the port the tests give voicecall.server (pom.xml), with the lines
 * it prints (one per POST) captured. A test class holds it as its @ClassRule.
 */
final class TestCallServer extends ExternalResource {

    File folder;
    private HttpServer server;
    private final PrintStream originalOut = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Override
    protected void before() throws Exception {
        folder = Files.createTempDirectory("callserver").toFile();
        new File(folder, "FotoProfil").mkdirs();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        server = CallServer.start(18089, folder);
    }

    /** Waits up to 5 s for a POST to the path whose body holds the given part. */
    void awaitPost(String path, String bodyPart) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (String line : printed.toString("UTF-8").split("\n")) {
                if (line.startsWith("POST " + path + " ") && line.contains(bodyPart)) return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no POST " + path + " with " + bodyPart + " reached the call server");
    }

    @Override
    protected void after() {
        server.stop(0);
        System.setOut(originalOut);
    }
}
