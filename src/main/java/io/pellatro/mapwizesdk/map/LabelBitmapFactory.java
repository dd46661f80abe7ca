/*
 * Renders a map label as a bitmap. createLabelBitmap lays out a horizontal row, optionally holding
 * an up or down arrow with level text, and measures it at a fixed 160-pixel height. It then sets a
 * BubbleDrawable sized to the measured width as the row's background and draws the row into an
 * ARGB_8888 bitmap of that size. BubbleDrawable fills a rounded box, inset 30 pixels on every
 * side, with a tail reaching toward the bottom-left corner, in the given hex colour with a grey
 * drop shadow.
 */
package io.pellatro.mapwizesdk.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.pellatro.mapwizesdk.R;

class LabelBitmapFactory {

    static Bitmap createLabelBitmap(Context context, boolean showLevelInfo, String levelText, boolean isArrowUp, String labelText, String hexaColor) {
        LinearLayout.LayoutParams generalParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout ll = new LinearLayout(context);
        ll.setLayoutParams(generalParams);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        int padding = 60;
        // The padding is 60 pixels left and right and 8 top and bottom. With showLevelInfo false
        // the row has no children, so its measured width is just the 120 pixels of horizontal
        // padding.
        ll.setPadding(padding, 8, padding, 8);

        if (showLevelInfo) {
            ImageView image = new ImageView(context);
            if (isArrowUp) {
                image.setImageResource(R.drawable.pellatro_arrow_up);
            } else {
                image.setImageResource(R.drawable.pellatro_arrow_down);
            }
            // The arrow is fixed at 25 by 40 pixels, whatever the drawable's own size.
            image.setLayoutParams(new LinearLayout.LayoutParams(25, 40 ));
            ll.addView(image);

            TextView text = new TextView(context);
            // A null level text becomes an empty string, so the TextView still gets a value.
            if (levelText == null) {
                text.setText("");
            } else {
                text.setText(levelText);
            }
            text.setTextColor(Color.WHITE);
            text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            text.setPadding(8, 0, 8, 0);
            text.setGravity(Gravity.CENTER);
            ll.addView(text);
        }


        // Width is unconstrained, so the row takes its content width; height is forced to 160,
        // matching the height used for the background and the bitmap.
        ll.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));

        int width = ll.getMeasuredWidth();
        int height = 160;
        // The background is created after measuring because its width comes from the measured row.
        ll.setBackground(new BubbleDrawable(context, hexaColor, width, height));

        // Children get their positions only in layout, so draw has to come after this call.
        ll.layout(0, 0, width, height);

        // Create an empty bitmap on which to draw.
        final Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        ll.draw(canvas);

        return outputBitmap;
    }


    static class BubbleDrawable extends Drawable {

        Paint paint;
        String fillColor;
        private final int width;
        private final int height;
        Path path;

        public BubbleDrawable(Context context, String fillColor, int width, int height) {
            this.fillColor = fillColor;
            this.width = width;
            this.height = height;
            initialize();
        }

        private void initialize() {
            paint = new Paint();
            path = new Path();
        }

        @Override
        public void draw(Canvas canvas) {
            // Create the outline.
            paint.setStrokeWidth(10.0f);
            paint.setPathEffect(null);
            // parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
            // IllegalArgumentException for an unknown string, which would surface while drawing.
            paint.setColor(Color.parseColor(fillColor));
            paint.setStyle(Paint.Style.FILL);
            paint.setShadowLayer(15f,2f,2f,Color.parseColor("#333333"));


            // The 30-pixel inset keeps the 15-pixel shadow and the tail, which reaches the
            // bitmap's edge, inside the bitmap. Example: width 200 and height 160 give a box from
            // (30,30) to (170,130) with 25-pixel corners.
            Path path = buildBubblePath(30.0f, 30.0f, width - 30, height - 30, 25, 25);
            canvas.drawPath(path, paint);
        }

        public Path buildBubblePath(float left, float top, float right, float bottom, float rx, float ry) {
            path.reset();
            float depth = bottom - top;
            float startX = right - left;

            // Corner radii are clamped to half the box size so that opposite arcs cannot overlap;
            // for example, a box 40 wide limits rx to 20.
            if (rx > startX / 2) {
                rx = startX / 2;
            }

            if (ry > depth / 2) {
                ry = depth / 2;
            }

            float widthMinusCorners = (right - left) - (2 * rx);
            float heightMinusCorners = (bottom - top) - (2 * ry);

            // The path starts on the right edge just below the top-right corner, crosses the top,
            // runs down the left side, goes out to the tail and back, then follows the bottom and
            // climbs the right side.
            path.moveTo(right, top + ry);
            // right
            path.arcTo(right - (2 * rx), top, right, top + (2 * ry), 0, -90, false);
            path.rLineTo(-widthMinusCorners, 0);
            // left
            path.arcTo(left, top, left + (2 * rx), top + (2 * ry), 270, -90, false);
            // After this line the path jumps to a tail point at (0, bottom+top), which is (0, 160)
            // for the 30-pixel inset and 160-pixel height. The box's bottom-left corner is
            // therefore pointed rather than rounded.
            path.lineTo(left, bottom-ry);
            // bottom
            path.lineTo(0, bottom+top);
            path.lineTo(left+rx, bottom);
            // With forceMoveTo false, arcTo first draws a straight line from the current point to
            // the arc's start, and that line forms the bottom edge.
            path.arcTo(right - (2 * rx), bottom - (2 * ry), right, bottom, 90, -90, false);
            path.rLineTo(0, -heightMinusCorners);
            path.close();

            return path;
        }

        /**
         * Alpha and colour filters are ignored; the paint's colour and shadow are always set in
         * draw.
         */
        @Override
        public void setAlpha(int i) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            // -1 is the value of PixelFormat.OPAQUE.
            return -1;
        }
    }



}
