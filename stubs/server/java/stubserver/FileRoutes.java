// Stand-in for the dealio app's backend (the real one is not here): what its links open.
// /images/<name> (the PNGs in stubs/server/images), /avatars/<name> (pictures users uploaded),
// the pages campaign action links name (/pages/survey/<id>, /pages/offer/<id>,
// /pages/install/<id>), the survey's /thank-you/ and /sorry/ pages, and /media/<name>.wav (the
// clip of a "watch" action: a short tone made here, there being no video files).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

final class FileRoutes extends Route {

    private final Path imagesDir;

    FileRoutes(StubServer server, Path imagesDir) {
        super(server);
        this.imagesDir = imagesDir;
    }

    @Override
    void serve(Request r) throws IOException {
        String path = r.path;
        if (path.startsWith("/images/"))
            image(r, path.substring("/images/".length()));
        else if (path.startsWith("/avatars/"))
            avatar(r, path.substring("/avatars/".length()));
        else if (path.startsWith("/pages/"))
            page(r, path.substring("/pages/".length()));
        else if (path.equals("/thank-you"))
            r.html(200, html("Thank you", "<p>Thank you for completing the survey. Your points are on their way.</p>"));
        else if (path.equals("/sorry"))
            r.html(200, html("Sorry", "<p>Sorry, you do not qualify for this survey.</p>"));
        else if (path.startsWith("/media/") && path.endsWith(".wav"))
            r.send(200, "audio/wav", tone(3));
        else
            r.error(404, "not_found", "No such file: " + path);
    }

    private void image(Request r, String name) throws IOException {
        Path file = imagesDir.resolve(name).normalize();
        if (!file.startsWith(imagesDir) || !Files.isRegularFile(file)) {
            r.error(404, "not_found", "No image " + name);
            return;
        }
        r.send(200, "image/png", Files.readAllBytes(file));
    }

    private void avatar(Request r, String name) throws IOException {
        byte[] bytes = store.avatars.get(name);
        if (bytes == null) {
            r.error(404, "not_found", "No avatar " + name);
            return;
        }
        r.send(200, "image/jpeg", bytes);
    }

    /** survey/<id>, offer/<id> or install/<id>: a page about that campaign. */
    private void page(Request r, String rest) throws IOException {
        String[] parts = rest.split("/");
        Model.Campaign c = parts.length == 2 ? store.campaign(parts[1]) : null;
        if (c == null) {
            r.error(404, "not_found", "No page " + rest);
            return;
        }
        String about = "<p>" + esc(c.description1) + "</p><p>" + esc(c.vendor) + ", until " + esc(c.end_date) + "</p>";
        switch (parts[0]) {
            case "survey":
                r.html(200, html(c.name1, about
                        + "<p>Did you enjoy shopping at " + esc(c.vendor) + "?</p>"
                        + "<p><a href=\"" + Request.BASE_PLACEHOLDER + "thank-you/\">Yes, send my answer</a></p>"
                        + "<p><a href=\"" + Request.BASE_PLACEHOLDER + "sorry/\">I have never shopped there</a></p>"));
                break;
            case "offer":
                r.html(200, html(c.name1, about));
                break;
            case "install":
                r.html(200, html(c.name1, about + "<p>Install the " + esc(c.vendor) + " app to earn your points.</p>"));
                break;
            default:
                r.error(404, "not_found", "No page " + rest);
        }
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A quiet 440 Hz tone as 8 kHz 16-bit mono WAV. */
    private static byte[] tone(int seconds) {
        int rate = 8000;
        int samples = rate * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples * 2);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, rate);
        writeInt(out, rate * 2);
        writeShort(out, 2);
        writeShort(out, 16);
        writeAscii(out, "data");
        writeInt(out, samples * 2);
        for (int i = 0; i < samples; i++)
            writeShort(out, (int) (3000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        for (char ch : s.toCharArray())
            out.write(ch);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        writeShort(out, v);
        writeShort(out, v >>> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
    }
}
