// Stand-in for the host (Confluence) API, which no registry serves: only what the plugin calls. See README.
package com.atlassian.mail.queue;

import com.atlassian.core.task.Task;
import com.atlassian.mail.Email;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Mail-server stand-in: sending writes the message (to, subject, type, body) as one file into the
 * mail folder, the system property host.mail.dir (default target/mail).
 */
public class SingleMailQueueItem implements MailQueueItem, Task {
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public void send() throws IOException {
        Path folder = Paths.get(System.getProperty("host.mail.dir", "target/mail"));
        Files.createDirectories(folder);
        String text = "To: " + email.getTo() + "\nSubject: " + email.getSubject()
                + "\nContent-Type: " + email.getMimeType() + "; charset=" + email.getEncoding() + "\n\n" + email.getBody() + "\n";
        Path file = folder.resolve(System.currentTimeMillis() + "-" + SEQUENCE.incrementAndGet() + ".eml");
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public void execute() throws IOException {
        send();
    }
}
