// Server replacement (stubs/): accounts, plans, promo codes, cards and the ordering decision.
package com.evsanor.pressreader.stubs.server;

import static com.evsanor.pressreader.stubs.server.StubServer.ACCOUNTS;
import static com.evsanor.pressreader.stubs.server.StubServer.TITLES;
import static com.evsanor.pressreader.stubs.server.StubServer.el;
import static com.evsanor.pressreader.stubs.server.StubServer.esc;
import static com.evsanor.pressreader.stubs.server.StubServer.text;

import com.evsanor.pressreader.stubs.server.StubServer.Account;

import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Server replacement (stubs/): accounts, plans (plans.txt), promo codes (promocodes.txt), cards
 * and the ordering decision of get-issues and of a title subscription.
 */
final class Accounts {

    private static final long MONTH = 30L * 24 * 3600_000;

    private Accounts() {
    }

    static String[] find(String file, String key) throws IOException {
        for (String[] row : StubServer.rows(file)) {
            if (row[0].equalsIgnoreCase(key)) {
                return row;
            }
        }
        return null;
    }

    /** register-account: a promo-code check, or a new account on a plan. */
    static String register(Element req) throws IOException {
        String code = text(req, "promocode");
        if ("1".equals(text(req, "check-promocode"))) {
            String[] p = code == null ? null : find("promocodes.txt", code.trim());
            if (p == null) {
                return "";
            }
            StringBuilder r = new StringBuilder(el("is-promo-code-subscription-free", p[1]));
            if (!p[2].isEmpty()) {
                String[] plan = find("plans.txt", p[2]);
                r.append("<productItem id=\"").append(plan[0]).append("\" name=\"").append(esc(plan[1]))
                        .append("\" type=\"subscription\" price=\"").append(plan[2]).append("\" discount=\"")
                        .append(p[3]).append("\" adjusted-price=\"")
                        .append(String.format(Locale.US, "%.2f", Double.parseDouble(plan[2]) * (100 - Integer.parseInt(p[3])) / 100))
                        .append("\"><cids>");
                for (String cid : p[4].split(",")) {
                    r.append("<item cid=\"").append(cid).append("\"/>");
                }
                r.append("</cids></productItem>");
            }
            return r.toString();
        }
        String name = text(req, "user-name"), password = text(req, "user-password");
        if (name == null || !name.matches("[^@\\s]+@[^@\\s]+\\.[a-z]+") || password == null || password.length() < 4) {
            return el("status", "Invalid e-mail or password");
        }
        if (ACCOUNTS.containsKey(name.toLowerCase(Locale.US))) {
            return el("status", "Account already exists");
        }
        Account acc = new Account();
        acc.name = name;
        acc.password = password;
        String[] plan = find("plans.txt", String.valueOf(text(req, "product-id")));
        if (plan != null || code != null && !code.isEmpty()) {
            String planId = plan == null ? null : plan[0], status = changePlan(acc, planId, code);
            if (!status.startsWith("OK") && !status.equals("credit card required")) {
                return el("status", status);
            }
            if (status.startsWith("credit")) {
                String card = card(req);
                if (card == null) {
                    return el("status", "Invalid credit card");
                }
                acc.card = card;
                changePlan(acc, planId, code);
            }
        }
        ACCOUNTS.put(name.toLowerCase(Locale.US), acc);
        return el("status", "OK");
    }

    /** Moves the account to a plan, or applies a promo code; a paid plan needs a card on file. */
    static String changePlan(Account acc, String planId, String code) throws IOException {
        if (acc.device) {
            return "Please register to subscribe";
        }
        if (code != null && !code.trim().isEmpty()) {
            String[] p = find("promocodes.txt", code.trim());
            if (p == null) {
                return "Unknown promo code";
            }
            if (!"1".equals(p[1])) {
                planId = p[2];
            } else {
                acc.plan = p[2];
                acc.paidUntil = System.currentTimeMillis() + MONTH;
                return "OK: promo code applied";
            }
        }
        String[] plan = planId == null ? null : find("plans.txt", planId);
        if (plan == null) {
            return "Unknown subscription plan";
        }
        if (Double.parseDouble(plan[2]) > 0 && acc.card.isEmpty()) {
            return "credit card required";
        }
        acc.plan = plan[0];
        acc.credits = Integer.parseInt(plan[4]);
        acc.paidUntil = Double.parseDouble(plan[2]) > 0 ? System.currentTimeMillis() + MONTH : 0;
        return "OK";
    }

    static String updateCard(Account acc, Element req) {
        String card = card(req);
        if (card == null) {
            return "Invalid credit card";
        }
        acc.card = card;
        return "OK";
    }

    /** Last four digits of a card number that passes the Luhn check, with a cvv and an expiry in the future. */
    static String card(Element req) {
        String number = String.valueOf(text(req, "credit-card-number")).replaceAll("[\\s-]", "");
        String cvv = String.valueOf(text(req, "credit-card-cvv"));
        int month = Integer.parseInt("0" + String.valueOf(text(req, "credit-card-expiry-month")).replaceAll("\\D", ""));
        int year = Integer.parseInt("0" + String.valueOf(text(req, "credit-card-expiry-year")).replaceAll("\\D", ""));
        java.util.Calendar now = java.util.Calendar.getInstance();
        if (!number.matches("\\d{13,19}") || !cvv.matches("\\d{3,4}")
                || year * 12 + month < now.get(java.util.Calendar.YEAR) * 12 + now.get(java.util.Calendar.MONTH) + 1) {
            return null;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0 ? number.substring(number.length() - 4) : null;
    }

    /**
     * A title subscription (create-order2, then each get-messages, the title's folder read again): the
     * title's latest issue, then each issue after the newest one the account has, is ordered as
     * get-issues orders it, once, when the account has a right to it.
     */
    static void subscription(Account acc, String cid) {
        TreeMap<String, File> dates = StubServer.issues(cid);
        String newest = null;
        for (String date : dates.keySet()) {
            if (acc.issues.contains(cid + date)) {
                newest = date;
            }
        }
        SortedMap<String, File> due = newest != null ? dates.tailMap(newest, false) : dates.isEmpty() ? dates : dates.tailMap(dates.lastKey());
        for (String date : due.keySet()) {
            order(acc, cid, date, false);
        }
    }

    /**
     * get-issues: a right comes from a free title, an issue already delivered, an active
     * subscription or trial, a free credit, or a confirmed purchase with the card on file. A
     * delivered issue waits in the account's delivery queue.
     */
    static String order(Account acc, String cid, String date, boolean confirmed) {
        String[] t = TITLES.get(cid);
        if (t == null || date == null || StubServer.issueFile(cid, date) == null) {
            return "<issue result=\"7\" result-full-description=\"Issue not found\"/>";
        }
        String id = cid + date.replace("-", "");
        boolean right = acc.issues.contains(id) || "1".equals(t[11]) || acc.subscribed();
        if (!right && acc.credits > 0) {
            acc.credits--;
            right = true;
        }
        right |= confirmed && !acc.card.isEmpty();
        if (!right) {
            if (confirmed) {
                return "<issue result=\"7\" request-access-result=\"102\" result-full-description=\"Credit card required\"/>";
            }
            if (acc.device) {
                return "<issue result=\"7\" result-description=\"SubscriptionNotValid\" result-full-description=\"No free issues left\"/>";
            }
            String price = StubServer.issuePrice();
            return "<issue result=\"3\" price=\"" + price + "\" price-formatted=\"$" + price + "\"/>";
        }
        acc.issues.add(id);
        acc.messages.put(StubServer.nextId(), id);
        return "<issue result=\"0\" cid=\"" + cid + "\" issue-id=\"" + id + "\" result-full-description=\"Issue delivered\"/>";
    }
}
