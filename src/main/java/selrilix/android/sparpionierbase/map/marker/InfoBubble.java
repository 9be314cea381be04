/*
 * Draws a map marker in one of two states: collapsed, as its anchor bitmap with a centered title,
 * or expanded, as a bubble. In the bubble, the background Drawable is rendered at the computed
 * size, with a navigation icon in a left column, a chevron in a right column and text between
 * them. The first constructor sets up one entry of a text line with optional subtext; the second
 * sets up a list of rows, one per day label with an optional time below it. Both precompute paints
 * and text sizes, and draw, hitTest, indexAt and computeBounds all stack rows by measureRow, so
 * tap areas match the painted rows.
 */
package selrilix.android.sparpionierbase.map.marker;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.map.MapUtils;

import java.util.List;

import org.mapsforge.core.graphics.Align;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class InfoBubble {
    /**
     * All sizes are converted from dp once at class load. gapSmall pads each row above and below,
     * gapLine separates a line from its subtext, and rowHeight is a strip at the bubble bottom
     * that lies outside the area where icons and text are placed.
     */
    private static final int gapTop = AppUtils.dpToPx(8f);
    private static final int gapSmall = AppUtils.dpToPx(7.5f);
    private static final int gapLine = AppUtils.dpToPx(2.5f);

    private static final int rowHeight = AppUtils.dpToPx(31f);
    private static final int columnWidth = AppUtils.dpToPx(40f);
    private static final int iconSize = AppUtils.dpToPx(17f);
    /**
     * textInset is the width of the left column that holds the navigation icon, and also the
     * text's left edge; columnWidth is the right column that holds the chevron.
     */
    private static final int textInset = AppUtils.dpToPx(45f);
    private static final int navIconSize = AppUtils.dpToPx(22f);
    private static final int dividerInset = AppUtils.dpToPx(25f);

    private static final int strokeWidth = AppUtils.dpToPx(0.75f);

    /**
     * Both color variants are made once for all instances. The constructors pick the white ones
     * only when textColor is exactly Color.WHITE, and the accent ones otherwise.
     */
    private static final Bitmap chevronIconAccent;
    private static final Bitmap chevronIconWhite;
    private static final Bitmap navIconWhite;
    private static final Bitmap navIconAccent;

    private final Rect navIconBounds = new Rect(0, 0, navIconSize, navIconSize);
    private final Rect chevronBounds = new Rect(0, 0, iconSize, iconSize);

    /**
     * Divider paint, whose stroke and color are set only by the list constructor.
     */
    private final Paint linePaint = AndroidGraphicFactory.INSTANCE.createPaint();

    /**
     * Height in px of the box, starting at the anchor bitmap's top, in which the collapsed title
     * is centered vertically.
     */
    private final int minHeight;

    private final Bitmap anchorBitmap;
    private final Drawable background;
    private final String title;
    private final float anchorRatioX;
    private final float offsetRatioX;
    private final float offsetRatioY;
    /**
     * Rectangle of the anchor bitmap relative to the marker point, fixed in the constructor;
     * translatedBounds moves a copy of it.
     */
    private final Rect bitmapBounds;
    private final Paint titlePaint;
    private final int titleHeight;

    // Paints and measurements for the text content
    private final Paint textPaint;
    private final int textWidth;
    private final int textHeight;
    private final String firstLine;

    private final Paint subtextPaint;
    private final int subtextWidth;
    private final int subtextHeight;
    private final String secondLine;

    // Lines for item content
    private final List<String> titleLines;
    private final List<String> subtitleLines;
    private final Bitmap navIcon;
    private final Bitmap chevronIcon;

    private final boolean hasBackground;

    /**
     * False shows the collapsed anchor and true the expanded bubble; it starts false.
     */
    private boolean visible;

    static {
        chevronIconAccent = MapUtils.createBitmap(R.drawable.ic_chevron_right_black_18dp,
                AppUtils.getColor(R.color.primary_color));
        chevronIconWhite = MapUtils.createBitmap(R.drawable.ic_chevron_right_black_18dp, Color.WHITE);
        navIconWhite = MapUtils.loadIconBitmap(R.drawable.ic_navigation_white_24dp);
        navIconAccent = MapUtils.createBitmap(R.drawable.ic_navigation_white_24dp, AppUtils.getColor(R.color.primary_color));
    }

    /**
     * Single-entry bubble: text and subtext may each be null, while anchorBitmap must not be,
     * since its size is read here.
     */
    public InfoBubble(String title, String text, String subtext, Bitmap anchorBitmap, Drawable background,
                      int textColor, float anchorRatioX, float offsetRatioX, float offsetRatioY, int minimalHeight) {

        this.minHeight = AppUtils.dpToPx(minimalHeight);
        this.title = title;
        this.titleLines = null;
        this.subtitleLines = null;
        this.navIcon = (textColor == Color.WHITE) ? navIconWhite : navIconAccent;
        this.chevronIcon= (textColor == Color.WHITE) ? chevronIconWhite : chevronIconAccent;

        // Text longer than 32 chars is cut back to the last space within the first 32, unless char
        // 32 itself is a space, and then gets an ellipsis. Example: a 40-char text whose last
        // space in the first 32 is at index 27 becomes its first 27 chars plus the ellipsis; with
        // no space at all it is cut at 32.
        if(text != null && text.length() > 32) {
            String sub = text.substring(0, 32);
            int lastIndex = (text.charAt(32) != ' ') ? sub.lastIndexOf(' ') : 32;
            if (lastIndex < 0) lastIndex = 32;
            text = sub.substring(0, lastIndex) + "\u2026";
        }

        this.firstLine = text;
        this.secondLine = subtext;
        this.anchorBitmap = anchorBitmap;
        this.background = background;
        this.anchorRatioX = anchorRatioX;
        this.offsetRatioX = offsetRatioX;
        this.offsetRatioY = offsetRatioY;

        int width = anchorBitmap.getWidth();
        int height = anchorBitmap.getHeight();
        this.bitmapBounds = new Rect(0, 0, width, height);
        // Shifts the bitmap so the marker point falls at anchorRatioX of its width and
        // offsetRatioY of its height. Example: a 40x60 bitmap with ratios 0.5 and 1.0 gets bounds
        // (-20, -60, 20, 0), which puts its bottom center on the point.
        this.bitmapBounds.offset((int)(-width * anchorRatioX), (int)(-height * offsetRatioY));

        this.titlePaint = createTitlePaint(textColor);
        this.titleHeight = this.titlePaint.getTextHeight(title);

        if(text != null) {
            this.textPaint = createTextPaint(textColor);
            // Width and height are measured on the truncated text, which is what drawSingle
            // paints.
            this.textWidth = this.textPaint.getTextWidth(text);
            this.textHeight = this.textPaint.getTextHeight(text);
        } else {
            this.textPaint = null;
            this.textWidth = 0;
            this.textHeight = 0;
        }

        if(subtext != null) {
            this.subtextPaint = createSubtextPaint(textColor);
            this.subtextWidth = this.subtextPaint.getTextWidth(subtext);
            this.subtextHeight = this.subtextPaint.getTextHeight(subtext);
        } else {
            this.subtextPaint = null;
            this.subtextWidth = 0;
            this.subtextHeight = 0;
        }

        // Without a background the bubble can never be expanded; see setVisible.
        this.hasBackground = background != null;
    }

    /**
     * List bubble: times may hold null entries, which give rows without a second line. The row
     * count comes from times, and row i also reads dayLabels.get(i), so dayLabels needs at least
     * as many entries and must not be empty.
     */
    public InfoBubble(List<String> dayLabels, List<String> times, String title, Bitmap anchorBitmap,
                      Drawable background, int textColor, float anchorRatioX, float offsetRatioX,
                      float offsetRatioY, int minimalHeight) {
        int width;
        int height;

        this.minHeight = AppUtils.dpToPx(minimalHeight);
        this.title = title;
        this.titleLines = dayLabels;
        this.subtitleLines = times;
        this.firstLine = null;
        this.secondLine = null;

        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(textColor);

        navIcon = (textColor == Color.WHITE) ? navIconWhite : navIconAccent;
        chevronIcon = (textColor == Color.WHITE) ? chevronIconWhite : chevronIconAccent;

        // Long labels are shortened by the same 32-char rule as the single entry and written back
        // into the caller's list with set, so the caller sees the change and the list must allow
        // set.
        for(int i = 0; i < dayLabels.size(); i++) {
            String day = dayLabels.get(i);

            if(day.length() > 32) {
                String sub = day.substring(0, 32);
                int lastIndex = (day.charAt(32) != ' ') ? sub.lastIndexOf(' ') : 32;
                if (lastIndex < 0) lastIndex = 32;
                dayLabels.set(i, sub.substring(0, lastIndex) + "\u2026");
            }
        }

        this.anchorBitmap = anchorBitmap;
        this.background = background;
        this.anchorRatioX = anchorRatioX;
        this.offsetRatioX = offsetRatioX;
        this.offsetRatioY = offsetRatioY;

        width = anchorBitmap.getWidth();
        height = anchorBitmap.getHeight();
        this.bitmapBounds = new Rect(0, 0, width, height);
        this.bitmapBounds.offset((int)(-width * anchorRatioX), (int)(-height * offsetRatioY));

        this.titlePaint = createTitlePaint(textColor);
        this.titleHeight = this.titlePaint.getTextHeight(title);

        this.textPaint = createTextPaint(textColor);
        {
            int tmpWidth = 0;
            // textWidth is the widest label, so every row fits, and the height of the first label
            // stands in for every row.
            for(String s : dayLabels) tmpWidth = Math.max(this.textPaint.getTextWidth(s), tmpWidth);
            this.textWidth = tmpWidth;
        }
        this.textHeight = this.textPaint.getTextHeight(dayLabels.get(0));

        this.subtextPaint = createSubtextPaint(textColor);
        {
            int tmpWidth = 0;
            for(String s : times) {
                if(s != null) tmpWidth = Math.max(this.subtextPaint.getTextWidth(s), tmpWidth);
            }
            this.subtextWidth = tmpWidth;
        }

        // subtextHeight comes from the first non-null time and stays 0 when all times are null.
        int tmpHeight = 0;
        for(String s : times) {
            if(s != null) {
                tmpHeight = this.subtextPaint.getTextHeight(s);
                break;
            }
        }
        this.subtextHeight = tmpHeight;

        // Set to true regardless of the background, so list bubbles can always be expanded.
        this.hasBackground = true;
    }

    /**
     * Centered alignment lets draw place the collapsed title's middle at anchorRatioX across the
     * bitmap rather than its left edge.
     */
    private static Paint createTitlePaint(int color) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();

        paint.setColor(color);
        paint.setTextSize(AppUtils.dpToPx(15f));
        paint.setTextAlign(Align.CENTER);

        return paint;
    }

    private static Paint createTextPaint(int color) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();

        paint.setColor(color);
        paint.setTextSize(AppUtils.dpToPx(15f));
        paint.setTextAlign(Align.LEFT);

        return paint;
    }

    private static Paint createSubtextPaint(int color) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();

        paint.setColor(color);
        paint.setTextSize(AppUtils.dpToPx(12f));
        paint.setTextAlign(Align.LEFT);

        return paint;
    }

    public void draw(Canvas canvas, int anchorX, int anchorY) {
        Rect pixelBounds;

        if (visible) {
            if(titleLines == null) {
                //Single line
                drawSingle(canvas, anchorX, anchorY);
            } else {
                //Item rows with list of lines
                drawList(canvas, anchorX, anchorY);
            }
        } else {
            // Draw anchor
            pixelBounds = translatedBounds(anchorX, anchorY);
            canvas.drawBitmap(anchorBitmap, pixelBounds.left, pixelBounds.top);

            Rect textBounds = new Rect(0, 0, pixelBounds.width(), minHeight);
            textBounds.offset(pixelBounds.left, pixelBounds.top);

            anchorX = (int) (textBounds.left + textBounds.width() * anchorRatioX);
            // drawText takes a baseline, so adding half the title height to the box center centers
            // the text vertically.
            anchorY = textBounds.centerY() + titleHeight / 2;
            canvas.drawText(title, anchorX, anchorY, titlePaint);
        }
    }

    private void drawSingle(Canvas canvas, int x, int y) {
        int bubbleHeight;
        int bubbleWidth;

        int iconLeft;
        int textLeft;
        Rect pixelBounds;
        Rect iconBounds;
        Bitmap bubbleBitmap;

        int textY = gapTop + gapSmall;

        bubbleHeight = background.getMinimumHeight();
        // The local minHeight shadows the field and is the smallest bubble that fits gapTop, one
        // row and the bottom strip. A taller background keeps its own height and the text block is
        // centered above the strip; otherwise the bubble grows to this minimum.
        int minHeight = rowHeight + gapTop + measureRow(secondLine);

        if(secondLine == null) {
            // Example with gapTop 8, rowHeight 31, textHeight 14 and bubbleHeight 100 px: textY =
            // 8 + (100 - 14 - 31 - 8) / 2 = 8 + 23 = 31.
            if (bubbleHeight > minHeight) {
                //center text if enough space
                textY = gapTop + (bubbleHeight - textHeight - rowHeight - gapTop) / 2;
            } else {
                bubbleHeight = minHeight;
            }
        } else {
            if (bubbleHeight > minHeight) {
                textY = gapTop + (bubbleHeight - textHeight - subtextHeight - gapLine - rowHeight - gapTop) / 2;
            } else {
                bubbleHeight = minHeight;
            }
        }

        //center text if enough space
        textLeft = textInset;
        // Width is the left icon column plus the widest text plus the right chevron column. When
        // the background's minimum width is larger, that width is used instead and the text is
        // centered in it horizontally.
        bubbleWidth = textLeft + Math.max(textWidth, subtextWidth) + columnWidth;

        int minWidth = background.getMinimumWidth();
        if (minWidth > bubbleWidth) {
            textLeft = (minWidth - Math.max(textWidth, subtextWidth)) / 2;
            bubbleWidth = minWidth;
        }

        // First draw bubble and position
        pixelBounds = bubbleBounds(x, y, bubbleWidth, bubbleHeight);
        // A new bitmap is rendered on every draw call.
        bubbleBitmap = renderBackground(background, bubbleWidth, bubbleHeight);

        canvas.drawBitmap(bubbleBitmap, pixelBounds.left, pixelBounds.top);

        // Then draw info icon text content
        iconLeft = (textInset - navIconSize) / 2;
        iconBounds = new Rect(navIconBounds);
        // Icon centers sit halfway down the area between gapTop and the bottom rowHeight strip.
        int tmpTop = pixelBounds.top + gapTop + (bubbleHeight - rowHeight - gapTop) / 2;
        int listIconSize = navIconSize;
        iconBounds.offset(pixelBounds.left + iconLeft, tmpTop - listIconSize / 2);
        canvas.drawBitmap(navIcon, iconBounds.left, iconBounds.top);

        iconLeft = (columnWidth - iconSize) / 2;
        iconBounds = new Rect(chevronBounds);
        int listIconSize2 = iconSize;
        iconBounds.offset(pixelBounds.left + bubbleWidth - columnWidth + iconLeft, pixelBounds.top + gapTop + (bubbleHeight - rowHeight - gapTop) / 2 - listIconSize2 / 2);
        canvas.drawBitmap(chevronIcon, iconBounds.left, iconBounds.top);

        textLeft += pixelBounds.left;
        textY += pixelBounds.top;

        if(firstLine != null) {
            // drawText uses the baseline, so the first line's baseline lies one textHeight below
            // textY.
            canvas.drawText(firstLine, textLeft, textY + textHeight, textPaint);
        }

        if(secondLine != null) {
            // The subtext baseline sits a gapLine plus its own height below the first line's
            // baseline.
            textY += textHeight + gapLine + subtextHeight;
            canvas.drawText(secondLine, textLeft, textY, subtextPaint);
        }
    }

    private void drawList(Canvas canvas, int x, int y) {
        int bubbleHeight;
        int bubbleWidth;

        int iconLeft;
        int textLeft;
        Rect pixelBounds;
        Rect iconBounds;
        Bitmap bubbleBitmap;

        int textY = gapTop + gapSmall;

        // Unlike drawSingle, the height is gapTop plus the bottom strip plus the sum of all rows,
        // and the background's minimum height is not consulted.
        bubbleHeight = rowHeight + gapTop;

        for(int i = 0; i < subtitleLines.size(); i++) {
            bubbleHeight += measureRow(subtitleLines.get(i));
        }

        //center text if enough space
        textLeft = textInset;
        bubbleWidth = textLeft + Math.max(textWidth, subtextWidth) + columnWidth;

        int minWidth = background.getMinimumWidth();
        if (minWidth > bubbleWidth) {
            textLeft = (minWidth - Math.max(textWidth, subtextWidth)) / 2;
            bubbleWidth = minWidth;
        }

        // First draw bubble and position
        pixelBounds = bubbleBounds(x, y, bubbleWidth, bubbleHeight);
        bubbleBitmap = renderBackground(background, bubbleWidth, bubbleHeight);

        bubbleBitmap.incrementRefCount();
        canvas.drawBitmap(bubbleBitmap, pixelBounds.left, pixelBounds.top);
        bubbleBitmap.decrementRefCount();

        // Then draw info icons and text content
        iconLeft = (textInset - navIconSize) / 2;
        iconBounds = new Rect(navIconBounds);
        // iconBounds steps down one row per loop pass, and each icon is offset by half the row
        // height minus half its own size, so it is centered on its row.
        iconBounds.offset(pixelBounds.left + iconLeft, pixelBounds.top + gapTop);

        for(int i = 0; i < subtitleLines.size(); i++) {
            int tmpOffset = measureRow(subtitleLines.get(i)) / 2;
            int listIconSize = navIconSize;
            Rect tmpBounds = new Rect(iconBounds);
            tmpBounds.offset(0, tmpOffset - listIconSize / 2);

            canvas.drawBitmap(navIcon, tmpBounds.left, tmpBounds.top);
            iconBounds.offset(0, measureRow(subtitleLines.get(i)));
        }

        iconLeft = (columnWidth - iconSize) / 2;
        iconBounds = new Rect(chevronBounds);
        iconBounds.offset(pixelBounds.left + bubbleWidth - columnWidth + iconLeft, pixelBounds.top + gapTop);

        for(int i = 0; i < subtitleLines.size(); i++) {
            int tmpOffset = measureRow(subtitleLines.get(i)) / 2;
            int listIconSize = iconSize;
            Rect tmpBounds = new Rect(iconBounds);
            tmpBounds.offset(0, tmpOffset - listIconSize / 2);

            canvas.drawBitmap(chevronIcon, tmpBounds.left, tmpBounds.top);
            iconBounds.offset(0, measureRow(subtitleLines.get(i)));
        }

        textLeft += pixelBounds.left;
        textY += pixelBounds.top;

        for(int i = 0, offset = 0; i < subtitleLines.size(); i++) {
            canvas.drawText(titleLines.get(i), textLeft, textY + offset + textHeight, textPaint);
            // A divider is drawn at the top edge of every row after the first, inset by
            // dividerInset on both sides.
            if(i > 0) canvas.drawLine(dividerInset + pixelBounds.left, gapTop + pixelBounds.top + offset,
                    bubbleWidth + pixelBounds.left - dividerInset, gapTop + pixelBounds.top + offset, linePaint);

            // A null time leaves only the label, and measureRow makes that row shorter to match.
            if(subtitleLines.get(i) != null) {
                canvas.drawText(subtitleLines.get(i), textLeft,
                        textY + offset + textHeight + gapLine + subtextHeight, subtextPaint);
            }

            offset += measureRow(subtitleLines.get(i));
        }
    }

    /**
     * Paints the Drawable at exactly width x height into a new transparent bitmap and converts it
     * into a mapsforge Bitmap, so the background is stretched to the bubble size.
     */
    private Bitmap renderBackground(Drawable drawable, int width, int height) {
        BitmapDrawable bubbleDrawable;
        android.graphics.Bitmap renderBitmap;
        android.graphics.Canvas renderCanvas;
        Rect oldBounds;

        // Create canvas and new bitmap
        renderBitmap = android.graphics.Bitmap.createBitmap(width, height, AndroidGraphicFactory.TRANSPARENT_BITMAP);
        renderCanvas = new android.graphics.Canvas(renderBitmap);

        oldBounds = drawable.getBounds();
        drawable.setBounds(0, 0, width, height);

        // Draw background
        drawable.draw(renderCanvas);

        // Return state of drawable
        drawable.setBounds(oldBounds);

        // Convert to bitmap
        bubbleDrawable = new BitmapDrawable(AppUtils.getAppContext().getResources(), renderBitmap);

        return AndroidGraphicFactory.convertToBitmap(bubbleDrawable);
    }

    /**
     * Example with gapSmall 7, gapLine 2, textHeight 14 and subtextHeight 11 px: a row without a
     * time is 7*2 + 14 = 28 px, and a row with one is 7*2 + 2 + 14 + 11 = 41 px.
     */
    private int measureRow(String subLine) {
        return (subLine == null) ? (gapSmall * 2 + textHeight) :
                (gapSmall * 2 + gapLine + textHeight + subtextHeight);
    }

    /**
     * Places the bubble so its left edge lies offsetRatioX of its width left of x and its bottom
     * lines up with the anchor bitmap's bottom. Example: height 120, anchor height 60 and
     * offsetRatioY 0.5 move it up by 120 - 30 = 90, so its bottom lands at y + 30, where
     * translatedBounds puts the bitmap's bottom, up to int rounding.
     */
    private Rect bubbleBounds(int x, int y, int width, int height) {
        // Translate to user coordinates
        int anchorHeight = anchorBitmap.getHeight();
        Rect pixelBounds = new Rect(0, 0, width, height);
        pixelBounds.offset(x, y);

        // Translate to anchor-box alignment
        int calcWidth = (int) (width * offsetRatioX);
        int calcHeight = height - (int) (anchorHeight * (1 - offsetRatioY));
        pixelBounds.offset(-calcWidth, -calcHeight);

        return pixelBounds;
    }

    private Rect translatedBounds(int x, int y) {
        Rect pixelBounds = new Rect(bitmapBounds);
        pixelBounds.offset(x, y);

        return pixelBounds;
    }

    public void setVisible(boolean visible) {
        // The call is ignored for single-entry bubbles built without a background, which stay
        // collapsed.
        if (hasBackground) this.visible = visible;
    }

    /**
     * Like hitTest, but only the left textInset column counts, so a row index comes back only for
     * taps on the navigation icon column; when collapsed the result is always -1.
     */
    public int indexAt(int tapX, int tapY, int markerX, int markerY) {
        Rect bounds;

        if (visible) {
            bounds = computeBounds(markerX, markerY);
            return itemIndexAt(bounds, textInset, tapX, tapY);
        }

        return -1;
    }

    public int hitTest(int tapX, int tapY, int markerX, int markerY) {
        Rect bounds;

        if (visible) {
            //Extended to full bounds consisting of maximum line width of texts
            bounds = computeBounds(markerX, markerY);

            // Each row spans the whole bubble width here.
            return itemIndexAt(bounds, bounds.width(), tapX, tapY);
        }

        // Hit anchor when bubble is invisible
        Rect rect = computeBounds(markerX, markerY);
        // When collapsed, any tap inside the anchor bitmap counts as index 0.
        return rect.contains(tapX, tapY) ? 0 : -1;
    }

    /**
     * Rows start gapTop below the bubble top and are stacked by measureRow height, as drawList
     * stacks them; the result is -1 when the tap misses every row.
     */
    private int itemIndexAt(Rect bounds, int width, int tapX, int tapY) {
        if(titleLines != null) {
            Rect tmpBounds = new Rect();
            int tmpTop = gapTop;

            for(int i = 0; i < subtitleLines.size(); i++) {
                int tmpBottom = measureRow(subtitleLines.get(i));
                tmpBounds.set(bounds.left, bounds.top + tmpTop,
                        bounds.left + width, bounds.top + tmpTop + tmpBottom);

                if(tmpBounds.contains(tapX, tapY)) {
                    return i;
                }

                tmpTop += tmpBottom;
            }
        } else {
            Rect tmpBounds = new Rect(bounds.left, bounds.top + gapTop,
                    bounds.left + width, bounds.top + gapTop + measureRow(secondLine));

            if(tmpBounds.contains(tapX, tapY)) {
                return 0;
            }
        }

        return -1;
    }

    /**
     * The expanded size comes from text metrics only: the background's minimum width and height
     * used by drawSingle and drawList are not applied here, and a single entry is always sized as
     * if it had a subtext line.
     */
    public Rect computeBounds(int left, int top) {
        if (visible) {
            int bubbleHeight;
            int bubbleWidth;

            bubbleWidth = textInset + Math.max(textWidth, subtextWidth) + columnWidth;

            bubbleHeight = gapTop + rowHeight;

            if(titleLines == null) {
                bubbleHeight += gapSmall * 2 + gapLine + textHeight + subtextHeight;
            } else {
                for(int i = 0; i < subtitleLines.size(); i++) {
                    bubbleHeight += measureRow(subtitleLines.get(i));
                }
            }

            return bubbleBounds(left, top, bubbleWidth, bubbleHeight);
        }

        return translatedBounds(left, top);
    }
}
