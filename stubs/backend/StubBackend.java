/*
 * Stand-in for the mobile ordering backend that the library talks to, which cannot be had here.
 * A small working replacement on the JDK's HTTP server: it checks each request's signature, keeps
 * sessions, users, check-ins and carts in memory, and computes every answer from the request and
 * that state. Seed data: seed.json beside this file. Tests and the example start it in-process.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class StubBackend implements HttpHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern AUTH_PART = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final String[] USER_FIELDS =
            {"id", "firstName", "lastName", "mobilePhone", "email", "addresses"};
    private static final String[] MERCHANT_FIELDS = {"id", "name", "merchantTypeId", "latitude",
            "longitude", "postCode", "city", "externalId"};
    private static final String[] ORDER_FIELDS =
            {"id", "status", "merchantId", "merchantTypeId", "orderItems"};
    private static final String[] ITEM_FIELDS = {"id", "productId", "quantity"};

    /** What a session holds: its user (null when anonymous) and its two carts. */
    private static class Session {
        String token;
        ObjectNode user;
        ObjectNode shopCart;
        ObjectNode tbCart;
    }

    /** A request the backend refuses: the status and the error body's type and message. */
    private static class Failure extends Exception {
        final int status;
        final String type;

        Failure(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    private final HttpServer server;
    private final JsonNode seed;
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, ObjectNode> orders = new HashMap<String, ObjectNode>();
    private final Map<String, Set<String>> checkIns = new HashMap<String, Set<String>>();
    private long nextId = 1000;

    /** Each request as "METHOD path?query", in the order received. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The Accept-Language header of the last request. */
    public volatile String lastAcceptLanguage;
    /** The emails a password reset was asked for. */
    public final List<String> passwordResets = new ArrayList<String>();
    /** The profile image bytes each user sent, by user id. */
    public final Map<String, byte[]> profileImages = new HashMap<String, byte[]>();
    /** The options (TB: "choices") each cart item carries, by item id. */
    public final Map<String, Map<String, List<String>>> itemOptions =
            new HashMap<String, Map<String, List<String>>>();
    /** The fulfilment option and details chosen for each cart, by cart id. */
    public final Map<String, JsonNode> fulfillments = new HashMap<String, JsonNode>();

    private StubBackend() throws IOException {
        seed = MAPPER.readTree(new File("stubs/backend/seed.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
    }

    /** Starts a backend with fresh state on a free port of 127.0.0.1. */
    public static StubBackend start() throws IOException {
        StubBackend backend = new StubBackend();
        backend.server.start();
        return backend;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A seeded user's stored field, such as "password" or "firstName". */
    public synchronized String userField(String email, String field) {
        for (JsonNode user : seed.get("users")) {
            if (user.get("email").asText().equals(email)) {
                return user.get(field).asText();
            }
        }
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        String rawQuery = exchange.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
        lastAcceptLanguage = exchange.getRequestHeaders().getFirst("Accept-Language");
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        JsonNode answer;
        synchronized (this) {
            try {
                Session session = authorize(exchange.getRequestHeaders().getFirst("Authorization"));
                answer = route(method + " " + path, query(rawQuery),
                        body, exchange.getRequestHeaders().getFirst("Content-Type"), session);
            } catch (Failure failure) {
                status = failure.status;
                ObjectNode error = MAPPER.createObjectNode();
                error.put("type", failure.type);
                error.put("message", failure.getMessage());
                answer = error;
            }
        }
        byte[] out = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /**
     * Checks the SPR header's signature against the app's secret and gives the session named by
     * its token, or null when it names none that is open.
     */
    private Session authorize(String header) throws Failure {
        Map<String, String> parts = new HashMap<String, String>();
        if (header != null && header.startsWith("SPR ")) {
            Matcher matcher = AUTH_PART.matcher(header);
            while (matcher.find()) {
                parts.put(matcher.group(1), matcher.group(2));
            }
        }
        JsonNode secret = seed.get("apps").get(String.valueOf(parts.get("k")));
        if (secret == null || !sign(secret.asText(), parts.get("tm") + parts.get("t"))
                .equals(parts.get("s"))) {
            throw new Failure(403, "InvalidSignature", "The request is not signed by a known app");
        }
        return parts.get("t") == null ? null : sessions.get(parts.get("t"));
    }

    private static String sign(String secret, String signed) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] digest = mac.doFinal((secret + signed).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonNode route(String request, Map<String, List<String>> q, byte[] body,
            String contentType, Session session) throws Failure, IOException {
        String[] m;
        // Auth and user
        if (request.equals("GET auth/login")) {
            return login(q);
        } else if (request.equals("GET auth/logout")) {
            sessions.remove(session(session).token);
            return MAPPER.createObjectNode();
        } else if (request.equals("GET user")) {
            return pick(user(session), USER_FIELDS);
        } else if (request.equals("PUT user")) {
            ObjectNode user = user(session);
            JsonNode changes = MAPPER.readTree(new String(body, StandardCharsets.UTF_8));
            for (String field : Arrays.asList("firstName", "lastName", "mobilePhone", "email")) {
                if (changes.has(field)) {
                    user.put(field, changes.get(field).asText());
                }
            }
            return pick(user, USER_FIELDS);
        } else if (request.equals("POST user/address/")) {
            ObjectNode user = user(session);
            ArrayNode addresses = (ArrayNode) user.get("addresses");
            JsonNode address = pick((ObjectNode) MAPPER.readTree(new String(body,
                    StandardCharsets.UTF_8)), "street", "number", "postCode", "city");
            if (addresses.size() > 0) {
                addresses.remove(0);
            }
            addresses.insert(0, address);
            return pick(user, USER_FIELDS);
        } else if (request.equals("POST user/image")) {
            ObjectNode user = user(session);
            profileImages.put(user.get("id").asText(), part(contentType, body, "profile-image"));
            return pick(user, USER_FIELDS);
        } else if (request.equals("POST password/reset")) {
            String text = new String(body, StandardCharsets.UTF_8);
            String email = text.startsWith("email=") ? URLDecoder.decode(text.substring(6), "UTF-8") : "";
            if (userField(email, "id") == null) {
                throw new Failure(404, "UnknownEmail", "No account has the email " + email);
            }
            passwordResets.add(email);
            return MAPPER.createObjectNode();
        } else if (request.equals("POST auth/password")) {
            ObjectNode user = user(session);
            String oldPassword = first(q, "oldPassword");
            String newPassword = first(q, "newPassword");
            if (oldPassword == null || newPassword == null
                    || !oldPassword.equals(user.get("password").asText())) {
                throw new Failure(400, "InvalidPassword", "The current password is not right");
            }
            user.put("password", newPassword);
            return MAPPER.createObjectNode();
        }
        // Merchants
        if (request.equals("GET catalog/merchantTypes")) {
            ObjectNode answer = MAPPER.createObjectNode();
            answer.put("merchantTypes", seed.get("merchantTypes"));
            return answer;
        } else if (request.equals("GET catalog/merchants")) {
            return merchants(q);
        } else if (request.equals("GET catalog/merchant/clusters")) {
            return clusters(q);
        } else if ((m = match(request, "GET catalog/merchant/([^/]+)/status")) != null) {
            ObjectNode answer = MAPPER.createObjectNode();
            answer.put("isOpen", merchant(m[1]).get("open").asBoolean());
            return answer;
        } else if ((m = match(request, "GET catalog/merchant/([^/]+)")) != null) {
            ObjectNode merchant = merchant(m[1]);
            ObjectNode answer = pick(merchant, MERCHANT_FIELDS);
            if ("true".equals(first(q, "includeProducts"))) {
                answer.put("products", merchant.get("products"));
            }
            if ("true".equals(first(q, "includeCategories"))) {
                Set<String> categories = new LinkedHashSet<String>();
                for (JsonNode product : merchant.get("products")) {
                    categories.add(product.get("categoryId").asText());
                }
                answer.put("categories", MAPPER.valueToTree(categories));
            }
            return answer;
        } else if ((m = match(request, "(GET|PUT|DELETE) merchant/checkin/([^/]+)(/status)?")) != null) {
            return checkIn(m, q, user(session));
        }
        // Carts
        return cart(request, q, body, session(session));
    }

    private JsonNode login(Map<String, List<String>> q) throws Failure {
        String phone = first(q, "phone");
        String code = first(q, "session");
        Session session = new Session();
        session.token = UUID.randomUUID().toString();
        ObjectNode answer = MAPPER.createObjectNode();
        if (phone != null && code != null) {
            for (JsonNode user : seed.get("users")) {
                if (user.get("mobilePhone").asText().equals(phone)
                        && user.get("loginCode").asText().equals(code)) {
                    session.user = (ObjectNode) user;
                }
            }
            if (session.user == null) {
                throw new Failure(401, "TALoginError", "The phone number or the code is not right");
            }
            answer.put("moSessionId", UUID.randomUUID().toString());
        } else if (first(q, "deviceId") == null) {
            throw new Failure(400, "MissingParameter", "Give a phone and code, or a device id");
        }
        sessions.put(session.token, session);
        answer.put("key", session.token);
        return answer;
    }

    /** includeOffers and isScan change nothing: the seed holds no offers and no scan merchants. */
    private JsonNode merchants(Map<String, List<String>> q) {
        List<JsonNode> found = new ArrayList<JsonNode>();
        String term = first(q, "term");
        for (JsonNode merchant : seed.get("merchants")) {
            if ((term == null || merchant.get("name").asText().toLowerCase()
                    .contains(term.toLowerCase()))
                    && in(q, "externalIds", merchant.get("externalId"))
                    && in(q, "merchantTypeIds", merchant.get("merchantTypeId"))
                    && (first(q, "postCode") == null
                            || first(q, "postCode").equalsIgnoreCase(merchant.get("postCode").asText()))
                    && (first(q, "city") == null
                            || first(q, "city").equalsIgnoreCase(merchant.get("city").asText()))) {
                found.add(merchant);
            }
        }
        if (first(q, "location") != null) {
            final double[] here = point(first(q, "location"));
            Collections.sort(found, new Comparator<JsonNode>() {
                @Override
                public int compare(JsonNode a, JsonNode b) {
                    return Double.compare(distanceKm(here, a), distanceKm(here, b));
                }
            });
        }
        int offset = first(q, "offset") == null ? 0 : Integer.parseInt(first(q, "offset"));
        int limit = first(q, "limit") == null ? found.size() : Integer.parseInt(first(q, "limit"));
        found = found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
        return merchantList(found);
    }

    private JsonNode clusters(Map<String, List<String>> q) {
        double[] from = point(first(q, "startRange"));
        double[] to = point(first(q, "endRange"));
        int max = Integer.parseInt(first(q, "maxResults"));
        List<JsonNode> found = new ArrayList<JsonNode>();
        for (JsonNode merchant : seed.get("merchants")) {
            double lat = merchant.get("latitude").asDouble();
            double lon = merchant.get("longitude").asDouble();
            if (found.size() < max && lat >= from[0] && lat <= to[0] && lon >= from[1]
                    && lon <= to[1] && in(q, "merchantTypeIds", merchant.get("merchantTypeId"))) {
                found.add(merchant);
            }
        }
        return merchantList(found);
    }

    private JsonNode merchantList(List<JsonNode> merchants) {
        ObjectNode answer = MAPPER.createObjectNode();
        ArrayNode list = answer.putArray("merchants");
        for (JsonNode merchant : merchants) {
            list.add(pick((ObjectNode) merchant, MERCHANT_FIELDS));
        }
        return answer;
    }

    /** m: the method, the merchant id and, for a status request, "/status". */
    private JsonNode checkIn(String[] m, Map<String, List<String>> q, ObjectNode user)
            throws Failure {
        ObjectNode merchant = merchant(m[2]);
        Set<String> checkedIn = checkIns.get(user.get("id").asText());
        if (checkedIn == null) {
            checkedIn = new HashSet<String>();
            checkIns.put(user.get("id").asText(), checkedIn);
        }
        String id = merchant.get("id").asText();
        boolean statusOnly = m[3] != null;
        if (statusOnly != m[1].equals("GET")) {
            throw new Failure(404, "NotFound", "No such request");
        }
        if (m[1].equals("PUT") && "true".equals(first(q, "flag"))) {
            double[] here = {Double.parseDouble(first(q, "latitude")),
                    Double.parseDouble(first(q, "longitude"))};
            if (distanceKm(here, merchant) > 1) {
                throw new Failure(400, "TooFar", "Check in within 1 km of " + merchant.get("name").asText());
            }
            checkedIn.add(id);
        } else if (!statusOnly) {
            checkedIn.remove(id);
        }
        ObjectNode answer = MAPPER.createObjectNode();
        answer.put("checkedIn", checkedIn.contains(id));
        return answer;
    }

    private JsonNode cart(String request, Map<String, List<String>> q, byte[] body,
            Session session) throws Failure, IOException {
        String[] m;
        if (session.shopCart == null) {
            session.shopCart = newCart();
        }
        if (request.equals("GET cart")) {
            return order(session.shopCart);
        } else if (request.equals("POST cart")) {
            session.shopCart = newCart();
            return order(session.shopCart);
        } else if (request.equals("POST cart/checkout")) {
            ObjectNode order = checkout(session.shopCart, null);
            session.shopCart = null;
            return order(order);
        } else if ((m = match(request, "DELETE cart/checkout/cancel/([^/]+)")) != null) {
            session.shopCart = knownOrder(m[1]);
            session.shopCart.put("status", "OPEN");
            orders.remove(m[1]);
            return order(session.shopCart);
        } else if (request.equals("POST cart/fulfillment/group")) {
            fulfillmentOption(first(q, "optionId"), 400);
            ObjectNode choice = MAPPER.createObjectNode();
            choice.put("optionId", first(q, "optionId"));
            choice.put("details", MAPPER.readTree(new String(body, StandardCharsets.UTF_8)));
            fulfillments.put(session.shopCart.get("id").asText(), choice);
            return order(session.shopCart);
        } else if ((m = match(request, "GET cart/fulfillment/option/([^/]+)")) != null) {
            return fulfillmentOption(m[1], 404);
        } else if ((m = match(request, "POST cart/([^/]+)")) != null) {
            addItem(session.shopCart, product(m[1]), q, options(q));
            return order(session.shopCart);
        } else if ((m = match(request, "(PUT|DELETE) cart/items/([^/]+)")) != null) {
            changeItem(session.shopCart, m[1], m[2], q, options(q));
            return order(session.shopCart);
        } else if ((m = match(request, "POST thuisbezorgd/restaurant/([^/]+)/cart/([^/]+)")) != null) {
            JsonNode product = product(m[2]);
            if (!product.get("merchantId").asText().equals(m[1])) {
                throw new Failure(404, "UnknownProduct", "Restaurant " + m[1] + " has no product " + m[2]);
            }
            if (session.tbCart == null || !session.tbCart.get("merchantId").asText().equals(m[1])) {
                session.tbCart = newCart();
            }
            addItem(session.tbCart, product, q, choices(q));
            return order(session.tbCart);
        } else if ((m = match(request, "(PUT|DELETE) thuisbezorgd/restaurant/[^/]+/cart/([^/]+)")) != null) {
            changeItem(tbCart(session), m[1], m[2], q, choices(q));
            return order(session.tbCart);
        } else if (request.equals("DELETE thuisbezorgd/restaurant/cart")) {
            session.tbCart = newCart();
            return order(session.tbCart);
        } else if (request.equals("POST thuisbezorgd/cart/checkout")) {
            ObjectNode order = checkout(tbCart(session), body);
            session.tbCart = null;
            return order(order);
        } else if ((m = match(request, "DELETE thuisbezorgd/cancel/([^/]+)")) != null) {
            ObjectNode order = knownOrder(m[1]);
            order.put("status", "CANCELLED");
            return order(order);
        }
        throw new Failure(404, "NotFound", "No such request: " + request);
    }

    private ObjectNode newCart() {
        ObjectNode cart = MAPPER.createObjectNode();
        cart.put("id", nextId++);
        cart.put("status", "OPEN");
        cart.putNull("merchantId");
        cart.putNull("merchantTypeId");
        cart.putArray("orderItems");
        return cart;
    }

    private ObjectNode tbCart(Session session) {
        if (session.tbCart == null) {
            session.tbCart = newCart();
        }
        return session.tbCart;
    }

    private void addItem(ObjectNode cart, JsonNode product, Map<String, List<String>> q,
            Map<String, List<String>> options) throws Failure {
        ObjectNode merchant = merchant(product.get("merchantId").asText());
        cart.put("merchantId", merchant.get("id"));
        cart.put("merchantTypeId", merchant.get("merchantTypeId").asText());
        ObjectNode item = ((ArrayNode) cart.get("orderItems")).addObject();
        item.put("id", nextId++);
        item.put("productId", product.get("id").asText());
        item.put("quantity", first(q, "quantity") == null ? 1 : Integer.parseInt(first(q, "quantity")));
        itemOptions.put(item.get("id").asText(), options);
    }

    /** PUT sets the quantity, and the options when overwriteOptions is true; DELETE removes. */
    private void changeItem(ObjectNode cart, String method, String itemId,
            Map<String, List<String>> q, Map<String, List<String>> options) throws Failure {
        ArrayNode items = (ArrayNode) cart.get("orderItems");
        for (int i = 0; i < items.size(); i++) {
            ObjectNode item = (ObjectNode) items.get(i);
            if (item.get("id").asText().equals(itemId)) {
                if (method.equals("DELETE")) {
                    items.remove(i);
                    itemOptions.remove(itemId);
                    return;
                }
                if (first(q, "quantity") != null) {
                    item.put("quantity", Integer.parseInt(first(q, "quantity")));
                }
                if ("true".equals(first(q, "overwriteOptions"))) {
                    itemOptions.put(itemId, options);
                }
                return;
            }
        }
        throw new Failure(404, "UnknownItem", "The cart has no item " + itemId);
    }

    private ObjectNode checkout(ObjectNode cart, byte[] details) throws Failure, IOException {
        if (cart == null || cart.get("orderItems").size() == 0) {
            throw new Failure(400, "EmptyCart", "The cart is empty");
        }
        cart.put("status", "CHECKOUT");
        if (details != null && details.length > 0) {
            fulfillments.put(cart.get("id").asText(),
                    MAPPER.readTree(new String(details, StandardCharsets.UTF_8)));
        }
        orders.put(cart.get("id").asText(), cart);
        return cart;
    }

    private ObjectNode knownOrder(String id) throws Failure {
        ObjectNode order = orders.get(id);
        if (order == null) {
            throw new Failure(404, "UnknownOrder", "No order " + id);
        }
        return order;
    }

    private JsonNode fulfillmentOption(String id, int status) throws Failure {
        for (JsonNode option : seed.get("fulfillmentOptions")) {
            if (option.get("id").asText().equals(id)) {
                return option;
            }
        }
        throw new Failure(status, "UnknownOption", "No fulfillment option " + id);
    }

    private ObjectNode order(ObjectNode cart) {
        ObjectNode order = pick(cart, ORDER_FIELDS);
        ArrayNode items = order.putArray("orderItems");
        for (JsonNode item : cart.get("orderItems")) {
            items.add(pick((ObjectNode) item, ITEM_FIELDS));
        }
        return order;
    }

    private Session session(Session session) throws Failure {
        if (session == null) {
            throw new Failure(401, "NotLoggedIn", "Log in first");
        }
        return session;
    }

    private ObjectNode user(Session session) throws Failure {
        if (session(session).user == null) {
            throw new Failure(401, "NotLoggedIn", "Log in as a user first");
        }
        return session.user;
    }

    private ObjectNode merchant(String id) throws Failure {
        for (JsonNode merchant : seed.get("merchants")) {
            if (merchant.get("id").asText().equals(id)) {
                return (ObjectNode) merchant;
            }
        }
        throw new Failure(404, "UnknownMerchant", "No merchant " + id);
    }

    private JsonNode product(String id) throws Failure {
        for (JsonNode merchant : seed.get("merchants")) {
            for (JsonNode product : merchant.get("products")) {
                if (product.get("id").asText().equals(id)) {
                    return product;
                }
            }
        }
        throw new Failure(404, "UnknownProduct", "No product " + id);
    }

    /** The productOption.KEY parameters, by KEY. */
    private static Map<String, List<String>> options(Map<String, List<String>> q) {
        Map<String, List<String>> options = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : q.entrySet()) {
            if (entry.getKey().startsWith("productOption.")) {
                options.put(entry.getKey().substring(14), entry.getValue());
            }
        }
        return options;
    }

    /** The TB "choices" comma list. */
    private static Map<String, List<String>> choices(Map<String, List<String>> q) {
        Map<String, List<String>> choices = new LinkedHashMap<String, List<String>>();
        if (first(q, "choices") != null) {
            choices.put("choices", Arrays.asList(first(q, "choices").split(",")));
        }
        return choices;
    }

    private static ObjectNode pick(ObjectNode from, String... fields) {
        ObjectNode to = MAPPER.createObjectNode();
        for (String field : fields) {
            to.put(field, from.get(field));
        }
        return to;
    }

    private static String[] match(String request, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(request);
        if (!matcher.matches()) {
            return null;
        }
        String[] groups = new String[matcher.groupCount() + 1];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = matcher.group(i);
        }
        return groups;
    }

    /** True when the parameter is absent, or its comma list holds the value. */
    private static boolean in(Map<String, List<String>> q, String name, JsonNode value) {
        return first(q, name) == null || Arrays.asList(first(q, name).split(",")).contains(value.asText());
    }

    private static String first(Map<String, List<String>> q, String name) {
        return q.containsKey(name) ? q.get(name).get(0) : null;
    }

    private static Map<String, List<String>> query(String rawQuery) throws IOException {
        Map<String, List<String>> q = new LinkedHashMap<String, List<String>>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (!q.containsKey(nameValue[0])) {
                    q.put(nameValue[0], new ArrayList<String>());
                }
                q.get(nameValue[0]).add(URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
            }
        }
        return q;
    }

    private static double[] point(String latLon) {
        String[] parts = latLon.split(",");
        return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    private static double distanceKm(double[] here, JsonNode merchant) {
        double lat = Math.toRadians(merchant.get("latitude").asDouble());
        double dLat = lat - Math.toRadians(here[0]);
        double dLon = Math.toRadians(merchant.get("longitude").asDouble() - here[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(here[0])) * Math.cos(lat) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    /** The bytes of the multipart part of that name. */
    private static byte[] part(String contentType, byte[] body, String name) throws Failure {
        String boundary = "--" + contentType.replaceAll(".*boundary=([^;]+).*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"" + name + "\"")) {
                return part.substring(headerEnd + 4, part.length() - 2)
                        .getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        throw new Failure(400, "MissingPart", "No part " + name);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
