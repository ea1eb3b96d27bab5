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
