/*
 * Stand-in for the assistant's server, which can't be had here. A small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the three requests the app makes:
 *   GET /reg/reg           a new key, remembered
 *   GET /ver/ver           the version it offers
 *   GET /<key>/<text>      "answer|command", computed from the URL-encoded text by keyword rules
 * and serves a short tone at /radio, the stream address it hands out for "включи радио".
 * From a test: new AssistantServer(0, "5.6"), then address(). On its own:
 *   java stubs/server/stub/AssistantServer.java [port, 3301] [version, 5.6]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AssistantServer {

    private static final Locale RU = new Locale("ru");
    private static final String[] LANGUAGES =
            {"английски", "немецки", "японски", "китайски", "французски", "испански", "итальянски"};
    private static final Pattern NUMBER_OPERATION = Pattern.compile(
            "(\\d+(?:[.,]\\d+)?)\\s*(плюс|минус|умножь|умножить|разделить)(?:\\s+на)?\\s*(\\d+(?:[.,]\\d+)?)");
    private static final Pattern TIME = Pattern.compile("(?:\\s+в|\\s+на)?\\s+(\\d{1,2})[:.](\\d{2})");
    private static final Pattern ADD_TO_LIST = Pattern.compile("добав\\S*\\s+(.+?)\\s+в\\s+список\\s+(.+)");

    private final HttpServer server;
    private final String version;
    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    private volatile String lastRequest;

    public AssistantServer(int port, String version) throws IOException {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AssistantServer server = new AssistantServer(args.length > 0 ? Integer.parseInt(args[0]) : 3301,
                args.length > 1 ? args[1] : "5.6");
        System.out.println("Assistant stand-in at " + server.address());
    }

    /** The address the app takes as its lilya.server setting. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The text of the last request made with a key, as the app sent it. */
    public String lastRequest() {
        return lastRequest;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/", 3);
        String first = path.length > 1 ? path[1] : "";
        String text = path.length > 2 ? URLDecoder.decode(path[2], "UTF-8") : "";
        byte[] body;
        if (first.equals("radio")) {
            body = tone();
        } else if (first.equals("reg")) {
            String key = UUID.randomUUID().toString().replace("-", "");
            keys.add(key);
            body = key.getBytes(StandardCharsets.UTF_8);
        } else if (first.equals("ver")) {
            body = version.getBytes(StandardCharsets.UTF_8);
        } else if (!keys.contains(first)) {
            body = "Ключ не зарегистрирован, переустановите программу|dialogflow".getBytes(StandardCharsets.UTF_8);
        } else {
            lastRequest = text;
            String radio = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/radio";
            body = answer(text, radio).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Connection", "close");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The answer to what the user said, as "answer|command". The text may start with "VAPROS "
     * (the question button), and may end with "EVENTyyyy-MM-dd HH:mm:ss" (the phone's time, sent
     * with reminders and alarms) or with the user's lists as "qqqFIRSTQQQSECOND".
     */
    static String answer(String request, String radio) {
        String text = request.startsWith("VAPROS ") ? request.substring(7) : request;
        LocalDateTime event = null;
        int at = text.indexOf("EVENT");
        if (at >= 0) {
            event = LocalDateTime.parse(text.substring(at + 5), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            text = text.substring(0, at);
        }
        String[] lists = null;
        at = text.indexOf("qqq");
        if (at >= 0) {
            lists = text.substring(at + 3).split("QQQ");
            text = text.substring(0, at);
        }
        String said = text.toLowerCase(RU).trim();
        Matcher m;

        if (lists != null && (m = ADD_TO_LIST.matcher(said)).find()) {
            return closest(lists, m.group(2)) + "qqq" + m.group(1) + "|список";
        }
        if (event != null && (m = TIME.matcher(said)).find()) {
            int hour = Integer.parseInt(m.group(1));
            int minute = Integer.parseInt(m.group(2));
            LocalDateTime when = event.withHour(hour).withMinute(minute).withSecond(0);
            if (when.isBefore(event)) {
                when = when.plusDays(1);
            }
            String time = when.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            if (said.contains("напомни")) {
                String what = (said.substring(0, m.start()) + said.substring(m.end()))
                        .replace("напомни", "").replace("мне", "").trim();
                return time + "@" + what + "|напомни";
            }
            if (said.contains("разбуди") || said.contains("будильник")) {
                return time + "@|будильник";
            }
        }
        if ((m = NUMBER_OPERATION.matcher(said)).find()) {
            return calculate(Double.parseDouble(m.group(1).replace(',', '.')), m.group(2),
                    Double.parseDouble(m.group(3).replace(',', '.'))) + "|dialogflow";
        }
        if (said.contains("который час") || said.contains("время")) {
            return "Сейчас|время";
        }
        if (said.contains("помогите") || said.contains("sos")) {
            return "Вызываю помощь|sos";
        }
        for (String language : LANGUAGES) {
            if (said.contains("по-" + language)) {
                return "Хорошо|" + language + "й";
            }
        }
        if (said.contains("включи радио")) {
            return radio + "|радио";
        }
        if (said.contains("включи видео")) {
            return after(said, "включи видео") + "|youtube";
        }
        if (said.contains("рецепт")) {
            String dish = after(said, "рецепт");
            return "Рецепт: " + dish + "<br>1. Подготовьте продукты для блюда «" + dish + "»."
                    + "<br>2. Приготовьте по вкусу.<br>3. Подавайте к столу." + "|блюдо";
        }
        if (said.contains("найди")) {
            return after(said, "найди") + "|поиск";
        }
        if (said.contains("запусти")) {
            return after(said, "запусти") + "|запусти";
        }
        if (said.contains("позвони")) {
            return after(said, "позвони") + "|позвони";
        }
        if (said.contains("смс") || said.contains("сообщение")) {
            return "Сообщение|смс";
        }
        if (said.contains("привет")) {
            return "Привет|dialogflow";
        }
        return text + "|dialogflow";
    }

    private static String after(String said, String word) {
        return said.substring(said.indexOf(word) + word.length()).trim();
    }

    private static String calculate(double a, String operation, double b) {
        double result;
        if (operation.equals("плюс")) {
            result = a + b;
        } else if (operation.equals("минус")) {
            result = a - b;
        } else if (operation.startsWith("умнож")) {
            result = a * b;
        } else if (b == 0) {
            return "На ноль делить нельзя";
        } else {
            result = a / b;
        }
        // A comma, not a dot: the app says the answer sentence by sentence, split at dots.
        return result == Math.rint(result) ? String.valueOf((long) result)
                : String.format(RU, "%.2f", result).replaceAll("0+$", "");
    }

    /** The list name nearest to what was said, by edit distance. */
    private static String closest(String[] lists, String said) {
        String best = lists[0];
        for (String list : lists) {
            if (distance(list.toUpperCase(RU), said.toUpperCase(RU)) < distance(best.toUpperCase(RU), said.toUpperCase(RU))) {
                best = list;
            }
        }
        return best;
    }

    private static int distance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1),
                        diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return row[b.length()];
    }

    /** One second of a 440 Hz tone as an 8 kHz, 8-bit mono WAV file. */
    private static byte[] tone() {
        int samples = 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        return wav.array();
    }
}
