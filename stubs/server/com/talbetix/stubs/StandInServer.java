/*
 * Stand-in for the app's backend (every route ApiUrls builds, plus the wine detail URLs its search
 * hands out), for the CloudSight image-recognition API that ScanSearch calls, and for Amazon S3's
 * object store (path-style PUT/GET). Plain JDK HTTP server on a free loopback port. Every reply is
 * computed from the request, a small wine catalogue and the state earlier requests left, keyed by
 * the device token the app sends (ud / hvToken / the path segment). Catalogue labels are plain
 * placeholders it draws itself.
 */
package com.talbetix.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class StandInServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset ISO = Charset.forName("ISO-8859-1");
    private static final String REGISTERED = "Registration Successful";
    private static final String SQLITE = "src/main/assets/talbetix.sqlite";
    private static final String IMAGES = "https://images.backend.example";
    private static final int FREE_SCANS = 3;
    private static final int UNLIMITED = 999;

    /** id, name, colour, urlFragment, notes (ids as in talbetix.sqlite `varietals`). */
    private static final String[][] VARIETALS = {
        {"101", "Cabernet Sauvignon", "Red", "cabernet-sauvignon", "Full-bodied, dark-fruited and firmly structured."},
        {"102", "Cabernet Sauvignon", "Red", "cabernet-sauvignon", "Rounder, softer style with ripe cherry and plum."},
        {"201", "Chardonnay", "White", "chardonnay", "Unoaked and crisp, with apple and citrus."},
        {"202", "Chardonnay", "White", "chardonnay", "Oak-aged, creamy and rich, with vanilla and butter."},
        {"301", "Pinot Noir", "Red", "pinot-noir", "Light-bodied, silky red with red berries and earth."},
        {"401", "Sauvignon Blanc", "White", "sauvignon-blanc", "Zesty and aromatic, with grapefruit and fresh herbs."},
        {"501", "Merlot", "Red", "merlot", "Soft and plush, with plum and mocha."},
        {"601", "Riesling", "White", "riesling", "Fragrant and off-dry, with peach and honey."},
    };

    /** id, food, its varietal ids (the Food answers of talbetix.sqlite `hvAnswers`). */
    private static final String[][] FOODS = {
        {"31", "Grilled steak", "101,102,501"}, {"32", "Roast chicken", "202,301,501"}, {"33", "Salmon", "301,201,202"},
        {"34", "Oysters", "401,201"}, {"35", "Mushroom risotto", "301,202,102"}, {"36", "Spicy Thai", "601,401"},
        {"37", "Blue cheese", "601,101"}, {"38", "Apple pie", "601"}, {"39", "Goat cheese", "401,201"},
        {"40", "Lamb chops", "101,102,501,301"}, {"41", "Pork tenderloin", "501,301,202,201,601"}, {"42", "Hot dogs", "501"},
    };

    /** brandid, title, vintage, region, price, critic rank, winery, varietalid, badge, style type, tags, notes, pairings, ratings. */
    private static final String[][] WINES = {
        {"1001", "Meadow Ridge Cabernet Sauvignon", "2016", "Napa Valley, California", "24.99", "4.5", "Meadow Ridge Vineyards", "101", "acclaim", "Rich, Bold", "BLACKBERRY,PLUM,MOCHA",
            "Deep blackberry and plum with a long mocha finish.", "Grilled steak, lamb chops, aged cheddar", "92 points, Tasting Panel"},
        {"1002", "Stone Creek Reserve Cabernet", "2017", "Paso Robles, California", "34.99", "4.7", "Stone Creek Cellars", "101", "sponsor", "Rich, Bold", "BLACK CHERRY,LICORICE,SPICES",
            "Black cherry, licorice and baking spice over firm tannins.", "Braised short ribs, venison", "94 points, Cellar Notes"},
        {"1003", "Hillside Smooth Cabernet", "2018", "Columbia Valley, Washington", "12.99", "4.0", "Hillside Estates", "102", "value", "Medium, Smooth", "CHERRY,PLUM,VANILLA",
            "Ripe cherry and plum with a soft vanilla edge.", "Burgers, pizza, roast chicken", "88 points, Value Guide"},
        {"1004", "Coastal Bay Chardonnay", "2018", "Sonoma Coast, California", "13.49", "4.1", "Coastal Bay Winery", "201", "popular", "Light, Crisp", "CITRUS,APPLE,MINERAL",
            "Green apple and lemon zest with a stony finish.", "Oysters, grilled fish, goat cheese", "89 points, Coastal Review"},
        {"1005", "Golden Oak Chardonnay", "2017", "Russian River Valley, California", "22.00", "4.4", "Golden Oak Vineyards", "202", "love", "Rich, Creamy", "BUTTER,VANILLA,NUTTY",
            "Buttery and round with toasted nuts and vanilla.", "Lobster, roast pork, creamy pasta", "91 points, Tasting Panel"},
        {"1006", "Willow Lane Pinot Noir", "2017", "Willamette Valley, Oregon", "19.99", "4.3", "Willow Lane", "301", "fanfav", "Light, Soft", "CHERRY,STRAWBERRY,EARTHY",
            "Bright cherry and strawberry with a forest-floor note.", "Salmon, mushroom risotto, duck", "90 points, Northwest Wine"},
        {"1007", "Foggy Point Pinot Noir", "2016", "Carneros, California", "28.50", "4.6", "Foggy Point Cellars", "301", "acclaim", "Light, Soft", "RASPBERRY,CRANBERRY,FLORAL",
            "Raspberry and cranberry lifted by violets.", "Roast turkey, seared tuna", "93 points, Cellar Notes"},
        {"1008", "Blue Harbor Sauvignon Blanc", "2019", "Marlborough, New Zealand", "11.99", "4.2", "Blue Harbor", "401", "random", "Light, Crisp", "GRAPEFRUIT,LEMON,GRASSY",
            "Grapefruit and lemon with cut grass and lime.", "Shrimp tacos, salads, feta", "89 points, Southern Wines"},
        {"1009", "Red Barn Merlot", "2018", "Central Coast, California", "9.99", "3.9", "Red Barn Farms", "501", "value", "Medium, Smooth", "PLUM,BLUEBERRY,MOCHA",
            "Juicy plum and blueberry with a touch of mocha.", "Meatloaf, pasta bolognese", "87 points, Value Guide"},
        {"1010", "Twin Oaks Merlot", "2016", "Napa Valley, California", "17.50", "4.2", "Twin Oaks Estate", "501", "popular", "Medium, Smooth", "CHERRY,BLACKBERRY,SPICES",
            "Cherry and blackberry with warm spice.", "Pork tenderloin, lasagna", "90 points, Tasting Panel"},
        {"1011", "Silver Falls Riesling", "2018", "Finger Lakes, New York", "14.99", "4.1", "Silver Falls", "601", "fanfav", "Medium, Soft", "PEACH,HONEY,APPLE",
            "Ripe peach and honey balanced by bright acidity.", "Thai curry, spicy wings", "90 points, Eastern Review"},
        {"1012", "Alpine Meadow Dry Riesling", "2019", "Mosel, Germany", "8.99", "3.8", "Alpine Meadow", "601", "random", "Medium, Soft", "PEAR,PINEAPPLE,CITRUS",
            "Crisp pear and pineapple with a dry citrus finish.", "Sushi, sausages, soft cheese", "88 points, Old World Guide"},
    };

    /** id, title, text, colour of the wines it features. */
    private static final String[][] TAKEOVERS = {
        {"7", "Summer Reds", "Reds picked for the grill, chosen from this week's list.", "Red"},
        {"8", "Crisp Whites", "Whites for warm evenings, chosen from this week's list.", "White"},
    };

    /** The app's built-in default For You profile (ForYouProfile), served until a token picks one. */
    private static final String DEFAULT_PROFILE = "{ \"priceRanges\": [ { \"priceRange\": \"UNDER $10\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$10 to $15\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$15 to $20\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"$20 to $30\", \"priceRangeFlag\": 0 }, { \"priceRange\": \"OVER $30\", \"priceRangeFlag\": 0 } ], \"varietalColors\": [ { \"varietalColor\": \"White\", \"varietalColorFlag\": null, \"varietalColorHex\": \"#fff2b707\", \"varietalColorImg\": \"profile_white\", \"varietalColorRGB\": \"242,183,7\", \"varietalTypes\": [ { \"varietalType\": \"Light, Crisp\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LEMON\", \"varietalTagImg\": \"profile_flavor_lemon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRAPEFRUIT\", \"varietalTagImg\": \"profile_flavor_grapefruit\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MINERAL\", \"varietalTagImg\": \"profile_flavor_mineral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"GRASSY\", \"varietalTagImg\": \"profile_flavor_grassy\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Soft\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PINEAPPLE\", \"varietalTagImg\": \"profile_flavor_pineapple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEACH\", \"varietalTagImg\": \"profile_flavor_peach\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_nutty\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_leaf\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Creamy\", \"varietalTypeFlag\": null, \"varietalTypeImg\": \"profile_white\", \"varietalTypeHex\": \"#fff2b707\", \"varietalTypeRGB\": \"242,183,7\", \"varietalTags\": [ { \"varietalTag\": \"CITRUS\", \"varietalTagImg\": \"profile_flavor_citrus\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"APPLE\", \"varietalTagImg\": \"profile_flavor_apple\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PEAR\", \"varietalTagImg\": \"profile_flavor_pear\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MELON\", \"varietalTagImg\": \"profile_flavor_melon\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"HONEY\", \"varietalTagImg\": \"profile_flavor_honey\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BUTTER\", \"varietalTagImg\": \"profile_flavor_butter\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 } ] } ] }, { \"varietalColor\": \"Red\", \"varietalColorFlag\": 0, \"varietalColorHex\": \"#ffc52026\", \"varietalColorImg\": \"profile_red\", \"varietalColorRGB\": \"197,32,38\", \"varietalTypes\": [ { \"varietalType\": \"Light, Soft\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"STRAWBERRY\", \"varietalTagImg\": \"profile_flavor_strawberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"CRANBERRY\", \"varietalTagImg\": \"profile_flavor_cranberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"FLORAL\", \"varietalTagImg\": \"profile_flavor_floral\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"ROSE PETAL\", \"varietalTagImg\": \"profile_flavor_rose_petal\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Medium, Smooth\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"RASPBERRY\", \"varietalTagImg\": \"profile_flavor_raspberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"VANILLA\", \"varietalTagImg\": \"profile_flavor_vanilla\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_mushroom\", \"varietalTagFlag\": 0 } ] }, { \"varietalType\": \"Rich, Bold\", \"varietalTypeFlag\": 0, \"varietalTypeImg\": \"profile_red\", \"varietalTypeHex\": \"#ffc52026\", \"varietalTypeRGB\": \"197,32,38\", \"varietalTags\": [ { \"varietalTag\": \"BLACKBERRY\", \"varietalTagImg\": \"profile_flavor_blackberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLUEBERRY\", \"varietalTagImg\": \"profile_flavor_blueberry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"BLACK CHERRY\", \"varietalTagImg\": \"profile_flavor_cherry\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"PLUM\", \"varietalTagImg\": \"profile_flavor_plum\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"MOCHA\", \"varietalTagImg\": \"profile_flavor_mocha\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"LICORICE\", \"varietalTagImg\": \"profile_flavor_licorice\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"SPICES\", \"varietalTagImg\": \"profile_flavor_spices\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"EARTHY\", \"varietalTagImg\": \"profile_flavor_root\", \"varietalTagFlag\": 0 }, { \"varietalTag\": \"NUTTY\", \"varietalTagImg\": \"profile_flavor_almond\", \"varietalTagFlag\": 0 } ] } ] } ] }";

    private static final String[] SAVED_KEYS = {"entryid", "mywines", "brandid", "brandtitle", "brandvintage",
        "brandregion", "brandprice", "brandrank", "brandnotes", "brandwinery", "brandpairings", "brandratings",
        "brandlink", "shorturl", "brandimg", "brandcode", "brandbadge", "varietalid", "winerank", "wishlist",
        "favorite", "tastingnotes", "timestamp"};
    private static final Set<String> FLAGS = new HashSet<String>(Arrays.asList("mywines", "wishlist", "favorite"));
    private static final Set<String> USER_KEYS = new HashSet<String>(Arrays.asList("entryid", "mywines", "winerank",
        "wishlist", "favorite", "tastingnotes", "timestamp"));

    private static class Wine {
        String id, title, colour, type, range, varietal;
        List<String> tags;
        Map<String, Object> obj = new LinkedHashMap<String, Object>();
    }

    private static class Account {
        String email, pw, state, dob, syncWines, token;
    }

    private static class Reply {
        int code;
        String type;
        byte[] body;
        String etag;

        Reply(int code, String type, String text) { this(code, type, text.getBytes(UTF8)); }

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final String base;
    private final List<Wine> wines = new ArrayList<Wine>();
    private String currentVersion = "android-3.1";
    private boolean sqliteDown;
    private int sqliteAsked;

    private final Map<String, Integer> scanCounts = new HashMap<String, Integer>();
    private final Map<String, String> userStates = new HashMap<String, String>();
    private final Map<String, String> pushTokens = new HashMap<String, String>();
    private final Map<String, String> tokenAccount = new HashMap<String, String>();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, List<Map<String, String>>> saved = new HashMap<String, List<Map<String, String>>>();
    private final Set<String> adsRemoved = new HashSet<String>();
    private final Set<String> claimedEmails = new HashSet<String>();
    private final Map<String, List<String[]>> purchases = new HashMap<String, List<String[]>>();
    private final Map<String, Map<String, String>> restores = new HashMap<String, Map<String, String>>();
    private final Map<String, Set<String>> takeoversGiven = new HashMap<String, Set<String>>();
    private final Map<String, Map<String, Object>> selections = new HashMap<String, Map<String, Object>>();
    private final List<String> tracks = new ArrayList<String>();
    private final Set<String> soldOut = new HashSet<String>();
    private final Set<String> blanks = new HashSet<String>();
    private final Map<String, String> recognitions = new HashMap<String, String>();
    private final Map<String, Integer> polls = new HashMap<String, Integer>();
    private final Map<String, byte[]> objects = new HashMap<String, byte[]>();
    private final Map<String, String> objectTypes = new HashMap<String, String>();
    private String[] cap;

    private StandInServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        loadCatalogue();
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static StandInServer start() {
        try {
            StandInServer s = new StandInServer();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String base() { return base; }

    /** Points the backend, image recognition and S3 settings at this server. */
    public void pointAppAtMe() {
        System.setProperty("talbetix.backend", base);
        System.setProperty("talbetix.cloudsight", base);
        System.setProperty("talbetix.s3.endpoint", base);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- read-only views and setters for tests ----

    public synchronized int scans(String token) { return count(token); }
    public synchronized boolean adsRemoved(String token) { return adsRemoved.contains(token); }
    public synchronized void setScans(String token, int n) { scanCounts.put(token, n); }
    public synchronized void setCurrentVersion(String v) { currentVersion = v; }
    /** While set, the sqlite download answers 503, as a server down for a moment would. */
    public synchronized void setSqliteDown(boolean down) { sqliteDown = down; }
    public synchronized int sqliteAsked() { return sqliteAsked; }

    public synchronized List<Map<String, String>> savedWines(String token) {
        List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
        for (Map<String, String> w : list(token)) copy.add(new LinkedHashMap<String, String>(w));
        return copy;
    }

    public synchronized String userState(String token) { return userStates.get(token); }
    public synchronized String pushToken(String token) { return pushTokens.get(token); }
    public synchronized byte[] s3Object(String bucket, String key) { return objects.get(bucket + "/" + key); }
    public synchronized List<String> brandTracks() { return new ArrayList<String>(tracks); }
    /** While set, the legacy API lists no wines of that varietal. */
    public synchronized void setSoldOut(String varietalId, boolean out) {
        if (out) soldOut.add(varietalId); else soldOut.remove(varietalId);
    }
    /** While set, the legacy API sends this field of the wine empty, e.g. blank("1001", "brandbadge", true). */
    public synchronized void blank(String brandId, String field, boolean empty) {
        if (empty) blanks.add(brandId + "/" + field); else blanks.remove(brandId + "/" + field);
    }
    public synchronized boolean loggedIn(String token) { return tokenAccount.containsKey(token); }
    /** The form of the token's last restore request, or null when none came. */
    public synchronized Map<String, String> lastRestore(String token) { return restores.get(token); }

    // ---- HTTP plumbing ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            Reply r;
            try {
                synchronized (this) {
                    r = route(ex, body);
                }
            } catch (Exception e) {
                r = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e));
            }
            Headers h = ex.getResponseHeaders();
            h.set("Content-Type", r.type);
            if (r.etag != null) h.set("ETag", "\"" + r.etag + "\"");
            if (r.body.length == 0 || "HEAD".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(r.code, -1);
            } else {
                ex.sendResponseHeaders(r.code, r.body.length);
                OutputStream out = ex.getResponseBody();
                out.write(r.body);
                out.close();
            }
        } finally {
            ex.close();
        }
    }

    /** Matches the path segments against a pattern where "*" is one captured segment. */
    private boolean at(String[] segs, String pattern) {
        String[] p = pattern.split("/");
        if (p.length != segs.length) return false;
        List<String> c = new ArrayList<String>();
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals("*")) {
                c.add(segs[i]);
            } else if (!p[i].equals(segs[i])) {
                return false;
            }
        }
        cap = c.toArray(new String[0]);
        return true;
    }

    private Reply route(HttpExchange ex, byte[] body) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        String status = rawQuery == null ? "" : "?" + rawQuery;
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        ctype = ctype == null ? "" : ctype;
        Map<String, String> q = parseForm(rawQuery, UTF8);
        Map<String, String> f = ctype.contains("urlencoded")
                ? parseForm(new String(body, ISO), ctype.toUpperCase(Locale.US).contains("ISO-8859-1") ? ISO : UTF8)
                : new HashMap<String, String>();
        String[] s = path.startsWith("/") ? path.substring(1).split("/", -1) : path.split("/", -1);

        if (at(s, "app/version/*")) return text(older(cap[0], currentVersion) ? "0" : "1");
        if (at(s, "api/db/hvUpdate/*/key/*")) return json("[{\"lastUpdate\":" + js(lastUpdate()) + "}]");
        if (at(s, "api/*/db/sqlite/key/*")) {
            sqliteAsked++;
            if (sqliteDown) return new Reply(503, "text/plain", "down for maintenance");
            Path file = Paths.get(SQLITE);
            if (!Files.exists(file)) return new Reply(404, "text/plain", "no sqlite file at " + file.toAbsolutePath());
            return new Reply(200, "application/octet-stream", Files.readAllBytes(file));
        }
        if (at(s, "app/accounts/*/key/*/ud/*/geo/*/userState")) return text(remember(userStates, cap[2], nz(q.get("userState"))));
        if (at(s, "app/takeover/*/key/*/ud/*/geo/*/check")) return json(takeoverCheck(cap[2]));
        if (at(s, "app/takeover/*/*/key/*/ud/*/geo/*/view")) return takeoverPage(cap[1], q);
        if (at(s, "api/*/key/*/ud/*/geo/*/scans")) return text(String.valueOf(scansRoute(cap[2], f)));
        if (at(s, "app/profile/*/key/*/ud/*/geo/*/freescans")) return text(freeScans(cap[2], f.get("email")));
        if (at(s, "app/trans/*/key/*/ud/*/geo/*/restore")) return text(String.valueOf(restore(cap[2], f)));
        if (at(s, "app/accounts/*/key/*/login")) {
            Account a = accounts.get(nz(f.get("email")).trim().toLowerCase(Locale.US));
            if (a != null && a.pw.equals(nz(f.get("pw")))) {
                link(nz(f.get("ud")), a.email);
                return text("1");
            }
            return text("0");
        }
        if (at(s, "app/accounts/*/key/*/register")) return text(register(f));
        if (at(s, "app/accounts/*/pw")) return passwordPage(q.get("email"));
        if (at(s, "app/accounts/*/key/*/profile")) return profilePage(nz(q.get("ud")));
        if (at(s, "app/accounts/*/key/*/cart")) return cartPage(nz(q.get("ud")), q.get("orderID"));
        if (at(s, "app/trans/*/key/*/ud/*/geo/*/order/*")) return orderPage(cap[2], cap[4]);
        if (at(s, "app/profile/*/key/*/ud/*/geo/*/subscription")) return subscriptionPage(cap[2]);
        if (at(s, "app/guide/*/pairings/*/ud/*/geo/*")) return pairingsPage(cap[1]);
        if (at(s, "app/profile/*/key/*/ud/*/geo/*/foryou")) return json(profile(cap[2]));
        if (at(s, "app/profile/*/key/*/ud/*/geo/*/recommendations")) return json(recommendations(cap[2], new String(body, UTF8)));
        if (at(s, "api/*/key/*/putSavedWines/*")) return json(putSavedWines(cap[2], f.get("mywines")));
        if (at(s, "api/*/key/*/saveWine/*")) {
            if (f.size() == 1 && f.containsKey("brandid")) {
                Wine w = wine(f.get("brandid"));
                return json(w == null ? "{}" : js(w.obj));
            }
            return json(js(upsert(cap[2], f)));
        }
        if (at(s, "api/*/key/*/deleteWine/*")) {
            String entry = nz(f.get("entryid"));
            int before = list(cap[2]).size();
            for (Map<String, String> w : new ArrayList<Map<String, String>>(list(cap[2]))) {
                if (!entry.isEmpty() && entry.equals(w.get("entryid"))) list(cap[2]).remove(w);
            }
            return text(String.valueOf(before - list(cap[2]).size()));
        }
        if (at(s, "app/search/*/query")) return json(search(cap[0], f.get("q"), status));
        if (at(s, "app/scan/*/json/*/wineVarietal/winePrice/wineRegion/wineCountry/hvnotes")) {
            List<Wine> found = match(cap[1]);
            return json(found.isEmpty() ? "{}" : "{\"brand\":" + js(found.get(0).obj) + "}");
        }
        if (at(s, "api/*/key/*/ud/*/geo/*/a/*/v/*")) return new Reply(200, "text/xml; charset=utf-8", legacyXml(cap[4], cap[5]));
        if (at(s, "api/*/brandTrack/*/key/*/a/*/v/*")) {
            tracks.add(cap[1]);
            return text(String.valueOf(tracks.size()));
        }
        if (at(s, "app/push/*/key/*/ud/*/geo/*/awssnstoken")) return text(remember(pushTokens, cap[2], nz(f.get("devicetoken"))));
        if (at(s, "app/wine/*/brand/*")) {
            Wine w = wine(cap[1]);
            return w == null ? new Reply(404, "text/plain", "no wine " + cap[1]) : json("{\"brand\":" + js(w.obj) + "}");
        }
        if (at(s, "app/find/*") || at(s, "app/request/*")) return winePage(s[1], cap[0]);
        if (at(s, "brands/*")) return labelImage(cap[0]);
        // Real CloudSight refuses a request that lacks its API key in the Authorization header.
        // This stub never reads the request headers here, so a request with any key, or none, is
        // accepted.
        if (at(s, "image_requests") && method.equals("POST")) return imageRequest(ctype, body);
        if (at(s, "image_responses/*")) return imageResponse(cap[0]);
        int slash = path.indexOf('/', 1);
        // Any bucket name is accepted, and a bucket comes into being on its first write. S3
        // answers a request for a bucket that doesn't exist with a 404 NoSuchBucket error, and it
        // rejects a request whose signature doesn't match. This stub checks no signature at all.
        if (slash > 1 && slash < path.length() - 1) {
            String key = path.substring(1);
            if (method.equals("PUT")) {
                Headers h = ex.getRequestHeaders();
                // The aws-chunked framing is only stripped: unchunk never verifies the chunk
                // signatures. A Content-MD5 header, if one is sent, is also ignored. S3 rejects a
                // body whose chunk signature or Content-MD5 doesn't match.
                boolean signedChunks = nz(h.getFirst("Content-Encoding")).contains("aws-chunked")
                        || nz(h.getFirst("x-amz-content-sha256")).startsWith("STREAMING-");
                objects.put(key, signedChunks ? unchunk(body) : body);
                objectTypes.put(key, ctype.isEmpty() ? "application/octet-stream" : ctype);
            }
            // Range, If-None-Match and If-Modified-Since headers are ignored, so the whole object
            // always comes back with 200. S3 honours them and answers 206 or 304. A DELETE also
            // lands here: it returns the object and leaves it stored, whereas S3 removes the
            // object and answers 204.
            if (objects.containsKey(key) && !method.equals("POST")) {
                Reply r = new Reply(200, method.equals("PUT") ? "text/plain" : objectTypes.get(key), method.equals("PUT") ? new byte[0] : objects.get(key));
                r.etag = hex(MessageDigest.getInstance("MD5").digest(objects.get(key)));
                return r;
            }
        }
        // A GET for a key that was never stored falls through to this plain-text 404, where S3
        // sends an XML error body with the code NoSuchKey. So does a request for a bucket alone,
        // such as "/bucket" or "/bucket/", which S3 would answer with a listing of the bucket's
        // objects.
        return new Reply(404, "text/plain", "no route for " + method + " " + path);
    }

    private static Reply text(String s) { return new Reply(200, "text/plain; charset=utf-8", s); }

    private static Reply json(String s) { return new Reply(200, "application/json; charset=utf-8", s); }

    private static Reply html(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    // ---- catalogue ----

    private void loadCatalogue() {
        for (int i = 0; i < WINES.length; i++) {
            String[] d = WINES[i];
            String[] v = varietal(d[7]);
            Wine w = new Wine();
            w.id = d[0];
            w.title = d[1];
            w.varietal = v[1];
            w.colour = v[2];
            w.type = d[9];
            w.tags = Arrays.asList(d[10].split(","));
            w.range = priceRange(Double.parseDouble(d[4]));
            String code = "TBX" + d[0];
            String handle = d[6].replace(" ", "");
            // Imported wines can't be bought here: shops stock the New Zealand one, the German one can only be requested.
            boolean imported = d[3].endsWith("New Zealand") || d[3].endsWith("Germany");
            Object[] fields = {"brandid", d[0], "entryid", "0", "_id", "0", "brandtitle", d[1], "brandvintage", d[2],
                "brandregion", d[3], "brandprice", "$" + d[4], "brandrank", d[5], "brandnotes", d[11], "brandwinery", d[6],
                "brandpairings", d[12], "brandratings", d[13], "brandlink", base + "/app/find/" + d[0], "shorturl", base + "/w/" + code,
                "brandimg", base + "/brands/" + d[0] + ".png", "brandcode", code, "brandbadge", d[8], "brandbuy", imported ? "" : "1",
                "brandfind", d[3].endsWith("Germany") ? "" : base + "/app/find/" + d[0], "brandrequest", base + "/app/request/" + d[0], "brandyoutube", "tbx" + d[0] + "yt",
                "varietalid", d[7], "varietaltitle", v[1], "varietalnotes", v[4], "winerank", "0", "tastingnotes", "",
                "wishlist", 0L, "favorite", 0L, "brandsponsor", d[8].equals("sponsor") ? "1" : "0", "brandorder", String.valueOf(i + 1),
                "brandtwitter", "@" + handle, "brandfacebook", handle};
            for (int k = 0; k < fields.length; k += 2) w.obj.put((String) fields[k], fields[k + 1]);
            wines.add(w);
        }
    }

    private static String[] varietal(String id) {
        for (String[] v : VARIETALS) if (v[0].equals(id)) return v;
        return null;
    }

    private static String priceRange(double price) {
        return price < 10 ? "UNDER $10" : price < 15 ? "$10 to $15" : price < 20 ? "$15 to $20" : price < 30 ? "$20 to $30" : "OVER $30";
    }

    private Wine wine(String id) {
        for (Wine w : wines) if (w.id.equals(id)) return w;
        return null;
    }

    private static Set<String> words(String s) {
        Set<String> out = new HashSet<String>();
        for (String w : s.toLowerCase(Locale.US).split("[^a-z0-9]+")) if (w.length() > 1) out.add(w);
        return out;
    }

    /** Catalogue wines sharing words with the term, most shared words first. */
    private List<Wine> match(String term) {
        Set<String> qw = words(nz(term));
        List<Wine> found = new ArrayList<Wine>();
        Map<Wine, Integer> score = new HashMap<Wine, Integer>();
        for (Wine w : wines) {
            Set<String> ww = words(w.title + " " + w.obj.get("brandwinery") + " " + w.varietal);
            int n = 0;
            for (String x : qw) if (ww.contains(x)) n++;
            if (n > 0) {
                score.put(w, n);
                int at = 0;
                while (at < found.size() && score.get(found.get(at)) >= n) at++;
                found.add(at, w);
            }
        }
        return found;
    }

    // ---- routes ----

    private static boolean older(String app, String current) {
        String[] a = app.replaceAll("[^0-9.]", "").split("\\.");
        String[] c = current.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, c.length); i++) {
            int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0;
            int y = i < c.length && !c[i].isEmpty() ? Integer.parseInt(c[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static String lastUpdate() throws IOException {
        Path file = Paths.get(SQLITE);
        if (!Files.exists(file)) return "0000000000000";
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file));
        return String.format(Locale.US, "%013d", crc.getValue());
    }

    private String takeoverCheck(String token) {
        Set<String> given = takeoversGiven.computeIfAbsent(token, k -> new HashSet<String>());
        for (String[] t : TAKEOVERS) if (given.add(t[0])) return "{\"takeover\":[{\"id\":" + t[0] + ",\"title\":" + js(t[1]) + "}]}";
        return "{\"takeover\":[]}";
    }

    private Reply takeoverPage(String code, Map<String, String> q) {
        for (String[] t : TAKEOVERS) {
            if (t[0].equals(code)) {
                StringBuilder b = new StringBuilder("<p>" + esc(t[2]) + "</p><ul>");
                for (Wine w : wines) if (w.colour.equals(t[3])) b.append("<li>").append(esc(w.title + " " + w.obj.get("brandprice"))).append("</li>");
                b.append("</ul><p>Store notifications: ").append(esc(nz(q.get("storepush"))))
                        .append(", push: ").append(esc(nz(q.get("push")))).append("</p>");
                return html(t[1], b.toString());
            }
        }
        return new Reply(404, "text/html", "<html><body>No takeover " + esc(code) + "</body></html>");
    }

    private int count(String token) {
        Integer n = scanCounts.get(token);
        return n == null ? 0 : n;
    }

    private void addScans(String token, int n) {
        int c = count(token);
        scanCounts.put(token, c == UNLIMITED ? UNLIMITED : Math.min(UNLIMITED, c + n));
    }

    private int scansRoute(String token, Map<String, String> f) {
        if ("true".equals(f.get("scan"))) {
            int n = count(token);
            if (n != UNLIMITED && n > 0) scanCounts.put(token, n - 1);
        } else if (f.containsKey("orderID") || f.containsKey("receipt")) {
            String product = productId(f.get("receipt"));
            record(token, nz(f.get("orderID")), product);
            if (product.endsWith(".5scans")) {
                addScans(token, 5);
            } else if (product.endsWith(".unlimitedscans")) {
                scanCounts.put(token, UNLIMITED);
            } else if (product.endsWith(".removeads")) {
                adsRemoved.add(token);
            }
        }
        return count(token);
    }

    private static String productId(String receipt) {
        try {
            Object o = new Json(nz(receipt)).value();
            if (o instanceof Map && ((Map<?, ?>) o).get("productId") != null) {
                return String.valueOf(((Map<?, ?>) o).get("productId"));
            }
        } catch (RuntimeException e) {
            // not JSON: no product
        }
        return "";
    }

    private void record(String token, String orderId, String product) {
        List<String[]> l = purchases.computeIfAbsent(token, k -> new ArrayList<String[]>());
        for (String[] p : l) if (p[0].equals(orderId) && !orderId.isEmpty()) return;
        l.add(new String[] {orderId, product});
    }

    private String freeScans(String token, String email) {
        String e = nz(email).trim().toLowerCase(Locale.US);
        if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "0";
        if (!claimedEmails.add(e)) return "2";
        addScans(token, FREE_SCANS);
        return "1";
    }

    private static String remember(Map<String, String> m, String token, String value) {
        m.put(token, value);
        return value;
    }

    private int restore(String token, Map<String, String> f) {
        restores.put(token, f);
        if ("true".equals(f.get("removeAds"))) {
            adsRemoved.add(token);
            record(token, nz(f.get("removeAdsOrderId")), "android.talbetix.removeads");
        }
        if (String.valueOf(UNLIMITED).equals(f.get("scans"))) {
            scanCounts.put(token, UNLIMITED);
            record(token, nz(f.get("unlimitedOrderId")), "android.talbetix.unlimitedscans");
        }
        return count(token);
    }

    private String register(Map<String, String> f) {
        String email = nz(f.get("email")).trim().toLowerCase(Locale.US);
        String token = nz(f.get("hvToken"));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "Please enter a valid e-mail address";
        if (nz(f.get("pw")).isEmpty()) return "Please enter a password";
        Account a = accounts.get(email);
        if (a != null && !a.token.equals(token) && !email.equals(tokenAccount.get(token))) {
            return "That e-mail address is already registered";
        }
        if (a == null) {
            a = new Account();
            a.email = email;
            a.token = token;
            accounts.put(email, a);
        }
        a.pw = nz(f.get("pw"));
        a.state = nz(f.get("state"));
        a.dob = nz(f.get("dob"));
        a.syncWines = nz(f.get("syncWines"));
        link(token, email);
        return REGISTERED;
    }

    /** Logs the token in to the account; wines the token saved before move to the account. */
    private void link(String token, String email) {
        if (email.equals(tokenAccount.get(token))) return;
        List<Map<String, String>> own = saved.remove(token);
        tokenAccount.put(token, email);
        if (own != null) {
            List<Map<String, String>> l = list(token);
            for (Map<String, String> w : own) if (find(l, w.get("entryid")) == null) l.add(w);
        }
    }

    private List<Map<String, String>> list(String token) {
        String owner = tokenAccount.containsKey(token) ? "account:" + tokenAccount.get(token) : token;
        return saved.computeIfAbsent(owner, k -> new ArrayList<Map<String, String>>());
    }

    private static Map<String, String> find(List<Map<String, String>> l, String entryId) {
        for (Map<String, String> w : l) if (w.get("entryid").equals(entryId)) return w;
        return null;
    }

    /** Creates or updates the token's saved wine keyed by entryid (else timestamp) from posted fields. */
    private Map<String, String> upsert(String token, Map<String, String> in) {
        List<Map<String, String>> l = list(token);
        String key = nz(in.get("entryid"));
        if (key.isEmpty()) key = nz(in.get("timestamp"));
        if (key.isEmpty()) key = String.valueOf(System.currentTimeMillis());
        Map<String, String> rec = find(l, key);
        if (rec == null) {
            rec = new LinkedHashMap<String, String>();
            for (String k : SAVED_KEYS) rec.put(k, FLAGS.contains(k) ? "false" : "");
            rec.put("entryid", key);
            rec.put("timestamp", key);
            l.add(rec);
        }
        if (!in.containsKey("mywines") && in.containsKey("myWines")) {
            in = new HashMap<String, String>(in);
            in.put("mywines", in.get("myWines"));
        }
        Wine w = wine(nz(in.get("brandid")));
        for (String k : SAVED_KEYS) {
            String v = in.get(k);
            if (k.equals("entryid") || v == null) continue;
            if (FLAGS.contains(k)) {
                rec.put(k, String.valueOf(v.equals("true") || v.equals("1")));
            } else if (!v.isEmpty() || k.equals("winerank") || k.equals("tastingnotes")) {
                rec.put(k, v);
            }
        }
        if (w != null) {
            for (String k : SAVED_KEYS) {
                if (!USER_KEYS.contains(k) && rec.get(k).isEmpty()) rec.put(k, String.valueOf(w.obj.get(k)));
            }
        }
        return rec;
    }

    private String putSavedWines(String token, String posted) {
        if (posted != null && !posted.isEmpty()) {
            for (Object o : (List<?>) new Json(posted).value()) {
                Map<String, String> in = new HashMap<String, String>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (e.getValue() != null) in.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
                upsert(token, in);
            }
        }
        List<Object> out = new ArrayList<Object>();
        for (Map<String, String> w : list(token)) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            for (String k : SAVED_KEYS) m.put(k, FLAGS.contains(k) ? (Object) Boolean.valueOf(w.get(k)) : w.get(k));
            out.add(m);
        }
        return js(out);
    }

    private String search(String ver, String q, String status) {
        String term = nz(q);
        try {
            term = URLDecoder.decode(term, "UTF-8");
        } catch (IllegalArgumentException e) {
            // already plain text
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder b = new StringBuilder("{\"winesearcherurl\":");
        b.append(js("https://www.wine-searcher.com/find/" + urlEncode(term))).append(",\"items\":[");
        List<Wine> found = match(term);
        for (int i = 0; i < found.size(); i++) {
            Wine w = found.get(i);
            b.append(i > 0 ? "," : "").append("{\"title\":").append(js(urlSafe(w.title)))
                    .append(",\"wineJSON\":").append(js(base + "/app/wine/" + ver + "/brand/" + w.id + status)).append("}");
        }
        return b.append("]}").toString();
    }

    private String legacyXml(String answer, String varietalId) {
        String[] tags = {"brandtitle", "brandid", "brandprice", "brandbadge", "brandvintage", "brandregion", "brandrank",
            "brandwinery", "brandlink", "shorturl", "brandimg", "brandcode", "brandsponsor", "brandnotes", "brandpairings",
            "brandorder", "brandratings", "brandyoutube", "varietalnotes", "brandtwitter", "brandfacebook", "brandbuy",
            "brandfind", "brandrequest"};
        Set<String> decoded = new HashSet<String>(Arrays.asList("brandtitle", "brandnotes", "brandpairings", "brandratings", "varietalnotes"));
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<brands answer=\"")
                .append(esc(answer)).append("\" varietal=\"").append(esc(varietalId)).append("\">\n");
        for (Wine w : wines) {
            if (!w.obj.get("varietalid").equals(varietalId) || soldOut.contains(varietalId)) continue;
            b.append("<brand>");
            for (String t : tags) {
                String v = blanks.contains(w.id + "/" + t) ? "" : String.valueOf(w.obj.get(t));
                b.append('<').append(t).append('>').append(esc(decoded.contains(t) ? urlSafe(v) : v)).append("</").append(t).append('>');
            }
            b.append("</brand>\n");
        }
        return b.append("</brands>\n").toString();
    }

    // ---- For You ----

    private String profile(String token) {
        Map<String, Object> sel = selections.get(token);
        if (sel == null) return DEFAULT_PROFILE;
        Map<?, ?> p = (Map<?, ?>) new Json(DEFAULT_PROFILE).value();
        for (Object o : (List<?>) p.get("priceRanges")) {
            put(o, "priceRangeFlag", flag(((Map<?, ?>) o).get("priceRange").equals(sel.get("priceRange"))));
        }
        List<?> tags = sel.get("varietalTags") instanceof List ? (List<?>) sel.get("varietalTags") : new ArrayList<Object>();
        for (Object c : (List<?>) p.get("varietalColors")) {
            boolean colour = ((Map<?, ?>) c).get("varietalColor").equals(sel.get("varietalColor"));
            put(c, "varietalColorFlag", flag(colour));
            for (Object t : (List<?>) ((Map<?, ?>) c).get("varietalTypes")) {
                boolean type = colour && ((Map<?, ?>) t).get("varietalType").equals(sel.get("varietalType"));
                put(t, "varietalTypeFlag", flag(type));
                for (Object g : (List<?>) ((Map<?, ?>) t).get("varietalTags")) {
                    put(g, "varietalTagFlag", flag(type && tags.contains(((Map<?, ?>) g).get("varietalTag"))));
                }
            }
        }
        return js(p);
    }

    @SuppressWarnings("unchecked")
    private static void put(Object map, String key, Object value) { ((Map<String, Object>) map).put(key, value); }

    private static Long flag(boolean b) { return b ? 1L : 0L; }

    @SuppressWarnings("unchecked")
    private String recommendations(String token, String body) {
        Map<String, Object> req = body.trim().isEmpty() ? new HashMap<String, Object>() : (Map<String, Object>) new Json(body).value();
        Object colour = req.get("varietalColor");
        Object type = req.get("varietalType");
        Object range = req.get("priceRange");
        List<Object> tags = req.get("varietalTags") instanceof List ? (List<Object>) req.get("varietalTags") : null;
        if (colour != null || range != null) selections.put(token, req);
        Map<String, List<Wine>> groups = new LinkedHashMap<String, List<Wine>>();
        for (Wine w : wines) {
            boolean tagged = tags == null || tags.isEmpty();
            for (String t : w.tags) tagged |= tags != null && tags.contains(t);
            if ((colour == null || w.colour.equals(colour)) && (type == null || w.type.equals(type))
                    && (range == null || w.range.equals(range)) && tagged) {
                groups.computeIfAbsent(w.varietal, k -> new ArrayList<Wine>()).add(w);
            }
        }
        StringBuilder b = new StringBuilder("{\"varietals\":[");
        int i = 0;
        for (Map.Entry<String, List<Wine>> g : groups.entrySet()) {
            String fragment = varietal((String) g.getValue().get(0).obj.get("varietalid"))[3];
            b.append(i++ > 0 ? "," : "").append("{\"varietal\":").append(js(g.getKey()))
                    .append(",\"varietalPhoto\":").append(js(IMAGES + "/varietals/" + fragment + ".jpg")).append(",\"brands\":[");
            for (int j = 0; j < g.getValue().size(); j++) b.append(j > 0 ? "," : "").append(js(g.getValue().get(j).obj));
            b.append("]}");
        }
        return b.append("]}").toString();
    }

    // ---- HTML pages ----

    private Reply passwordPage(String email) {
        String b = "<form method=\"get\"><input type=\"email\" name=\"email\"><button type=\"submit\">Send reset link</button></form>";
        if (email != null) {
            b += accounts.containsKey(email.trim().toLowerCase(Locale.US))
                    ? "<p>A password reset link was sent to " + esc(email) + ".</p>"
                    : "<p>No account uses " + esc(email) + ".</p>";
        }
        return html("Forgot password", b);
    }

    private Reply profilePage(String token) {
        Account a = accounts.get(tokenAccount.get(token));
        StringBuilder b = new StringBuilder("<dl>");
        b.append("<dt>E-mail</dt><dd>").append(a == null ? "Not logged in" : esc(a.email)).append("</dd>");
        if (a != null) {
            b.append("<dt>Birth date</dt><dd>").append(esc(a.dob)).append("</dd><dt>State</dt><dd>").append(esc(a.state))
                    .append("</dd><dt>Sync wines</dt><dd>").append(esc(a.syncWines)).append("</dd>");
        }
        b.append("<dt>Location state</dt><dd>").append(esc(nz(userStates.get(token)))).append("</dd>");
        b.append("<dt>Label scans</dt><dd>").append(count(token) == UNLIMITED ? "Unlimited" : String.valueOf(count(token))).append("</dd>");
        b.append("<dt>Ads</dt><dd>").append(adsRemoved.contains(token) ? "Removed" : "Shown").append("</dd>");
        b.append("<dt>Saved wines</dt><dd>").append(list(token).size()).append("</dd></dl>");
        return html("My Profile", b.toString());
    }

    /** The cart (wishlisted wines); following its "Place order" link (orderID) orders them. */
    private Reply cartPage(String token, String orderId) {
        StringBuilder b = new StringBuilder("<h2>Cart</h2><ul>");
        List<String> titles = new ArrayList<String>();
        for (Map<String, String> w : list(token)) {
            if ("true".equals(w.get("wishlist"))) {
                b.append("<li>").append(esc(w.get("brandtitle"))).append(" ").append(esc(w.get("brandprice"))).append("</li>");
                titles.add(w.get("brandtitle"));
            }
        }
        if (orderId != null && !titles.isEmpty()) record(token, orderId, String.join(", ", titles));
        List<String[]> orders = purchases.get(token);
        b.append(titles.isEmpty() ? "<li>Your cart is empty.</li></ul>" : "</ul><p><a href=\"cart?ud=" + esc(token)
                + "&amp;orderID=W" + (orders == null ? 1 : orders.size() + 1) + "\">Place order</a></p>");
        b.append("<h2>Pending orders</h2><ul>");
        if (orders == null || orders.isEmpty()) {
            b.append("<li>No pending orders.</li>");
        } else {
            for (String[] p : orders) b.append("<li>Order ").append(esc(p[0])).append(": ").append(esc(p[1])).append("</li>");
        }
        return html("Cart & Pending Orders", b.append("</ul>").toString());
    }

    private Reply orderPage(String token, String order) {
        List<String[]> orders = purchases.get(token);
        for (String[] p : orders == null ? new ArrayList<String[]>() : orders) {
            if (p[0].equals(order)) return html("Order " + order, "<p>Thank you. Your order of " + esc(p[1]) + " is confirmed.</p>");
        }
        return html("Order " + order, "<p>No order " + esc(order) + " was found for this device.</p>");
    }

    private Reply subscriptionPage(String token) {
        String scans = count(token) == UNLIMITED ? "unlimited" : String.valueOf(count(token));
        return html("TalbeTix Membership", "<p>Label scans left: " + scans + ".</p><p>Ads: "
                + (adsRemoved.contains(token) ? "removed" : "shown") + ".</p><p>Saved wines: " + list(token).size()
                + ".</p><p>Members get wine deliveries picked from their For You profile.</p>");
    }

    private Reply pairingsPage(String answerId) {
        for (String[] food : FOODS) {
            if (!food[0].equals(answerId)) continue;
            List<String> varietals = Arrays.asList(food[2].split(","));
            StringBuilder b = new StringBuilder("<p>Food pairing " + esc(answerId) + ": wines that go with " + esc(food[1]) + ".</p><ul>");
            for (Wine w : wines) {
                if (varietals.contains(w.obj.get("varietalid"))) b.append("<li>").append(esc(w.title + " (" + w.varietal + "): " + w.obj.get("brandpairings"))).append("</li>");
            }
            return html("Pairings", b.append("</ul>").toString());
        }
        return new Reply(404, "text/html", "<html><body>No food pairing " + esc(answerId) + "</body></html>");
    }

    /** A plain label placeholder for a catalogue wine: one solid colour, its wine's colour. */
    private Reply labelImage(String file) throws IOException {
        Wine w = wine(file.replace(".png", ""));
        if (w == null || !file.endsWith(".png")) return new Reply(404, "text/plain", "no label " + file);
        BufferedImage img = new BufferedImage(120, 200, BufferedImage.TYPE_INT_RGB);
        int rgb = w.colour.equals("Red") ? 0x7B1E2B : 0xE6D48A;
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    private Reply winePage(String kind, String id) {
        Wine w = wine(id);
        if (w == null) return new Reply(404, "text/html", "<html><body>No wine " + esc(id) + "</body></html>");
        return kind.equals("find")
                ? html(w.title, "<p>" + esc((String) w.obj.get("brandprice")) + " at shops near " + esc((String) w.obj.get("brandregion")) + ".</p>")
                : html(w.title, "<p>Ask your local shop to stock " + esc(w.title) + " from " + esc((String) w.obj.get("brandwinery")) + ".</p>");
    }

    // ---- image recognition ----

    private Reply imageRequest(String ctype, byte[] body) {
        byte[] img = multipart(ctype, body).get("image_request[image]");
        if (img == null || img.length == 0) {
            return new Reply(422, "application/json", "{\"error\":\"image_request[image] missing\"}");
        }
        CRC32 crc = new CRC32();
        crc.update(img);
        String token = "tbx" + (recognitions.size() + 1) + "x" + Long.toHexString(crc.getValue());
        recognitions.put(token, recognise(img, crc.getValue()));
        polls.put(token, 0);
        return json("{\"token\":" + js(token) + ",\"status\":\"not completed\"}");
    }

    private Reply imageResponse(String token) {
        String name = recognitions.get(token);
        if (name == null) return new Reply(404, "application/json", "{\"status\":\"not found\"}");
        int n = polls.get(token);
        polls.put(token, n + 1);
        // Every request is "not completed" on its first poll and "completed" with a name on every
        // later poll. Real CloudSight finishes only once recognition is done, which can take
        // several polls, and it can also end without giving any name. This stub never does either.
        if (n == 0) return json("{\"token\":" + js(token) + ",\"status\":\"not completed\"}");
        return json("{\"token\":" + js(token) + ",\"status\":\"completed\",\"name\":" + js(name) + "}");
    }

    /** Names a catalogue wine from the image's average colour: reddish -> a red, else a white; brightness picks which. */
    private String recognise(byte[] img, long crc) {
        long r = 0, g = 0, b = 0, n = 0;
        BufferedImage bi;
        try {
            bi = ImageIO.read(new ByteArrayInputStream(img));
        } catch (IOException e) {
            bi = null; // not an image: the bytes' checksum stands in for a colour
        }
        if (bi != null) {
            int step = Math.max(1, Math.max(bi.getWidth(), bi.getHeight()) / 200);
            for (int y = 0; y < bi.getHeight(); y += step) {
                for (int x = 0; x < bi.getWidth(); x += step) {
                    int p = bi.getRGB(x, y);
                    r += (p >> 16) & 255;
                    g += (p >> 8) & 255;
                    b += p & 255;
                    n++;
                }
            }
            r /= n;
            g /= n;
            b /= n;
        } else {
            r = (crc >> 16) & 255;
            g = (crc >> 8) & 255;
            b = crc & 255;
        }
        String colour = r > g + 40 && r > b ? "Red" : "White";
        List<Wine> pool = new ArrayList<Wine>();
        for (Wine w : wines) if (w.colour.equals(colour)) pool.add(w);
        // The answer is always the exact title of one of this server's catalogue wines. It is
        // picked from the photo's average colour, or from the checksum when the bytes are not an
        // image. CloudSight instead returns a free-text description of whatever the photo shows.
        return pool.get((int) ((r + g + b) / 3 * pool.size() / 256)).title;
    }

    private static Map<String, byte[]> multipart(String ctype, byte[] body) {
        Map<String, byte[]> out = new HashMap<String, byte[]>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ctype);
        if (!bm.find()) return out;
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(ISO);
        byte[] crlf2 = "\r\n\r\n".getBytes(ISO);
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            int headEnd = indexOf(body, crlf2, start);
            if (headEnd < 0) break;
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            Matcher nm = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(new String(body, start, headEnd - start, ISO));
            if (nm.find()) out.put(nm.group(1), Arrays.copyOfRange(body, headEnd + 4, next));
            pos = next + 2;
        }
        return out;
    }

    // ---- S3 ----

    /** Strips the aws-chunked framing ("<hex size>;chunk-signature=...\r\n<data>\r\n" ... "0;...") from a body. */
    private static byte[] unchunk(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] crlf = "\r\n".getBytes(ISO);
        int i = 0;
        while (i < b.length) {
            int eol = indexOf(b, crlf, i);
            if (eol < 0) break;
            String head = new String(b, i, eol - i, ISO);
            int size = Integer.parseInt((head.contains(";") ? head.substring(0, head.indexOf(';')) : head).trim(), 16);
            if (size == 0) break;
            out.write(b, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    // ---- small helpers ----

    private static String nz(String s) { return s == null ? "" : s; }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x & 255));
        return b.toString();
    }

    private static Map<String, String> parseForm(String s, Charset cs) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            try {
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs.name()),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs.name()));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            } catch (IllegalArgumentException e) {
                // not form text (e.g. an upload sent with a form content type): skip the pair
            }
        }
        return m;
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps text intact through the app's URLDecoder: encodes only '%' and '+'. */
    private static String urlSafe(String s) { return s.replace("%", "%25").replace("+", "%2B"); }

    private static String esc(String s) {
        return nz(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** Writes Map / List / String / Number / Boolean / null as JSON. */
    private static String js(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o instanceof String) {
            b.append('"');
            for (char c : ((String) o).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            b.append('"');
        } else if (o instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                write(b.append(sep), String.valueOf(e.getKey()));
                write(b.append(':'), e.getValue());
                sep = ",";
            }
            b.append(sep.equals("{") ? "{}" : "}");
        } else if (o instanceof List) {
            String sep = "[";
            for (Object x : (List<?>) o) {
                write(b.append(sep), x);
                sep = ",";
            }
            b.append(sep.equals("[") ? "[]" : "]");
        } else {
            b.append(o);
        }
    }

    /** Minimal JSON reader: objects become LinkedHashMaps, arrays Lists, integers Longs. */
    private static class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                List<Object> l = new ArrayList<Object>();
                i++;
                ws();
                boolean empty = s.charAt(i) == '}' || s.charAt(i) == ']';
                while (!empty) {
                    ws();
                    if (c == '[') {
                        l.add(value());
                    } else {
                        String k = string();
                        ws();
                        i++; // ':'
                        m.put(k, value());
                    }
                    ws();
                    if (s.charAt(i) != ',') break;
                    i++;
                }
                i++; // closing bracket
                return c == '{' ? m : l;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && "+-.eE0123456789truefalsn".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(start, i);
            if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
            if (t.equals("null")) return null;
            return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++; // opening quote
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
            return b.toString();
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
