/*
 * Turns a restricted HTML subset into styled text. toSpanned splits the source at img tags, and
 * appendImage turns each decodable image into a one-space placeholder carrying an image span.
 * appendFont splits the remaining text at font tags, and appendStyledText records size, colour and
 * bold spans as ranges over one shared StringBuilder. The ranges are applied only after all the
 * text is built, and when no span was recorded, the whole source goes to Html.fromHtml instead.
 */
package cn.cydevex.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Util class for turning html text into spanned text.
 * Supports base64 encoded images in img tags, and font tags with font-size, color
 * and style="bold" attributes.
 */
public class HtmlTextUtils {

    public static void setHtmlText(TextView textView, String htmlText){
        Spanned spanned = HtmlParser.toSpanned(textView.getContext(), htmlText);
        textView.setText(spanned);
    }

    public static Spanned fromHtml(Context context, String htmlText){
        return HtmlParser.toSpanned(context, htmlText);
    }

    public HtmlTextUtils() {
    }

    /**
     * Returns null for empty data, http or https sources, invalid base64, empty bytes or
     * undecodable images, so the caller drops the image silently.
     */
    private static BitmapDrawable decodeBase64Drawable(Context context, String data) {
        if (data == null || data.length() == 0) {
            return null;
        }
        if (data.startsWith("http:") || data.startsWith("https:")) {
            //TODO: http url has not supported yet.
            return null;
        }
        // Keeps what follows the first comma, such as the payload of a data URI; with no comma,
        // indexOf gives -1 and the whole string is decoded.
        String image = data.substring(data.indexOf(',') + 1);
        byte[] imageBlob;
        try {
            imageBlob = Base64.decode(image, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (imageBlob == null || imageBlob.length == 0) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = true;
        // The bytes are treated as 320 dpi and scaled to the screen density, so on a 480 dpi
        // screen a 100px-wide image decodes 150px wide.
        opts.inDensity = 320;
        opts.inTargetDensity = Resources.getSystem().getDisplayMetrics().densityDpi;
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBlob, 0, imageBlob.length, opts);
        if (bitmap == null) {
            return null;
        }
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // Bounds must be set because getSize returns their right edge; zero bounds would give a
        // zero-width span.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return drawable;
    }

    /**
     * ImageSpan that keeps the surrounding text's font metrics and places the image below its
     * line's top, using the paint's ascent, descent and top.
     */
    private static class VerticalCenterImageSpan extends ImageSpan {

        /**
         * A weak cache, so getSize and draw reuse one drawable without holding it strongly.
         */
        private WeakReference<Drawable> cachedDrawable;
        public VerticalCenterImageSpan(Drawable d) {
            super(d);
        }

        @Override
        public int getSize(Paint paint, CharSequence text,
                           int start, int end,
                           Paint.FontMetricsInt fm) {
            Drawable d = resolveDrawable();
            Rect rect = d.getBounds();
            // Copying the paint's metrics keeps the line height set by the text, so a tall image
            // does not grow the line.
            if (fm != null) {
                Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
                fm.ascent = pfm.ascent;
                fm.descent = pfm.descent;
                fm.top = pfm.top;
                fm.bottom = pfm.bottom;
            }
            return rect.right;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text,
                         int start, int end, float x,
                         int top, int y, int bottom, @NonNull Paint paint) {
            Drawable d = resolveDrawable();
            // Save and restore keep the translation from leaking into later drawing on the same
            // canvas.
            canvas.save();
            int imgHeight = d.getIntrinsicHeight();
            int lineHeight = paint.getFontMetricsInt().ascent;
            int descent = paint.getFontMetricsInt().descent;
            int fontTop = paint.getFontMetricsInt().top;
            // With ascent -30, descent 10, top -34 and a 20px image: (10+30-20)/2 = 10, then
            // -30+10 = -20, then -20+34 gives a y offset of 14 below the line's top.
            int translateHeight = descent - lineHeight - imgHeight;
            translateHeight /= 2;
            lineHeight += translateHeight;
            lineHeight -= fontTop;
            canvas.translate(x, top + lineHeight);
            d.draw(canvas);
            canvas.restore();
        }

        /**
         * Falls back to ImageSpan.getDrawable when the cache is empty or has been cleared, and
         * caches the result again.
         */
        private Drawable resolveDrawable(){
            Drawable drawable = null;
            if(cachedDrawable != null){
                drawable = cachedDrawable.get();
            }
            if(drawable == null){
                drawable = getDrawable();
                cachedDrawable = new WeakReference<>(drawable);
            }
            return drawable;
        }
    }

    private static class HtmlParser {
        /**
         * A span paired with the character range it covers in the built text, held until the final
         * SpannableString exists.
         */
        static class SpanRange {
            int start;
            int end;
            Object span;
        }

        static Pattern imagePattern;
        static Pattern fontPattern;
        static Pattern fontSizePattern;
        static Pattern colorPattern;
        static Pattern stylePattern;

        static {
            // Group 1 captures the src value of an img tag, quoted with single or double quotes.
            imagePattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\\\"]([^'\\\"]+)['\\\"][^>]*>", Pattern.CASE_INSENSITIVE);
            // Matches only font tags whose body holds no other tag; group 1 is the body text.
            fontPattern = Pattern.compile("<font[^>]*>([^<]*)</font>", Pattern.CASE_INSENSITIVE);
            // Reads a whole-pixel size written as an attribute such as font-size='14px'.
            fontSizePattern = Pattern.compile("font-size\\s*=\\s*['\\\"]\\s*([\\d]+)\\s*px\\s*['\\\"]", Pattern.CASE_INSENSITIVE);
            // The character class lets any run of spaces, asterisks and quotes sit between = and
            // the value, and the value stops at the next quote.
            colorPattern = Pattern.compile("color\\s*=[\\s*'\\\"]+([^'\\\"]+)['\\\"]", Pattern.CASE_INSENSITIVE);
            stylePattern = Pattern.compile("style\\s*=[\\s*'\\\"]+([^'\\\"]+)['\\\"]", Pattern.CASE_INSENSITIVE);
        }

        static Spanned toSpanned(Context context, String source) {
            // Null or empty input gives an empty SpannableString rather than null.
            if (source == null || source.length() == 0) {
                return new SpannableString("");
            }
            Matcher matcher = imagePattern.matcher(source);
            StringBuilder strBuilder = new StringBuilder();
            ArrayList<SpanRange> spanArray = new ArrayList<>();
            int last = 0;
            while (matcher.find()) {
                int prev = matcher.start();
                int next = matcher.end();
                // Text before the first image or between two images is handled as font markup.
                if (last < prev) { // non image
                    appendFont(strBuilder, spanArray, source.substring(last, prev));
                }
                if (matcher.groupCount() >= 1) {
                    appendImage(context, strBuilder, spanArray, source.substring(matcher.start(1), matcher.end(1)));
                }
                last = next;
            }
            // Text after the last image is handled the same way.
            if (last != source.length()) {
                appendFont(strBuilder, spanArray, source.substring(last, source.length()));
            }
            // appendFont keeps only plain text, so with no spans the raw source goes to
            // Html.fromHtml to keep the formatting of other tags; a failed image alone also takes
            // this path.
            if (spanArray.size() == 0) {
                return Html.fromHtml(source);
            } else {
                SpannableString re = new SpannableString(strBuilder.toString());
                for (int i = 0, size = spanArray.size(); i < size; ++i) {
                    SpanRange s = spanArray.get(i);
                    // With INCLUSIVE_EXCLUSIVE, text inserted at a span's start takes its style,
                    // but text inserted at its end does not.
                    re.setSpan(s.span, s.start, s.end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                return re;
            }
        }

        static void appendImage(Context context, StringBuilder strBld, ArrayList<SpanRange> spans, String source) {
            if (source == null || source.length() == 0) {
                return;
            }
            BitmapDrawable drawable = decodeBase64Drawable(context, source);
            if (drawable == null) {
                return;
            }
            VerticalCenterImageSpan span = new VerticalCenterImageSpan(drawable);
            SpanRange range = new SpanRange();
            range.span = span;
            // The image takes one space character at the current end of the text, and its span
            // covers exactly that character.
            range.start = strBld.length();
            range.end = range.start + 1;
            strBld.append(' ');
            spans.add(range);
        }

        static void appendFont(StringBuilder strBld, ArrayList<SpanRange> spans, String source) {
            if (source == null || source.length() == 0) {
                return;
            }
            Matcher matcher = fontPattern.matcher(source);
            int last = 0;
            while (matcher.find()) {
                int prev = matcher.start();
                int next = matcher.end();
                // The whole tag is passed on so its attributes can be searched, with the body
                // bounds made relative to the tag.
                final String font = source.substring(prev, next);
                if (last < prev) { // non font
                    // Markup outside font tags is reduced to plain text, and its styling is
                    // dropped.
                    strBld.append(Html.fromHtml(source.substring(last, prev)).toString());
                }
                if (matcher.groupCount() >= 1) {
                    appendStyledText(strBld, spans, font, matcher.start(1) - prev, matcher.end(1) - prev);
                }
                last = next;
            }
            if (last != source.length()) {
                strBld.append(Html.fromHtml(source.substring(last, source.length())).toString());
            }
        }

        static void appendStyledText(StringBuilder strBld, ArrayList<SpanRange> spans, String source, int start, int end) {
            // An empty body such as <font color='red'></font> adds nothing, not even its spans.
            if (start >= end) {
                return;
            }
            String text = Html.fromHtml(source.substring(start, end)).toString();
            // Cutting the body out leaves only the tag text, so the attribute patterns cannot
            // match words inside the text.
            String attribute = source.substring(0, start) + source.substring(end);
            Matcher matcher = fontSizePattern.matcher(attribute);
            if (matcher.find() && matcher.groupCount() >= 1) {
                int size = Integer.parseInt(attribute.substring(matcher.start(1), matcher.end(1)));
                // The true flag makes the size density-independent pixels rather than raw pixels.
                AbsoluteSizeSpan span = new AbsoluteSizeSpan(size, true);
                SpanRange range = new SpanRange();
                range.span = span;
                // Ranges start at the builder's current length because the text is appended only
                // at the end of this method, so all three spans cover the same range.
                range.start = strBld.length();
                range.end = range.start + text.length();
                spans.add(range);
            }

            matcher = colorPattern.matcher(attribute);
            if (matcher.find() && matcher.groupCount() >= 1) {
                // An unrecognised colour is skipped and no colour span is added.
                try {
                    int color = parseColor(attribute.substring(matcher.start(1), matcher.end(1)));
                    ForegroundColorSpan span = new ForegroundColorSpan(color);
                    SpanRange range = new SpanRange();
                    range.span = span;
                    range.start = strBld.length();
                    range.end = range.start + text.length();
                    spans.add(range);
                } catch (IllegalArgumentException e) {
                    // ignore the colour
                }
            }
            // only style="bold" is turned into a span
            matcher = stylePattern.matcher(attribute);
            if (matcher.find() && matcher.groupCount() >= 1) {
                String value = attribute.substring(matcher.start(1), matcher.end(1));
                Object span = null;
                if (!TextUtils.isEmpty(value))
                {
                    // The match is case-insensitive but exact, so values like 'bold;' or
                    // 'font-weight:bold' get no span.
                    if (value.toLowerCase().equals("bold")) {
                        span = new StyleSpan(android.graphics.Typeface.BOLD);
                    }
                }
                if (null != span) {
                    SpanRange range = new SpanRange();
                    range.span = span;
                    range.start = strBld.length();
                    range.end = range.start + text.length();
                    spans.add(range);
                }
            }
            strBld.append(text);
        }

        /**
         * Parses the color string, and returns the corresponding color-int.
         * Supported formats are:
         * #RRGGBB
         * #AARRGGBB
         * 'red', 'blue', 'green', 'black', 'white', 'gray', 'cyan', 'magenta',
         * 'yellow', 'lightgray', 'darkgray'
         * rgb(red,green,blue)
         * rgba(red,green,blue,alpha)
         */
        static int parseColor(String colorString) {
            colorString = colorString.trim();
            if (colorString.startsWith("rgb")) {
                // Strips the letters r, g, b and a, parentheses and whitespace before splitting,
                // so 'rgba(255, 0, 0, 0.5)' becomes four parts.
                String[] colorSegments = colorString.replaceAll("[rgba\\(\\)\\s]", "").split(",");
                if (colorSegments.length != 3 && colorSegments.length != 4) {
                    throw new IllegalArgumentException("Unknown color:" + colorString + "segment count: " + colorSegments.length);
                }
                // A non-numeric part throws NumberFormatException, which the caller's
                // IllegalArgumentException handler also catches.
                int red = Integer.parseInt(colorSegments[0]);
                int green = Integer.parseInt(colorSegments[1]);
                int blue = Integer.parseInt(colorSegments[2]);
                int alpha = 255;
                if (colorSegments.length == 4) {
                    // Alpha is a fraction of 255, so 0.5 gives 127 after truncation, and values
                    // above 1 are capped at 255.
                    alpha = (int) (255 * Double.parseDouble(colorSegments[3]));
                    if (alpha > 255) {
                        alpha = 255;
                    }
                }
                return Color.argb(alpha, red, green, blue);
            } else {
                // Any other string goes to Color.parseColor, whose IllegalArgumentException on an
                // unknown colour the caller catches.
                return Color.parseColor(colorString);
            }
        }
    }
}
