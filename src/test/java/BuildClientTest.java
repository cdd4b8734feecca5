import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildClientTest {
  static final Path CDN = Path.of("stubs/cdn");
  static final Path OUTPUT = Path.of("target/CursedWalking-HAVEN-1.2.zip");
  /**
   * The same relative path serves as both the URL path the server answers and the stub file under
   * CDN.
   */
  static final String UPSTREAM = "files/8603/430/cursed-walking-3.3-patch.zip";
  static HttpServer server;
  static List<Item> items = new ArrayList<>();
  @TempDir Path temp;

  /**
   * The fields are the file ID, project ID, file name, expected SHA-256, local stub path and the
   * override folder under which the file lands in the archive.
   */
  record Item(String id, String project, String file, String sha, Path served, String folder) {}

  record Result(int code, String output) {}

  @BeforeAll
  static void serve() throws Exception {
    // Clearing first keeps leftovers from an earlier run from satisfying the assertions.
    clean();
    var properties = new Properties();
    try (var input = BuildClientTest.class.getResourceAsStream("/files.properties")) { properties.load(input); }
    for (var id : properties.stringPropertyNames()) {
      // Each value holds five pipe-separated fields: project, file name, sha, URL and folder. The
      // pipe is escaped because split takes a regex.
      var parts = properties.getProperty(id).split("\\|");
      // Only the URL's path is kept, minus its leading slash, so a URL with path /a/b.jar maps to
      // stubs/cdn/a/b.jar, the same file the server sends for that request.
      items.add(new Item(id, parts[0], parts[1], parts[2], CDN.resolve(URI.create(parts[3]).getPath().substring(1)), parts[4]));
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
    server.createContext("/", exchange -> {
      var file = CDN.resolve(exchange.getRequestURI().getPath().substring(1));
      var found = Files.isRegularFile(file);
      // A length of -1 tells HttpServer there is no body, while a found file is sent with its
      // exact size.
      exchange.sendResponseHeaders(found ? 200 : 404, found ? Files.size(file) : -1);
      if (found) Files.copy(file, exchange.getResponseBody());
      exchange.close();
    });
    server.start();
  }

  @AfterAll
  static void stop() throws IOException {
    server.stop(0);
    clean();
  }

  static void clean() throws IOException {
    Files.deleteIfExists(OUTPUT);
    Files.deleteIfExists(Path.of(OUTPUT + ".part"));
    if (Files.exists(Path.of("target/.downloads"))) {
      try (var files = Files.walk(Path.of("target/.downloads"))) {
        // Reverse order deletes children before their directories, because Files.delete fails on a
        // non-empty directory.
        for (var file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
      }
    }
  }

  static String sha(Path file) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
  }

  static Result run(String... words) throws Exception {
    // The child uses the test's own JDK. Words placed before the class name act as JVM options
    // such as -D properties, and words after it become program arguments.
    var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", "target/classes"));
    command.addAll(List.of(words));
    var process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Reading all output before waitFor stops the child from blocking on a full pipe. Stderr is
    // merged into the same stream.
    var output = new String(process.getInputStream().readAllBytes());
    return new Result(process.waitFor(), output);
  }

  @Test
  void buildsClientArchive() throws Exception {
    var result = run("-Dhaven.source=http://127.0.0.1:8080/" + UPSTREAM, "-Dhaven.source.sha256=" + sha(CDN.resolve(UPSTREAM)), "BuildClient");
    assertEquals(0, result.code(), result.output());
    assertTrue(result.output().contains("Ready: "), result.output());
    try (var zip = new ZipFile(OUTPUT.toFile())) {
      var manifest = new String(zip.getInputStream(zip.getEntry("manifest.json")).readAllBytes());
      // The regex accepts only a files array holding exactly one object, and that object must
      // carry fileID 4700000.
      assertTrue(manifest.matches("(?s).*\"files\"\\s*:\\s*\\[\\s*\\{[^{}]*\"fileID\": 4700000[^{}]*\\}\\s*\\].*"), manifest);
      for (var item : items) {
        var entry = zip.getEntry("overrides/" + item.folder() + "/" + item.file());
        assertArrayEquals(Files.readAllBytes(item.served()), zip.getInputStream(entry).readAllBytes(), item.file());
      }
      for (var name : List.of("overrides/config/cursedwalking.toml", "overrides/mods/haven-client-additions-1.2.jar", "HAVEN-README.txt",
          "HAVEN-mods-manifest.json", "HAVEN-client-files.json", "HAVEN-licenses/haven-client-additions.txt")) {
        assertNotNull(zip.getEntry(name), name);
      }
    }
  }

  @Test
  void repairsBlockedFiles() throws Exception {
    var taken = items.get(0);
    Files.writeString(temp.resolve(taken.file()), "other");
    var result = run("BuildClient", "--repair", temp.toString());
    assertEquals(0, result.code(), result.output());
    assertEquals("other", Files.readString(temp.resolve(taken.file())));
    for (var item : items) {
      var name = item == taken ? "cw-" + item.id() + "-" + item.file() : item.file();
      // Checksums are compared against the values in files.properties, not against the served
      // stubs.
      assertEquals(item.sha(), sha(temp.resolve(name)), name);
    }
  }

  static String listed(List<Item> listed) {
    // The IDs are inserted unquoted, so the manifest only parses if the properties values are
    // numeric.
    return listed.stream().map(item -> "{\"projectID\": " + item.project() + ", \"fileID\": " + item.id() + "}").collect(Collectors.joining(", "));
  }

  Path archive(String files, String extra) throws IOException {
    var file = Files.createTempFile(temp, "upstream", ".zip");
    try (var zip = new ZipOutputStream(Files.newOutputStream(file))) {
      zip.putNextEntry(new ZipEntry("manifest.json"));
      zip.write(("{\"files\": [" + files + "]}").getBytes());
      // The extra entry is empty; only its name matters to the checks below.
      if (extra != null) zip.putNextEntry(new ZipEntry(extra));
    }
    return file;
  }

  static void fails(String message, String... words) throws Exception {
    var result = run(words);
    assertEquals(1, result.code(), result.output());
    assertTrue(result.output().contains("Setup failed: " + message), result.output());
  }

  @Test
  void buildStopsOnBadUpstream() throws Exception {
    var first = items.get(0);
    var unchecked = archive(listed(items), null);
    fails("Provided upstream archive has the wrong checksum", "-Dhaven.source.sha256=0", "BuildClient", unchecked.toString());
    var duplicate = archive(listed(items), "overrides/mods/haven-client-additions-1.2.jar");
    fails("Duplicate mod in original archive", "-Dhaven.source.sha256=" + sha(duplicate), "BuildClient", duplicate.toString());
    // The first item is dropped from the listing.
    var absent = archive(listed(items.subList(1, items.size())), null);
    fails("Some embedded files are absent from the original manifest", "-Dhaven.source.sha256=" + sha(absent), "BuildClient", absent.toString());
    // The first item's project ID, and that of any other item with the same ID, is changed to 1.
    var mismatch = archive(listed(items).replace("\"projectID\": " + first.project() + ",", "\"projectID\": 1,"), null);
    fails("Project mismatch for " + first.file(), "-Dhaven.source.sha256=" + sha(mismatch), "BuildClient", mismatch.toString());
    var unsafe = archive(listed(items), "../x");
    fails("Unsafe archive entry: ../x", "-Dhaven.source.sha256=" + sha(unsafe), "BuildClient", unsafe.toString());
    fails("Download failed: HTTP 404", "-Dhaven.source=http://127.0.0.1:8080/missing.zip", "BuildClient");
  }
}
