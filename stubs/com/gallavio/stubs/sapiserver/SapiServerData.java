/*
 * STAND-IN for the app's cloud server (SAPI): the in-memory data of the stand-in server in
 * SapiServer. Nothing is persisted; it lives as long as the server object.
 */
package com.gallavio.stubs.sapiserver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * What the stand-in server stores: accounts, media items with their content, labels, families,
 * media sets and the log of changes the profile/changes call answers from.
 */
class SapiServerData {

    /** Size of the free plan, the only plan an account can have. */
    static final long FREE_PLAN_QUOTA = 5L * 1024 * 1024 * 1024;

    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<String, Account> sessions = new LinkedHashMap<String, Account>();
    final Map<String, Account> validationKeys = new LinkedHashMap<String, Account>();
    final Map<Long, Item> items = new LinkedHashMap<Long, Item>();
    final Map<Long, Label> labels = new LinkedHashMap<Long, Label>();
    final Map<Long, Family> families = new LinkedHashMap<Long, Family>();
    final Map<Long, MediaSet> mediaSets = new LinkedHashMap<Long, MediaSet>();
    final List<Change> changes = new ArrayList<Change>();
    /** The mail the server has sent (invitations, shares), oldest first. */
    final List<Mail> outbox = new ArrayList<Mail>();
    /** The external service connections of each user, by service name. */
    final Map<String, Map<String, SapiServiceCalls.Connection>> connections =
            new LinkedHashMap<String, Map<String, SapiServiceCalls.Connection>>();

    private long nextId = 1000;
    private long lastTime;

    synchronized long newId() {
        return ++nextId;
    }

    /** A time after every time given before, so that changes and anchors are ordered. */
    synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Records a change of an item or label ("N", "U" or "D") seen by the given users. */
    void addChange(String type, char op, long id, Set<String> audience) {
        changes.add(new Change(now(), type, op, id, new LinkedHashSet<String>(audience)));
    }

    /** The family the user belongs to, or null. */
    Family familyOf(String userid) {
        for (Family family : families.values()) {
            if (family.members.contains(userid)) {
                return family;
            }
        }
        return null;
    }

    /** True when the user may see the item: it is theirs, posted to their family or in a label they joined. */
    boolean canSee(Account account, Item item) {
        if (item == null || item.deleted) {
            return false;
        }
        if (item.owner.equals(account.userid)) {
            return true;
        }
        Family family = familyOf(account.userid);
        if (family != null && family.items.contains(item.id)) {
            return true;
        }
        for (Label label : labels.values()) {
            if (label.joined.contains(account.userid) && label.items.contains(item.id)) {
                return true;
            }
        }
        return false;
    }

    /** The users that see a change of the item: its owner and the members of the families it is posted to. */
    Set<String> audienceOf(Item item) {
        Set<String> audience = new LinkedHashSet<String>();
        audience.add(item.owner);
        return audience;
    }

    long usedSpace(String userid, boolean softDeletedOnly) {
        long used = 0;
        for (Item item : items.values()) {
            if (item.owner.equals(userid) && !item.deleted && (!softDeletedOnly || item.softDeleted)) {
                used += item.size;
            }
        }
        return used;
    }

    /** A user account. */
    static class Account {
        final String userid;
        String password;
        String firstname = "";
        String lastname = "";
        String email = "";
        final long creationDate;
        final List<Map<String, String>> phones = new ArrayList<Map<String, String>>();
        final Map<String, String> properties = new LinkedHashMap<String, String>();
        final Map<String, String> deviceTokens = new LinkedHashMap<String, String>();
        final Map<String, String> features = new LinkedHashMap<String, String>();
        /** The logs the app sent (client-log). */
        final List<String> clientLogs = new ArrayList<String>();
        byte[] photo;

        Account(String userid, String password, long creationDate) {
            this.userid = userid;
            this.password = password;
            this.creationDate = creationDate;
            features.put("facerecognition", "ACTIVATABLE");
            features.put("montages", "ACTIVATABLE");
        }
    }

    /** A media item: metadata, the content received so far, and the secret its URLs carry. */
    static class Item {
        final long id;
        final String owner;
        final String mediaType;
        final String key = newToken();
        String name;
        long size;
        String contentType;
        long creationDate;
        long modificationDate;
        long date;
        long postingDate;
        long folder;
        boolean favorite;
        boolean softDeleted;
        boolean deleted;
        String transcodingStatus;
        String origin = "omh";
        /** What the server reads from the content, e.g. the tags of a track. */
        final Map<String, String> metadata = new LinkedHashMap<String, String>();
        final ByteArrayOutputStream content = new ByteArrayOutputStream();

        Item(long id, String owner, String mediaType) {
            this.id = id;
            this.owner = owner;
            this.mediaType = mediaType;
        }

        boolean isComplete() {
            return content.size() >= size;
        }
    }

    /** A label (album) of items, which its owner can share through a join link. */
    static class Label {
        final long id;
        final String owner;
        String name;
        String origin = "omh";
        final List<Long> items = new ArrayList<Long>();
        final Set<String> joined = new LinkedHashSet<String>();
        boolean collaborative;
        long coverId;
        long date;
        String joinToken;
        /** The media set of the label's link while it is shared, else 0. */
        long setId;

        Label(long id, String owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    /** A family: its members (the first is the owner), pending invites and the items posted to it. */
    static class Family {
        final long id;
        String name;
        final List<String> members = new ArrayList<String>();
        final List<Invite> invites = new ArrayList<Invite>();
        final Set<Long> items = new LinkedHashSet<Long>();

        Family(long id) {
            this.id = id;
        }
    }

    /** An invitation to a family, accepted with its token. */
    static class Invite {
        final String email;
        final String token = newToken();
        final long expireDate;
        String status = "P";

        Invite(String email, long expireDate) {
            this.email = email;
            this.expireDate = expireDate;
        }
    }

    /** A shared set of items (a link's landing page). */
    static class MediaSet {
        final long id;
        final String owner;
        final List<Long> items = new ArrayList<Long>();
        String description;
        String url;

        MediaSet(long id, String owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    /** One change of an item ("picture", "family", ...) or label ("label"). */
    static class Change {
        final long time;
        final String type;
        final char op;
        final long id;
        final Set<String> audience;

        Change(long time, String type, char op, long id, Set<String> audience) {
            this.time = time;
            this.type = type;
            this.op = op;
            this.id = id;
            this.audience = audience;
        }
    }

    /** A message the server sent: to whom, through which service, and its text. */
    static class Mail {
        final String to;
        final String service;
        final String text;

        Mail(String to, String service, String text) {
            this.to = to;
            this.service = service;
            this.text = text;
        }
    }
}
