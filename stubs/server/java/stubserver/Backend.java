// Stands in for the app's backend logic behind each "f" function and the uploader: accounts,
// the catalogue of catalogue.json, each user's reading progress and quiz answers, and uploads.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

class Backend {
    private static final String SESSION_ENDED = "Sua sessão terminou. Entre novamente com seu e-mail e senha.";
    private static final String NO_ACCOUNT = "Não encontramos uma conta com este e-mail.";

    private static class Account {
        int id;
        String hashUserId, name, email, username, salt, passwordHash, resetSalt, resetPasswordHash, code, pic;
        boolean confirmed;
        final Set<String> tokens = new HashSet<>();
        final Map<Integer, JSONObject> reading = new HashMap<>();
        final Map<Integer, Boolean> quizzes = new HashMap<>();
    }

    private final SecureRandom random = new SecureRandom();
    private final JSONObject catalogue;
    private final Map<Integer, JSONObject> shows = new HashMap<>(), episodes = new HashMap<>(), scenes = new HashMap<>(), messages = new HashMap<>();
    private final Map<String, JSONObject> characters = new HashMap<>();
    private final Map<String, Account> byEmail = new HashMap<>(), byHash = new HashMap<>();
    private final Set<String> deviceTokens = new HashSet<>();
    private final Map<Integer, JSONObject> uploadRequests = new HashMap<>();
    private final Map<Integer, byte[][]> uploadChunks = new HashMap<>();
    private final Map<String, JSONObject> medias = new HashMap<>();
    private final Path uploadDir;
    private int lastUserId, lastUploadId, lastMediaId;

    Backend(JSONObject catalogue, Path uploadDir) throws JSONException {
        this.catalogue = catalogue;
        this.uploadDir = uploadDir;
        for (int i = 0; i < catalogue.getJSONArray("characters").length(); i++) {
            JSONObject character = catalogue.getJSONArray("characters").getJSONObject(i);
            characters.put(character.getString("id"), character);
        }
        // each episode, scene and message learns where it belongs
        for (JSONObject show : list(catalogue.getJSONArray("shows"))) {
            shows.put(show.getInt("id"), show);
            for (JSONObject episode : list(show.getJSONArray("episodes"))) {
                episodes.put(episode.getInt("id"), episode.put("show_id", show.getInt("id")));
                for (JSONObject scene : list(episode.getJSONArray("scenes"))) {
                    scenes.put(scene.getInt("id"), scene.put("show_id", show.getInt("id")).put("episode_id", episode.getInt("id")).put("episode_index", episode.getInt("episode_index")));
                    for (JSONObject message : list(scene.getJSONArray("messages"))) {
                        messages.put(message.getInt("id"), message.put("scene_id", scene.getInt("id")).put("show_id", show.getInt("id")));
                    }
                }
            }
        }
    }

    static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", 100).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("status", 200).put("message", message);
    }

    synchronized JSONObject call(JSONObject p) throws Exception {
        switch (p.optString("f")) {
            case "login_by_pass": return loginByPass(p);
            case "login_with_login_token": return signedIn(p) == null ? error(SESSION_ENDED) : session(signedIn(p), p.getString("login_token"));
            case "logout_with_login_token": return logout(p);
            case "request_reset_password": return requestResetPassword(p);
            case "confirm_account_with_code": return confirmAccount(p);
            case "signup_email": return signup(p);
            case "resend_verification_code_email": return resendCode(p);
            case "update_fresh_user_pic": return updateFreshUserPic(p);
            case "token_for_unknown_user":
                if (p.has("android_device_token")) deviceTokens.add(p.getString("android_device_token"));
                return ok("Dispositivo registrado.");
            case "request_delete_account": return requestDeleteAccount(p);
            case "update_user_profile": return updateUserProfile(p);
            case "home": return home(p);
            case "show": return show(p);
            case "scenes": return scenes(p);
            case "scene": return scene(p);
            case "submit_selected_quiz_options": return submitQuiz(p);
            case "last_read_for_show": return lastRead(p);
            case "send_finished_episode": return finished(p, true);
            case "send_finished_show": return finished(p, false);
            case "subscribed_one_month":
            case "purchased_show":
                return error("Não foi possível verificar o token de cobrança do Google Play; a compra não foi registrada.");
            default: return error("Função desconhecida: " + p.optString("f"));
        }
    }

    // MARK: accounts

    private JSONObject loginByPass(JSONObject p) throws Exception {
        Account account = byEmail.get(p.getString("email").trim().toLowerCase());
        if (account == null) return error(NO_ACCOUNT);
        String password = p.getString("password");
        if (account.resetPasswordHash != null && account.resetPasswordHash.equals(hash(password, account.resetSalt))) {
            // the emailed temporary password becomes the password
            account.salt = account.resetSalt;
            account.passwordHash = account.resetPasswordHash;
        } else if (!account.passwordHash.equals(hash(password, account.salt))) {
            return error("Senha incorreta.");
        }
        account.resetPasswordHash = null;
        if (!account.confirmed) {
            mail(account.email, "Confirmação de conta", "Seu código de confirmação é " + account.code + ".");
            return new JSONObject().put("status", 69).put("message", "Confirme sua conta com o código enviado para " + account.email + ".")
                    .put("hash_user_id", account.hashUserId).put("email", account.email);
        }
        return session(account, newToken(account));
    }

    private JSONObject session(Account account, String loginToken) throws JSONException {
        return ok("Olá, " + account.name + "!").put("login_token", loginToken).put("hash_user_id", account.hashUserId)
                .put("user", user(account)).put("businesses", catalogue.getJSONArray("businesses"));
    }

    private JSONObject user(Account account) throws JSONException {
        return new JSONObject().put("id", account.id).put("name", account.name).put("email", account.email).put("username", account.username)
                .put("pic_media_url", account.pic != null ? account.pic : catalogue.getString("default_pic_media_url"))
                .put("subscription_id", catalogue.getString("subscription_id"));
    }

    private String newToken(Account account) {
        String token = hex(24);
        account.tokens.add(token);
        return token;
    }

    private Account signedIn(JSONObject p) {
        Account account = byHash.get(p.optString("hash_user_id"));
        return account != null && account.tokens.contains(p.optString("login_token")) ? account : null;
    }

    private JSONObject logout(JSONObject p) throws JSONException {
        Account account = signedIn(p);
        if (account == null) return error(SESSION_ENDED);
        account.tokens.remove(p.getString("login_token"));
        return ok("Sessão encerrada.");
    }

    private JSONObject requestResetPassword(JSONObject p) throws Exception {
        Account account = byEmail.get(p.getString("email").trim().toLowerCase());
        if (account == null) return error(NO_ACCOUNT);
        StringBuilder temporary = new StringBuilder();
        for (int i = 0; i < 8; i++) temporary.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        account.resetSalt = hex(16);
        account.resetPasswordHash = hash(temporary.toString(), account.resetSalt);
        mail(account.email, "Redefinição de senha", "Entre com a senha temporária " + temporary + " (sua senha atual continua valendo até lá).");
        return ok("Enviamos as instruções para " + account.email + ".").put("email", account.email);
    }

    private JSONObject confirmAccount(JSONObject p) throws JSONException {
        Account account = byHash.get(p.getString("hash_user_id"));
        if (account == null) return error("Conta não encontrada.");
        if (account.confirmed) return error("Esta conta já foi confirmada. Entre com seu e-mail e senha.");
        if (!account.code.equals(p.getString("code").replaceAll("\\D", ""))) return error("Código incorreto. Confira o código enviado para " + account.email + ".");
        account.confirmed = true;
        account.code = null;
        return session(account, newToken(account));
    }

    private JSONObject signup(JSONObject p) throws Exception {
        String name = p.getString("name").trim(), email = p.getString("email").trim().toLowerCase(), password = p.getString("password");
        if (name.length() < 2) return error("Informe seu nome.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("Informe um e-mail válido.");
        if (password.length() < 3) return error("A senha precisa de pelo menos 3 caracteres.");
        if (byEmail.containsKey(email)) return error("Este e-mail já está cadastrado.");
        if (p.has("media_id") && !medias.containsKey(p.getString("media_id"))) return error("Imagem não encontrada. Envie a foto novamente.");
        Account account = new Account();
        account.id = ++lastUserId;
        account.hashUserId = hex(16);
        account.name = name;
        account.email = email;
        String username = email.substring(0, email.indexOf('@')).replaceAll("[^a-z0-9]", "");
        account.username = username.isEmpty() ? "leitor" + account.id : username;
        for (int n = 2; usernameTaken(account.username); n++) account.username = username + n;
        account.salt = hex(16);
        account.passwordHash = hash(password, account.salt);
        account.code = String.format("%06d", random.nextInt(1000000));
        if (p.has("media_id")) account.pic = medias.get(p.getString("media_id")).getString("url");
        byEmail.put(email, account);
        byHash.put(account.hashUserId, account);
        mail(email, "Confirmação de conta", "Olá, " + name + "! Seu código de confirmação é " + account.code + ".");
        return ok("Conta criada. Enviamos um código para " + email + ".").put("hash_user_id", account.hashUserId).put("email", email);
    }

    private boolean usernameTaken(String username) {
        for (Account other : byEmail.values()) if (other.username.equals(username)) return true;
        return false;
    }

    private JSONObject resendCode(JSONObject p) throws JSONException {
        Account account = byEmail.get(p.getString("email").trim().toLowerCase());
        if (account == null) return error(NO_ACCOUNT);
        if (account.confirmed) return error("Esta conta já foi confirmada. Entre com seu e-mail e senha.");
        mail(account.email, "Confirmação de conta", "Seu código de confirmação é " + account.code + ".");
        return ok("Código reenviado para " + account.email + ".").put("hash_user_id", account.hashUserId);
    }

    private JSONObject updateFreshUserPic(JSONObject p) throws JSONException {
        Account account = byHash.get(p.getString("hash_user_id"));
        // only an account still waiting for its code, which has no login token yet
        if (account == null || account.confirmed) return error("Conta não encontrada.");
        JSONObject media = medias.get(p.getString("media_id"));
        if (media == null) return error("Imagem não encontrada. Envie a foto novamente.");
        account.pic = media.getString("url");
        return ok("Foto salva.").put("user", user(account));
    }

    private JSONObject requestDeleteAccount(JSONObject p) throws JSONException {
        Account account = signedIn(p);
        if (account == null) return error(SESSION_ENDED);
        if (!account.email.equalsIgnoreCase(p.optString("email").trim())) return error("O e-mail informado não é o desta conta.");
        byEmail.remove(account.email);
        byHash.remove(account.hashUserId);
        mail(account.email, "Exclusão de conta", "Sua conta e seus dados de leitura foram excluídos, como você pediu.");
        return ok("Conta excluída.").put("email", account.email);
    }

    private JSONObject updateUserProfile(JSONObject p) throws JSONException {
        Account account = signedIn(p);
        if (account == null) return error(SESSION_ENDED);
        // the app stores "user" from every reply, errors included
        if (p.has("name")) {
            if (p.getString("name").trim().length() < 2) return error("O nome precisa de pelo menos 2 letras.").put("user", user(account));
            account.name = p.getString("name").trim();
        }
        if (p.has("pic_media_id")) {
            JSONObject media = medias.get(p.getString("pic_media_id"));
            if (media == null) return error("Imagem não encontrada. Envie a foto novamente.").put("user", user(account));
            account.pic = media.getString("url");
        }
        return ok("Perfil atualizado.").put("user", user(account));
    }

    // MARK: catalogue

    private JSONObject home(JSONObject p) throws JSONException {
        Account account = signedIn(p);
        JSONArray categories = new JSONArray(), completion = new JSONArray();
        for (JSONObject category : list(catalogue.getJSONArray("categories"))) {
            JSONArray light = new JSONArray();
            for (int i = 0; i < category.getJSONArray("show_ids").length(); i++) {
                light.put(lightShow(shows.get(category.getJSONArray("show_ids").getInt(i)), account));
            }
            categories.put(new JSONObject().put("id", category.getInt("id")).put("title", category.getString("title")).put("shows", light));
        }
        if (account != null) {
            for (JSONObject show : list(catalogue.getJSONArray("shows"))) {
                int answered = 0, right = 0;
                for (Map.Entry<Integer, Boolean> quiz : account.quizzes.entrySet()) {
                    if (messages.get(quiz.getKey()).getInt("show_id") != show.getInt("id")) continue;
                    answered++;
                    if (quiz.getValue()) right++;
                }
                if (answered == 0 && !account.reading.containsKey(show.getInt("id"))) continue;
                completion.put(new JSONObject(reading(account, show.getInt("id")).toString()).put("show_id", show.getInt("id"))
                        .put("number_of_episodes", show.getJSONArray("episodes").length()).put("quiz_answers", answered).put("quiz_right_answers", right));
            }
        }
        return ok("OK").put("categories", categories).put("read_shows_completion", completion);
    }

    private JSONObject lightShow(JSONObject show, Account account) throws JSONException {
        JSONObject light = new JSONObject().put("id", show.getInt("id")).put("title", show.getString("title")).put("description", show.getString("description"))
                .put("cover_media_url", show.getString("cover_media_url")).put("number_of_episodes", show.getJSONArray("episodes").length());
        if (account != null && account.reading.containsKey(show.getInt("id"))) light.put("progress", account.reading.get(show.getInt("id")).getInt("progress"));
        return light;
    }

    private JSONObject show(JSONObject p) throws JSONException {
        JSONObject show = shows.get(p.optInt("id"));
        if (show == null) return error("Série não encontrada.");
        JSONObject full = lightShow(show, signedIn(p)).put("google_product_id", show.getString("google_product_id")).put("purchased", false);
        if (show.has("free_trial_stop")) full.put("free_trial_stop", show.getJSONObject("free_trial_stop"));
        JSONArray list = new JSONArray();
        for (JSONObject episode : list(show.getJSONArray("episodes"))) {
            list.put(new JSONObject().put("id", episode.getInt("id")).put("show_id", show.getInt("id")).put("episode_index", episode.getInt("episode_index"))
                    .put("title", episode.getString("title")).put("description", episode.getString("description"))
                    .put("number_of_scenes", episode.getJSONArray("scenes").length()));
        }
        return ok("OK").put("show", full.put("episodes", list));
    }

    private JSONObject scenes(JSONObject p) throws JSONException {
        JSONObject episode = episodes.get(p.optInt("episode_id"));
        if (episode == null || episode.getInt("show_id") != p.optInt("show_id")) return error("Episódio não encontrado.");
        JSONArray list = new JSONArray();
        for (JSONObject scene : list(episode.getJSONArray("scenes"))) list.put(lightScene(scene));
        return ok("OK").put("scenes", list);
    }

    private JSONObject lightScene(JSONObject scene) throws JSONException {
        JSONObject light = new JSONObject(scene.toString());
        light.remove("messages");
        return light.put("number_of_messages", scene.getJSONArray("messages").length());
    }

    private JSONObject scene(JSONObject p) throws JSONException {
        JSONObject scene = scenes.get(p.optInt("scene_id"));
        if (scene == null) return error("Cena não encontrada.");
        JSONObject cast = new JSONObject();
        cast.put(scene.getString("first_person_id"), characters.get(scene.getString("first_person_id")));
        for (JSONObject message : list(scene.getJSONArray("messages"))) {
            if (characters.containsKey(message.getString("sender_id"))) cast.put(message.getString("sender_id"), characters.get(message.getString("sender_id")));
        }
        return ok("OK").put("scene", lightScene(scene).put("messages", scene.getJSONArray("messages")).put("characters_by_id", cast));
    }

    // MARK: progress and quizzes

    private JSONObject submitQuiz(JSONObject p) throws JSONException {
        JSONObject message = messages.get(p.optInt("message_id"));
        if (message == null || !message.has("options")) return error("Questionário não encontrado.");
        Set<String> selected = new TreeSet<>(), correct = new TreeSet<>();
        for (JSONObject option : list(new JSONArray(p.getString("options")))) selected.add(option.getString("id"));
        for (JSONObject option : list(message.getJSONArray("options"))) {
            if (option.optBoolean("is_correct") || option.optInt("is_correct") != 0) correct.add(option.getString("id"));
        }
        if (selected.isEmpty()) return error("Escolha uma opção.");
        boolean allCorrect = selected.equals(correct);
        // answers are kept for a signed-in reader; anyone may play the quiz
        Account account = signedIn(p);
        if (account != null) account.quizzes.put(message.getInt("id"), allCorrect);
        return ok(allCorrect ? "Resposta certa!" : "Resposta errada.").put("submission", new JSONObject().put("message_id", message.getInt("id"))
                .put("scene_id", message.getInt("scene_id")).put("show_id", message.getInt("show_id")).put("selected_option_ids", new JSONArray(selected))
                .put("correct_option_ids", new JSONArray(correct)).put("all_correct", allCorrect).put("saved", account != null));
    }

    private JSONObject reading(Account account, int showId) throws JSONException {
        if (!account.reading.containsKey(showId)) {
            account.reading.put(showId, new JSONObject().put("episode_index", 1).put("scene_index", 1).put("message_index", 0)
                    .put("progress", 0).put("finished", false).put("finished_episodes", new JSONArray()));
        }
        return account.reading.get(showId);
    }

    private JSONObject lastRead(JSONObject p) throws JSONException {
        Account account = signedIn(p);
        if (account == null) return error(SESSION_ENDED);
        JSONObject show = shows.get(p.optInt("show_id"));
        if (show == null) return error("Série não encontrada.");
        int episodeIndex = p.optInt("episode_index"), sceneIndex = p.optInt("scene_index"), messageIndex = p.optInt("message_index");
        JSONObject episode = withIndex(show.getJSONArray("episodes"), "episode_index", episodeIndex);
        JSONObject scene = episode == null ? null : withIndex(episode.getJSONArray("scenes"), "scene_index", sceneIndex);
        if (scene == null) return error("Posição de leitura inválida.");
        // the share of the show read, as the app counts it: whole episodes, scenes, then messages
        int nEpisodes = show.getJSONArray("episodes").length(), nScenes = episode.getJSONArray("scenes").length(), nMessages = scene.getJSONArray("messages").length();
        double share = (episodeIndex - 1.0) / nEpisodes + (sceneIndex - 1.0) / nScenes / nEpisodes + (Math.max(messageIndex, 1) - 1.0) / nMessages / (nEpisodes * nScenes);
        JSONObject reading = reading(account, show.getInt("id"));
        reading.put("episode_index", episodeIndex).put("scene_index", sceneIndex).put("message_index", messageIndex)
                .put("progress", Math.max(reading.getInt("progress"), (int) Math.min(100, Math.floor(share * 100))));
        return ok("Leitura salva.");
    }

    private JSONObject finished(JSONObject p, boolean episodeOnly) throws JSONException {
        Account account = signedIn(p);
        if (account == null) return error(SESSION_ENDED);
        JSONObject show = shows.get(p.optInt("show_id"));
        if (show == null) return error("Série não encontrada.");
        JSONObject reading = reading(account, show.getInt("id"));
        if (!episodeOnly) {
            reading.put("finished", true).put("progress", 100);
            return ok("Série concluída.");
        }
        int index = p.optInt("episode_index");
        if (withIndex(show.getJSONArray("episodes"), "episode_index", index) == null) return error("Episódio não encontrado.");
        Set<Integer> done = new TreeSet<>();
        for (int i = 0; i < reading.getJSONArray("finished_episodes").length(); i++) done.add(reading.getJSONArray("finished_episodes").getInt(i));
        done.add(index);
        reading.put("finished_episodes", new JSONArray(done))
                .put("progress", Math.max(reading.getInt("progress"), done.size() * 100 / show.getJSONArray("episodes").length()));
        return ok("Episódio concluído.");
    }

    // MARK: uploads (plain JSON replies, read by ChunksUploader)

    synchronized JSONObject upload(String f, Map<String, String> fields) throws Exception {
        if ("request_file_upload".equals(f)) {
            int chunks = Integer.parseInt(fields.getOrDefault("number_of_chunks", "0"));
            String extension = fields.getOrDefault("file_extension", "").toLowerCase();
            if (chunks < 1 || !extension.matches("[a-z0-9]{1,5}")) return new JSONObject().put("status", 0).put("message", "Pedido de envio inválido.");
            JSONObject request = new JSONObject().put("id", ++lastUploadId).put("sender_id", fields.getOrDefault("sender_id", ""))
                    .put("created", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).put("number_of_chunks", chunks).put("status", 0)
                    .put("width", Integer.parseInt(fields.getOrDefault("media_width", "0"))).put("height", Integer.parseInt(fields.getOrDefault("media_height", "0")))
                    .put("file_extension", extension);
            uploadRequests.put(lastUploadId, request);
            uploadChunks.put(lastUploadId, new byte[chunks][]);
            return new JSONObject().put("status", 200).put("message", "OK").put("upload_request", request);
        }
        if (!"upload_chunk".equals(f)) return new JSONObject().put("status", 0).put("message", "Função desconhecida: " + f);
        int id = Integer.parseInt(fields.getOrDefault("upload_request_id", "0")), index = Integer.parseInt(fields.getOrDefault("chunk_index", "-1"));
        byte[][] chunks = uploadChunks.get(id);
        if (chunks == null || index < 0 || index >= chunks.length) return new JSONObject().put("status", 0).put("message", "Pedido de envio não encontrado.");
        try {
            chunks[index] = Base64.getMimeDecoder().decode(fields.getOrDefault("base64EncodedString", ""));
        } catch (IllegalArgumentException e) {
            return new JSONObject().put("status", 100).put("message", "Parte corrompida; envie de novo.");
        }
        JSONObject answer = new JSONObject().put("upload_request_id", id).put("chunk_index", index);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) {
            if (chunk == null) return answer.put("status", 200).put("message", "Parte recebida.");
            file.write(chunk);
        }
        // every part is in: the file is assembled and becomes a media
        JSONObject request = uploadRequests.remove(id);
        uploadChunks.remove(id);
        String name = "media_" + (++lastMediaId) + "." + request.getString("file_extension");
        Files.write(uploadDir.resolve(name), file.toByteArray());
        String extension = request.getString("file_extension");
        int type = extension.matches("mp4|mov|3gp|webm") ? 3 : extension.matches("m4a|mp3|aac|ogg|wav") ? 2 : 1;
        JSONObject media = new JSONObject().put("id", lastMediaId).put("sender_id", request.getString("sender_id")).put("width", request.getInt("width"))
                .put("height", request.getInt("height")).put("url", "/media/" + name).put("thumb", "/media/" + name).put("type", type);
        medias.put(String.valueOf(lastMediaId), media);
        return answer.put("status", 300).put("message", "Envio concluído.").put("media", media);
    }

    // MARK: helpers

    /** What a real backend would e-mail, one console line each. */
    private static void mail(String to, String subject, String text) {
        System.out.println("E-MAIL para " + to + " | " + subject + " | " + text);
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String hash(String password, String salt) throws Exception {
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 10000, 256);
        return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    }

    private static JSONObject withIndex(JSONArray array, String key, int index) throws JSONException {
        for (JSONObject item : list(array)) if (item.getInt(key) == index) return item;
        return null;
    }

    private static Iterable<JSONObject> list(JSONArray array) throws JSONException {
        java.util.List<JSONObject> items = new java.util.ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }
}
