/*
 * Draws a small outline icon chosen by name, scaling fixed strokes on a 24-unit grid to whatever
 * bounds the drawable is given. The name is fixed at construction, and any unrecognised name draws
 * three horizontal lines. One shared stroke paint carries colour, alpha and colour filter.
 * Intrinsic width and height both report the constructor size.
 */
package fun.brinolia.catatin;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class NativeIcon extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String name;
    private final int size;
    /**
     * Stroke width is in grid units, so it scales with the bounds like every shape; round caps and
     * joins soften line ends and corners.
     */
    NativeIcon(String name, int color, int size) { this.name = name; this.size = size; paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.75f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
    @Override public void draw(Canvas c) {
        // shapes are drawn on a 24x24 grid scaled to the bounds
        int save=c.save(); c.translate(getBounds().left,getBounds().top); c.scale(getBounds().width()/24f,getBounds().height()/24f);
        switch(name){case "dashboard":c.drawRoundRect(3,3,10,10,1,1,paint);c.drawRoundRect(14,3,21,10,1,1,paint);c.drawRoundRect(3,14,10,21,1,1,paint);c.drawRoundRect(14,14,21,21,1,1,paint);break;
        case "mic":c.drawRoundRect(9,2,15,14,3,3,paint);c.drawArc(5,6,19,18,0,180,false,paint);line(c,5,10,5,12);line(c,19,10,19,12);line(c,12,18,12,22);line(c,8,22,16,22);break;
        case "transactions":c.drawArc(3,3,21,21,210,330,false,paint);path(c,3,3,3,8,8,8);path(c,12,7,12,12,16,14);break;
        case "reports":line(c,4,20,4,15);line(c,9,20,9,12);line(c,14,20,14,14);line(c,19,20,19,7);path(c,3,11,8,6,13,9,21,2);break;
        case "bot":c.drawRoundRect(4,7,20,19,3,3,paint);line(c,12,3,12,7);line(c,1,11,1,15);line(c,23,11,23,15);line(c,9,11,9,14);line(c,15,11,15,14);break;
        case "accounts":c.drawRoundRect(3,5,21,21,2,2,paint);path(c,3,8,3,3,18,3);c.drawRoundRect(15,11,23,16,1,1,paint);break;
        case "profile":c.drawCircle(12,7,4,paint);c.drawArc(4,14,20,27,180,180,false,paint);break;
        case "admin":path(c,12,2,21,6,20,15,12,22,4,15,3,6,12,2);path(c,8,12,11,15,16,9);break;
        case "logout":path(c,9,4,4,4,4,20,9,20);line(c,9,12,21,12);path(c,16,7,21,12,16,17);break;
        case "send":line(c,12,19,12,5);path(c,5,12,12,5,19,12);break;
        case "clock":c.drawCircle(12,12,9,paint);path(c,12,7,12,12,16,12);break;
        case "refresh":c.drawArc(4,4,20,20,45,280,false,paint);path(c,15,4,20,4,20,9);break;
        case "arrow":line(c,4,12,20,12);path(c,14,6,20,12,14,18);break;
        case "close":line(c,6,6,18,18);line(c,6,18,18,6);break;
        case "image":c.drawRoundRect(3,4,20,21,2,2,paint);c.drawCircle(8,9,1,paint);path(c,3,17,9,12,13,16,16,13,20,17);line(c,18,2,18,8);line(c,15,5,21,5);break;
        case "subscription":c.drawRoundRect(3,5,21,19,2,2,paint);line(c,3,10,21,10);break;
        default:line(c,5,6,19,6);line(c,5,12,19,12);line(c,5,18,19,18);}
        c.restoreToCount(save);
    }
    /**
     * path reads its arguments as x,y pairs, moving to the first pair and drawing lines through
     * the rest. The polyline is left open, so a closed outline such as admin repeats its starting
     * point.
     */
    private void line(Canvas c,float x1,float y1,float x2,float y2){c.drawLine(x1,y1,x2,y2,paint);}private void path(Canvas c,float...points){Path p=new Path();p.moveTo(points[0],points[1]);for(int i=2;i<points.length;i+=2)p.lineTo(points[i],points[i+1]);c.drawPath(p,paint);}
    /**
     * Opacity is reported as translucent because the strokes cover only part of the bounds. Alpha
     * and colour-filter changes go to the shared paint and then invalidate the drawable.
     */
    @Override public void setAlpha(int alpha){paint.setAlpha(alpha);invalidateSelf();}@Override public void setColorFilter(ColorFilter f){paint.setColorFilter(f);invalidateSelf();}@Override public int getIntrinsicWidth(){return size;}@Override public int getIntrinsicHeight(){return size;}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
}
