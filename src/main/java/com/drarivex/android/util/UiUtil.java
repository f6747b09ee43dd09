/*
 * Two view helpers. One replaces the overscroll glow objects of a scrolling view with
 * CustomEdgeEffect instances by setting private fields through reflection, only on ICS and later.
 * The other lets an EditText wrap visually while its text stays on one line, by consuming Enter
 * and turning line separators into spaces.
 */
package com.drarivex.android.util;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.drarivex.android.ui.base.CustomEdgeEffect;
import com.pi.common.image.cache.Utils;
import com.drarivex.android.util.LogUtil;

import java.lang.reflect.Field;

public class UiUtil {

    public static void replaceEdgeGlow(View view) {
        // replace top & bottom edge glows with custom glows on ICS+
        if (Utils.hasICS()) {
            try {
                CustomEdgeEffect edgeEffectTop = new CustomEdgeEffect(view.getContext());
                CustomEdgeEffect edgeEffectBottom = new CustomEdgeEffect(view.getContext());

                Field edgeGlowTopField;
                Field edgeGlowBottomField;

                // getDeclaredField does not see inherited fields, so list views look the fields up
                // on AbsListView; any other view must declare them on its own class.
                if (view instanceof AbsListView) {
                    edgeGlowTopField = AbsListView.class.getDeclaredField("mEdgeGlowTop");
                    edgeGlowBottomField = AbsListView.class.getDeclaredField("mEdgeGlowBottom");
                } else {
                    edgeGlowTopField = view.getClass().getDeclaredField("mEdgeGlowTop");
                    edgeGlowBottomField = view.getClass().getDeclaredField("mEdgeGlowBottom");
                }

                edgeGlowTopField.setAccessible(true);
                edgeGlowTopField.set(view, edgeEffectTop);
                edgeGlowBottomField.setAccessible(true);
                edgeGlowBottomField.set(view, edgeEffectBottom);
            } catch (Exception e) {
                LogUtil.d("UiUtil", "Couldn't set edge glow correctly");
            }
        }
    }

    public static void makeEditTextAutoWrap(EditText et) {
        // The multi-line flag is what lets long text wrap across display lines.
        et.setInputType(et.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes Enter key events so a hardware Enter inserts no newline; every other
                // key passes through.
                return keyCode == KeyEvent.KEYCODE_ENTER;
            }
        });
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Newlines can still arrive through paste or the soft keyboard and are replaced
                // here. The replace triggers afterTextChanged again, but that pass finds no
                // separator and stops.
                String content = s.toString();
                final String lineSeperator = System.getProperty("line.separator");
                if (content.contains(lineSeperator)) {
                    content = content.replace(lineSeperator, " ");
                    s.replace(0, s.length(), content);
                }
            }
        });
    }
}
