package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telvalia.util.ResourceHelper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 替身：代替拿不到的其他服务器，在本机端口上同时充当
 * 1. 用户服务：POST /rs/search {source, userid} 返回用户数据文件中该用户的记录（含dir）；
 * 2. 远程事务参与方：其余地址 {action:'begin'} 返回新事务号，{action:'commit'|'rollback', id} 结束该事务。
 * 启动：java standin.StandInServer [端口，默认8081] [用户数据文件，默认stubs/users.json]
 */
public class StandInServer {
    // 事务号 -> 状态（begin/commit/rollback）
    public final Map<Integer, String> transactions = new ConcurrentHashMap<Integer, String>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final JSONObject users;
    private final HttpServer server;

    public StandInServer(int port, String usersFile) throws Exception {
        users = new JSONObject(new String(Files.readAllBytes(Paths.get(usersFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            JSONObject body = new JSONObject(ResourceHelper.read(exchange.getRequestBody()));
            String reply;
            int status = 200;
            if (exchange.getRequestURI().getPath().equals("/rs/search")) {
                JSONObject user = users.optJSONObject(body.optString("userid"));
                reply = user == null ? "{}" : user.toString();
                status = user == null ? 404 : 200;
            } else if ("begin".equals(body.optString("action"))) {
                int id = nextId.getAndIncrement();
                transactions.put(id, "begin");
                reply = String.valueOf(id);
            } else {
                int id = body.getInt("id");
                if (!"begin".equals(transactions.get(id))) {
                    throw new IllegalStateException("事务不存在或已结束：" + id);
                }
                transactions.put(id, body.getString("action"));
                reply = "ok";
            }
            send(exchange, status, reply);
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e.getMessage()));
        }
    }

    private static void send(HttpExchange exchange, int status, String text) {
        try {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        new StandInServer(port, args.length > 1 ? args[1] : "stubs/users.json");
        System.out.println("替身服务已启动，端口：" + port);
    }
}
