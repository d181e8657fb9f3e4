// Stand-in for the publisher's backend API (the REQ_URL of res/raw/config): an HTTP server on
// loopback that tests and the start run in-process. Its state lives in memory and starts from
// data.json beside this file; every reply is computed from that state and the request.
package com.mellador.teaching.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

public class BackendServer
{
    /** System-wide key of the running HttpServer: each Robolectric sandbox loads its own copy of this class. */
    private static final String KEY = "com.mellador.teaching.backend.server";
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String[] USER_FIELDS = { "nickName", "realName", "age", "gender", "mobile",
            "shcoolId", "schoolName" };
    private static final String[] CLASSES = { "stage", "subject", "publisher", "grade", "term" };
    private static final String[] INDEXES = { "study_stage", "book_subject", "book_publisher",
            "study_grade", "study_term" };
    private static BackendServer instance;

    private final String base;
    private final String prefix;
    private final InetSocketAddress address;
    private final Random random = new Random();
    private HttpServer server;

    private JSONArray dictionary;
    private JSONArray identities;
    private JSONObject version;
    private final List<JSONObject> users = new ArrayList<>();
    private final Map<String, JSONObject> books = new LinkedHashMap<>();
    private final Map<String, JSONObject> chapters = new HashMap<>();
    private final Map<String, JSONObject> resources = new LinkedHashMap<>();
    /** Book or resource QR code -> its book. */
    private final Map<String, JSONObject> bookOf = new HashMap<>();
    /** "phone#type" -> the last SMS code made. */
    private final Map<String, String> authCodes = new HashMap<>();
    private final Set<String> resetAllowed = new HashSet<>();
    private final Map<String, Set<String>> scannedBooks = new HashMap<>();
    private final Map<String, Integer> searches = new LinkedHashMap<>();
    /** QR code -> {scans, views}. */
    private final Map<String, int[]> counts = new HashMap<>();
    private final List<JSONObject> traces = new ArrayList<>();
    private final List<JSONObject> collects = new ArrayList<>();
    private final List<String> corrections = new ArrayList<>();
    private final List<String> feedback = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextTrace;
    private int avatars;

    private BackendServer() throws IOException, JSONException
    {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream("src/main/res/raw/config"))
        {
            config.load(in);
        }
        base = config.getProperty("URL");
        URI uri = URI.create(base);
        prefix = uri.getPath();
        address = new InetSocketAddress(uri.getHost(), uri.getPort());
        load();
    }

    /** Starts the server once per JVM (again if another sandbox's copy took the port) and returns it. */
    public static synchronized BackendServer start()
    {
        try
        {
            Object running = System.getProperties().get(KEY);
            if (instance != null && (running == null || running == instance.server))
            {
                System.getProperties().put(KEY, instance.server);
                return instance;
            }
            if (running instanceof HttpServer)
            {
                ((HttpServer) running).stop(0);
            }
            if (instance == null)
            {
                instance = new BackendServer();
            }
            instance.listen();
            System.getProperties().put(KEY, instance.server);
            return instance;
        }
        catch (IOException | JSONException | InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The last SMS code made for that phone and type (1 register, 2 new phone, 3 reset), or null. */
    public synchronized String authCode(String phone, int type)
    {
        return authCodes.get(phone + "#" + type);
    }

    /** The "addr" sent with that user's last login, or null. */
    public synchronized String addr(String userName)
    {
        try
        {
            JSONObject u = userByLogin(userName);
            return u == null || !u.has("addr") ? null : u.getString("addr");
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets every change and starts again from data.json. */
    public synchronized void reset()
    {
        try
        {
            load();
        }
        catch (IOException | JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the latest app version and the oldest one still allowed. */
    public synchronized void setVersion(String latest, String oldest)
    {
        try
        {
            version.put("latest", latest).put("oldest", oldest);
            files.put(apkPath(), BackendFiles.apk(latest, 128 * 1024));
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** "email: text" of each problem/feedback, oldest first. */
    public synchronized List<String> feedback()
    {
        return new ArrayList<>(feedback);
    }

    /** Texts sent through problem/correct, oldest first. */
    public synchronized List<String> corrections()
    {
        return new ArrayList<>(corrections);
    }

    private void listen() throws IOException, InterruptedException
    {
        server = HttpServer.create(address, 0);
        server.createContext(prefix, this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes the daemon flag of the thread that starts the server.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    // ------------------------------------------------------------------ state

    private void load() throws IOException, JSONException
    {
        JSONObject d;
        try (InputStream in = BackendServer.class.getResourceAsStream("data.json"))
        {
            d = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (Map<?, ?> m : Arrays.asList(books, chapters, resources, bookOf, authCodes, scannedBooks,
                searches, counts, files))
        {
            m.clear();
        }
        for (List<?> l : Arrays.asList(users, traces, collects, corrections, feedback))
        {
            l.clear();
        }
        resetAllowed.clear();
        dictionary = d.getJSONArray("dictionary");
        identities = d.getJSONArray("identities");
        version = d.getJSONObject("version");
        JSONArray list = d.getJSONArray("users");
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject u = list.getJSONObject(i);
            users.add(u);
            Set<String> scanned = scanned(u);
            JSONArray a = (JSONArray) u.remove("scanned");
            for (int j = 0; a != null && j < a.length(); j++)
            {
                scanned.add(a.getString(j));
            }
        }
        list = d.getJSONArray("books");
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject b = list.getJSONObject(i);
            books.put(b.getString("id"), b);
            bookOf.put(b.getString("code"), b);
            files.put(iconPath(b), BackendFiles.picture(b.getString("name"), 120, 160));
            files.put(qrPath(b.getString("code")), BackendFiles.qrCode(b.getString("code")));
            indexChapters(b, b.getJSONArray("chapters"));
        }
        list = d.getJSONArray("resources");
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject r = list.getJSONObject(i);
            String code = r.getString("code");
            resources.put(code, r);
            files.put(qrPath(code), BackendFiles.qrCode(code));
            JSONArray sections = r.getJSONArray("sections");
            for (int s = 0; s < sections.length(); s++)
            {
                for (String path : sectionFiles(code, s, sections.getJSONObject(s)))
                {
                    files.put(path, fileBytes(path));
                }
                if (sections.getJSONObject(s).getInt("type") == 3)
                {
                    files.put(shotPath(code, s), BackendFiles.picture(path(code, s, "shot"), 320, 180));
                }
            }
        }
        JSONObject hot = d.getJSONObject("hotSearch");
        for (Iterator<String> keys = hot.keys(); keys.hasNext();)
        {
            String k = keys.next();
            searches.put(k, hot.getInt(k));
        }
        long now = new Date().getTime();
        list = d.getJSONArray("traces");
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject t = list.getJSONObject(i);
            addTrace(t.getString("uid"), t.getString("code"), now - t.getInt("daysAgo") * DAY);
            count(t.getString("code"), 0);
        }
        list = d.getJSONArray("collects");
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject c = list.getJSONObject(i);
            collects.add(new JSONObject().put("uid", c.getString("uid")).put("code", c.getString("code"))
                    .put("time", now - c.getInt("daysAgo") * DAY));
        }
        files.put(apkPath(), BackendFiles.apk(version.getString("latest"), 128 * 1024));
    }

    private void indexChapters(JSONObject book, JSONArray list) throws JSONException
    {
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject c = list.getJSONObject(i);
            chapters.put(c.getString("id"), c);
            if (c.has("chapters"))
            {
                indexChapters(book, c.getJSONArray("chapters"));
            }
            else
            {
                JSONArray items = c.getJSONArray("items");
                for (int j = 0; j < items.length(); j++)
                {
                    bookOf.put(items.getString(j), book);
                }
            }
        }
    }

    private Set<String> scanned(JSONObject user) throws JSONException
    {
        return scannedBooks.computeIfAbsent(user.getString("id"), k -> new HashSet<>());
    }

    private Set<String> scanned(String uid) throws JSONException
    {
        JSONObject u = user(uid);
        return u == null ? new HashSet<>() : scanned(u);
    }

    private void addTrace(String uid, String code, long time) throws JSONException
    {
        for (JSONObject t : traces)
        {
            if (t.getString("uid").equals(uid) && t.getString("code").equals(code))
            {
                t.put("time", time);
                return;
            }
        }
        traces.add(new JSONObject().put("traceId", ++nextTrace).put("uid", uid).put("code", code)
                .put("time", time));
    }

    private void count(String code, int which)
    {
        counts.computeIfAbsent(code, k -> new int[2])[which]++;
    }

    private JSONObject user(String uid) throws JSONException
    {
        for (JSONObject u : users)
        {
            if (u.getString("id").equals(uid))
            {
                return u;
            }
        }
        return null;
    }

    /** The user whose name or phone that is. */
    private JSONObject userByLogin(String name) throws JSONException
    {
        for (JSONObject u : users)
        {
            if (u.getString("name").equals(name) || u.optString("mobile").equals(name))
            {
                return u;
            }
        }
        return null;
    }

    private JSONObject userByMobile(String phone)
    {
        for (JSONObject u : users)
        {
            if (u.optString("mobile").equals(phone))
            {
                return u;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ files

    private static String iconPath(JSONObject book) throws JSONException
    {
        return "files/icon/" + book.getString("id") + ".png";
    }

    private static String qrPath(String code)
    {
        return "files/qr/" + code + ".png";
    }

    private static String path(String code, int section, String name)
    {
        return "files/res/" + code + "_" + (section + 1) + "_" + name;
    }

    private static String shotPath(String code, int section)
    {
        return path(code, section, "shot.png");
    }

    private String apkPath() throws JSONException
    {
        return "files/apk/teaching-" + version.getString("latest") + ".apk";
    }

    /** The files of a section: "files" of them (none for text), each with its own name. */
    private static List<String> sectionFiles(String code, int section, JSONObject s) throws JSONException
    {
        int type = s.getInt("type");
        String ext = type == 3 ? ".mp4" : type == 4 ? ".mp3" : ".png";
        List<String> paths = new ArrayList<>();
        for (int i = 1; i <= s.optInt("files", type == 0 ? 0 : 1); i++)
        {
            paths.add(path(code, section, i + ext));
        }
        return paths;
    }

    private static byte[] fileBytes(String path)
    {
        if (path.endsWith(".mp4"))
        {
            return BackendFiles.media("\0\0\0\u0018ftypmp42", 256 * 1024, path.hashCode());
        }
        if (path.endsWith(".mp3"))
        {
            return BackendFiles.media("ID3", 64 * 1024, path.hashCode());
        }
        return BackendFiles.picture(path, 320, 200);
    }

    private static String contentType(String path)
    {
        String ext = path.substring(path.lastIndexOf('.') + 1);
        switch (ext)
        {
        case "png":
            return "image/png";
        case "jpg":
            return "image/jpeg";
        case "mp4":
            return "video/mp4";
        case "mp3":
            return "audio/mpeg";
        default:
            return "application/vnd.android.package-archive";
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String path = ex.getRequestURI().getPath().substring(prefix.length());
            Map<String, String> params = params(ex);
            byte[] body;
            String type = "application/json;charset=UTF-8";
            synchronized (this)
            {
                if (path.startsWith("files/"))
                {
                    body = files.get(path);
                    type = contentType(path);
                }
                else
                {
                    JSONObject reply = api(path, params);
                    body = reply == null ? null : reply.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            int status = 200;
            if (body == null)
            {
                status = 404;
                type = "application/json;charset=UTF-8";
                body = fail("请求的地址不存在：" + path).toString().getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody())
            {
                out.write(body);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        }
        finally
        {
            ex.close();
        }
    }

    /** The query string's and the form body's parameters, URL-decoded as UTF-8. */
    private static Map<String, String> params(HttpExchange ex) throws IOException
    {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String s : ((query == null ? "" : query) + "&" + form).split("&"))
        {
            if (!s.isEmpty())
            {
                int eq = s.indexOf('=');
                p.put(URLDecoder.decode(eq < 0 ? s : s.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(s.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private JSONObject api(String path, Map<String, String> params) throws JSONException
    {
        Params p = new Params(params);
        switch (path)
        {
        case "message/getAuth":
            return getAuth(p);
        case "user/register":
            return register(p);
        case "user/login":
            return login(p);
        case "user/resetPwd":
            return resetPwd(p);
        case "user/modPwd":
            return modPwd(p);
        case "user/modMobile":
            return modMobile(p);
        case "user/mod":
            return modUser(p);
        case "user/typeCode":
            return data(identities);
        case "dictionary/all":
            return data(dictionary);
        case "titleQuery/titleQuery":
            return titleQuery(p);
        case "titleQuery/hotSearch":
            return hotSearch();
        case "book/search":
            return bookList(p, "");
        case "book/bookSearch":
            return bookList(p, p.get("keyName").trim());
        case "book/remove":
            return bookRemove(p);
        case "book/view":
            return bookView(p);
        case "book/chapter":
            return bookChapter(p);
        case "resource/view":
            return resources.containsKey(p.get("id")) ? data(resourceData(p.get("id"))) : fail("资源不存在");
        case "qrcode/scan":
            return qrcode(p, true);
        case "qrcode/view":
            return qrcode(p, false);
        case "qrcode/trace":
            return trace(p);
        case "qrcode/removetrace":
            return removeTrace(p);
        case "resourceCollect/collect":
            return collect(p);
        case "resourceCollect/showCollect":
            return showCollect(p);
        case "resourceCollect/cancleCollect":
            return cancelCollect(p);
        case "problem/correct":
            return correct(p);
        case "problem/feedback":
            return feedback(p);
        case "version/upgrade":
            return upgrade(p);
        default:
            return null;
        }
    }

    /** Request parameters: an absent one reads as "". */
    private static final class Params
    {
        private final Map<String, String> map;

        Params(Map<String, String> map)
        {
            this.map = map;
        }

        String get(String key)
        {
            String v = map.get(key);
            return v == null ? "" : v;
        }

        /** The parameter as a number, or dflt when it is absent or not one. */
        int num(String key, int dflt)
        {
            try
            {
                return Integer.parseInt(get(key).trim());
            }
            catch (NumberFormatException e)
            {
                return dflt;
            }
        }

        Set<String> list(String key)
        {
            return new HashSet<>(Arrays.asList(get(key).split(",")));
        }
    }

    private static JSONObject ok(String msg) throws JSONException
    {
        return new JSONObject().put("code", 0).put("msg", msg);
    }

    private static JSONObject data(Object data) throws JSONException
    {
        return ok("成功").put("data", data);
    }

    private static JSONObject fail(String msg)
    {
        try
        {
            return new JSONObject().put("code", 1).put("msg", msg);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String day(long time)
    {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
    }

    // ------------------------------------------------------------------ account

    private JSONObject getAuth(Params p) throws JSONException
    {
        String phone = p.get("destAddr");
        String type = p.get("type");
        if (!phone.matches("1\\d{10}"))
        {
            return fail("手机号码格式不正确");
        }
        if (!type.matches("[123]"))
        {
            return fail("验证码类型不正确");
        }
        boolean known = userByMobile(phone) != null;
        if (!"3".equals(type) && known)
        {
            return fail("该手机号已被注册");
        }
        if ("3".equals(type) && !known)
        {
            return fail("该手机号尚未注册");
        }
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        authCodes.put(phone + "#" + type, code);
        System.out.println("[backend] SMS to " + phone + " (type " + type + "): 验证码 " + code);
        return ok("验证码已发送，请注意查收");
    }

    private JSONObject register(Params p) throws JSONException
    {
        String name = p.get("userName").trim();
        String pwd = p.get("pwd");
        String phone = p.get("phoneNum");
        if (name.isEmpty())
        {
            return fail("请输入用户名");
        }
        if (pwd.length() < 6 || pwd.length() > 10)
        {
            return fail("密码长度应为6到10位");
        }
        if (!p.get("code").equals(authCodes.get(phone + "#1")))
        {
            return fail("验证码错误");
        }
        if (userByLogin(name) != null)
        {
            return fail("该用户名已被使用");
        }
        if (userByMobile(phone) != null)
        {
            return fail("该手机号已被注册");
        }
        authCodes.remove(phone + "#1");
        long id = 0;
        for (JSONObject u : users)
        {
            id = Math.max(id, u.getLong("id"));
        }
        JSONObject u = new JSONObject().put("id", id + 1).put("name", name).put("pwd", pwd).put("mobile", phone);
        if (entry(identities, p.get("pType")) != JSONObject.NULL)
        {
            u.put("typeCode", p.get("pType"));
        }
        users.add(u);
        return ok("注册成功");
    }

    private JSONObject login(Params p) throws JSONException
    {
        JSONObject u = userByLogin(p.get("userName"));
        if (u == null || !u.getString("pwd").equals(p.get("pwd")))
        {
            return fail("用户名或密码错误");
        }
        u.put("addr", p.get("addr"));
        return ok("登录成功").put("userInfo", userInfo(u));
    }

    /** Step 1 checks the reset code sent to the user's phone; step 2 then sets the new password. */
    private JSONObject resetPwd(Params p) throws JSONException
    {
        JSONObject u = userByLogin(p.get("userName"));
        if (u == null)
        {
            return fail("该用户不存在");
        }
        String id = u.getString("id");
        String key = u.optString("mobile") + "#3";
        switch (p.get("step"))
        {
        case "1":
            if (!p.get("vcode").equals(authCodes.get(key)))
            {
                return fail("验证码错误");
            }
            authCodes.remove(key);
            resetAllowed.add(id);
            return ok("验证成功");
        case "2":
            if (!resetAllowed.contains(id))
            {
                return fail("请先验证手机号码");
            }
            String pwd = p.get("pwd");
            if (pwd.length() < 6 || pwd.length() > 10)
            {
                return fail("密码长度应为6到10位");
            }
            resetAllowed.remove(id);
            u.put("pwd", pwd);
            return ok("密码重置成功");
        default:
            return fail("请求参数不正确");
        }
    }

    private JSONObject modPwd(Params p) throws JSONException
    {
        JSONObject u = user(p.get("uid"));
        if (u == null)
        {
            return fail("用户不存在，请重新登录");
        }
        if (!u.getString("pwd").equals(p.get("oldPwd")))
        {
            return fail("原密码错误");
        }
        String pwd = p.get("newPwd");
        if (pwd.length() < 6 || pwd.length() > 10)
        {
            return fail("密码长度应为6到10位");
        }
        u.put("pwd", pwd);
        return ok("密码修改成功，请重新登录");
    }

    private JSONObject modMobile(Params p) throws JSONException
    {
        JSONObject u = user(p.get("uid"));
        String phone = p.get("newMobile");
        if (u == null)
        {
            return fail("用户不存在，请重新登录");
        }
        if (!p.get("vcode").equals(authCodes.get(phone + "#2")))
        {
            return fail("验证码错误");
        }
        if (userByMobile(phone) != null)
        {
            return fail("该手机号已被注册");
        }
        authCodes.remove(phone + "#2");
        u.put("mobile", phone);
        return ok("手机号码修改成功");
    }

    /** Saves the profile; the phone changes only through user/modMobile, so "mobile" is not taken. */
    private JSONObject modUser(Params p) throws JSONException
    {
        JSONObject u = user(p.get("uid"));
        if (u == null)
        {
            return fail("用户不存在，请重新登录");
        }
        String gid = blank(p.get("gid")) ? "" : p.get("gid");
        String typeCode = blank(p.get("typeCode")) ? "" : p.get("typeCode");
        String age = p.get("age").trim();
        if (!age.isEmpty() && !age.matches("\\d{1,3}(\\.\\d*)?"))
        {
            return fail("年龄不正确");
        }
        String hex = p.get("imgFile");
        if (hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*"))
        {
            return fail("头像数据不正确");
        }
        byte[] img = new byte[hex.length() / 2];
        for (int i = 0; i < img.length; i++)
        {
            img[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        if (!gid.isEmpty() && entry(dictItems("study_grade"), gid) == JSONObject.NULL)
        {
            return fail("年级不存在");
        }
        if (!typeCode.isEmpty() && entry(identities, typeCode) == JSONObject.NULL)
        {
            return fail("身份不存在");
        }
        if (img.length > 0)
        {
            String path = "files/avatar/" + u.getString("id") + "_" + (++avatars)
                    + (img[0] == (byte) 0x89 ? ".png" : ".jpg");
            files.put(path, img);
            u.put("avatar", path);
        }
        set(u, "nickName", p.get("nickName"));
        set(u, "realName", p.get("realName"));
        set(u, "schoolName", p.get("schoolName"));
        set(u, "grade", gid);
        set(u, "typeCode", typeCode);
        if (!age.isEmpty())
        {
            u.put("age", (int) Double.parseDouble(age));
        }
        else
        {
            u.remove("age");
        }
        int gender = p.num("gender", 0);
        if (gender == 1 || gender == 2)
        {
            u.put("gender", gender);
        }
        int school = p.num("sid", 0);
        if (school > 0)
        {
            u.put("shcoolId", school);
        }
        return ok("保存成功").put("userInfo", userInfo(u));
    }

    /** The app sends a missing id as "" or as the text "null". */
    private static boolean blank(String s)
    {
        return s.trim().isEmpty() || "null".equals(s);
    }

    private static void set(JSONObject u, String key, String value) throws JSONException
    {
        if (value.trim().isEmpty())
        {
            u.remove(key);
        }
        else
        {
            u.put(key, value);
        }
    }

    /** The user as the app reads it; a field the user has not filled is JSON null. */
    private JSONObject userInfo(JSONObject u) throws JSONException
    {
        JSONObject o = new JSONObject().put("id", u.getLong("id"));
        for (String k : USER_FIELDS)
        {
            o.put(k, u.has(k) ? u.get(k) : JSONObject.NULL);
        }
        o.put("avatar", u.has("avatar") ? base + u.getString("avatar") : JSONObject.NULL);
        o.put("gradeData", entry(dictItems("study_grade"), u.optString("grade")));
        o.put("typeCode", entry(identities, u.optString("typeCode")));
        return o;
    }

    // ------------------------------------------------------------------ dictionary and books

    private JSONArray dictItems(String index) throws JSONException
    {
        for (int i = 0; i < dictionary.length(); i++)
        {
            if (dictionary.getJSONObject(i).getString("index").equals(index))
            {
                return dictionary.getJSONObject(i).getJSONArray("items");
            }
        }
        return new JSONArray();
    }

    /** The {id, value} of items with that id, or JSON null. */
    private static Object entry(JSONArray items, String id) throws JSONException
    {
        for (int i = 0; i < items.length(); i++)
        {
            if (items.getJSONObject(i).getString("id").equals(id))
            {
                return items.getJSONObject(i);
            }
        }
        return JSONObject.NULL;
    }

    /** Puts the book's stage, subject, publisher, grade and term (their names) into o. */
    private JSONObject classify(JSONObject o, JSONObject book) throws JSONException
    {
        for (int i = 0; i < CLASSES.length; i++)
        {
            Object e = entry(dictItems(INDEXES[i]), book.getString(CLASSES[i]));
            o.put(CLASSES[i], e == JSONObject.NULL ? "" : ((JSONObject) e).getString("value"));
        }
        return o;
    }

    private String fullName(JSONObject book) throws JSONException
    {
        JSONObject c = classify(new JSONObject(), book);
        StringBuilder s = new StringBuilder();
        for (String k : CLASSES)
        {
            s.append(s.length() == 0 ? "" : " ").append(c.getString(k));
        }
        return s.toString();
    }

    /** {from, to, page, totalPage} of a list of that size for the request's page and row. */
    private static int[] bounds(int size, Params p)
    {
        int row = Math.max(1, p.num("row", 10));
        int page = Math.max(1, p.num("page", 1));
        int from = Math.min(size, (page - 1) * row);
        return new int[] { from, Math.min(size, from + row), page, (size + row - 1) / row };
    }

    private static JSONObject page(List<JSONObject> all, Params p) throws JSONException
    {
        int[] b = bounds(all.size(), p);
        return new JSONObject().put("currentPage", b[2]).put("totalPage", b[3])
                .put("items", new JSONArray(all.subList(b[0], b[1])));
    }

    private JSONObject bookList(Params p, String key) throws JSONException
    {
        Set<String> mine = scanned(p.get("uid"));
        boolean wantScanned = "1".equals(p.get("scanned"));
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject b : books.values())
        {
            boolean match = mine.contains(b.getString("id")) == wantScanned;
            for (String k : CLASSES)
            {
                match &= p.get(k).isEmpty() || p.get(k).equals(b.getString(k));
            }
            String full = fullName(b);
            if (match && (b.getString("name").contains(key) || full.contains(key)))
            {
                hits.add(new JSONObject().put("id", b.getString("id")).put("name", b.getString("name"))
                        .put("icon", iconPath(b)).put("fullName", full));
            }
        }
        return data(page(hits, p));
    }

    private JSONObject bookRemove(Params p) throws JSONException
    {
        JSONObject u = user(p.get("uid"));
        if (u == null)
        {
            return fail("请先登录");
        }
        scanned(u).removeAll(p.list("books"));
        return ok("删除成功");
    }

    private static JSONArray chapterList(JSONArray list) throws JSONException
    {
        JSONArray a = new JSONArray();
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject c = list.getJSONObject(i);
            a.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")));
        }
        return a;
    }

    private JSONObject bookView(Params p) throws JSONException
    {
        JSONObject b = books.get(p.get("id"));
        return b == null ? fail("该图书不存在") : data(chapterList(b.getJSONArray("chapters")));
    }

    /** A chapter's sub-chapters (code 1) or, for a chapter without them, its items (code 2). */
    private JSONObject bookChapter(Params p) throws JSONException
    {
        JSONObject c = chapters.get(p.get("id"));
        if (c == null)
        {
            return fail("该章节不存在");
        }
        if (c.has("chapters"))
        {
            return data(new JSONObject().put("code", 1).put("data", chapterList(c.getJSONArray("chapters"))));
        }
        JSONArray items = new JSONArray();
        JSONArray codes = c.getJSONArray("items");
        for (int i = 0; i < codes.length(); i++)
        {
            String code = codes.getString(i);
            items.put(new JSONObject().put("id", code).put("name", resources.get(code).getString("name"))
                    .put("qrcodeUrl", base + qrPath(code)));
        }
        return data(new JSONObject().put("code", 2).put("data", items));
    }

    /** A resource (its QR code is its id) with its sections. */
    private JSONObject resourceData(String code) throws JSONException
    {
        JSONObject r = resources.get(code);
        JSONObject d = classify(new JSONObject().put("id", code).put("resourceName", r.getString("name")),
                bookOf.get(code));
        JSONArray items = new JSONArray();
        JSONArray sections = r.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++)
        {
            JSONObject s = sections.getJSONObject(i);
            JSONArray urls = new JSONArray();
            for (String path : sectionFiles(code, i, s))
            {
                urls.put(base + path);
            }
            int type = s.getInt("type");
            items.put(new JSONObject().put("name", s.getString("name"))
                    .put("showName", s.optBoolean("showName", true)).put("type", type)
                    .put("content", s.optString("content")).put("urls", urls)
                    .put("screenshot", type == 3 ? base + shotPath(code, i) : "")
                    .put("desc", s.optString("desc")).put("sort", i + 1));
        }
        return d.put("items", items);
    }

    // ------------------------------------------------------------------ search

    private JSONObject titleQuery(Params p) throws JSONException
    {
        String key = p.get("key_title").trim();
        if (key.isEmpty())
        {
            return fail("请输入搜索关键字");
        }
        if (p.num("page", 1) == 1)
        {
            searches.merge(key, 1, Integer::sum);
        }
        Set<String> mine = scanned(p.get("uid"));
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject r : resources.values())
        {
            String code = r.getString("code");
            JSONObject b = bookOf.get(code);
            if (r.getString("name").contains(key) || b.getString("name").contains(key) || fullName(b).contains(key))
            {
                hits.add(new JSONObject().put("id", code).put("resourceId", code).put("name", r.getString("name"))
                        .put("grade", classify(new JSONObject(), b).getString("grade"))
                        .put("qrcodeUrl", base + qrPath(code))
                        .put("scanRecord", mine.contains(b.getString("id")) ? "1" : "0"));
            }
        }
        // SearchResultActivity shows its empty view only when "data" is absent.
        return hits.isEmpty() ? ok("没有找到相关资源") : data(page(hits, p));
    }

    /** The keys searched most often so far, most frequent first. */
    private JSONObject hotSearch() throws JSONException
    {
        List<Map.Entry<String, Integer>> keys = new ArrayList<>(searches.entrySet());
        keys.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        JSONArray a = new JSONArray();
        for (int i = 0; i < keys.size() && i < 10; i++)
        {
            a.put(keys.get(i).getKey());
        }
        return data(a);
    }

    // ------------------------------------------------------------------ QR codes

    /** A book's code gives type 1 with its chapters, a resource's code type 2 with its sections. */
    private JSONObject qrcode(Params p, boolean scan) throws JSONException
    {
        String cid = p.get("cid").trim();
        JSONObject book = bookOf.get(cid);
        if (book == null)
        {
            return fail("无法识别该二维码");
        }
        JSONObject d;
        if (resources.containsKey(cid))
        {
            d = resourceData(cid).put("type", 2);
        }
        else
        {
            d = new JSONObject().put("type", 1).put("id", book.getString("id")).put("name", book.getString("name"))
                    .put("chapters", chapterList(book.getJSONArray("chapters")));
        }
        count(cid, scan ? 0 : 1);
        JSONObject u = user(p.get("uid"));
        if (scan && u != null)
        {
            addTrace(u.getString("id"), cid, new Date().getTime());
            scanned(u).add(book.getString("id"));
        }
        return data(d);
    }

    /** The user's scans grouped by day ("yyyy-MM-dd"), newest first. */
    private JSONObject trace(Params p) throws JSONException
    {
        JSONObject u = user(p.get("uid"));
        if (u == null)
        {
            return fail("请先登录");
        }
        List<JSONObject> mine = newestFirst(traces, u.getString("id"));
        JSONObject days = new JSONObject();
        for (JSONObject t : mine)
        {
            String code = t.getString("code");
            JSONObject r = resources.get(code);
            JSONObject b = bookOf.get(code);
            int[] n = counts.getOrDefault(code, new int[2]);
            String day = day(t.getLong("time"));
            if (!days.has(day))
            {
                days.put(day, new JSONArray());
            }
            days.getJSONArray(day).put(classify(new JSONObject(), b).put("id", code)
                    .put("traceId", t.getInt("traceId")).put("name", (r == null ? b : r).getString("name"))
                    .put("scancount", n[0]).put("viewcount", n[1]));
        }
        return data(days);
    }

    /** The entries of a user's list (scans or collections), newest first. */
    private static List<JSONObject> newestFirst(List<JSONObject> all, String uid) throws JSONException
    {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject e : all)
        {
            if (e.getString("uid").equals(uid))
            {
                mine.add(e);
            }
        }
        mine.sort(Comparator.comparingLong((JSONObject e) -> e.optLong("time")).reversed());
        return mine;
    }

    private JSONObject removeTrace(Params p) throws JSONException
    {
        JSONObject u = user(p.get("uid"));
        if (u == null)
        {
            return fail("请先登录");
        }
        Set<String> ids = p.list("traces");
        traces.removeIf(t -> t.optString("uid").equals(p.get("uid")) && ids.contains(t.optString("traceId")));
        return ok("删除成功");
    }

    // ------------------------------------------------------------------ collections, problems, version

    private JSONObject collect(Params p) throws JSONException
    {
        JSONObject u = user(p.get("uid"));
        String code = p.get("id");
        if (u == null)
        {
            return fail("请先登录");
        }
        if (!resources.containsKey(code))
        {
            return fail("资源不存在");
        }
        for (JSONObject c : collects)
        {
            if (c.getString("uid").equals(p.get("uid")) && c.getString("code").equals(code))
            {
                return ok("您已收藏过该资源");
            }
        }
        collects.add(new JSONObject().put("uid", p.get("uid")).put("code", code).put("time", new Date().getTime()));
        return ok("收藏成功");
    }

    /** A page of the user's collections, newest first, grouped by the day collected. */
    private JSONObject showCollect(Params p) throws JSONException
    {
        if (user(p.get("uid")) == null)
        {
            return fail("请先登录");
        }
        List<JSONObject> mine = newestFirst(collects, p.get("uid"));
        int[] b = bounds(mine.size(), p);
        JSONObject days = new JSONObject();
        for (JSONObject c : mine.subList(b[0], b[1]))
        {
            String code = c.getString("code");
            String day = day(c.getLong("time"));
            if (!days.has(day))
            {
                days.put(day, new JSONArray());
            }
            days.getJSONArray(day).put(new JSONObject().put("id", code).put("resourceId", code)
                    .put("name", resources.get(code).getString("name"))
                    .put("grade", classify(new JSONObject(), bookOf.get(code)).getString("grade")));
        }
        return data(new JSONObject().put("currentPage", b[2]).put("totalPage", b[3]).put("items", days));
    }

    private JSONObject cancelCollect(Params p) throws JSONException
    {
        if (user(p.get("uid")) == null)
        {
            return fail("请先登录");
        }
        Set<String> ids = p.list("codeIds");
        collects.removeIf(c -> c.optString("uid").equals(p.get("uid")) && ids.contains(c.optString("code")));
        return ok("删除成功");
    }

    private JSONObject correct(Params p) throws JSONException
    {
        String content = p.get("content").trim();
        if (content.isEmpty())
        {
            return fail("请输入纠错内容");
        }
        if (!resources.containsKey(p.get("id")))
        {
            return fail("资源不存在");
        }
        corrections.add(content);
        return ok("提交成功，感谢您的纠错");
    }

    private JSONObject feedback(Params p) throws JSONException
    {
        String content = p.get("content").trim();
        if (content.isEmpty())
        {
            return fail("请输入反馈意见");
        }
        feedback.add(p.get("email") + ": " + content);
        return ok("反馈成功");
    }

    /** update 0 for the latest version, 1 for an older one, 3 for one older than the oldest allowed. */
    private JSONObject upgrade(Params p) throws JSONException
    {
        String no = p.get("no");
        int update = compare(no, version.getString("latest")) >= 0 ? 0
                : compare(no, version.getString("oldest")) < 0 ? 3 : 1;
        return data(new JSONObject().put("update", update).put("url", base + apkPath())
                .put("info", version.getString("info")));
    }

    /** Compares dotted version numbers part by part ("1" equals "1.0"). */
    private static int compare(String a, String b)
    {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++)
        {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0)
            {
                return d;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i)
    {
        try
        {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
