package stubs.backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Part of the backend stand-in: the image addresses (item images, icons, photos, sliders …).
 * A file that the app uploaded is served back; any other name gets a small picture of one
 * opaque colour that follows the name, so that two pictures differ.
 */
final class FileRoutes {
    private FileRoutes() {
    }

    static final String[] IMAGE_ROUTES = {
            "item_image", "app_icon", "user_photo", "comp_icon", "comp_icon_cta", "comp_icon_maps",
            "comp_background", "app_slider", "reference", "reference_jgjk", "server_storage_form", "app_driver_icon",
    };

    static void register(StubServer server) {
        for (String name : IMAGE_ROUTES) {
            server.route(name, call -> {
                byte[] stored = call.store.file(call.arg(0));
                return stored != null ? stored : blank(call.arg(0));
            });
        }
    }

    static byte[] blank(String name) throws IOException {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16; i++) {
            image.setRGB(i % 4, i / 4, name.hashCode() & 0xFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
