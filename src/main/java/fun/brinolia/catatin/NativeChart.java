/*
 * Draws finance data from a JSON array as either a daily bar chart or a category ring, and builds
 * a spoken summary of the same entries for accessibility. The two factories pick the mode, and
 * onDraw passes the current view size to the matching routine. drawDaily is package-visible and
 * takes a forPdf flag that switches to fixed ARGB colours, so it can also draw onto another
 * Canvas. Both routines pass every amount through nonNegative before scaling it.
 */
package fun.brinolia.catatin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeChart extends View {
  public static final int INCOME = Color.rgb(159, 209, 186), EXPENSE = Color.rgb(219, 137, 148);
  private final JSONArray values; private final boolean categories, income;

  /**
   * The description is built once, here: in category mode each entry gives its label and amount;
   * in daily mode it gives its date, then income only when the income flag is set, then expense.
   */
  private NativeChart(Context c, JSONArray v, boolean cat, boolean in) { super(c); values=v; categories=cat; income=in; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    StringBuilder s=new StringBuilder(cat?"Grafik kategori. ":"Grafik harian. ");
    for (JSONObject o:FinanceScreens.objects(v)) { s.append(o.optString(cat?"label":"date")).append(": "); if (cat) s.append(FinanceValues.money(o.opt("amount"))); else { if (income) s.append("pemasukan ").append(FinanceValues.money(o.opt("income"))).append(", "); s.append("pengeluaran ").append(FinanceValues.money(o.opt("expense"))); } s.append(". "); }
    setContentDescription(s.toString()); }

  public static NativeChart daily(Context c, JSONArray v, boolean in) { return new NativeChart(c,v,false,in); }
  public static NativeChart categories(Context c, JSONArray v, boolean in) { return new NativeChart(c,v,true,in); }

  @Override protected void onDraw(Canvas c) { super.onDraw(c); if (categories) drawCategories(c,values,income,getWidth(),getHeight()); else drawDaily(c,values,income,getWidth(),getHeight(),false); }

  static void drawDaily(Canvas c, JSONArray values, boolean income, float w, float h, boolean forPdf) {
    // Sizes are designed for a 360-unit-wide view, so s scales every margin and font. With n=48
    // days, i*24/48 puts days 0 and 1 in group 0. The long product keeps i*groups from overflowing
    // int.
    Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); float s=w/360f, left=56f*s, top=20f*s, bottom=h-30f*s, plot=Math.max(1f,w-left-8f*s); int n=values==null?0:values.length(), groups=Math.min(24,n);
    // days are folded into at most 24 bar groups
    double[] in=new double[groups], out=new double[groups]; for(int i=0;i<n;i++){JSONObject o=values.optJSONObject(i);if(o==null)continue;int j=Math.min(groups-1,(int)((long)i*groups/n));out[j]+=nonNegative(o.optDouble("expense"));in[j]+=income?nonNegative(o.optDouble("income")):0;}
    // When every bucket is zero, max becomes 1 so the bar heights below stay at zero instead of
    // dividing by zero.
    double max=0;for(int i=0;i<groups;i++)max=Math.max(max,Math.max(in[i],out[i]));if(max<=0)max=1;
    // Five grid lines run from bottom (i=0) to top (i=4), each labelled with max*i/4 at x=0; for
    // max 2,000,000 the middle line reads 1.0 jt, written with the id-ID decimal separator.
    p.setTextSize(11f*s); for(int i=0;i<=4;i++){float y=bottom-(bottom-top)*i/4f;p.setColor(forPdf?0xFFCCCCCC:Color.rgb(54,65,60));c.drawLine(left,y,w,y,p);p.setColor(forPdf?0xFF444444:NativeUi.MUTED);c.drawText(compact(max*i/4),0,y+4f*s,p);}
    // With income, each group holds two bars of 34% width: the first starts 10% in, and the second
    // follows after an 8% gap. Without income there is one bar of 65% width. Bar width is at least
    // 1, and height is value/max of the plot height.
    float group=plot/Math.max(1,groups),bar=Math.max(1,group*(income?.34f:.65f));for(int i=0;i<groups;i++){float x=left+i*group+group*.10f;if(income){p.setColor(forPdf?0xFF257E56:NativeUi.MINT);c.drawRect(x,bottom-(float)(in[i]/max)*(bottom-top),x+bar,bottom,p);x+=bar+group*.08f;}p.setColor(forPdf?0xFFAD3B4C:NativeUi.RED);c.drawRect(x,bottom-(float)(out[i]/max)*(bottom-top),x+bar,bottom,p);}
    // Only the first and last dates are printed, and the last one is right-aligned but never
    // placed left of the plot edge. An empty array prints the placeholder at mid-height instead.
    p.setColor(forPdf?0xFF444444:NativeUi.MUTED);if(n>0){String first=values.optJSONObject(0).optString("date"),last=values.optJSONObject(n-1).optString("date");c.drawText(first,left,h-5f*s,p);c.drawText(last,Math.max(left,w-p.measureText(last)),h-5f*s,p);}else c.drawText("Belum ada transaksi",left,(top+bottom)/2,p);}

  private static void drawCategories(Canvas c, JSONArray arr, boolean income, float w, float h) {
    // The ring is centred, 82% of the shorter side across, with a stroke 13% of that diameter.
    Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); float size=Math.min(w,h)*.82f,r=size/2f,cx=w/2f,cy=h/2f,stroke=.13f*size;RectF box=new RectF(cx-r,cy-r,cx+r,cy+r);
    double total=0;for(JSONObject o:FinanceScreens.objects(arr))total+=nonNegative(o.optDouble("amount"));
    // The grey track is always drawn, so a zero total leaves an empty ring.
    p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(stroke);p.setColor(Color.rgb(54,65,60));c.drawOval(box,p); if(total<=0)return;
    // Slices start at the top (-90 degrees) and each sweeps its share of 360 less one degree,
    // which leaves a gap. For amounts 300 and 100 the drawn arcs are 269 and 89 degrees. Shade
    // cycles 1.0, 0.88, 0.76, 0.64, 0.52 every five slices.
    float start=-90;int i=0;for(JSONObject o:FinanceScreens.objects(arr)){float sweep=(float)(nonNegative(o.optDouble("amount"))/total*360);float shade=Math.max(.45f,1f-(i++%5)*.12f);int base=income?NativeUi.MINT:NativeUi.RED;p.setColor(Color.rgb((int)(Color.red(base)*shade),(int)(Color.green(base)*shade),(int)(Color.blue(base)*shade)));c.drawArc(box,start,Math.max(0,sweep-1),false,p);start+=sweep;}}
  /**
   * optDouble yields NaN for a missing key, so missing, NaN, infinite, zero and negative values
   * all count as 0.
   */
  private static double nonNegative(double v){ return Double.isFinite(v)&&v>0?v:0; }
  /**
   * Values of at least a billion, million or thousand are divided down and suffixed. For example,
   * 2,500,000 gives one decimal with jt, and 1,500 rounds half-up to 2 rb.
   */
  private static String compact(double v){ if(v>=1000000000)return String.format(Locale.forLanguageTag("id-ID"),"%.1f M",v/1000000000);if(v>=1000000)return String.format(Locale.forLanguageTag("id-ID"),"%.1f jt",v/1000000);if(v>=1000)return String.format(Locale.forLanguageTag("id-ID"),"%.0f rb",v/1000);return String.format(Locale.forLanguageTag("id-ID"),"%.0f",v);} }
