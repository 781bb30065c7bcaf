// Stand-in for Toasty (es.dmoral.toasty, not served here): android.widget.Toast whose view is the
// text in white on a rounded background of the kind's colour (no icons: withIcon is ignored).
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {
    private static final int NORMAL = 0xFF353A3E, ERROR = 0xFFD50000, WARNING = 0xFFFFA900;
    private static int successColor = 0xFF388E3C;
    private static int textSize = 16;

    public static Toast normal(Context context, CharSequence text, int duration) {
        return make(context, text, duration, NORMAL);
    }

    public static Toast error(Context context, CharSequence text, int duration, boolean withIcon) {
        return make(context, text, duration, ERROR);
    }

    public static Toast success(Context context, CharSequence text, int duration, boolean withIcon) {
        return make(context, text, duration, successColor);
    }

    public static Toast warning(Context context, CharSequence text, int duration, boolean withIcon) {
        return make(context, text, duration, WARNING);
    }

    private static Toast make(Context context, CharSequence text, int duration, int color) {
        Toast toast = Toast.makeText(context, text, duration);
        float dp = context.getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(24 * dp);
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(textSize);
        tv.setPadding((int) (24 * dp), (int) (12 * dp), (int) (24 * dp), (int) (12 * dp));
        tv.setBackground(bg);
        toast.setView(tv);
        return toast;
    }

    public static class Config {
        private int successColor = Toasty.successColor;
        private int textSize = Toasty.textSize;

        public static Config getInstance() {
            return new Config();
        }

        public Config setSuccessColor(int color) {
            successColor = color;
            return this;
        }

        public Config setTextSize(int sizeInSp) {
            textSize = sizeInSp;
            return this;
        }

        public void apply() {
            Toasty.successColor = successColor;
            Toasty.textSize = textSize;
        }
    }
}
