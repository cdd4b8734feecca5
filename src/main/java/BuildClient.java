/*
 * Builds a modpack import archive. It first checks the local mods against SHA-256 values from a
 * resource list. It then downloads the upstream pack archive and each listed client file into a
 * cache, checking every checksum. Every upstream entry is copied into a new ZIP, manifest.json is
 * rewritten without the entries that are now embedded, and the cached files, local mods, a readme,
 * two JSON manifests and the license files are added. A "--repair" first argument instead only
 * downloads a fixed set of file IDs into a chosen folder. The ZIP is written to a .part file and
 * renamed once its stream closes.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class BuildClient {
  /**
   * The URL and its expected hash can both be overridden with system properties. They must change
   * together, because downloading and reusing the cached archive both compare against
   * SOURCE_SHA256.
   */
  private static final String SOURCE = System.getProperty("haven.source", "https://mediafilez.forgecdn.net/files/8603/430/Cursed%20Walking-v3.3%20%28patch%29.zip");
  private static final String SOURCE_SHA256 = System.getProperty("haven.source.sha256", "9e27be83c25a78d13508134be65d2fe70efb389ce015d2a9f54f8dd0f9861901");
  private static final String README = """
      Cursed Walking 3.3 patch + HAVEN client additions 1.2
      
      1. Import this ZIP into your modpack launcher.
         Prism: Add Instance -> Import from ZIP.
      2. Select Java 17 in the instance settings.
      3. Add your nickname at https://mc.haven.example/#zombies
      4. Multiplayer -> mc.haven.example:25566
      
      Mods and their versions: HAVEN-mods-manifest.json
      """;

  /**
   * Streams the file through a 1 MiB buffer so large archives are never held whole, and returns
   * lowercase hex as HexFormat.of() produces it, so expected values compared with equals must use
   * the same case.
   */
  private static String sha(Path file) throws Exception {
    var digest = MessageDigest.getInstance("SHA-256");
    try (var input = Files.newInputStream(file)) {
      var buffer = new byte[1 << 20];
      for (int read; (read = input.read(buffer)) != -1; digest.update(buffer, 0, read));
    }
    return HexFormat.of().formatHex(digest.digest());
  }

  private static void download(Path target, String url, String expected) throws Exception {
    // An existing target with the right hash is reused, so repeated runs skip the download; a file
    // with a wrong hash is replaced by the move below.
    if (Files.isRegularFile(target) && sha(target).equals(expected)) return;
    System.out.println("Downloading " + target.getFileName() + "...");
    // Writing to a sibling .part file keeps a failed or partial transfer from replacing the
    // target; a later attempt overwrites the leftover .part file.
    var part = target.resolveSibling(target.getFileName() + ".part");
    var client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).followRedirects(HttpClient.Redirect.NORMAL).build();
    var response = client.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(10))
        .header("User-Agent", "HAVEN-client-setup/1.2").build(), HttpResponse.BodyHandlers.ofFile(part));
    if (response.statusCode() != 200) throw new IOException("Download failed: HTTP " + response.statusCode());
    // The hash is checked before the move, so the target only ever receives verified content.
    if (!sha(part).equals(expected)) throw new IOException("Checksum mismatch: " + target.getFileName());
    Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * projectId and fileId are matched against the upstream manifest; prefix names the overrides
   * subfolder that receives the file.
   */
  private record Item(int projectId, int fileId, String file, String sha, String url, String prefix) {}

  /**
   * Each property maps a file ID to "projectId|file|sha|url|prefix"; the split limit of 5 keeps
   * any further '|' inside prefix, and fewer than five parts throws. Sorting by file name fixes
   * the order of downloads and archive entries, since Properties gives no iteration order.
   */
  private static List<Item> items() throws IOException {
    var properties = new Properties();
    try (var input = BuildClient.class.getResourceAsStream("/files.properties")) {
      if (input == null) throw new IOException("Missing client file list");
      properties.load(input);
    }
    var result = new ArrayList<Item>();
    for (var id : properties.stringPropertyNames()) {
      var parts = properties.getProperty(id).split("\\|", 5);
      result.add(new Item(Integer.parseInt(parts[0]), Integer.parseInt(id), parts[1], parts[2], parts[3], parts[4]));
    }
    result.sort(Comparator.comparing(Item::file));
    return result;
  }

  /**
   * Returns the first digits after the named key, so "fileID": 123 gives 123; a missing or
   * non-numeric value throws.
   */
  private static int field(String json, String name) throws IOException {
    var matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*(\\d+)").matcher(json);
    if (!matcher.find()) throw new IOException("Missing manifest field " + name);
    return Integer.parseInt(matcher.group(1));
  }

  // Removes the bundled files from the manifest's "files" array so the launcher does not fetch them itself.
  private static byte[] pruneManifest(byte[] manifest, List<Item> items) throws IOException {
    var text = new String(manifest, StandardCharsets.UTF_8);
    var start = Pattern.compile("\"files\"\\s*:\\s*\\[").matcher(text);
    if (!start.find()) throw new IOException("Missing files array");
    var from = start.end();
    // The array is taken to end at the first ']' after its opening bracket, and each object is
    // matched as a brace pair with no nested braces, so nested arrays or objects inside file
    // entries would be cut short.
    var to = text.indexOf(']', from);
    if (to < 0) throw new IOException("Malformed files array");
    var byFile = new HashMap<Integer, Item>();
    items.forEach(item -> byFile.put(item.fileId(), item));
    var seen = new HashSet<Integer>();
    var kept = new ArrayList<String>();
    var matcher = Pattern.compile("\\{[^{}]*\\}").matcher(text.substring(from, to));
    while (matcher.find()) {
      var entry = matcher.group();
      // Entries whose fileID is listed are dropped and recorded, and all others are kept verbatim.
      // With three items and only two of them in the manifest, seen ends with size 2 and the check
      // below throws.
      var item = byFile.get(field(entry, "fileID"));
      if (item == null) kept.add(entry);
      else if (item.projectId() != field(entry, "projectID")) throw new IOException("Project mismatch for " + item.file());
      else seen.add(item.fileId());
    }
    if (seen.size() != items.size()) throw new IOException("Some embedded files are absent from the original manifest");
    // The kept entries are joined with ",\n" between the untouched text before and after the
    // array; with none kept, the array is left empty.
    return (text.substring(0, from) + "\n" + String.join(",\n", kept) + "\n" + text.substring(to)).getBytes(StandardCharsets.UTF_8);
  }

  private static void put(ZipOutputStream zip, String path, InputStream input) throws IOException {
    // Rejects absolute paths, backslashes and any ".." segment; "overrides/../x" splits into a
    // ".." part and throws.
    if (path.startsWith("/") || path.contains("\\") || Arrays.asList(path.split("/")).contains("..")) {
      throw new IOException("Unsafe archive entry: " + path);
    }
    zip.putNextEntry(new ZipEntry(path));
    input.transferTo(zip);
    zip.closeEntry();
  }

  private static void putFile(ZipOutputStream zip, String path, Path source) throws IOException {
    try (var input = Files.newInputStream(source)) { put(zip, path, input); }
  }

  public static void main(String[] arguments) throws Exception {
    // Any failure becomes a one-line message and exit code 1, without a stack trace.
    try { run(arguments); } catch (Exception error) {
      System.err.println("Setup failed: " + error.getMessage());
      System.exit(1);
    }
  }

  private static void run(String[] arguments) throws Exception {
    // Paths resolve against the folder holding the running JAR or classes directory, not the
    // working directory.
    var directory = Path.of(BuildClient.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
    var items = items();
    if (arguments.length > 0 && arguments[0].equals("--repair")) {
      var output = arguments.length > 1 ? Path.of(arguments[1]) : Path.of(System.getProperty("user.home"), "Downloads");
      Files.createDirectories(output);
      // File IDs the launcher reports as blocked and cannot download on its own.
      var missing = Set.of(4791888, 5547475, 6762699, 6831018, 8070799, 8145376, 8502762);
      for (var item : items) if (missing.contains(item.fileId())) {
        var target = output.resolve(item.file());
        // If a different file already holds the name, the download goes to a "cw-<fileId>-"
        // prefixed name instead of overwriting it.
        if (Files.exists(target) && !sha(target).equals(item.sha())) target = output.resolve("cw-" + item.fileId() + "-" + item.file());
        download(target, item.url(), item.sha());
      }
      System.out.println("Files saved to: " + output + ". Return to Prism; keep the blocked-mods dialog open.");
      return;
    }
    var own = new Properties();
    try (var input = BuildClient.class.getResourceAsStream("/mods.properties")) {
      if (input == null) throw new IOException("Missing mods manifest");
      own.load(input);
    }
    var ownNames = new ArrayList<>(own.stringPropertyNames());
    Collections.sort(ownNames);
    for (var name : ownNames) {
      var file = directory.resolve("mods").resolve(name);
      // Every local mod must match its hash in mods.properties before anything is downloaded or
      // built.
      if (!Files.isRegularFile(file) || !sha(file).equals(own.getProperty(name))) {
        throw new IOException("Missing or changed mod: " + name);
      }
    }
    var cache = directory.resolve(".downloads");
    Files.createDirectories(cache);
    // A single argument names an archive supplied by the user; it is never replaced by a download,
    // only rejected when its hash differs.
    var source = arguments.length == 1 ? Path.of(arguments[0]).toAbsolutePath() : cache.resolve("cursed-walking-3.3-patch.zip");
    if (!Files.isRegularFile(source) || !sha(source).equals(SOURCE_SHA256)) {
      if (arguments.length == 1) throw new IOException("Provided upstream archive has the wrong checksum");
      download(source, SOURCE, SOURCE_SHA256);
    }
    var localMods = cache.resolve("mods");
    Files.createDirectories(localMods);
    for (var item : items) download(localMods.resolve(item.file()), item.url(), item.sha());
    var output = directory.resolve("CursedWalking-HAVEN-1.2.zip");
    // Refusing an existing output keeps an earlier build intact; the move below also throws if the
    // file appears meanwhile.
    if (Files.exists(output)) throw new IOException("Output already exists: " + output.getFileName());
    var temp = output.resolveSibling(output.getFileName() + ".part");
    System.out.println("Building client archive...");
    try (var upstream = new ZipFile(source.toFile()); var zip = new ZipOutputStream(Files.newOutputStream(temp))) {
      var manifest = upstream.getEntry("manifest.json");
      if (manifest == null) throw new IOException("Missing original manifest");
      for (var entries = upstream.entries(); entries.hasMoreElements();) {
        var entry = entries.nextElement();
        if (entry.getName().equals("manifest.json")) continue;
        // An upstream mod with the same name as a local one would become a second entry at the
        // same path, so the build stops.
        if (ownNames.stream().anyMatch(name -> entry.getName().equals("overrides/mods/" + name))) {
          throw new IOException("Duplicate mod in original archive: " + entry.getName());
        }
        try (var input = upstream.getInputStream(entry)) { put(zip, entry.getName(), input); }
      }
      try (var input = upstream.getInputStream(manifest)) {
        put(zip, "manifest.json", new ByteArrayInputStream(pruneManifest(input.readAllBytes(), items)));
      }
      // Listed files are written after the upstream entries, and a clash with an entry name
      // already written makes ZipOutputStream throw.
      for (var item : items) putFile(zip, "overrides/" + item.prefix() + "/" + item.file(), localMods.resolve(item.file()));
      for (var name : ownNames) putFile(zip, "overrides/mods/" + name, directory.resolve("mods").resolve(name));
      put(zip, "HAVEN-README.txt", new ByteArrayInputStream(README.getBytes(StandardCharsets.UTF_8)));
      putFile(zip, "HAVEN-mods-manifest.json", directory.resolve("mods-manifest.json"));
      putFile(zip, "HAVEN-client-files.json", directory.resolve("client-files.json"));
      try (var licenses = Files.list(directory.resolve("licenses"))) {
        // Sorting makes the order of license entries independent of directory listing order.
        for (var file : licenses.sorted().toList()) putFile(zip, "HAVEN-licenses/" + file.getFileName(), file);
      }
    }
    // Runs only after the try block has closed the ZIP, so the output never appears half-written.
    Files.move(temp, output);
    System.out.println("Ready: " + output);
    System.out.println("Import this ZIP into Prism Launcher: Add Instance -> Import from ZIP.");
  }
}
