/*
 * Stand-in for the provider's backend, which can't be had here: a JDK HTTP server on this machine
 * with its state in memory and its catalogue in catalogue.json beside this file. It serves every
 * endpoint the app calls, under whichever *.example host the app names (it is one backend), and
 * the app reaches it through example.backend.https.Handler (see the README). It holds a plain
 * sign-in service (a mobile number gets a token) and a billing stand-in for the bank gateway,
 * which answers unpaid unless a test's own call to approve() has approved the order.
 */
package example.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    /** The system property that the https handler reads: this server's host:port. */
    public static final String ADDRESS = "backend.address";

    public static class Line {
        public final int id;
        public final String number;
        public JSONObject current, reserved;
        public Integer quotaLeft, daysToExpiry;
        public String message;

        Line(int id, String number) {
            this.id = id;
            this.number = number;
        }
    }

    public static class User {
        final int id;
        public final String mobile;
        public String name;
        public Integer provinceId, avatarId;
        public long balance;
        public final List<Line> lines = new ArrayList<>();
        public final List<Order> orders = new ArrayList<>();

        User(int id, String mobile) {
            this.id = id;
            this.mobile = mobile;
        }
    }

    public static class Order {
        public final int id;
        final User user;
        final JSONArray rows;
        final String createdAt = now();
        final long total, tax, fee, payable;
        public int state;
        String gateway;

        Order(int id, User user, JSONArray rows, long total, long tax, long fee) {
            this.id = id;
            this.user = user;
            this.rows = rows;
            this.total = total;
            this.tax = tax;
            this.fee = fee;
            this.payable = total + tax + fee;
        }

        /** The ordered products, priced, each with its kind, quantity and parameters. */
        public JSONArray rows() {
            return rows;
        }
    }

    private static class Reply extends Exception {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final JSONObject catalogue;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new LinkedHashMap<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final Set<Integer> approved = new HashSet<>();
    private int nextLineId = 1, nextOrderId = 5001;
    /** Each request as "METHOD /path?query | Authorization | Firebase-Token", oldest first. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private Backend() throws IOException, JSONException {
        catalogue = new JSONObject(new String(read(Backend.class.getResourceAsStream("catalogue.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server with a fresh state on a free port and points the app's requests at it. */
    public static Backend start() throws IOException, JSONException {
        Backend backend = new Backend();
        backend.server.start();
        System.setProperty(ADDRESS, "127.0.0.1:" + backend.server.getAddress().getPort());
        return backend;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty(ADDRESS);
    }

    /** The bank's side of a payment: the gateway will answer this order as paid. */
    public synchronized void approve(int orderId) {
        approved.add(orderId);
    }

    public synchronized JSONObject catalogue() {
        return catalogue;
    }

    /** The account of a mobile number, made on first use. */
    public synchronized User user(String mobile) {
        User user = users.get(mobile);
        if (user == null)
            users.put(mobile, user = new User(users.size() + 1, mobile));
        return user;
    }

    /** A new line on the account of a mobile number, with no plan yet. */
    public synchronized Line addLine(String mobile, String number) {
        Line line = new Line(nextLineId++, number);
        user(mobile).lines.add(line);
        return line;
    }

    public synchronized Order order(int id) {
        return orders.get(id);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static Reply fail(int status, String message) throws JSONException {
        return new Reply(status, new JSONObject().put("message", message));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        requests.add(method + " " + path + (query == null ? "" : "?" + query) + " | " + auth + " | " + exchange.getRequestHeaders().getFirst("Firebase-Token"));
        int status;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            byte[] input = read(exchange.getRequestBody());
            synchronized (this) {
                Object reply = route(exchange, method, path, query == null ? "" : query, auth,
                        input.length == 0 ? new JSONObject() : new JSONObject(new String(input, StandardCharsets.UTF_8)));
                if (reply instanceof byte[]) {
                    body = (byte[]) reply;
                    type = "image/png";
                } else {
                    body = reply.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            status = exchange.getResponseHeaders().containsKey("Location") ? 302 : 200;
        } catch (Reply reply) {
            status = reply.status;
            body = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = ("{\"message\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private Object route(HttpExchange exchange, String method, String path, String query, String auth, JSONObject in)
            throws Reply, JSONException, IOException {
        Matcher m;
        if (path.matches("/banners/\\d+\\.png"))
            return read(Backend.class.getResourceAsStream(path.substring(1)));
        if ((m = Pattern.compile("/gateways/order/(\\d+)/MOBILE_ANDROID_APP_V_4_0_1").matcher(path)).matches())
            return gateway(exchange, Integer.parseInt(m.group(1)));
        if (method.equals("POST") && path.equals("/access/token"))
            return signIn(in.optString("mobile"));

        User user = auth == null ? null : sessions.get(auth.replaceFirst("^Bearer ", ""));
        if (user == null)
            throw fail(401, "متأسفانه اعتبار شما منقضی شده است!");

        if (path.equals("/access/revoke")) {
            sessions.remove(auth.replaceFirst("^Bearer ", ""));
            return new JSONObject().put("result", "OK");
        }
        if (path.equals("/2.0/app/home-init"))
            return homeInit(user);
        if (path.equals("/2.0/app/profile"))
            return method.equals("PUT") ? saveProfile(user, in) : profile(user);
        if (path.equals("/2.0/app/products"))
            return products(user, query);
        if (path.equals("/2.0/app/services"))
            return method.equals("POST") ? addLine(user, in) : lines(user);
        if (method.equals("DELETE") && (m = Pattern.compile("/2.0/app/services/(\\d+)").matcher(path)).matches()) {
            user.lines.remove(line(user, Integer.parseInt(m.group(1))));
            return new JSONObject().put("result", "OK");
        }
        if ((m = Pattern.compile("/2.0/app/phones/(\\d+)/reserved-active").matcher(path)).matches())
            return activateReserve(line(user, Integer.parseInt(m.group(1))), in.optString("nationalId"));
        if (path.equals("/provinces/visible"))
            return new JSONObject().put("provinces", catalogue.getJSONArray("provinces"));
        if (path.equals("/2.0/app/providers")) {
            JSONArray providers = catalogue.getJSONObject("providers").optJSONArray(param(query, "province"));
            if (providers == null)
                throw fail(404, "استان یافت نشد.");
            return providers;
        }
        if (path.equals("/2.0/app/mtopups"))
            return catalogue.getJSONObject("mtopups");
        if (path.equals("/products/city/*/provider/15/types/WALLET"))
            return new JSONObject().put("result", "OK").put("products", new JSONObject().put("All", catalogue.getJSONArray("wallet")))
                    .put("gateways", catalogue.getJSONArray("gateways"));
        if (method.equals("POST") && path.equals("/orders"))
            return placeOrder(user, in);
        if (method.equals("POST") && path.equals("/wallets"))
            return payFromWallet(user, in);
        if (path.equals("/wallets/txs"))
            return transactions(user);
        if ((m = Pattern.compile("/wallets/txs/(\\d+)").matcher(path)).matches())
            return transaction(user, Integer.parseInt(m.group(1)));
        throw fail(404, "یافت نشد.");
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&"))
            if (pair.startsWith(name + "="))
                return pair.substring(name.length() + 1);
        return null;
    }

    private JSONObject signIn(String mobile) throws Reply, JSONException {
        if (!mobile.matches("09\\d{9}"))
            throw fail(422, "شماره تلفن همراه باید ۱۱ رقمی و با ۰۹ آغاز شده باشد.");
        String token = UUID.randomUUID().toString();
        sessions.put(token, user(mobile));
        return new JSONObject().put("access_token", token).put("token_type", "Bearer")
                .put("expire_time", "2592000").put("refresh_token", UUID.randomUUID().toString());
    }

    private JSONObject homeInit(User user) throws JSONException {
        JSONArray adsl = new JSONArray();
        for (Line line : user.lines) {
            JSONObject entry = new JSONObject().put("id", line.id).put("number", line.number)
                    .put("quotaLeft", line.quotaLeft == null ? JSONObject.NULL : line.quotaLeft)
                    .put("daysToExpiry", line.daysToExpiry == null ? JSONObject.NULL : line.daysToExpiry)
                    .put("reserved", line.reserved != null)
                    .put("message", line.message == null ? JSONObject.NULL : line.message);
            // Traffic can only be bought for a plan that runs.
            if (line.daysToExpiry == null)
                entry.put("serviceErrorMessage", "این خط سرویس فعالی ندارد؛ ابتدا سرویس را تمدید یا سرویس رزرو را فعال کنید.");
            adsl.put(entry);
        }
        return new JSONObject().put("banners", catalogue.getJSONArray("banners"))
                .put("services", new JSONObject().put("adsl", adsl).put("message", JSONObject.NULL))
                .put("remainingDaysAlertLimit", catalogue.get("remainingDaysAlertLimit"))
                .put("forcedUpdate", catalogue.getJSONObject("forcedUpdate"));
    }

    private JSONObject profile(User user) throws JSONException {
        return new JSONObject().put("id", user.id).put("mobile", user.mobile)
                .put("name", user.name == null ? JSONObject.NULL : user.name)
                .put("province_id", user.provinceId == null ? JSONObject.NULL : user.provinceId)
                .put("avatar_id", user.avatarId == null ? JSONObject.NULL : user.avatarId);
    }

    private JSONObject saveProfile(User user, JSONObject in) throws Reply, JSONException {
        int avatar = in.getInt("avatar_id"), province = in.getInt("province_id");
        if (avatar < 0 || avatar > 8 || province < 0 || province > 30)
            throw fail(422, "مشخصات وارد شده معتبر نیست.");
        user.name = in.getString("name").trim().isEmpty() ? null : in.getString("name").trim();
        user.avatarId = avatar;
        user.provinceId = province;
        return profile(user);
    }

    private Line line(User user, int id) throws Reply, JSONException {
        for (Line line : user.lines)
            if (line.id == id)
                return line;
        throw fail(404, "سرویس یافت نشد.");
    }

    private JSONObject products(User user, String query) throws Reply, JSONException {
        line(user, Integer.parseInt(param(query, "phoneId")));
        if (("&" + query + "&").contains("&traffics&"))
            return new JSONObject().put("traffics", catalogue.getJSONArray("traffics"));
        return new JSONObject().put("services", catalogue.getJSONArray("services")).put("defaultService", catalogue.get("defaultService"));
    }

    private JSONObject lines(User user) throws JSONException {
        JSONArray adsl = new JSONArray();
        for (Line line : user.lines)
            adsl.put(new JSONObject().put("id", line.id).put("phoneNumber", line.number)
                    .put("currentService", line.current == null ? JSONObject.NULL : line.current.getString("title"))
                    .put("reservedService", line.reserved == null ? JSONObject.NULL : line.reserved.getString("title"))
                    .put("message", line.message == null ? JSONObject.NULL : line.message));
        return new JSONObject().put("adsl", adsl);
    }

    private JSONObject addLine(User user, JSONObject in) throws Reply, JSONException {
        String number = in.getString("number");
        JSONArray provinces = catalogue.getJSONArray("provinces");
        JSONObject province = null;
        for (int i = 0; i < provinces.length(); i++)
            if (number.startsWith(provinces.getJSONObject(i).getString("area_code")))
                province = provinces.getJSONObject(i);
        if (province == null || !number.matches(province.getString("area_code") + "\\d{8}"))
            throw fail(422, "شماره تلفن باید کد استان و ۸ رقم باشد.");
        JSONArray providers = catalogue.getJSONObject("providers").getJSONArray(province.getString("id"));
        boolean known = false;
        for (int i = 0; i < providers.length(); i++)
            known |= providers.getJSONObject(i).getInt("id") == in.getInt("providerID");
        if (!known)
            throw fail(422, "این شرکت در استان شما سرویس نمی‌دهد.");
        for (Line line : user.lines)
            if (line.number.equals(number))
                throw fail(409, "این شماره پیش‌تر ثبت شده است.");
        Line line = addLine(user.mobile, number);
        return new JSONObject().put("id", line.id).put("number", number);
    }

    private JSONObject activateReserve(Line line, String nationalId) throws Reply, JSONException {
        if (nationalId.length() != 10)
            throw fail(422, "کد ملی باید ۱۰ رقمی باشد.");
        if (line.reserved == null)
            throw fail(422, "این خط سرویس رزروی ندارد.");
        startPlan(line, line.reserved);
        line.reserved = null;
        return new JSONObject().put("result", "OK");
    }

    public static void startPlan(Line line, JSONObject plan) throws JSONException {
        line.current = plan;
        line.daysToExpiry = plan.getInt("period") * 30;
        line.quotaLeft = plan.getInt("mb");
    }

    public JSONObject product(String list, int id) throws JSONException {
        JSONArray products = catalogue.getJSONArray(list);
        for (int i = 0; i < products.length(); i++)
            if (products.getJSONObject(i).getInt("id") == id)
                return products.getJSONObject(i);
        return null;
    }

    /** A product of the catalogue with its kind: traffic, plan, topup or wallet. */
    private JSONObject anyProduct(int id) throws JSONException {
        JSONObject found;
        if ((found = product("traffics", id)) != null)
            return new JSONObject(found.toString()).put("kind", "traffic");
        if ((found = product("services", id)) != null)
            return new JSONObject(found.toString()).put("kind", "plan");
        JSONObject mtopups = catalogue.getJSONObject("mtopups");
        for (String operator : new String[]{"mci", "mtn", "rgt"})
            for (String type : new String[]{"normals", "specials"}) {
                JSONArray list = mtopups.getJSONObject(operator).getJSONArray(type);
                for (int i = 0; i < list.length(); i++)
                    if (list.getJSONObject(i).getInt("id") == id)
                        return new JSONObject().put("kind", "topup").put("price", Long.parseLong(list.getJSONObject(i).getString("credit")))
                                .put("description", "شارژ " + operator);
            }
        JSONArray wallet = catalogue.getJSONArray("wallet");
        for (int i = 0; i < wallet.length(); i++)
            if (wallet.getJSONObject(i).getJSONArray("products").getJSONObject(0).getInt("id") == id)
                return new JSONObject().put("kind", "wallet").put("price", wallet.getJSONObject(i).getLong("price"))
                        .put("description", "افزایش اعتبار کیف پول");
        return null;
    }

    private JSONObject placeOrder(User user, JSONObject in) throws Reply, JSONException {
        JSONArray rows = in.getJSONArray("rows"), priced = new JSONArray();
        long total = 0, tax = 0, fee = 0;
        boolean bill = "BILL".equals(in.optString("type"));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i), params = row.optJSONObject("params");
            int qty = Integer.parseInt(row.optString("qty", "1"));
            JSONObject product;
            if (bill) {
                String billId = params.getString("bill_number"), payId = params.getString("payment_number").replaceFirst("^0+(?!$)", "");
                if (!billId.matches("\\d{13}") || !payId.matches("\\d{6,}"))
                    throw fail(422, "مشخصات قبض معتبر نیست.");
                product = new JSONObject().put("kind", "bill").put("description", "قبض " + billId)
                        .put("price", Long.parseLong(payId.substring(0, payId.length() - 5)) * 1000);
                fee += catalogue.getLong("billFee");
            } else if ((product = anyProduct(row.getInt("id"))) == null) {
                throw fail(422, "محصول یافت نشد.");
            }
            String kind = product.getString("kind");
            if (kind.equals("traffic") || kind.equals("plan")) {
                String landLine = params == null ? "" : params.optString("land_line");
                boolean own = false;
                for (Line line : user.lines)
                    own |= line.number.equals(landLine);
                if (!own)
                    throw fail(422, "این خط در حساب شما نیست.");
                tax += product.getLong("price") * qty * catalogue.getInt("taxPercent") / 100;
            }
            if (kind.equals("topup") && (params == null || !params.optString("mobile").matches("09\\d{9}")))
                throw fail(422, "شماره تلفن همراه معتبر نیست.");
            total += product.getLong("price") * qty;
            priced.put(product.put("qty", qty).put("params", params == null ? new JSONObject() : params));
        }
        if (priced.length() == 0)
            throw fail(422, "سفارش خالی است.");
        Order order = new Order(nextOrderId++, user, priced, total, tax, fee);
        orders.put(order.id, order);
        return new JSONObject().put("result", "OK").put("order", new JSONObject().put("id", order.id).put("total_amount", total)
                        .put("prepaid", 0).put("tax", tax).put("processing_fee", fee).put("payableAmountToPay", order.payable))
                .put("wallet", new JSONObject().put("balance", user.balance));
    }

    /** Carries out a paid order and records it in the account's transactions. */
    private void fulfil(Order order, String gateway) throws JSONException {
        order.state = 1;
        order.gateway = gateway;
        order.user.orders.add(order);
        for (int i = 0; i < order.rows.length(); i++) {
            JSONObject row = order.rows.getJSONObject(i);
            String kind = row.getString("kind");
            if (kind.equals("wallet"))
                order.user.balance += row.getLong("price") * row.getInt("qty");
            for (Line line : order.user.lines) {
                if (!line.number.equals(row.getJSONObject("params").optString("land_line")))
                    continue;
                if (kind.equals("traffic"))
                    line.quotaLeft = (line.quotaLeft == null ? 0 : line.quotaLeft) + row.getInt("mb") * row.getInt("qty");
                else if (line.daysToExpiry != null && line.daysToExpiry > 0)
                    line.reserved = row;
                else
                    startPlan(line, row);
            }
        }
    }

    private JSONObject payFromWallet(User user, JSONObject in) throws Reply, JSONException {
        Order order = orders.get(in.getInt("order_id"));
        if (order == null || order.user != user)
            throw fail(404, "سفارش یافت نشد.");
        if (order.state != 0)
            return new JSONObject().put("result", "FAILED").put("message", "این سفارش پیش‌تر پرداخت شده است.");
        if (in.getLong("amount") != order.payable)
            return new JSONObject().put("result", "FAILED").put("message", "مبلغ پرداخت با سفارش یکی نیست.");
        if (user.balance < order.payable)
            return new JSONObject().put("result", "FAILED").put("message", "موجودی کیف پول کافی نیست.");
        user.balance -= order.payable;
        fulfil(order, null);
        return new JSONObject().put("result", "OK").put("wallet", new JSONObject().put("balance", user.balance));
    }

    private JSONObject gateway(HttpExchange exchange, int orderId) throws JSONException {
        Order order = orders.get(orderId);
        boolean paid = order != null && order.state == 0 && approved.contains(orderId);
        if (paid)
            fulfil(order, catalogue.getJSONArray("gateways").getJSONObject(0).getString("title"));
        JSONObject response = new JSONObject().put("result", paid ? "OK" : "FAILED").put("order_id", orderId);
        exchange.getResponseHeaders().set("Location", "fibernetandroidcallback://payment?response="
                + URLEncoder.encode(response.toString(), StandardCharsets.UTF_8));
        return response;
    }

    private JSONObject transactions(User user) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = user.orders.size() - 1; i >= 0; i--) {
            Order order = user.orders.get(i);
            list.put(new JSONObject().put("id", order.id).put("created_at", order.createdAt)
                    .put("description", order.rows.getJSONObject(0).getString("description")));
        }
        return new JSONObject().put("result", "OK").put("transactions", list).put("wallet", new JSONObject().put("balance", user.balance));
    }

    private JSONObject transaction(User user, int orderId) throws JSONException {
        Order order = orders.get(orderId);
        if (order == null || order.user != user)
            return new JSONObject().put("result", "OK").put("order", JSONObject.NULL).put("payment", JSONObject.NULL)
                    .put("message", "تراکنشی با این شماره نیست.");
        JSONArray details = new JSONArray();
        for (int i = 0; i < order.rows.length(); i++) {
            JSONObject row = order.rows.getJSONObject(i), params = row.getJSONObject("params");
            String remarks = params.has("land_line") ? params.getString("land_line") : params.optString("mobile", null);
            details.put(new JSONObject().put("id", i + 1).put("unit_price", String.valueOf(row.getLong("price")))
                    .put("description", row.getString("description")).put("remarks", remarks == null ? JSONObject.NULL : remarks)
                    .put("qty", row.getInt("qty"))
                    .put("product", new JSONObject().put("provider", new JSONObject().put("name", "فیبرمن"))));
        }
        return new JSONObject().put("result", "OK")
                .put("order", new JSONObject().put("created_at", order.createdAt).put("grand_total", String.valueOf(order.payable)).put("state", order.state))
                .put("payment", order.gateway == null ? JSONObject.NULL : new JSONObject().put("gateway", new JSONObject().put("title", order.gateway)))
                .put("details", details);
    }
}
