/*
 * Draws one simple shape (rounded rectangle, circle, five-point star, line, radial-gradient disc
 * or X) into a new ARGB_8888 bitmap of the given size. It then hands that bitmap's raw pixel bytes
 * and dimensions to a native method. Colours arrive as float components that are scaled by 255.
 * Each public method builds its own bitmap and canvas, draws, and ends by calling
 * initNativeObject, which copies the pixels through getPixels into nativeInitBitmapDC. No fields
 * are kept between calls, and nothing is returned to the caller.
 */
package com.valvodex.generic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GenNativeBitmap
{
	public static void createRoundedRectBitmapFillStroke(float rx, float ry, int w, int h,float fillA,float fillR, float fillG, float fillB,float strokeA,float strokeR, float strokeG, float strokeB, float strokePen)
	{
		// Each method starts from a freshly created bitmap, so undrawn pixels stay fully
		// transparent and every pixel takes four bytes, which getPixels relies on.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    
	    // Zero alpha skips the fill pass entirely; the fill is drawn before the stroke, so the
	    // stroke sits on top of the fill edge.
	    if(fillA > 0){
	    	Paint paint = new Paint();
	    	paint.setStyle(Paint.Style.FILL);
	    	// Components are truncated after scaling, e.g. 0.5 gives 127 and 1.0 gives 255.
	    	paint.setARGB((int)(fillA *255.0), (int)(fillR* 255.0),  (int)(fillG* 255.0), (int)(fillB* 255.0));
	    	paint.setAntiAlias(true);    
	    	// The fill is inset by the pen width and its corner radii shrink by the same amount;
	    	// e.g. w=100, h=40, strokePen=2, rx=10 gives rect (2,2,96,36) with radius 8.
	    	RectF rect = new RectF(strokePen,strokePen,w-2*strokePen,h-2*strokePen);
	    	canvas.drawRoundRect(rect,rx - strokePen,ry - strokePen,paint);    
	    }
	    	    
	    if(strokeA > 0){
	    	Paint paint = new Paint();
	    	paint.setStyle(Paint.Style.STROKE);
	    	paint.setStrokeWidth(strokePen);
	    	paint.setARGB((int) (strokeA * 255.0), (int) (strokeR * 255.0), (int) (strokeG * 255.0), (int) (strokeB * 255.0));
	    	paint.setAntiAlias(true);    
	    	// The stroke follows the full bitmap bounds; since a stroke is centred on its path,
	    	// the outer half of the pen falls outside the bitmap and is cut off.
	    	RectF rect = new RectF(0,0,w,h);	    	
	    	canvas.drawRoundRect(rect, rx, ry, paint);    
	    }    
	    
	    initNativeObject(bitmap);
	}

	public static void createCircleBitmapFillStroke(float radius, int w, int h, float fillA,float fillR, float fillG, float fillB,float strokeA,float strokeR, float strokeG, float strokeB, float strokePen)
	{
		Bitmap bitmap = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    
	    if(fillA > 0){
	    	Paint paint = new Paint();
	    	paint.setStyle(Paint.Style.FILL);
	    	paint.setARGB((int)(fillA *255.0), (int)(fillR* 255.0),  (int)(fillG* 255.0), (int)(fillB* 255.0));
	    	paint.setAntiAlias(true);    
	    	// Integer division puts the centre on whole pixels, e.g. w=31 gives x=15; fill and
	    	// stroke share centre and radius, so the stroke straddles the fill's edge.
	    	canvas.drawCircle(w/2,h/2,radius,paint);    
	    }
	    	    
	    if(strokeA > 0){
	    	Paint paint = new Paint();
	    	paint.setStyle(Paint.Style.STROKE);
	    	paint.setStrokeWidth(strokePen);
	    	paint.setARGB((int) (strokeA * 255.0), (int) (strokeR * 255.0), (int) (strokeG * 255.0), (int) (strokeB * 255.0));
	    	paint.setAntiAlias(true);    
	    	canvas.drawCircle(w/2,h/2,radius,paint);    
	    }    	    

	    initNativeObject(bitmap);	    
	}
	
	public static void createStarBitmapFillStroke( int w, int h, float fillA,float fillR, float fillG, float fillB)
	{
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    
	    if(fillA > 0){
	    	Paint paint = new Paint();
	    	paint.setStyle(Paint.Style.FILL);
	    	paint.setARGB((int)(fillA *255.0), (int)(fillR* 255.0),  (int)(fillG* 255.0), (int)(fillB* 255.0));
	    	paint.setAntiAlias(true);    
	    	Path path=new Path();
	         double armLength; //length of each arm of the star, also the horizontal center of the star
	         double midY; //vertical center of the star
	                            // star is constructed by 5 inter-connected lines, starting at the top point
	         armLength=w/2.0F;
	         midY=h/2.0F;
	         
	             path.moveTo((float)armLength,(float)(armLength*-1.0+midY));
	         for (int i=1;i<5;i++)  //each next point lies 4*PI/5 further around the circle
	         {
	             // Trace for w=h=100: the path starts at (50,0); i=1 gives about 2.51 rad, sin
	             // 0.588, cos -0.809, so the next point is about (79.4, 90.5). Stepping two
	             // pentagon vertices at a time draws the crossing star outline, and close() joins
	             // back to the top.
	             double angle=i*2.5132741228718345;
	             path.lineTo((float)(Math.sin(angle)*armLength+armLength),(float)(Math.cos(angle)*armLength*-1.0+midY));
	         }
	         path.close();
	         canvas.drawPath(path,paint);
	         
	    }	    	    

	    initNativeObject(bitmap);	    
	}

	public static void createLineBitmapStroke(int w, int h,float startx,float starty,float endx,float endy, float strokePen,float strokeA,float strokeR, float strokeG, float strokeB)
	{
		Bitmap bitmap = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    
	    if(strokeA > 0){
	    	Paint paint = new Paint();
	    	paint.setStyle(Paint.Style.STROKE);	    	
	    	paint.setARGB((int) (strokeA * 255.0), (int) (strokeR * 255.0), (int) (strokeG * 255.0), (int) (strokeB * 255.0));
	    	paint.setAntiAlias(true);    
	    	paint.setStrokeWidth(strokePen);	    	
	        Path path=new Path();
	        // Both endpoints are shifted right and down by the pen width, e.g. start (0,0) with
	        // strokePen 3 is drawn at (3,3).
	        path.moveTo(startx + strokePen,starty + strokePen);
	        path.lineTo(endx + strokePen,endy + strokePen);
	        path.close();
	        canvas.drawPath(path,paint);	    	
	    }    	    
	    
	    initNativeObject(bitmap);	    
	}

	public static void createCircleBitmapGradient(float radius, int w, int h, float colorfromA,float colorfromR, float colorfromG, float colorfromB,float colortoA,float colortoR, float colortoG, float colortoB,float pointMid)
	{
		Bitmap bitmap = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);	    	    

	    int colorFrom = Color.argb((int)(colorfromA * 255.0), (int)(colorfromR * 255.0), (int)(colorfromG * 255.0), (int)(colorfromB * 255.0));
	    int colorTo = Color.argb((int)(colortoA * 255.0), (int)(colortoR * 255.0), (int)(colortoG * 255.0), (int)(colortoB * 255.0));
	    RadialGradient gradient = null;
	    // Only a mid point strictly inside (0,1) yields the three-stop gradient: solid colorFrom
	    // out to pointMid*radius, then blending to colorTo at the radius. For example, radius 40
	    // and pointMid 0.5 stay solid for 20 px. Any other value, including 0 or 1, blends across
	    // the whole radius.
	    if(pointMid > 0.0 && pointMid < 1.0)
	    {
	    	gradient = new RadialGradient(w/2, h/2, radius, new int[] {colorFrom,colorFrom,colorTo}, new float[] {0.0f,pointMid,1.0f}, Shader.TileMode.CLAMP);
	    }
	    else
	    {
	    	gradient = new RadialGradient(w/2, h/2, radius, colorFrom, colorTo, Shader.TileMode.CLAMP);
	    }
	    Paint p = new Paint();
	    // Dithering reduces visible banding in the gradient; the shader supplies the colour, so no
	    // ARGB is set on this paint.
	    p.setDither(true);
	    p.setAntiAlias(true);
	    p.setShader(gradient);	    
		canvas.drawCircle(w/2,h/2,radius,p);    
	    
	    initNativeObject(bitmap);	    
	}	

	public static void createXBitmapStroke( float xlength, int w, int h, float strokeA,float strokeR, float strokeG, float strokeB, float strokePen)
	{
		Bitmap bitmap = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    
	    if(strokeA > 0){
	    	Paint paint = new Paint();
	    	paint.setStyle(Paint.Style.STROKE);
	    	paint.setStrokeWidth(strokePen);
	    	paint.setARGB((int) (strokeA * 255.0), (int) (strokeR * 255.0), (int) (strokeG * 255.0), (int) (strokeB * 255.0));
	    	paint.setAntiAlias(true);    
	    	PointF center=new PointF(w/2,h/2);
	    	float xarmlength=xlength;	    	
	    	// drawLines reads four floats per segment, so these eight values make two diagonals;
	    	// e.g. w=h=50 and xlength 10 give (15,15)-(35,35) and (15,35)-(35,15).
	    	float lines[]={center.x-xarmlength,center.y-xarmlength,center.x+xarmlength,center.y+xarmlength,center.x-xarmlength,center.y+xarmlength,center.x+xarmlength,center.y-xarmlength};
	    	canvas.drawLines(lines,paint);
	    }	    	    

	    initNativeObject(bitmap);	    
	}	
	
	private static void initNativeObject(Bitmap bitmap)
	{
	    // getPixels returns null only for a null bitmap, and in that case the native side is not
	    // called.
	    byte[] data = getPixels(bitmap);
	    if (data == null) {
	        return;
	    }    
	    // native call to create a native canvas that is using the bitmap for drawing
	    nativeInitBitmapDC(bitmap.getWidth(), bitmap.getHeight(), data);	    
	}

	private static byte[] getPixels(Bitmap bitmap)
	{
	    if (bitmap != null) {
	        // Assumption that image contains 4 components per pixel
	        byte[] pixels = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
	        // The array holds width*height*4 bytes, e.g. 800 for a 10x20 bitmap, and
	        // copyPixelsToBuffer fills it through this wrapping buffer.
	        ByteBuffer buf = ByteBuffer.wrap(pixels);
	        buf.order(ByteOrder.nativeOrder());
	        bitmap.copyPixelsToBuffer(buf);
	        return pixels;
	    }
	    return null;		
	}
	
	/**
	 * Implemented in a native library; it receives the width, the height and the pixel bytes
	 * copied by getPixels.
	 */
	private static native void nativeInitBitmapDC(int width, int height, byte[] data);	
}
