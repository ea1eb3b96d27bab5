// Server replacement (stubs/): the requests made while reading (radio, audio, votes, bookmarks, sharing).
package com.evsanor.pressreader.stubs.server;

import static com.evsanor.pressreader.stubs.server.StubServer.el;
import static com.evsanor.pressreader.stubs.server.StubServer.esc;
import static com.evsanor.pressreader.stubs.server.StubServer.text;

import com.evsanor.pressreader.stubs.server.StubServer.Account;

import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server replacement (stubs/): the requests made while reading: radio, article audio, votes,
 * bookmarks and sharing, answered from the issue files and the votes cast since start.
 */
final class Reading {

    /** Article id -> {likes, hates}. */
    static final Map<String, int[]> VOTES = new ConcurrentHashMap<>();

    private Reading() {
    }

    static String answer(String type, Element req, Account acc) throws IOException {
        String base = StubServer.base();
        switch (type) {
            case "get-newspaper-radio": {
                String cid = text(req, "cid"), date = String.valueOf(text(req, "issueDate")).replace("-", "");
                File f = StubServer.issueFile(cid, date);
                if (f == null) {
                    return StubServer.error(301, "Unknown issue");
                }
                List<Issues.Page> pages = Issues.pages(f);
                String id = cid + date;
                StringBuilder p = new StringBuilder(), s = new StringBuilder();
                for (int n = 1; n <= pages.size(); n++) {
                    Issues.Page page = pages.get(n - 1);
                    p.append("<page page-number=\"").append(n).append("\" page-name=\"").append(esc(page.name))
                            .append("\" page-width=\"").append(Issues.W).append("\" page-height=\"").append(Issues.H).append("\"/>");
                    s.append("<section name=\"").append(esc(page.section)).append("\"><articles>");
                    for (int i = 0; i < page.articles.size(); i++) {
                        String aid = Issues.aid(id, n, i).toString();
                        int[] r = Issues.rect(i, page.articles.size()), v = VOTES.getOrDefault(aid, new int[2]);
                        s.append("<article article-id=\"").append(aid).append("\" article-id-long=\"").append(n * 100 + i)
                                .append("\" article-key=\"").append(n * 100 + i).append("\" title=\"").append(esc(page.articles.get(i)[0]))
                                .append("\" article-x=\"").append(r[0]).append("\" article-y=\"").append(r[1])
                                .append("\" article-width=\"").append(r[2]).append("\" article-height=\"").append(r[3])
                                .append("\" article-audio-url=\"").append(esc(base + "audio?issue=" + id + "&article=" + aid))
                                .append("\" picture-url=\"").append(esc(base + "thumb?cid=" + cid + "&date=" + date + "&page=" + n + "&width=300"))
                                .append("\" picture-width=\"300\" picture-height=\"420\" user-vote=\"").append(acc.votes.getOrDefault(aid, 0))
                                .append("\" like-it-votes=\"").append(v[0]).append("\" hate-it-votes=\"").append(v[1])
                                .append("\" page-number=\"").append(n).append("\"/>");
                    }
                    s.append("</articles></section>");
                }
                return "<issue free-play-duration=\"0\" free-articles=\"0\" vote-disabled=\"0\"/>"
                        + el("page-image-url", base + "thumb?cid=" + cid + "&date=" + date + "&width=300")
                        + "<pages>" + p + "</pages><sections>" + s + "</sections>";
            }
            case "get-article-audio-url": {
                String issue = String.valueOf(text(req, "issueid")), aid = text(req, "articleid");
                return el("article-audio-url", Issues.article(issue, aid) == null ? ""
                        : base + "audio?issue=" + issue + "&article=" + aid);
            }
            case "vote": {
                String aid = text(req, "articleid");
                int vote = Integer.signum(Integer.parseInt(text(req, "vote")));
                int[] v = VOTES.computeIfAbsent(aid, k -> new int[2]);
                synchronized (v) {
                    int old = acc.votes.getOrDefault(aid, 0);
                    if (old != 0) {
                        v[old > 0 ? 0 : 1]--;
                    }
                    v[vote > 0 ? 0 : 1]++;
                    acc.votes.put(aid, vote);
                    return el("user-vote", String.valueOf(vote)) + el("like-it-votes", String.valueOf(v[0]))
                            + el("hate-it-votes", String.valueOf(v[1]));
                }
            }
            case "create-bookmark":
                return el("bookmark-link", base + "bookmark?cid=" + text(req, "cid") + "&date=" + text(req, "issue-date")
                        + "&page=" + text(req, "current-page-number") + "&article=" + text(req, "article-id"));
            default: // share: posted for the reader when the provider's token and a message are given
                String message = text(req, "message");
                if (message == null || message.trim().isEmpty()) {
                    return el("result-code", "4") + el("service-provider-error-message", "Empty message");
                }
                return el("result-code", text(req, "access-token") == null || text(req, "access-token").isEmpty() ? "1" : "0");
        }
    }

    /** An article read out as a WAV tone, one beat per word (8 kHz, 8 bit, mono). */
    static byte[] audio(String[] article) {
        int words = String.join(" ", article).split("\\s+").length;
        int n = words * 800;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] header = {0x46464952, 36 + n, 0x45564157, 0x20746d66, 16, 0x10001, 8000, 8000, 0x80001, 0x61746164, n};
        for (int h : header) {
            for (int b = 0; b < 4; b++) {
                out.write(h >>> (8 * b));
            }
        }
        for (int i = 0; i < n; i++) {
            out.write(i % 800 < 500 ? 128 + (int) (40 * Math.sin(i * 0.3)) : 128);
        }
        return out.toByteArray();
    }
}
