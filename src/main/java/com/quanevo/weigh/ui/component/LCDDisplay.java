/*
 * Shows a weight as large text in a resizable JavaFX region, using a seven-segment font when one
 * is available. A static initializer tries once per class load to register a font bundled on the
 * classpath and records its family. Every font request then uses that family, or else falls back
 * through named segment fonts and finally a monospaced system font. The text is re-centred
 * whenever the region's size or the text's own bounds change, so the setters need no extra layout
 * call.
 */
package com.quanevo.weigh.ui.component;

import com.quanevo.weigh.util.AppConstants;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.VPos;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LCDDisplay extends Region {

    private static final Logger log = LoggerFactory.getLogger(LCDDisplay.class);

    // 打包进 classpath 的 7 段 LCD 字体资源路径。
    // PACKED 表示该字体系随应用分发。
    private static final String PACKED_FONT_PATH = "/fonts/DSEG7Classic-Bold.ttf";

    // 加载成功后记录已注册的字体族名，供 getLCDFont 取用；为 null 表示字体未加载成功、走回退路径。
    private static String packedFontFamily = null;

    private final Text text = new Text("0.000");

    static {
        loadPackedFont();
    }

    /**
     * 从 classpath 加载打包的 7 段 LCD 字体并注册到 JavaFX。
     * 加载到的字体族名记入 {@link #packedFontFamily}，未加载则保持 null（兜底走系统回退）。
     */
    private static void loadPackedFont() {
        try (InputStream is = LCDDisplay.class.getResourceAsStream(PACKED_FONT_PATH)) {
            if (is != null) {
                // The size here only serves registration; getLCDFont asks for the family again at
                // the size it needs.
                Font loaded = Font.loadFont(is, 14);
                if (loaded != null) {
                    packedFontFamily = loaded.getFamily();
                    log.info("已加载打包 LCD 字体: {}", packedFontFamily);
                }
            }
        } catch (Exception e) {
            log.warn("加载打包 LCD 字体失败，将使用系统回退字体", e);
        }
        if (packedFontFamily == null) {
            log.info("使用系统回退字体作为 LCD 字体");
        }
    }

    public LCDDisplay() {
        text.setFont(getLCDFont(AppConstants.DEFAULT_FONT_SIZE));
        text.setFill(Color.web(AppConstants.DEFAULT_FONT_COLOR));
        text.setTextOrigin(VPos.CENTER);
        getChildren().add(text);

        // 组件尺寸变化时重新居中
        widthProperty().addListener((obs, old, val) -> centerText());
        heightProperty().addListener((obs, old, val) -> centerText());
        // Listening to the text bounds re-centres after value or font changes, which alter the
        // text width without resizing the region.
        text.layoutBoundsProperty().addListener((obs, old, val) -> centerText());
    }

    private Font getLCDFont(double size) {
        // 初始化块已将打包字体加载并记入 packedFontFamily；存在则直接按族名取字号，
        // null 则走 .ttf 未加载成功的兜底路径。
        if (packedFontFamily != null) {
            return Font.font(packedFontFamily, size);
        }
        // 兜底：候选族名；Font.font(...) 未命中时不抛异常而是退回默认字体，
        // 故判定"加载命中"须同时排除返回默认字体本身。
        for (String candidate : new String[]{
                "DSEG7 Classic",       // 7 段数字
                "DSEG14 Classic",      // 14 段变种（7 段不可用时兜底）
        }) {
            Font f = Font.font(candidate, size);
            if (f != null && !Font.getDefault().getFamily().equals(f.getFamily())) {
                return f;
            }
        }
        // 等宽兜底：依次尝试 Menlo、Consolas，最后退回 Monospaced。
        return Font.font(Font.getFamilies().contains("Menlo") ? "Menlo"
                : (Font.getFamilies().contains("Consolas") ? "Consolas" : "Monospaced"), size);
    }

    private void centerText() {
        double w = getWidth();
        double h = getHeight();
        double tw = text.getLayoutBounds().getWidth();
        // For example, width 300 and text width 120 give x 90; text wider than the region gets a
        // negative x and overflows evenly on both sides.
        text.setX((w - tw) / 2);
        // With the text origin at vertical centre, y at half the height centres the text. For
        // example, h 200 gives y 100 whatever the text height.
        text.setY(h / 2);
    }

    public void setValue(double weight) {
        // Always three decimals, for example 12.5 becomes 12.500.
        text.setText(String.format("%.3f", weight));
    }

    public void setValue(String value) {
        text.setText(value);
    }

    public void setFontColor(String color) {
        text.setFill(Color.web(color));
    }

    public void setFontSize(int size) {
        // Resolves the font again at the new size, following the same fallback order as the
        // constructor.
        text.setFont(getLCDFont(size));
    }

    /** 返回本类已注册的字体族名（打包加载成功时）。 */
    List<String> loadedFontFamilies() {
        // Holds at most one family and is empty when the bundled font did not load.
        List<String> families = new ArrayList<>();
        if (packedFontFamily != null) {
            families.add(packedFontFamily);
        }
        return families;
    }
}
