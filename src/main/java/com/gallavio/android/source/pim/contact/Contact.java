/*
 * Holds a contact in public fields and converts it to and from vCard text. toVCard writes
 * CRLF-terminated lines and runs free-text values through escape; fromVCard unfolds continuation
 * lines, splits each line at its first colon and unescapes the values. An address value stays in
 * structured ADR form in both directions, so its parts are escaped by whoever builds it and read
 * back with splitUnescaped. While parsing, the phone, e-mail and address types are reduced to the
 * four constants, with OTHER when none is recognized.
 */
package com.gallavio.android.source.pim.contact;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the address book, as exchanged with the server in vCard 2.1 form. Phones, e-mails
 * and addresses carry their vCard type (HOME, WORK, CELL, OTHER); an address value is the
 * vCard ADR value (";"-separated parts).
 */
public class Contact {

    /**
     * These four values are the only types typeOf accepts from a parsed vCard.
     */
    public static final String HOME = "HOME";
    public static final String WORK = "WORK";
    public static final String CELL = "CELL";
    public static final String OTHER = "OTHER";

    /** A typed value of a contact: a phone number, an e-mail or an address. */
    public static class Field {
        public final String type;
        public final String value;

        public Field(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    public String familyName;
    public String givenName;
    public String displayName;
    public String organization;
    public String title;
    public String note;
    /**
     * The lists are final and never null; their order is the order of the written lines.
     */
    public final List<Field> phones = new ArrayList<Field>();
    public final List<Field> emails = new ArrayList<Field>();
    public final List<Field> addresses = new ArrayList<Field>();

    /**
     * Returns the contact as a vCard 2.1 text.
     */
    public String toVCard() {
        StringBuilder sb = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
        // The N line is always written because escape turns null into "", e.g. familyName "Rossi"
        // with givenName null gives "N:Rossi;;;;".
        sb.append("N:").append(escape(familyName)).append(';').append(escape(givenName)).append(";;;\r\n");
        appendLine(sb, "FN", displayName);
        for (Field phone : phones) {
            // The type goes unescaped into the parameter, and appendLine escapes the value and
            // skips it when empty.
            appendLine(sb, "TEL;" + phone.type, phone.value);
        }
        for (Field email : emails) {
            appendLine(sb, "EMAIL;INTERNET;" + email.type, email.value);
        }
        // Unlike appendLine, an address line is written even when its value is empty, and the
        // value is not escaped here.
        for (Field address : addresses) {
            // The ADR value keeps its ';' separators
            sb.append("ADR;").append(address.type).append(':').append(address.value).append("\r\n");
        }
        appendLine(sb, "ORG", organization);
        appendLine(sb, "TITLE", title);
        appendLine(sb, "NOTE", note);
        return sb.append("END:VCARD\r\n").toString();
    }

    /**
     * Parses a vCard (2.1 or 3.0) text. Properties this class does not keep are skipped.
     */
    public static Contact fromVCard(String vcard) {
        Contact contact = new Contact();
        // Unfold continuation lines first
        String unfolded = vcard.replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "");
        for (String line : unfolded.split("\n")) {
            int colon = line.indexOf(':');
            // Skips lines with no colon and lines whose name would be empty.
            if (colon <= 0) {
                continue;
            }
            // Only the name and its parameters are upper-cased; the value keeps its case.
            String[] params = line.substring(0, colon).toUpperCase().split(";");
            String value = line.substring(colon + 1);
            String name = params[0];
            if ("N".equals(name)) {
                String[] parts = splitUnescaped(value);
                // "Rossi;Mario;;;" gives family "Rossi" and given "Mario"; an empty value splits
                // to [""], so familyName becomes "" rather than null.
                contact.familyName = parts.length > 0 ? unescape(parts[0]) : null;
                contact.givenName = parts.length > 1 ? unescape(parts[1]) : null;
            } else if ("FN".equals(name)) {
                contact.displayName = unescape(value);
            } else if ("TEL".equals(name)) {
                contact.phones.add(new Field(typeOf(params, OTHER), unescape(value)));
            } else if ("EMAIL".equals(name)) {
                contact.emails.add(new Field(typeOf(params, OTHER), unescape(value)));
            } else if ("ADR".equals(name)) {
                // The ADR value is kept escaped so that an escaped ';' inside a part does not
                // split it before ContactManager reads the parts.
                contact.addresses.add(new Field(typeOf(params, OTHER), value));
            } else if ("ORG".equals(name)) {
                // Only the first ORG unit is kept; splitUnescaped always returns at least one
                // element, even for an empty value.
                contact.organization = unescape(splitUnescaped(value)[0]);
            } else if ("TITLE".equals(name)) {
                contact.title = unescape(value);
            } else if ("NOTE".equals(name)) {
                contact.note = unescape(value);
            }
        }
        return contact;
    }

    /**
     * Scans the parameters after the name, accepting both "TYPE=HOME" and bare "HOME", and the
     * last recognized one wins, e.g. "TEL;TYPE=WORK;CELL" gives CELL; a comma list such as
     * "TYPE=WORK,VOICE" matches nothing and yields the default.
     */
    private static String typeOf(String[] params, String defaultType) {
        String type = null;
        for (int i = 1; i < params.length; i++) {
            String p = params[i].startsWith("TYPE=") ? params[i].substring(5) : params[i];
            if (HOME.equals(p) || WORK.equals(p) || CELL.equals(p) || OTHER.equals(p)) {
                type = p;
            }
        }
        return type != null ? type : defaultType;
    }

    private static void appendLine(StringBuilder sb, String property, String value) {
        // Null or empty values produce no line, so FN, ORG, TITLE and NOTE appear only when set.
        if (value != null && value.length() > 0) {
            sb.append(property).append(':').append(escape(value)).append("\r\n");
        }
    }

    /** Splits a structured value on the ';' that are not escaped. */
    static String[] splitUnescaped(String value) {
        // The lookbehind skips a ';' preceded by a backslash, and limit -1 keeps trailing empty
        // parts: ";;Via Roma 1;Milano;;;" splits into 7 parts, with "Via Roma 1" at index 2 and
        // "Milano" at index 3.
        return value.split("(?<!\\\\);", -1);
    }

    static String escape(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are doubled first so the backslashes added afterwards are not doubled again,
        // e.g. "a;b" becomes "a\;b"; CRLF is replaced before LF so it becomes a single "\n".
        return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\r\n", "\\n").replace("\n", "\\n");
    }

    static String unescape(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash followed by n or N becomes a newline, and any other escaped character is
            // kept literally; a lone trailing backslash is copied as is.
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                sb.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
