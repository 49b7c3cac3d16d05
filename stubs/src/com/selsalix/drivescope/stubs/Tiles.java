/*
 * Stands in for the OpenStreetMap tile server (tile.openstreetmap.org) that the page's map asks
 * TileCache for. Rendering map tiles is out of reach here, so every /{z}/{x}/{y}.png gets a plain
 * 256 px square in one of two greys, alternating like a chessboard so the tile grid shows.
 */
package com.selsalix.drivescope.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Tiles implements Stubs.Handler {
    static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");

    @Override public void handle(HttpExchange x) throws Exception {
        Matcher m = TILE.matcher(x.getRequestURI().getPath());
        if (!m.matches()) { Stubs.reply(x, 404, "text/plain", new byte[0]); return; }
        boolean odd = (Long.parseLong(m.group(2)) + Long.parseLong(m.group(3))) % 2 == 1;
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        int rgb = (odd ? new Color(0xC9D1DB) : new Color(0xDDE3EA)).getRGB();
        for (int y = 0; y < 256; y++) for (int i = 0; i < 256; i++) img.setRGB(i, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        Stubs.reply(x, 200, "image/png", out.toByteArray());
    }
}
