/*
 * Paints a 720 by 360 picture for the notification: a dark field, two range rings around the
 * reference point at the centre, then for each target its trail, heading tick, dot and count, the
 * centre dot on top, and a caption band along the bottom. render chooses the scale from the
 * nearest target's distance and hands it to project, which places every latitude and longitude by
 * the distance and initial bearing from Location.distanceBetween. Nothing is kept between calls,
 * and each call returns a new bitmap.
 */
package online.garrira.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.location.Location;

import java.util.List;

/**
 * Draws the mini-map for the notification's big picture: the reference point at the centre, each
 * visible target at its bearing and distance, and a caption about the nearest one. Plain shapes
 * only, no map tiles.
 */
public class MiniMapRenderer {

    /**
     * A 2:1 shape; the scope uses only the height above the caption band.
     */
    private static final int WIDTH = 720;
    private static final int HEIGHT = 360;
    /**
     * Bottom strip kept for the caption; the scope's centre sits in the middle of what remains.
     */
    private static final float CAPTION_HEIGHT = 48f;
    /**
     * Smallest range the outer ring may show, so a very close target still gets a readable scale.
     */
    private static final double MIN_RING_KM = 5.0;

    /**
     * Immutable holder for one target as drawn; trail holds {lat, lon} pairs in the order they are
     * joined, and the list reference is kept as passed in.
     */
    public static class TargetPoint {
        public final String id;
        public final String icon;
        public final String nameUk;
        public final double lat;
        public final double lon;
        public final double heading;
        public final boolean hasHeading;
        public final int qty;
        public final List<double[]> trail;

        public TargetPoint(String id, String icon, String nameUk, double lat, double lon,
                double heading, boolean hasHeading, int qty, List<double[]> trail) {
            this.id = id;
            this.icon = icon;
            this.nameUk = nameUk;
            this.lat = lat;
            this.lon = lon;
            this.heading = heading;
            this.hasHeading = hasHeading;
            this.qty = qty;
            this.trail = trail;
        }
    }

    /**
     * The range ring is the nearest target's distance rounded up to whole km with a quarter to
     * spare, and never less than 5 km, so the nearest target always lies inside it. Without
     * targets the ring stays at 5 km.
     */
    public static Bitmap render(Context context, double lat, double lon, List<TargetPoint> targets,
            TargetPoint nearest, double bestDistM, String compactTarget, String compactBearing,
            int totalQty) {
        Bitmap bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(0xFF0B1622);

        float cx = WIDTH / 2f;
        // Centre row: (360 − 48) / 2 = 156, and an outer ring of 136 px leaves 20 px above it for
        // its label.
        float cy = (HEIGHT - CAPTION_HEIGHT) / 2f;
        float ringPx = cy - 20f;
        // Example: a nearest target 9.9 km away gives 9.9 × 1.25 = 12.4, rounded up to 13 km; one
        // 2 km away gives 3, lifted to the 5 km floor.
        double ringKm = nearest == null
                ? MIN_RING_KM
                : Math.max(MIN_RING_KM, Math.ceil(bestDistM * 1.25 / 1000.0));
        // Scale shared by every projected point: 136 px over 13 000 m is about 0.0105 px per
        // metre, so 9.9 km lands about 104 px from the centre. Points beyond the ring are not
        // clamped and may fall off the canvas.
        double pxPerM = ringPx / (ringKm * 1000.0);

        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(2f);
        ring.setColor(0xFF2E5A73);
        canvas.drawCircle(cx, cy, ringPx, ring);
        // The inner ring marks half the range and carries no label.
        canvas.drawCircle(cx, cy, ringPx / 2f, ring);

        Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        label.setColor(0xFF9FC3D6);
        label.setTextSize(20f);
        label.setTextAlign(Paint.Align.CENTER);
        // The cast drops a fraction that is always zero, since ringKm is whole; the label sits 4
        // px above the outer ring's top.
        canvas.drawText((long) ringKm + " км", cx, cy - ringPx - 4f, label);

        Paint trailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trailPaint.setStyle(Paint.Style.STROKE);
        trailPaint.setStrokeWidth(3f);
        trailPaint.setColor(0x99FFB74D);

        Paint headingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headingPaint.setStrokeWidth(4f);
        headingPaint.setColor(0xFFFFFFFF);

        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint qtyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        qtyPaint.setColor(0xFFFFFFFF);
        qtyPaint.setTextSize(22f);
        qtyPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // A null list still yields the centre dot and the caption.
        if (targets != null) {
            for (TargetPoint tp : targets) {
                // A trail needs at least two points to make a line; its points go through the same
                // projection as the targets.
                if (tp.trail != null && tp.trail.size() > 1) {
                    Path path = new Path();
                    for (int i = 0; i < tp.trail.size(); i++) {
                        double[] pt = tp.trail.get(i);
                        PointF p = project(lat, lon, pt[0], pt[1], cx, cy, pxPerM);
                        if (i == 0)
                            path.moveTo(p.x, p.y);
                        else
                            path.lineTo(p.x, p.y);
                    }
                    canvas.drawPath(path, trailPaint);
                }

                PointF p = project(lat, lon, tp.lat, tp.lon, cx, cy, pxPerM);
                // Compared by reference, so nearest must be the very object in the list to get the
                // red, larger dot.
                boolean isNearest = tp == nearest;
                float r = isNearest ? 11f : 8f;
                // Heading is in degrees clockwise from north: sine gives x and minus cosine gives
                // y because screen y grows downward; the tick reaches 14 px past the dot's edge.
                if (tp.hasHeading) {
                    double rad = Math.toRadians(tp.heading);
                    canvas.drawLine(p.x, p.y, p.x + (float) Math.sin(rad) * (r + 14f),
                            p.y - (float) Math.cos(rad) * (r + 14f), headingPaint);
                }
                dot.setColor(isNearest ? 0xFFFF3B30 : 0xFFFFB74D);
                canvas.drawCircle(p.x, p.y, r, dot);
                // A count shows only for groups of more than one.
                if (tp.qty > 1)
                    canvas.drawText("×" + tp.qty, p.x + r + 4f, p.y + 8f, qtyPaint);
            }
        }

        // Drawn after the targets so the reference point stays visible over them.
        dot.setColor(0xFF38E8FF);
        canvas.drawCircle(cx, cy, 7f, dot);

        Paint band = new Paint();
        band.setColor(0xFF14283A);
        // The band is painted after the targets, so any target projected into the bottom 48 px is
        // hidden under it.
        canvas.drawRect(0, HEIGHT - CAPTION_HEIGHT, WIDTH, HEIGHT, band);
        Paint caption = new Paint(Paint.ANTI_ALIAS_FLAG);
        caption.setColor(0xFFFFFFFF);
        caption.setTextSize(24f);
        caption.setTextAlign(Paint.Align.CENTER);
        String text = nearest == null
                ? "Цілей не виявлено"
                : "Найближча: " + compactTarget + " (" + compactBearing + ") • Всього цілей: " + totalQty;
        // A baseline at 360 − 24 + 8 = 344 puts the 24 px text roughly in the band's middle.
        canvas.drawText(text, cx, HEIGHT - CAPTION_HEIGHT / 2f + 8f, caption);
        return bmp;
    }

    /**
     * North is up: the bearing from the centre turns clockwise from the top.
     */
    private static PointF project(double lat, double lon, double pLat, double pLon, float cx, float cy,
            double pxPerM) {
        float[] res = new float[2];
        // res[0] receives the distance in metres and res[1] the initial bearing in degrees; two
        // slots hold both.
        Location.distanceBetween(lat, lon, pLat, pLon, res);
        double rad = Math.toRadians(res[1]);
        double d = res[0] * pxPerM;
        // Example: a bearing of 90° gives sin 1 and cos 0, so the point moves right only.
        return new PointF(cx + (float) (Math.sin(rad) * d), cy - (float) (Math.cos(rad) * d));
    }
}
