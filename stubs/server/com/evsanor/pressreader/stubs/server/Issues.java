// Server replacement (stubs/): issue files read, drawn as placeholder pages and packed as the app fetches them.
package com.evsanor.pressreader.stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Server replacement (stubs/): reads an issue file of stubs/server/data/issues/CID/yyyyMMdd.txt
 * ("= page name|section" lines, then one "headline|paragraph|..." line per article) and draws its
 * pages and the country flags as plain placeholder images.
 */
final class Issues {

    static final int W = 1000, H = 1400, TOP = 150;

    /** One page: name, section and its articles (headline first, then paragraphs). */
    static final class Page {
        String name, section;
        final List<String[]> articles = new ArrayList<>();
    }

    private Issues() {
    }

    static List<Page> pages(File issue) throws IOException {
        List<Page> pages = new ArrayList<>();
        for (String line : Files.readAllLines(issue.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("= ")) {
                Page p = new Page();
                String[] s = line.substring(2).split("\\|");
                p.name = s[0];
                p.section = s.length > 1 ? s[1] : "";
                pages.add(p);
            } else if (!line.isEmpty() && !pages.isEmpty()) {
                pages.get(pages.size() - 1).articles.add(line.split("\\|"));
            }
        }
        return pages;
    }

    /** Article i of n on a page: x, y, w, h in page units; its headline takes the top 60. */
    static int[] rect(int i, int n) {
        int h = (H - TOP - 30) / Math.max(n, 1);
        return new int[]{50, TOP + i * h, W - 100, h - 20};
    }

    /** Page number (from 1) drawn at the given width: masthead in the title's colour, grey articles. */
    static BufferedImage draw(String colour, Page page, int width) {
        int height = width * H / W;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(Integer.parseInt(colour, 16)));
        g.fillRect(0, 0, width, (TOP - 30) * width / W);
        for (int i = 0; i < page.articles.size(); i++) {
            int[] r = rect(i, page.articles.size());
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(r[0] * width / W, r[1] * width / W, r[2] * width / W, r[3] * width / W);
            g.setColor(Color.DARK_GRAY);
            g.fillRect(r[0] * width / W, r[1] * width / W, r[2] * width / W, 60 * width / W);
        }
        g.dispose();
        return img;
    }

    static byte[] page(String cid, File issue, int number, int width) throws IOException {
        List<Page> pages = pages(issue);
        return png(draw(StubServer.TITLES.get(cid)[13], pages.get(Math.min(number, pages.size()) - 1), width));
    }

    static java.util.UUID aid(String issueId, int page, int i) {
        return java.util.UUID.nameUUIDFromBytes((issueId + "/" + page + "/" + i).getBytes(StandardCharsets.UTF_8));
    }

    /** The article (headline, paragraphs) of an issue with that id, or null. */
    static String[] article(String issueId, String aid) throws IOException {
        File f = StubServer.issueFile(issueId);
        List<Page> pages = f == null ? new ArrayList<>() : pages(f);
        for (int n = 1; n <= pages.size(); n++) {
            for (int i = 0; i < pages.get(n - 1).articles.size(); i++) {
                if (aid(issueId, n, i).toString().equalsIgnoreCase(aid)) {
                    return pages.get(n - 1).articles.get(i);
                }
            }
        }
        return null;
    }

    /** The files of an issue: layout (layout.xml and article texts), pages, zooms (200 x 200 tiles) or index (words of the headlines). */
    static byte[] zip(String issueId, String part) throws IOException {
        String cid = issueId.substring(0, 4), date = issueId.substring(4, 12);
        String[] title = StubServer.TITLES.get(cid);
        List<Page> pages = pages(StubServer.issueFile(issueId));
        Map<String, byte[]> files = new TreeMap<>();
        StringBuilder xml = new StringBuilder("<issue ID=\"" + issueId + "\" title=\"" + StubServer.esc(title[1])
                + "\" language=\"" + title[4] + "\" date=\"" + date.substring(6) + "/" + date.substring(4, 6) + "/"
                + date.substring(0, 4) + "\" version=\"1\">");
        for (int n = 1; n <= pages.size(); n++) {
            Page page = pages.get(n - 1);
            BufferedImage img = part.equals("zooms") ? draw(title[13], page, W) : null;
            if (part.equals("pages")) {
                files.put("p" + n + ".png", png(draw(title[13], page, W / 2)));
            }
            for (int y = 0; part.equals("zooms") && y < H; y += 200) {
                for (int x = 0; x < W; x += 200) {
                    int r = Math.min(x + 200, W), b = Math.min(y + 200, H);
                    files.put("p" + n + "_l" + x + "_t" + y + "_r" + r + "_b" + b + ".png", png(img.getSubimage(x, y, r - x, b - y)));
                }
            }
            xml.append("<page number=\"").append(n).append("\" name=\"").append(StubServer.esc(page.name))
                    .append("\" section=\"").append(StubServer.esc(page.section)).append("\" rect=\"0 0 ").append(W).append(' ')
                    .append(H).append("\" zoom_scales=\"100\">");
            StringBuilder words = new StringBuilder("<words>");
            for (int i = 0; i < page.articles.size(); i++) {
                String[] a = page.articles.get(i);
                int[] r = rect(i, page.articles.size());
                String file = "a" + n + "_" + i + ".txt";
                if (part.equals("layout")) {
                    files.put(file, String.join("\n", java.util.Arrays.copyOfRange(a, 1, a.length)).getBytes(StandardCharsets.UTF_8));
                }
                xml.append("<article AID=\"").append(aid(issueId, n, i)).append("\" region-id=\"r").append(n * 100 + i)
                        .append("\" article-key=\"").append(n * 100 + i).append("\" article-rate=\"0.5\"><title><text>")
                        .append(StubServer.esc(a[0])).append("</text><rect>").append(r[0]).append(' ').append(r[1]).append(' ')
                        .append(r[2]).append(" 60</rect></title><text file=\"").append(file).append("\"/><rect>").append(r[0])
                        .append(' ').append(r[1]).append(' ').append(r[2]).append(' ').append(r[3]).append("</rect></article>");
                String[] ws = a[0].split(" ");
                for (int w = 0; w < ws.length; w++) {
                    words.append("<word text=\"").append(StubServer.esc(ws[w])).append("\"><rect x=\"")
                            .append(r[0] + w * r[2] / ws.length).append("\" y=\"").append(r[1]).append("\" w=\"")
                            .append(r[2] / ws.length).append("\" h=\"60\"/></word>");
                }
            }
            xml.append("</page>");
            if (part.equals("index")) {
                files.put(issueId + "_p" + n + ".words.xml", words.append("</words>").toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        if (part.equals("layout")) {
            files.put("layout.xml", xml.append("</issue>").toString().getBytes(StandardCharsets.UTF_8));
        }
        return StubServer.zip(files);
    }

    /**
     * The licence document of a delivered issue: its file URLs and pages, expiring with the account's
     * subscription or trial while one runs; an issue had otherwise (free title, credit, purchase) has no expiry.
     */
    static String license(String issueId, StubServer.Account acc) throws IOException {
        String base = StubServer.base() + "issue/" + issueId + "/";
        List<Page> pages = pages(StubServer.issueFile(issueId));
        long until = acc.subscribed() ? Math.max(acc.paidUntil, acc.trialUntil) : 0;
        StringBuilder r = new StringBuilder("<ActivationResponse xmlns=\"http://tempuri.org/\"><EncryptionType>0</EncryptionType>"
                + (until > 0 ? "<ExpirationDate>" + new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                .format(new java.util.Date(until)) + "</ExpirationDate>" : "") + "<LayoutVersion>1</LayoutVersion>");
        String[][] urls = {{"SmartLayoutUrls", "layout"}, {"ThumbnailUrlsByWidth", "pages"}, {"ZoomUrls", "zooms"}, {"WordIndexUrls", "index"}};
        for (String[] u : urls) {
            r.append('<').append(u[0]).append("><Url>").append(base).append(u[1]).append(".zip</Url></").append(u[0]).append('>');
        }
        r.append("<DocumentInfo><IsRightToLeft>").append("1".equals(StubServer.TITLES.get(issueId.substring(0, 4))[12])).append("</IsRightToLeft><Pages>");
        for (int n = 1; n <= pages.size(); n++) {
            r.append("<Page PageNumber=\"").append(n).append("\" PageName=\"").append(StubServer.esc(pages.get(n - 1).name))
                    .append("\" Section=\"").append(StubServer.esc(pages.get(n - 1).section)).append("\" W=\"").append(W)
                    .append("\" H=\"").append(H).append("\" ZoomScales=\"100\"/>");
        }
        return r.append("</Pages></DocumentInfo></ActivationResponse>").toString();
    }

    /** Latest news: the articles of the latest issue of each main title, a channel for each section. */
    static String rss() throws IOException {
        String base = StubServer.base();
        Map<String, StringBuilder> channels = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, String[]> e : StubServer.latestIssues().entrySet()) {
            String[] t = e.getValue();
            String d = e.getKey().substring(4);
            for (Page page : pages(StubServer.issueFile(e.getKey()))) {
                StringBuilder r = channels.computeIfAbsent(page.section, s -> new StringBuilder("<channel>" + StubServer.el("title", s)));
                for (String[] a : page.articles) {
                    r.append("<item>").append(StubServer.el("title", a[0])).append(StubServer.el("creator", t[1]))
                            .append(StubServer.el("category", page.section)).append(StubServer.el("country", t[7]))
                            .append(StubServer.el("pubDate", new java.text.SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", java.util.Locale.US)
                                    .format(StubServer.parse("yyyyMMdd", d))))
                            .append(StubServer.el("thumbnailUrl", base + "rss/" + StubServer.day(d).replace('-', '/') + "/" + t[0] + ".png"))
                            .append(StubServer.el("description", a.length > 1 ? a[1] : ""))
                            .append(StubServer.el("story_content", String.join(" ", java.util.Arrays.copyOfRange(a, 1, a.length))))
                            .append("</item>");
                }
            }
        }
        StringBuilder rss = new StringBuilder("<rss>");
        for (StringBuilder channel : channels.values()) {
            rss.append(channel).append("</channel>");
        }
        return rss.append("</rss>").toString();
    }

    /** A flag of three bands in colours taken from the ISO code. */
    static byte[] flag(String iso) throws IOException {
        BufferedImage img = new BufferedImage(32, 21, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int h = iso.hashCode();
        for (int i = 0; i < 3; i++) {
            g.setColor(new Color(h * (i + 7) & 0xffffff));
            g.fillRect(0, i * 7, 32, 7);
        }
        g.dispose();
        return png(img);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
