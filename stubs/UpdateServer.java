/*
 * 替身：发布服务器，只需 JDK：java stubs/UpdateServer.java DIR，监听 localhost:8765。
 * GET /latest 答 DIR 中最新的 NAME-VERSION.apk：{"tag":"VERSION","url":"本服务器上它的地址"}，没有则 404；
 * GET /FILE 答 DIR 中的该文件。
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

    private static final Pattern APK = Pattern.compile(".+-(\\d+(?:\\.\\d+)*)\\.apk");

    public static void main(String[] args) throws Exception {
        final File dir = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", ex -> {
            String name = new File(ex.getRequestURI().getPath()).getName();
            File file = new File(dir, name);
            if (name.equals("latest")) {
                String tag = null;
                File[] files = dir.listFiles();
                for (File f : files == null ? new File[0] : files) {
                    Matcher m = APK.matcher(f.getName());
                    if (m.matches() && (tag == null || compare(m.group(1), tag) > 0)) {
                        file = f;
                        tag = m.group(1);
                    }
                }
                String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + file.getName();
                answer(ex, tag == null ? null : ("{\"tag\":\"" + tag + "\",\"url\":\"" + url + "\"}")
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                answer(ex, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
            }
        });
        server.start();
    }

    /** 点分数字顺序：1.10 在 1.9 之后 */
    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < x.length || i < y.length; i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    /** body 为 null 时答 404 */
    private static void answer(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
        ex.close();
    }
}
