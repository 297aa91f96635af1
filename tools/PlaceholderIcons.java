import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Makes the placeholder button images: one solid shape (oval or rectangle) with the word that names
 * what the button does, in black or white, whichever reads better on the colour. No drawn art.
 * Run from the project folder: java -Djava.awt.headless=true tools/PlaceholderIcons.java
 * It writes src/main/res/drawable-xhdpi/NAME.png at 2 px per dp.
 */
public class PlaceholderIcons {

    /** name, shape, colour, size in dp, word ("\n" starts a second line). */
    static final Object[][] ICONS = {
        // camera API 1 and camera2: top bar
        {"camera_home_icon", "rect", 0xFF616161, 40, "Home"},
        {"camera_flash_btn_auto", "oval", 0xFFFFB300, 40, "Flash\nAuto"},
        {"camera_flash_btn_on", "oval", 0xFFFFFFFF, 40, "Flash\nOn"},
        {"camera_flash_btn_off", "oval", 0xFF616161, 40, "Flash\nOff"},
        {"torch_btn", "oval", 0xFFD84315, 40, "Torch"},
        {"ic_asus_camera_frontcam_ic_1_head", "oval", 0xFF00897B, 40, "Normal"},
        {"ic_asus_camera_frontcam_ic_2_head", "oval", 0xFF8E24AA, 40, "Wide"},
        {"ic_dual_lens_one_person", "oval", 0xFF00897B, 40, "Normal"},
        {"ic_dual_lens_three_persons", "oval", 0xFF8E24AA, 40, "Wide"},
        {"ic_dual_lens_single_mountain", "oval", 0xFF6D4C41, 40, "Normal"},
        {"ic_dual_lens_three_mountains", "oval", 0xFF3949AB, 40, "Wide"},
        // camera API 1 and camera2: bottom bar
        {"asus_selfiemaster_ic_viewer", "oval", 0xFF616161, 48, "Gallery"},
        {"asus_selfiemaster_ic_camera_b", "oval", 0xFFFFFFFF, 72, "Shot"},
        {"reverse_camera_icon", "oval", 0xFF1565C0, 48, "Switch"},
        {"reverse_camera_icon_lit", "oval", 0xFF90CAF9, 48, "Switch"},
        {"video_capture_btn", "oval", 0xFFD32F2F, 72, "Record"},
        {"asus_selfiemaster_ic_video_b", "oval", 0xFFD32F2F, 64, "Record"},
        {"video_stop_btn", "rect", 0xFF455A64, 48, "Stop"},
        {"asus_selfiemaster_ic_video_stop_b", "rect", 0xFF455A64, 56, "Stop"},
        {"video_pause_btn", "rect", 0xFFFFA000, 48, "Pause"},
        {"asus_selfiemaster_ic_video_pause_s", "rect", 0xFFFFA000, 40, "Pause"},
        {"video_resume_btn", "rect", 0xFF43A047, 48, "Resume"},
        {"asus_selfiemaster_ic_video_resume_small_reddot_inside", "rect", 0xFF43A047, 40, "Resume"},
        // Beauty Live and the floating widget
        {"beautylive_home_icon", "oval", 0xFF6D4C41, 40, "Home"},
        {"beautylive_back_icon", "oval", 0xFF3949AB, 40, "Back"},
        {"beautylive_more_live_icon", "oval", 0xFF7E57C2, 56, "More"},
        {"asus_selfiemaster_ic_beautylive_settings", "rect", 0xFF546E7A, 40, "Setup"},
        {"asus_selfiemaster_ic_beautylive_mirror", "rect", 0xFF00897B, 40, "Mirror"},
        {"asus_selfiemaster_ic_beautylive_light_on", "oval", 0xFFFFEB3B, 40, "Light"},
        {"asus_selfiemaster_ic_beautylive_light_off", "oval", 0xFF616161, 40, "Light"},
        {"ic_asus_selfiemaster_ic_beautylive_light_on", "oval", 0xFFFFEB3B, 40, "Light"},
        {"ic_asus_selfiemaster_ic_beautylive_light_off", "oval", 0xFF616161, 40, "Light"},
        {"asus_live_floating_button_on", "oval", 0xFFD81B60, 56, "Beauty"},
        {"asus_live_floating_button_off", "oval", 0xFF757575, 56, "Beauty"},
        // mini movie and share: play and pause
        {"mov_asus_micromovie_play_icon", "oval", 0xFF2E7D32, 48, "Play"},
        {"mov_asus_micromovie_press_icon", "rect", 0xFFEF6C00, 48, "Pause"},
    };

    public static void main(String[] args) throws IOException {
        File dir = new File("src/main/res/drawable-xhdpi");
        dir.mkdirs();
        for (Object[] icon : ICONS) {
            ImageIO.write(draw((String) icon[1], (Integer) icon[2], 2 * (Integer) icon[3], (String) icon[4]),
                    "png", new File(dir, icon[0] + ".png"));
        }
    }

    static BufferedImage draw(String shape, int argb, int px, String word) {
        BufferedImage image = new BufferedImage(px, px, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Color fill = new Color(argb, true);
        g.setColor(fill);
        if (shape.equals("oval")) {
            g.fillOval(0, 0, px, px);
        } else {
            g.fillRect(0, 0, px, px);
        }
        g.setColor(luminance(fill) > 0.18 ? Color.BLACK : Color.WHITE);
        String[] lines = word.split("\n");
        // the text block (capital height 0.73 of the font size, lines 0.3 apart) keeps a margin
        // inside the rectangle, or its corners inside the oval
        int size = px / 2;
        double w, h;
        FontMetrics fm;
        do {
            g.setFont(new Font("DejaVu Sans Condensed", Font.BOLD, size--));
            fm = g.getFontMetrics();
            w = widest(fm, lines);
            h = g.getFont().getSize() * (lines.length * 1.03 - 0.3);
        } while (size > 6 && (shape.equals("oval") ? w * w + h * h > 0.8 * px * px : Math.max(w, h) > 0.9 * px));
        int cap = Math.round(g.getFont().getSize() * 0.73f);
        int gap = Math.round(g.getFont().getSize() * 0.3f);
        int y = (px - lines.length * cap - (lines.length - 1) * gap) / 2 + cap;
        for (String line : lines) {
            g.drawString(line, (px - fm.stringWidth(line)) / 2, y);
            y += cap + gap;
        }
        g.dispose();
        return image;
    }

    static int widest(FontMetrics fm, String[] lines) {
        int w = 0;
        for (String line : lines) {
            w = Math.max(w, fm.stringWidth(line));
        }
        return w;
    }

    /** Relative luminance (WCAG); black text is more readable above about 0.18. */
    static double luminance(Color c) {
        double[] rgb = {c.getRed() / 255.0, c.getGreen() / 255.0, c.getBlue() / 255.0};
        for (int i = 0; i < 3; i++) {
            rgb[i] = rgb[i] <= 0.03928 ? rgb[i] / 12.92 : Math.pow((rgb[i] + 0.055) / 1.055, 2.4);
        }
        return 0.2126 * rgb[0] + 0.7152 * rgb[1] + 0.0722 * rgb[2];
    }
}
