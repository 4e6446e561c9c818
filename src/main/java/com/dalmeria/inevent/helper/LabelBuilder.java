/*
 * Renders a person's badge label to an image file. build turns the Person into ViewData (title,
 * subtitle, extra text and QR contents) using the EventPrinter's field names. It then inflates a
 * layout chosen by the printer's four-digit type pattern, fills it in, draws it into a bitmap of
 * fixed pixel size and writes that to app-private storage. Mode parses the pattern, Measurements
 * maps its first digit to a layout, a QR size and bitmap dimensions, and ZXing encodes the QR
 * bitmap. buildView and loadBitmapFromView each parse the same pattern, so the drawn size matches
 * the inflated layout.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.Person;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class LabelBuilder {

    /**
     * May be null when passed to the constructor; build swaps in a placeholder, but
     * createViewData, buildView and loadBitmapFromView dereference it directly, so callers using
     * them on their own must supply one.
     */
    private EventPrinter eventPrinter;

    public LabelBuilder(EventPrinter eventPrinter) {
        this.eventPrinter = eventPrinter;
    }

    public File build(Context context, Person person) {
        File file;

        // Replacing a null printer before the three steps below lets them read its fields; the
        // replacement stays in the field for later calls.
        if (eventPrinter == null) {
            eventPrinter = EventPrinter.placeholder();
        }

        // The steps run in order: text values from the person, then the filled layout, then the
        // rendered file.
        ViewData viewData = createViewData(person);
        View label = buildView(context, viewData);
        file = buildFromView(context, label);

        return file;
    }

    /**
     * Draws the view at the pattern's fixed size and writes it to the app's private files
     * directory; returns that file, or null when opening, writing or closing throws IOException.
     */
    public File buildFromView(Context context, View view) {
        File file;

        try {
            String filename = "label.jpg";
            FileOutputStream outputStream;

            // MODE_PRIVATE truncates an existing file, so each call replaces the previous label
            // stored under the same name.
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            Bitmap bitmap = loadBitmapFromView(view);
            // Quality 100 only matters for lossy formats; PNG output ignores it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();

            // getFileStreamPath resolves the same name inside the directory that openFileOutput
            // wrote to, giving the caller a File it can pass on.
            file = context.getFileStreamPath(filename);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return file;
    }

    /**
     * Maps each of the printer's three field names to a Person getter. Title falls back to the
     * name, and subtitle and extra fall back to the headline, unless the field name contains
     * "feedback", in which case the matching feedback getter is used; for example a title field
     * "feedback_3" yields getFeedbackTitle().
     */
    public ViewData createViewData(Person person) {
        ViewData viewData = new ViewData();
        viewData.qrcode = person.getQrCode();

        // Determina o valor do título
        switch (eventPrinter.getTitleField()) {
            case "name":
                viewData.title = person.getName();
                break;
            case "role":
                viewData.title = person.getRole();
                break;
            case "company":
                viewData.title = person.getCompany();
                break;
            case "headline":
                viewData.title = person.getHeadline();
                break;
            default:
                if (eventPrinter.getTitleField().contains("feedback")) {
                    viewData.title = person.getFeedbackTitle();
                } else {
                    viewData.title = person.getName();
                }
                break;
        }

        // Determina o valor do subtítulo
        switch (eventPrinter.getSubtitleField()) {
            case "name":
                viewData.subtitle = person.getName();
                break;
            case "role":
                viewData.subtitle = person.getRole();
                break;
            case "company":
                viewData.subtitle = person.getCompany();
                break;
            case "ticketName":
                viewData.subtitle = person.getTicketName();
                break;
            case "ticketEntrance":
                viewData.subtitle = person.getTicketEntrance();
                break;
            default:
                if (eventPrinter.getSubtitleField().contains("feedback")){
                    viewData.subtitle = person.getFeedbackSubtitle();
                } else {
                    viewData.subtitle = person.getHeadline();
                }
                break;
        }

        // Determina o valor do quarto campo
        switch (eventPrinter.getExtraField()) {
            case "name":
                viewData.extra = person.getName();
                break;
            case "role":
                viewData.extra = person.getRole();
                break;
            case "company":
                viewData.extra = person.getCompany();
                break;
            case "ticketName":
                viewData.extra = person.getTicketName();
                break;
            case "ticketEntrance":
                viewData.extra = person.getTicketEntrance();
                break;
            default:
                if (eventPrinter.getExtraField().contains("feedback")){
                    viewData.extra = person.getFeedbackExtra();
                } else {
                    viewData.extra = person.getHeadline();
                }
                break;
        }

        // Upper-casing uses the device's default locale and runs before the padding below.
        if (eventPrinter.isCapslock()) {
            viewData.title = viewData.title.toUpperCase();
            viewData.subtitle = viewData.subtitle.toUpperCase();
            viewData.extra = viewData.extra.toUpperCase();
        }

        // Each value is wrapped in one space on each side. buildView trims before its blank check,
        // so an empty value, padded to two spaces, still becomes "-". The padding also counts
        // toward reduce's length limits.
        viewData.title = " " + viewData.title + " ";
        viewData.subtitle = " " + viewData.subtitle + " ";
        viewData.extra = " " + viewData.extra + " ";

        return viewData;
    }


    /**
     * Inflates the layout for the pattern's first digit and shows the QR view that digit selects
     * while hiding its opposite. It then fills and shortens the texts, draws the QR code, applies
     * alignment and hides text rows whose digit is 0. Returns null when QR encoding throws
     * WriterException.
     */
    public View buildView(Context context, ViewData data) {
        String pattern = eventPrinter.getType(); // qrcode, title, subtitle, extra
        String align = eventPrinter.getAlign();

        // Pattern "2111" gives qrcode 2, which means layout label_with_qr, the bottom QR view and
        // an 800-pixel code; the first digit must be 0 to 9, since it indexes the Measurements
        // arrays.
        Mode mode = new Mode(pattern);

        // Monta a view com o respectivo modelo
        View label = LayoutInflater.from(context).inflate(Measurements.getLayoutForQrCodeValue(mode.qrcode), null, false);

        ImageView qrCodeImage = null;

        // Determina o offset do QR Code
        if (mode.qrcode != 0) {
            if (mode.qrcode == 1) {
                qrCodeImage = (ImageView) label.findViewById(R.id.qrCodeTop);
                label.findViewById(R.id.qrCodeBottom).setVisibility(View.GONE);
            } else if (mode.qrcode == 2) {
                qrCodeImage = (ImageView) label.findViewById(R.id.qrCodeBottom);
                label.findViewById(R.id.qrCodeTop).setVisibility(View.GONE);
            } else if (mode.qrcode == 3) {
                qrCodeImage = (ImageView) label.findViewById(R.id.qrCodeLeft);
                label.findViewById(R.id.qrCodeRight).setVisibility(View.GONE);
            } else if (mode.qrcode == 4) {
                qrCodeImage = (ImageView) label.findViewById(R.id.qrCodeRight);
                label.findViewById(R.id.qrCodeLeft).setVisibility(View.GONE);
            } else if (mode.qrcode == 5) {
                qrCodeImage = (ImageView) label.findViewById(R.id.qrCodeTop);
                label.findViewById(R.id.qrCodeBottom).setVisibility(View.GONE);
            } else if (mode.qrcode == 6) {
                qrCodeImage = (ImageView) label.findViewById(R.id.qrCodeBottom);
                label.findViewById(R.id.qrCodeTop).setVisibility(View.GONE);
            } else if (mode.qrcode == 7) {
                qrCodeImage = (ImageView) label.findViewById(R.id.qrCodeRight);
                label.findViewById(R.id.qrCodeLeft).setVisibility(View.GONE);
            } else if (mode.qrcode == 8) {
                qrCodeImage = (ImageView) label.findViewById(R.id.qrCodeLeft);
                label.findViewById(R.id.qrCodeRight).setVisibility(View.GONE);
            }
        }

        // Gera o dados a serem mostrados
        TextView title = (TextView) label.findViewById(R.id.title);
        TextView subtitle = (TextView) label.findViewById(R.id.subtitle);
        TextView extra = (TextView) label.findViewById(R.id.extra);

        String titleString = data.title;
        String subtitleString = data.subtitle;
        String extraString = data.extra;

        // Evitando NullPointerException
        if (titleString == null || titleString.trim().equals("")) titleString = "-";
        if (subtitleString == null || subtitleString.trim().equals("")) subtitleString = "-";
        if (extraString == null || extraString.trim().equals("")) extraString = "-";

        // The title gets a tighter limit (40) than subtitle and extra (50); reduce abbreviates
        // whole words instead of cutting the string.
        titleString = reduce(titleString, 40);
        subtitleString = reduce(subtitleString, 50);
        extraString = reduce(extraString, 50);

        title.setText(titleString);
        subtitle.setText(subtitleString);
        extra.setText(extraString);

        // Gera o QR Code na resolução correta
        if (mode.qrcode != 0 && mode.qrcode != 9 && qrCodeImage != null) {

            // The slot is set visible explicitly, whatever visibility the layout gives it.
            qrCodeImage.setVisibility(View.VISIBLE);

            try {
                int qrCodeSize = Measurements.getQrSizeForQrCodeValue(mode.qrcode); // Tamanho do QR Code, em pixels
                // Width and height are equal, giving a square code; encodeAsBitmap returns null
                // for null contents, which leaves the slot without an image.
                Bitmap bitmap = encodeAsBitmap(data.qrcode, BarcodeFormat.QR_CODE, qrCodeSize, qrCodeSize);
                qrCodeImage.setImageBitmap(bitmap);
            } catch (WriterException e) {
                e.printStackTrace();
                // An encode failure returns null instead of a partly filled label.
                return null;
            }
        }

        // Determina o alinhamento
        if (align.equals("left")) {
            title.setGravity(Gravity.START);
            subtitle.setGravity(Gravity.START);
            extra.setGravity(Gravity.START);
        } else if (align.equals("right")) {
            title.setGravity(Gravity.END);
            subtitle.setGravity(Gravity.END);
            extra.setGravity(Gravity.END);
        }

        // Esconde opções de texto
        if (mode.subtitle == 0) subtitle.setVisibility(View.GONE);
        if (mode.extra == 0) {
            extra.setVisibility(View.GONE);
        } else if (mode.qrcode == 0) {
            // Caso de extra e somente texto: o layout fica mais curto
            View layout = label.findViewById(R.id.layout);
            // A text-only label with an extra row uses height index 3, which is 500 pixels instead
            // of 400; loadBitmapFromView applies the same rule so the bitmap matches the layout.
            layout.getLayoutParams().height = Measurements.getHeightForQrCodeValue(3);
        }

        return label;
    }

    /**
     * Tentativa de encurtar o valor do campo para que o label fique melhor
     *
     * @param text   String a ser encurtado
     * @param length Tamanho alvo
     *
     * @return Texto encurtado
     */
    private String reduce(String text, int length) {
        // Each pass shortens to its first letter the last word still longer than one letter, e.g.
        // "Ana Maria Souza" to "Ana Maria S". When no word can shrink further the text is returned.
        while (text.length() > length) {
            // Arrays.asList gives a fixed-size list over the split array, which still allows set
            // and reverse; reversing first lets the forward loop find the last long word.
            List<String> words = Arrays.asList(text.split(" "));
            Collections.reverse(words);

            for (int i = 0; i < words.size(); i++) {
                String word = words.get(i);

                if (word.length() > 1) {
                    words.set(i, word.substring(0, 1));
                    break;
                }
            }

            Collections.reverse(words);
            String reduced = TextUtils.join(" ", words);
            // Stops once a pass changes nothing; for example "A B C" with limit 3 is returned
            // unchanged instead of looping forever.
            if (reduced.equals(text)) break;
            text = reduced;
        }

        return text;
    }

    /**
     * @param v A view a ser printada
     *
     * @return Bitmap resultado
     */
    public Bitmap loadBitmapFromView(View v) {
        // Measures, lays out and draws the view at the pixel size for the pattern's first digit,
        // for example 1542 by 1350 for digit 2. Measure has to run before layout, and layout
        // before draw, so the view and its children have sizes and positions when drawn.
        Mode mode = new Mode(eventPrinter.getType());

        int w = Measurements.getWidthForQrCodeValue(mode.qrcode); // width
        int h = Measurements.getHeightForQrCodeValue(mode.qrcode); // height

        if (mode.extra != 0 && mode.qrcode == 0) {
            // Caso de extra e somente texto: o layout fica mais curto
            h = Measurements.getHeightForQrCodeValue(3);
        }

        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));

        // ARGB_8888 takes four bytes per pixel, so digit 2 allocates about 8.3 MB (1542 × 1350 ×
        // 4).
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0,0,w,h);
        v.draw(c);

        return b;
    }

    /**
     * Método para geração de QR Codes
     */


    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    /**
     * Encodes the contents with ZXing into a bit matrix sized from the requested width and height,
     * then maps each cell to an opaque black or white pixel. Returns null for null contents or
     * when the writer rejects the format with IllegalArgumentException; WriterException propagates
     * to the caller.
     */
    private static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        String contentsToEncode = contents;
        if (contentsToEncode == null) {
            return null;
        }
        // Hints stay null, so the writer uses its default character set, unless the text has a
        // character above 0xFF, which gets an explicit UTF-8 hint.
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // Dimensions are read back from the matrix rather than taken from the arguments, because
        // the writer decides the final size.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row at index y*width + x, matching the stride of width
            // passed to setPixels.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns "UTF-8" as soon as any char exceeds 0xFF: "ação" stays null because ç is 0xE7 and ã
     * is 0xE3, while "€" (0x20AC) gets UTF-8.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Builds codes not tied to a label layout; this form requests a fixed 800 pixels, the same as
     * the large label sizes.
     */
    public static Bitmap buildStandaloneQrCode(String qrCode) throws WriterException {
        return encodeAsBitmap(qrCode, BarcodeFormat.QR_CODE, 800, 800);
    }

    public static Bitmap buildStandaloneQrCode(String qrCode, int size) throws WriterException {
        return encodeAsBitmap(qrCode, BarcodeFormat.QR_CODE, size, size);
    }

    /**
     * Parses the printer's type pattern with Character.getNumericValue, which yields -1 for a
     * non-digit character; characters after the fourth are ignored, so "21115" parses like "2111".
     */
    public static class Mode {

        public int qrcode;

        public int title;

        public int subtitle;

        public int extra;

        public Mode(String pattern) {
            // O modelo caso não seja informado assume 2111
            // qrcode embaixo, título, subtítulo e extra

            // Cada dígito define, em ordem: qrcode, título, subtítulo e extra
            if (pattern.length() >= 4) {
                qrcode = Character.getNumericValue(pattern.charAt(0));
                title = Character.getNumericValue(pattern.charAt(1));
                subtitle = Character.getNumericValue(pattern.charAt(2));
                extra = Character.getNumericValue(pattern.charAt(3));
            } else {
                qrcode = 2;
                title = 1;
                subtitle = 1;
                extra = 1;
            }
        }
    }

    /**
     * Holds parallel tables indexed by the QR digit 0 to 9; every array has ten entries, so one
     * digit picks a matching column across all of them. width, height and qrSize are pixel values
     * used for the bitmap and QR encoding, and real_width and real_height follow the same index.
     */
    public static class Measurements {

        private static int[] layouts = {
                R.layout.label_without_qr,
                R.layout.label_with_qr,
                R.layout.label_with_qr,
                R.layout.label_with_qr_small,
                R.layout.label_with_qr_small,
                R.layout.label_with_qr_horizontal,
                R.layout.label_with_qr_horizontal,
                R.layout.label_with_qr_vertical,
                R.layout.label_with_qr_vertical,
                R.layout.label_without_qr_large
        };

        /**
         * Digit 3 pairs a 500-pixel code with a 1542 by 500 bitmap, and digit 5 pairs an 800-pixel
         * code with 1610 by 1064.
         */
        private static int[] qrSize = {0, 800, 800, 500, 500, 800, 800, 800, 800, 0};
        private static int[] width = {1542, 1542, 1542, 1542, 1542, 1610, 1610, 1610, 1610, 1610};
        private static int[] height = {400, 1350, 1350, 500, 500, 1064, 1064, 1064, 1064, 1064};
        private static int[] real_width = {62, 62, 62, 62, 62, 62, 62, 62, 62, 62};
        private static int[] real_height = {20, 55, 55, 28, 28, 82, 82, 82, 82, 82};

        public static int getLayoutForQrCodeValue(int qrCode) {
            return layouts[qrCode];
        }

        public static int getQrSizeForQrCodeValue(int qrCode) {
            return qrSize[qrCode];
        }

        public static int getWidthForQrCodeValue(int qrCode) {
            return width[qrCode];
        }

        public static int getHeightForQrCodeValue(int qrCode) {
            return height[qrCode];
        }

        public static int getRealWidthForQrCodeValue(int qrCode) {
            return real_width[qrCode];
        }

        public static int getRealHeightForQrCodeValue(int qrCode) {
            return real_height[qrCode];
        };
    }

    /**
     * Plain holder passed from createViewData to buildView; the three texts arrive already padded
     * and possibly upper-cased, and qrcode holds the raw contents to encode.
     */
    public static class ViewData {

        public String qrcode;

        public String title;

        public String subtitle;

        public String extra;

    }
}
