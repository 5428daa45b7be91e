package com.evlalor.cashew.forms;

import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import host.Host;

/**
 * A rider badge typed in by hand while the Rider field is blank, then one scanned into it: the
 * scanner's flash, autofocus and formats (a QR code is not read while its format is off).
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @Test
    public void scansAndTypesIntoAField() throws Exception {
        Host h = Forms.open();
        try {
            h.menu("Add");
            h.tap("form_intro_start");
            h.tap("Rider/scan_button");
            h.tap("Type the value"); // the select is still on its blank entry
            h.type("field", "R-003");
            h.tap("OK");
            assertTrue(h.screen().contains("Rider *\nspinner (spinner): Chloe Dubois North\n"));

            h.tap("Rider/scan_button");
            h.tap("Scan a code");
            h.menu("Flash off");
            h.menu("Auto focus on");
            assertTrue(h.screen().contains("menu: Flash on | Auto focus off | Formats"));
            toggleQrCode(h);
            File badge = qr("R-002");
            h.scan(badge);
            assertTrue(h.screen().startsWith("== ScannerActivity"));
            toggleQrCode(h);
            h.scan(badge);
            assertTrue(h.screen().contains("Rider *\nspinner (spinner): Bruno Costa South\n"));
        } finally {
            h.stop();
        }
    }

    /** Turns the QR code format off or on again in the scanner's Formats list. */
    private static void toggleQrCode(Host h) {
        h.menu("Formats");
        h.tap("QR_CODE");
        h.tap("OK");
    }

    private static File qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            }
        }
        File file = File.createTempFile("badge", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }
}
