// Stand-in for the MaskedEditText library, which no registry serves: an EditText that lays its typed
// characters into the app:mask pattern ('#' takes a typed character, anything else is written as
// it stands).
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.taltevel.chatflix.R;

public class MaskedEditText extends AppCompatEditText {

    private final String mask;
    private boolean formatting;

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaskedEditText);
        mask = a.getString(R.styleable.MaskedEditText_mask);
        a.recycle();
        if (mask == null) return;
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) return;
                formatting = true;
                String formatted = format(raw(s));
                if (!formatted.contentEquals(s)) {
                    // The input type's filter (digits only, say) would drop the mask's literals.
                    InputFilter[] filters = s.getFilters();
                    s.setFilters(new InputFilter[0]);
                    s.replace(0, s.length(), formatted);
                    s.setFilters(filters);
                    setSelection(s.length());
                }
                formatting = false;
            }
        });
    }

    /**
     * The typed characters alone, without the mask's own.
     */
    public String getRawText() {
        return raw(getText());
    }

    private String raw(CharSequence text) {
        if (text == null) return "";
        if (mask == null) return text.toString();
        StringBuilder raw = new StringBuilder();
        int slots = mask.length() - mask.replace("#", "").length();
        for (int i = 0; i < text.length() && raw.length() < slots; i++) {
            char c = text.charAt(i);
            if (c == '#' || mask.indexOf(c) < 0) raw.append(c);
        }
        return raw.toString();
    }

    /**
     * A literal of the mask is written only once a typed character follows it, so deleting works.
     */
    private String format(String raw) {
        StringBuilder text = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length() && next < raw.length(); i++) {
            text.append(mask.charAt(i) == '#' ? raw.charAt(next++) : mask.charAt(i));
        }
        return text.toString();
    }
}
