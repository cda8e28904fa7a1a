/*
 * Shows an elapsed time in milliseconds as space-separated fields. Under one hour the text is
 * minutes, two-digit seconds and two-digit centiseconds, with the centiseconds drawn at 0.8 size
 * through a span. From one hour on it is hours, minutes and seconds, with no fraction.
 */
package is.move.ltbl.pipi.views.widgets;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class CountingTextView extends TextView {

    public CountingTextView(Context context) {
        this(context, null, 0);
    }

    public CountingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setElapsedText(long milliseconds) {
        long hours, minutes = 0, seconds;
        StringBuilder sb = new StringBuilder();
        // Example: 75430 ms takes the minutes branch. Minutes is 1, the remainder is 15430,
        // seconds is 15 and centiseconds is 43, giving "1 15 43". Below one minute, minutes stays
        // 0, so the text starts with "0 ".
        if (milliseconds < 60 * 60 * 1000) {
            if (milliseconds < 60 * 1000) {
                // seconds only format
                seconds = milliseconds / 1000;
            }
            else {
                // minutes+seconds format
                minutes = milliseconds / (60 * 1000);
                milliseconds -= minutes * 60 * 1000;
                seconds = milliseconds / 1000;
            }
            sb.append(minutes).append(" ").append(formatDigits(seconds)).append(" ");
            // Add centiseconds as smaller text
            int start = sb.length();
            // Here milliseconds holds only the part under one minute, so this leaves the
            // sub-second remainder, and integer division drops its last digit.
            long centiseconds = (milliseconds - seconds * 1000) / 10;
            sb.append(formatDigits(centiseconds));
            int end = sb.length();
            SpannableString ss = new SpannableString(sb);
            ss.setSpan(new RelativeSizeSpan(0.8f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(ss);
        }
        else {
            // hours+minutes+seconds format
            hours = milliseconds / (60 * 60 * 1000);
            milliseconds -= hours * 60 * 60 * 1000;
            minutes = milliseconds / (60 * 1000);
            seconds = (milliseconds - minutes * 60 * 1000) / 1000;
            // Example: 3723000 ms gives "1 02 03". Hours is not padded.
            sb.append(hours).append(" ").append(formatDigits(minutes)).append(" ").append(formatDigits(seconds));
            setText(sb);
        }
    }

    /**
     * Values 0 to 9 get one leading zero, so 7 becomes "07". Larger values are unchanged.
     */
    private String formatDigits(long num) {
        return (num < 10) ? "0" + num : Long.toString(num);
    }

}
