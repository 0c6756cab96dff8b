/*
 * Stand-in for the app's HTTPS services (Authentication, AuthenticationTicTalk, FileHandlingService_V1 on
 * https://<MAIN_SERVER|CREDIT_SERVER>:8443) and the SMS gateway, and for the payment gateway (http://<PAYMENT_SERVER>:9098).
 * It listens on 127.0.0.1 and keeps real state in memory: users, SMS codes, tokens, contact lists, pictures,
 * blocks, credit and scratch cards (seeded from stubs/https/scratchcards.txt), virtual numbers, locations, versions.
 * Requests (parameters from the query or a form body; "token" header identifies the user where the app sends it):
 *   Authentication/AuthenticationService type=rc (m, sid): sends "Buzz verify code: NNNN" to m (logged, GET /sms?to=m);
 *     type=vcsc (co, m, sid): <result>token</result> or 0; type=scl (cc, contactlist) and type=gcl: JSON friends list.
 *   AuthenticationTicTalk/AuthenticationService type=gtcrt, adcrt (sc, cli), vrno (nm, cnc, gnd, eml), blk/unblk (m),
 *     lctn (plc), vercon (vn).
 *   FileHandlingService_V1/ProfilePictureHandling type=P_ or T_ (msisdn): the picture or its thumbnail, 404 if none.
 *   FileHandlingService_V1/UploadDownloadFileServices: POST body = picture bytes sets the caller's picture;
 *     with type=del removes it. Answers <result>1</result> (<result>0</result>: nothing to remove).
 *   GET /sms?to=<number>: the last code sent there; GET /user?m=<number>: what is recorded for that user.
 *   GET /scratchcard?credit=<amount>: a new scratch card's PIN worth that credit (the operator printing a card).
 *   Payment gateway: every page answers an HTML page saying "unpaid".
 * Run from the repository root by stubs/https/start.sh, from the compiled classes (target/classes).
 */
package https;

import com.brimeno.utils.ServerConfigrations;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpsStandIn {

    static final class User {
        String number, password, token, location, version, virtualNumber;
        double credit;
        byte[] picture, thumbnail;
        final List<String[]> contacts = new ArrayList<>(); // {name, number as uploaded, number with country code}
        final Set<String> blocked = new LinkedHashSet<>();
    }

    static final SecureRandom random = new SecureRandom();
    static final Map<String, String> codes = new HashMap<>();        // number -> code sent by SMS
    static final Map<String, User> users = new HashMap<>();          // number -> user
    static final Map<String, User> tokens = new HashMap<>();         // token -> user
    static final Map<String, Double> scratchCards = new HashMap<>(); // unused PIN -> credit
    static final Set<String> usedCards = new LinkedHashSet<>();
    static long nextVirtualNumber = 92210000001L;

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/https/scratchcards.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2 && !f[0].startsWith("#")) scratchCards.put(f[0], Double.valueOf(f[1]));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream("target/stubs/server.p12"), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> serve(ex, false));
        https.start();
        HttpServer pay = HttpServer.create(new InetSocketAddress("127.0.0.1", 9098), 0);
        pay.createContext("/", ex -> serve(ex, true));
        pay.start();
        log("listening on https://127.0.0.1:8443 and http://127.0.0.1:9098");
    }

    static synchronized void serve(HttpExchange ex, boolean payment) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            if (!path.endsWith("UploadDownloadFileServices")) p.putAll(form(new String(body, StandardCharsets.UTF_8)));
            User user = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("token")));
            String type = p.getOrDefault("type", "");
            log(ex.getRequestMethod() + " " + path + " type=" + type + (user != null ? " user=" + user.number : ""));
            if (payment) {
                String order = ex.getRequestURI().getRawPath();
                reply(ex, 200, "<html><body><h1>examplepay</h1><p>" + order.replace('/', ' ').replace("%20", " ")
                        + "</p><p>Payment status: unpaid</p></body></html>");
            } else if (path.equals("/sms")) {
                String code = codes.get(p.get("to"));
                reply(ex, code == null ? 404 : 200, code == null ? "no SMS sent to " + p.get("to") : code);
            } else if (path.equals("/scratchcard")) {
                String pin = String.format("%010d", random.nextInt(Integer.MAX_VALUE));
                scratchCards.put(pin, Double.valueOf(p.get("credit")));
                reply(ex, 200, pin);
            } else if (path.equals("/user")) {
                User u = users.get(p.get("m"));
                reply(ex, u == null ? 404 : 200, u == null ? "no user " + p.get("m") : "location=" + u.location
                        + "\nversion=" + u.version + "\nvirtual_number=" + u.virtualNumber + "\nblocked=" + u.blocked
                        + "\npicture=" + (u.picture != null));
            } else if (path.endsWith("Authentication/AuthenticationService")) {
                authentication(ex, type, p, user);
            } else if (path.endsWith("AuthenticationTicTalk/AuthenticationService")) {
                ticTalk(ex, type, p, user);
            } else if (user == null && path.startsWith("/FileHandlingService_V1/")) {
                reply(ex, 401, "invalid token");
            } else if (path.endsWith("ProfilePictureHandling") && (type.equals("P_") || type.equals("T_"))) {
                User owner = users.get(p.get("msisdn"));
                byte[] image = owner == null ? null : type.equals("P_") ? owner.picture : owner.thumbnail;
                if (image == null) reply(ex, 404, "no picture for " + p.get("msisdn"));
                else reply(ex, 200, image);
            } else if (path.endsWith("UploadDownloadFileServices")) {
                boolean had = user.picture != null;
                if (type.equals("del")) {
                    user.picture = user.thumbnail = null;
                    reply(ex, 200, "<result>" + (had ? 1 : 0) + "</result>");
                } else {
                    user.picture = body;
                    user.thumbnail = thumbnail(body);
                    reply(ex, 200, "<result>1</result>");
                }
            } else {
                reply(ex, 404, "unknown request " + path + " type=" + type);
            }
        } catch (Exception e) {
            log("error: " + e);
            try {
                reply(ex, 500, String.valueOf(e));
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }

    static void authentication(HttpExchange ex, String type, Map<String, String> p, User user) throws Exception {
        String m = p.get("m");
        if (type.equals("rc") && m != null && m.matches("[0-9]{6,15}")) {
            String code = String.format("%04d", random.nextInt(10000));
            codes.put(m, code);
            log("SMS to " + m + ": Buzz verify code: " + code);
            reply(ex, 200, "<result>code sent</result>");
        } else if (type.equals("vcsc") && m != null && p.get("co") != null) {
            if (!p.get("co").equals(codes.get(m))) {
                reply(ex, 200, "0");
                return;
            }
            codes.remove(m);
            User u = users.computeIfAbsent(m, k -> new User());
            tokens.remove(u.token);
            u.number = m;
            if (u.password == null) u.password = password(); // a returning user keeps the password of its XMPP account
            u.token = token(u.password + m);
            tokens.put(u.token, u);
            log("registered " + m);
            reply(ex, 200, "<result>" + u.token + "</result>");
        } else if (user == null && (type.equals("scl") || type.equals("gcl"))) {
            reply(ex, 401, "invalid token");
        } else if (type.equals("scl") && p.get("contactlist") != null) {
            user.contacts.clear();
            Matcher c = Pattern.compile("\\{[^}]*\\}").matcher(p.get("contactlist"));
            while (c.find()) {
                String name = field(c.group(), "name"), number = field(c.group(), "number");
                if (number != null) user.contacts.add(new String[]{name, number, withCountryCode(number, p.getOrDefault("cc", ""))});
            }
            reply(ex, 200, "<result>" + user.contacts.size() + "</result>");
        } else if (type.equals("gcl")) {
            StringBuilder json = new StringBuilder("[");
            for (String[] c : user.contacts) {
                if (users.containsKey(c[2]) && !c[2].equals(user.number)) {
                    json.append(json.length() > 1 ? "," : "").append("{\"name\":").append(quote(c[0]))
                            .append(",\"number\":").append(quote(c[1])).append("}");
                }
            }
            reply(ex, 200, json.append("]").toString());
        } else {
            reply(ex, 400, "bad request type=" + type);
        }
    }

    static void ticTalk(HttpExchange ex, String type, Map<String, String> p, User user) throws Exception {
        if (user == null && (type.equals("gtcrt") || type.equals("adcrt"))) {
            reply(ex, 200, "<Status>Failed</Status><ReturnCode>2000002</ReturnCode><Reason>no payment account</Reason>");
        } else if (user == null) {
            reply(ex, 200, "<error>invalid token</error>");
        } else if (type.equals("gtcrt")) {
            reply(ex, 200, "<Status>Success</Status><ReturnCode>0</ReturnCode><Balance>" + user.credit + "</Balance>");
        } else if (type.equals("adcrt")) {
            String pin = p.getOrDefault("sc", "");
            if (pin.isEmpty()) {
                reply(ex, 200, "<Status>Failed</Status><ReturnCode>400</ReturnCode><Reason>PIN missing</Reason>");
            } else if (usedCards.contains(pin)) {
                reply(ex, 200, "<Status>Failed</Status><ReturnCode>500</ReturnCode><Reason>PIN used</Reason>");
            } else if (!scratchCards.containsKey(pin)) {
                reply(ex, 200, "<Status>Failed</Status><ReturnCode>500</ReturnCode><Reason>PIN notfound</Reason>");
            } else {
                user.credit += scratchCards.remove(pin);
                usedCards.add(pin);
                log("scratch card " + pin + " redeemed by " + user.number + " (cli " + p.get("cli") + "), credit " + user.credit);
                reply(ex, 200, "<Status>Success</Status><ReturnCode>0</ReturnCode>");
            }
        } else if (type.equals("vrno")) {
            if (user.virtualNumber == null) user.virtualNumber = String.valueOf(nextVirtualNumber++);
            log("virtual number " + user.virtualNumber + " for " + user.number + " (" + p.get("nm") + ", " + p.get("gnd") + ")");
            reply(ex, 200, "<result>" + user.virtualNumber + "</result>");
        } else if (type.equals("blk") || type.equals("unblk")) {
            if (type.equals("blk")) user.blocked.add(p.get("m"));
            else user.blocked.remove(p.get("m"));
            reply(ex, 200, "<result>1</result>");
        } else if (type.equals("lctn")) {
            user.location = p.get("plc");
            log("location of " + user.number + ": " + user.location);
            reply(ex, 200, "<result>1</result>");
        } else if (type.equals("vercon")) {
            user.version = p.get("vn");
            log("app version of " + user.number + ": " + user.version);
            reply(ex, 200, "<result>1</result>");
        } else {
            reply(ex, 200, "<error>bad request type=" + type + "</error>");
        }
    }

    /** The number with its country code, read the way the app's CallsUtils.FormatNumber reads it. */
    static String withCountryCode(String number, String cc) {
        String digits = number.replaceAll("[^0-9]", "");
        if (number.trim().startsWith("+")) return digits;
        if (digits.startsWith("00")) return digits.substring(2);
        return digits.startsWith("0") ? cc + digits.substring(1) : digits;
    }

    /** Eight letters and digits: the account password, which the app also uses for its XMPP account. */
    static String password() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 8; i++) s.append(chars.charAt(random.nextInt(chars.length())));
        return s.toString();
    }

    /** AES/CBC/PKCS5Padding (= the app's PKCS7Padding) with ServerConfigrations' key and IV, Base64. */
    static String token(String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ServerConfigrations.DEFAULT_KEY, "AES"),
                new IvParameterSpec(ServerConfigrations.INIT_PARM));
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    static byte[] thumbnail(byte[] picture) throws Exception {
        BufferedImage in = ImageIO.read(new ByteArrayInputStream(picture));
        double scale = Math.min(1.0, 96.0 / Math.max(in.getWidth(), in.getHeight()));
        int w = Math.max(1, (int) (in.getWidth() * scale)), h = Math.max(1, (int) (in.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(in.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    static String quote(String s) {
        return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    static void reply(HttpExchange ex, int status, String body) throws Exception {
        reply(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int status, byte[] body) throws Exception {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static void log(String line) {
        System.out.println(line);
    }
}
