/*
 * STAND-IN for the app's cloud server (SAPI): the answers of the stand-in server in SapiServer to
 * each SAPI call, computed from what the app sent and the server keeps in SapiServerData.
 */
package com.gallavio.stubs.sapiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The SAPI calls, by name and action. Called under the lock of the data.
 */
class SapiCalls {

    private static final int LABELS_PAGE_SIZE = 50;
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** A call as received. */
    static class Call {
        final String name;
        final String action;
        final Map<String, String> params;
        final JsonObject json;
        final byte[] body;
        final String contentType;
        String sessionId;
        String newSessionId;
        SapiServerData.Account account;

        Call(String name, String action, Map<String, String> params, JsonObject json, byte[] body,
             String contentType) {
            this.name = name;
            this.action = action;
            this.params = params;
            this.json = json;
            this.body = body;
            this.contentType = contentType;
        }

        /** The "data" object of the body, or an empty one. */
        JsonObject data() {
            return json != null && json.has("data") && json.get("data").isJsonObject()
                    ? json.getAsJsonObject("data") : new JsonObject();
        }

        String param(String key) {
            return params.get(key);
        }
    }

    /** A refused call: HTTP status, SAPI error code and message. */
    static class SapiError extends RuntimeException {
        final int status;
        final String code;

        SapiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        SapiError(String code, String message) {
            this(200, code, message);
        }
    }

    private final SapiServerData data;
    private final SapiServer server;
    private final SapiServiceCalls services;
    private final SapiSignIn signIn;

    SapiCalls(SapiServerData data, SapiServer server, SapiSignIn signIn) {
        this.data = data;
        this.server = server;
        this.services = new SapiServiceCalls(data, server);
        this.signIn = signIn;
    }

    /** Answers a call: a JSON reply, or the bytes of a download. */
    Object handle(Call c) {
        String key = c.name + "#" + c.action;
        switch (key) {
            case "login#login":
                return login(c);
            case "profile#signup":
                return signup(c);
            case "system/information#get":
                return systemInformation();
            case "system/country#get":
                return list("countries", new String[][] {{"name", "Italy", "a2", "IT", "phoneprefix", "39"},
                        {"name", "United States", "a2", "US", "phoneprefix", "1"},
                        {"name", "Spain", "a2", "ES", "phoneprefix", "34"}});
            case "system/carrier#get":
                return list("carriers", new String[][] {{"id", "10019", "name", "other"}});
            case "system/manufacturer#get":
                return list("manufacturers", new String[][] {{"id", "3482", "name", "android"}});
            default:
                break;
        }
        JsonObject signInReply = signIn.handle(c);
        if (signInReply != null) {
            return signInReply;
        }
        if (c.account == null) {
            throw new SapiError(401, "SEC-1002", "Session not valid");
        }
        SapiServerData.Account a = c.account;
        switch (key) {
            case "login#logout":
                data.sessions.remove(c.sessionId);
                return success();
            case "login#get-ssoid":
                return reply(obj("ssoid", SapiServerData.newToken(), "expirationtime", data.now() + DAY));
            case "profile#get":
                return reply(profile(a));
            case "profile/generic#update":
                return updateProfile(c, a);
            case "profile/device#add":
            case "profile/device#update":
                return saveDevice(c, a);
            case "profile/device#delete":
                a.phones.removeIf(p -> p.get("deviceid").equals(c.param("deviceid")));
                return success();
            case "profile/device/token#save":
                a.deviceTokens.put(String.valueOf(c.param("deviceid")), c.data().has("token")
                        ? c.data().get("token").getAsString() : "");
                return success();
            case "profile/properties#get":
                return properties(c, a);
            case "profile/properties#set":
                for (JsonElement p : array(c.data(), "properties")) {
                    JsonObject property = p.getAsJsonObject();
                    a.properties.put(property.get("name").getAsString(), property.get("value").getAsString());
                }
                return properties(c, a);
            case "profile/role#get":
                return reply(obj("roles", arrayOf(obj("name", "user"))));
            case "profile#get-last-sync":
                // no SyncML server records the syncs of contacts and calendar
                return reply(obj("lastsynchronizations", new JsonArray()));
            case "profile/changes#get":
                return changes(c, a);
            case "profile/photo#photosave":
                for (Part part : multipart(c).values()) {
                    a.photo = part.content;
                }
                return success();
            case "profile/photo#photodownload":
                return photo(c, a);
            case "features#null":
                return features(a);
            case "subscription/plan#get":
                return plans(c.param("name"));
            case "subscription#get":
                return reply(obj("subscription", freeSubscription()));
            case "subscription#save":
                return saveSubscription(c);
            case "subscription#cancel":
                return reply(obj("subscription", freeSubscription()));
            case "upload#save":
                return upload(c, a);
            case "media#get":
                return getMedia(c, a);
            case "media#count":
                return reply(obj("count", count(a, null, c.param("onlysoftdelete") != null)));
            case "media#get-storage-space":
                return storageSpace(a);
            case "media#emptytrash":
                return emptyTrash(a);
            case "media#import":
                return importItem(c, a);
            case "media/timeline#get":
                return timeline(c, ownItems(a, types(c.param("type"))));
            case "media/set#save":
                return saveMediaSet(c, a);
            case "media/picoftheday#get":
                return picOfTheDay(a, false);
            case "media/picoftheday#import":
                return picOfTheDay(a, true);
            case "media/video#transcode":
                return transcode(c, a);
            case "media/folder#get":
            case "media/folder/root#get":
                return folders(c, a);
            case "label#get":
                return getLabels(c, a);
            case "label#save":
                return saveLabel(c, a);
            case "label#add-item":
                return editLabelItems(c, a, true);
            case "label#remove-item":
                return editLabelItems(c, a, false);
            case "label#delete":
                return deleteLabel(a, label(c.param("labelid")));
            case "label#merge":
                return mergeLabels(c, a);
            case "label#set-cover":
                return setCover(c, a);
            case "label#join":
                return joinLabel(c, a);
            case "label#remove-from-sets":
                return unshareLabel(c, a);
            case "family#get":
                return getFamily(a);
            case "family#save":
                return saveFamily(c, a);
            case "family#exit":
                return exitFamily(a);
            case "family#delete":
                return deleteFamily(a);
            case "family/invite#send":
                return sendInvites(c, a);
            case "family/invite#remove":
                return removeInvites(c, a);
            case "family/invite#accept":
                return acceptInvite(c, a);
            case "family/user#remove":
                return removeFamilyUser(c, a);
            case "family/media#share":
                return shareWithFamily(c, a, true);
            case "family/media#unshare":
                return shareWithFamily(c, a, false);
            case "family/timeline#get":
                return familyTimeline(c, a);
            default:
                break;
        }
        JsonObject serviceReply = services.handle(c, a);
        if (serviceReply != null) {
            return serviceReply;
        }
        if (c.name.startsWith("features/") && "activate".equals(c.action)) {
            return activateFeature(a, c.name.substring("features/".length()));
        }
        if (c.name.startsWith("upload/") && "save-metadata".equals(c.action)) {
            return saveMetadata(c, a);
        }
        if (c.name.startsWith("media/")) {
            String type = c.name.substring("media/".length());
            switch (String.valueOf(c.action)) {
                case "get":
                    return getMediaOfType(c, a, type);
                case "count":
                    return reply(obj("count", count(a, type, c.param("onlysoftdelete") != null)));
                case "delete":
                    return deleteMedia(c, a);
                default:
                    break;
            }
        }
        throw new SapiError(404, "PAPI-0001", "Unknown call " + c.name + " " + c.action);
    }

    // ----------------------------------------------------------------------- login and profile

    private JsonObject login(Call c) {
        SapiServerData.Account a = data.accounts.get(c.param("login"));
        if (a == null || !a.password.equals(c.param("password"))) {
            throw new SapiError(401, "SEC-1001", "Invalid credentials");
        }
        return openSession(data, c, a);
    }

    /** Opens a session for the account: the call's reply sets its cookie. */
    static JsonObject openSession(SapiServerData data, Call c, SapiServerData.Account a) {
        String session = SapiServerData.newToken();
        String validationKey = SapiServerData.newToken();
        data.sessions.put(session, a);
        data.validationKeys.put(validationKey, a);
        c.newSessionId = session;
        return reply(obj("jsessionid", session, "validationkey", validationKey));
    }

    /** Creates a free account with the user id and password given, unless the id is taken. */
    private JsonObject signup(Call c) {
        JsonObject generic = c.data().has("user") ? c.data().getAsJsonObject("user").getAsJsonObject("generic") : null;
        String userid = generic != null ? string(generic, "userid", null) : null;
        String password = generic != null ? string(generic, "password", null) : null;
        if (userid == null || userid.isEmpty() || password == null || password.isEmpty()) {
            throw new SapiError("PRO-1000", "A user name and a password are needed");
        }
        if (data.accounts.containsKey(userid)) {
            throw new SapiError("PRO-1001", "The user name " + userid + " is taken");
        }
        SapiServerData.Account a = new SapiServerData.Account(userid, password, data.now());
        data.accounts.put(userid, a);
        return reply(profile(a));
    }

    private static JsonObject systemInformation() {
        JsonObject info = obj("sapiversion", "20.0.0", "brand-id", "gallavio", "face-recognition.enable", false);
        info.add("features", new JsonArray());
        // the profile field the user logs in with (the client maps it to a profile property)
        info.add("logininfo", obj("loginfields", arrayOf(new JsonPrimitive("userid"))));
        return info;
    }

    private JsonObject profile(SapiServerData.Account a) {
        JsonObject generic = obj("userid", a.userid, "firstname", a.firstname, "lastname", a.lastname,
                "useremail", a.email, "creationdate", String.valueOf(a.creationDate));
        JsonArray phones = new JsonArray();
        for (Map<String, String> phone : a.phones) {
            JsonObject p = new JsonObject();
            phone.forEach(p::addProperty);
            phones.add(p);
        }
        JsonObject user = new JsonObject();
        user.add("generic", generic);
        user.add("phones", phones);
        return obj("user", user);
    }

    private JsonObject updateProfile(Call c, SapiServerData.Account a) {
        JsonObject generic = c.data().has("user") ? c.data().getAsJsonObject("user").getAsJsonObject("generic") : null;
        if (generic != null) {
            if (generic.has("oldpassword") && !a.password.equals(generic.get("oldpassword").getAsString())) {
                throw new SapiError("PRO-1104", "Wrong password");
            }
            a.firstname = string(generic, "firstname", a.firstname);
            a.lastname = string(generic, "lastname", a.lastname);
            a.email = string(generic, "useremail", a.email);
        }
        return reply(profile(a));
    }

    private JsonObject saveDevice(Call c, SapiServerData.Account a) {
        JsonObject phone = c.data().getAsJsonObject("user").getAsJsonObject("phone");
        String deviceId = c.param("deviceid") != null ? c.param("deviceid") : String.valueOf(data.newId());
        Map<String, String> stored = null;
        for (Map<String, String> p : a.phones) {
            if (deviceId.equals(p.get("deviceid"))) {
                stored = p;
            }
        }
        if (stored == null) {
            stored = new LinkedHashMap<String, String>();
            stored.put("deviceid", deviceId);
            stored.put("active", "true");
            a.phones.add(stored);
        }
        for (Map.Entry<String, JsonElement> field : phone.entrySet()) {
            if (!"password".equals(field.getKey())) {
                stored.put(field.getKey(), field.getValue().getAsString());
            }
        }
        JsonObject saved = new JsonObject();
        stored.forEach(saved::addProperty);
        return reply(obj("user", obj("phone", saved)));
    }

    private JsonObject properties(Call c, SapiServerData.Account a) {
        Set<String> names = new LinkedHashSet<String>();
        for (JsonElement name : array(c.data(), "properties")) {
            names.add(name.isJsonObject() ? name.getAsJsonObject().get("name").getAsString() : name.getAsString());
        }
        JsonArray properties = new JsonArray();
        for (Map.Entry<String, String> p : a.properties.entrySet()) {
            if (names.isEmpty() || names.contains(p.getKey())) {
                properties.add(obj("name", p.getKey(), "value", p.getValue()));
            }
        }
        return reply(obj("properties", properties));
    }

    private byte[] photo(Call c, SapiServerData.Account a) {
        SapiServerData.Account of = a;
        String other = c.param("familymember") != null ? c.param("familymember") : c.param("labelmember");
        if (other != null) {
            of = data.accounts.get(other);
        }
        return of != null && of.photo != null ? of.photo : new byte[0];
    }

    private JsonObject features(SapiServerData.Account a) {
        JsonArray features = new JsonArray();
        for (Map.Entry<String, String> f : a.features.entrySet()) {
            JsonObject feature = obj("name", f.getKey(), "status", f.getValue());
            feature.add("packages", new JsonArray());
            features.add(feature);
        }
        return reply(obj("features", features));
    }

    private JsonObject activateFeature(SapiServerData.Account a, String name) {
        String status = a.features.get(name);
        if (status == null) {
            throw new SapiError(404, "PRO-1000", "Unknown feature " + name);
        }
        if ("ACTIVE".equals(status)) {
            throw new SapiError(304, "PRO-1000", "Feature already active");
        }
        a.features.put(name, "ACTIVE");
        return success();
    }

    // ---------------------------------------------------------------------------- subscription

    private static JsonObject plan(String name, String displayName, String price, String quota, boolean free) {
        // every plan can be chosen; a paid one is refused at subscription#save (payment required)
        return obj("name", name, "displayname", displayName, "description", displayName + " plan",
                "activateable", true, "price", price, "currency", "EUR", "quota", quota, "period", "month",
                "default", free);
    }

    private JsonObject plans(String name) {
        JsonArray plans = new JsonArray();
        JsonObject free = plan("free", "Free", "0", "5 GB", true);
        JsonObject premium = plan("premium", "Premium", "4.99", "100 GB", false);
        if (name == null || "free".equals(name)) {
            plans.add(free);
        }
        if (name == null || "premium".equals(name)) {
            plans.add(premium);
        }
        if (plans.size() == 0) {
            throw new SapiError("SUB-1002", "Unknown plan " + name);
        }
        return reply(obj("plans", plans));
    }

    private static JsonObject freeSubscription() {
        JsonObject subscription = obj("plan", "free", "status", "A");
        subscription.add("premium", obj("enabled", false, "from", "", "to", ""));
        return subscription;
    }

    /** Only the free plan can be chosen: there is no payment here. */
    private JsonObject saveSubscription(Call c) {
        JsonObject subscription = c.data().getAsJsonObject("subscription");
        String plan = subscription != null ? string(subscription, "plan", null) : null;
        if (!"free".equals(plan)) {
            throw new SapiError(402, "SUB-1003", "Payment required for plan " + plan);
        }
        return reply(obj("subscription", freeSubscription()));
    }

    // ------------------------------------------------------------------------------------ media

    private JsonObject getMedia(Call c, SapiServerData.Account a) {
        JsonArray media = new JsonArray();
        SapiServerData.Label sharedLabel = c.param("shared_labelid") != null ? label(c.param("shared_labelid")) : null;
        for (JsonElement id : array(c.data(), "ids")) {
            SapiServerData.Item item = item(id.getAsString());
            boolean visible = sharedLabel != null
                    ? item != null && !item.deleted && sharedLabel.items.contains(item.id) && canSeeLabel(a, sharedLabel)
                    : data.canSee(a, item) && !item.softDeleted;
            if (visible && originMatches(c, item)) {
                media.add(itemJson(item));
            }
        }
        JsonObject result = obj("mediaserverurl", server.getBaseUrl());
        result.add("media", media);
        return reply(result);
    }

    private JsonObject getMediaOfType(Call c, SapiServerData.Account a, String type) {
        List<SapiServerData.Item> selected = new ArrayList<SapiServerData.Item>();
        JsonArray ids = array(c.data(), "ids");
        if (ids.size() > 0) {
            for (JsonElement id : ids) {
                SapiServerData.Item item = item(id.getAsString());
                if (data.canSee(a, item) && item.mediaType.equals(type)) {
                    selected.add(item);
                }
            }
        } else {
            List<SapiServerData.Item> all = ownItems(a, types(type));
            int offset = c.param("offset") != null ? Integer.parseInt(c.param("offset")) : 0;
            int limit = c.param("limit") != null ? Integer.parseInt(c.param("limit")) : all.size();
            for (int i = offset; i < all.size() && i < offset + limit; ++i) {
                selected.add(all.get(i));
            }
        }
        JsonArray items = new JsonArray();
        for (SapiServerData.Item item : selected) {
            items.add(itemJson(item));
        }
        JsonObject result = obj("mediaserverurl", server.getBaseUrl());
        result.add(type + "s", items);
        return reply(result);
    }

    /** Changes the metadata (name, favorite, dates) of one of the user's items. */
    private JsonObject saveMetadata(Call c, SapiServerData.Account a) {
        JsonObject d = c.data();
        SapiServerData.Item item = ownItem(a, string(d, "id", null));
        item.name = string(d, "name", item.name);
        item.creationDate = d.has("creationdate") ? d.get("creationdate").getAsLong() : item.creationDate;
        item.modificationDate = d.has("modificationdate") ? d.get("modificationdate").getAsLong() : data.now();
        if (d.has("favorite")) {
            item.favorite = d.get("favorite").getAsBoolean();
        }
        data.addChange(item.mediaType, 'U', item.id, data.audienceOf(item));
        return reply(itemJson(item));
    }

    /**
     * Receives a new item, or the new content of a known one (its "id" in the data), as a multipart
     * form: a "data" part ({"data":{"name","size",...}}) and a part named after the media type with
     * the content. Answers {"id": ...} or an error.
     */
    private JsonObject upload(Call c, SapiServerData.Account a) {
        Map<String, Part> parts = multipart(c);
        Part file = null;
        for (Map.Entry<String, Part> part : parts.entrySet()) {
            if (!"data".equals(part.getKey())) {
                file = part.getValue();
            }
        }
        if (file == null) {
            return SapiServer.error("MED-1000", "No content");
        }
        JsonObject d = new JsonObject();
        if (parts.containsKey("data")) {
            JsonElement json = new com.google.gson.JsonParser().parse(
                    new String(parts.get("data").content, StandardCharsets.UTF_8));
            d = json.isJsonObject() && json.getAsJsonObject().has("data")
                    ? json.getAsJsonObject().getAsJsonObject("data") : d;
        }
        if (data.usedSpace(a.userid, false) + file.content.length > SapiServerData.FREE_PLAN_QUOTA) {
            return SapiServer.error("MED-1007", "Storage quota exceeded");
        }
        String type = file.name != null && !file.name.isEmpty() ? file.name : "file";
        SapiServerData.Item item = d.has("id") ? ownItem(a, string(d, "id", null))
                : new SapiServerData.Item(data.newId(), a.userid, type);
        item.name = string(d, "name", file.filename);
        item.contentType = java.net.URLConnection.guessContentTypeFromName(String.valueOf(item.name));
        item.content.reset();
        item.content.write(file.content, 0, file.content.length);
        item.size = file.content.length;
        item.date = data.now();
        item.creationDate = d.has("creationdate") ? d.get("creationdate").getAsLong() : item.date;
        item.modificationDate = d.has("modificationdate") ? d.get("modificationdate").getAsLong() : item.date;
        item.folder = rootFolder(a);
        item.transcodingStatus = "video".equals(type) ? "T" : null;
        if ("audio".equals(type)) {
            readTrackTags(file.content, item.metadata);
        }
        char op = data.items.put(item.id, item) == null ? 'N' : 'U';
        data.addChange(item.mediaType, op, item.id, data.audienceOf(item));
        return obj("success", "true", "id", String.valueOf(item.id));
    }

    /** Reads the title, artist and album of a track from its ID3v1 tag (the last 128 bytes), if any. */
    private static void readTrackTags(byte[] content, Map<String, String> metadata) {
        int tag = content.length - 128;
        if (tag < 0 || !new String(content, tag, 3, StandardCharsets.ISO_8859_1).equals("TAG")) {
            return;
        }
        String[] names = {"title", "artist", "album"};
        for (int i = 0; i < names.length; i++) {
            String value = new String(content, tag + 3 + 30 * i, 30, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
            if (!value.isEmpty()) {
                metadata.put(names[i], value);
            }
        }
    }

    private JsonObject deleteMedia(Call c, SapiServerData.Account a) {
        boolean soft = "true".equals(c.param("softdelete"));
        for (Map.Entry<String, JsonElement> entry : c.data().entrySet()) {
            if (!entry.getValue().isJsonArray()) {
                continue;
            }
            for (JsonElement id : entry.getValue().getAsJsonArray()) {
                SapiServerData.Item item = item(id.getAsString());
                if (item == null || item.deleted || !item.owner.equals(a.userid)) {
                    continue;
                }
                if (soft) {
                    item.softDeleted = true;
                } else {
                    item.deleted = true;
                }
                data.addChange(item.mediaType, 'D', item.id, data.audienceOf(item));
                unpostFromFamilies(item);
            }
        }
        return success();
    }

    private int count(SapiServerData.Account a, String type, boolean onlySoftDeleted) {
        int count = 0;
        for (SapiServerData.Item item : data.items.values()) {
            if (item.owner.equals(a.userid) && !item.deleted && (type == null || item.mediaType.equals(type))
                    && item.softDeleted == onlySoftDeleted) {
                count++;
            }
        }
        return count;
    }

    private JsonObject storageSpace(SapiServerData.Account a) {
        long used = data.usedSpace(a.userid, false);
        return reply(obj("nolimit", false, "quota", SapiServerData.FREE_PLAN_QUOTA, "used", used,
                "free", SapiServerData.FREE_PLAN_QUOTA - used, "softdeleted", data.usedSpace(a.userid, true)));
    }

    private JsonObject emptyTrash(SapiServerData.Account a) {
        for (SapiServerData.Item item : data.items.values()) {
            if (item.owner.equals(a.userid) && item.softDeleted) {
                item.deleted = true;
            }
        }
        return success();
    }

    /** Copies an item the user can see (e.g. posted to the family) into the user's account. */
    private JsonObject importItem(Call c, SapiServerData.Account a) {
        SapiServerData.Item source = item(c.param("id"));
        if (!data.canSee(a, source)) {
            throw new SapiError("MED-1000", "Item not found");
        }
        return reply(itemJson(copyItem(data, a, source)));
    }

    /** Copies an item into the user's media (root folder), within the free plan's quota. */
    static SapiServerData.Item copyItem(SapiServerData data, SapiServerData.Account a, SapiServerData.Item source) {
        if (data.usedSpace(a.userid, false) + source.size > SapiServerData.FREE_PLAN_QUOTA) {
            throw new SapiError("MED-1007", "Storage quota exceeded");
        }
        SapiServerData.Item copy = new SapiServerData.Item(data.newId(), a.userid, source.mediaType);
        copy.name = source.name;
        copy.size = source.size;
        copy.contentType = source.contentType;
        copy.creationDate = source.creationDate;
        copy.modificationDate = source.modificationDate;
        copy.date = data.now();
        copy.folder = rootFolder(a);
        copy.transcodingStatus = source.transcodingStatus;
        copy.metadata.putAll(source.metadata);
        byte[] content = source.content.toByteArray();
        copy.content.write(content, 0, content.length);
        data.items.put(copy.id, copy);
        data.addChange(copy.mediaType, 'N', copy.id, data.audienceOf(copy));
        return copy;
    }

    /** The stand-in plays the original content: a video needs no transcoding. */
    private JsonObject transcode(Call c, SapiServerData.Account a) {
        SapiServerData.Item item = item(string(c.data(), "id", null));
        if (!data.canSee(a, item) || !"video".equals(item.mediaType)) {
            throw new SapiError("MED-1000", "Video not found");
        }
        item.transcodingStatus = "T";
        return reply(itemJson(item));
    }

    private JsonObject timeline(Call c, List<SapiServerData.Item> items) {
        TreeMap<Integer, JsonArray> periods = new TreeMap<Integer, JsonArray>();
        boolean ascending = "asc".equalsIgnoreCase(c.param("order"));
        items.sort((x, y) -> ascending ? Long.compare(x.creationDate, y.creationDate)
                : Long.compare(y.creationDate, x.creationDate));
        Calendar calendar = Calendar.getInstance();
        for (SapiServerData.Item item : items) {
            calendar.setTimeInMillis(item.creationDate);
            periods.computeIfAbsent(calendar.get(Calendar.YEAR), y -> new JsonArray()).add(String.valueOf(item.id));
        }
        JsonArray timeline = new JsonArray();
        for (Integer year : ascending ? periods.navigableKeySet() : periods.descendingKeySet()) {
            JsonObject period = obj("period", String.valueOf(year));
            period.add("ids", periods.get(year));
            timeline.add(period);
        }
        return reply(obj("timeline", timeline));
    }

    /** The user's folders: the root one, which every item is in. */
    private JsonObject folders(Call c, SapiServerData.Account a) {
        JsonArray folders = new JsonArray();
        Set<String> ids = strings(array(c.data(), "ids"));
        if (c.param("id") != null) {
            ids.add(c.param("id"));
        }
        if (ids.isEmpty() || ids.contains(String.valueOf(rootFolder(a)))) {
            folders.add(obj("id", rootFolder(a), "name", "root", "magic", true, "status", "N", "date", a.creationDate));
        }
        return reply(obj("folders", folders));
    }

    private JsonObject saveMediaSet(Call c, SapiServerData.Account a) {
        JsonObject set = c.data().getAsJsonObject("set");
        if (set == null) {
            throw new SapiError("MED-1000", "No set");
        }
        String url;
        SapiServerData.MediaSet mediaSet = new SapiServerData.MediaSet(data.newId(), a.userid);
        mediaSet.description = string(set, "description", null);
        if (set.has("labelid")) {
            SapiServerData.Label label = label(set.get("labelid").getAsString());
            if (label == null || !label.owner.equals(a.userid)) {
                throw new SapiError("LAB-1001", "Label not found");
            }
            if (label.joinToken == null) {
                label.joinToken = SapiServerData.newToken();
            }
            mediaSet.items.addAll(label.items);
            label.setId = mediaSet.id;
            url = server.getBaseUrl() + "/client-action/label/join/?joinLabelToken=" + label.joinToken
                    + "&sourceName=" + urlEncode(label.name) + "&sourceTypes=" + urlEncode(labelTypes(label));
        } else {
            for (JsonElement id : array(set, "items")) {
                SapiServerData.Item item = item(id.getAsString());
                if (data.canSee(a, item)) {
                    mediaSet.items.add(item.id);
                }
            }
            url = server.getBaseUrl() + "/set/" + mediaSet.id;
        }
        mediaSet.url = url;
        data.mediaSets.put(mediaSet.id, mediaSet);
        return obj("success", "true", "id", String.valueOf(mediaSet.id), "url", url);
    }

    /** The media types of the items of the label, comma separated. */
    private String labelTypes(SapiServerData.Label label) {
        Set<String> types = new LinkedHashSet<String>();
        for (Long id : label.items) {
            SapiServerData.Item item = data.items.get(id);
            if (item != null && !item.deleted) {
                types.add(item.mediaType);
            }
        }
        return String.join(",", types);
    }

    private static String urlEncode(String value) {
        try {
            return java.net.URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The landing page of a media set: links to its items. */
    byte[] mediaSetPage(String id) {
        synchronized (data) {
            SapiServerData.MediaSet set;
            try {
                set = data.mediaSets.get(Long.valueOf(id));
            } catch (NumberFormatException e) {
                set = null;
            }
            if (set == null) {
                return null;
            }
            StringBuilder page = new StringBuilder("<html><body><h1>");
            page.append(set.description != null ? set.description : "Shared items").append("</h1><ul>");
            for (Long itemId : set.items) {
                SapiServerData.Item item = data.items.get(itemId);
                if (item != null && !item.deleted) {
                    page.append("<li><a href=\"").append(downloadUrl(item)).append("\">")
                        .append(item.name).append("</a></li>");
                }
            }
            return page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Today's picture: among the pictures the user can see, one taken on this day of a past year,
     * else the most recent one; importing copies it into the user's account.
     */
    private JsonObject picOfTheDay(SapiServerData.Account a, boolean importIt) {
        Calendar today = Calendar.getInstance();
        Calendar taken = Calendar.getInstance();
        SapiServerData.Item chosen = null;
        SapiServerData.Item newest = null;
        for (SapiServerData.Item item : data.items.values()) {
            if (!"picture".equals(item.mediaType) || item.softDeleted || !data.canSee(a, item) || !item.isComplete()) {
                continue;
            }
            taken.setTimeInMillis(item.creationDate);
            if (chosen == null && taken.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
                    && taken.get(Calendar.YEAR) < today.get(Calendar.YEAR)) {
                chosen = item;
            }
            if (newest == null || item.creationDate > newest.creationDate) {
                newest = item;
            }
        }
        if (chosen == null) {
            chosen = newest;
        }
        JsonArray media = new JsonArray();
        if (chosen != null) {
            JsonObject json = itemJson(importIt ? copyItem(data, a, chosen) : chosen);
            if (!importIt && !chosen.owner.equals(a.userid)) {
                // another user's picture is not in the viewer's media: it comes through the family or a label
                SapiServerData.Family family = data.familyOf(a.userid);
                boolean posted = family != null && family.items.contains(chosen.id);
                json.add("origin", obj("name", posted ? "family" : "shared_label"));
            }
            media.add(json);
        }
        return reply(obj("media", media));
    }

    // ----------------------------------------------------------------------------------- changes

    private JsonObject changes(Call c, SapiServerData.Account a) {
        long from = c.param("from") != null ? Long.parseLong(c.param("from")) : 0;
        Set<String> types = types(c.param("type"));
        Map<String, Map<Long, char[]>> byType = new LinkedHashMap<String, Map<Long, char[]>>();
        for (SapiServerData.Change change : data.changes) {
            if (change.time <= from || !change.audience.contains(a.userid)
                    || (!types.isEmpty() && !types.contains(change.type))) {
                continue;
            }
            Map<Long, char[]> ops = byType.computeIfAbsent(change.type, t -> new LinkedHashMap<Long, char[]>());
            char[] firstLast = ops.get(change.id);
            if (firstLast == null) {
                ops.put(change.id, new char[] {change.op, change.op});
            } else {
                firstLast[1] = change.op;
            }
        }
        JsonObject result = new JsonObject();
        JsonArray generic = new JsonArray();
        for (Map.Entry<String, Map<Long, char[]>> type : byType.entrySet()) {
            if ("familystatus".equals(type.getKey())) {
                // a change of the family itself (members, existence) is listed by its type
                generic.add(obj("type", type.getKey()));
                continue;
            }
            JsonArray n = new JsonArray();
            JsonArray u = new JsonArray();
            JsonArray d = new JsonArray();
            for (Map.Entry<Long, char[]> op : type.getValue().entrySet()) {
                char first = op.getValue()[0];
                char last = op.getValue()[1];
                if (last == 'D') {
                    // an item that came and went after the anchor was never seen by the client
                    if (first != 'N' && from > 0) {
                        d.add(op.getKey());
                    }
                } else if (first == 'N') {
                    n.add(op.getKey());
                } else {
                    u.add(op.getKey());
                }
            }
            JsonObject changes = new JsonObject();
            changes.add("N", n);
            changes.add("U", u);
            changes.add("D", d);
            result.add(type.getKey(), changes);
        }
        if (generic.size() > 0) {
            result.add("changes", generic);
        }
        if ("true".equals(c.param("externalservices"))) {
            result.add("externalservices", new JsonArray());
        }
        return reply(result);
    }

    // ------------------------------------------------------------------------------------ labels

    private boolean canSeeLabel(SapiServerData.Account a, SapiServerData.Label label) {
        return label != null && (label.owner.equals(a.userid) || label.joined.contains(a.userid));
    }

    private Set<String> labelAudience(SapiServerData.Label label) {
        Set<String> audience = new LinkedHashSet<String>(label.joined);
        audience.add(label.owner);
        return audience;
    }

    /** The label as the viewer sees it; other users' items go to "shareditems" only when splitShared. */
    private JsonObject labelJson(SapiServerData.Label label, SapiServerData.Account viewer, boolean splitShared) {
        JsonObject json = obj("labelid", String.valueOf(label.id), "name", label.name,
                "origin", label.owner.equals(viewer.userid) ? label.origin : "shared_label",
                "collaborative", label.collaborative, "owner", label.owner, "date", label.date);
        JsonArray items = new JsonArray();
        JsonArray sharedItems = new JsonArray();
        Set<String> types = new LinkedHashSet<String>();
        for (Long id : label.items) {
            SapiServerData.Item item = data.items.get(id);
            if (item == null || item.deleted) {
                continue;
            }
            (item.owner.equals(viewer.userid) || !splitShared ? items : sharedItems).add(id);
            types.add(item.mediaType);
        }
        json.add("items", items);
        json.add("shareditems", sharedItems);
        JsonArray typesJson = new JsonArray();
        types.forEach(typesJson::add);
        json.add("types", typesJson);
        if (label.coverId > 0) {
            json.add("cover", obj("id", label.coverId));
            json.addProperty("coverid", String.valueOf(label.coverId));
        }
        JsonArray users = new JsonArray();
        for (String userid : labelAudience(label)) {
            SapiServerData.Account member = data.accounts.get(userid);
            users.add(obj("userid", userid, "firstname", member != null ? member.firstname : "",
                    "lastname", member != null ? member.lastname : "", "owner", userid.equals(label.owner)));
        }
        json.add("users", users);
        if (label.setId > 0) {
            json.addProperty("setid", String.valueOf(label.setId));
        }
        return json;
    }

    private JsonObject getLabels(Call c, SapiServerData.Account a) {
        Set<String> ids = strings(array(c.data(), "labelids"));
        Set<String> origins = strings(array(c.data(), "origin"));
        List<SapiServerData.Label> visible = new ArrayList<SapiServerData.Label>();
        for (SapiServerData.Label label : data.labels.values()) {
            String origin = label.owner.equals(a.userid) ? label.origin : "shared_label";
            if (canSeeLabel(a, label) && (ids.isEmpty() || ids.contains(String.valueOf(label.id)))
                    && (origins.isEmpty() || origins.contains(origin))) {
                visible.add(label);
            }
        }
        int offset = c.param("offset") != null ? Integer.parseInt(c.param("offset")) : 0;
        JsonArray labels = new JsonArray();
        for (int i = offset; i < visible.size() && i < offset + LABELS_PAGE_SIZE; ++i) {
            labels.add(labelJson(visible.get(i), a, "true".equals(c.param("shared_items"))));
        }
        JsonObject result = obj("more", offset + LABELS_PAGE_SIZE < visible.size());
        result.add("labels", labels);
        return reply(result);
    }

    private SapiServerData.Label editableLabel(SapiServerData.Account a, String id) {
        SapiServerData.Label label = label(id);
        if (label == null || !(label.owner.equals(a.userid) || (label.collaborative && label.joined.contains(a.userid)))) {
            throw new SapiError("LAB-1001", "Label not found");
        }
        return label;
    }

    private JsonObject saveLabel(Call c, SapiServerData.Account a) {
        JsonObject d = c.data();
        SapiServerData.Label label;
        char op;
        if (d.has("labelid")) {
            label = editableLabel(a, d.get("labelid").getAsString());
            op = 'U';
        } else {
            label = new SapiServerData.Label(data.newId(), a.userid);
            label.date = data.now();
            data.labels.put(label.id, label);
            op = 'N';
        }
        label.name = string(d, "name", label.name);
        label.origin = string(d, "origin", label.origin);
        if (d.has("collaborative")) {
            label.collaborative = "true".equals(d.get("collaborative").getAsString());
        }
        addLabelItems(a, label, array(d, "items"));
        data.addChange("label", op, label.id, labelAudience(label));
        return reply(labelJson(label, a, false));
    }

    private void addLabelItems(SapiServerData.Account a, SapiServerData.Label label, JsonArray ids) {
        for (JsonElement id : ids) {
            SapiServerData.Item item = item(id.getAsString());
            if (data.canSee(a, item) && !label.items.contains(item.id)) {
                label.items.add(item.id);
                if (label.coverId == 0) {
                    label.coverId = item.id;
                }
            }
        }
    }

    private JsonObject editLabelItems(Call c, SapiServerData.Account a, boolean add) {
        SapiServerData.Label label = editableLabel(a, string(c.data(), "labelid", null));
        if (add) {
            addLabelItems(a, label, array(c.data(), "items"));
        } else {
            for (JsonElement id : array(c.data(), "items")) {
                label.items.remove(Long.valueOf(id.getAsString()));
            }
            if (!label.items.contains(label.coverId)) {
                label.coverId = label.items.isEmpty() ? 0 : label.items.get(0);
            }
        }
        data.addChange("label", 'U', label.id, labelAudience(label));
        return reply(labelJson(label, a, false));
    }

    private JsonObject deleteLabel(SapiServerData.Account a, SapiServerData.Label label) {
        if (label != null && label.joined.contains(a.userid)) {
            // a member deleting a label it joined leaves it
            Set<String> leaving = new LinkedHashSet<String>();
            leaving.add(a.userid);
            data.addChange("label", 'D', label.id, leaving);
            label.joined.remove(a.userid);
            data.addChange("label", 'U', label.id, labelAudience(label));
            return success();
        }
        if (label == null || !label.owner.equals(a.userid)) {
            throw new SapiError("LAB-1001", "Label not found");
        }
        data.labels.remove(label.id);
        data.addChange("label", 'D', label.id, labelAudience(label));
        return success();
    }

    private JsonObject mergeLabels(Call c, SapiServerData.Account a) {
        List<SapiServerData.Label> merged = new ArrayList<SapiServerData.Label>();
        for (String id : strings(array(c.data(), "labelids"))) {
            merged.add(editableLabel(a, id));
        }
        if (merged.isEmpty()) {
            throw new SapiError("LAB-1001", "No label to merge");
        }
        SapiServerData.Label target = c.data().has("to") ? editableLabel(a, c.data().get("to").getAsString()) : merged.get(0);
        for (SapiServerData.Label label : merged) {
            if (label != target) {
                for (Long id : label.items) {
                    if (!target.items.contains(id)) {
                        target.items.add(id);
                    }
                }
                deleteLabel(a, label);
            }
        }
        data.addChange("label", 'U', target.id, labelAudience(target));
        return reply(labelJson(target, a, false));
    }

    private JsonObject setCover(Call c, SapiServerData.Account a) {
        SapiServerData.Label label = editableLabel(a, string(c.data(), "labelid", null));
        long cover = Long.parseLong(string(c.data(), "coverid", "0"));
        if (!label.items.contains(cover)) {
            throw new SapiError("LAB-1013", "The cover is not an item of the label");
        }
        label.coverId = cover;
        data.addChange("label", 'U', label.id, labelAudience(label));
        return reply(labelJson(label, a, false));
    }

    /** Stops sharing a label: its link no longer works and its members leave it. */
    private JsonObject unshareLabel(Call c, SapiServerData.Account a) {
        SapiServerData.Label label = label(string(c.data(), "labelid", null));
        if (label == null || !label.owner.equals(a.userid)) {
            throw new SapiError("LAB-1001", "Label not found");
        }
        data.addChange("label", 'D', label.id, new LinkedHashSet<String>(label.joined));
        String link = "joinLabelToken=" + label.joinToken + "&";
        data.mediaSets.values().removeIf(set -> set.url != null && set.url.contains(link));
        label.joinToken = null;
        label.setId = 0;
        label.collaborative = false;
        label.joined.clear();
        data.addChange("label", 'U', label.id, labelAudience(label));
        return success();
    }

    private JsonObject joinLabel(Call c, SapiServerData.Account a) {
        for (SapiServerData.Label label : data.labels.values()) {
            if (label.joinToken != null && label.joinToken.equals(c.param("token"))) {
                if (label.owner.equals(a.userid)) {
                    throw new SapiError("LAB-1013", "The user owns the label");
                }
                label.joined.add(a.userid);
                data.addChange("label", 'U', label.id, labelAudience(label));
                return reply(obj("labelid", label.id));
            }
        }
        throw new SapiError("LAB-1001", "No label for this link");
    }

    // ------------------------------------------------------------------------------------ family

    private JsonObject familyJson(SapiServerData.Family family) {
        JsonObject json = obj("id", family.id, "name", family.name);
        JsonArray users = new JsonArray();
        for (String userid : family.members) {
            SapiServerData.Account member = data.accounts.get(userid);
            users.add(obj("userid", userid, "firstname", member.firstname, "lastname", member.lastname,
                    "phonenumber", member.phones.isEmpty() ? "" : String.valueOf(member.phones.get(0).get("phonenumber")),
                    "emailaddress", member.email, "owner", userid.equals(family.members.get(0))));
        }
        json.add("users", users);
        JsonArray invites = new JsonArray();
        for (SapiServerData.Invite invite : family.invites) {
            invites.add(obj("status", invite.status, "email", invite.email, "expiredate", invite.expireDate));
        }
        json.add("invites", invites);
        return json;
    }

    private SapiServerData.Family ownFamily(SapiServerData.Account a) {
        SapiServerData.Family family = data.familyOf(a.userid);
        if (family == null) {
            throw new SapiError("FAM-1002", "The user has no family");
        }
        return family;
    }

    private JsonObject getFamily(SapiServerData.Account a) {
        JsonArray families = new JsonArray();
        SapiServerData.Family family = data.familyOf(a.userid);
        if (family != null) {
            families.add(familyJson(family));
        }
        return reply(obj("families", families));
    }

    private JsonObject saveFamily(Call c, SapiServerData.Account a) {
        JsonObject json = c.data().getAsJsonObject("family");
        SapiServerData.Family family = data.familyOf(a.userid);
        if (family == null) {
            family = new SapiServerData.Family(data.newId());
            family.members.add(a.userid);
            data.families.put(family.id, family);
        }
        family.name = json != null ? string(json, "name", family.name) : family.name;
        return reply(obj("family", familyJson(family)));
    }

    private JsonObject exitFamily(SapiServerData.Account a) {
        SapiServerData.Family family = ownFamily(a);
        if (family.members.get(0).equals(a.userid)) {
            throw new SapiError("FAM-1003", "The owner cannot leave the family");
        }
        leaveFamily(family, a.userid);
        return success();
    }

    private JsonObject deleteFamily(SapiServerData.Account a) {
        SapiServerData.Family family = ownFamily(a);
        if (!family.members.get(0).equals(a.userid)) {
            throw new SapiError("FAM-1004", "Only the owner can delete the family");
        }
        for (Long id : family.items) {
            data.addChange("family", 'D', id, new LinkedHashSet<String>(family.members));
        }
        data.addChange("familystatus", 'D', family.id, new LinkedHashSet<String>(family.members));
        data.families.remove(family.id);
        return success();
    }

    private void leaveFamily(SapiServerData.Family family, String userid) {
        List<Long> theirs = new ArrayList<Long>();
        for (Long id : family.items) {
            SapiServerData.Item item = data.items.get(id);
            if (item != null && item.owner.equals(userid)) {
                theirs.add(id);
            }
        }
        for (Long id : theirs) {
            family.items.remove(id);
            data.addChange("family", 'D', id, new LinkedHashSet<String>(family.members));
        }
        Set<String> leaving = new LinkedHashSet<String>();
        leaving.add(userid);
        for (Long id : family.items) {
            data.addChange("family", 'D', id, leaving);
        }
        data.addChange("familystatus", 'U', family.id, new LinkedHashSet<String>(family.members));
        family.members.remove(userid);
    }

    private JsonObject sendInvites(Call c, SapiServerData.Account a) {
        SapiServerData.Family family = ownFamily(a);
        for (JsonElement invite : array(c.data(), "invites")) {
            String email = string(invite.getAsJsonObject(), "email", null);
            if (email != null) {
                family.invites.removeIf(i -> i.email.equals(email));
                SapiServerData.Invite sent = new SapiServerData.Invite(email, data.now() + 7 * DAY);
                family.invites.add(sent);
                data.outbox.add(new SapiServerData.Mail(email, "mail", a.firstname + " invites you to a family: "
                        + server.getBaseUrl() + "/client-action/family/invite/?token=" + sent.token));
            }
        }
        return reply(obj("invites", familyJson(family).get("invites")));
    }

    private JsonObject removeInvites(Call c, SapiServerData.Account a) {
        SapiServerData.Family family = ownFamily(a);
        Set<String> emails = new LinkedHashSet<String>();
        for (JsonElement invite : array(c.data(), "invites")) {
            emails.add(string(invite.getAsJsonObject(), "email", ""));
        }
        family.invites.removeIf(i -> emails.contains(i.email));
        return reply(obj("invites", familyJson(family).get("invites")));
    }

    private JsonObject acceptInvite(Call c, SapiServerData.Account a) {
        if (data.familyOf(a.userid) != null) {
            throw new SapiError("FAM-1005", "The user already has a family");
        }
        for (SapiServerData.Family family : data.families.values()) {
            for (SapiServerData.Invite invite : family.invites) {
                if (invite.token.equals(c.param("token")) && "P".equals(invite.status)) {
                    if (invite.expireDate < data.now()) {
                        throw new SapiError("FAM-1006", "The invite has expired");
                    }
                    invite.status = "A";
                    family.members.add(a.userid);
                    Set<String> joining = new LinkedHashSet<String>();
                    joining.add(a.userid);
                    for (Long id : family.items) {
                        data.addChange("family", 'N', id, joining);
                    }
                    data.addChange("familystatus", 'U', family.id, new LinkedHashSet<String>(family.members));
                    return reply(obj("family", familyJson(family)));
                }
            }
        }
        throw new SapiError("FAM-1006", "No invite for this token");
    }

    private JsonObject removeFamilyUser(Call c, SapiServerData.Account a) {
        SapiServerData.Family family = ownFamily(a);
        String userid = string(c.data(), "userid", null);
        if (!family.members.get(0).equals(a.userid) || userid == null || userid.equals(a.userid)
                || !family.members.contains(userid)) {
            throw new SapiError("FAM-1002", "Cannot remove this user");
        }
        leaveFamily(family, userid);
        return success();
    }

    private JsonObject shareWithFamily(Call c, SapiServerData.Account a, boolean share) {
        SapiServerData.Family family = ownFamily(a);
        for (JsonElement id : array(c.data(), "fdoids")) {
            SapiServerData.Item item = item(id.getAsString());
            if (item == null || item.deleted) {
                continue;
            }
            if (share && item.owner.equals(a.userid) && family.items.add(item.id)) {
                item.postingDate = data.now();
                data.addChange("family", 'N', item.id, new LinkedHashSet<String>(family.members));
            } else if (!share && family.items.contains(item.id)
                    && (item.owner.equals(a.userid) || family.members.get(0).equals(a.userid))) {
                family.items.remove(item.id);
                data.addChange("family", 'D', item.id, new LinkedHashSet<String>(family.members));
            }
        }
        return success();
    }

    private void unpostFromFamilies(SapiServerData.Item item) {
        for (SapiServerData.Family family : data.families.values()) {
            if (family.items.remove(item.id)) {
                data.addChange("family", 'D', item.id, new LinkedHashSet<String>(family.members));
            }
        }
    }

    private JsonObject familyTimeline(Call c, SapiServerData.Account a) {
        List<SapiServerData.Item> items = new ArrayList<SapiServerData.Item>();
        SapiServerData.Family family = data.familyOf(a.userid);
        if (family != null) {
            for (Long id : family.items) {
                SapiServerData.Item item = data.items.get(id);
                if (item != null && !item.deleted) {
                    items.add(item);
                }
            }
        }
        return timeline(c, items);
    }

    // ----------------------------------------------------------------------------------- helpers

    private JsonObject itemJson(SapiServerData.Item item) {
        String url = downloadUrl(item);
        JsonObject json = obj("id", String.valueOf(item.id), "name", item.name, "mediatype", item.mediaType,
                "size", item.size, "creationdate", item.creationDate, "modificationdate", item.modificationDate,
                "date", item.date, "status", item.isComplete() ? "U" : "V", "favorite", item.favorite,
                "shared", isShared(item), "folder", String.valueOf(item.folder), "userid", item.owner,
                "url", url, "etag", String.valueOf(item.size + "-" + item.modificationDate).hashCode());
        if (item.contentType != null) {
            json.addProperty("contenttype", item.contentType);
        }
        if (item.postingDate > 0) {
            json.addProperty("postingdate", item.postingDate);
        }
        if ("picture".equals(item.mediaType) || "video".equals(item.mediaType)) {
            // the stand-in does not scale images: every thumbnail serves the original content
            json.add("thumbnails", arrayOf(obj("size", "176", "url", url, "w", 176, "h", 176),
                    obj("size", "960", "url", url, "w", 960, "h", 960)));
        }
        if ("video".equals(item.mediaType)) {
            json.addProperty("transcodingstatus", item.transcodingStatus);
            if ("T".equals(item.transcodingStatus)) {
                json.addProperty("playbackurl", url);
                json.addProperty("playbackcontenttype", item.contentType);
            }
        }
        if (!item.metadata.isEmpty()) {
            JsonObject metadata = new JsonObject();
            item.metadata.forEach(metadata::addProperty);
            json.add("metadata", metadata);
        }
        json.add("origin", obj("name", item.origin));
        return json;
    }

    private boolean isShared(SapiServerData.Item item) {
        for (SapiServerData.Family family : data.families.values()) {
            if (family.items.contains(item.id)) {
                return true;
            }
        }
        for (SapiServerData.MediaSet set : data.mediaSets.values()) {
            if (set.items.contains(item.id)) {
                return true;
            }
        }
        return false;
    }

    private String downloadUrl(SapiServerData.Item item) {
        return server.getBaseUrl() + "/download/" + item.id + "?key=" + item.key;
    }

    private boolean originMatches(Call c, SapiServerData.Item item) {
        String origins = c.param("origin");
        return origins == null || types(origins).contains(item.origin);
    }

    private static long rootFolder(SapiServerData.Account a) {
        return Math.abs((long) a.userid.hashCode()) + 1;
    }

    private List<SapiServerData.Item> ownItems(SapiServerData.Account a, Set<String> types) {
        List<SapiServerData.Item> result = new ArrayList<SapiServerData.Item>();
        for (SapiServerData.Item item : data.items.values()) {
            if (item.owner.equals(a.userid) && !item.deleted && !item.softDeleted
                    && (types.isEmpty() || types.contains(item.mediaType))) {
                result.add(item);
            }
        }
        return result;
    }

    private SapiServerData.Item item(String id) {
        try {
            return id != null ? data.items.get(Long.valueOf(id)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private SapiServerData.Item ownItem(SapiServerData.Account a, String id) {
        SapiServerData.Item item = item(id);
        if (item == null || item.deleted || !item.owner.equals(a.userid)) {
            throw new SapiError("MED-1000", "Item not found: " + id);
        }
        return item;
    }

    private SapiServerData.Label label(String id) {
        try {
            return id != null ? data.labels.get(Long.valueOf(id)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A part of a multipart form. */
    private static class Part {
        String name;
        String filename;
        byte[] content;
    }

    /** The parts of a multipart form body, by name. */
    private static Map<String, Part> multipart(Call c) {
        Map<String, Part> parts = new LinkedHashMap<String, Part>();
        String contentType = String.valueOf(c.contentType);
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = "--" + contentType.substring(b + "boundary=".length()).replace("\"", "").trim();
        String text = new String(c.body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int headersStart = start + boundary.length() + 2;
            int next = text.indexOf("\r\n" + boundary, headersStart);
            if (next < 0 || text.startsWith("--", start + boundary.length())) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            Part part = new Part();
            for (String header : text.substring(headersStart, headersEnd).split("\r\n")) {
                if (header.toLowerCase().startsWith("content-disposition")) {
                    part.name = attribute(header, "name");
                    part.filename = attribute(header, "filename");
                }
            }
            part.content = new byte[next - headersEnd - 4];
            System.arraycopy(c.body, headersEnd + 4, part.content, 0, part.content.length);
            parts.put(String.valueOf(part.name), part);
            start = next + 2;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        int i = header.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = header.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + name.length() + 3;
        return header.substring(from, header.indexOf('"', from));
    }

    private static Set<String> types(String commaSeparated) {
        Set<String> types = new LinkedHashSet<String>();
        if (commaSeparated != null) {
            for (String type : commaSeparated.split(",")) {
                if (!type.trim().isEmpty()) {
                    types.add(type.trim());
                }
            }
        }
        return types;
    }

    private static Set<String> strings(JsonArray array) {
        Set<String> strings = new LinkedHashSet<String>();
        for (JsonElement e : array) {
            strings.add(e.getAsString());
        }
        return strings;
    }

    private static JsonArray array(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject object, String key, String defaultValue) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : defaultValue;
    }

    private static JsonObject list(String key, String[][] entries) {
        JsonArray array = new JsonArray();
        for (String[] entry : entries) {
            JsonObject e = new JsonObject();
            for (int i = 0; i + 1 < entry.length; i += 2) {
                e.addProperty(entry[i], entry[i + 1]);
            }
            array.add(e);
        }
        return reply(obj(key, array));
    }

    private static JsonObject reply(JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }

    private static JsonObject success() {
        return reply(obj("success", "true"));
    }

    /** A JSON object of key/value pairs. */
    static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof JsonElement) {
                object.add(key, (JsonElement) value);
            } else if (value instanceof Number) {
                object.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                object.addProperty(key, (Boolean) value);
            } else if (value != null) {
                object.addProperty(key, value.toString());
            }
        }
        return object;
    }

    private static JsonArray arrayOf(JsonElement... elements) {
        JsonArray array = new JsonArray();
        for (JsonElement e : elements) {
            array.add(e);
        }
        return array;
    }
}
