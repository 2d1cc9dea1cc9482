/*
 * A small working replacement for the app's backend API, which can't be had here.
 * It answers the GET calls under /api/ whatever the host that the app's URLs name, keeps its users
 * and their answers in memory, and takes its courses and questions from stubs/api/courses.json.
 * Alone: ApiServer PORT (0 takes a free port); the app reaches it through the system property
 * "obnotix.server" (see org.obnotix.android.utils.Singleton).
 */
package org.obnotix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer implements HttpHandler {

    public static final String DATA = "stubs/api/courses.json";

    private final JSONArray courses;
    // a user's USER_ID is its place in this list, counted from 1
    private final List<JSONObject> users = new ArrayList<>();
    // "USER_ID/QUESTION_ID" -> {status, mark}
    private final Map<String, JSONObject> answers = new HashMap<>();
    private HttpServer server;

    public ApiServer() throws IOException, JSONException {
        courses = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8))
                .getJSONArray("courses");
    }

    /** Starts answering on 127.0.0.1 and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = new ApiServer().start(Integer.parseInt(args[0]));
        System.out.println("API server on http://127.0.0.1:" + port);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] body;
        try {
            body = answer(exchange.getRequestURI().getPath(), query).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The answer to one call: the path and its decoded query. */
    public synchronized JSONObject answer(String path, Map<String, String> q) throws JSONException {
        String act = path + "?" + (q.containsKey("act") ? q.get("act") : q.get("mode"));
        if (act.equals("/api/app_login.php?register")) {
            return register(q);
        } else if (act.equals("/api/app_login.php?login")) {
            return login(q);
        }
        JSONObject user = user(q.get("USER_ID"));
        if (user == null) {
            return status("404", "Пользователь не найден");
        }
        switch (act) {
            case "/api/profile.php?get_info":
                return status("200", "").put("user", info(user, q.get("USER_ID")));
            case "/api/profile.php?edit":
                return edit(user, q);
            case "/api/courses.php?active_courses":
                return courses(q.get("USER_ID"), false);
            case "/api/courses.php?my_courses":
                return courses(q.get("USER_ID"), true);
        }
        JSONObject course = find(courses, q.get("EXAM_ID"));
        if (course == null) {
            return status("404", "Курс не найден");
        } else if (path.equals("/api/questions.php")) {
            return questions(course, q.get("USER_ID"));
        } else if (path.equals("/api/answer_receiver.php")) {
            return receive(course, q);
        }
        return status("404", "Неизвестный запрос");
    }

    private JSONObject register(Map<String, String> q) throws JSONException {
        if (find(q.get("login")) != null) {
            return status("400", "Этот логин уже занят");
        }
        if (!q.get("password").equals(q.get("passwordRepeat"))) {
            return status("400", "Пароль и его повтор не совпадают");
        }
        JSONObject user = new JSONObject();
        for (String key : new String[]{"login", "password", "email", "city", "first_name", "last_name"}) {
            user.put(key, q.get(key));
        }
        users.add(user);
        return status("200", "Вы зарегистрированы");
    }

    private JSONObject login(Map<String, String> q) throws JSONException {
        JSONObject user = find(q.get("login"));
        if (user == null || !user.getString("password").equals(q.get("password"))) {
            return status("401", "Неверный логин или пароль");
        }
        return status("200", "Вы вошли").put("USER_ID", String.valueOf(users.indexOf(user) + 1));
    }

    private JSONObject info(JSONObject user, String id) throws JSONException {
        int mark = 0;
        for (String key : answers.keySet()) {
            if (key.startsWith(id + "/")) {
                mark += answers.get(key).getInt("mark");
            }
        }
        JSONObject info = new JSONObject(user, new String[]{"login", "email", "city", "first_name", "last_name"});
        // nothing here spends points, so all that were received are left
        return info.put("mark", mark).put("scores_left", mark);
    }

    private JSONObject edit(JSONObject user, Map<String, String> q) throws JSONException {
        if (q.containsKey("currentPass")) {
            if (!user.getString("password").equals(q.get("currentPass"))) {
                return status("400", "Текущий пароль введен неверно");
            }
            if (!q.get("newPass").equals(q.get("newPassRepeat"))) {
                return status("400", "Новый пароль и его повтор не совпадают");
            }
            user.put("password", q.get("newPass"));
        }
        for (String key : new String[]{"email", "city", "first_name", "last_name"}) {
            user.put(key, q.get(key));
        }
        return status("200", "Данные сохранены");
    }

    private JSONObject courses(String userId, boolean mine) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < courses.length(); i++) {
            JSONObject course = courses.getJSONObject(i);
            JSONArray questions = course.getJSONArray("questions");
            boolean answered = false;
            int mark = 0;
            for (int j = 0; j < questions.length(); j++) {
                JSONObject answer = answers.get(userId + "/" + questions.getJSONObject(j).getInt("id"));
                if (answer != null) {
                    answered = true;
                    mark += answer.getInt("mark");
                }
            }
            if (!mine || answered) {
                JSONObject item = new JSONObject(course, new String[]{"id", "name", "description", "is_avaivable"});
                item.put("questions_count", questions.length());
                list.put(mine ? item.put("mark_received", mark) : item);
            }
        }
        return new JSONObject().put("courses", list);
    }

    private JSONObject questions(JSONObject course, String userId) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray questions = course.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            JSONObject answer = answers.get(userId + "/" + question.getInt("id"));
            JSONObject item = new JSONObject(question, new String[]{"id", "question", "answer_type", "variants"});
            item.put("status", answer == null ? "" : answer.getString("status"));
            list.put(item.put("mark", answer == null ? 0 : answer.getInt("mark")));
        }
        return new JSONObject().put("questions", list);
    }

    private JSONObject receive(JSONObject course, Map<String, String> q) throws JSONException {
        JSONObject question = find(course.getJSONArray("questions"), q.get("QUESTION_ID"));
        if (question == null) {
            return status("404", "Задание не найдено");
        }
        JSONObject answer = new JSONObject();
        if (question.has("right")) {
            // a choice is marked at once: the right variants, joined as the app joins them
            JSONArray right = question.getJSONArray("right");
            List<String> variants = new ArrayList<>();
            for (int i = 0; i < right.length(); i++) {
                variants.add(right.getString(i));
            }
            boolean correct = String.join(", ", variants).equals(q.get("answer"));
            answer.put("status", "checked").put("mark", correct ? question.getInt("points") : 0);
        } else {
            answer.put("status", "checking").put("mark", 0);
        }
        answers.put(q.get("USER_ID") + "/" + question.getInt("id"), answer.put("answer", q.get("answer")));
        return status("200", "Ответ принят");
    }

    private JSONObject user(String id) {
        try {
            return users.get(Integer.parseInt(id) - 1);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JSONObject find(String login) throws JSONException {
        for (JSONObject user : users) {
            if (user.getString("login").equals(login)) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray items, String id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (String.valueOf(items.getJSONObject(i).getInt("id")).equals(id)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject status(String status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }
}
