/*
 * Boots a fresh host for each test, on its own in-memory database and mail folder, and gives
 * subclasses helpers to drive it. Host.start reads its settings from system properties. Tests
 * reach the host over HTTP through call and rest, which sign in with Basic credentials built from
 * the user name. They seed or inspect it through the Directory component, raw SQL run in the
 * host's transaction executor, and the mail files the host writes. startHost replaces the static
 * fields before every test, so each test sees only its own host.
 */
package kr.calvilia.luffy;

import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import host.Directory;
import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the host as the program joins the plugin, on a fresh in-memory database for each test, and
 * calls it over HTTP. Members of the group "licensed" are the ones who hold a host licence.
 */
public abstract class HostTestBase {
    protected static final String REST = "/rest/luffy/1.0";
    protected static String database;
    protected static Host host;
    protected static Directory directory;
    protected static Path mailFolder;

    @BeforeEach
    void startHost() throws Exception {
        // Each test gets a randomly named database, which keeps tests apart. DB_CLOSE_DELAY=-1
        // keeps the in-memory database alive after its last connection closes, which is what lets
        // restartHost find the same data.
        database = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
        mailFolder = Paths.get("target", "test-mail", UUID.randomUUID().toString());
        System.setProperty("host.db", database);
        // Port 0 lets the host pick a free port, and call reads the real one back from
        // host.port().
        System.setProperty("host.port", "0");
        System.setProperty("host.mail.dir", mailFolder.toString());
        System.setProperty("host.use.groups", "licensed");
        // With no kept count set, the keeping job trims the licence group to one below this tier,
        // so 10 members become 9.
        System.setProperty("host.license.tier", "10");
        host = Host.start();
        directory = host.component(Directory.class);
        // Created once per test; user() may ask for it again when a test lists it among a user's
        // groups.
        directory.createGroup("licensed");
    }

    @AfterEach
    void stopHost() throws Exception {
        host.stop();
    }

    /** Stops the host and starts it again on the same database. */
    protected static void restartHost() throws Exception {
        // The system properties from startHost stay set, so the new host comes up on the same
        // database and mail folder. The directory reference is fetched again because the old one
        // belongs to the stopped host.
        host.stop();
        host = Host.start();
        directory = host.component(Directory.class);
    }

    protected static final class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public JsonElement json() {
            return JsonParser.parseString(body);
        }
    }

    /**
     * A null user sends no Authorization header, and a null body sends no request body. The
     * password is the user name itself, which matches how user() creates accounts.
     */
    protected static Reply call(String method, String path, String user, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + host.port() + path).openConnection();
        connection.setRequestMethod(method);
        if (user != null) {
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // Any status from 400 up is read from the error stream, so a failing call returns its body
        // instead of throwing. A missing stream yields an empty body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        return new Reply(status, new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }

    /** A REST call signed in as admin. */
    protected static Reply rest(String method, String path, String body) throws IOException {
        return call(method, REST + path, "admin", body);
    }

    protected static JsonElement get(String path) throws IOException {
        return rest("GET", path, null).json();
    }

    /** A user whose password is the name, in the given groups, last signed in that many days ago (null: never). */
    protected static void user(String name, Integer lastLoginDaysAgo, String... groups) {
        directory.createUser(name, name + " Test", name + "@example.com", name);
        for (String group : groups) {
            directory.createGroup(group);
            directory.addMember(group, name);
        }
        if (lastLoginDaysAgo != null) {
            // The timestamp is now minus the given days, so 30 means a last login thirty days ago.
            // The user key is matched on lower_username with the name exactly as given, so this
            // only finds the user when the name is already lower case.
            sql("INSERT INTO logininfo (username, successdate) SELECT user_key, ? FROM user_mapping WHERE lower_username = ?",
                    new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(lastLoginDaysAgo)), name);
        }
    }

    protected static void sql(String statement, Object... params) {
        // Runs the statement in a writable transaction from the host's own executor. Parameters
        // bind in order to the 1-based placeholders, and a SQLException is rethrown unchecked so
        // the test fails at the call.
        host.component(TransactionalExecutorFactory.class).createExecutor(false, false).execute(connection -> {
            try (PreparedStatement prepared = connection.prepareStatement(statement)) {
                for (int i = 0; i < params.length; i++) {
                    prepared.setObject(i + 1, params[i]);
                }
                return prepared.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The mails written so far, oldest first. */
    protected static List<String> mails() throws IOException {
        // Before any mail has been written the folder may not exist, and that counts as no mail.
        if (!Files.isDirectory(mailFolder)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(mailFolder)) {
            List<String> mails = new ArrayList<>();
            // Mails are ordered by file name, which this helper treats as oldest first.
            for (Path file : files.sorted().collect(Collectors.toList())) {
                mails.add(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            }
            return mails;
        }
    }
}
