package com.tortavik.bsp_inventorysync;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * A stand-in server run as a user runs it: its own process in its own folder, driven through its console.
 * Output lines are collected; {@link #expect} waits for one that matches.
 */
public final class ServerProcess implements AutoCloseable {
    private final Process process;
    private final Writer in;
    private final List<String> lines = new ArrayList<>();
    private int read;

    private ServerProcess(Path folder, String main, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(List.of(args));
        Files.createDirectories(folder);
        process = new ProcessBuilder(cmd).directory(folder.toFile()).redirectErrorStream(true).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        expect("Done!");
    }

    /** Starts a server in the folder, writing these files (path, then contents) first. */
    public static ServerProcess start(Path folder, List<String> args, String... files) {
        return start("standin.StandInServer", folder, args, files);
    }

    /** As {@link #start(Path, List, String...)}, with another main class (e.g. {@link ApiConsole}). */
    public static ServerProcess start(String main, Path folder, List<String> args, String... files) {
        try {
            for (int i = 0; i + 1 < files.length; i += 2) {
                Path f = folder.resolve(files[i]);
                Files.createDirectories(f.getParent());
                Files.writeString(f, files[i + 1]);
            }
            return new ServerProcess(folder, main, args.toArray(String[]::new));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Types a console line. */
    public ServerProcess send(String line) {
        try {
            in.write(line + "\n");
            in.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** The next output line (after those already matched) that contains the text; fails after 30 seconds. */
    public String expect(String text) {
        return expect(Pattern.compile(Pattern.quote(text)));
    }

    public String expect(Pattern pattern) {
        long end = System.currentTimeMillis() + 30_000;
        synchronized (lines) {
            while (true) {
                for (; read < lines.size(); read++) {
                    if (pattern.matcher(lines.get(read)).find()) return lines.get(read++);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0 || !process.isAlive() && read >= lines.size()) {
                    throw new AssertionError("no line matching " + pattern + " in:\n" + String.join("\n", lines));
                }
                try {
                    lines.wait(Math.min(left, 200));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Sends the line and waits for the text. */
    public String run(String line, String text) {
        return send(line).expect(text);
    }

    /** Sends the line again every half second until the text appears (e.g. data that arrives later); 30 s at most. */
    public String poll(String line, String text) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            send(line);
            synchronized (lines) {
                try {
                    lines.wait(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError(e);
                }
                for (int i = read; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) {
                        read = i + 1;
                        return lines.get(i);
                    }
                }
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("no line with " + text + " in:\n" + output());
        }
    }

    /**
     * A player joins and their data has arrived: their commands run again (a player whose items are still loading is
     * refused every command).
     */
    public ServerProcess join(String name) {
        run("join " + name, name + " joined the game");
        poll("as " + name + " grave", "[" + name + "] You have");
        return this;
    }

    /** Everything printed so far. */
    public String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    /** Sends stop and waits for the process to end. */
    @Override
    public void close() {
        if (process.isAlive()) {
            try {
                in.write("stop\n");
                in.flush();
            } catch (IOException e) {
                // it ended already
            }
            try {
                if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly();
            } catch (InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean alive() {
        return process.isAlive();
    }
}
