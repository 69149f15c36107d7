/*
 * Makes the stand-in for the publisher's certificate, certificat.aveapp (read by
 * com.ralvavan.dp.connection.parser.CertificateParser and ConnectionHelper.DataHelper.initWithPath),
 * which can't be had here. It points the core, media and Kyashu URLs at the kiosk server stand-in
 * on this machine (stubs/server), names com.avecomics.darkjujuapp as its application and grants no
 * licence (it has no <licence> element), so the demo check stays in force.
 *
 * Format: plain XML; every value is Base64 of the value's UTF-8 bytes, NUL-padded to a multiple of
 * 16 and AES-256/ECB/NoPadding encrypted with the key DataHelper uses (its COMMON constant, copied
 * into 32 zero bytes).
 *
 * Usage: java stubs/MakeCertificate.java <out file> [port] [serverKey]
 * (or stubs/make-certificate.sh, which writes the file into src/main/resources).
 */

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class MakeCertificate {

    /** DataHelper.COMMON, the key the code decrypts certificate values with. */
    private static final String COMMON = "COMMON_KEY_PLACEHOLDER";

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java MakeCertificate.java <out file> [port] [serverKey]");
            System.exit(2);
        }
        Path out = Paths.get(args[0]);
        String port = args.length > 1 ? args[1] : "8765";
        String serverKey = args.length > 2 ? args[2] : "kiosk-stand-in";
        String base = "http://127.0.0.1:" + port;

        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<!-- Stand-in certificate for the kiosk server stand-in at ").append(base)
                .append(" (made by stubs/make-certificate.sh; values are encoded as DataHelper reads them). -->\n");
        xml.append("<certificate>\n");
        element(xml, 1, "portal", "");
        element(xml, 1, "accessCoreUrl", base + "/applicationController.php");
        element(xml, 1, "accessMediaUrl", base + "/media/");
        element(xml, 1, "kyashuMediaUrl", base + "/kyashu?service=KS-Stand-in");
        element(xml, 1, "accessMode", "public");
        element(xml, 1, "accessPortalUrl", base + "/");
        element(xml, 1, "applicationKey", "darkjuju-app");
        element(xml, 1, "serverKey", serverKey);
        xml.append("    <application>\n");
        element(xml, 2, "bundleId", "com.avecomics.darkjujuapp");
        element(xml, 2, "iconUrl", base + "/media/images/app-icon.png");
        element(xml, 2, "name", "Dark Juju");
        xml.append("    </application>\n");
        xml.append("</certificate>\n");

        if (out.getParent() != null) {
            Files.createDirectories(out.getParent());
        }
        Files.write(out, xml.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("wrote " + out + " for " + base);
    }

    private static void element(StringBuilder xml, int depth, String name, String value) throws Exception {
        xml.append("    ".repeat(depth)).append('<').append(name).append('>')
                .append(encode(value)).append("</").append(name).append(">\n");
    }

    /** Base64(AES-256/ECB/NoPadding(value NUL-padded to 16 bytes)); "" for an empty value. */
    static String encode(String value) throws Exception {
        byte[] plain = value.getBytes(StandardCharsets.UTF_8);
        if (plain.length == 0) {
            return "";
        }
        byte[] padded = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
        byte[] key = Arrays.copyOf(COMMON.getBytes(StandardCharsets.US_ASCII), 32);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(padded));
    }
}
